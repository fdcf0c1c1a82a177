/*
 * Shows one list of the user's orders in a paged RecyclerView and carries out the per-order
 * actions each row offers. reqDataList fills the shared orderlist from the server, using the
 * "lastupdate" value of the last response as the cursor for the next page. Each row's click
 * handler first stores its order in userOrder; the request methods, onActivityResult and the
 * payment callbacks then act on that field. Server replies to row actions overwrite the order's
 * status and button set, and refreshOrder redraws the row. Payment goes through continuePay, then
 * either the Alipay SDK on a worker thread or a WeChat request whose PayResp arrives over
 * EventBus, and ends with a server-side payment query.
 */
package com.eldania.ishop.activity.order;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.eldania.ishop.activity.ActivityWebView;
import com.eldania.ishop.activity.addr.ActivityUserAddr;
import com.eldania.ishop.activity.shop.ActivityPostPrice;
import com.eldania.ishop.activity.user.ActivityAccountLog;
import com.eldania.ishop.dialog.ConfirmDialog;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.dialog.PromptDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.pager.PageModel;
import com.eldania.ishop.parser.ButtonSet;
import com.eldania.ishop.parser.ContinuePay;
import com.eldania.ishop.parser.PayReqQuery;
import com.eldania.ishop.parser.SystemBoot;
import com.eldania.ishop.parser.UserOrder;
import com.eldania.ishop.parser.UsrAddress;
import com.eldania.ishop.widget.EasyScrollView;
import com.eldania.ishop.widget.helper.ClassicLoadingFooter;
import com.eldania.ishop.widget.helper.FlowScrollDispatcher;
import com.eldania.ishop.widget.helper.MaterialRefreshHeader;
import com.eldania.ishop.widget.helper.OnLoadMoreListener;
import com.eldania.ishop.widget.helper.OnRefreshListener;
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

public class PageOrderView extends PageModel
    implements OnRefreshListener, OnLoadMoreListener {
    /**
     * Request code for the address picker; onActivityResult reacts only to this code combined with
     * RESULT_OK.
     */
    public static final int REQUEST_SET_ADDR = 1;

    private MaterialRefreshHeader refreshHeader;
    private ClassicLoadingFooter loadingFooter;
    private RecyclerView recyclerView;

    private LoadingDialog loadingDialog;
    private ConfirmDialog confirmDialog;
    private PromptDialog paymentDialog;

    /**
     * Sent as the "action" parameter of every list request, so it decides which set of orders this
     * page loads.
     */
    private final String pageAction;
    /**
     * Owned by the page and shared by reference with OrderAdapter, so clearing or appending here
     * changes what the adapter shows once it is notified.
     */
    private List<UserOrder> orderlist;
    private OrderAdapter orderAdapter;
    /**
     * Order targeted by the current row action; each button handler sets it before calling a
     * request method, and those requests and their callbacks read it.
     */
    private UserOrder userOrder;
    /**
     * Last payment parameters from the server; onPayResult uses its prepay_id to accept only the
     * WeChat result for this payment.
     */
    private ContinuePay payConfig;
    /**
     * Cursor from the previous list response; sent as "lastupdate" only when loading more, and
     * never on a refresh.
     */
    private String updateTime;
    /**
     * Written while each list response is parsed: true when "islast" equals 1, which stops the
     * footer from offering more pages.
     */
    private boolean isLastPage;

    public PageOrderView(String pageAction) {
        this.pageAction = pageAction;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDialog = new LoadingDialog(getActivity());
        paymentDialog = new PromptDialog(getActivity());
        confirmDialog = new ConfirmDialog(getActivity());
        orderlist = new ArrayList<>();

        setContentView(R.layout.page_orderview);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Pixel size of the gap that the decoration below adds under each row.
        final int spaceSize = getResources().getDimensionPixelSize(R.dimen.item_default_space);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.bottom = spaceSize; // item之间的间隔大小
            }
        });

        EasyScrollView uiScrollView = (EasyScrollView) findViewById(R.id.uiScrollView);
        uiScrollView.setScrollDispatcher(new FlowScrollDispatcher(recyclerView));

        refreshHeader = (MaterialRefreshHeader) findViewById(R.id.refreshHeader);
        loadingFooter = (ClassicLoadingFooter) findViewById(R.id.loadingFooter);
        // Both listeners are attached before autoRefresh, so a refresh started there can reach
        // onRefresh.
        refreshHeader.setOnRefreshListener(this);
        loadingFooter.setOnLoadMoreListener(this);

        refreshHeader.autoRefresh();
        // Registration lets onPayResult receive the WeChat PayResp posted on the default bus;
        // onDestroy removes it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list every time the page resumes, so status changes made on other screens
        // show up on return.
        refreshHeader.autoRefresh();
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so the bus no longer holds this page or delivers
        // payment events to it.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picked address comes back as the serializable "data" extra and is sent for the order
        // stored in userOrder when the address button was tapped.
        if (requestCode == REQUEST_SET_ADDR && resultCode == Activity.RESULT_OK) {
            UsrAddress addr = (UsrAddress) data.getSerializableExtra("data");
            setAddress(addr);
        }
    }

    @Override
    public void onRefresh() {
        // Puts the footer into its waiting state while the first page loads; both list callbacks
        // later release header and footer.
        loadingFooter.waiteForNetwork();
        reqDataList(true);
    }

    @Override
    public void onLoadMore() {
        // Mirror of onRefresh: the header waits while the next page is requested with the stored
        // cursor.
        refreshHeader.waiteForNetwork();
        reqDataList(false);
    }

    @Subscribe
    public void onPayResult(PayResp pay) {
        // Ignores results while no payment is pending or when the prepay id belongs to another
        // payment; a nonzero errCode is shown as cancelled, and zero starts the server query.
        if (payConfig != null && payConfig.prepay_id.equals(pay.prepayId)) {
            if (pay.errCode != 0) {
                loadingDialog.dismiss();
                paymentDialog.setMessage(R.string.pay_cancled);
                paymentDialog.show();
            } else {
                reqPayState("wechatorderquery");
            }
        }
    }

    public void onAlipayRes(int status) {
        // Only these two status codes lead to the server query; any other code dismisses the
        // loading dialog still open from continuePay and shows the cancelled prompt.
        if (status == 9000 || status == 8000) {
            reqPayState("alipayorderquery");
        } else {
            loadingDialog.dismiss();
            paymentDialog.setMessage(R.string.pay_cancled);
            paymentDialog.show();
        }
    }

    /**
     * Asks the server for the real payment state of userOrder, with action naming the query for
     * the channel used. The loading dialog from continuePay stays up until this callback closes
     * it.
     */
    public void reqPayState(String action) {
        BeanCallback<PayReqQuery> callback = new BeanCallback<PayReqQuery>() {
            @Override
            public PayReqQuery create() {
                return new PayReqQuery();
            }

            @Override
            public void onFailure(@Nullable PayReqQuery data) {
                ToastHelper.show(data.getMessage());
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(PayReqQuery data) {
                loadingDialog.dismiss();
                // A missing status keeps the row's old status text, while the button set is always
                // replaced.
                if (data.status != null) {
                    userOrder.status = data.status;
                }
                // PayReqQuery is stored as the order's ButtonSet, so the reply also decides which
                // buttons the row shows after payment.
                userOrder.config = data;
                orderAdapter.refreshOrder(userOrder);
                if (data.paySuccess){
                    ToastHelper.show("您已成功支付订单");
                }else {
                    ToastHelper.show(R.string.pay_failure);
                }

            }
        };

        HttpRequest request = HttpRequest.newInstance()
                .add("orderno", userOrder.orderno)
                .add("action", action);
        // A delay of 2000 is set on this one request before it is sent, which the list and action
        // requests do not do.
        request.setDelayTime(2000);
        request.getbean(callback);
    }

    /**
     * Loads one page of orders; refresh true replaces the list from the first page, while false
     * appends the page after updateTime.
     */
    public void reqDataList(final boolean refresh) {
        ListCallback<UserOrder> callback = new ListCallback<UserOrder>() {
            @Override
            public JSONArray array(JSONObject rq) throws Exception {
                JSONObject datas = rq.getJSONObject("datas");
                String lastupdate = datas.getString("lastupdate");
                // array() runs while the response is parsed, so cursor and last-page flag are
                // updated before onSuccess reads isLastPage.
                isLastPage = datas.getInt("islast") == 1;
                updateTime = lastupdate;
                return datas.getJSONArray("orderlist");
            }

            @Override
            public UserOrder create() {
                return new UserOrder();
            }

            @Override
            public void onFailure(int code, String msg) {
                ToastHelper.show(msg);
                refreshHeader.onRequestFinish();
                loadingFooter.onRequestComplete(true);
            }

            @Override
            public void onSuccess(List<UserOrder> list) {
                // A refresh drops the old rows only once the new page has arrived, so a failed
                // refresh keeps the current list.
                if (refresh) orderlist.clear();
                orderlist.addAll(list);
                // The adapter is created on the first successful load and reused afterwards, since
                // it holds orderlist itself.
                if (orderAdapter == null) {
                    orderAdapter = new OrderAdapter(orderlist);
                    recyclerView.setAdapter(orderAdapter);
                } else {
                    orderAdapter.notifyDataSetChanged();
                }
                refreshHeader.onRequestFinish();
                // Passes true while more pages remain; on failure the footer gets true so loading
                // more can still be tried.
                loadingFooter.onRequestComplete(!isLastPage);
            }
        };
        HttpRequest request = HttpRequest.newInstance().add("action", pageAction);
        // Without a stored cursor a load-more request is sent the same as a refresh and appends
        // the first page again.
        if (!refresh && updateTime != null) request.add("lastupdate", updateTime);
        request.getlist(callback);
    }

    /**
     * Sends the chosen address for userOrder and applies the returned status and button set to
     * that order's row.
     */
    public void setAddress(UsrAddress addr) {
        loadingDialog.show();
        BeanCallback<ButtonSet> callback = new BeanCallback<ButtonSet>() {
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
                    userOrder.status = data.status;
                }
                userOrder.config = data;
                orderAdapter.refreshOrder(userOrder);
            }
        };
        App.getInstance().getLoginUser();
        HttpRequest.newInstance()
                .add("addrid", addr.id)
                .add("orderid", userOrder.id)
                .add("action", "setaddr")
                .getbean(callback);
    }

    /**
     * 确认收到了这个订单
     */
    public void confirmRecv() {
        confirmDialog.setMessage("是否确认收货吗");
        // The one ConfirmDialog is shared with confirmCancel, so each use replaces its listener;
        // only the confirm button starts the request, any other button just closes it.
        confirmDialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == ConfirmDialog.BUTTON_CONFIRM_ID) {
                    reqConfirm();
                }
            }
        });
        confirmDialog.show();
    }

    /**
     * 确认是否取消这个订单
     */
    public void confirmCancel() {
        confirmDialog.setMessage("确定取消订单吗？");
        // Same shared dialog as confirmRecv, now wired to reqCancle.
        confirmDialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == ConfirmDialog.BUTTON_CONFIRM_ID) {
                    reqCancle();
                }
            }
        });
        confirmDialog.show();
    }

    /**
     * Cancels userOrder on the server; on success the reply's status and buttons replace those of
     * the row, as in setAddress.
     */
    public void reqCancle() {
        loadingDialog.show();
        BeanCallback<ButtonSet> callback = new BeanCallback<ButtonSet>() {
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
                    userOrder.status = data.status;
                }
                userOrder.config = data;
                orderAdapter.refreshOrder(userOrder);
            }
        };

        App.getInstance().getLoginUser();
        HttpRequest.newInstance()
                .add("orderid", userOrder.id)
                .add("action", "ordercancel")
                .getbean(callback);
    }

    /**
     * Marks userOrder as received; the success path updates the row like reqCancle.
     */
    public void reqConfirm() {
        loadingDialog.show();
        BeanCallback<ButtonSet> callback = new BeanCallback<ButtonSet>() {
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
                    userOrder.status = data.status;
                }
                userOrder.config = data;
                orderAdapter.refreshOrder(userOrder);
            }
        };

        HttpRequest.newInstance()
                .add("orderid", userOrder.id)
                .add("action", "orderconfirm")
                .getbean(callback);
    }

    /**
     * Sends the "orderurgent" action; unlike the other actions, success only shows the message and
     * leaves the row unchanged.
     */
    public void reqUrgent() {
        loadingDialog.show();
        BeanCallback<ButtonSet> callback = new BeanCallback<ButtonSet>() {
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

        App.getInstance().getLoginUser();
        HttpRequest.newInstance()
                .add("orderid", userOrder.id)
                .add("action", "orderurgent")
                .getbean(callback);
    }

    /**
     * Opens the service page from the cached system boot data; with no boot data the tap does
     * nothing.
     */
    public void reqService() {
        SystemBoot boot = App.getInstance().getSystemBoot();
        if (boot != null) {
            ActivityWebView.open(getActivity(), "在线客服", boot.service);
        }
    }

    /**
     * Fetches payment parameters for userOrder and starts the payment. On success the loading
     * dialog stays open; the Alipay or WeChat result paths close it later.
     */
    public void continuePay() {
        loadingDialog.show();
        BeanCallback<ContinuePay> callback = new BeanCallback<ContinuePay>() {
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
                // Stored before the payment starts so onPayResult can match the WeChat result by
                // prepay_id.
                payConfig = data;
                // Only "alipay" selects Alipay; every other paytype is treated as WeChat.
                if (data.paytype.equals("alipay")) {
                    new PayThread(data.alipay).start();
                } else {
                    callWeiXinPay(data);
                }
            }
        };

        HttpRequest.newInstance()
                .add("orderid", userOrder.id)
                .add("action", "orderconsumepay")
                .getbean(callback);
    }

    /**
     * Copies the server-signed fields of ContinuePay into a PayReq and hands it to WeChat; no
     * result is returned here, it comes back later as a PayResp event.
     */
    public void callWeiXinPay(ContinuePay pay) {
        IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), null);
        api.registerApp("YOUR_WECHAT_APP_ID");

        PayReq request = new PayReq();
        request.appId = pay.appid;
        request.partnerId = pay.mch_id;
        request.prepayId = pay.prepay_id;
        request.packageValue = pay.packageValue;
        request.nonceStr = pay.nonce_str;
        request.timeStamp = pay.timeStamp;
        request.sign = pay.sign;
        api.sendReq(request);
    }

    /**
     * Runs the Alipay payment away from the main thread, since payV2 blocks until the payment
     * screen finishes.
     */
    private class PayThread extends Thread {
        private String orderInfo;
        public PayThread(String order) {
            this.orderInfo = order;
        }

        @Override
        public void run() {
            PayTask alipay = new PayTask(getActivity());
            // Blocking call; the result map's "resultStatus" is parsed as an integer and handed
            // on.
            Map<String, String> result = alipay.payV2(orderInfo, true);
            String resultStatus = result.get("resultStatus");
            final int status = Integer.parseInt(resultStatus);
            // onAlipayRes touches dialogs and the adapter, so it is posted back to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    onAlipayRes(status);
                }
            });
        }
    }

    /**
     * Binds orderlist rows and wires each button to the page's actions; the list is the page's own
     * instance, not a copy.
     */
    private class OrderAdapter extends RecyclerView.Adapter<OrderHolder> {

        private List<UserOrder> datalist;

        public OrderAdapter(List<UserOrder> datalist) {
            this.datalist = datalist;
        }

        /**
         * Finds the row by order id with a linear scan and rebinds only that row; if no row has
         * that id, for example after a refresh removed it, nothing is redrawn.
         */
        public void refreshOrder(UserOrder order) {
            int index = -1;
            for (int i = 0, length = datalist.size(); i < length; i++) {
                UserOrder data = datalist.get(i);
                if (data.id.equals(order.id)) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                notifyItemChanged(index);
            }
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
            // Bargain orders (taskid not 0) show their task number instead of the order number.
            holder.txtNumber.setText(order.taskid == 0 ? order.orderno : order.taskno);
            holder.goodsName.setText(order.title);
            final int yellow = Color.parseColor("#faba03");
            final int red = Color.parseColor("#fe2e43");
            holder.txtSource.setText("货源：" + order.source);
            // The tracking line appears only when transid is non-empty, and is hidden again on
            // recycled rows.
            if (TextUtils.isEmpty(order.transid)) {
                holder.transCode.setVisibility(View.GONE);
            } else {
                holder.transCode.setVisibility(View.VISIBLE);
                holder.transCode.setText("物流单号：" + order.transid);
            }
            // taskid 0 means a plain order, so the bargain price and helper count are hidden;
            // otherwise the count reads like "3/5人" from posted and needed users.
            if (order.taskid == 0) {
                holder.postPrice.setVisibility(View.GONE);
                holder.postCount.setVisibility(View.GONE);
            } else {
                holder.postPrice.setVisibility(View.VISIBLE);
                holder.postCount.setVisibility(View.VISIBLE);
                String string = "还价:" + order.taskprice + "元";
                SpannableString sp = new SpannableString(string);
                // The color starts at index 3, just past the 3-character "还价:" label; for
                // taskprice 12 the text "还价:12元" colors "12元".
                sp.setSpan(new ForegroundColorSpan(yellow), 3, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.postPrice.setText(sp);
                holder.postCount.setText(order.taskpostuser + "/" + order.taskneeduser + "人");
            }
            holder.orderPrice.setText("商品金额：" + order.allprice + "元");
            holder.orderScore.setText("商品蜂蜜：" + order.score);
            String string = "当前状态:" + order.status;
            SpannableString sp = new SpannableString(string);
            // Index 5 skips the 5-character "当前状态:" label, so only the status value after it is
            // red.
            sp.setSpan(new ForegroundColorSpan(red), 5, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.orderStat.setText(sp);
            // Each flag in the order's ButtonSet shows or hides one action button; action replies
            // replace this set, which is how a row's buttons change.
            final ButtonSet config = order.config;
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

            holder.goodsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            holder.goodsName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            holder.showPostprice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each handler stores its order first because the action methods work on
                    // userOrder rather than taking the order as an argument.
                    userOrder = order;
                    ActivityPostPrice.open(getActivity(), "" + order.taskid, order.goodsid);
                }
            });

            holder.showAccountlog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userOrder = order;
                    Intent intent = new Intent(getActivity(), ActivityAccountLog.class);
                    startActivity(intent);
                }
            });
            holder.showSetaddr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userOrder = order;
                    Intent intent = new Intent(getActivity(), ActivityUserAddr.class);
                    intent.putExtra("optionMode", true);
                    // The result returns to onActivityResult with REQUEST_SET_ADDR; "optionMode"
                    // opens the address screen for picking an address.
                    startActivityForResult(intent, REQUEST_SET_ADDR);
                }
            });
            holder.showConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userOrder = order;
                    confirmRecv();
                }
            });
            holder.showCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userOrder = order;
                    confirmCancel();
                }
            });
            holder.showMention.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userOrder = order;
                    reqUrgent();
                }
            });
            holder.showCommnet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userOrder = order;
                    OrderComment.open(getActivity(), order.id, order.image);
                }
            });
            holder.showPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userOrder = order;
                    continuePay();
                }
            });
            holder.showService.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userOrder = order;
                    reqService();
                }
            });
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
            // Counts the shared list directly, so the count changes as soon as orderlist does.
            return datalist.size();
        }
    }

    /**
     * Looks up every row view once when the holder is created, so binding only sets text,
     * visibility and listeners.
     */
    private class OrderHolder extends RecyclerView.ViewHolder {

        private final FrameLayout headerBar;
        private final View headerLine;
        private final SimpleDraweeView goodsIcon;
        private final TextView txtNumber;
        private final TextView goodsName;
        private final TextView txtSource;
        private final TextView transCode;
        private final TextView postPrice;
        private final TextView postCount;
        private final TextView orderPrice;
        private final TextView orderScore;
        private final TextView orderStat;
        private final TextView showPostprice;
        private final TextView showAccountlog;
        private final TextView showSetaddr;
        private final TextView showConfirm;
        private final TextView showCancel;
        private final TextView showMention;
        private final TextView showCommnet;
        private final TextView showPay;
        private final TextView showService;
        private final TextView showDetail;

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
