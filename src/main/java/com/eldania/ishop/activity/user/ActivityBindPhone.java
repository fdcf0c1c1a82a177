/*
 * Binds a phone number to the user passed in as the "user" extra, in two steps. First,
 * requestValidCode asks the server to send an SMS code and then starts a 60-second countdown.
 * Second, requestBindTel submits the number and that code together with the user's id and session
 * code. Both steps run the same empty and format checks on the phone field and share mRequest,
 * which onDestroy tears down along with countTimer. On a successful bind the user, now carrying
 * the new number, is stored in App and the screen closes.
 */
package com.eldania.ishop.activity.user;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.status.StatusBarCompat;

public class ActivityBindPhone extends AppCompatActivity implements View.OnClickListener {

    private EditText telphone;
    private EditText validCode;
    private ImageView ivMessage;
    private Button btConfirm;
    private TextView tvCounter;
    private HttpRequest mRequest;
    private LoginUser loginUser;
    private LoadingDialog loadDialog;
    private CountDownTimer countTimer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        StatusBarCompat.translucentStatusBar(this, true);
        // Requires extras on the launching intent, because getExtras() is dereferenced without a
        // null check.
        loginUser = getIntent().getExtras().getParcelable("user");
        telphone = (EditText) findViewById(R.id.telphone);
        validCode = (EditText) findViewById(R.id.validCode);
        tvCounter = (TextView) findViewById(R.id.tvCounter);
        ivMessage = (ImageView) findViewById(R.id.ivMessage);
        btConfirm = (Button) findViewById(R.id.btConfirm);
        ivMessage.setOnClickListener(this);
        btConfirm.setOnClickListener(this);
        loadDialog = new LoadingDialog(this);
    }

    @Override
    protected void onDestroy() {
        // Destroying the pending request and cancelling the timer keeps callbacks and ticks from
        // touching views after the activity is gone. Only the most recent request is held in
        // mRequest.
        if (mRequest != null) {
            mRequest.destroy();
        }
        if (countTimer != null) {
            countTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivMessage:
                requestValidCode();
                break;
            case R.id.btConfirm:
                requestBindTel();
                break;
        }
    }

    /**
     * 请求验证码
     */
    public void requestValidCode() {
        // The text is trimmed before the checks, so a field holding only spaces counts as empty.
        final String tel = telphone.getText().toString().trim();
        if (TextUtils.isEmpty(tel)) {
            ToastHelper.show("请填写联系电话");
            return;
        }
        if(!CommonUtil.isTelphone(tel)) {
            ToastHelper.show("手机号码格式不正确");
            return;
        }
        // Hiding the send icon blocks a second request while this one is pending. Failure shows it
        // again; success leaves it hidden until the countdown ends.
        ivMessage.setVisibility(View.GONE);
        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            @Override
            public void onFailure(@Nullable IndexParser data) {
                ToastHelper.show(data.getMessage());
                ivMessage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(IndexParser data) {
                ToastHelper.show(data.getMessage());
                startCountTime();
            }
        };
        mRequest = HttpRequest.newInstance()
                .add("tel", tel).add("action", "getcode").getbean(callback);
    }

    /**
     * 开始倒计时
     */
    public void startCountTime() {
        // The label shows 60s at once. The timer runs 60000 ms with 1000 ms ticks, and each tick
        // truncates the remaining time, so 59950 ms displays as 59s.
        int counter = 60;
        tvCounter.setText(counter + "s");
        countTimer = new CountDownTimer(counter * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int seconds = (int) (millisUntilFinished / 1000);
                tvCounter.setText(seconds + "s");
            }

            @Override
            public void onFinish() {
                // Clears the counter and restores the send icon so a new code can be requested.
                tvCounter.setText(null);
                ivMessage.setVisibility(View.VISIBLE);
            }
        };
        countTimer.start();
    }

    /**
     * 请求绑定电话号码
     */
    public void requestBindTel() {
        final String tel = telphone.getText().toString().trim();
        String code = validCode.getText().toString().trim();
        if (TextUtils.isEmpty(tel)) {
            ToastHelper.show("请填写联系电话");
            return;
        }
        if(!CommonUtil.isTelphone(tel)) {
            ToastHelper.show("手机号码格式不正确");
            return;
        }
        if (TextUtils.isEmpty(code)) {
            ToastHelper.show("请填写短信验证码");
            return;
        }
        // The dialog stays up until one of the callbacks dismisses it.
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
                // The number recorded here is the one validated and sent, captured before the
                // request, not read again from the field.
                App.getInstance().setLoginUser(loginUser);
                loginUser.tel = tel;
                loadDialog.dismiss();
                finish();
            }
        };
        // Identifies the user by userid and sessioncode from the passed-in LoginUser, alongside
        // the number and code that were entered.
        mRequest = HttpRequest.newInstance()
                .add("userid", loginUser.userid)
                .add("sessioncode", loginUser.sessioncode)
                .add("tel", tel).add("code", code)
                .add("action", "bindbycode")
                .getbean(callback);
    }
}
