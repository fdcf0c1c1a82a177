/*
 * Drives a single-product checkout screen: it loads the order form for the goods id passed in the
 * intent, shows address, price, quantity, score and balance options, and submits the order.
 * requestForm fills orderIndex, refreshView paints it, and refreshCost asks the server for the
 * unpaid amount on every quantity or checkbox change, holding the calculate flag until an answer
 * arrives. submitOrder validates the form, posts it, and then hands off to Alipay or WeChat
 * payment, or straight to the order details when nothing is left to pay. Payment outcomes arrive
 * through onAlipayRes or the PayResp subscriber, both ending on a dialog that opens the order info
 * screen and closes this one.
 */
package com.eldania.ishop.activity.order;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.Msg;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.activity.addr.ActivityUserAddr;
import com.eldania.ishop.activity.user.ActivityUsrLogin;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.dialog.PromptDialog;
import com.eldania.ishop.dialog.SelectColorDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.OrderIndex;
import com.eldania.ishop.parser.OrderResult;
import com.eldania.ishop.parser.OrderSpend;
import com.eldania.ishop.parser.UsrAddress;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.ScrollLayout;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityOrderForm extends AppBaseActivity implements View.OnClickListener
{
    /**
     * Request code for the address picker; onActivityResult only accepts a result carrying this
     * code.
     */
    public static final int OPTION_ADDRESS = 0x0001;

    private PromptDialog payDialog;
    private PromptDialog errDialog;
    private LoadingDialog loadDialog;
    private SelectColorDialog colorDialog;

    /**
     * Set by a successful order submission; payment callbacks read its orderid and prepay_id, so
     * it stays null until an order exists.
     */
    private OrderResult mOrderResult;
    /**
     * Form data from the server; null until requestForm succeeds, and every handler that reads it
     * assumes that has happened.
     */
    private OrderIndex orderIndex;
    /**
     * Quantity to buy; starts at 1 and the minus button never lowers it below 1.
     */
    private int buyNumber;
    /**
     * Amount still to pay after score and balance, as computed by the server in refreshCost.
     */
    private float payNumber;
    private HttpRequest dataRequest;

    private ImageView returnIcon;

    private FrameLayout acceptView;
    private TextView acceptName;
    private TextView acceptNull;
    private TextView acceptAddr;

    private SimpleDraweeView sourceLogo;
    private TextView textSource;
    private SimpleDraweeView goodsImage;
    private SimpleDraweeView user_level;

    private TextView goodsLable;
    private TextView totalSpend;

    private Button count_left;
    private Button countRight;
    private TextView countLable;
    private TextView user_score;
    private CheckBox checkScore;
    private TextView user_money;
    private CheckBox checkMoney;
    private TextView optionColor;
    private EditText codeNumber;
    private EditText remarkText;

    private RadioGroup radioGroup;

    private TextView needToPay;
    private TextView goodsMoney;
    private TextView spendScore;
    private TextView useBlance;
    private TextView transMoney;
    private Button pay_button;

    private TextView pay_amount;
    private TextView scoreAmount;

    private HttpRequest costRequest;
    /**
     * True while a cost calculation is pending or being retried; submitOrder refuses to run while
     * it is set.
     */
    private boolean calculate;

    private ScrollLayout contentView;
    private FrameLayout footerView;
    private TextView beeLoading;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orderform);
        buyNumber = 1;

        // A missing login user sends the user to the login screen and finishes this activity.
        if (App.getInstance().getLoginUser() == null)
        {
            Intent intent = new Intent(this, ActivityUsrLogin.class);
            startActivity(intent); finish();
        }

        payDialog = new PromptDialog(this);
        errDialog = new PromptDialog(this);
        loadDialog = new LoadingDialog(this);

        StatusBarCompat.translucentStatusBar(this, true);
        StatusBarCompat.fitSystemWithMargin(this, findViewById(R.id.headerView));
        StatusBarCompat.fitSystemWithMargin(this, findViewById(R.id.contentView));

        returnIcon = (ImageView)findViewById(R.id.returnIcon);
        footerView = (FrameLayout)findViewById(R.id.footerView);
        contentView = (ScrollLayout)findViewById(R.id.contentView);

        acceptView = (FrameLayout)findViewById(R.id.acceptView);
        acceptName = (TextView)findViewById(R.id.acceptName);
        acceptNull = (TextView)findViewById(R.id.acceptNull);
        acceptAddr = (TextView)findViewById(R.id.acceptAddr);

        sourceLogo = (SimpleDraweeView)findViewById(R.id.sourceLogo);
        textSource = (TextView)findViewById(R.id.textSource);
        goodsImage = (SimpleDraweeView) findViewById(R.id.goodsImage);
        user_level = (SimpleDraweeView) findViewById(R.id.user_level);
        goodsLable = (TextView)findViewById(R.id.goodsLable);
        totalSpend = (TextView)findViewById(R.id.totalSpend);

        count_left = (Button)findViewById(R.id.count_left);
        countRight = (Button)findViewById(R.id.countRight);
        countLable = (TextView)findViewById(R.id.countLable);
        user_score = (TextView)findViewById(R.id.user_score);
        checkScore = (CheckBox)findViewById(R.id.checkScore);
        user_money = (TextView)findViewById(R.id.user_money);
        checkMoney = (CheckBox)findViewById(R.id.checkMoney);
        optionColor = (TextView)findViewById(R.id.optionColor);
        codeNumber = (EditText)findViewById(R.id.codeNumber);

        remarkText = (EditText)findViewById(R.id.remarkText);
        radioGroup = (RadioGroup)findViewById(R.id.radioGroup);

        needToPay = (TextView)findViewById(R.id.needToPay);
        goodsMoney = (TextView)findViewById(R.id.goodsMoney);
        spendScore = (TextView)findViewById(R.id.spendScore);
        useBlance = (TextView)findViewById(R.id.useBlance);
        transMoney = (TextView)findViewById(R.id.transMoney);
        pay_button = (Button)findViewById(R.id.pay_button);
        pay_amount = (TextView)findViewById(R.id.pay_amount);
        scoreAmount = (TextView)findViewById(R.id.scoreAmount);

        beeLoading = (TextView)findViewById(R.id.beeLoading);

        // Each toggle of the score or balance checkbox asks the server for a fresh total.
        checkScore.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener()
            {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    refreshCost(0);
                }
            }
        );

        checkMoney.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener()
            {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    refreshCost(0);
                }
            }
        );

        returnIcon.setOnClickListener(this);
        acceptView.setOnClickListener(this);
        count_left.setOnClickListener(this);
        countRight.setOnClickListener(this);
        pay_button.setOnClickListener(this);
        optionColor.setOnClickListener(this);

        // The loading text carries an animation as its top compound drawable (index 1 is top),
        // started here and hidden later by refreshView.
        AnimationDrawable drawable = (AnimationDrawable)beeLoading.getCompoundDrawables()[1];
        drawable.start();

        String goodsid = getIntent().getStringExtra("goodsid");
        // The 360 passed here is used as a delay before the form request is sent.
        requestForm(goodsid, 360);
    }

    @Override public void onDestroy()
    {
        // Both network requests are destroyed so their callbacks do not touch this activity after
        // it goes away.
        if (costRequest != null)
            costRequest.destroy();
        if (dataRequest != null)
            dataRequest.destroy();
        super.onDestroy();
    }

    @Override public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.returnIcon:
                finish();
            break;

            // Opens the address list in selection mode; the chosen address comes back in
            // onActivityResult.
            case R.id.acceptView:
            {
                Intent intent = new Intent(this, ActivityUserAddr.class);
                intent.putExtra("optionMode", true);
                startActivityForResult(intent, OPTION_ADDRESS);
            }
            break;

            case R.id.count_left:
            {
                // Guards the lower bound so the quantity stays at least 1.
                if (buyNumber > 1)
                {
                    buyNumber--;
                    refreshCost(0);
                }
            }
            break;

            case R.id.countRight:
                buyNumber++;
                refreshCost(0);
            break;

            case R.id.pay_button:
                submitOrder();
            break;

            case R.id.optionColor:
                showColorDialog();
            break;
        }
    }

    /**
     * Keeps the shown address in sync when an address is edited elsewhere; only an event whose id
     * matches the currently selected address replaces it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserAddress(UsrAddress addr)
    {
        if (orderIndex.address != null)
        {
            if (orderIndex.address.id.equals(addr.id))
            {
                orderIndex.address = addr;
                acceptName.setText(addr.username + " " + addr.tel);
                acceptAddr.setText(addr.province + " " + addr.addr);
                acceptNull.setVisibility(View.GONE);
            }
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The picker returns the chosen UsrAddress as a serializable extra under the key "data";
        // it becomes the order address used by submitOrder.
        if (requestCode == OPTION_ADDRESS && resultCode == Activity.RESULT_OK)
        {
            UsrAddress addr = (UsrAddress)data.getSerializableExtra("data");
            orderIndex.address = addr;
            acceptName.setText(addr.username + " " + addr.tel);
            acceptAddr.setText(addr.province + " " + addr.addr);
            acceptNull.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGlobalMsg(Msg msg)
    {
        // When an address is cleared elsewhere and it is the one selected here, the selection is
        // dropped so submitOrder will ask for a new address.
        if (msg.getType() == Msg.CLEARADDR_ACTION.getType())
        {
            if (orderIndex.address != null && orderIndex.address.id.equals(msg.getStr()))
            {
                orderIndex.address = null;
                acceptName.setText(null);
                acceptAddr.setText(null);
                acceptNull.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles a WeChat payment response; with no threadMode, EventBus calls it on the posting
     * thread. It acts only when the prepayId matches the order just submitted, so responses for
     * other orders are ignored.
     */
    @Subscribe public void onPayResult(PayResp resp)
    {
        if (mOrderResult != null)
        {
            if (mOrderResult.prepay_id.equals(resp.prepayId))
            {
                // Success and user-cancel get their own messages; any other error code is shown as
                // a failure.
                if (resp.errCode == BaseResp.ErrCode.ERR_OK)
                    payDialog.setMessage(R.string.pay_success);
                else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL)
                    payDialog.setMessage(R.string.pay_cancled);
                else
                    payDialog.setMessage(R.string.pay_failure);

                // Dismissing the result dialog always opens the order details for this order and
                // closes the form, whatever the outcome.
                payDialog.setOnDismissListener(
                    new DialogInterface.OnDismissListener()
                    {
                        @Override public void onDismiss(DialogInterface dialog)
                        {
                            ActivityOrderInfo.openOrderInfo(ActivityOrderForm.this, mOrderResult.orderid);
                            finish();
                        }
                    }
                );
                payDialog.show();
            }
        }
    }

    /**
     * Runs the Alipay call on a worker thread, because payV2 blocks until the payment UI returns,
     * then posts the numeric resultStatus back to the UI thread.
     */
    private class PayThread extends Thread
    {
        private String orderInfo;

        public PayThread(String orderInfo)
        {
            this.orderInfo = orderInfo;
        }

        public void run()
        {
            PayTask alipay = new PayTask(ActivityOrderForm.this);
            // The second argument true asks the SDK to show its loading indicator during the call.
            Map<String, String> result = alipay.payV2(orderInfo, true);
            String resultStatus = result.get("resultStatus");
            final int status = Integer.parseInt(resultStatus);

            Runnable action = new Runnable()
            {
                public void run()
                {
                    onAlipayRes(status);

                }
            };
            // Dialogs and views may only be touched on the main thread, so the result handling is
            // posted there.
            runOnUiThread(action);
        }

    }

    /**
     * Maps the Alipay status to a message: 9000 or 8000 show success, 6001 shows cancelled, any
     * other value shows failure; dismissing the dialog then opens the order details and finishes
     * this screen.
     */
    public void onAlipayRes(int status)
    {
        if (status == 9000 || status == 8000)
        {
            payDialog.setMessage(R.string.pay_success);
        }
        else if (status == 6001)
        {
            payDialog.setMessage(R.string.pay_cancled);
        }
        else
        {
            payDialog.setMessage(R.string.pay_failure);
        }

        payDialog.setOnDismissListener(
            new DialogInterface.OnDismissListener()
            {
                @Override public void onDismiss(DialogInterface dialog)
                {
                    ActivityOrderInfo.openOrderInfo(ActivityOrderForm.this, mOrderResult.orderid);
                    finish();
                }
            }
        );
        payDialog.show();
    }

    /**
     * Paints the loaded orderIndex: reveals content and footer, hides the loading view, and fills
     * address, goods, score, balance, colour and virtual-goods rows before starting the first cost
     * calculation.
     */
    public void refreshView()
    {
        contentView.setVisibility(View.VISIBLE);
        footerView.setVisibility(View.VISIBLE);
        beeLoading.setVisibility(View.GONE);

        if (orderIndex.address != null)
        {
            acceptName.setText(orderIndex.address.username+" "+orderIndex.address.tel);
            acceptAddr.setText(orderIndex.address.province+" "+orderIndex.address.addr);
            acceptNull.setVisibility(View.GONE);
        }
        else
        {
            acceptNull.setVisibility(View.VISIBLE);
        }

        DecimalFormat format = new DecimalFormat();
        // The default DecimalFormat follows the locale pattern, so a fee of 10.0 shows as "10元"; a
        // zero fee shows the free-shipping text instead.
        transMoney.setText(orderIndex.transfee > 0 ? format.format(orderIndex.transfee)+"元":"免运费");

        ImageHelper.initImageUri(goodsImage, orderIndex.listimage, 240, 240);
        ImageHelper.initImageUri(user_level, orderIndex.levelpic, 240, 240);
        ImageHelper.initImageUri(sourceLogo, orderIndex.sourcelogo, 60, 60);

        textSource.setText(orderIndex.source);
        goodsLable.setText(orderIndex.title);

        user_score.setText(orderIndex.usrscore + "蜂蜜");
        user_money.setText(format.format(orderIndex.balance) + "元");

        // The score and balance rows are hidden when the user has none to spend, so those options
        // cannot be offered empty.
        ViewGroup viewGroup = (ViewGroup)checkScore.getParent();
        viewGroup.setVisibility(orderIndex.usrscore > 0 ? View.VISIBLE:View.GONE);

        viewGroup = (ViewGroup)checkMoney.getParent();
        viewGroup.setVisibility(orderIndex.balance > 0.0f ? View.VISIBLE:View.GONE);

        // Checking a box here fires its listener, which calls refreshCost; later calls destroy the
        // earlier request, so only the last one counts.
        if (orderIndex.usrscore > 0)
            checkScore.setChecked(true);
        if (orderIndex.balance > 0.0f)
            checkMoney.setChecked(true);

        List<String> colors = orderIndex.colors;
        // With no colours the colour row is hidden and optionColor stays empty, so submitOrder
        // sends no colour; otherwise the first colour is preselected.
        if (colors.isEmpty())
        {
            viewGroup = (ViewGroup)optionColor.getParent();
            viewGroup.setVisibility(View.GONE);
        }
        else
        {
            String color = colors.get(0);
            optionColor.setText(color);
        }

        // Virtual goods need an account number, so its input row is shown and submitOrder then
        // requires it.
        if (orderIndex.isvirtual)
        {
            viewGroup = (ViewGroup)codeNumber.getParent();
            viewGroup.setVisibility(View.VISIBLE);
        }

        refreshCost(0);
    }

    /**
     * Sends the current quantity, prices and score and balance choices to the server calculator
     * and, meanwhile, updates the locally computed labels. Any earlier cost request is destroyed
     * first, and calculate stays true until a success arrives, blocking submission. The delay,
     * when positive, postpones the request.
     */
    public void refreshCost(int delay)
    {
        if (costRequest != null)
            costRequest.destroy();

        calculate = true;
        BeanCallback<OrderSpend> callback = new BeanCallback<OrderSpend>()
        {
            @Override public OrderSpend create()
            {
                return new OrderSpend();
            }

            @Override public void onFailure(@Nullable OrderSpend data)
            {
                // A failure retries after 100 ms and leaves calculate set, so the pay button keeps
                // refusing until a calculation succeeds.
                refreshCost(100);
            }

            @Override public void onSuccess(OrderSpend data)
            {
                calculate = false;
                // The server's unpay figure drives submitOrder: when it is above zero a payment
                // method must be picked.
                payNumber = data.unpay;
                DecimalFormat format = new DecimalFormat("0.00");

                ViewGroup viewGroup = (ViewGroup)radioGroup.getParent();
                // The payment method group only appears when something is left to pay after score
                // and balance.
                viewGroup.setVisibility(payNumber > 0 ? View.VISIBLE:View.GONE);

                needToPay.setText(format.format(payNumber)+"元");
                spendScore.setText(data.scoreused+"滴");
                useBlance.setText(format.format(data.balanceused)+"元");

                if (data.scoreused > 0)
                    scoreAmount.setText("消耗蜂蜜"+data.scoreused+"滴");
                else
                    scoreAmount.setText(null);
            }
        };

        costRequest = HttpRequest.newInstance()
        .add("usescore", checkScore.isChecked())
        .add("usebalance", checkMoney.isChecked())
        .add("score", orderIndex.usrscore)
        .add("balance", orderIndex.balance)
        .add("count", buyNumber)
        .add("saleprice", orderIndex.saleprice)
        .add("transfee", orderIndex.transfee)
        .add("action", "ordercaculator");

        if (delay > 0)
            costRequest.setDelayTime(delay);
        costRequest.getbean(callback);

        DecimalFormat format = new DecimalFormat("0.00");
        countLable.setText(""+buyNumber);

        int darkColor = Color.parseColor("#333333");
        int lightColor = Color.parseColor("#fe2e43");
        // The local total is price times quantity plus one shipping fee, before any score or
        // balance; for example 12.5 × 3 + 10 gives "总计：47.50元".
        float gmoney = orderIndex.saleprice*buyNumber;
        float money = gmoney+orderIndex.transfee;
        String moneyStr = format.format(orderIndex.saleprice);
        int gscore = orderIndex.scorepay*1;
        // Builds a label such as "¥12.50或300蜂蜜" showing the price alongside its score price, with
        // spans highlighting both.
        String scoreStr = String.format("¥%s或%d蜂蜜", moneyStr, orderIndex.scorepay);
        SpannableString span = new SpannableString(scoreStr);
        // The end moneyStr.length()+1 covers the currency sign plus the price, e.g. 0 to 6 for
        // "¥12.50", coloured and bold.
        span.setSpan(new ForegroundColorSpan(lightColor), 0, moneyStr.length()+1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        span.setSpan(new StyleSpan(Typeface.BOLD), 0, moneyStr.length()+1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // Since gscore equals scorepay, glen matches the printed number; with "或" at 6 and glen 3
        // the span runs from 7 to 12, covering "300" plus the two characters after it.
        int offsite = scoreStr.indexOf("或");
        int glen = String.valueOf(gscore).length();
        span.setSpan(new ForegroundColorSpan(lightColor), offsite+1, offsite+3+glen, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        totalSpend.setText(span);
        goodsMoney.setText(format.format(gmoney)+"元");
        pay_amount.setText("总计："+format.format(money)+"元");
    }

    /**
     * Loads the order form for goodsid and, on success, stores it in orderIndex and calls
     * refreshView. Nothing is sent when no user is logged in.
     */
    public void requestForm(final String goodsid, int delay)
    {
        LoginUser usr = App.getInstance().getLoginUser();
        if (usr != null)
        {
            BeanCallback<OrderIndex> callback = new BeanCallback<OrderIndex>()
            {
                @Override public OrderIndex create()
                {
                    return new OrderIndex();
                }

                @Override public void onFailure(@Nullable OrderIndex data)
                {
                    // Network failures retry after 500 ms without limit; an expired token or any
                    // other failure stops and shows an error dialog instead.
                    if (data.netFailure())
                    {
                        requestForm(goodsid, 500);
                    }
                    else if (data.tokenExpire())
                    {
                        errDialog.setMessage(R.string.login_expired);
                        errDialog.show();
                    }
                    else
                    {
                        errDialog.setMessage("应用程序异常");
                        errDialog.show();
                    }
                }

                @Override public void onSuccess(OrderIndex data)
                {
                    orderIndex = data;
                    refreshView();
                }
            };

            dataRequest = HttpRequest.newInstance()
            .add("goodsid", goodsid)
            .add("action", "usersuborder");

            if (delay > 0)
                dataRequest.setDelayTime(delay);
            dataRequest.getbean(callback);
        }
    }

    /**
     * Validates in order: a pending cost calculation, a missing payment method when money is still
     * owed, a missing address, then an empty account number for virtual goods; the first failing
     * check shows its message and nothing is sent.
     */
    public void submitOrder()
    {
        if (calculate)
        {
            errDialog.setMessage("请稍后,正在计算支付金额");
            errDialog.show();
        }
        else
        {
            int id = radioGroup.getCheckedRadioButtonId();
            // A checked radio button id is positive; with none checked and nothing owed, the order
            // is still allowed.
            if (payNumber > 0 && id <= 0)
            {
                errDialog.setMessage("蜂蜜和余额不足,请选择支付方式");
                errDialog.show();
            }
            else if (orderIndex.address == null)
            {
                errDialog.setMessage("为保证及时收货,请填写收货地址");
                errDialog.show();
            }
            else
            {
                String code = codeNumber.getText().toString().trim();
                if (orderIndex.isvirtual && TextUtils.isEmpty(code))
                {
                    errDialog.setMessage("请填写充值号码");
                    errDialog.show();
                }
                else
                {
                    String color = optionColor.getText().toString().trim();
                    loadDialog.show();
                    String remark = remarkText.getText().toString().trim();
                    // Any id other than the WeChat button, including none checked, sends the
                    // Alipay label as the pay type.
                    String payType = (id == R.id.radioWechat) ? "微信":"支付宝";
                    BeanCallback<OrderResult> callback = new BeanCallback<OrderResult>()
                    {
                        @Override public OrderResult create()
                        {
                            return new OrderResult();
                        }

                        @Override public void onFailure(@Nullable OrderResult data)
                        {
                            loadDialog.dismiss();
                            if (data.netFailure())
                                errDialog.setMessage(R.string.network_error);
                            else if (data.tokenExpire())
                                errDialog.setMessage(R.string.login_expired);
                            else
                                errDialog.setMessage(data.getMessage());
                            errDialog.show();
                        }

                        @Override public void onSuccess(OrderResult data)
                        {
                            loadDialog.dismiss();
                            mOrderResult = data;
                            // The response decides the next step: a price of zero or less shows
                            // the server message and opens the order, an empty alipay string means
                            // WeChat payment, otherwise the Alipay order string is used.
                            if (data.price <= 0.0f)
                            {
                                payDialog.setMessage(data.getMessage());
                                payDialog.setOnDismissListener(
                                    new DialogInterface.OnDismissListener()
                                    {
                                        @Override public void onDismiss(DialogInterface dialog)
                                        {
                                            ActivityOrderInfo.openOrderInfo(ActivityOrderForm.this, mOrderResult.orderid);
                                            finish();
                                        }
                                    }
                                );
                                payDialog.show();
                            }
                            else if (TextUtils.isEmpty(data.alipay))
                            {
                                callWeiXinPay(data);
                            }
                            else
                            {
                                callAlibabaPay(data);
                            }
                        }
                    };

                    // Quantity goes as a string here while refreshCost sends it as a number; the
                    // address id comes from the selection checked above.
                    final HttpRequest request = HttpRequest.newInstance()
                    .add("goodsid", orderIndex.goodsId)
                    .add("count", ""+buyNumber)
                    .add("usescore", checkScore.isChecked())
                    .add("usebalance", checkMoney.isChecked())
                    .add("addrid", orderIndex.address.id)
                    .add("paytype", payType)
                    .add("remark", remark)
                    .add("action", "usersubordersave");

                    // Colour and account number are only added when present, so plain goods
                    // without colour options send neither.
                    if (!TextUtils.isEmpty(color))
                        request.add("color", color);

                    if (orderIndex.isvirtual)
                        request.add("accountno", code);
                    request.getbean(callback);
                }
            }
        }
    }

    /**
     * Starts the Alipay flow with the order string from the server; the result comes back through
     * PayThread to onAlipayRes.
     */
    public void callAlibabaPay(OrderResult result)
    {
        String orderInfo = result.alipay;
        Thread payThread = new PayThread(orderInfo);
        payThread.start();
    }

    /**
     * Copies the server-provided payment fields into a WeChat PayReq and sends it; the outcome
     * returns as a PayResp that onPayResult matches by prepayId.
     */
    public void callWeiXinPay(OrderResult result)
    {
        IWXAPI api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp("WECHAT_APP_ID");

        final PayReq req = new PayReq();
        req.appId = result.appid;
        req.partnerId = result.mch_id;
        req.prepayId = result.prepay_id;
        req.packageValue = result.packageValue;
        req.nonceStr = result.nonce_str;
        req.timeStamp = result.timeStamp;
        req.sign = result.sign;
        api.sendReq(req);
    }

    /**
     * Creates the colour picker once, bound to the colour list present at first opening, and
     * reuses it afterwards; a picked colour is written to optionColor, which submitOrder reads.
     */
    public void showColorDialog()
    {
        if (colorDialog == null)
        {
            colorDialog = new SelectColorDialog(this);
            colorDialog.setOnColorListener(
                new SelectColorDialog.OnColorListener()
                {
                    @Override public void onColorPicked(String color)
                    {
                        optionColor.setText(color);
                    }
                }
            );
            colorDialog.setColorList(orderIndex.colors);
            colorDialog.setCanceledOnTouchOutside(true);
        }

        colorDialog.show();
    }
}
