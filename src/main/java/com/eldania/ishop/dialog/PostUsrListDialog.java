/*
 * A full-screen dialog that shows the bidders on a task in a four-column grid. setTaskId destroys
 * any earlier request, clears the grid, and sends a "getpostlist" request for the given task. On
 * success, the callback builds a PostAdapter from the parsed list and writes the bidder count. On
 * failure, it shows a toast and leaves the grid empty. show() adds nothing beyond the superclass.
 */
package com.eldania.ishop.dialog;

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

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostUsrListDialog extends BaseMatchDialog {
    private RecyclerView recyclerView;
    private Button closeButton;
    private TextView postUsrCount;
    private PostAdapter postAdapter;

    /**
     * Holds the latest request so that the next setTaskId call can destroy it before replacing it.
     * Nothing in this class destroys it on dismiss.
     */
    private HttpRequest currentTask;

    public PostUsrListDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    public PostUsrListDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);

        setContentView(R.layout.dialog_postusrlist);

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
        // The old request is destroyed before the field is overwritten, so the earlier request is
        // released rather than left orphaned.
        if (currentTask != null) {
            currentTask.destroy();
        }
        // Clearing the adapter empties the grid while the new list loads. The count text is not
        // reset and keeps its previous value until the new request succeeds.
        recyclerView.setAdapter(null);

        ListCallback<GoodsRank> callback = new ListCallback<GoodsRank>() {

            @Override
            public JSONArray array(JSONObject rq) throws Exception {
                return rq.getJSONArray("datas");
            }

            @Override
            public GoodsRank create() {
                return new GoodsRank();
            }

            @Override
            public void onFailure(int errorCode, String err) {
                ToastHelper.show(err);
            }

            @Override
            public void onSuccess(List<GoodsRank> list) {
                // A new adapter is built for each successful response, and it holds the response
                // list itself.
                postAdapter = new PostAdapter(list);
                recyclerView.setAdapter(postAdapter);
                // The count is simply the list size, so 7 entries give the text "目前还价人数7人".
                postUsrCount.setText("目前还价人数" + list.size() + "人");
            }
        };

        currentTask = HttpRequest.newInstance()
                .add("taskid", taskid)
                .add("action", "getpostlist")
                .getlist(callback);
    }

    /**
     * PostAdapter and PostHolder are inner classes; each row shows only the bidder's photo and
     * nickname.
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
