/*
 * Lets the logged-in user change their phone number on the server. show toggles the keyboard after
 * a short delay. Tapping save checks the number for emptiness and format, then posts it while a
 * loading dialog is shown. A successful save stores the number in phoneNum and closes the dialog,
 * so callers read the result through getPhoneNum, for example from a dismiss listener.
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
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.status.StatusBarCompat;

import java.util.Timer;
import java.util.TimerTask;

public class TelephoneDialog extends Dialog {

    private EditText editText;
    private Button saveBttn;

    /**
     * Set only after a successful save, just before dismissing. It stays null until the first save
     * and keeps the last saved value afterwards.
     */
    private String phoneNum;
    private Timer inputTimer;
    private LoadingDialog loadDialog;

    public TelephoneDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    public TelephoneDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        inputTimer = new Timer();
        loadDialog = new LoadingDialog(context);

        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.dimAmount = 0.2f;
        attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attrs.gravity = Gravity.CENTER;
        getWindow().setAttributes(attrs);

        setContentView(R.layout.dialog_telephone);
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

    protected TelephoneDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    @Override
    public void show() {
        super.show();
        if (inputTimer == null) {
            inputTimer = new Timer();
        }
        // toggleSoftInput runs 200 ms later on the Timer's thread and flips the keyboard state
        // rather than forcing it open.
        inputTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 200);
    }

    /**
     * The timer is cancelled on every dismiss and rebuilt by show, because a cancelled Timer
     * cannot schedule new tasks.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (inputTimer != null) {
            inputTimer.cancel();
            inputTimer = null;
        }
    }


    protected void sendRequest() {

        final String phone = editText.getText().toString().trim();
        // Checks run in order, emptiness first and then CommonUtil.isTelphone; either failure only
        // shows a toast and sends nothing.
        if (TextUtils.isEmpty(phone)) {
            ToastHelper.show("手机号码不能为空");
        } else if (CommonUtil.isTelphone(phone) == false) {
            ToastHelper.show("手机号格式不正确");
        } else {
            loadDialog.show();
            LoginUser usr = App.getInstance().getLoginUser();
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
                    ToastHelper.show("修改手机号成功");
                    loadDialog.dismiss();
                    // Stored before dismiss, so anything reacting to the dismissal already sees
                    // the new number.
                    phoneNum = phone;
                    TelephoneDialog.this.dismiss();
                }
            };

            HttpRequest.newInstance()
                    .postParams("userid", usr.userid)
                    .postParams("sessioncode", usr.sessioncode)
                    .postParams("savetype", "base")
                    .postParams("tel", phone)
                    .postParams("action", "userinfosave")
                    .setDelayTime(500)
                    .getbean(callback);
        }

    }


}
