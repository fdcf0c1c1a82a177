/*
 * Shows a paged, two-column staggered grid of goods for the current category, and reloads it when
 * a new category arrives on the event bus. Pull-to-refresh and load-more both go through
 * reqGoodsList, which posts a getcatlist request. Its callback appends the results to saveDataList
 * and then calls freshUiState to close the spinner, set the no-more-data footer and redraw.
 * runtimeState is shared between requests and the UI: its refresh and loading flags block
 * overlapping requests, and its timestamp pages load-more calls. reqSerial lets callbacks from a
 * request made before a category change drop their results.
 */
package com.eldania.ishop.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.page.PageModel;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.SavedState;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.GoodsClass;
import com.eldania.ishop.parser.SortGoods;
import com.eldania.ishop.simple.StaggredDecoration;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsCategory extends PageModel implements OnRefreshListener, OnLoadMoreListener {
    private RecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;
    private GoodsAdapter goodsAdapter;
    /**
     * Backing list handed to the adapter by reference, so changes made here appear after
     * notifyDataSetChanged.
     */
    private List<SortGoods> saveDataList;
    /**
     * Starts as the null type; while it stays that way, requests carry no catid.
     */
    private GoodsClass currentClass;
    /**
     * Holds the in-flight refresh and loading flags, whether the server reported the last page,
     * and the paging timestamp from the last accepted response.
     */
    private SavedState runtimeState;
    private HttpRequest httpRequest;
    /**
     * Incremented on each category change; each request captures it so that responses for an older
     * category are ignored.
     */
    private int reqSerial;

    @Override
    public void onCreate(Bundle savedIntanceState) {
        super.onCreate(savedIntanceState);
        setContentView(R.layout.goods_category);

        currentClass = GoodsClass.typeNull();
        runtimeState = new SavedState();
        saveDataList = new ArrayList<>();
        getResources().getDimensionPixelSize(R.dimen.item_default_space);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        final StaggeredGridLayoutManager manager2 = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // With gap handling off, items are not shifted to close gaps; invalidating span
        // assignments on each scroll state change below makes the manager recompute span
        // positions.
        manager2.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);

        recyclerView.setLayoutManager(manager2);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                manager2.invalidateSpanAssignments();
            }
        });

        recyclerView.addItemDecoration(new StaggredDecoration());

        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this).setOnLoadMoreListener(this);
        // Starts the first load: the layout calls onRefresh, which fetches page one for the null
        // category.
        refreshLayout.autoRefresh();

        // Paired with the unregister in onDestroy, so onGoodsClass receives category selections
        // only while this page exists.
        EventBus.getDefault().register(this);

    }

    public void openActivity(String goodsid) {
        ActivityGoodsInfo.open(getActivity(), goodsid);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGoodsClass(GoodsClass data){
        currentClass = data;
        // Any request still in flight now holds an older serial, so its callbacks return early.
        reqSerial++;

        refreshLayout.setEnableRefresh(true);
        refreshLayout.setEnableLoadMore(true);
        // Closes the old spinners, clears the in-flight and last-page flags, then auto-refreshes
        // so page one of the new category is fetched.
        freshUiState(true);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshlayout) {
        reqGoodsList(false);
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        reqGoodsList(true);
    }

    public void freshUiState(boolean newClass) {

        // Finishing the spinner and clearing its flag is what lets reqGoodsList accept the next
        // request.
        if(runtimeState.isRefresh()) {
            refreshLayout.finishRefresh();
            runtimeState.setRefresh(false);
            Log.i("debug","x1");
        }

        if(runtimeState.isLoading()) {
            refreshLayout.finishLoadMore();
            runtimeState.setLoading(false);
            Log.i("debug","x2");
        }

        // A new category may have more pages even if the previous one was exhausted.
        if(newClass && runtimeState.isDataFinish()) {
            runtimeState.setDataFinish(false);
        }

        Log.i("debug","x3");

        refreshLayout.setNoMoreData(runtimeState.isDataFinish());

        if(goodsAdapter == null) {
            goodsAdapter = new GoodsAdapter(saveDataList);
            recyclerView.setAdapter(goodsAdapter);
        } else {
            goodsAdapter.notifyDataSetChanged();
        }

        // Runs last, after the flags are cleared, so the onRefresh this triggers is not rejected
        // by the in-flight guard.
        if(newClass) {
            refreshLayout.autoRefresh();
        }
    }

    public void reqGoodsList(boolean refresh) {
        // One request at a time: a pull or scroll while one is pending is ignored.
        if(runtimeState.isRefresh() || runtimeState.isLoading()) {
            return;
        }

        if(refresh) {
            runtimeState.setRefresh(true);
        } else {
            runtimeState.setLoading(true);
        }

        // Snapshot compared in each callback to detect a category change since this request
        // started.
        final int serial = reqSerial;
        ListCallback<SortGoods> callback = new ListCallback<SortGoods>() {
            @Override
            public JSONArray array(JSONObject jsObj) throws Exception {

                JSONObject datas = jsObj.getJSONObject("datas");
                // An islast of 1 means no further pages; any other value leaves load-more enabled.
                boolean finished = datas.getInt("islast")==1;
                String timestamp = datas.getString("lastupdate");

                // Paging state is updated only for the current category, so a late reply cannot
                // overwrite the new category's timestamp or last-page flag.
                if(serial == reqSerial) {
                    runtimeState.setDataFinish(finished);
                    runtimeState.setTimestamp(timestamp);
                }

                return datas.getJSONArray("goodslist");
            }

            @Override
            public SortGoods create() {
                return new SortGoods();
            }

            @Override
            public void onFailure(int ecode) {
                if(serial != reqSerial) return;
                ToastHelper.show(R.string.network_error);
                // Clearing the last-page flag keeps load-more available so the user can try again.
                runtimeState.setDataFinish(false);
                freshUiState(false);
            }

            @Override
            public void onSuccess(List<SortGoods> list) {
                if(serial != reqSerial) return;
                // A refresh replaces the list; a load-more appends to it.
                if(runtimeState.isRefresh()) {
                    saveDataList.clear();
                }
                saveDataList.addAll(list);
                freshUiState(false);
            }
        };


        httpRequest = HttpRequest.newInstance().postParams("action", "getcatlist");

        if(!currentClass.isTypeNull()) {
            httpRequest.postParams("catid", currentClass.id);
        }

        String lastupdate = runtimeState.getTimestamp();
        // The stored timestamp is sent only for load-more, so a refresh asks for the list without
        // it.
        if(runtimeState.isLoading() && lastupdate!=null) {
            httpRequest.postParams("lastupdate", runtimeState.getTimestamp());
        }
        httpRequest.getlist(callback);
    }

    /**
     * Binds SortGoods entries to grid cells from the list passed in, which is saveDataList itself.
     */
    public class GoodsAdapter extends RecyclerView.Adapter<GoodsHolder> {

        private List<SortGoods> datalist;

        public GoodsAdapter(List<SortGoods> datalist) {
            this.datalist = datalist;
        }

        @Override
        public GoodsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wholegoods, parent, false);
            GoodsHolder holder = new GoodsHolder(itemView);
            return holder;
        }

        @Override
        public void onBindViewHolder(final GoodsHolder holder, int position) {
            final SortGoods data = datalist.get(position);
            // Width over height sets the image's aspect ratio, giving cells different heights; for
            // example, 400 by 800 gives 0.5, a cell twice as tall as wide.
            float value = ((float)data.width) / data.height;
            holder.image.setAspectRatio(value);
            holder.lable.setText("宝贝："+data.title);
            holder.msort.setText("分类："+data.catname);
            // Shown as postuser/needuser; for example, 3 and 10 display as 3/10.
            holder.count.setText("出价："+data.postuser+"/"+data.needuser);
            ImageHelper.initImageUri(holder.image, data.listimage, 500,960);

            // A new listener is set on every bind because recycled holders are reused for other
            // items.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                     openActivity(data.goodsid);
                }
            });

        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }

    public class GoodsHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView image;
        private TextView lable, msort, count;

        public GoodsHolder(View itemView) {
            super(itemView);
            image = (SimpleDraweeView) itemView.findViewById(R.id.image);
            lable = (TextView)itemView.findViewById(R.id.lable);
            msort = (TextView)itemView.findViewById(R.id.msort);
            count = (TextView)itemView.findViewById(R.id.count);
        }
    }
}
