/*
 * A payment dialog for a phone charge order that opens at the bottom of the screen. The
 * constructor inflates the layout, caches the views, and sends clicks on both the close and charge
 * buttons to one DialogInterface.OnClickListener, passing the clicked view's id as `which`.
 * Callers fill the dialog with setOrderInfo and setBalance. When the charge click arrives, they
 * read the user's choices back through the four boolean getters. The listener can be set at any
 * time after construction, because each click reads the field only when it happens.
 */
package com.eldania.ishop.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.widget.StackerLayout;

public class PhoneChargeDialog extends BaseWrapDialog {
    /**
     * These public copies of the view ids let a listener compare its `which` argument against them
     * to tell a charge click from a close click.
     */
    public static final int chargeButton = R.id.chargeButton;
    public static final int ivDialogClose = R.id.ivDialogClose;
    /**
     * Receives both button clicks. While it is null, clicks do nothing and the dialog stays open.
     */
    private DialogInterface.OnClickListener clickListener;

    private StackerLayout slMoneyView;
    private TextView tvUserMoney;
    private CheckBox cbUserMoney;

    private RadioButton radioWechat;
    private RadioButton radioAlipay;

    private StackerLayout slHoneyView;
    private TextView tvUserHoney;
    private CheckBox cbUserHoney;

    private TextView tvLablePrice;
    private TextView tvOrderInfo;

    public PhoneChargeDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    public PhoneChargeDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);

        setGravityBottom();

        setContentView(R.layout.dialog_phonecharge);

        tvLablePrice = (TextView) findViewById(R.id.tvLablePrice);
        tvOrderInfo = (TextView) findViewById(R.id.tvOrderInfo);

        slHoneyView = (StackerLayout) findViewById(R.id.slHoneyView);
        slMoneyView = (StackerLayout) findViewById(R.id.slMoneyView);
        tvUserHoney = (TextView) findViewById(R.id.tvUserHoney);
        tvUserMoney = (TextView) findViewById(R.id.tvUserMoney);
        cbUserHoney = (CheckBox) findViewById(R.id.cbUserHoney);
        cbUserMoney = (CheckBox) findViewById(R.id.cbUserMoney);

        radioAlipay = (RadioButton) findViewById(R.id.radioAlipay);
        radioWechat = (RadioButton) findViewById(R.id.radioWechat);

        // Neither handler dismisses the dialog, so closing it, even from the close icon, is the
        // listener's job.
        findViewById(R.id.ivDialogClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(PhoneChargeDialog.this, v.getId());
                }
            }
        });
        findViewById(R.id.chargeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(PhoneChargeDialog.this, v.getId());
                }
            }
        });
    }

    public void setOnClickListener(DialogInterface.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOrderInfo(String text, String payprice) {
        tvOrderInfo.setText(text);
        tvLablePrice.setText(payprice);
    }

    /**
     * These getters read live widget state, so they return the user's choice only as it is at the
     * moment of the call, normally inside the charge click.
     */
    public boolean isUseHoney() {
        return cbUserHoney.isChecked();
    }

    public boolean isUseMoney() {
        return cbUserMoney.isChecked();
    }

    public boolean isAlipay() {
        return radioAlipay.isChecked();
    }

    public boolean isWechat() {
        return radioWechat.isChecked();
    }

    /**
     * Rows are only ever made visible here and never hidden. A zero or negative amount leaves its
     * row as the layout defines it, and a row shown by an earlier call stays shown. For example,
     * setBalance(0, 12.5f) reveals only the money row and sets the texts "0蜜" and "12.5".
     */
    public void setBalance(int honey, float money) {
        if (honey > 0) {
            slHoneyView.setVisibility(View.VISIBLE);
        }
        if (money > 0) {
            slMoneyView.setVisibility(View.VISIBLE);
        }
        tvUserHoney.setText(honey + "蜜");
        // String concatenation uses Float.toString, so 10f shows as "10.0" rather than "10".
        tvUserMoney.setText("" + money);
    }
}
