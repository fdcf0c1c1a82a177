/*
 * Dialog that lists the users who have bid on a task in a four-column grid. setTaskId clears the
 * grid and posts taskid and action getpostlist through HttpRequest. The ListCallback takes the
 * "datas" array from the response and gets a GoodsRank from create() for each item. On success it
 * installs a new PostAdapter and shows the bidder count; on failure it only shows a network toast.
 */
package com.eldania.ishop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.R;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.GoodsRank;
import com.eldania.ishop.status.StatusBarCompat;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostUserDialog extends Dialog {

    private Button closeButton;
    private TextView postUsrCount;
    private RecyclerView recyclerView;

    private PostAdapter postAdapter;
    /**
     * The request in progress, kept so the next setTaskId call can destroy it before starting
     * another.
     */
    private HttpRequest currentTask;

    public PostUserDialog(@NonNull Context context) {
        this(context, R.style.ishop_dialog);
    }

    public PostUserDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.postuser_dialog);

        StatusBarCompat.translucentStatusBar(this, true);

        closeButton = (Button) findViewById(R.id.closeButton);
        postUsrCount = (TextView) findViewById(R.id.postUsrCount);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        GridLayoutManager manager = new GridLayoutManager(context, 4);
        recyclerView.setLayoutManager(manager);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
    }

    public void setTaskId(String taskid) {
        // Null on the first call; after that the previous request is destroyed before a new one is
        // made.
        if (currentTask != null) {
            currentTask.destroy();
        }
        // Clearing the adapter hides the old rows while the new list loads, and the grid stays
        // empty if the request fails.
        recyclerView.setAdapter(null);
        ListCallback<GoodsRank> callback = new ListCallback<GoodsRank>() {

            @Override
            public void onFailure(int errorCode, String err) {
                ToastHelper.show(R.string.network_error);
            }

            @Override
            public void onSuccess(List<GoodsRank> list) {
                postAdapter = new PostAdapter(list);
                recyclerView.setAdapter(postAdapter);
                // The count is the list size, e.g. 12 entries put 12 in the text.
                postUsrCount.setText("目前出价人数" + list.size() + "人");
            }

            @Override
            public JSONArray array(JSONObject rq) throws Exception {
                return rq.getJSONArray("datas");
            }

            @Override
            public GoodsRank create() {
                // Supplies a fresh GoodsRank for each item the callback builds.
                return new GoodsRank();
            }
        };
        currentTask = HttpRequest.newInstance()
                .postParams("taskid", taskid)
                .postParams("action", "getpostlist")
                .getlist(callback);
    }

    /**
     * Binds each GoodsRank to an item_post_user cell with its photo and nickname only.
     */
    private class PostAdapter extends RecyclerView.Adapter<PostHolder> {

        private List<GoodsRank> datalist;

        public PostAdapter(List<GoodsRank> datalist) {
            this.datalist = datalist;
        }

        @Override
        public PostHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_user, parent, false);
            return new PostHolder(itemView);
        }

        @Override
        public void onBindViewHolder(PostHolder holder, int position) {
            GoodsRank rank = datalist.get(position);
            ImageHelper.initImageUri(holder.usrImage, rank.photo, 300, 300);
            holder.nickName.setText(rank.nickname);
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }

    /**
     * Caches one cell's photo and nickname views.
     */
    private class PostHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView usrImage;
        private TextView nickName;

        public PostHolder(View itemView) {
            super(itemView);
            usrImage = (SimpleDraweeView) itemView.findViewById(R.id.usrImage);
            nickName = (TextView) itemView.findViewById(R.id.nickName);
        }
    }
}
