/*
 * Shows the goods of one category in a two-column staggered grid, with pull-to-refresh, paged
 * loading, three sort toggles and a filter dialog. onCreate wires the views and ends by
 * auto-refreshing, which leads to reqDataList. reqDataList builds one HttpRequest from the
 * category id, the sort field and order, the dialog's filter values and a page number. Its
 * callback parses the page number and goods array, then replaces or extends displayList.
 * displayList is the same list instance the adapter reads, so every change to it is followed by a
 * matching notify call. Changing the sort or the filter clears the list and asks for page 1 again,
 * and any earlier request is destroyed before a new one is sent.
 */
package com.eldania.ishop.activity.score;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.activity.shop.ActivityGoodsInfo;
import com.eldania.ishop.dialog.SeekFilterDialog;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.ScoreGoods;
import com.eldania.ishop.simple.SecureStaggLayoutManager;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.EasyScrollView;
import com.eldania.ishop.widget.helper.FlowScrollDispatcher;
import com.eldania.ishop.widget.helper.LoadingFooter;
import com.eldania.ishop.widget.helper.OnLoadMoreListener;
import com.eldania.ishop.widget.helper.OnRefreshListener;
import com.eldania.ishop.widget.helper.RefreshHeader;
import com.eldania.ishop.widget.index.RecyclerPreLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoreCategory extends AppBaseActivity implements View.OnClickListener, OnRefreshListener, OnLoadMoreListener{
    private ImageView returnImage, image_likes, image_crazy, image_price, imageFilter;
    private TextView headerLable, lable_likes, lable_crazy, lable_price, lableFilter;
    private String cateString;//分类ID
    /**
     * Page number the server last reported in datas.pages.currentpage; load-more asks for the next
     * one, and it stays 0 until a response is parsed.
     */
    private int currentpage = 0;

    private RefreshHeader refreshHeader;
    private LoadingFooter loadingFooter;
    private HttpRequest httpRequest;
    private RecyclerView recyclerView;
    private SeekFilterDialog filterDialog;

    private GoodsAdapter viewAdapter;
    /**
     * Handed by reference to GoodsAdapter, so removals and inserts here must be reported through
     * the adapter's notify methods in the same order.
     */
    private List<ScoreGoods> displayList;

    /**
     * Sent as the "sort" and "field" parameters; orderChange rewrites both together.
     */
    private String orderType, orderField;

    /**
     * The extras written here are read back in onCreate under the same keys.
     */
    public static void open(Activity activity, String categoryId, String categoryName){
        Intent intent = new Intent(activity, ScoreCategory.class);
        intent.putExtra("cateid", categoryId);
        intent.putExtra("catename", categoryName);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any request can start, because the auto-refresh at the end of onCreate reads
        // them.
        orderType = "asc";
        orderField = "dealcount";
        displayList = new ArrayList<>();
        setContentView(R.layout.score_category);

        StatusBarCompat.translucentStatusBar(this, true);
        StatusBarCompat.fistSystemWidthPadding(this, findViewById(R.id.headerView));
        filterDialog = new SeekFilterDialog(this);
        filterDialog.setCanceledOnTouchOutside(true);

        returnImage = (ImageView) findViewById(R.id.returnImage);
        headerLable = (TextView) findViewById(R.id.headerLable);
        lable_likes = (TextView) findViewById(R.id.lable_likes);
        image_likes = (ImageView) findViewById(R.id.image_likes);
        lable_crazy = (TextView) findViewById(R.id.lable_crazy);
        image_crazy = (ImageView) findViewById(R.id.image_crazy);
        lable_price = (TextView) findViewById(R.id.lable_price);
        image_price = (ImageView) findViewById(R.id.image_price);
        lableFilter = (TextView) findViewById(R.id.lableFilter);
        imageFilter = (ImageView) findViewById(R.id.imageFilter);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        refreshHeader = (RefreshHeader) findViewById(R.id.refreshHeader);
        loadingFooter = (LoadingFooter) findViewById(R.id.loadingFooter);

        refreshHeader.setOnRefreshListener(this);
        loadingFooter.setOnLoadMoreListener(this);
        // 列表预加载更多
        loadingFooter.setMorePreLoader(new RecyclerPreLoader(recyclerView, 20));

        // Snapshots the dialog values on open so hasChanged on dismiss compares against them; the
        // filter label and icon stay highlighted while the dialog is visible.
        filterDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                filterDialog.saveOldValues();
                lableFilter.setSelected(true);
                imageFilter.setSelected(true);
            }
        });
        filterDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                lableFilter.setSelected(false);
                imageFilter.setSelected(false);
                // Refetches only when a value differs from the snapshot, so opening and closing
                // without edits sends no request.
                if (filterDialog.hasChanged()) updateFilter();
            }
        });

        // Two vertical columns; gap handling is turned off here and span assignments are reset on
        // every scroll-state change below.
        final SecureStaggLayoutManager manager = new SecureStaggLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recyclerView.setLayoutManager(manager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                manager.invalidateSpanAssignments();//避免重选移位(回滚)
            }
        });

        final int space = getResources().getDimensionPixelSize(R.dimen.item_default_space);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
                // Even span index is the left column. With space 16 the left item gets left 16,
                // right 8 and the right item left 8, right 16, so the middle gap (8 + 8) matches
                // the outer margins; every item gets 16 below.
                if(params.getSpanIndex() % 2 == 0){//左边
                    outRect.left = space;
                    outRect.right = space / 2;
                } else {//右边
                    outRect.left = space / 2;
                    outRect.right = space;
                }
                outRect.bottom = space;
            }
        });

        returnImage.setOnClickListener(this);
        lable_likes.setOnClickListener(this);
        image_likes.setOnClickListener(this);
        lable_crazy.setOnClickListener(this);
        image_crazy.setOnClickListener(this);
        lable_price.setOnClickListener(this);
        image_price.setOnClickListener(this);

        lableFilter.setOnClickListener(this);
        imageFilter.setOnClickListener(this);

        String catename = getIntent().getStringExtra("catename");
        cateString = getIntent().getStringExtra("cateid");
        headerLable.setText(catename);
        // Runs after cateString is read, so any request it triggers carries the category id.
        refreshHeader.autoRefresh();
        EasyScrollView uiScrollView = (EasyScrollView) findViewById(R.id.uiScrollView);
        uiScrollView.setScrollDispatcher(new FlowScrollDispatcher(recyclerView));
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        reqDataList(true);
    }

    /**
     * 上拉加载更多
     */
    @Override
    public void onLoadMore() {
        reqDataList(false);
    }

    @Override
    public void onClick(View v) {
        // Label and icon of each option share a case, so tapping either one behaves the same.
        switch (v.getId()){
            case R.id.returnImage:
                finish();
                break;

            case R.id.lable_likes:
            case R.id.image_likes:
                orderChange(0);
                break;

            case R.id.lable_crazy:
            case R.id.image_crazy:
                orderChange(1);
                break;

            case R.id.lable_price:
            case R.id.image_price:
                orderChange(2);
                break;

            case R.id.lableFilter:
            case R.id.imageFilter:
                filterDialog.show();
                break;
        }
    }

    /**
     * Toggles the tapped option's icon and clears the other two. Example: first tap on likes turns
     * image_likes on, giving dealcount desc; a second tap turns it off, giving dealcount asc.
     * Moving to another option always starts it at desc, because its icon was just cleared. Any
     * index other than 0–2 keeps the current order but still refetches.
     */
    public void orderChange(int index){
        if(index == 0){
            boolean selected = !image_likes.isSelected();
            image_likes.setSelected(selected);
            image_crazy.setSelected(false);
            image_price.setSelected(false);
            orderField = "dealcount";
            orderType = selected ? "desc" : "asc";
        } else if (index == 1){
            boolean selected = !image_crazy.isSelected();
            image_likes.setSelected(false);
            image_crazy.setSelected(selected);
            image_price.setSelected(false);
            orderField = "discountscore";
            orderType = selected ? "desc" : "asc";
        } else if (index == 2){
            boolean selected = !image_price.isSelected();
            image_likes.setSelected(false);
            image_crazy.setSelected(false);
            image_price.setSelected(selected);
            orderField = "price";
            orderType = selected ? "desc" : "asc";
        }
        updateFilter();
    }

    public void updateFilter(){
        // Size is captured before clearing, since the removal notice needs the old count;
        // viewAdapter is null until the first successful load.
        int saveSize = displayList.size();
        displayList.clear();
        if(viewAdapter != null && saveSize > 0) viewAdapter.notifyItemRangeRemoved(0, saveSize);
        // Stale items are removed at once rather than waiting for the response, which then fills
        // the empty list.
        reqDataList(true);
    }

    public void reqDataList(final boolean isRefresh){
        // The old request is destroyed before the field is overwritten, so only the newest request
        // is held and cleaned up.
        if(httpRequest != null) httpRequest.destroy();
        ListCallback<ScoreGoods> callback = new ListCallback<ScoreGoods>() {

            @Override
            public JSONArray array(JSONObject rq) throws Exception {
                JSONObject datas = rq.getJSONObject("datas");
                JSONObject pages = datas.getJSONObject("pages");
                // Stored while parsing, before onSuccess runs, so a later load-more uses this
                // response's page.
                currentpage = pages.getInt("currentpage");
                return datas.getJSONArray("goodslist");
            }

            @Override
            public ScoreGoods create() {
                return new ScoreGoods();
            }

            @Override
            public void onFailure(int errorCode, String err) {
                ToastHelper.show(err);
                refreshHeader.onRequestFinish();
                // Passes true, the same value a non-empty page gives in onSuccess.
                loadingFooter.onRequestComplete(true);
            }

            @Override
            public void onSuccess(List<ScoreGoods> list) {
                refreshHeader.onRequestFinish();
                // An empty page passes false to the footer.
                loadingFooter.onRequestComplete(list.size() > 0);
                // The first successful response creates the adapter around displayList, whether it
                // came from refresh or load-more.
                if(viewAdapter == null){
                    displayList.addAll(list);
                    viewAdapter = new GoodsAdapter(displayList);
                    recyclerView.setAdapter(viewAdapter);
                } else if (isRefresh){
                    // Refresh replaces the contents: the old range is removed first, then the new
                    // items are inserted starting at position 0.
                    int saveSize = displayList.size();
                    if(saveSize > 0) {
                        displayList.clear(); //清空
                        viewAdapter.notifyItemRangeRemoved(0, saveSize);
                    }
                    int listSize = list.size();
                    if(listSize > 0){
                        int start = displayList.size();
                        displayList.addAll(list);
                        viewAdapter.notifyItemRangeInserted(start, listSize);
                    }
                } else {
                    // Load-more appends: with 20 items shown and 10 received, the range (20, 10)
                    // is reported as inserted.
                    int listSize = list.size();
                    if(listSize > 0){
                        int start = displayList.size();
                        displayList.addAll(list);
                        viewAdapter.notifyItemRangeInserted(start, listSize);
                    }
                }
            }
        };
        // Refresh always asks for page 1; otherwise the next page, e.g. server reported 3 so page
        // 4 is requested.
        int i = isRefresh ? 1 : (currentpage + 1);
        httpRequest = HttpRequest.newInstance()
                .add("catid", cateString)
                .add("field", orderField)
                .add("sort", orderType)
                .add("score_min", filterDialog.getScoreMin())
                .add("score_max", filterDialog.getScoreMax())
                .add("discount_min", filterDialog.getDiscountMin())
                .add("discount_max", filterDialog.getDiscountMax())
                .add("page", i)
                .add("action", "scoregoods");
        String sex = filterDialog.getSexString();
        // The sex parameter is sent only when the dialog gives a non-empty value.
        if(!TextUtils.isEmpty(sex)) httpRequest.add("sex", sex);
        httpRequest.getlist(callback);
    }

    @Override
    protected void onDestroy() {
        // Destroys any pending request before the activity is torn down.
        if(httpRequest != null) httpRequest.destroy();
        super.onDestroy();
    }

    /**
     * Looks up the item views once per holder so binding does not search the layout again.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView image;
        private TextView lable, source, price, score, crazy;
        public ItemHolder(View itemView) {
            super(itemView);
            image = (SimpleDraweeView) itemView.findViewById(R.id.image);
            lable = (TextView) itemView.findViewById(R.id.lable);
            price = (TextView) itemView.findViewById(R.id.price);
            score = (TextView) itemView.findViewById(R.id.score);
            source = (TextView) itemView.findViewById(R.id.source);
            crazy = (TextView) itemView.findViewById(R.id.crazy);
        }
    }

    private class GoodsAdapter extends RecyclerView.Adapter<ItemHolder> {

        /**
         * Same instance as the activity's displayList, so item count and binding always see its
         * current contents.
         */
        private List<ScoreGoods> datalist;

        public GoodsAdapter(List<ScoreGoods> datalist) {
            this.datalist = datalist;
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_score_goods, parent, false);
            return new ItemHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            final ScoreGoods goods = datalist.get(position);
            // Image aspect comes from the item's own width and height, e.g. 540 by 960 gives
            // 0.5625, so cells in the staggered grid differ in height.
            float aspect = (float) goods.width / (float) goods.height;
            holder.image.setAspectRatio(aspect);

            // 显示图片
            ImageHelper.initImageUri(holder.image, goods.url, 540, 960);
            holder.lable.setText(goods.title);
            // Price, source and discount are shown with fixed prefix or suffix text around the raw
            // values.
            holder.price.setText("￥" + goods.saleprice);
            holder.score.setText(goods.score);
            holder.source.setText("货源：" + goods.source);
            holder.crazy.setText(goods.discountscore + "蜂蜜");

            // goods is final so the click handler opens the detail page for the item bound at this
            // moment.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityGoodsInfo.open(ScoreCategory.this, goods.goodsid);
                }
            });
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }

}
