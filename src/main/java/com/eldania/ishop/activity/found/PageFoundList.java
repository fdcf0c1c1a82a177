/*
 * Shows a two-column staggered feed of found items for one category id, fetched page by page over
 * HTTP. Pull-to-refresh on the header and load-more on the footer both call rqFoundsList. It
 * builds a request with the category and, when appending, the lastupdate cursor from the previous
 * response. Its callback records that cursor and whether the server reports the last page. It then
 * attaches the adapter on first success, or clears and re-fills the shared foundlist on refresh,
 * or appends to it on load-more. Tapping an item opens ActivityFoundInfo with its id, and
 * onDestroy destroys the current request.
 */
package com.eldania.ishop.activity.found;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.R;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.pager.PageModel;
import com.eldania.ishop.parser.FoundBrief;
import com.eldania.ishop.simple.DefaultStaggDecoration;
import com.eldania.ishop.simple.SecureStaggLayoutManager;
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

public class PageFoundList extends PageModel implements OnRefreshListener, OnLoadMoreListener {

    /**
     * Category id sent as catid with every request.
     */
    private String foundClass;
    private List<FoundBrief> foundlist;
    /**
     * Paging cursor taken from the last parsed response; null until the first one arrives, and
     * only sent on load-more.
     */
    private String lastupdate;

    private RefreshHeader refreshHeader;
    private LoadingFooter loadingFooter;
    private RecyclerView recyclerView;
    private FoundAdapter foundAdapter;

    public PageFoundList(String clz_id) {
        foundClass = clz_id;
    }

    /**
     * Overwritten from islast on each parse; when true the footer is told there is nothing more to
     * load.
     */
    private boolean dataFinish;

    @Override
    public void onCreate(Bundle savedIntanceState) {
        super.onCreate(savedIntanceState);
        this.setContentView(R.layout.page_foundlist);
        foundlist = new ArrayList<>();

        refreshHeader = (RefreshHeader) findViewById(R.id.refreshHeader);
        loadingFooter = (LoadingFooter) findViewById(R.id.loadingFooter);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        refreshHeader.setOnRefreshListener(this);
        loadingFooter.setOnLoadMoreListener(this);
        loadingFooter.setMorePreLoader(new RecyclerPreLoader(recyclerView, 10));
        // The refresh is started before the layout manager is set up; the adapter itself is only
        // attached in the first onSuccess, so the list stays empty until data arrives.
        refreshHeader.autoRefresh();

        final StaggeredGridLayoutManager manager = new SecureStaggLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        manager.setAutoMeasureEnabled(false);
        recyclerView.setLayoutManager(manager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Drops the cached item-to-column mapping on every scroll so items can be
                // reassigned between the two columns, at the cost of extra relayout work.
                manager.invalidateSpanAssignments();
            }
        });
        recyclerView.addItemDecoration(new DefaultStaggDecoration());
        EasyScrollView uiScrollView = (EasyScrollView) findViewById(R.id.uiScrollView);
        // Lets the outer scroll view hand its scroll events on to the recycler.
        uiScrollView.setScrollDispatcher(new FlowScrollDispatcher(recyclerView));
    }

    @Override
    public void onDestroy() {
        if (foundThread != null)
            foundThread.destroy();
        super.onDestroy();
    }

    public void openShareInfo(String id) {
        Intent intent = new Intent(getActivity(), ActivityFoundInfo.class);
        intent.putExtra("id", id);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Puts the footer into its waiting state while the refresh request is pending; onLoadMore
        // does the same to the header.
        loadingFooter.waiteForNetwork();
        rqFoundsList(true);
    }

    @Override
    public void onLoadMore() {
        refreshHeader.waiteForNetwork();
        rqFoundsList(false);
    }

    /**
     * Only the latest request is kept, so onDestroy destroys just the most recent one.
     */
    private HttpRequest foundThread;

    public void rqFoundsList(boolean isRefresh) {
        ListCallback<FoundBrief> callback = new ListCallback<FoundBrief>() {
            @Override
            public JSONArray array(JSONObject rq) throws Exception {
                // Parsing has side effects: lastupdate and dataFinish are set here, before
                // onSuccess runs, so onSuccess reads the values for this same response.
                JSONObject datas = rq.getJSONObject("datas");
                lastupdate = datas.getString("lastupdate");
                dataFinish = (datas.getInt("islast") == 1);
                return datas.getJSONArray("foundlist");
            }

            @Override
            public FoundBrief create() {
                return new FoundBrief();
            }

            @Override
            public void onFailure(int errorCode, String err) {
                ToastHelper.show(err);
                refreshHeader.onRequestFinish();
                // A failure reports true, the same value a success with more pages gives, so the
                // footer is left able to try again.
                loadingFooter.onRequestComplete(true);
            }

            @Override
            public void onSuccess(List<FoundBrief> list) {
                refreshHeader.onRequestFinish();
                loadingFooter.onRequestComplete(dataFinish == false);
                // The adapter keeps a reference to foundlist itself, so later edits to foundlist
                // plus the notify calls keep it in step. For example, a refresh with 20 items
                // shown and 15 received removes range (0,20) and then inserts (0,15). A load-more
                // with 20 shown and 10 received inserts (20,10).
                if (foundAdapter == null) {
                    foundlist.addAll(list);
                    foundAdapter = new FoundAdapter(foundlist);
                    recyclerView.setAdapter(foundAdapter);
                } else {
                    int saveSize = foundlist.size();
                    if (isRefresh) {
                        if (saveSize > 0) {
                            foundlist.clear();
                            foundAdapter.notifyItemRangeRemoved(0, saveSize);
                        }
                    }
                    int listSize = list.size();
                    if (listSize > 0) {
                        int start = foundlist.size();
                        foundlist.addAll(list);
                        foundAdapter.notifyItemRangeInserted(start, listSize);
                    }
                }
            }
        };
        foundThread = HttpRequest.newInstance()
                .add("catid", foundClass)
                .add("action", "getfoundlist");
        // A refresh omits the cursor so the server starts from the beginning again.
        if (isRefresh == false) {
            if (lastupdate != null) {
                foundThread.add("lastupdate", lastupdate);
            }
        }
        foundThread.getlist(callback);
    }

    private class FoundAdapter extends RecyclerView.Adapter<FoundHolder> {

        private List<FoundBrief> datalist;

        public FoundAdapter(List<FoundBrief> datalist) {
            this.datalist = datalist;
        }

        @Override
        public FoundHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_found_other, parent, false);

            return new FoundHolder(itemView);
        }

        @Override
        public void onBindViewHolder(FoundHolder holder, int position) {
            final FoundBrief data = datalist.get(position);
            // Float division, so 540 by 960 gives 0.5625. A zero imgHeight gives Infinity, or NaN
            // when both are zero, instead of throwing.
            float value = (data.img_width / (float) data.imgHeight);
            holder.bigImage.setAspectRatio(value);
            ImageHelper.initImageUri(holder.bigImage, data.indeximage, 540, 960);
            ImageHelper.initImageUri(holder.usrImage, data.photo, 90, 90);
            holder.textTitle.setText(data.title);
            holder.usrLable.setText(data.nickname);
            holder.usrVisit.setText(data.readtimes);
            // A fresh listener is set on each bind, so a click opens the item currently bound to
            // this recycled view.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openShareInfo(data.id);
                }
            });
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }

    private class FoundHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView bigImage;
        private SimpleDraweeView usrImage;
        private TextView textTitle;
        private TextView usrLable;
        private TextView usrVisit;

        public FoundHolder(View itemView) {
            super(itemView);
            bigImage = (SimpleDraweeView) itemView.findViewById(R.id.bigImage);
            usrImage = (SimpleDraweeView) itemView.findViewById(R.id.usrImage);
            textTitle = (TextView) itemView.findViewById(R.id.textTitle);
            usrLable = (TextView) itemView.findViewById(R.id.usrLable);
            usrVisit = (TextView) itemView.findViewById(R.id.usrVisit);
        }
    }
}
