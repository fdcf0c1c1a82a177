/*
 * Lets the user enter or pick a recharge amount, asks the server for an order and pays it through
 * Alipay or WeChat Pay, then shows the outcome. callPayment checks the amount and sends it with
 * the chosen pay type; the response picks the channel, since a non-empty alipay field goes to
 * Alipay and otherwise the WeChat fields are used. Alipay results come from a background PayThread
 * and are posted to the UI thread, and WeChat results arrive as PayResp events, which is why the
 * dialog registers with EventBus in show and unregisters in dismiss and cancel. Both result paths
 * show payDialog, whose dismissal closes this dialog, and post BALANCE_CHANGED after a delay.
 */
package com.eldania.ishop.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.eldania.ishop.App;
import com.eldania.ishop.Msg;
import com.eldania.ishop.R;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.RechargePay;
import com.eldania.ishop.parser.SystemBoot;
import com.eldania.ishop.simple.DefaultTextWatcher;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.math.BigDecimal;
import java.util.Map;

public class RechargeDialog extends BaseWrapDialog implements View.OnClickListener {

    /**
     * payDialog shows the payment outcome; loadDialog stays up from the order request until the
     * request fails or dismissDelayed runs.
     */
    private PromptDialog payDialog;
    private LoadingDialog loadDialog;

    private Button cancleBttn;
    private EditText numberEdit;
    private Button aliPayment;
    private Button weiPayment;
    private RecyclerView recyclerView;

    private Activity mActivity;
    /**
     * Last order returned by the server; onPayResult compares its prepay_id to ignore WeChat
     * results for other orders.
     */
    private RechargePay rechargePay;

    protected RechargeDialog(@NonNull Activity activity, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        this(activity, R.style.index_dialog);
        setOnCancelListener(cancelListener);
        setCancelable(cancelable);
    }

    public RechargeDialog(@NonNull Activity activity) {
        this(activity, R.style.index_dialog);
    }

    public RechargeDialog(@NonNull Activity activity, int themeResId) {
        super(activity, themeResId);

        mActivity = activity;

        payDialog = new PromptDialog(activity);
        loadDialog = new LoadingDialog(activity);

        setContentView(R.layout.dialog_recharge);
        cancleBttn = (Button) findViewById(R.id.cancleBttn);
        numberEdit = (EditText) findViewById(R.id.numberEdit);
        aliPayment = (Button) findViewById(R.id.aliPayment);
        weiPayment = (Button) findViewById(R.id.weiPayment);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        GridLayoutManager lm = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(lm);

        // Truncates the typed amount to two decimal places. Example: "12.345" becomes 1234
        // hundredths, so 12.34, which differs from 12.345, and the text is replaced with "12.34".
        // The replacement fires this watcher again, but the values then match and it stops. Text
        // that does not parse is left as typed.
        numberEdit.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String s1 = s.toString().trim();
                try {
                    float value = Float.parseFloat(s1);
                    int number = (int) new BigDecimal(s1).movePointRight(2).doubleValue();
                    float format = number / 100f;
                    if (value != format) {
                        String text = String.valueOf(format);
                        numberEdit.setText(text);
                        numberEdit.setSelection(text.length());
                    }
                } catch (Exception e) {
                }
            }
        });

        cancleBttn.setOnClickListener(this);
        aliPayment.setOnClickListener(this);
        weiPayment.setOnClickListener(this);

        SystemBoot systemBoot = App.getInstance().getSystemBoot();
        if (systemBoot != null) {
            PriceAdapter adapter = new PriceAdapter(systemBoot.priceArray);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Writes the amount in Float's string form, so 5 appears as "5.0".
     */
    public void setDefaultPrice(float price) {
        numberEdit.setText(price + "");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancleBttn: {
                dismiss();
                break;
            }
            case R.id.aliPayment: {
                callPayment("支付宝");
                break;
            }
            case R.id.weiPayment: {
                callPayment("微信");
                break;
            }
        }
    }

    /**
     * Runs on the UI thread with the Alipay resultStatus: 9000 and 8000 show the success message,
     * 6001 the cancelled message, and any other code the failure message.
     */
    public void onAlipayRes(int status) {
        switch (status) {
            case 9000:
            case 8000:
                payDialog.setMessage(R.string.pay_success);
                break;
            case 6001:
                payDialog.setMessage(R.string.pay_cancled);
                break;
            default:
                payDialog.setMessage(R.string.pay_failure);
                break;
        }

        payDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                RechargeDialog.this.dismiss();
            }
        });
        payDialog.show();
        dismissDelayed();
    }

    /**
     * Delivered by EventBus only while this dialog is registered; errCode 0 shows success, -2
     * cancelled, anything else failure.
     */
    @Subscribe
    public void onPayResult(PayResp pay) {
        // Ignores results that arrive before any order exists here or that carry a different
        // prepay id.
        if (rechargePay == null || !rechargePay.prepay_id.equals(pay.prepayId)) {
            return;
        }
        if (pay.errCode == 0) {
            payDialog.setMessage(R.string.pay_success);
        } else if (pay.errCode == -2) {
            payDialog.setMessage(R.string.pay_cancled);
        } else {
            payDialog.setMessage(R.string.pay_failure);
        }

        payDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                RechargeDialog.this.dismiss();
            }
        });
        payDialog.show();
        dismissDelayed();
    }

    @Override
    public void show() {
        super.show();
        EventBus.getDefault().register(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void cancel() {
        super.cancel();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Checks the input, then requests an order. Empty text, text that does not parse, or an amount
     * below 1 after truncation to hundredths is refused with a toast; for example "0.999" becomes
     * 99 hundredths, so 0.99, and is refused. paytype is sent as the channel label.
     */
    protected void callPayment(String paytype) {
        String input = numberEdit.getText().toString().trim();
        if (TextUtils.isEmpty(input)) {
            ToastHelper.show("请输入或选择充值金额");
            return;
        }

        float parseFloat = 0;
        try {
            parseFloat = Float.parseFloat(input);
        } catch (Exception e) {
            ToastHelper.show("输入的金额不正确");
            return;
        }

        int value = (int) new BigDecimal(input).movePointRight(2).doubleValue();
        float price = value / 100f;

        if (price < 1) {
            ToastHelper.show("充值金额不能低于1元");
            return;
        }

        loadDialog.show();
        App.getInstance().getLoginUser();
        // On failure the server message, if any, is shown and the loading dialog closed; on
        // success the order is stored in rechargePay and routed by whether its alipay field is
        // empty.
        BeanCallback<RechargePay> callback = new BeanCallback<RechargePay>() {
            @Override
            public RechargePay create() {
                return new RechargePay();
            }

            @Override
            public void onFailure(@Nullable RechargePay data) {
                if (data != null) {
                    ToastHelper.show(data.getMessage());
                }
                loadDialog.dismiss();
            }

            @Override
            public void onSuccess(RechargePay data) {
                rechargePay = data;
                if (TextUtils.isEmpty(data.alipay)) {
                    callWeiPayment(data);
                } else {
                    callAliPayment(data);
                }
            }
        };

        HttpRequest.newInstance()
                .add("price", price)
                .add("paytype", paytype)
                .add("action", "chargesave")
                .getbean(callback);
    }

    /**
     * pay.alipay is the order string handed to the Alipay SDK.
     */
    protected void callAliPayment(RechargePay pay) {
        String orderInfo = pay.alipay;
        new PayThread(orderInfo).start();
    }

    /**
     * Copies the server's signed order fields one to one into a PayReq and sends it to WeChat;
     * onPayResult handles a PayResp with this prepay id if one is posted on EventBus.
     */
    protected void callWeiPayment(RechargePay pay) {
        IWXAPI api = WXAPIFactory.createWXAPI(mActivity, null);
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
     * payV2 blocks until the Alipay flow finishes, so it runs on this thread; the parsed
     * resultStatus is then posted through numberEdit to the UI thread for onAlipayRes.
     */
    private class PayThread extends Thread {
        private String orderInfo;

        public PayThread(String orderInfo) {
            this.orderInfo = orderInfo;
        }

        @Override
        public void run() {
            PayTask alipay = new PayTask(mActivity);
            // 调用支付接口，获取支付结果
            Map<String, String> result = alipay.payV2(orderInfo, true);
            String resultStatus = result.get("resultStatus");
            final int status = Integer.parseInt(resultStatus);
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    onAlipayRes(status);
                }
            };
            numberEdit.post(action);
        }
    }

    /**
     * After 1500 ms, on the UI thread, announces a balance change on EventBus and hides the
     * loading dialog, whatever the payment outcome was.
     */
    protected void dismissDelayed() {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(Msg.BALANCE_CHANGED);
                loadDialog.dismiss();
            }
        };
        numberEdit.postDelayed(action, 1500);
    }

    /**
     * Grid of preset whole amounts from SystemBoot.priceArray; tapping one writes it into the
     * amount field with the cursor at the end, which also runs the amount watcher.
     */
    private class PriceAdapter extends RecyclerView.Adapter<PriceHolder> {
        private int[] array;

        public PriceAdapter(int[] array) {
            this.array = array;
        }

        @Override
        public PriceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rechargeprice, parent, false);
            return new PriceHolder(itemView);
        }

        @Override
        public void onBindViewHolder(PriceHolder holder, int position) {
            final int price = array[position];
            holder.lable.setText(price + "元");
            holder.lable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    numberEdit.setText(price + "");
                    numberEdit.setSelection(numberEdit.getText().length());
                }
            });
        }

        @Override
        public long getItemId(int position) {
            return 0L;
        }

        @Override
        public int getItemCount() {
            return array.length;
        }
    }


    static class PriceHolder extends RecyclerView.ViewHolder {

        final TextView lable;

        public PriceHolder(View itemView) {
            super(itemView);
            lable = (TextView) itemView.findViewById(R.id.lable);
        }
    }
}
