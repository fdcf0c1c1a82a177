/*
 * Dialog for changing the user's phone number. show toggles the soft keyboard through a Timer 200
 * ms later, and dismiss cancels that Timer. The save button validates the trimmed input and sends
 * a userinfosave request. On success it records the number in phoneNum before closing, and the
 * caller can read it through getPhoneNum.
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
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;

import java.util.Timer;
import java.util.TimerTask;

public class UsrPhoneDialog extends BaseWrapDialog {
    private LoadingDialog loadDialog;
    private EditText editText;
    private Button saveBttn;
    /**
     * Cancelled and set to null in dismiss, then recreated in show, because a cancelled Timer
     * cannot schedule new tasks.
     */
    private Timer inputTimer = new Timer();
    /**
     * Null until a save succeeds. A failed or abandoned edit leaves the previous value in place.
     */
    private String phoneNum;

    public UsrPhoneDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    public UsrPhoneDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        loadDialog = new LoadingDialog(context);
        setContentView(R.layout.dialog_usrphone);
        editText = (EditText) findViewById(R.id.editText);
        saveBttn = (Button) findViewById(R.id.saveBttn);
        saveBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest();
            }
        });
    }

    public String getPhoneNum(){
        return phoneNum;
    }

    @Override
    public void show() {
        super.show();
        // The text field is not cleared in show, so a reopened dialog still shows the last input.
        if (inputTimer == null) {
            inputTimer = new Timer();
        }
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
        final String phone = editText.getText().toString().trim();
        // Checks run in order: empty input first, then the format check in CommonUtil.isTelphone.
        // Either failure shows a toast and sends nothing.
        if(TextUtils.isEmpty(phone)){
            ToastHelper.show("手机号码不能为空");
            return;
        }
        if(!CommonUtil.isTelphone(phone)){
            ToastHelper.show("手机号格式不正确");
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
                ToastHelper.show("修改手机号成功");
                loadDialog.dismiss();
                // Stored before dismiss, so the new number is available by the time the dialog
                // closes.
                phoneNum = phone;
                dismiss();
            }
        };
        HttpRequest.newInstance()
        .add("savetype","base")
        .add("tel",phone)
        .add("action","userinfosave")
        .setDelayTime(500)
        .getbean(callback);
    }
}
