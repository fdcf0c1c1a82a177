/*
 * Content-sized dialog showing a label and a money amount, set through chained setters. Tapping
 * the learn-more view opens the VIP purchase screen with the constructor's context, then cancels
 * the dialog.
 */
package com.eldania.ishop.dialog;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.activity.vip.ActivityVipOpen;

public class DialogTasteReturn extends BaseWrapDialog {

    private TextView tvMsgLable;
    private TextView tvMsgMoney;

    public DialogTasteReturn(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    public DialogTasteReturn(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_taste_return);

        tvMsgLable = (TextView) findViewById(R.id.tvMsgLable);
        tvMsgMoney = (TextView) findViewById(R.id.tvMsgMoney);

        findViewById(R.id.ivLearnMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is started from the dialog's context; the dialog is cancelled only
                // after the start call returns, so it does not linger behind the new screen.
                Intent intent = new Intent(context, ActivityVipOpen.class);
                context.startActivity(intent);
                cancel();
            }
        });
    }

    public DialogTasteReturn setLable(String lable) {
        tvMsgLable.setText(lable);
        return this;
    }

    public DialogTasteReturn setMoney(String money) {
        // Appends the 元 unit, so the caller passes only the numeric text.
        tvMsgMoney.setText(money + "元");
        return this;
    }

}
