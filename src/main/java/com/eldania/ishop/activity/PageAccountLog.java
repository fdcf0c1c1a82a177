/*
 * Shows a paged list of account log records of one type, with pull-to-refresh and load-more.
 * onCreate triggers an automatic refresh, and both gestures route into reqDataList. SavedState
 * flags there allow one request at a time and tell the shared callback which kind is running. A
 * refresh replaces the list and reports balance, score and all back through setResult. A load-more
 * appends the next page, requested with the lastupdate timestamp saved from the previous response.
 */
package com.eldania.ishop.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.page.PageModel;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.SavedState;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.AccountLog;
import com.eldania.ishop.parser.LoginUser;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class PageAccountLog extends PageModel implements OnRefreshListener,OnLoadMoreListener {

    private LogAdapter logAdapter;
    private List<AccountLog.Record> recordlist;
    private SavedState stat;

    private SmartRefreshLayout freshLayout;
    private RecyclerView recyclerView;

    /**
     * Sent unchanged as the "type" parameter on every request made by this page.
     */
    private final String type;

    public PageAccountLog(String type){

        this.type = type;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_accountlog);
        stat = new SavedState();
        recordlist = new ArrayList<>();

        freshLayout = (SmartRefreshLayout)findViewById(R.id.freshLayout);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        freshLayout.setOnRefreshListener(PageAccountLog.this).setOnLoadMoreListener(PageAccountLog.this);
        // The automatic refresh goes through onRefresh, so the first page loads through the same
        // path as a manual pull.
        freshLayout.autoRefresh();              //自动刷新一次
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        reqDataList(false);
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        reqDataList(true);
    }

    public void reqDataList(final boolean refresh){

        // A request started while another is in flight is dropped.
        if(stat.isRefresh() || stat.isLoading()) return;

        // The flag is set before the request is sent so the callback can tell a refresh from a
        // load-more.
        if (refresh) stat.setRefresh(true);
        else stat.setLoading(true);

        BeanCallback<AccountLog> beanCallback = new BeanCallback<AccountLog>() {
            @Override
            public AccountLog create() {
                return new AccountLog();
            }

            @Override
            public void onFailure(@Nullable AccountLog data) {
                ToastHelper.show(R.string.network_error);
                // Clears whichever flag is set and ends the matching animation, so the layout can
                // trigger again.
                if (stat.isRefresh()) {
                    stat.setRefresh(false);
                    freshLayout.finishRefresh();
                } else {
                    stat.setLoading(false);
                    freshLayout.finishLoadMore();
                }
            }

            @Override
            public void onSuccess(AccountLog data) {

                if (stat.isRefresh()) {

                    // Each successful refresh passes the account totals to the page's host as an
                    // OK result bundle; load-more responses do not.
                    Bundle bundle = new Bundle();           //数据交换
                    bundle.putString("balance", data.balance);
                    bundle.putString("score", data.score);
                    bundle.putString("all", data.all);
                    PageAccountLog.this.setResult(Activity.RESULT_OK, bundle);

                    // The list is cleared only on refresh, just before the new records are
                    // appended, so a refresh replaces the contents while a load-more adds to them.
                    recordlist.clear();
                    stat.setRefresh(false);
                    freshLayout.finishRefresh();
                } else {
                    stat.setLoading(false);
                    freshLayout.finishLoadMore();
                }

                // islast turns load-more off, and lastupdate is kept as the cursor for the next
                // page.
                stat.setDataFinish(data.islast);
                stat.setTimestamp(data.lastupdate);
                freshLayout.setNoMoreData(data.islast);

                recordlist.addAll(data.list);
                if(logAdapter == null){
                    logAdapter = new LogAdapter(recordlist);
                    recyclerView.setAdapter(logAdapter);
                }else {
                    logAdapter.notifyDataSetChanged();
                }
            }
        };

        LoginUser usr = App.getInstance().getLoginUser();

        HttpRequest request = HttpRequest.newInstance()
                .postParams("userid",usr.userid)
                .postParams("sessioncode",usr.sessioncode)
                .postParams("type",type)
                .postParams("action","accountlog");

        // Only a load-more with a saved timestamp sends lastupdate. A refresh never does, so it
        // always asks for the newest records.
        if (stat.isLoading() && stat.getTimestamp() != null){
            request.postParams("lastupdate",stat.getTimestamp());        //下一页POST参数
        }

        request.getbean(beanCallback);
    }

    /**
     * Static and shares recordlist by reference, so appends and clears in the page show up after
     * notifyDataSetChanged.
     */
    static class LogAdapter extends RecyclerView.Adapter<LogHolder>{

        private List<AccountLog.Record> datalist;

        public LogAdapter(List<AccountLog.Record> datalist){
            this.datalist = datalist;
        }

        @Override
        public LogHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_account_log,parent,false);
            return new LogHolder(view);
        }

        @Override
        public void onBindViewHolder(LogHolder holder, final int position) {

            AccountLog.Record r = datalist.get(position);
            // addtime is multiplied by 1000 to turn seconds into milliseconds. Because the pattern
            // starts with a four-digit year, substring(0,4) is the year and the rest is month, day
            // and time.
            String text = CommonUtil.timestamp2date(r.addtime * 1000L,"yyyyM月d日HH:mm:ss");
            holder.dateYear.setText(text.substring(0,4));
            holder.dateTime.setText(text.substring(4));

            ImageHelper.initImageUri(holder.recordIcon,r.icon,150,150);
            holder.recordMark.setText(r.remark);
            

            // Unsigned amounts get a "+" prefix, so "5.00" is shown as "+5.00". The record is
            // changed in place, so later binds see the sign and add nothing more.
            if(!r.price.startsWith("+") && !r.price.startsWith("-")){
                r.price = "+" + r.price;
            }

            holder.textChange.setText(r.price);
            // Type 1 records are labelled as balance; every other type is labelled as points.
            holder.textBalance.setText(r.type == 1 ? "余额:" + r.balance : "积分:" + r.balance);
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }

    static class LogHolder extends RecyclerView.ViewHolder{

        /**
         * The year and the remaining date-time text are shown in separate views, split from one
         * formatted string.
         */
        private TextView dateYear;                //日期-年份
        private TextView dateTime;                //日期-月日及时间

        private SimpleDraweeView recordIcon;
        private TextView recordMark;
        private TextView textChange;
        private TextView textBalance;


        public LogHolder(View itemView) {
            super(itemView);
            dateYear = (TextView)itemView.findViewById(R.id.dateYear);
            dateTime = (TextView)itemView.findViewById(R.id.dateTime);

            recordIcon = (SimpleDraweeView)itemView.findViewById(R.id.recordIcon);
            recordMark = (TextView)itemView.findViewById(R.id.recordMark);
            textChange = (TextView)itemView.findViewById(R.id.textChange);
            textBalance = (TextView)itemView.findViewById(R.id.textBalance);
        }
    }
}
