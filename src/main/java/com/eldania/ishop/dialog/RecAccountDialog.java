/*
 * Collects a payout account for a given account type and saves it to the server for the logged-in
 * user. The caller sets the type, which chooses the input hint, and a listener, and then shows the
 * dialog. show clears the field and toggles the keyboard after a short delay. Tapping save checks
 * the input, shows a loading dialog and posts the request. On success the dialog closes and the
 * listener receives the type and the account.
 */
package com.eldania.ishop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.status.StatusBarCompat;

import java.util.Timer;
import java.util.TimerTask;

public class RecAccountDialog extends Dialog {

    private EditText editText;
    private Button saveBttn;

    private String accountype;
    private OnListener listener;
    /**
     * Delayed keyboard timer. onStop cancels it and sets it to null, so show creates a new one,
     * because a cancelled Timer cannot schedule again.
     */
    private Timer inputTimer;
    private LoadingDialog loadDialog;

    public RecAccountDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    public RecAccountDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        inputTimer = new Timer();
        loadDialog = new LoadingDialog(context);

        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.dimAmount = 0.2f;
        attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attrs.gravity = Gravity.CENTER;
        getWindow().setAttributes(attrs);

        setContentView(R.layout.dialog_recaccount);
        StatusBarCompat.translucentStatusBar(this, true);

        editText = (EditText) findViewById(R.id.editText);
        saveBttn = (Button) findViewById(R.id.saveBttn);
        saveBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest();
            }
        });
    }

    protected RecAccountDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Any value other than the one compared here gets the other hint. type must not be null, since
     * equals is called on it. Call this before save is tapped, because the stored type is sent
     * with the request.
     */
    public RecAccountDialog setAccountType(String type) {
        this.accountype = type;
        if (type.equals("支付宝")) {
            editText.setHint("请输入支付宝账号");
        } else {
            editText.setHint("请输入微信账号");
        }
        return this;
    }

    public RecAccountDialog setListener(OnListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void show() {
        super.show();
        editText.setText("");
        if (inputTimer == null) {
            inputTimer = new Timer();
        }
        // Runs on the Timer's background thread 200 ms after show. toggleSoftInput flips the
        // keyboard state rather than forcing it open.
        inputTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 200);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (inputTimer != null) {
            inputTimer.cancel();
            inputTimer = null;
        }
    }


    protected void sendRequest() {

        final String account = editText.getText().toString().trim();
        // Blank or whitespace-only input stops here with a toast and sends no request.
        if (TextUtils.isEmpty(account)) {
            ToastHelper.show("收款账号不能为空");
            return;
        }

        loadDialog.show();
        LoginUser usr = App.getInstance().getLoginUser();
        // Both outcomes dismiss the loading dialog, but only success closes this dialog, so after
        // a failure the input stays editable for another try.
        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            @Override
            public void onFailure(@Nullable IndexParser data) {
                ToastHelper.show(data.getMessage());
                loadDialog.dismiss();
            }

            @Override
            public void onSuccess(IndexParser data) {
                ToastHelper.show("修改收款账号成功");
                loadDialog.dismiss();
                RecAccountDialog.this.dismiss();
                if (listener != null) {
                    // account is the trimmed value captured when save was tapped, not whatever the
                    // field holds now.
                    listener.onSuccess(accountype, account);
                }
            }
        };

        HttpRequest.newInstance()
                .postParams("userid", usr.userid)
                .postParams("sessioncode", usr.sessioncode)
                .postParams("savetype", "verify")
                .postParams("accountno", account)
                .postParams("accountype", accountype)
                .postParams("action", "userinfosave")
                .setDelayTime(500)
                .getbean(callback);

    }


    /**
     * Called once per successful save, with the type from setAccountType and the trimmed account.
     */
    public interface OnListener {
        void onSuccess(String accountType, String account);
    }
}
