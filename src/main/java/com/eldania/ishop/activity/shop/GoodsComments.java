/*
 * Shows the comments for one product, whose id arrives as the "goodsid" intent extra that open
 * puts there. onCreate wires a pull-to-refresh header and a load-more footer to onRefresh and
 * onLoadMore, and both lead into reqDataList, which builds a request and a ListCallback. The
 * callback's array step parses the score summary and paging data into fields and savedState.
 * onSuccess then merges the parsed comments into datalist, which CommentAdapter shares by
 * reference. The refresh flag in savedState is set before a refresh request and cleared in
 * onSuccess, and it decides whether the list is replaced and whether the score header is redrawn.
 */
package com.eldania.ishop.activity.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.SavedState;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.OrderComit;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.DesignerLayout;
import com.eldania.ishop.widget.EasyScrollView;
import com.eldania.ishop.widget.SwipeLayout;
import com.eldania.ishop.widget.helper.ClassicLoadingFooter;
import com.eldania.ishop.widget.helper.FlowScrollDispatcher;
import com.eldania.ishop.widget.helper.MaterialRefreshHeader;
import com.eldania.ishop.widget.helper.OnLoadMoreListener;
import com.eldania.ishop.widget.helper.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsComments extends AppBaseActivity implements View.OnClickListener , SwipeLayout.OnSwipeListener , OnRefreshListener , OnLoadMoreListener {

    /**
     * Starts this screen for the given product; onCreate reads the id back under the same
     * "goodsid" key, so the two keys must change together.
     */
    public static void open(Activity caller , String goodsid){
        Intent intent = new Intent(caller , GoodsComments.class);
        intent.putExtra("goodsid" , goodsid);
        caller.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.backImage){
            finish();
        }
    }

    private SwipeLayout swipeLayout ;
    private RatingBar descriptBar ;
    private TextView descriptHit ;
    /**
     * Description score from the latest response; it is overwritten on every response but only
     * drawn after a successful refresh.
     */
    private float descriptNum ;
    /**
     * Average score from the latest response; like descriptNum it is drawn only after a refresh,
     * where it also positions averagesBar.
     */
    private float averagesNum ;
    private TextView averagesBar ;
    private RecyclerView commentList ;

    private MaterialRefreshHeader refreshHeader ;
    private ClassicLoadingFooter loadingFooter;

    /**
     * Created on the first successful response, so it stays null until then.
     */
    private CommentAdapter mAdapter ;
    /**
     * The same list instance is handed to CommentAdapter, so clearing or appending here and then
     * calling notifyDataSetChanged is what updates the rows.
     */
    private List<OrderComit> datalist ;

    private String goodsid ;

    /**
     * Carries the refresh and loading flags, the last-page flag and the server timestamp from one
     * request to the next.
     */
    private SavedState savedState ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_comment);
        datalist = new ArrayList<>();
        this.savedState = new SavedState();
        this.goodsid = getIntent().getStringExtra("goodsid");
        View headerView = findViewById(R.id.headerView);
        StatusBarCompat.translucentStatusBar(this, true);
        StatusBarCompat.fistSystemWidthPadding(this, headerView);
        swipeLayout = (SwipeLayout) findViewById(R.id.swipeLayout);
        commentList = (RecyclerView) findViewById(R.id.commentList);
        descriptBar = (RatingBar) findViewById(R.id.descriptBar);
        descriptHit = (TextView) findViewById(R.id.descriptHit);
        averagesBar = (TextView) findViewById(R.id.averagesBar);
        refreshHeader = (MaterialRefreshHeader) findViewById(R.id.refreshHeader);
        loadingFooter = (ClassicLoadingFooter) findViewById(R.id.loadingFooter);
        EasyScrollView scrollView = (EasyScrollView) findViewById(R.id.scrollView);
        scrollView.setScrollDispatcher(new FlowScrollDispatcher(scrollView));
        commentList.setLayoutManager(new LinearLayoutManager(this));
        swipeLayout.setOnSwipeListener(this);
        refreshHeader.setOnRefreshListener(this);
        loadingFooter.setOnLoadMoreListener(this);
        // Triggers the first load through the refresh header, which lands in onRefresh, so the
        // screen needs no separate initial request.
        refreshHeader.autoRefresh();
        ImageView backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(this);
    }

    @Override
    public void onSwipeClose() {
        finish();
    }

    @Override
    public void onRefresh() {
        loadingFooter.waiteForNetwork();
        // The flag must be set before the request because onSuccess reads it, not this method, to
        // decide whether to clear the list and redraw the scores.
        savedState.setRefresh(true);
        reqDataList(true); // load new data
    }

    @Override
    public void onLoadMore() {
        // Load-more leaves the refresh flag untouched, so onSuccess appends; passing false also
        // lets reqDataList send the stored timestamp.
        refreshHeader.waiteForNetwork();
        reqDataList(false);
    }

    /**
     * Sends one comment request; the refresh argument only decides whether the saved timestamp is
     * sent, while list handling in onSuccess follows savedState's refresh flag.
     */
    public void reqDataList(boolean refresh){
        ListCallback<OrderComit> callback = new ListCallback<OrderComit>(){

            @Override
            public JSONArray array(JSONObject rq) throws Exception {
                // Runs for every response, refresh or not: it overwrites both scores, the
                // last-page flag (islast equal to 1) and the timestamp, then returns the comments
                // array for conversion into OrderComit objects. A missing key throws, and the
                // throws clause lets that exception propagate.
                JSONObject datas = rq.getJSONObject("datas");
                descriptNum = (float) datas.getDouble("descscore");
                averagesNum = (float) datas.getDouble("averagescore");
                boolean islast =  datas.getInt("islast") == 1;
                String lastupdate = datas.getString("lastupdate");
                savedState.setDataFinish(islast);
                savedState.setTimestamp(lastupdate);
                return datas.getJSONArray("comments");
            }

            @Override
            public OrderComit create(){
                return new OrderComit();
            }

            @Override
            public void onFailure(int errorCode, String err) {
                // Shows the error text and releases both the header and the footer; the footer is
                // passed true whichever kind of request failed.
                ToastHelper.show(err);
                refreshHeader.onRequestFinish();
                loadingFooter.onRequestComplete(true);
            }

            @Override
            public void onSuccess(List<OrderComit> list) {
                // A refresh replaces the list, and a load-more appends to it.
                if(savedState.isRefresh()){
                    datalist.clear();
                }
                datalist.addAll(list);
                // The first response creates the adapter over the shared datalist; later responses
                // only notify, since the adapter already sees the changed list.
                if(mAdapter == null){
                    mAdapter = new CommentAdapter(datalist);
                    commentList.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
                refreshHeader.onRequestFinish();
                // The footer receives the last-page flag parsed in array, so it learns when islast
                // was 1.
                loadingFooter.onRequestComplete(savedState.isDataFinish());
                // Scores are drawn only after a refresh, and clearing the flag here makes the next
                // load-more response append instead of replace.
                if(savedState.isRefresh()){
                    savedState.setRefresh(false);

                    descriptBar.setRating(descriptNum);
                    descriptHit.setText(""+descriptNum);
                    averagesBar.setText(""+averagesNum);


                    // Places the average label along a track using leftMargin = min + per × (max −
                    // min), where per is the average divided by 5 and the lengths 60 dp and 312 dp
                    // are converted to pixels. With density 2 and an average of 4.0, per is 0.8,
                    // min is 120 and max is 624, giving 120 + 499.2 − 96, which truncates to 523
                    // px. Results below 90 dp are raised to it: an average of 0.5 gives 170 px,
                    // which is lifted to 180.
                    float density = getResources().getDisplayMetrics().density;
                    float averagesPer = averagesNum / 5;
                    int minum = (int)(60 * density);
                    int maxum = (int)(312 * density);
                    int reset = (int)(90 * density);
                    DesignerLayout.LayoutParams lp = (DesignerLayout.LayoutParams) averagesBar.getLayoutParams();
                    lp.leftMargin = (int)(minum + (averagesPer * maxum) - (averagesPer * minum));
                    if(lp.leftMargin < reset){
                        lp.leftMargin = reset ;
                    }
                    averagesBar.setLayoutParams(lp);
                } else {
                    // Only the load-more path clears the loading flag.
                    savedState.setLoading(false);
                }
            }
        };
        HttpRequest request = HttpRequest.newInstance().add("goodsid" , goodsid).add("action" , "getgoodscomment");
        // On load-more, the timestamp from the previous response is sent back as lastupdate; a
        // refresh omits it, as does a request made before any response has been parsed.
        if(!refresh && savedState.getTimestamp() != null){
            request.add("lastupdate" , savedState.getTimestamp());
        }
        request.getlist(callback);
    }

    /**
     * Binds each OrderComit to an item_comment_view row, reading the list passed in, which is the
     * activity's datalist.
     */
    private class CommentAdapter extends RecyclerView.Adapter<CommentHolder> {

        private List<OrderComit> datalist ;

        public CommentAdapter(List<OrderComit> datalist){
            this.datalist = datalist ;
        }

        /**
         * 创建视图
         */
        @Override
        public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_view, parent, false);

            return new CommentHolder(itemView);
        }

        /**
         * 绑定数据
         */
        @Override
        public void onBindViewHolder(CommentHolder holder, int position) {
            // Holders are recycled, so each bind sets every image slot to visible or gone; without
            // the else branches, pictures from an earlier comment would stay on screen.
            OrderComit data = datalist.get(position);
            List<String> list = data.images ;
            ImageHelper.initImageUri(holder.userLogo , data.photo , 240 , 240);
            holder.userName.setText(data.usernick);
            ImageHelper.initImageUri(holder.levelPic , data.levelpic , 240 , 60);
            holder.comitWord.setText(data.content);
            // addtime is in seconds; the cast to long happens before the multiplication by 1000,
            // so the millisecond value cannot overflow int.
            holder.datetime.setText(CommonUtil.timestamp2date((long)data.addtime * 1000 , "yyyy年M月d日"));
            int fixedSize = 360 ;
            // Slot i is shown only when the comment has more than i images, across six slots. A
            // comment with two images shows slots 0 and 1 and hides 2 to 5, and images past the
            // sixth are not shown.
            if(list.size() > 0){
                holder.usrImage0.setVisibility(View.VISIBLE);
                ImageHelper.initImageUri(holder.usrImage0 , list.get(0) , fixedSize , fixedSize);
            } else {
                holder.usrImage0.setVisibility(View.GONE);
            }
            if(list.size() > 1){
                holder.usrImage1.setVisibility(View.VISIBLE);
                ImageHelper.initImageUri(holder.usrImage1 , list.get(1) , fixedSize , fixedSize);
            } else {
                holder.usrImage1.setVisibility(View.GONE);
                ImageHelper.initImageUri(holder.usrImage5 , "" , fixedSize , fixedSize);
            }
            if(list.size() > 2){
                holder.usrImage2.setVisibility(View.VISIBLE);
                ImageHelper.initImageUri(holder.usrImage2 , list.get(2) , fixedSize , fixedSize);
            } else {
                holder.usrImage2.setVisibility(View.GONE);
                ImageHelper.initImageUri(holder.usrImage5 , "" , fixedSize , fixedSize);
            }
            if(list.size() > 3){
                holder.usrImage3.setVisibility(View.VISIBLE);
                ImageHelper.initImageUri(holder.usrImage3 , list.get(3) , fixedSize , fixedSize);
            } else {
                holder.usrImage3.setVisibility(View.GONE);
                ImageHelper.initImageUri(holder.usrImage5 , "" , fixedSize , fixedSize);
            }
            if(list.size() > 4){
                holder.usrImage4.setVisibility(View.VISIBLE);
                ImageHelper.initImageUri(holder.usrImage4 , list.get(4) , fixedSize , fixedSize);
            } else {
                holder.usrImage4.setVisibility(View.GONE);
                ImageHelper.initImageUri(holder.usrImage5 , "" , fixedSize , fixedSize);
            }
            if(list.size() > 5){
                holder.usrImage5.setVisibility(View.VISIBLE);
                ImageHelper.initImageUri(holder.usrImage5 , list.get(5) , fixedSize , fixedSize);
            } else {
                holder.usrImage5.setVisibility(View.GONE);
                ImageHelper.initImageUri(holder.usrImage5 , "" , fixedSize , fixedSize);
            }
        }

        @Override
        public int getItemCount() {
            return this.datalist.size();
        }
    }

    /**
     * Looks up the row's views once, so binding does not repeat findViewById calls.
     */
    private class CommentHolder extends RecyclerView.ViewHolder{

        private SimpleDraweeView userLogo ;
        private TextView userName ;
        private SimpleDraweeView levelPic ;
        private TextView comitWord ;
        private SimpleDraweeView usrImage0 ;
        private SimpleDraweeView usrImage1 ;
        private SimpleDraweeView usrImage2 ;
        private SimpleDraweeView usrImage3 ;
        private SimpleDraweeView usrImage4 ;
        private SimpleDraweeView usrImage5 ;
        private TextView datetime ;

        public CommentHolder(View itemView) {
            super(itemView);
            userLogo = (SimpleDraweeView) itemView.findViewById(R.id.userLogo);
            userName = (TextView) itemView.findViewById(R.id.userName);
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

}
