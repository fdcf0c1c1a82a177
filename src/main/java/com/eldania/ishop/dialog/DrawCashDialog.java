/*
 * Cash-withdrawal dialog. setCashInfo fills the amount field with the full balance and shows the
 * account details. Typing in the amount field recomputes the service fee from the server-provided
 * rate. On confirm, the amount is truncated to two decimals and checked against the balance. It is
 * then posted to the server while a loading dialog blocks input, and the dialog closes only on
 * success; validation and server errors appear in a separate prompt dialog.
 */
package com.eldania.ishop.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.GetCashParser;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.simple.DefaultTextWatcher;

public class DrawCashDialog extends BaseWrapDialog implements View.OnClickListener {

    private Button cancleBttn;
    private EditText textNumber;
    private TextView handleCount;
    private TextView serviceFee;
    private TextView promptText;
    private TextView receiveType;
    private TextView receiveName;
    private TextView accountText;
    private Button finishBttn;

    /**
     * Must be set through setCashInfo before the user types or confirms, because both the fee
     * watcher and requestCash read its rate and balance.
     */
    private GetCashParser cashInfo;

    private PromptDialog alertDialog;
    private LoadingDialog loadDialog;

    /**
     * The theme constructor builds the views first; the cancel listener and cancelable flag are
     * then applied on top of it.
     */
    protected DrawCashDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        this(context, R.style.index_dialog);
        setOnCancelListener(cancelListener);
        setCancelable(cancelable);
    }

    public DrawCashDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    public DrawCashDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        // Both helper dialogs are created once and reused for every validation message and
        // request.
        loadDialog = new LoadingDialog(context);
        alertDialog = new PromptDialog(context);

        setContentView(R.layout.dialog_drawcash);

        cancleBttn = (Button) findViewById(R.id.cancleBttn);
        textNumber = (EditText) findViewById(R.id.textNumber);
        handleCount = (TextView) findViewById(R.id.handleCount);
        serviceFee = (TextView) findViewById(R.id.serviceFee);
        promptText = (TextView) findViewById(R.id.promptText);
        receiveType = (TextView) findViewById(R.id.receiveType);
        receiveName = (TextView) findViewById(R.id.receiveName);
        accountText = (TextView) findViewById(R.id.accountText);
        finishBttn = (Button) findViewById(R.id.finishBttn);

        // Fires on every edit, including the programmatic setText in setCashInfo.
        textNumber.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Non-numeric or empty text makes parseFloat throw, and the catch leaves the fee
                // label unchanged.
                try {
                    String str = s.toString().trim();
                    float num = Float.parseFloat(str);
                    float fee = num * cashInfo.cashrate;

                    // Truncates rather than rounds to cents: amount 123.456 at rate 0.01 gives fee
                    // 1.23456, then (int)123.456 becomes 123, which shows as 1.23元.
                    int point = (int) (100 * fee);
                    fee = (float) point / (float) 100;

                    serviceFee.setText(fee + "元");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        cancleBttn.setOnClickListener(this);
        finishBttn.setOnClickListener(this);
    }

    public DrawCashDialog setCashInfo(GetCashParser cashInfo) {
        // The field is assigned before textNumber.setText, because setText triggers the watcher,
        // which reads cashRate from this object.
        this.cashInfo = cashInfo;

        String str = "" + cashInfo.balance;
        textNumber.setText(str);
        // Puts the cursor at the end of the prefilled balance so the user can edit from the right.
        textNumber.setSelection(str.length());

        handleCount.setText(cashInfo.cashcount + "次");
        promptText.setText(cashInfo.tip);
        receiveType.setText(cashInfo.accountype);
        receiveName.setText(cashInfo.username);
        accountText.setText(cashInfo.accountno);

        return this;
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.cancleBttn) {
            dismiss();

        } else if (vid == R.id.finishBttn) {
            // Nothing is dismissed here; the dialog stays open until the request succeeds or the
            // user cancels.
            requestCash();

        }
    }

    protected void requestCash() {
        String str = textNumber.getText().toString().trim();
        if (TextUtils.isEmpty(str)) {
            alertDialog.setMessage("请输入提现金额");
            alertDialog.show();

        } else {
            float num;
            try {
                num = Float.parseFloat(str);

                // Drops everything past two decimals, so "12.349" becomes 12.34, and "0.004"
                // becomes 0 and is then rejected as not positive.
                int point = (int) (100 * num);
                num = (float) point / (float) 100;

            } catch (Exception e1) {
                // Unparseable text falls back to 0, which the lower-bound check below rejects.
                num = 0;
            }

            // The amount must be positive and no more than the balance.
            if (num <= 0) {
                alertDialog.setMessage("请输入提现金额");
                alertDialog.show();

            } else if (num > cashInfo.balance) {
                alertDialog.setMessage("您的余额不足");
                alertDialog.show();

            } else {
                // The non-cancelable loading dialog is shown before the request and dismissed in
                // both callbacks, which blocks double submission while the request is pending.
                loadDialog.show();
                final float price = num;

                BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {

                    @Override
                    public IndexParser create() {
                        return new IndexParser();
                    }

                    @Override
                    public void onFailure(@Nullable IndexParser data) {
                        loadDialog.dismiss();
                        alertDialog.setMessage(data.getMessage());
                        alertDialog.show();
                    }

                    @Override
                    public void onSuccess(IndexParser data) {
                        // On success the server's message is toasted and both the loading dialog
                        // and this dialog close.
                        ToastHelper.show(data.getMessage());
                        loadDialog.dismiss();
                        dismiss();
                    }

                };

                App.getInstance().getLoginUser();
                // The truncated amount is sent under "price" with the action "getcachsave", and
                // the callback builds an IndexParser to read the reply.
                HttpRequest.newInstance().add("price", price).add("action", "getcachsave").getbean(callback);
            }
        }
    }

}
