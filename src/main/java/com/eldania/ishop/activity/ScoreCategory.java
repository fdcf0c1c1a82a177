/*
 * Shows one category's score goods as a paged, two-column staggered grid, opened through open()
 * with the category id and name. The sort headers and the filter dialog change the query
 * parameters, and both then go through updateFilter, which empties the grid and asks for page 1.
 * Pull-to-refresh and load-more call reqDataList with true or false. reqDataList replaces any
 * pending request, marks savedState as refreshing or loading, and posts the query. Its callback
 * records paging from the response, replaces or appends items in displayList (the same list the
 * adapter reads), and stops the matching SmartRefreshLayout indicator.
 */
package com.eldania.ishop.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.dialog.SeekFilterDialog;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.SavedState;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.ScoreGoods;
import com.eldania.ishop.status.StatusBarCompat;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click handler for the header controls and as the refresh and load-more listener for
 * freshLayout.
 */
public class ScoreCategory extends AppBaseActivity implements View.OnClickListener, OnRefreshListener, OnLoadMoreListener {

    private TextView headerLable;
    private ImageView returnImage;
    private TextView lable_likes, lable_crazy, lable_price, lableFilter;
    private ImageView image_likes, image_crazy, image_price, imageFilter;
    private SmartRefreshLayout freshLayout;
    private RecyclerView recyclerView;
    /**
     * Holds the score, discount and sex filters that reqDataList reads on every request.
     */
    private SeekFilterDialog filterDialog;

    /**
     * Passed by reference to GoodsAdapter, so clearing or appending here and then notifying the
     * adapter is enough to update the grid.
     */
    private List<ScoreGoods> displayList;
    private GoodsAdapter viewAdapter;

    /**
     * Tracks the last loaded page, whether a refresh or a load-more is in progress, and whether
     * the last page has been reached; the request callback writes the page values.
     */
    private SavedState savedState;
    /**
     * Only the most recent request is kept; reqDataList and onDestroy destroy it before it is
     * replaced or the screen closes.
     */
    private HttpRequest httpRequest;

    private String cateString;
    /**
     * Sent as "field" and "sort"; the only values used are dealcount, discountscore or price, with
     * asc or desc.
     */
    private String orderField;
    private String orderType;

    /**
     * The cateid extra is later posted as "catid", and catename becomes the header title.
     */
    public static void open(Activity caller, String cateid, String catename) {
        Intent intent = new Intent(caller, ScoreCategory.class);
        intent.putExtra("cateid", cateid);
        intent.putExtra("catename", catename);
        caller.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These defaults match the state with no sort header selected, so the first tap on the
        // likes header switches to dealcount desc.
        orderType = "asc";
        orderField = "dealcount";
        savedState = new SavedState();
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
        freshLayout = (SmartRefreshLayout) findViewById(R.id.freshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // Saving the values when the dialog appears lets hasChanged() on dismiss compare against
        // them, so closing it without edits does not trigger a reload.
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
                if (filterDialog.hasChanged()) {
                    updateFilter();
                }
            }
        });

        // Automatic gap handling is off, so span assignments are invalidated on each scroll-state
        // change and items can be reassigned to columns.
        final StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        manager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recyclerView.setLayoutManager(manager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                manager.invalidateSpanAssignments();
            }
        });

        final int space = getResources().getDimensionPixelSize(R.dimen.item_default_space);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
                // With two spans, an even span index is the left column. For example, with space =
                // 16 the left column gets left 16 and right 8, and the right column gets left 8
                // and right 16. That gives 16 px outer margins and a 16 px gap between columns.
                if (params.getSpanIndex() % 2 == 0) {
                    outRect.left = space;
                    outRect.right = space / 2;
                } else {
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
        // autoRefresh shows the refresh indicator and calls onRefresh, which loads page 1 for the
        // first time.
        freshLayout.setOnRefreshListener(this).setOnLoadMoreListener(this);
        freshLayout.autoRefresh();
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        reqDataList(true);
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        reqDataList(false);
    }

    @Override
    protected void onDestroy() {
        if (httpRequest != null) {
            httpRequest.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Each label and its arrow image share one action, so tapping either one gives the same
        // result.
        int id = v.getId();
        if (id == R.id.returnImage) {
            finish();
        } else if (id == R.id.lable_likes || id == R.id.image_likes) {
            orderChange(0);
        } else if (id == R.id.lable_crazy || id == R.id.image_crazy) {
            orderChange(1);
        } else if (id == R.id.lable_price || id == R.id.image_price) {
            orderChange(2);
        } else if (id == R.id.lableFilter || id == R.id.imageFilter) {
            filterDialog.show();
        }
    }

    /**
     * Index 0 sorts by dealcount, 1 by discountscore and 2 by price. Tapping the same header flips
     * it: selected means desc and unselected means asc. Switching headers clears the others, so
     * the new one starts selected. For example, price tapped once gives price desc, tapped again
     * gives price asc, and then tapping likes gives dealcount desc. Any other index keeps the
     * current order but still reloads.
     */
    public void orderChange(int index) {
        boolean selected;
        if (index == 0) {
            selected = !image_likes.isSelected();
            image_likes.setSelected(selected);
            image_crazy.setSelected(false);
            image_price.setSelected(false);
            orderField = "dealcount";
            orderType = selected ? "desc" : "asc";
        } else if (index == 1) {
            selected = !image_crazy.isSelected();
            image_likes.setSelected(false);
            image_crazy.setSelected(selected);
            image_price.setSelected(false);
            orderField = "discountscore";
            orderType = selected ? "desc" : "asc";
        } else if (index == 2) {
            selected = !image_price.isSelected();
            image_likes.setSelected(false);
            image_crazy.setSelected(false);
            image_price.setSelected(selected);
            orderField = "price";
            orderType = selected ? "desc" : "asc";
        }
        updateFilter();
    }

    /**
     * Resets to page 0 and empties the grid at once, so stale items from the old order or filter
     * never stay on screen. One pending in-progress flag is cleared before reqDataList(true) sets
     * the refresh flag for the new request.
     */
    public void updateFilter() {
        savedState.setLoadPage(0);
        displayList.clear();
        if (viewAdapter != null) {
            viewAdapter.notifyDataSetChanged();
        }

        if (savedState.isLoading()) {
            savedState.setLoading(false);
        } else if (savedState.isRefresh()) {
            savedState.setRefresh(false);
        }
        reqDataList(true);
    }

    /**
     * isRefresh chooses both the page and how results are merged. A refresh requests page 1 and
     * replaces the list. A load-more requests loadPage + 1 and appends, so after page 2 the next
     * load-more asks for page 3.
     */
    public void reqDataList(boolean isRefresh) {
        if (httpRequest != null) {
            httpRequest.destroy();
        }
        if (isRefresh) savedState.setRefresh(true);
        else savedState.setLoading(true);
        ListCallback<ScoreGoods> callback = new ListCallback<ScoreGoods>() {

            @Override
            public JSONArray array(JSONObject rq) throws Exception {
                // Reads datas.pages. dataFinish becomes true once currentpage >= allpage; for
                // example, page 3 of 3 gives true, and onSuccess then turns off further load-more.
                JSONObject datas = rq.getJSONObject("datas");
                JSONObject pages = datas.getJSONObject("pages");
                int currentpage = pages.getInt("currentpage");
                int allpage = pages.getInt("allpage");
                savedState.setDataFinish(currentpage >= allpage);
                // Storing the page the server reports, not the page that was requested, keeps the
                // next load-more in step with the server.
                savedState.setLoadPage(currentpage);
                return datas.getJSONArray("goodslist");
            }

            @Override
            public ScoreGoods create() {
                return new ScoreGoods();
            }

            @Override
            public void onFailure(int errorCode) {
                ToastHelper.show(R.string.network_error);
                if (savedState.isRefresh()) {
                    savedState.setRefresh(false);
                    freshLayout.finishRefresh();
                } else {
                    savedState.setLoading(false);
                    freshLayout.finishLoadMore();
                }
            }

            @Override
            public void onSuccess(List<ScoreGoods> list) {
                // A refresh replaces the current items and a load-more appends to them. The
                // adapter is created on the first successful response and only notified after
                // that.
                if (savedState.isRefresh()) displayList.clear();
                displayList.addAll(list);
                if (viewAdapter == null) {
                    viewAdapter = new GoodsAdapter(displayList);
                    recyclerView.setAdapter(viewAdapter);
                } else {
                    viewAdapter.notifyDataSetChanged();
                }

                // Clears the flag for the mode that just finished so the next request starts from
                // a clear state, then sets noMoreData from the page info parsed in array().
                if (savedState.isRefresh()) {
                    savedState.setRefresh(false);
                    freshLayout.finishRefresh();
                } else {
                    savedState.setLoading(false);
                    freshLayout.finishLoadMore();
                }
                freshLayout.setNoMoreData(savedState.isDataFinish());
            }
        };

        // Logs the requested page under the "ScoreTest" tag.
        int page = savedState.isRefresh() ? 1 : savedState.getLoadPage() + 1;
        Log.i("ScoreTest", "page = " + page);
        // Each request carries the logged-in user's id and session code along with the category,
        // sort and filter values.
        LoginUser usr = App.getInstance().getLoginUser();
        httpRequest = HttpRequest.newInstance()
                .postParams("userid", usr.userid)
                .postParams("sessioncode", usr.sessioncode)
                .postParams("catid", cateString)
                .postParams("field", orderField)
                .postParams("sort", orderType)
                .postParams("score_min", filterDialog.getScoreMin())
                .postParams("score_max", filterDialog.getScoreMax())
                .postParams("discount_min", filterDialog.getDiscountMin())
                .postParams("discount_max", filterDialog.getDiscountMax())
                .postParams("page", page)
                .postParams("action", "scoregoods")
        ;

        // Sex is posted only when the dialog returns a non-empty value; the score and discount
        // bounds are always posted.
        String sex = filterDialog.getSexString();
        if (!TextUtils.isEmpty(sex)) {
            httpRequest.postParams("sex", sex);
        }
        httpRequest.getlist(callback);
    }


    /**
     * Binds score goods from the shared displayList into item_score_goods cells; getItemCount
     * follows that list's current size.
     */
    private class GoodsAdapter extends RecyclerView.Adapter<ItemHolder> {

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
            // The float cast makes this a float division, so a 540×960 image gives 0.5625. This
            // ratio sets each cell's height, which is why the grid is staggered.
            final float aspect = (float) goods.width / goods.height;
            holder.image.setAspectRatio(aspect);
            ImageHelper.initImageUri(holder.image, goods.url, 540, 960);
            holder.lable.setText(goods.title);
            // The price gets a currency prefix, the source a "货源：" label and the discount score a
            // "积分" suffix.
            holder.price.setText("￥" + goods.saleprice);
            holder.score.setText(goods.score);
            holder.source.setText("货源：" + goods.source);
            holder.crazy.setText(goods.discountscore + "积分");
            // goods is final so the click listener opens the detail screen for the item bound at
            // this moment, using its goodsid.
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


    /**
     * Looks up each cell's child views once, when the holder is created, so binding does not
     * search the view tree again.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView image;
        private TextView lable;
        private TextView price;
        private TextView score;
        private TextView source;
        private TextView crazy;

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
}
