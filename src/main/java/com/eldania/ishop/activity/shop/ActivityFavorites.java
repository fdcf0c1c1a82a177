package com.eldania.ishop.activity.shop;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.UsrFavorite;
import com.eldania.ishop.simple.SecureStaggLayoutManager;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.EasyScrollView;
import com.eldania.ishop.widget.helper.ClassicLoadingFooter;
import com.eldania.ishop.widget.helper.FlowScrollDispatcher;
import com.eldania.ishop.widget.helper.OnLoadMoreListener;
import com.eldania.ishop.widget.helper.OnRefreshListener;
import com.eldania.ishop.widget.helper.RefreshHeader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//我的宝贝收藏夹
public class ActivityFavorites extends AppBaseActivity {

    static class FavHolder extends RecyclerView.ViewHolder{
        private SimpleDraweeView image;
        private TextView lable,score;
        private ImageView cancel;

        public FavHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            lable = itemView.findViewById(R.id.lable);
            score = itemView.findViewById(R.id.score);
            cancel = itemView.findViewById(R.id.cancel);
        }
    }

    /**
     * Works directly on the activity's favoriteList, so changes made here or in reqDataList are
     * seen by both.
     */
    private class FavAdapter extends RecyclerView.Adapter<FavHolder>{
        private List<UsrFavorite> datalist;

        public FavAdapter(List<UsrFavorite> datalist) {
            this.datalist = datalist;
        }

        /**
         * Matches by reference (==), not equals, so the argument must be the same instance that
         * was bound from this list. If nothing matches, the list is left unchanged and no
         * notification is sent.
         */
        public void delete(UsrFavorite data){
            int index = -1;
            int datasize = datalist.size();
            for(int i =0;i<datasize;i++){
                if(datalist.get(i) == data){
                    datalist.remove(i);
                    index = i;
                    break;
                }
            }
            if(index >=0){
                notifyItemRemoved(index);
            }
        }

        @Override
        public FavHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.item_usr_favorite,parent,false);
            return new FavHolder(itemView);
        }

        @Override
        public void onBindViewHolder(FavHolder holder, int position) {
            final UsrFavorite fav = datalist.get(position);
            // Sets the cell's height from the image's own width and height. Example: a 540 by 960
            // image gives 0.5625, so the cell is drawn taller than it is wide.
            float aspect = (float) fav.width/ (float)fav.height; //长宽比例
            holder.image.setAspectRatio(aspect); //设置图框长宽
            ImageHelper.initImageUri(holder.image,fav.listimage,540,960);
            holder.lable.setText("宝贝："+fav.title);
            holder.score.setText("蜂蜜："+fav.score);
            holder.cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { //取消
                    // fav is final and captured per bind, so the removal targets the item
                    // currently shown in this holder.
                    deleteItem(fav);
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {//点击条目
                    ActivityGoodsInfo.open(ActivityFavorites.this, fav.goodsid);
                }
            });
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }


    private ImageView returnImage; //返回键
    private RefreshHeader refreshHeader;
    private ClassicLoadingFooter loadingFooter;
    private RecyclerView recyclerView; //滚动列表

    /**
     * Shared with FavAdapter; reqDataList appends to it or clears it and calls the matching notify
     * method each time.
     */
    private List<UsrFavorite> favoriteList;
    private FavAdapter favAdapter;
    /**
     * The cursor from the last response; it is sent only on load-more and is overwritten by every
     * successful parse, including refreshes.
     */
    private String lastupdate;
    private LoadingDialog loadDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        loadDialog = new LoadingDialog(this);

        StatusBarCompat.translucentStatusBar(this, true);
        StatusBarCompat.fistSystemWidthPadding(this,findViewById(R.id.headerView));

        favoriteList = new ArrayList<UsrFavorite>();

        returnImage = findViewById(R.id.returnImage);
        refreshHeader = findViewById(R.id.refreshHeader);
        loadingFooter = findViewById(R.id.loadingFooter);
        recyclerView = findViewById(R.id.recyclerView);

        refreshHeader.setOnRefreshListener(new OnRefreshListener() { //刷新
            @Override
            public void onRefresh() {
                // Before refreshing, calls waiteForNetwork on the footer; the load-more listener
                // does the same on the header.
                loadingFooter.waiteForNetwork();
                reqDataList(true);
            }
        });
        loadingFooter.setOnLoadMoreListener(new OnLoadMoreListener() { //加载更多
            @Override
            public void onLoadMore() {
                refreshHeader.waiteForNetwork();
                reqDataList(false);
            }
        });

        SecureStaggLayoutManager manager = new SecureStaggLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // Uses GAP_HANDLING_NONE, so the layout does not rearrange items between the two spans to
        // close gaps.
        manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recyclerView.setLayoutManager(manager);
        final int space = getResources().getDimensionPixelSize(R.dimen.item_default_space);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
                // An even span index means the left column. It gets the full space on its outer
                // left edge and half on its inner edge, and the right column mirrors this.
                // Example: with a space of 16, the gap between the columns is 8+8=16, the same as
                // each outer margin.
                if(params.getSpanIndex() % 2 == 0){
                    outRect.left = space;
                    outRect.right = space / 2;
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

        refreshHeader.autoRefresh();
        EasyScrollView uiScrollView = findViewById(R.id.uiScrollView);
        uiScrollView.setScrollDispatcher(new FlowScrollDispatcher(recyclerView));
    }

    /**
     * A refresh request leaves out lastupdate so the server returns the first page. Load-more
     * sends the stored cursor, or no cursor if none has arrived yet.
     */
    public void reqDataList(final boolean refresh){
        ListCallback<UsrFavorite> callback = new ListCallback<UsrFavorite>() {

            @Override
            public JSONArray array(JSONObject rq) throws Exception {
                JSONObject json = rq.getJSONObject("datas").getJSONObject("favorite");
                // Runs while the response is parsed, before onSuccess, so the cursor is already
                // updated when the list is applied.
                lastupdate = json.getString("lastupdate");
                return json.getJSONArray("list");
            }

            @Override
            public UsrFavorite create() {
                return new UsrFavorite();
            }

            @Override
            public void onFailure(int errorCode, String err) {
                ToastHelper.show(err);
                refreshHeader.onRequestFinish();
                // A failure reports true to the footer, while an empty successful page reports
                // false.
                loadingFooter.onRequestComplete(true);
            }

            @Override
            public void onSuccess(List<UsrFavorite> list) {
                refreshHeader.onRequestFinish();
                loadingFooter.onRequestComplete(list.size() > 0 );
                // The first successful response creates the adapter over favoriteList, whichever
                // listener started the request.
                if(favAdapter == null){
                    favoriteList.addAll(list);
                    favAdapter = new FavAdapter(favoriteList);
                    recyclerView.setAdapter(favAdapter);
                }else if(refresh){
                    // The removal of the old rows and the insertion of the new ones are notified
                    // separately. Example: 10 old items and 6 new ones give a removal of range
                    // 0..10 and then an insertion at 0 with count 6.
                    int saveSize = favoriteList.size();
                    if(saveSize > 0){
                        favoriteList.clear();
                        favAdapter.notifyItemRangeRemoved(0,saveSize);
                    }
                    int listSize = list.size();
                    if(listSize > 0){
                        // start is always 0 at this point because the list was just cleared or was
                        // already empty.
                        int start = favoriteList.size();
                        favoriteList.addAll(list);
                        favAdapter.notifyItemRangeInserted(start,listSize);
                    }
                }else {
                    int listSize = list.size();
                    if(listSize > 0){
                        int start = favoriteList.size();
                        favoriteList.addAll(list);
                        favAdapter.notifyItemRangeInserted(start,listSize);
                    }
                }
            }
        };
        HttpRequest request = HttpRequest.newInstance().add("action","userfav");
        if(!refresh){
            if(lastupdate != null)
                request.add("lastupdate",lastupdate);
        }
        request.getlist(callback);
    }

    public void deleteItem(final UsrFavorite fav){
        // The loading dialog stays up until the server answers, and both callbacks dismiss it.
        loadDialog.show();
        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            @Override
            public void onFailure(@Nullable IndexParser data) {
                loadDialog.dismiss();
                ToastHelper.show(data.getMessage());
            }

            @Override
            public void onSuccess(IndexParser data) {
                loadDialog.dismiss();
                // The item leaves the grid only after the server has confirmed the delete through
                // the "pubdelete" action.
                favAdapter.delete(fav);
            }
        };
        // The delete is sent with the favorite's own id and the "favorite" table name. The item's
        // goodsid is used only for opening its details page.
        HttpRequest.newInstance().add("id",fav.id).add("mdb","favorite").add("action","pubdelete").getbean(callback);
    }

}
