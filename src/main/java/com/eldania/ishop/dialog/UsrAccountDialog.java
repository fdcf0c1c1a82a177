/*
 * Dialog for editing the user's payout account. The caller chains setAccountType and setListener
 * before show. show clears the field and, through a Timer, toggles the soft keyboard shortly after
 * the dialog appears. Saving sends a userinfosave request with the account and its type. On
 * success the dialog closes and reports both values to the listener.
 */
package com.eldania.ishop.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;

import java.util.Timer;
import java.util.TimerTask;

public class UsrAccountDialog extends BaseWrapDialog {
    private LoadingDialog loadDialog;
    private EditText editText;
    private Button saveBttn;
    /**
     * Created eagerly, cancelled and nulled in dismiss, then rebuilt in show, because a cancelled
     * java.util.Timer rejects further schedule calls.
     */
    private Timer inputTimer = new Timer();
    private String accountype;
    /**
     * Optional: when it is null, success is simply not reported.
     */
    private UsrAccountDialog.OnListener listener;

    public UsrAccountDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    public UsrAccountDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        loadDialog = new LoadingDialog(context);
        setContentView(R.layout.dialog_usraccount);
        editText = (EditText) findViewById(R.id.editText);
        saveBttn = (Button) findViewById(R.id.saveBttn);
        saveBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest();
            }
        });
    }

    /**
     * type must be non-null because equals is called on it. Any value other than the first literal
     * gets the second hint, and the raw value is what is sent as accountype.
     */
    public UsrAccountDialog setAccountType(String type){
        accountype = type;
        if(type.equals("支付宝")){
            editText.setHint("请输入支付宝账号");
        }else {
            editText.setHint("请输入微信账号");
        }
        return this;
    }

    public UsrAccountDialog setListener(OnListener listener){
        this.listener = listener;
        return this;
    }

    @Override
    public void show() {
        super.show();
        if (inputTimer == null) {
            inputTimer = new Timer();
        }
        editText.setText("");
        // The task runs on the Timer's own thread, 200 ms after show schedules it.
        inputTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 200);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (inputTimer != null) {
            inputTimer.cancel();
            inputTimer = null;
        }
    }

    protected void sendRequest(){
        // final so the success callback can pass the exact trimmed value to the listener.
        final String account = editText.getText().toString().trim();
        if(TextUtils.isEmpty(account)){
            ToastHelper.show("收款账号不能为空");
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
                // A null result still closes the loading dialog, just without a message. The edit
                // dialog stays open, so the user can retry.
                if(data != null){
                    ToastHelper.show(data.getMessage());
                }
                loadDialog.dismiss();
            }

            @Override
            public void onSuccess(IndexParser data) {
                ToastHelper.show("修改收款账号成功");
                loadDialog.dismiss();
                // The listener is told after dismiss, so it runs with this dialog already closed.
                dismiss();
                if(listener != null){
                    listener.onSuccess(accountype, account);
                }
            }
        };
        HttpRequest.newInstance()
        .add("savetype","verify")
        .add("accountno",account)
        .add("accountype",accountype)
        .add("action","userinfosave")
        .setDelayTime(500)
        .getbean(callback);
    }

    public interface OnListener{
        void onSuccess(String accountType, String account);
    }
}
