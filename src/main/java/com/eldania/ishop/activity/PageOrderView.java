/*
 * Shows the logged-in user's orders in a paged list with pull-to-refresh, and runs the actions
 * offered on each order. onRefresh and onLoadMore both call reqDataList, which posts the list
 * action given to the constructor. requestState records whether a refresh or load is in flight,
 * the last server timestamp and whether the list is complete. Every row button first stores its
 * order in userOrder and then calls an action method. Each action callback writes the new status
 * and button set back into that same list object and redraws its row through refreshOrder. Payment
 * runs either through an Alipay PayTask on a worker thread or through a WeChat PayReq; both paths
 * end in reqPayState, which asks the server for the final state.
 */
package com.eldania.ishop.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.page.PageModel;
import com.eldania.ishop.dialog.ConfirmDialog;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.dialog.PromptDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.SavedState;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.ButtonSet;
import com.eldania.ishop.parser.ContinuePay;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.PayQuery;
import com.eldania.ishop.parser.SystemBoot;
import com.eldania.ishop.parser.UserOrder;
import com.eldania.ishop.parser.UsrAddress;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as both listeners on the SmartRefreshLayout, so a pull-down maps to
 * reqDataList(true) and a pull-up maps to reqDataList(false).
 */
public class PageOrderView extends PageModel implements OnRefreshListener, OnLoadMoreListener {
    /**
     * The set-address button passes this code to startActivityForResult, and onActivityResult
     * matches on it.
     */
    public static final int REQUEST_SET_ADDR = 1;

    /**
     * Sent as the "action" parameter of every list request, so one class can show whichever order
     * list the caller names.
     */
    private final String pageAction; //订单列表请求action

    private LoadingDialog loadingDialog;
    private PromptDialog paymentDialog; //支付结果提示
    private ConfirmDialog confirmDialog; //确认弹窗

    private RecyclerView recyclerView;
    private SmartRefreshLayout fresh_layout;
    private OrderAdapter orderAdapter;
    private List<UserOrder> orderlist;


    private SavedState requestState; //列表请求状态数据
    /**
     * Each row button sets this before starting an action, and callbacks read it only when they
     * complete. A callback therefore applies to whichever order was tapped last.
     */
    private UserOrder userOrder; //当前被操作的userOrder
    /**
     * Stored before payment starts so that onPayResult can compare the returned prepayId with it
     * and ignore responses that belong to other payments.
     */
    private ContinuePay payConfig; //最近一次的支付参数

    public PageOrderView(String pageAction) {
        this.pageAction = pageAction;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These three dialogs are created once and reused by every action. confirmDialog gets a
        // new click listener each time it is shown.
        loadingDialog = new LoadingDialog(getActivity());
        paymentDialog = new PromptDialog(getActivity());
        confirmDialog = new ConfirmDialog(getActivity());

        // Starts with neither refresh nor loading set, so the autoRefresh below is not stopped by
        // the guard in reqDataList.
        requestState = new SavedState();
        orderlist = new ArrayList<>();

        setContentView(R.layout.page_orderview);
        fresh_layout = findViewById(R.id.fresh_layout);
        recyclerView = findViewById(R.id.recyclerView);

        final int spaceSize = getResources().getDimensionPixelSize(R.dimen.item_default_space);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Only the bottom offset is set, so every row, the last one included, gets the
                // same gap below it and no gap above.
                outRect.bottom = spaceSize;
            }
        });

        // The listeners must be attached before autoRefresh so that the refresh it triggers
        // reaches onRefresh and loads the first page.
        fresh_layout.setOnRefreshListener(this).setOnLoadMoreListener(this);
        fresh_layout.autoRefresh(); //自动刷新
        // Paired with the unregister in onDestroy. onPayResult receives PayResp events only while
        // this page is registered.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list each time the page resumes, for example after returning from another
        // screen. If a request is still running, reqDataList returns without doing anything.
        fresh_layout.autoRefresh(); //请求刷新
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SET_ADDR: //设置收货地址
                if (resultCode == Activity.RESULT_OK) {
                    // The chosen address arrives in the "data" extra. A result that is not
                    // RESULT_OK, such as backing out, sends no request.
                    UsrAddress addr = (UsrAddress) data.getSerializableExtra("data");
                    setAddress(addr);
                }
                break;
        }
    }

    @Override
    public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
        reqDataList(false);
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        reqDataList(true);
    }

    @Subscribe
    public void onPayResult(PayResp pay) {
        //返回微信支付结果
        if (payConfig != null && payConfig.prepay_id.equals(pay.prepayId)) {

            // An errCode of 0 leads to a server query. Any other code closes the loading dialog
            // that continuePay opened and shows the cancelled prompt.
            if (pay.errCode == 0) {
                reqPayState("wechatorderquery");
                return;
            }

            loadingDialog.dismiss();
            paymentDialog.setMessage(R.string.pay_cancled);
            paymentDialog.show();
        }
    }

    public void onAlipayRes(int status) {
        //返回支付宝支付结果
        if (status == 9000 || status == 8000) {
            reqPayState("alipayorderquery");
        } else {
            loadingDialog.dismiss();
            paymentDialog.setMessage(R.string.pay_cancled);
            paymentDialog.show();
        }
    }

    /**
     * Asks the server about the payment of userOrder by its orderno, using the query action chosen
     * by the payment path. The loading dialog stays up until this callback runs.
     */
    public void reqPayState(String action) {
        //查询支付状态
        final BeanCallback<PayQuery> callback = new BeanCallback<PayQuery>() {
            @Override
            public PayQuery create() {
                return new PayQuery();
            }

            @Override
            public void onFailure(@Nullable PayQuery data) {
                ToastHelper.show(data.getMessage());
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(PayQuery data) {
                loadingDialog.dismiss();
                // The old status is kept when the response has none. config is always replaced,
                // and the assignment compiles only because PayQuery is a ButtonSet type, so the
                // row's buttons follow the query result.
                if (data.status != null) {
                    userOrder.status = data.status; //更新状态
                }

                userOrder.config = data;
                orderAdapter.refreshOrder(userOrder); //更新订单界面

                if (data.paySuccess) ToastHelper.show("\u60a8\u5df2\u6210\u529f\u652f\u4ed8\u8ba2\u5355");
                else ToastHelper.show(R.string.pay_failure);
            }
        };

        HttpRequest request = HttpRequest.newInstance().postParams("orderno", userOrder.orderno).postParams("action", action);
        // The query is sent 2000 ms after getbean is called, not right away.
        request.setDelayTime(2000); //两秒之后执行
        request.getbean(callback);
    }

    public void reqDataList(boolean refresh) {
        //刷新或加载状态中不会变更请求状态
        if (requestState.isRefresh() || requestState.isLoading())
            return;


        //设置当前刷新或加载请求
        if (refresh) requestState.setRefresh(true);
        else requestState.setLoading(true);

        final ListCallback<UserOrder> callback = new ListCallback<UserOrder>() {
            @Override
            public JSONArray array(JSONObject rq) throws Exception {
                // The response must hold a "datas" object containing "lastupdate", "islast" (where
                // 1 marks the last page) and the "orderlist" array. Because array declares
                // Exception, a missing key is passed on to ListCallback.
                JSONObject datas = rq.getJSONObject("datas");

                String lastupdate = datas.getString("lastupdate");
                boolean islast = datas.getInt("islast") == 1;

                // Every successful response overwrites the timestamp, refreshes included, so the
                // next load-more continues from the newest page received.
                requestState.setTimestamp(lastupdate); //设置请求时间戳
                requestState.setDataFinish(islast); //核对是否加载完毕

                return datas.getJSONArray("orderlist");
            }

            @Override
            public UserOrder create() {
                return new UserOrder();
            }

            @Override
            public void onFailure(int errorCode) {
                ToastHelper.show("\u7f51\u7edc\u72b6\u51b5\u4e0d\u597d");
                //根据当前是刷新状态还是加载状态调获方法
                if (requestState.isRefresh()) {
                    requestState.setRefresh(false);
                    fresh_layout.finishRefresh();
                } else {
                    requestState.setLoading(false);
                    fresh_layout.finishLoadMore();
                }
            }

            @Override
            public void onSuccess(List<UserOrder> list) {
                // A refresh replaces the list and a load-more appends to it. For example, with 10
                // orders shown, a load-more that returns 10 leaves 20, while a refresh that
                // returns 10 leaves 10.
                if (requestState.isRefresh())
                    orderlist.clear(); //刷新则清空先前数据

                orderlist.addAll(list);
                // The adapter is created on the first success and keeps a reference to this same
                // orderlist. Later changes only need notifyDataSetChanged.
                if (orderAdapter == null) { //创建并设置适配器
                    orderAdapter = new OrderAdapter(orderlist);
                    recyclerView.setAdapter(orderAdapter);
                } else {
                    orderAdapter.notifyDataSetChanged();
                }

                //根据当前是刷新状态还是加载状态调获方法
                if (requestState.isRefresh()) {
                    fresh_layout.finishRefresh();
                    requestState.setRefresh(false);
                } else {
                    fresh_layout.finishLoadMore();
                    requestState.setLoading(false);
                }

                //设置刷新状态的无数据显示
                fresh_layout.setNoMoreData(requestState.isDataFinish());
            }
        };

        LoginUser usr = App.getInstance().getLoginUser();
        // Each list request carries the userid and sessioncode of the login user held by App, plus
        // the action given to the constructor.
        HttpRequest request = HttpRequest.newInstance()
                .postParams("userid", usr.userid)
                .postParams("sessioncode", usr.sessioncode)
                .postParams("action", pageAction);

        //加载状态时写入时间戳
        if (requestState.isLoading() && requestState.getTimestamp() != null)
            request.postParams("lastupdate", requestState.getTimestamp());

        request.getlist(callback);
    }

    /**
     * Called from onActivityResult with the chosen address. It sends that address id and the id of
     * userOrder, which the set-address button assigned before opening the picker.
     */
    public void setAddress(UsrAddress addr) {
        loadingDialog.show();

        final BeanCallback<ButtonSet> callback = new BeanCallback<ButtonSet>() {
            @Override
            public ButtonSet create() {
                return new ButtonSet();
            }

            @Override
            public void onFailure(@Nullable ButtonSet data) {
                ToastHelper.show(data.getMessage());
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(ButtonSet data) {
                ToastHelper.show(data.getMessage());
                loadingDialog.dismiss();
                // The status is kept when the response has none. The button config is always
                // replaced and the row is redrawn by order id.
                if (data.status != null) {
                    userOrder.status = data.status; //更新userOrder状态
                }

                userOrder.config = data;
                orderAdapter.refreshOrder(userOrder); //更新订单界面
            }
        };

        LoginUser usr = App.getInstance().getLoginUser();
        HttpRequest.newInstance()
                .postParams("userid", usr.userid)
                .postParams("sessioncode", usr.sessioncode)
                .postParams("addrid", addr.id)
                .postParams("orderid", userOrder.id)
                .postParams("action", "setaddr")
                .getbean(callback);
    }

    /**
     * Shares confirmDialog with confirmCancel, so the message and listener are set again on every
     * call.
     */
    public void confirmRecv() {
        //取消的话不处理或取消弹窗就行
        confirmDialog.setMessage("\u662f\u5426\u786e\u8ba4\u6536\u8d27\u5417");
        confirmDialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only the confirm button leads to a request. Any other which value just closes
                // the dialog.
                if (which == R.id.bttnConfirm) {
                    reqConfirm();
                }
            }
        });
        confirmDialog.show();
    }

    public void confirmCancel() {
        confirmDialog.setMessage("\u786e\u5b9a\u53d6\u6d88\u8ba2\u5355\u5417\uff1f");
        confirmDialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == R.id.bttnConfirm) {
                    reqCancle();
                }
            }
        });
        confirmDialog.show();
    }

    /**
     * Follows the same pattern as reqConfirm with the "ordercancel" action. On success the
     * returned status and button set replace the ones on userOrder.
     */
    public void reqCancle() {
        loadingDialog.show();

        final BeanCallback<ButtonSet> callback = new BeanCallback<ButtonSet>() {
            @Override
            public ButtonSet create() {
                return new ButtonSet();
            }

            @Override
            public void onFailure(@Nullable ButtonSet data) {
                ToastHelper.show(data.getMessage());
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(ButtonSet data) {
                ToastHelper.show(data.getMessage());
                loadingDialog.dismiss();
                if (data.status != null) {
                    userOrder.status = data.status; //更新userOrder状态
                }

                userOrder.config = data;
                orderAdapter.refreshOrder(userOrder); //更新界面
            }
        };

        LoginUser usr = App.getInstance().getLoginUser();
        HttpRequest.newInstance()
                .postParams("userid", usr.userid)
                .postParams("sessioncode", usr.sessioncode)
                .postParams("orderid", userOrder.id)
                .postParams("action", "ordercancel")
                .getbean(callback);
    }

    /**
     * Posts "orderconfirm" for userOrder. On success it stores the returned status and button set
     * on the order and redraws only that row.
     */
    public void reqConfirm() {
        loadingDialog.show();

        final BeanCallback<ButtonSet> callback = new BeanCallback<ButtonSet>() {
            @Override
            public ButtonSet create() {
                return new ButtonSet();
            }

            @Override
            public void onFailure(@Nullable ButtonSet data) {
                ToastHelper.show(data.getMessage());
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(ButtonSet data) {
                ToastHelper.show(data.getMessage());
                loadingDialog.dismiss();
                if (data.status != null) {
                    userOrder.status = data.status; //更新userOrder状态
                }

                userOrder.config = data;
                orderAdapter.refreshOrder(userOrder); //更新订单数据
            }
        };

        LoginUser usr = App.getInstance().getLoginUser();
        HttpRequest.newInstance()
                .postParams("userid", usr.userid)
                .postParams("sessioncode", usr.sessioncode)
                .postParams("orderid", userOrder.id)
                .postParams("action", "orderconfirm")
                .getbean(callback);
    }

    /**
     * Posts "orderurgent" for userOrder and only shows the server's message. Neither status nor
     * config changes, so the row is not redrawn.
     */
    public void reqUrgent() {
        loadingDialog.show();

        final BeanCallback<ButtonSet> callback = new BeanCallback<ButtonSet>() {
            @Override
            public ButtonSet create() {
                return new ButtonSet();
            }

            @Override
            public void onFailure(@Nullable ButtonSet data) {
                ToastHelper.show(data.getMessage());
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(ButtonSet data) {
                ToastHelper.show(data.getMessage());
                loadingDialog.dismiss();
            }
        };

        LoginUser usr = App.getInstance().getLoginUser();
        HttpRequest.newInstance()
                .postParams("userid", usr.userid)
                .postParams("sessioncode", usr.sessioncode)
                .postParams("orderid", userOrder.id)
                .postParams("action", "orderurgent")
                .getbean(callback);
    }

    public void reqService() {
        SystemBoot boot = App.getInstance().getSystemBoot();
        // If App has no SystemBoot yet, the tap does nothing. Otherwise the page opens a web view
        // on its service address.
        if (boot != null) {
            ActivityWebView.open(getActivity(), "\u5728\u7ebf\u5ba2\u670d", boot.service);
        }
    }

    /**
     * Asks the server for payment parameters for userOrder and starts the matching SDK. The
     * loading dialog stays up until onAlipayRes, onPayResult or the reqPayState callback closes
     * it.
     */
    public void continuePay() {
        loadingDialog.show();

        final BeanCallback<ContinuePay> callback = new BeanCallback<ContinuePay>() {
            @Override
            public ContinuePay create() {
                return new ContinuePay();
            }

            @Override
            public void onFailure(@Nullable ContinuePay data) {
                ToastHelper.show(data.getMessage());
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(ContinuePay data) {
                // Cached before either SDK starts, so the prepay_id is already in place when a
                // WeChat response event arrives.
                payConfig = data; //缓存支付参数
                // Only the exact value "alipay" takes the Alipay path. Every other paytype goes to
                // WeChat.
                if (data.paytype.equals("alipay")) {
                    new PayThread(data.alipay).start();
                } else {
                    callWeiXinPay(data);
                }
            }
        };

        HttpRequest.newInstance()
                .postParams("orderid", userOrder.id)
                .postParams("action", "orderconsumepay")
                .getbean(callback);
    }

    public void callWeiXinPay(ContinuePay pay) {
        // Builds a PayReq from the server-supplied fields and hands it to the WeChat API. The
        // outcome comes back as a PayResp event to onPayResult.
        IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), null);
        api.registerApp("YOUR_WECHAT_APP_ID");

        PayReq request = new PayReq();
        request.appId = pay.appid; //应用ID
        request.partnerId = pay.mch_id; //商户号
        request.prepayId = pay.prepay_id; //预支付ID
        request.packageValue = pay.packageValue; //扩展字段
        request.nonceStr = pay.nonce_str; //随机值
        request.timeStamp = pay.timeStamp; //时间戳
        request.sign = pay.sign; //签名
        api.sendReq(request);
    }

    /**
     * payV2 blocks until the user finishes paying. The thread waits for it, turns resultStatus
     * into an int, and passes that int to the UI thread.
     */
    private class PayThread extends Thread {
        //支付宝调用需在子线程中
        private String orderInfo;

        public PayThread(String orderInfo) {
            this.orderInfo = orderInfo;
        }

        @Override
        public void run() {
            PayTask alipay = new PayTask(getActivity());
            Map<String, String> map = alipay.payV2(orderInfo, true);
            String resultStatus = map.get("resultStatus"); //结果返回
            final int status = Integer.parseInt(resultStatus);

            Runnable action = new Runnable() {
                @Override
                public void run() {
                    onAlipayRes(status);
                }
            };
            // onAlipayRes shows and closes dialogs, so it has to run on the main thread and not on
            // this worker.
            getActivity().runOnUiThread(action); //回到主线程
        }
    }

    /**
     * Holds the same list object as orderlist, so changes made by reqDataList show up here without
     * copying.
     */
    private class OrderAdapter extends RecyclerView.Adapter<OrderHolder> {
        private List<UserOrder> datalist;

        public OrderAdapter(List<UserOrder> datalist) {
            this.datalist = datalist;
        }


        /**
         * Finds the first row whose id equals order.id and rebinds only that row. For example, a
         * match at position 3 calls notifyItemChanged(3). If the order is no longer in the list,
         * nothing happens.
         */
        public void refreshOrder(UserOrder order) {
            int index = -1; //刷新索引

            int length = datalist.size();
            for (int i = 0; i < length; i++) {
                //根据订单ID，获取位置索引
                UserOrder data = datalist.get(i);
                if (data.id.equals(order.id)) {
                    index = i;
                    break;
                }
            }

            if (index >= 0) notifyItemChanged(index);
        }

        @Override
        public OrderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_orderlist, parent, false);
            return new OrderHolder(itemView);
        }

        @Override
        public void onBindViewHolder(OrderHolder holder, int position) {
            final UserOrder order = datalist.get(position);
            ImageHelper.initImageUri(holder.goodsIcon, order.image, 300, 300);
            // When taskid is 0 the row shows orderno and hides the price and count lines.
            // Otherwise it shows taskno and both lines.
            holder.txtNumber.setText(order.taskid == 0 ? order.orderno : order.taskno);
            holder.goodsName.setText(order.title);

            final int yellow = Color.parseColor("#faba03");
            final int red = Color.parseColor("#fe2e43");

            holder.txtSource.setText("\u8d27\u6e90\uff1a" + order.source);
            // TextUtils.isEmpty is true for null as well as "", so an order with no transid hides
            // the line. Setting both states matters because rows are recycled.
            if (TextUtils.isEmpty(order.transid)) {
                holder.transCode.setVisibility(View.GONE);
            } else {
                holder.transCode.setVisibility(View.VISIBLE);
                holder.transCode.setText("\u7269\u6d41\u5355\u53f7\uff1a" + order.transid);
            }

            if (order.taskid == 0) {
                holder.postPrice.setVisibility(View.GONE);
                holder.postCount.setVisibility(View.GONE);
            } else {
                holder.postPrice.setVisibility(View.VISIBLE);
                holder.postCount.setVisibility(View.VISIBLE);

                String string = "\u51fa\u4ef7:" + order.taskprice + "\u5143";
                SpannableString sp = new SpannableString(string);
                // The prefix is three characters long, so the yellow span covers only the price
                // and unit. For example, a taskprice of 12.5 gives an 8-character string and a
                // span from 3 to 8.
                sp.setSpan(new ForegroundColorSpan(yellow), 3, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.postPrice.setText(sp);
                holder.postCount.setText(order.taskpostuser + "/" + order.taskneeduser + "\u4eba");
            }

            holder.orderPrice.setText("\u5546\u54c1\u91d1\u989d\uff1a" + order.allprice + "\u5143");
            holder.orderScore.setText("\u5546\u54c1\u79ef\u5206\uff1a" + order.score);

            String string = "\u5f53\u524d\u72b6\u6001:" + order.status;
            SpannableString sp = new SpannableString(string);
            // The prefix here is five characters long, so only the status value after index 5 is
            // red.
            sp.setSpan(new ForegroundColorSpan(red), 5, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.orderStat.setText(sp);

            //获取此订单中的一连串按钮设置
            ButtonSet config = order.config;
            // Each flag sets its button to VISIBLE or GONE, never leaving it as it was. A recycled
            // row therefore cannot keep buttons from the order it showed before.
            holder.showPostprice.setVisibility(config.showPostprice ? View.VISIBLE : View.GONE);
            holder.showAccountlog.setVisibility(config.showAccountlog ? View.VISIBLE : View.GONE);
            holder.showSetaddr.setVisibility(config.showSetaddr ? View.VISIBLE : View.GONE);
            holder.showConfirm.setVisibility(config.showConfirm ? View.VISIBLE : View.GONE);
            holder.showCancel.setVisibility(config.showCancel ? View.VISIBLE : View.GONE);
            holder.showMention.setVisibility(config.showMention ? View.VISIBLE : View.GONE);
            holder.showCommnet.setVisibility(config.showCommnet ? View.VISIBLE : View.GONE);
            holder.showPay.setVisibility(config.showPay ? View.VISIBLE : View.GONE);
            holder.showService.setVisibility(config.showService ? View.VISIBLE : View.GONE);
            holder.showDetail.setVisibility(config.showDetail ? View.VISIBLE : View.GONE);

            //商品栏目的点击进入商品详情
            holder.goodsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityGoodsInfo.open(getActivity(), order.goodsid);
                }
            });
            holder.goodsName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityGoodsInfo.open(getActivity(), order.goodsid);
                }
            });

            //点击跳转出价页面
            holder.showPostprice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each action handler assigns userOrder before doing anything else, because
                    // the action methods and their callbacks read the field and not a parameter.
                    userOrder = order;
                    ActivityPostPrice.open(getActivity(), order.taskid + "", order.goodsid);
                }
            });

            //点击跳转账户记录页面
            holder.showAccountlog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userOrder = order;
                    Intent intent = new Intent(getActivity(), ActivityAccountLog.class);
                    startActivity(intent);
                }
            });

            //点击跳转选择收货地址
            holder.showSetaddr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userOrder = order;
                    Intent intent = new Intent(getActivity(), ActivityUserAddr.class);
                    intent.putExtra("optionMode", true);
                    // The picked address returns to onActivityResult, which calls setAddress.
                    // userOrder must still be this order when that happens.
                    startActivityForResult(intent, REQUEST_SET_ADDR);
                }
            });

            //点击确认收货按钮
            holder.showConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userOrder = order;
                    confirmRecv();
                }
            });

            //点击取消按钮
            holder.showCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userOrder = order;
                    confirmCancel();
                }
            });

            //点击提醒发货
            holder.showMention.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userOrder = order;
                    reqUrgent();
                }
            });

            //点击评价
            holder.showCommnet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userOrder = order;
                    OrderComment.open(getActivity(), order.id, order.image);
                }
            });

            //点击继续支付
            holder.showPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userOrder = order;
                    continuePay();
                }
            });

            //点击在线客服
            holder.showService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userOrder = order;
                    reqService();
                }
            });

            //点击查看详情
            holder.showDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userOrder = order;
                    ActivityOrderInfo.openOrderInfo(getActivity(), order.id);
                }
            });
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }

    /**
     * Looks up every view of an item_orderlist row once when the row is inflated, so binding does
     * not search the view tree again.
     */
    private class OrderHolder extends RecyclerView.ViewHolder {
        private final FrameLayout headerBar;
        private final View headerLine;
        private final SimpleDraweeView goodsIcon; //商品缩略图
        private final TextView txtNumber; //订单编号
        private final TextView goodsName; //商品名称
        private final TextView txtSource; //商品货源
        private final TextView transCode; //物流单号
        private final TextView postPrice; //出价
        private final TextView postCount; //报名人数
        private final TextView orderPrice; //金额
        private final TextView orderScore; //积分
        private final TextView orderStat; //状态
        private final TextView showPostprice; //出价
        private final TextView showAccountlog; //账户记录
        private final TextView showSetaddr; //重选地址
        private final TextView showConfirm; //确认收货
        private final TextView showCancel; //取消
        private final TextView showMention; //提醒
        private final TextView showCommnet; //评价
        private final TextView showPay; //付款
        private final TextView showService; //在线客服
        private final TextView showDetail; //查看详情

        public OrderHolder(View itemView) {
            super(itemView);
            headerBar = itemView.findViewById(R.id.headerBar);
            headerLine = itemView.findViewById(R.id.headerLine);
            goodsIcon = itemView.findViewById(R.id.goodsIcon);
            txtNumber = itemView.findViewById(R.id.txtNumber);
            goodsName = itemView.findViewById(R.id.goodsName);
            txtSource = itemView.findViewById(R.id.txtSource);
            transCode = itemView.findViewById(R.id.transCode);
            postPrice = itemView.findViewById(R.id.postPrice);
            postCount = itemView.findViewById(R.id.postCount);
            orderPrice = itemView.findViewById(R.id.orderPrice);
            orderScore = itemView.findViewById(R.id.orderScore);
            orderStat = itemView.findViewById(R.id.orderStat);
            showPostprice = itemView.findViewById(R.id.showPostprice);
            showAccountlog = itemView.findViewById(R.id.showAccountlog);
            showSetaddr = itemView.findViewById(R.id.showSetaddr);
            showConfirm = itemView.findViewById(R.id.showConfirm);
            showCancel = itemView.findViewById(R.id.showCancel);
            showMention = itemView.findViewById(R.id.showMention);
            showCommnet = itemView.findViewById(R.id.showCommnet);
            showPay = itemView.findViewById(R.id.showPay);
            showService = itemView.findViewById(R.id.showService);
            showDetail = itemView.findViewById(R.id.showDetail);
        }
    }
}
