/*
 * Shows the comments for one goods item, whose id comes in the intent, along with its description
 * and average scores. Pull-to-refresh and load-more call reqDataList, which posts a
 * getgoodscomment request. The callback parses the scores and paging fields and returns the
 * comment array to be parsed into OrderComit items; on success it appends them to datalist and
 * redraws. savedState's refresh and loading flags tell the success and failure paths which spinner
 * to close, and its timestamp pages load-more calls. The header scores are redrawn only after a
 * refresh, when the average-score label is also moved sideways in proportion to the score.
 */
package com.eldania.ishop.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.R;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.SavedState;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.OrderComit;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.DesignerLayout;
import com.eldania.ishop.widget.SwipeLayout;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click, swipe, refresh and load-more listener; all of these are wired in
 * onCreate.
 */
public class GoodsComments extends AppBaseActivity implements View.OnClickListener, SwipeLayout.OnSwipeListener, OnRefreshListener, OnLoadMoreListener {

    private SwipeLayout swipeLayout;
    private SmartRefreshLayout freshLayout;
    private CommentAdapter mAdapter;
    private List<OrderComit> datalist;
    private SavedState savedState;
    private String goodsid;
    private RecyclerView commentList;

    private RatingBar descriptBar;
    private TextView descriptHit;

    private TextView averagesBar;
    /**
     * Scores from the most recent response, parsed in the callback and put on screen only when a
     * refresh succeeds.
     */
    private float descriptNum, averagesNum;

    /**
     * Entry point for callers; onCreate reads the id back from the same goodsid extra.
     */
    public static void open(Activity caller, String goodsid) {
        Intent intent = new Intent(caller, GoodsComments.class);
        intent.putExtra("goodsid", goodsid);
        caller.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.backImage) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_comment);

        datalist = new ArrayList<>();
        savedState = new SavedState();
        goodsid = getIntent().getStringExtra("goodsid");

        View headerView = findViewById(R.id.headerView);
        StatusBarCompat.translucentStatusBar(this, true);
        StatusBarCompat.fistSystemWidthPadding(this, headerView);

        freshLayout = (SmartRefreshLayout) findViewById(R.id.freshLayout);
        swipeLayout = (SwipeLayout) findViewById(R.id.swipeLayout);
        commentList = (RecyclerView) findViewById(R.id.commentList);
        descriptBar = (RatingBar) findViewById(R.id.descriptBar);
        descriptHit = (TextView) findViewById(R.id.descriptHit);

        averagesBar = (TextView) findViewById(R.id.averagesBar);

        commentList.setLayoutManager(new LinearLayoutManager(this));
        swipeLayout.setOnSwipeListener(this);
        freshLayout.setOnRefreshListener(this).setOnLoadMoreListener(this);
        // Triggers onRefresh at once, so the first page and the scores load without a pull.
        freshLayout.autoRefresh();

        ImageView backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(this);
    }



    @Override
    public void onSwipeClose() {
        finish();
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshlayout) {
        reqDataList(true);
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
        reqDataList(false);
    }

    /**
     * Sets the flag that the callback later reads to choose between replacing and appending, and
     * to pick which spinner to finish.
     */
    public void reqDataList(boolean freshData) {
        if(freshData) {
            savedState.setRefresh(true);
        } else {
            savedState.setLoading(true);
        }

        ListCallback<OrderComit> callback = new ListCallback<OrderComit>() {
            @Override
            public JSONArray array(JSONObject jsObj) throws Exception {

                JSONObject datas = jsObj.getJSONObject("datas");
                descriptNum = (float) datas.getDouble("descscore");
                averagesNum = (float) datas.getDouble("averagescore");

                boolean finished = datas.getInt("islast")==1;
                String timestamp = datas.getString("lastupdate");

                // The last-page flag and timestamp are stored for every response, whether from a
                // refresh or a load-more.
                savedState.setDataFinish(finished);
                savedState.setTimestamp(timestamp);

                return datas.getJSONArray("comments");
            }

            @Override
            public OrderComit create() {
                return new OrderComit();
            }

            @Override
            public void onFailure(int ecode) {
                ToastHelper.show(R.string.network_error);

                // The refresh flag is checked first, so if both flags were set, only the refresh
                // is finished.
                if(savedState.isRefresh()) {
                    savedState.setRefresh(false);
                    freshLayout.finishRefresh();
                } else {
                    savedState.setLoading(false);
                    freshLayout.finishLoadMore();
                }
            }

            @Override
            public void onSuccess(List<OrderComit> list) {
                // A refresh replaces the list; a load-more appends.
                if(savedState.isRefresh()) {
                    datalist.clear();
                }
                datalist.addAll(list);
                // The adapter is created on the first success and holds datalist by reference, so
                // later successes only need notifyDataSetChanged.
                if(mAdapter == null) {
                    mAdapter = new CommentAdapter(datalist);
                    commentList.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }

                if(savedState.isRefresh()) {
                    savedState.setRefresh(false);
                    freshLayout.finishRefresh();

                    // The header scores are redrawn only when a refresh completes.
                    descriptBar.setRating(descriptNum);
                    descriptHit.setText(""+descriptNum);

                    averagesBar.setText(""+averagesNum);
                    //calc pading left
                    float density = getResources().getDisplayMetrics().density;
                    float pencent = averagesNum / 5F;
                    int start = (int)(density*60);
                    int width = (int)(density*312);
                    int minus = (int)(density*90);
                    DesignerLayout.LayoutParams params = (DesignerLayout.LayoutParams) averagesBar.getLayoutParams();
                    //x=f(1-t)+kt
                    params.designLeft = (int) (start+width*pencent-start*pencent);
                    // Clamped to at least 90dp; because start is only 60dp, any score below about
                    // 0.6 is placed at the floor. For example, a score of 0 gives 120px at density
                    // 2, which is raised to 180.
                    if(params.designLeft < minus) params.designLeft = minus;
                    averagesBar.setLayoutParams(params);

                } else {
                    savedState.setLoading(false);
                    freshLayout.finishLoadMore();
                }

                // Sets the footer's no-more-data state from the islast value of the latest
                // response.
                freshLayout.setNoMoreData(savedState.isDataFinish());
            }
        };

        HttpRequest request = HttpRequest.newInstance().postParams("goodsid", goodsid).postParams("action", "getgoodscomment");
        // Only load-more sends the stored timestamp; a refresh asks without it.
        if(!freshData && savedState.getTimestamp() != null) {
            request.postParams("lastupdate", savedState.getTimestamp());
        }
        request.getlist(callback);
    }

    /**
     * Holds the views of one comment row, including six image slots that the adapter fills in
     * order.
     */
    private class CommentHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView userLogo, levelPic;
        private TextView userName,comitWord, datetime;
        private SimpleDraweeView usrImage0, usrImage1, usrImage2, usrImage3, usrImage4, usrImage5;

        public CommentHolder(View itemView) {
            super(itemView);

            userLogo = (SimpleDraweeView) itemView.findViewById(R.id.userLogo);
            userName = (TextView)itemView.findViewById(R.id.userName);
            levelPic = (SimpleDraweeView) itemView.findViewById(R.id.levelPic);
            comitWord = (TextView) itemView.findViewById(R.id.comitWord);

            usrImage0 = (SimpleDraweeView) itemView.findViewById(R.id.usrImage0);
            usrImage1 = (SimpleDraweeView) itemView.findViewById(R.id.usrImage1);
            usrImage2 = (SimpleDraweeView) itemView.findViewById(R.id.usrImage2);

            usrImage3 = (SimpleDraweeView) itemView.findViewById(R.id.usrImage3);
            usrImage4 = (SimpleDraweeView) itemView.findViewById(R.id.usrImage4);
            usrImage5 = (SimpleDraweeView) itemView.findViewById(R.id.usrImage5);

            datetime = (TextView) itemView.findViewById(R.id.datetime);
        }
    }

    /**
     * Reads the activity's datalist by reference, so it sees every change made in the callback.
     */
    private class CommentAdapter extends RecyclerView.Adapter<CommentHolder> {

        private List<OrderComit> datalist;

        public CommentAdapter(List<OrderComit> datalist) {
            this.datalist = datalist;
        }

        @Override
        public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_view, parent, false);
            CommentHolder holder = new CommentHolder(itemView);
            return holder;
        }

        @Override
        public void onBindViewHolder(CommentHolder holder, int position) {
            OrderComit data = datalist.get(position);
            List<String> list = data.images;

            ImageHelper.initImageUri(holder.userLogo, data.photo, 240, 240);
            holder.userName.setText(data.usernick);
            ImageHelper.initImageUri(holder.levelPic, data.levelpic, 240, 60);
            holder.comitWord.setText(data.content);
            // addtime is multiplied by 1000 to give milliseconds; the L suffix makes the product a
            // long. It is then formatted with a year, month and day pattern.
            holder.datetime.setText(CommonUtil.timestamp2date(data.addtime * 1000L, "yyyy年M月d日"));

            // Every image slot requests the same square size.
            int fixedSize = 360;
            // Slot i is shown only when the comment has more than i images; for example, three
            // images show slots 0 to 2 and hide 3 to 5. Images past the sixth are not shown.
            if(list.size() > 0) {
                holder.usrImage0.setVisibility(View.VISIBLE);
                ImageHelper.initImageUri(holder.usrImage0, list.get(0) ,fixedSize, fixedSize);
            } else {
                holder.usrImage0.setVisibility(View.GONE);
            }

            if(list.size() > 1) {
                holder.usrImage1.setVisibility(View.VISIBLE);
                ImageHelper.initImageUri(holder.usrImage1, list.get(1) ,fixedSize, fixedSize);
            } else {
                holder.usrImage1.setVisibility(View.GONE);
                ImageHelper.initImageUri(holder.usrImage5, "" ,fixedSize, fixedSize);
            }

            if(list.size() > 2) {
                holder.usrImage2.setVisibility(View.VISIBLE);
                ImageHelper.initImageUri(holder.usrImage2, list.get(2) ,fixedSize, fixedSize);
            } else {
                holder.usrImage2.setVisibility(View.GONE);
                ImageHelper.initImageUri(holder.usrImage5, "" ,fixedSize, fixedSize);
            }

            if(list.size() > 3) {
                holder.usrImage3.setVisibility(View.VISIBLE);
                ImageHelper.initImageUri(holder.usrImage3, list.get(3) ,fixedSize, fixedSize);
            } else {
                holder.usrImage3.setVisibility(View.GONE);
                ImageHelper.initImageUri(holder.usrImage5, "" ,fixedSize, fixedSize);
            }

            if(list.size() > 4) {
                holder.usrImage4.setVisibility(View.VISIBLE);
                ImageHelper.initImageUri(holder.usrImage4, list.get(4) ,fixedSize, fixedSize);
            } else {
                holder.usrImage4.setVisibility(View.GONE);
                ImageHelper.initImageUri(holder.usrImage5, "" ,fixedSize, fixedSize);
            }

            if(list.size() > 5) {
                holder.usrImage5.setVisibility(View.VISIBLE);
                ImageHelper.initImageUri(holder.usrImage5, list.get(5), fixedSize, fixedSize);
            } else {
                holder.usrImage5.setVisibility(View.GONE);
                ImageHelper.initImageUri(holder.usrImage5, "", fixedSize, fixedSize);
            }
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }
}
