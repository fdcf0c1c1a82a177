/*
 * Content-sized dialog that shows a label and a money amount. Both are set through chained setters
 * after construction, and tapping the learn-more view only cancels the dialog.
 */
package com.eldania.ishop.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.eldania.ishop.R;

public class DialogMoneyReturn extends BaseWrapDialog {

    private Context uiContext;
    private TextView tvMsgLable;
    private TextView tvMsgMoney;

    public DialogMoneyReturn(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    public DialogMoneyReturn(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        uiContext = context;
        setContentView(R.layout.dialog_money_return);

        tvMsgLable = (TextView) findViewById(R.id.tvMsgLable);
        tvMsgMoney = (TextView) findViewById(R.id.tvMsgMoney);

        // cancel() rather than dismiss() is used, so any OnCancelListener the caller registered
        // fires.
        findViewById(R.id.ivLearnMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    public DialogMoneyReturn setLable(String lable) {
        tvMsgLable.setText(lable);
        return this;
    }

    public DialogMoneyReturn setMoney(String money) {
        // The unit 元 is appended, so pass only the number; for example "5.00" shows as "5.00元".
        tvMsgMoney.setText(money + "元");
        return this;
    }

}
