/*
 * Dialog that converts an account balance into score points. The caller fills the balance line and
 * remark through setBalance and setScoreRemark. While the user types an amount, a text watcher
 * previews the points at ten per unit. The finish button runs requestSwitch, which validates the
 * amount and sends a balancetoscore request. On success it posts Msg.BALANCE_CHANGED on the
 * EventBus before closing. A LoadingDialog covers the request and is dismissed on both outcomes.
 */
package com.eldania.ishop.dialog;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.eldania.ishop.App;
import com.eldania.ishop.Msg;
import com.eldania.ishop.R;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.simple.DefaultTextWatcher;

import org.greenrobot.eventbus.EventBus;

public class SwitchScoreDialog extends BaseWrapDialog {
    private LoadingDialog loadDialog;
    private TextView textBalance;
    private EditText numberEdit;
    private TextView promptText;
    private TextView scoreRemark;
    private Button finishBttn;

    public SwitchScoreDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    public SwitchScoreDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        loadDialog = new LoadingDialog(context);
        setContentView(R.layout.dialog_switchscore);
        textBalance = (TextView) findViewById(R.id.textBalance);
        numberEdit = (EditText) findViewById(R.id.numberEdit);
        promptText = (TextView) findViewById(R.id.promptText);
        scoreRemark = (TextView) findViewById(R.id.scoreRemark);
        finishBttn = (Button) findViewById(R.id.finishBttn);
        numberEdit.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String text = s.toString().trim();
                    // Any text that Float.parseFloat rejects, including empty text, lands in the
                    // catch below and clears the preview.
                    float value = Float.parseFloat(text);
                    // Ten points per unit, truncated toward zero: "2.5" gives 25, "0.15" gives 1,
                    // and a negative amount gives a negative score.
                    int score = (int) (value * 10);
                    int color = Color.parseColor("#fe0404");
                    text = "您将获得"+score+"蜂蜜";
                    SpannableString spannable = new SpannableString(text);
                    // Colours just the number. The prefix is four characters and the suffix two,
                    // so for "2.5" the text "您将获得25蜂蜜" has length 8 and the span covers indexes 4
                    // to 6, the digits "25".
                    spannable.setSpan(new ForegroundColorSpan(color), 4, text.length()-2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    promptText.setText(spannable);
                }catch (Exception ex){
                    promptText.setText(null);
                }
            }
        });
        finishBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSwitch();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Clears earlier input on each show. Clearing the field also fires the watcher, whose
        // parse fails and blanks the preview; the explicit reset below repeats that.
        numberEdit.setText(null);
        promptText.setText(null);
    }

    public void setBalance(String balance){
        String text = "可兑换金额"+balance+"元";
        int color = Color.parseColor("#fe0404");
        SpannableString spannable = new SpannableString(text);
        // Same colouring rule with five prefix characters and one suffix character. A balance of
        // "12.5" yields a text of length 10 and a span over indexes 5 to 9, covering just the
        // amount.
        spannable.setSpan(new ForegroundColorSpan(color), 5, text.length()-1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        textBalance.setText(spannable);
    }

    public void setScoreRemark(String text){
        scoreRemark.setText(text);
    }

    protected void requestSwitch(){
        String input = numberEdit.getText().toString().trim();
        float price = 0;
        // A parse failure leaves price at 0. Empty input is still caught first by the empty check;
        // other non-numeric text passes that check and is then rejected by the under-1 check.
        try{
            price = Float.parseFloat(input);
        }catch (Exception ignore){}
        if(TextUtils.isEmpty(input)){
            ToastHelper.show("金额不能为空");
            return;
        }
        if(price < 1){
            ToastHelper.show("金额不能小于1元");
            return;
        }
        loadDialog.show();

        App.getInstance().getLoginUser();
        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            @Override
            public void onFailure(@Nullable IndexParser data) {
                if(data != null){
                    ToastHelper.show(data.getMessage());
                }
                loadDialog.dismiss();
            }

            @Override
            public void onSuccess(IndexParser data) {
                // Posted only on success, before the toast and both dismissals.
                EventBus.getDefault().post(Msg.BALANCE_CHANGED);
                ToastHelper.show(data.getMessage());
                loadDialog.dismiss();
                dismiss();
            }
        };
        HttpRequest.newInstance()
        .add("price", price)
        .add("action","balancetoscore")
        .getbean(callback);
    }
}
