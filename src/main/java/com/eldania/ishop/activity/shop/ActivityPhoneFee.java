/*
 * Runs the phone-credit purchase screen for one goods id. The open method sends logged-out users
 * to the login screen; otherwise onCreate requests the "telcharge" price list, and refreshContent
 * fills the banner, the price grid, the phone number and the charge dialog, and preselects the
 * first price. Grid clicks change selectPrice. The charge button shows the dialog, and confirming
 * it posts a "usersubordersave" order that carries the chosen price and the score and balance
 * flags. A returned order with a positive price starts WeChat or Alipay payment, and each path
 * ends in a prompt that finishes the activity when dismissed.
 */
package com.eldania.ishop.activity.shop;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.activity.user.ActivityUsrLogin;
import com.eldania.ishop.activity.vip.ActivityVipOpen;
import com.eldania.ishop.adapter.OnClickAdapter;
import com.eldania.ishop.adapter.PhoneChargeAdapter;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.dialog.PhoneChargeDialog;
import com.eldania.ishop.dialog.PromptDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.MemberInfo;
import com.eldania.ishop.parser.OrderResult;
import com.eldania.ishop.parser.PhoneChage;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.Subscribe;

import java.util.Map;

/**
 * Acts as the listener for view clicks, charge-dialog button clicks and grid item clicks, so each
 * of the three onClick-style methods below is an entry point.
 */
public class ActivityPhoneFee extends AppBaseActivity
        implements View.OnClickListener, DialogInterface.OnClickListener, OnClickAdapter.ClickListener {

    private RecyclerView recyclerView;
    private Button chargeButton;
    private TextView tvTelephone;
    private SimpleDraweeView chagerBanner;

    private PromptDialog promptDialog;
    private PhoneChargeDialog chargeDialog;
    private LoadingDialog loadingDialog;
    private PhoneChargeAdapter chargeAdapter;

    private ImageView ivReturnBack;

    /**
     * Read from the launching intent and sent with both the price-list request and the order
     * request.
     */
    private String saveGoodsId;
    /**
     * Stays null until the price list loads, so the charge button checks it before showing the
     * dialog.
     */
    private PhoneChage phoneCharge;

    /**
     * Set to the first price on load and replaced on each grid click; its id is sent as subgoodsid
     * when the order is placed.
     */
    private PhoneChage.Price selectPrice;
    /**
     * Holds the latest order, which onPayResult needs in order to match WeChat responses by prepay
     * id.
     */
    private OrderResult mOrderResult;

    /**
     * Only the price-list request is kept, so that onDestroy can destroy it; the order request is
     * not stored.
     */
    private HttpRequest httpRequest;

    /**
     * When there is no logged-in user, only the login screen starts and the goods id is not passed
     * on.
     */
    public static void open(Activity caller, String goodsid) {
        if (App.getInstance().getLoginUser() == null) {
            Intent intent = new Intent(caller, ActivityUsrLogin.class);
            caller.startActivity(intent);
        } else {
            Intent intent = new Intent(caller, ActivityPhoneFee.class);
            intent.putExtra("goodsid", goodsid);
            caller.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // Without a goods id the screen has nothing to load, and the return stops the view lookups
        // and the request from running after finish.
        if (bundle == null ||
                !bundle.containsKey("goodsid")) {
            finish();
            return;
        }

        loadingDialog = new LoadingDialog(this);
        promptDialog = new PromptDialog(this);
        chargeDialog = new PhoneChargeDialog(this);
        // Routes the dialog's close and confirm buttons to onClick(DialogInterface, int).
        chargeDialog.setOnClickListener(this);

        saveGoodsId = bundle.getString("goodsid");

        setContentView(R.layout.activity_phonefee);
        ivReturnBack = (ImageView) findViewById(R.id.ivReturnBack);
        tvTelephone = (TextView) findViewById(R.id.tvTelephone);
        chagerBanner = (SimpleDraweeView) findViewById(R.id.chagerBanner);
        chargeButton = (Button) findViewById(R.id.chargeButton);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // The price options are laid out in three columns.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        final int item_default_space = getResources().getDimensionPixelSize(R.dimen.item_default_space);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Each cell gets half the spacing on its left and on its right, so neighbouring
                // cells end up a full space apart; with 16px this gives 8px per side, a 16px gap
                // and 16px below each row.
                outRect.bottom = item_default_space;
                outRect.left = item_default_space / 2;
                outRect.right = item_default_space / 2;
            }
        });

        ivReturnBack.setOnClickListener(this);
        chagerBanner.setOnClickListener(this);
        chargeButton.setOnClickListener(this);

        final BeanCallback<PhoneChage> callback = new BeanCallback<PhoneChage>() {
            @Override
            public PhoneChage create() {
                return new PhoneChage();
            }

            @Override
            public void onSuccess(PhoneChage data) {
                phoneCharge = data;
                refreshContent();
            }

            @Override
            public void onFailure(@Nullable PhoneChage data) {
                if (data != null) {
                    ToastHelper.show(data.getMessage());
                }
            }
        };

        httpRequest = HttpRequest.newInstance()
                .add("goodsid", saveGoodsId)
                .add("action", "telcharge")
                .getbean(callback, 3);
    }

    @Override
    protected void onDestroy() {
        if (httpRequest != null) {
            httpRequest.destroy();
        }
        super.onDestroy();
    }

    /**
     * Runs after each successful load; it builds a new adapter from the returned prices, and only
     * here is the charge button enabled.
     */
    public void refreshContent() {
        ImageHelper.initImageUri(chagerBanner, phoneCharge.adImage, 1080, 360);
        chargeAdapter = new PhoneChargeAdapter(this, phoneCharge.prices);
        recyclerView.setAdapter(chargeAdapter);

        chargeButton.setEnabled(true);
        tvTelephone.setText(phoneCharge.tel);

        // Passes the user's score and balance so the dialog can offer them as payment sources.
        chargeDialog.setBalance(phoneCharge.score, phoneCharge.balance);

        // With an empty price list selectPrice stays null and the charge button does nothing.
        if (phoneCharge.prices.length > 0) {
            PhoneChage.Price mPrice = phoneCharge.prices[0];
            // The order title joins the phone number, fixed text and the price name, and payprice
            // is the amount the dialog shows.
            chargeDialog.setOrderInfo(phoneCharge.tel + " VIP尊享" + mPrice.name + "话费", mPrice.payprice);
            selectPrice = phoneCharge.prices[0];
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivReturnBack:
                finish();
                break;

            case R.id.chargeButton:
                if (phoneCharge != null && selectPrice != null) {
                    chargeDialog.show();
                }
                break;

            case R.id.chagerBanner:
                MemberInfo info = App.getInstance().getMemberInfo();
                // The banner opens the VIP page only for a known member who is not VIP; with null
                // member info it does nothing.
                if (info != null && !info.isvip) {
                    Intent intent = new Intent(this, ActivityVipOpen.class);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onClickChild(int position, View view) {
        // The position indexes phoneCharge.prices directly, and the grid highlight and dialog text
        // are kept in step with the new selection.
        selectPrice = phoneCharge.prices[position];
        chargeAdapter.setSelected(position);
        chargeDialog.setOrderInfo(phoneCharge.tel + " VIP尊享" + selectPrice.name + "话费", selectPrice.payprice);
    }

    @Override
    public void onClick(DialogInterface dialog, final int which) {
        // The value is compared to a view id: the close icon only dismisses, and any other value
        // counts as confirm and places the order.
        if (which == R.id.ivDialogClose) {
            dialog.dismiss();
        } else {
            // The loading dialog is dismissed in both callbacks, so it closes whether the order
            // succeeds or fails.
            loadingDialog.show();

            BeanCallback<OrderResult> callback = new BeanCallback<OrderResult>() {
                @Override
                public OrderResult create() {
                    return new OrderResult();
                }

                @Override
                public void onSuccess(OrderResult data) {
                    loadingDialog.dismiss();
                    mOrderResult = data;

                    // A non-positive price starts no external payment; the server message is shown
                    // and the dialog closed, but mOrderResult is still stored.
                    if (data.price <= 0) {
                        ToastHelper.show(data.getMessage());
                        chargeDialog.dismiss();
                        return;
                    }

                    // The payment channel is read from the dialog when the response arrives, not
                    // when the request was sent.
                    if (chargeDialog.isWechat()) {
                        callWeiXinPay(data);
                    } else {
                        callAlibabaPay(data);
                    }
                }

                @Override
                public void onFailure(@Nullable OrderResult data) {
                    loadingDialog.dismiss();
                    if (data != null) {
                        ToastHelper.show(data.getMessage());
                    }
                }
            };

            // usescore and usebalance come from the dialog's toggles, so the server works out the
            // remaining payable price.
            HttpRequest.newInstance()
                    .add("goodsid", saveGoodsId)
                    .add("subgoodsid", selectPrice.id)
                    .add("usescore", chargeDialog.isUseHoney())
                    .add("usebalance", chargeDialog.isUseMoney())
                    .add("action", "usersubordersave")
                    .getbean(callback);
        }
    }

    public void callWeiXinPay(OrderResult pay) {
        // The app is registered before sendReq, and every request field is copied unchanged from
        // the server's order result.
        IWXAPI api = WXAPIFactory.createWXAPI(this, null);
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

    public void callAlibabaPay(OrderResult pay) {
        String orderInfo = pay.alipay;
        // payV2 blocks until payment ends, so it runs on its own thread rather than the UI thread.
        new PayThread(orderInfo).start();
    }

    private class PayThread extends Thread {
        private String orderInfo;

        public PayThread(String orderInfo) {
            this.orderInfo = orderInfo;
        }

        @Override
        public void run() {
            PayTask alipay = new PayTask(ActivityPhoneFee.this);
            Map<String, String> result = alipay.payV2(orderInfo, true);
            String resultStatus = result.get("resultStatus");
            // The status string from the result map is parsed into an int and handed to the UI
            // thread, because the prompt dialog is a view.
            final int status = Integer.parseInt(resultStatus);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    onAlipayRes(status);
                }
            };

            runOnUiThread(runnable);
        }
    }

    /**
     * Receives WeChat results through EventBus; any result that arrives before an order, or whose
     * prepayId differs from the current order's, is ignored.
     */
    @Subscribe
    public void onPayResult(PayResp pay) {
        if (mOrderResult == null || !mOrderResult.prepay_id.equals(pay.prepayId)) {
            return;
        }

        // The code treats 0 as success and -2 as cancel; every other code shows the failure
        // message.
        if (pay.errCode == 0) {
            promptDialog.setMessage(R.string.pay_success);

        } else if (pay.errCode == -2) {
            promptDialog.setMessage(R.string.pay_cancled);

        } else {
            promptDialog.setMessage(R.string.pay_failure);
        }

        // Whatever the outcome, dismissing the prompt finishes the activity.
        promptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        promptDialog.show();
    }

    public void onAlipayRes(int status) {
        // Statuses 9000 and 8000 both show success and 6001 shows cancel; any other value,
        // including codes not listed, shows failure before the same finish-on-dismiss prompt.
        if (status == 9000 || status == 8000) {
            promptDialog.setMessage(R.string.pay_success);
        } else if (status == 6001) {
            promptDialog.setMessage(R.string.pay_cancled);
        } else {
            promptDialog.setMessage(R.string.pay_failure);
        }

        promptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        promptDialog.show();
    }
}
