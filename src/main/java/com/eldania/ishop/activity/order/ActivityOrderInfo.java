/*
 * Shows one order's details and lets the user act on it: onCreate binds the views, hides
 * everything but the header and asks the server for the order whose id came in the intent. The
 * reply is kept in orderDetail, and showOrderInfo fills the views and reveals them. The cancel,
 * confirm and pay-state replies replace the order's status and button config and redraw through
 * showOrderInfo. Continue-pay fetches payment parameters into payConfig and hands them to Alipay
 * on a worker thread or to WeChat, whose result arrives through the EventBus handler; both paths
 * end in a delayed server query of the payment state. Handlers that read orderDetail need the
 * first load to have succeeded.
 */
package com.eldania.ishop.activity.order;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.ActivityWebView;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.dialog.ConfirmDialog;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.dialog.PromptDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.ButtonSet;
import com.eldania.ishop.parser.ContinuePay;
import com.eldania.ishop.parser.OrderDetail;
import com.eldania.ishop.parser.PayReqQuery;
import com.eldania.ishop.parser.SystemBoot;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.ScrollLayout;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class ActivityOrderInfo extends AppBaseActivity implements View.OnClickListener {

    private FrameLayout headerView;
    private ScrollLayout rootLayout;
    private ImageView returnIcon;

    private TextView textStatus;
    private TextView transName;
    private TextView transCode;
    private TextView transTime;
    private TextView orderUser;
    private TextView orderAddr;

    private SimpleDraweeView iconSource;
    private TextView textSource;
    private SimpleDraweeView goodsIcon;
    private TextView goodsName;
    private TextView orderCount;
    private TextView unitPrice;

    private TextView orderCode;
    private ImageView imageCopy;
    private TextView orderTime;
    private TextView marketPrice;
    private TextView chargePrice;
    private TextView transPrice;
    private TextView orderScore;
    private TextView finallyPay;

    private Button orderCancle;
    private Button payContinue;
    private Button recvConfirm;
    private Button saleService;
    private Button evaluation;

    /**
     * Last order state from the server; null until the first orderdetail reply succeeds. The copy,
     * cancel, confirm, comment and pay actions all read it, and reqPayState, reqCancle and
     * reqConfirm overwrite its status and config in place.
     */
    private OrderDetail orderDetail;
    private LoadingDialog loadingDialog;
    private PromptDialog paymentDialog;
    private ConfirmDialog confirmDialog;
    /**
     * Payment parameters from the last continue-pay reply; onPayResult compares its prepay_id with
     * the WeChat response, so responses for other payments are ignored.
     */
    private ContinuePay payConfig;

    private HttpRequest infoRequest;

    /**
     * Starts this screen with the order id under the "orderid" extra, which onCreate reads back to
     * make its first request.
     */
    public static void openOrderInfo(Activity call, String orderid) {
        Intent intent = new Intent(call, ActivityOrderInfo.class);
        intent.putExtra("orderid", orderid);
        call.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialogs are built before any request is sent, because the request callbacks dismiss
        // or show them.
        this.paymentDialog = new PromptDialog(this);
        this.loadingDialog = new LoadingDialog(this);
        this.confirmDialog = new ConfirmDialog(this);

        setContentView(R.layout.activity_orderinfo);

        headerView = (FrameLayout) findViewById(R.id.headerView);
        StatusBarCompat.translucentStatusBar(this, true);
        StatusBarCompat.fistSystemWidthPadding(this, findViewById(R.id.headerView));
        rootLayout = (ScrollLayout) findViewById(R.id.rootLayout);
        returnIcon = (ImageView) findViewById(R.id.returnIcon);

        textStatus = (TextView) findViewById(R.id.textStatus);
        transName = (TextView) findViewById(R.id.transName);
        transCode = (TextView) findViewById(R.id.transCode);
        transTime = (TextView) findViewById(R.id.transTime);
        orderUser = (TextView) findViewById(R.id.orderUser);
        orderAddr = (TextView) findViewById(R.id.orderAddr);

        iconSource = (SimpleDraweeView) findViewById(R.id.iconSource);
        textSource = (TextView) findViewById(R.id.textSource);
        goodsIcon = (SimpleDraweeView) findViewById(R.id.goodsIcon);
        goodsName = (TextView) findViewById(R.id.goodsName);
        orderCount = (TextView) findViewById(R.id.orderCount);
        unitPrice = (TextView) findViewById(R.id.unitPrice);

        orderCode = (TextView) findViewById(R.id.orderCode);
        imageCopy = (ImageView) findViewById(R.id.imageCopy);
        orderTime = (TextView) findViewById(R.id.orderTime);
        marketPrice = (TextView) findViewById(R.id.marketPrice);
        chargePrice = (TextView) findViewById(R.id.chargePrice);
        transPrice = (TextView) findViewById(R.id.transPrice);
        orderScore = (TextView) findViewById(R.id.orderScore);
        finallyPay = (TextView) findViewById(R.id.finallyPay);
        
        orderCancle = (Button) findViewById(R.id.orderCancle);
        payContinue = (Button) findViewById(R.id.payContinue);
        recvConfirm = (Button) findViewById(R.id.recvConfirm);
        saleService = (Button) findViewById(R.id.saleService);
        evaluation = (Button) findViewById(R.id.evaluation);

        returnIcon.setOnClickListener(this);
        imageCopy.setOnClickListener(this);
        orderCancle.setOnClickListener(this);
        payContinue.setOnClickListener(this);
        recvConfirm.setOnClickListener(this);
        saleService.setOnClickListener(this);
        evaluation.setOnClickListener(this);

        // Content stays hidden until showOrderInfo runs, so only the header is visible while
        // loading or after a failed load.
        hideChildren();

        String orderid = this.getIntent().getStringExtra("orderid");
        // A delay of 0 leaves the request's delay unset, so the first load goes out at once.
        reqOrderInfo(orderid, 0);
    }

    /**
     * 隐藏除标题栏外的内容
     */
    public void hideChildren() {
        // Only direct children of rootLayout are touched, and the header is skipped by identity so
        // the back icon stays reachable.
        int count = rootLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = rootLayout.getChildAt(i);
            if (child != headerView) {
                rootLayout.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * 显示隐藏的内容
     */
    public void showChildren() {
        int count = rootLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = rootLayout.getChildAt(i);
            if (child != headerView) {
                rootLayout.getChildAt(i).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.returnIcon) {
            this.finish();
        }

        else if (id == R.id.imageCopy) {
            ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            // The clipboard gets orderno, while the order code line on screen shows orderid.
            ClipData mClipData = ClipData.newPlainText("疯狂买家", orderDetail.orderno);
            cm.setPrimaryClip(mClipData);
            ToastHelper.show("已复制到剪切板");
        }

        else if (id == R.id.orderCancle) {
            confirmCancel();
        }

        else if (id == R.id.payContinue)  {
            continuePay();
        }

        else if (id == R.id.recvConfirm)  {
            reqConfirm();
        }

        else if (id == R.id.saleService)  {
            reqService();
        }

        else if (id == R.id.evaluation)  {
            // The comment screen gets the order id and the goods image from the loaded order.
            OrderComment.open(this, orderDetail.orderid, orderDetail.image);
        }
    }

    /**
     * 显示订单信息
     */
    public void showOrderInfo() {
        // Two fixed decimals, e.g. 5 is shown as "5.00" and 12.345 as "12.34" or "12.35" depending
        // on the format's rounding.
        DecimalFormat format = new DecimalFormat("0.00");

        textStatus.setText(orderDetail.status);

        // Without a tracking id, the company, tracking and shipping-time lines are hidden.
        if (TextUtils.isEmpty(orderDetail.transid)) {
            transName.setVisibility(View.GONE);
            transCode.setVisibility(View.GONE);
            transTime.setVisibility(View.GONE);
        }

        else {
            transName.setText(orderDetail.transcompany);
            transCode.setText(orderDetail.transcompany + " " + orderDetail.transid);
            // The server time is multiplied by 1000L to get milliseconds, and the long literal
            // keeps the product in long arithmetic.
            transTime.setText(CommonUtil.timestamp2date(orderDetail.transtime * 1000L, "yyyy-MM-dd HH:mm:ss"));
        }

        orderUser.setText(orderDetail.username + " " + orderDetail.tel);
        orderAddr.setText("地址：" + orderDetail.province + " " + orderDetail.addr);

        ImageHelper.initImageUri(iconSource, orderDetail.sourcelogo, 96, 96);
        textSource.setText(orderDetail.source);
        ImageHelper.initImageUri(goodsIcon, orderDetail.image, 240, 240);
        goodsName.setText(orderDetail.title);

        // The colour is appended to the quantity line only when the order has one.
        if (TextUtils.isEmpty(orderDetail.goodsColor)) {
            orderCount.setText("数量：" + orderDetail.count);
        }

        else {
            orderCount.setText("数量：" + orderDetail.count + "       颜色：" + orderDetail.goodsColor);
        }

        unitPrice.setText("￥" + orderDetail.goodsprice);
        orderCode.setText("订单编号：" + orderDetail.orderid);
        orderTime.setText("创建时间：" + CommonUtil.timestamp2date(orderDetail.addtime * 1000L, "yyyy-MM-dd HH:mm:ss"));

        // taskno picks which pair of price lines is shown: empty gives marketprice and discount,
        // non-empty gives goodsprice and taskprice.
        if (TextUtils.isEmpty(orderDetail.taskno)) {
            marketPrice.setText("市场价格：￥" + format.format(orderDetail.marketprice));
            chargePrice.setText("优惠价格：￥" + format.format(orderDetail.discount));
        }

        else {
            marketPrice.setText("商品总额：￥" + format.format(orderDetail.goodsprice));
            chargePrice.setText("还价金额：￥" + format.format(orderDetail.taskprice));
        }

        transPrice.setText("运      费：￥" + format.format(orderDetail.transfee));

        int color = Color.parseColor("#ff4f6c");

        // The score line appears only for orders without a taskno, under the same rule as the
        // price lines above.
        if (TextUtils.isEmpty(orderDetail.taskno)) {
            orderScore.setVisibility(View.VISIBLE);
            String text = "消费蜂蜜：" + orderDetail.score;
            SpannableString sp = new SpannableString(text);
            // The label prefix is five characters long, so index 5 is where the value starts; the
            // span colours and bolds only the value, e.g. a value of "30" gives a text of length 7
            // and a span of 5 to 7.
            sp.setSpan(new ForegroundColorSpan(color), 5, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sp.setSpan(new StyleSpan(Typeface.BOLD), 5, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            orderScore.setText(sp);
        }

        else {
            orderScore.setVisibility(View.GONE);
        }

        // The paid amount is shown as the server sent it, not through the two-decimal format.
        String text = "实付金额：" + orderDetail.finallyPay;
        SpannableString sp = new SpannableString(text);
        // Same five-character prefix rule: for a value of "12.50" the text has length 10 and the
        // span covers 5 to 10.
        sp.setSpan(new ForegroundColorSpan(color), 5, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sp.setSpan(new StyleSpan(Typeface.BOLD), 5, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        finallyPay.setText(sp);

        // Each action button follows one flag of the current config, which the cancel, confirm and
        // pay-state replies replace, so the set of visible buttons changes with the order's state.
        orderCancle.setVisibility(orderDetail.config.showCancel ? View.VISIBLE : View.GONE);
        payContinue.setVisibility(orderDetail.config.showPay ? View.VISIBLE : View.GONE);
        recvConfirm.setVisibility(orderDetail.config.showConfirm ? View.VISIBLE : View.GONE);
        saleService.setVisibility(orderDetail.config.showService ? View.VISIBLE : View.GONE);
        evaluation.setVisibility(orderDetail.config.showCommnet ? View.VISIBLE : View.GONE);

        // Revealing the content last means a partly filled screen is never shown.
        showChildren();
    }

    /**
     * 获取订单信息
     * @param orderid 订单编号
     * @param delayTime 延时请求时间
     */
    public void reqOrderInfo(String orderid, int delayTime) {
        App.getInstance().getLoginUser();

        // On success the reply becomes orderDetail and the screen is drawn; on failure an alert
        // shows the server message and the content stays hidden.
        BeanCallback<OrderDetail> callback = new BeanCallback<OrderDetail>() {

            @Override
            public OrderDetail create() {
                return new OrderDetail();
            }

            @Override
            public void onFailure(@Nullable OrderDetail data) {
                showAlert(data.getMessage());
            }

            @Override
            public void onSuccess(OrderDetail data) {
                orderDetail = data;
                showOrderInfo();
            }
        };

        // The request is kept in infoRequest and asks for the orderdetail action of the given id.
        infoRequest = HttpRequest.newInstance()
                .add("orderid", orderid)
                .add("action", "orderdetail");

        if (delayTime > 0) {
            infoRequest.setDelayTime(delayTime);
        }

        infoRequest.getbean(callback);
    }

    /**
     * 微信支付返回
     * @param pay
     */
    @Subscribe
    public void onPayResult(PayResp pay) {
        // Runs only when a payment is pending and the prepay ids match; errCode 0 leads to the
        // server query, and any other code closes the loading dialog and shows the cancelled
        // prompt.
        if (payConfig != null && payConfig.prepay_id.equals(pay.prepayId)) {
            if (pay.errCode != 0) {
                loadingDialog.dismiss();
                paymentDialog.setMessage(R.string.pay_cancled);
                paymentDialog.show();
            }

            else {
                reqPayState("wechatorderquery");
            }
        }
    }

    /**
     * 阿里支付返回
     * @param status
     */
    public void onAlipayRes(int status) {
        // Status 9000 or 8000 goes on to the server check; every other status is handled as a
        // cancelled payment.
        if (status == 9000 || status == 8000) {
            reqPayState("alipayorderquery");
        }

        else {
            loadingDialog.dismiss();
            paymentDialog.setMessage(R.string.pay_cancled);
            paymentDialog.show();
        }
    }

    /**
     * 验证是否支付成功
     * @param action
     */
    public void reqPayState(final String action) {
        // The loading dialog opened by continuePay stays up until this reply, and each branch here
        // dismisses it.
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
                // A null status from the server keeps the old status text, while the button config
                // is always replaced by the reply.
                if (data.status != null) orderDetail.status = data.status;
                orderDetail.config = data;
                showOrderInfo();

                // The toast reflects paySuccess as reported by the server, not the client-side pay
                // result.
                if (data.paySuccess) {
                    ToastHelper.show("您已成功支付订单");
                }

                else {
                    ToastHelper.show(R.string.pay_failure);
                }
            }
        };

        // Queries by orderno, not orderid, using the action string chosen by the payment path.
        HttpRequest request = HttpRequest.newInstance()
                .add("orderno", orderDetail.orderno)
                .add("action", action);

        // The query is delayed by 2000 ms before it is sent.
        request.setDelayTime(2000);
        request.getbean(callback);
    }

    /**
     * 二次对话框
     */
    public void confirmCancel() {
        this.confirmDialog.setMessage("确定取消订单吗？");
        // The dialog is dismissed for any button, but the cancel request is sent only for the
        // confirm button.
        this.confirmDialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == ConfirmDialog.BUTTON_CONFIRM_ID) {
                    reqCancle();
                }
            }
        });

        this.confirmDialog.show();
    }

    /**
     * 取消订单
     */
    public void reqCancle() {
        // The loading dialog is dismissed in both callbacks.
        this.loadingDialog.show();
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
                // As in reqPayState, a null status keeps the old text and the config is replaced,
                // so the buttons update to the post-cancel state.
                if (data.status != null) orderDetail.status = data.status;
                orderDetail.config = data;
                showOrderInfo();
            }
        };

        App.getInstance().getLoginUser();

        HttpRequest.newInstance()
                .add("orderid", orderDetail.orderid)
                .add("action", "ordercancel")
                .getbean(callback);
    }

    /**
     * 确认收货
     */
    public void reqConfirm() {
        this.loadingDialog.show();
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
                // A null status keeps the old text; the returned config drives which buttons
                // remain after receipt is confirmed.
                if (data.status != null) orderDetail.status = data.status;
                orderDetail.config = data;
                showOrderInfo();
            }
        };

        App.getInstance().getLoginUser();

        HttpRequest.newInstance()
                .add("orderid", orderDetail.orderid)
                .add("action", "orderconfirm")
                .getbean(callback);
    }

    /**
     * 打开在线客服
     */
    public void reqService() {
        App app = App.getInstance();
        SystemBoot boot = app.getSystemBoot();
        // Does nothing when the boot data is absent; otherwise it opens the service address from
        // it in the in-app web view.
        if (boot != null) {
            ActivityWebView.open(this, "在线客服", boot.service);
        }
    }

    /**
     * 继续支付
     */
    public void continuePay() {
        // The loading dialog is not dismissed on success here; the Alipay and WeChat result paths
        // close it later.
        this.loadingDialog.show();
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
                // Stored before dispatching, so onPayResult can match the WeChat response against
                // this prepay_id.
                payConfig = data;
                // Only an exact "alipay" takes the Alipay path; any other paytype is sent to
                // WeChat.
                if (data.paytype.equals("alipay")) {
                    PayThread thread = new PayThread(data.alipay);
                    thread.start();
                }

                else {
                    callWeiXinPay(data);
                }
            }
        };

        HttpRequest.newInstance()
                .add("orderid", orderDetail.orderid)
                .add("action", "orderconsumepay")
                .getbean(callback);
    }

    /**
     * 微信支付
     * @param data
     */
    public void callWeiXinPay(ContinuePay data) {
        // Registers the app id, then builds the pay request field by field from the server reply;
        // the outcome is handled as a PayResp event in onPayResult.
        IWXAPI wxapi = WXAPIFactory.createWXAPI(this, null);
        wxapi.registerApp("YOUR_WECHAT_APP_ID");

        PayReq request = new PayReq();
        request.appId = data.appid;
        request.partnerId = data.mch_id;
        request.prepayId = data.prepay_id;
        request.packageValue = data.packageValue;
        request.nonceStr = data.nonce_str;
        request.timeStamp = data.timeStamp;
        request.sign = data.sign;

        wxapi.sendReq(request);
    }

    // 阿里支付线程封装
    private class PayThread extends Thread {

        /**
         * Order string from the server reply, passed unchanged to Alipay.
         */
        private String orderInfo;

        public PayThread(String orderInfo) {
            this.orderInfo = orderInfo;
        }

        @Override
        public void run() {
            PayTask alipay = new PayTask(ActivityOrderInfo.this);
            // payV2 blocks until the Alipay flow returns, which is why it runs on this thread and
            // not on the UI thread.
            Map<String, String> result = alipay.payV2(orderInfo, true);
            String resultStatus = result.get("resultStatus");
            // resultStatus is parsed as an int, so the caller can compare it with the two status
            // codes checked in onAlipayRes.
            final int status = Integer.parseInt(resultStatus);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    onAlipayRes(status);
                }
            };

            // onAlipayRes touches dialogs and views, so it is posted back to the UI thread.
            runOnUiThread(runnable);
        }
    }
}
