/*
 * Paged list of account records of one type, with pull-to-refresh and load-more. RefreshHeader and
 * LoadingFooter both call reqDataList, which sends an "accountlog" request. The lastupdate value
 * from the previous response serves as the cursor for the next page. Each response publishes its
 * totals through setResult and either replaces the list (refresh) or appends to it (load more).
 * LogAdapter shares the recordlist instance with the page, so changes to the list followed by
 * notify calls are what update the screen.
 */
package com.eldania.ishop.activity.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.R;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.pager.PageModel;
import com.eldania.ishop.parser.AccountLog;
import com.eldania.ishop.simple.SecureLinearLayoutManager;
import com.eldania.ishop.widget.EasyScrollView;
import com.eldania.ishop.widget.helper.FlowScrollDispatcher;
import com.eldania.ishop.widget.helper.LoadingFooter;
import com.eldania.ishop.widget.helper.OnLoadMoreListener;
import com.eldania.ishop.widget.helper.OnRefreshListener;
import com.eldania.ishop.widget.helper.RefreshHeader;
import com.eldania.ishop.widget.index.RecyclerPreLoader;

import java.util.ArrayList;
import java.util.List;

public class PageAccountLog extends PageModel implements OnRefreshListener, OnLoadMoreListener {

    private RefreshHeader refreshHeader;
    private LoadingFooter loadingFooter;
    private RecyclerView recyclerView;
    private List<AccountLog.Record> recordlist;
    private LogAdapter logAdapter;
    /**
     * Sent as the "type" parameter on every request, so one page shows one kind of record.
     */
    private String type;
    /**
     * Cursor from the last successful response; sent only with load-more requests and kept across
     * refreshes.
     */
    private String lastupdate;

    public PageAccountLog(String type) {
        this.type = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_accountlog);
        recordlist = new ArrayList<>();
        refreshHeader = (RefreshHeader) findViewById(R.id.refreshHeader);
        loadingFooter = (LoadingFooter) findViewById(R.id.loadingFooter);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new SecureLinearLayoutManager(getContext()));

        refreshHeader.setOnRefreshListener(this);
        loadingFooter.setOnLoadMoreListener(this);
        loadingFooter.setMorePreLoader(new RecyclerPreLoader(recyclerView, 20));
        // The first load starts as a refresh, and the first success is what creates the adapter.
        refreshHeader.autoRefresh();

        EasyScrollView uiScrollView = (EasyScrollView) findViewById(R.id.uiScrollView);
        uiScrollView.setScrollDispatcher(new FlowScrollDispatcher(recyclerView));
    }

    @Override
    public void onLoadMore() {
        // While a load-more runs, the header is put into its waiting state, and onRefresh does the
        // same to the footer; each callback releases both controls.
        refreshHeader.waiteForNetwork();
        reqDataList(false);
    }

    @Override
    public void onRefresh() {
        loadingFooter.waiteForNetwork();
        reqDataList(true);
    }

    public void reqDataList(final boolean refresh) {
        BeanCallback<AccountLog> callback = new BeanCallback<AccountLog>() {

            @Override
            public AccountLog create() {
                return new AccountLog();
            }

            @Override
            public void onFailure(@Nullable AccountLog data) {
                ToastHelper.show(data.getMessage());
                refreshHeader.onRequestFinish();
                loadingFooter.onRequestComplete(true);
            }

            @Override
            public void onSuccess(AccountLog data) {
                refreshHeader.onRequestFinish();
                // The footer is told more may follow only when this page had records; an empty
                // page tells it the end was reached.
                loadingFooter.onRequestComplete(data.list.size() > 0);

                lastupdate = data.lastupdate;
                Bundle totals = new Bundle();
                totals.putString("all", data.all);
                totals.putString("score", data.score);
                totals.putString("balance", data.balance);
                // The three totals go to the page's owner as a Bundle with each response,
                // including load-more responses.
                setResult(RESULT_OK, totals);

                // The first response builds the adapter over the shared recordlist whatever the
                // refresh flag says, since the list is still empty.
                if(logAdapter == null) {
                    recordlist.addAll(data.list);
                    logAdapter = new LogAdapter(recordlist);
                    recyclerView.setAdapter(logAdapter);
                }else if(refresh) {
                    int saveSize = recordlist.size();
                    // Removal is reported before the insert, so the adapter never sees old and new
                    // rows counted together.
                    if(saveSize > 0) {
                        recordlist.clear();
                        logAdapter.notifyItemRangeRemoved(0,saveSize);
                    }
                    int listSize = data.list.size();
                    if(listSize > 0) {
                        int start = recordlist.size();
                        recordlist.addAll(data.list);
                        logAdapter.notifyItemRangeInserted(start,listSize);
                    }
                }else{
                    // Appends after the current rows: with 20 shown and 10 received, rows 20 to 29
                    // are reported as inserted.
                    int listSize = data.list.size();
                    if(listSize > 0) {
                        int start = recordlist.size();
                        recordlist.addAll(data.list);
                        logAdapter.notifyItemRangeInserted(start,listSize);
                    }
                }
            }
        };
        HttpRequest request = HttpRequest.newInstance()
                .add("type", type)
                .add("action","accountlog");
        // A refresh omits the cursor, so the server returns the first page again.
        if(!refresh&&lastupdate!=null){
            request.add("lastupdate",lastupdate);
        }
        request.getbean(callback);
    }

    static class LogAdapter extends RecyclerView.Adapter<LogHolder> {

        private List<AccountLog.Record> datalist;

        public LogAdapter(List<AccountLog.Record> datalist) {
            this.datalist = datalist;
        }

        @Override
        public LogHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account_log, parent, false);
            return new LogHolder(itemView);
        }

        @Override
        public void onBindViewHolder(LogHolder holder, int position) {
            AccountLog.Record r = datalist.get(position);
            // addtime is multiplied by 1000L as a seconds value to get milliseconds. In the
            // formatted string the first four characters are the year and the rest is month, day
            // and time.
            String time = CommonUtil.timestamp2date(r.addtime * 1000L, "yyyyM月d日HH:mm:ss");
            holder.dateYear.setText(time.substring(0, 4));
            holder.dateTime.setText(time.substring(4));
            ImageHelper.initImageUri(holder.recordIcon, r.icon, 150, 150);
            holder.recordMark.setText(r.remark);
            // A price with no sign gets a leading "+", and so does an empty one. The record itself
            // is changed, so later binds already find the sign.
            if(!r.price.startsWith("+") && !r.price.startsWith("-")){
                r.price = "+"+r.price;
            }
            holder.textChange.setText(r.price);
            // Records of type 1 get one balance label; every other type gets the second label.
            holder.textBalance.setText(r.type == 1 ? "余额:" +r.balance : "蜂蜜:"+r.balance);
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }

    static class LogHolder extends RecyclerView.ViewHolder {

        private TextView dateYear;
        private TextView dateTime;
        private SimpleDraweeView recordIcon;
        private TextView recordMark;
        private TextView textChange;
        private TextView textBalance;

        public LogHolder(View itemView) {
            super(itemView);
            dateYear = (TextView) itemView.findViewById(R.id.dateYear);
            dateTime = (TextView) itemView.findViewById(R.id.dateTime);
            recordIcon = (SimpleDraweeView) itemView.findViewById(R.id.recordIcon);
            recordMark = (TextView) itemView.findViewById(R.id.recordMark);
            textChange = (TextView) itemView.findViewById(R.id.textChange);
            textBalance = (TextView) itemView.findViewById(R.id.textBalance);
        }
    }
}
