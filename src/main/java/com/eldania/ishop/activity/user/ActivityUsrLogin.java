/*
 * Phone-number login screen, with a WeChat login as the other path. Typing into the number field
 * fades between two layouts (showConfirm / showPlatform) and enables the next button only for a
 * valid number. requestLogin asks the server about the number: a failure carrying response 2007
 * opens ActivityUsrCode, a success opens ActivityInitCode, and either child returning RESULT_OK
 * closes this screen. wechatLogin sends a WeChat auth request tagged with a random state; the
 * answer comes back as a WechatLogin event on EventBus, and wechatResp trades its code for a
 * LoginUser.
 */
package com.eldania.ishop.activity.user;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.ActivityWebView;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.object.WechatLogin;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.SystemBoot;
import com.eldania.ishop.simple.DefaultAnimListener;
import com.eldania.ishop.simple.DefaultTextWatcher;
import com.eldania.ishop.status.StatusBarCompat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityUsrLogin extends AppCompatActivity {

    /**
     * Request code for ActivityInitCode, opened when the "checktel" request succeeds.
     */
    public static final int REQUEST_SETCODE = 1;

    /**
     * Request code for ActivityUsrCode, opened when "checktel" fails with response 2007.
     */
    public static final int REQUEST_HASCODE = 2;

    private ImageView wechat_image;
    private EditText telPhoneEdit;
    private TextView otherPlatform;
    private TextView cancle_text;
    private TextView continueText;
    private TextView userProtocol;
    private ImageView confirmImage;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_usr_login);
        loadingDialog = new LoadingDialog(this);
        StatusBarCompat.translucentStatusBar(this,true);
        wechat_image=(ImageView)findViewById(R.id.wechat_image);
        telPhoneEdit=(EditText)findViewById(R.id.telPhoneEdit);
        otherPlatform=(TextView)findViewById(R.id.otherPlatform);
        cancle_text=(TextView)findViewById(R.id.cancle_text);
        continueText=(TextView)findViewById(R.id.continueText);
        userProtocol = (TextView)findViewById(R.id.userProtocol);
        confirmImage=(ImageView)findViewById(R.id.confirmImage);

        //监听手机号编辑框变化事件
        telPhoneEdit.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The next button is enabled whenever the text is a valid phone number; this is
                // checked on every change, not only when start is 0.
                boolean enable = CommonUtil.isTelphone(s.toString());
                confirmImage.setEnabled(enable);
                // Only edits that begin at the first character switch the layout. Typing "1" into
                // an empty field gives start 0, before 0, count 1, so showConfirm runs. Deleting
                // the last character gives start 0, before 1, count 0, so showPlatform runs.
                // Typing a second digit has start 1 and changes nothing.
                if (start == 0) {
                    if(count > before) {
                        showConfirm();
                    }else {
                        showPlatform();
                    }
                }
            }
        });

        //用户协议点击事件
        userProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemBoot boot = App.getInstance().getSystemBoot();
                if (boot != null) {
                    ActivityWebView.open(ActivityUsrLogin.this, "用户协议", boot.agreement);
                }
            }
        });
        //取消按钮点击事件
        cancle_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //编辑结束后，下一步按钮点击事件
        confirmImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLogin();
            }
        });

        //微信按钮点击事件
        wechat_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wechatLogin();
            }
        });

        // Registered here and unregistered in onDestroy, so wechatResp only receives WechatLogin
        // events while this screen exists.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Either child reporting RESULT_OK means login finished there, so this screen closes too.
        // Cancelled children leave it open to try again.
        if (requestCode == REQUEST_HASCODE && resultCode == RESULT_OK) {
            finish();
        }
        if (requestCode == REQUEST_SETCODE && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * The running layout transition, kept so a new transition can cancel it before animating the
     * same views' alpha.
     */
    private AnimatorSet saveAnimator;

    /*
        编辑手机号界面动画效果
     */
    public void showConfirm() {
        // Cancelling stops a half-finished opposite transition, so two sets don't drive the same
        // alpha at once.
        if(saveAnimator != null&&saveAnimator.isRunning()){
            saveAnimator.cancel();
        }
        int duration = 240;
        Animator hidePlatform  = ObjectAnimator.ofFloat(otherPlatform, "alpha", 1f, 0f).setDuration(duration);
        Animator hideWechat    = ObjectAnimator.ofFloat(wechat_image, "alpha", 1f, 0f).setDuration(duration);
        Animator showContinue  = ObjectAnimator.ofFloat(continueText, "alpha", 0f, 1f).setDuration(duration);
        Animator showProtocol   = ObjectAnimator.ofFloat(userProtocol, "alpha", 0f, 1f).setDuration(duration);
        Animator showConfirm   = ObjectAnimator.ofFloat(confirmImage,"alpha", 0f, 1f).setDuration(duration);
        // The fade-ins start after the 240 ms fade-outs, so the whole switch takes 480 ms and the
        // two groups never overlap on screen.
        showContinue.setStartDelay(duration);
        showProtocol.setStartDelay(duration);
        showConfirm.setStartDelay(duration);
        // Hidden views become GONE only when their fade ends, and shown views become VISIBLE when
        // their delayed fade starts, so each one stays in the layout while it is visible.
        hidePlatform.addListener(new DefaultAnimListener(){
            @Override
            public void onAnimationEnd(Animator animation) {
                otherPlatform.setVisibility(View.GONE);
            }
        });
        hideWechat.addListener(new DefaultAnimListener(){
            @Override
            public void onAnimationEnd(Animator animation) {
                wechat_image.setVisibility(View.GONE);
            }
        });
        showContinue.addListener(new DefaultAnimListener(){
            @Override
            public void onAnimationStart(Animator animation) {
                continueText.setVisibility(View.VISIBLE);
            }
        });
        showProtocol.addListener(new DefaultAnimListener(){
            @Override
            public void onAnimationStart(Animator animation) {
                userProtocol.setVisibility(View.VISIBLE);
            }
        });
        showConfirm.addListener(new DefaultAnimListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                confirmImage.setVisibility(View.VISIBLE);
            }
        });
        saveAnimator = new AnimatorSet();
        saveAnimator.playTogether(hidePlatform, hideWechat, showContinue, showProtocol, showConfirm);
        saveAnimator.start();
    }

    /*
        初始化登录界面动画效果
     */
    public void showPlatform() {
        if(saveAnimator!=null&&saveAnimator.isRunning()){
            saveAnimator.cancel();
        }
        int duration = 240;
        Animator hideContinue = ObjectAnimator.ofFloat(continueText, "alpha", 1f, 0f).setDuration(duration);
        Animator hideProtocol= ObjectAnimator.ofFloat(userProtocol, "alpha", 1f, 0f).setDuration(duration);
        Animator hideConfirm   = ObjectAnimator.ofFloat(confirmImage,"alpha", 1f, 0f).setDuration(duration);
        Animator showPlatform  = ObjectAnimator.ofFloat(otherPlatform, "alpha", 0f, 1f).setDuration(duration);
        Animator showWechat    = ObjectAnimator.ofFloat(wechat_image, "alpha", 0f, 1f).setDuration(duration);
        // Mirrors showConfirm: the platform and WeChat views fade in only after the 240 ms
        // fade-out of the number-entry controls.
        showPlatform.setStartDelay(duration);
        showWechat.setStartDelay(duration);
        hideContinue.addListener(new DefaultAnimListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                continueText.setVisibility(View.GONE);
            }
        });
        hideProtocol.addListener(new DefaultAnimListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                userProtocol.setVisibility(View.GONE);
            }
        });
        hideConfirm.addListener(new DefaultAnimListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                confirmImage.setVisibility(View.GONE);
            }
        });
        showPlatform.addListener(new DefaultAnimListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                otherPlatform.setVisibility(View.VISIBLE);
            }
        });
        showWechat.addListener(new DefaultAnimListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                wechat_image.setVisibility(View.VISIBLE);
            }
        });
        saveAnimator = new AnimatorSet();
        saveAnimator.playTogether(hideContinue, hideProtocol, hideConfirm, showPlatform, showWechat);
        saveAnimator.start();
    }

    /*
        手机号登录事件
     */
    public void requestLogin() {
        // Sent exactly as typed apart from trimming. No check is made here; only the enabled state
        // of confirmImage gates the tap.
        final String phone = telPhoneEdit.getText().toString().trim();
        loadingDialog.show();
        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {

            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            @Override
            public void onFailure(IndexParser data) {
                loadingDialog.dismiss();
                // Response code 2007 routes to the password screen, still carrying the number;
                // every other failure only shows the server message.
                if(data.getResponse() == 2007){
                    Intent intent = new Intent(ActivityUsrLogin.this,ActivityUsrCode.class);
                    Bundle bundle = new Bundle();
                    bundle.putString(ActivityUsrCode.TELPHONE,phone);
                    intent.putExtras(bundle);
                    startActivityForResult(intent,REQUEST_HASCODE);
                }else{
                    ToastHelper.show(data.getMessage());
                }
            }

            @Override
            public void onSuccess(IndexParser data) {
                loadingDialog.dismiss();
                // A successful "checktel" leads to ActivityInitCode with the same number, and its
                // result comes back under REQUEST_SETCODE.
                Intent intent = new Intent(ActivityUsrLogin.this,ActivityInitCode.class);
                Bundle bundle = new Bundle();
                bundle.putString(ActivityInitCode.TELPHONE,phone);
                intent.putExtras(bundle);
                startActivityForResult(intent,REQUEST_SETCODE);
            }
        };
        HttpRequest.newInstance()
                .add("tel", phone)
                .add("action","checktel")
                .getbean(callback);

    }

    /**
     * Random state of the latest WeChat request; null until wechatLogin runs.
     */
    private String wechatState;

    /*
        执行微信登陆效果
     */
    public void wechatLogin() {
        IWXAPI api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp("YOUR_WECHAT_APP_ID");
        // A new UUID each time, so only the answer to the latest request matches in wechatResp.
        wechatState = UUID.randomUUID().toString();
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = wechatState;
        api.sendReq(req);
    }

    /**
     * Delivered on the main thread, so the callback below may touch the dialog and start
     * activities directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void wechatResp(final WechatLogin login) {
        // Events whose state differs from the latest request are ignored, as are all events before
        // any request (wechatState null makes equals false).
        if(login.state.equals(wechatState)){
            loadingDialog.dismiss();
            BeanCallback<LoginUser> callback = new BeanCallback<LoginUser>() {

                @Override
                public LoginUser create() {
                    return new LoginUser();
                }

                @Override
                public void onFailure(@Nullable LoginUser data) {
                    ToastHelper.show(data.getMessage());
                    loadingDialog.dismiss();
                }

                @Override
                public void onSuccess(final LoginUser data) {
                    loadingDialog.dismiss();
                    // An account with no phone number is handed to ActivityBindPhone with the
                    // LoginUser as the "user" extra and is not stored in App yet; otherwise it is
                    // stored and the screen closes.
                    if(TextUtils.isEmpty(data.tel)){
                        Intent intent = new Intent(ActivityUsrLogin.this,ActivityBindPhone.class);
                        intent.putExtra("user",data);
                        startActivity(intent);
                        finish();
                    }else{
                        App.getInstance().setLoginUser(data);
                        finish();
                    }
                }
            };
            HttpRequest.newInstance()
                    .add("code",login.code)
                    .add("action","wechatlogin")
                    .getbean(callback);

        }
    }
}
