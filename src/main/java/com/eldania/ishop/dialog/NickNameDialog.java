/*
 * Dialog for editing the nickname. Showing it opens the soft keyboard after a short timer delay,
 * and dismissing it cancels that timer. Saving checks that the name is non-empty and at most 8
 * characters, then posts it under a loading dialog. On success it records the name, which
 * getNickName returns, and closes.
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

public class NickNameDialog extends BaseWrapDialog {

    private String nickName;
    /**
     * It is set to null on dismiss and recreated on the next show, because a cancelled
     * java.util.Timer cannot schedule new tasks.
     */
    private Timer inputTimer = new Timer();
    private EditText editText;
    private Button saveBttn;
    private LoadingDialog loadDialog;

    public NickNameDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    public NickNameDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        loadDialog = new LoadingDialog(context);

        setContentView(R.layout.dialog_nickname);

        editText = (EditText) findViewById(R.id.editText);
        saveBttn = (Button) findViewById(R.id.saveBttn);
        saveBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest();
            }
        });
    }

    public String getNickName() {
        // Stays null until a save succeeds, so callers can read it after dismissal to tell whether
        // the name changed.
        return nickName;
    }

    @Override
    public void show() {
        super.show();
        if (inputTimer == null) {
            inputTimer = new Timer();
        }

        // After 200 ms the soft keyboard is toggled on the timer's background thread, which gives
        // the window time to appear and take focus first.
        inputTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 200);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Cancelling stops a pending keyboard toggle if the dialog closes within the 200 ms delay.
        if (inputTimer != null) {
            inputTimer.cancel();
            inputTimer = null;
        }
    }

    protected void sendRequest() {
        final String name = editText.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastHelper.show("昵称不能为空");

        } else if (name.length() > 8) {
            ToastHelper.show("昵称不能超过8位");

        } else {
            loadDialog.show();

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
                    ToastHelper.show("昵称修改成功");
                    loadDialog.dismiss();
                    // The name is stored only after the server confirms it, and dismiss() comes
                    // last so getNickName already holds the new value.
                    nickName = name;
                    dismiss();
                }

            };

            App.getInstance().getLoginUser();
            // "savetype" "base" and "nickname" are sent with the action "userinfosave", and a
            // delay of 500 is passed through setDelayTime.
            HttpRequest.newInstance().add("savetype", "base").add("nickname", name).add("action", "userinfosave")
                    .setDelayTime(500).getbean(callback);
        }
    }

}
