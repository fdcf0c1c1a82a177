/*
 * Shows the logged-in user's favorites in a two-column staggered grid with pull-to-refresh and
 * load-more paging, and lets the user remove an entry or open its goods page. Both gestures go
 * through reqDataList, which uses the shared SavedState as a single in-flight guard and posts the
 * user's id and session code. The ListCallback methods array and create read the paging cursor and
 * last-page flag from the response and supply fresh UsrFavorite objects. onSuccess or onFailure
 * then clears the mode flag and finishes the matching indicator. favoriteList is shared by
 * reference with FavAdapter, so the activity's additions and the adapter's deletions act on the
 * same list.
 */
package com.eldania.ishop.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.SavedState;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.UsrFavorite;
import com.eldania.ishop.status.StatusBarCompat;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityFavorites extends AppBaseActivity implements ListCallback<UsrFavorite> {

    /**
     * Loading dialog shown only while a delete request is pending.
     */
    private LoadingDialog loadDialog;
    private SmartRefreshLayout fresh_layout;
    /**
     * Backing list handed to FavAdapter by reference; a refresh clears it and a load-more appends
     * to it.
     */
    private List<UsrFavorite> favoriteList;
    /**
     * Holds whether a refresh or load-more is running, the server's lastupdate cursor, and whether
     * the last page has arrived.
     */
    private SavedState requestState;

    private ImageView returnImage;

    private RecyclerView recyclerView;
    private FavAdapter favAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        loadDialog = new LoadingDialog(this);

        StatusBarCompat.translucentStatusBar(this,true);
        StatusBarCompat.fistSystemWidthPadding(this,findViewById(R.id.headerView));
        requestState = new SavedState();
        favoriteList = new ArrayList<>();

        returnImage = (ImageView)findViewById(R.id.returnImage);

        fresh_layout = (SmartRefreshLayout)findViewById(R.id.fresh_layout);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);

        fresh_layout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                reqDataList(true);
            }
        });
        fresh_layout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                reqDataList(false);
            }
        });

        // Items have varying heights from their own aspect ratios, and GAP_HANDLING_NONE keeps the
        // layout manager from shifting items between the two spans to close gaps.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);

        recyclerView.setLayoutManager(manager);
        final int space = getResources().getDimensionPixelSize(R.dimen.item_default_space);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams)view.getLayoutParams();
                // Column 0 gets the full space on its outer left edge and half on the inner edge,
                // and column 1 the mirror. With space = 16px the outer margins are 16 and the gap
                // between columns is 8 + 8 = 16.
                int index = params.getSpanIndex()%2;
                if(index == 0){
                    outRect.left = space;
                    outRect.right = space/2;
                }else{
                    outRect.left = space/2;
                    outRect.right = space;
                }

                outRect.bottom = space;
            }
        });

        returnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // autoRefresh fires the refresh listener, so the first page loads through the same
        // reqDataList(true) path as a pull.
        fresh_layout.autoRefresh();
    }

    public void reqDataList(boolean isRefresh){
        // Only one request runs at a time: a gesture arriving while another is in flight is
        // dropped. The flag set here later decides which indicator the callbacks finish.
        if(requestState.isRefresh() || requestState.isLoading())return;
        if(isRefresh)requestState.setRefresh(true);
        else requestState.setLoading(true);

        LoginUser data = App.getInstance().getLoginUser();
        HttpRequest request = HttpRequest.newInstance()
                .postParams("userid",data.userid)
                .postParams("sessioncode",data.sessioncode)
                .postParams("action","userfav");
        // The lastupdate cursor is sent only for a load-more. A refresh, and the very first load,
        // go without it.
        if(requestState.getTimestamp() != null && requestState.isLoading()){
            request.postParams("lastupdate",requestState.getTimestamp());
        }
        request.getlist(this);
    }

    @Override
    public JSONArray array(JSONObject rq) throws Exception {
        // Expects datas.favorite to hold lastupdate, islast and list; any missing key makes the
        // getter throw out of this method.
        JSONObject json = rq.getJSONObject("datas").getJSONObject("favorite");

        String lastupdate = json.getString("lastupdate");
        boolean isLast = json.getInt("islast") == 1;

        // Stores the cursor for the next load-more and marks the end when islast equals 1;
        // onSuccess applies that end flag to the layout.
        requestState.setTimestamp(lastupdate);
        requestState.setDataFinish(isLast);

        return json.getJSONArray("list");
    }

    @Override
    public UsrFavorite create() {
        return new UsrFavorite();
    }

    @Override
    public void onFailure(int errorCode) {
        ToastHelper.show("网络状况不好");

        // The active mode picks which indicator to stop, and clearing it lets the next gesture
        // through the guard in reqDataList.
        if(requestState.isRefresh()){
            requestState.setRefresh(false);
            fresh_layout.finishRefresh();
        }else{
            requestState.setLoading(false);
            fresh_layout.finishLoadMore();
        }
    }

    @Override
    public void onSuccess(List<UsrFavorite> list) {
        // Refresh replaces the list and load-more appends. The mode must be read here before the
        // flag is cleared below.
        if(requestState.isRefresh()) favoriteList.clear();
        favoriteList.addAll(list);

        if(requestState.isRefresh()){
            requestState.setRefresh(false);
            fresh_layout.finishRefresh();
        }else{
            requestState.setLoading(false);
            fresh_layout.finishLoadMore();
        }

        // The adapter is created on the first successful load and shares favoriteList, so later
        // loads only need a full change notification.
        if(favAdapter == null){
            favAdapter = new FavAdapter(favoriteList);
            recyclerView.setAdapter(favAdapter);
        }else{
            favAdapter.notifyDataSetChanged();
        }


        // Blocks further load-more once the server reports the last page; a later result with
        // islast 0 turns it back on.
        fresh_layout.setNoMoreData(requestState.isDataFinish());
    }

    /**
     * Asks the server to delete one favorite record by its id and, on success, removes that same
     * object from the grid. The loading dialog covers the screen meanwhile and is dismissed in
     * both callbacks.
     */
    public void deleteItem(final UsrFavorite fav){
        loadDialog.show();
        LoginUser usr = App.getInstance().getLoginUser();
        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            @Override
            public void onFailure(@Nullable IndexParser data) {
                loadDialog.dismiss();
                // A failure can arrive without a parsed body, and then no message is shown.
                if(data != null){
                    ToastHelper.show(data.getMessage());
                }
            }

            @Override
            public void onSuccess(IndexParser data) {
                loadDialog.dismiss();
                favAdapter.delete(fav);
            }
        };

        HttpRequest.newInstance()
                .postParams("userid",usr.userid)
                .postParams("sessioncode",usr.sessioncode)
                .postParams("id",fav.id)
                .postParams("mdb","favorite")
                .postParams("action","pubdelete")
                .getbean(callback);
    }

    private class FavAdapter extends RecyclerView.Adapter<FavHolder>{

        private List<UsrFavorite> datalist;
        public FavAdapter(List<UsrFavorite> datalist){
            this.datalist = datalist;
        }

        /**
         * Matches by reference rather than equals, so only the exact object that was bound is
         * removed, and nothing is notified if it is already gone. Deleting the third item, for
         * example, removes index 2 and animates only that removal.
         */
        public void delete(UsrFavorite data){
            int index = -1;
            int datasize = datalist.size();
            for(int i = 0; i < datasize; i++){
                if(datalist.get(i) == data){
                    datalist.remove(i);
                    index = i;
                    break;
                }
            }

            if(index >= 0){
                notifyItemRemoved(index);
            }
        }

        @Override
        public FavHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_usr_favorite,parent,false);
            return new FavHolder(itemView);
        }

        @Override
        public void onBindViewHolder(FavHolder holder, int position) {
            final UsrFavorite fav = datalist.get(position);

            // Width over height sets the cell's aspect ratio before the image loads. For example,
            // 540 by 960 gives 0.5625, a cell taller than it is wide.
            float aspect = fav.width/(float)fav.height;
            holder.image.setAspectRatio(aspect);
            ImageHelper.initImageUri(holder.image,fav.listimage,540,960);

            holder.lable.setText("宝贝："+fav.title);
            holder.score.setText("积分："+fav.score);

            // Listeners are set again on every bind because holders are recycled, and each one
            // captures the item currently bound to this holder.
            holder.cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteItem(fav);
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityGoodsInfo.open(ActivityFavorites.this,fav.goodsid);
                }
            });
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }
    /**
     * Caches the four views of item_usr_favorite so binding does no view lookups.
     */
    static class FavHolder extends RecyclerView.ViewHolder{
        private SimpleDraweeView image;
        private TextView lable;
        private TextView score;
        private ImageView cancel;
        public FavHolder(View itemView) {
            super(itemView);
            image = (SimpleDraweeView)itemView.findViewById(R.id.image);
            lable = (TextView)itemView.findViewById(R.id.lable);
            score = (TextView)itemView.findViewById(R.id.score);
            cancel = (ImageView) itemView.findViewById(R.id.cancel);

        }
    }

}
