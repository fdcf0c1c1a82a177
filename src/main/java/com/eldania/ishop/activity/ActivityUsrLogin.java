/*
 * Login entry screen offering phone-number login or WeChat authorization. Typing a number
 * cross-fades the third-party buttons out and the confirm controls in (showConfirm), and clearing
 * it does the reverse (showPlatform); both methods share animatorHide and animatorShow, so a new
 * fade cancels a running one. requestLogin asks the server about the number and opens either the
 * password screen or ActivityInitCode for a result, and a RESULT_OK from either closes this
 * screen. WeChat login sends an auth request tagged with a random state and, when a matching
 * WechatLogin event arrives through EventBus, exchanges its code for a logged-in user.
 */
package com.eldania.ishop.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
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
import com.eldania.ishop.object.WechatLogin;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LoginUser;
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

public class ActivityUsrLogin extends AppCompatActivity{

    /**
     * Request codes telling onActivityResult which child screen returned: REQUEST_SETCODE for
     * ActivityInitCode, REQUEST_HASCODE for ActivityUsrCode.
     */
    public static final int REQUEST_SETCODE = 1;
    public static final int REQUEST_HASCODE = 2;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_usr_login);

        loadingDialog = new LoadingDialog(this);

        StatusBarCompat.translucentStatusBar(this,true);

        wechat_image = (ImageView) findViewById(R.id.wechat_image);
        tencentImage = (ImageView) findViewById(R.id.tencentImage);
        telPhoneEdit = (EditText) findViewById(R.id.telPhoneEdit);
        otherPlatform = (TextView) findViewById(R.id.otherPlatform);
        cancle_text = (TextView) findViewById(R.id.cancle_text);
        continueText = (TextView) findViewById(R.id.continueText);
        userProtocol = (TextView) findViewById(R.id.userProtocol);
        confirmImage = (ImageView) findViewById(R.id.confirmImage);
        haveQuestion = (TextView) findViewById(R.id.haveQuestion);

        telPhoneEdit.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so the confirm button is enabled only while
                // CommonUtil.isTelphone accepts the whole current text.
                boolean isTelphone = CommonUtil.isTelphone(s.toString());
                confirmImage.setEnabled(isTelphone);
                // Only edits starting at index 0 switch panels. Typing the first digit into an
                // empty field gives start 0, before 0, count 1, so count > before and showConfirm
                // runs; deleting the last remaining digit gives start 0, before 1, count 0 and
                // showPlatform runs. Typing a second digit starts at 1 and changes nothing.
                if(start == 0) {
                    if (count > before) {
                        showConfirm();
                    } else {
                        showPlatform();
                    }
                }
            }
        });

        userProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityUsrLogin.this,ActivityProtocol.class);
                startActivity(intent);
            }
        });

        cancle_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        confirmImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLogin();
            }
        });
        wechat_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wechatLogin();
            }
        });
        // Registered for the activity's whole life so wechatResp receives WechatLogin events;
        // onDestroy removes the registration.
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
        // Either child screen returning RESULT_OK means the login went through, so this screen
        // closes too; any other result leaves it open.
        if(requestCode == REQUEST_HASCODE && resultCode == RESULT_OK){
            finish();
        }
        if(requestCode == REQUEST_SETCODE && resultCode == RESULT_OK){
            finish();
        }
    }

    private ImageView wechat_image;
    private ImageView tencentImage;
    private EditText telPhoneEdit;
    private TextView otherPlatform;
    private TextView cancle_text;
    private TextView continueText;
    private TextView userProtocol;
    private ImageView confirmImage;
    private TextView haveQuestion;
    /**
     * Random state of the latest WeChat auth request, compared in wechatResp to accept only the
     * reply to that request.
     */
    private String wechatState;

    /**
     * Shared by showConfirm and showPlatform; each call replaces both, so they hold the most
     * recent fade-out and fade-in.
     */
    private AnimatorSet animatorHide;
    private AnimatorSet animatorShow;

    public void showConfirm(){

        // Stopping an unfinished transition first keeps two sets from animating the same alpha at
        // once; cancel also fires the cancelled set's onAnimationEnd, so its listener still runs.
        if(animatorHide != null && animatorHide.isRunning())
            animatorHide.cancel();
        if(animatorShow != null && animatorShow.isRunning())
            animatorShow.cancel();

        int duration = 240;
        Animator hideOtherPlatform = ObjectAnimator.ofFloat(otherPlatform,"alpha",1f,0f).setDuration(duration);
        Animator hideWechatImage = ObjectAnimator.ofFloat(wechat_image,"alpha",1f,0f).setDuration(duration);
        Animator hideTencentImage = ObjectAnimator.ofFloat(tencentImage,"alpha",1f,0f).setDuration(duration);

        animatorHide = new AnimatorSet();
        animatorHide.playTogether(hideOtherPlatform,hideWechatImage,hideTencentImage);
        // When the fade-out ends the third-party controls stop taking clicks, and each confirm
        // control is made VISIBLE if it was not, since an alpha fade on a hidden view would show
        // nothing.
        animatorHide.addListener(new DefaultAnimListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                otherPlatform.setEnabled(false);
                wechat_image.setEnabled(false);
                tencentImage.setEnabled(false);

                if(continueText.getVisibility() != View.VISIBLE){
                    continueText.setVisibility(View.VISIBLE);
                }
                if(userProtocol.getVisibility() != View.VISIBLE){
                    userProtocol.setVisibility(View.VISIBLE);
                }
                if(confirmImage.getVisibility() != View.VISIBLE){
                    confirmImage.setVisibility(View.VISIBLE);
                }
            }
        });
        animatorHide.start();

        Animator showContinueText = ObjectAnimator.ofFloat(continueText,"alpha",0f,1f).setDuration(duration);
        Animator showUserProtocol = ObjectAnimator.ofFloat(userProtocol,"alpha",0f,1f).setDuration(duration);
        Animator showConfirmImage = ObjectAnimator.ofFloat(confirmImage,"alpha",0f,1f).setDuration(duration);

        // The fade-in waits the full 240 ms, so it begins as the fade-out ends and the whole
        // switch takes about 480 ms.
        showContinueText.setStartDelay(duration);
        showUserProtocol.setStartDelay(duration);
        showConfirmImage.setStartDelay(duration);

        animatorShow = new AnimatorSet();
        animatorShow.playTogether(showContinueText,showUserProtocol,showConfirmImage);
        animatorShow.addListener(new DefaultAnimListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                otherPlatform.setEnabled(false);
                wechat_image.setEnabled(false);
                tencentImage.setEnabled(false);
            }
        });
        animatorShow.start();
    }
    
    public void showPlatform(){

        if(animatorHide != null && animatorHide.isRunning())
            animatorHide.cancel();
        if(animatorShow != null && animatorShow.isRunning())
            animatorShow.cancel();


        // Unlike showConfirm, the fade-in here has no start delay, so both sets run side by side
        // over the same 240 ms.
        int duration = 240;
        Animator hideContinueText = ObjectAnimator.ofFloat(continueText,"alpha",1f,0f).setDuration(duration);
        Animator hideUserProtocol = ObjectAnimator.ofFloat(userProtocol,
                "alpha",1f,0f).setDuration(duration);
        Animator hideConfirmImage = ObjectAnimator.ofFloat(confirmImage,"alpha",1f,0f).setDuration(duration);

        animatorHide = new AnimatorSet();
        animatorHide.playTogether(hideContinueText,hideUserProtocol,hideConfirmImage);
        animatorHide.addListener(new DefaultAnimListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                otherPlatform.setEnabled(false);
                wechat_image.setEnabled(false);
                tencentImage.setEnabled(false);
            }
        });
        animatorHide.start();

        Animator showOtherPlatform = ObjectAnimator.ofFloat(otherPlatform,"alpha",0f,1f).setDuration(duration);
        Animator showWechatImage = ObjectAnimator.ofFloat(wechat_image,"alpha",0f,1f).setDuration(duration);
        Animator showTencentImage = ObjectAnimator.ofFloat(tencentImage,"alpha",0f,1f).setDuration(duration);

        animatorShow = new AnimatorSet();
        animatorShow.playTogether(showOtherPlatform,showWechatImage,showTencentImage);
        // The third-party controls take clicks again only once they have fully faded in.
        animatorShow.addListener(new DefaultAnimListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                otherPlatform.setEnabled(true);
                wechat_image.setEnabled(true);
                tencentImage.setEnabled(true);
            }
        });
        animatorShow.start();
    }

    private LoadingDialog loadingDialog;
    public void requestLogin(){

        // Captured final for the callbacks, so the number forwarded to the next screen is the one
        // that was checked even if the field changes meanwhile.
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

                // Response code 2007 on the checktel request opens the password screen for this
                // number; any other failure only shows the network error message.
                if(data.getResponse() == 2007){
                    Intent intent = new Intent(ActivityUsrLogin.this, ActivityUsrCode.class);
                    Bundle bundle = new Bundle();
                    bundle.putString(ActivityUsrCode.TELPHONE,phone);
                    intent.putExtras(bundle);
                    startActivityForResult(intent,REQUEST_HASCODE);
                }else{
                    ToastHelper.show(R.string.network_error);
                }
            }

            @Override
            public void onSuccess(IndexParser data) {
                loadingDialog.dismiss();
                // A successful check opens ActivityInitCode with the number, for a result under
                // REQUEST_SETCODE.
                Intent intent = new Intent(ActivityUsrLogin.this, ActivityInitCode.class);
                Bundle bundle = new Bundle();
                bundle.putString(ActivityInitCode.TELPHONE,phone);
                intent.putExtras(bundle);
                startActivityForResult(intent,REQUEST_SETCODE);
            }
        };
        // Posts the trimmed number with action checktel; the loading dialog stays up until one of
        // the callbacks dismisses it.
        HttpRequest.newInstance().postParams("tel",phone).postParams("action","checktel").getbean(callback);
    }

    public void wechatLogin() {

        // Creates the WeChat API, registers the app id and sends an authorization request with
        // snsapi_userinfo scope; the answer arrives later as a WechatLogin event, not as a return
        // value.
        IWXAPI wxapi = WXAPIFactory.createWXAPI(ActivityUsrLogin.this, null);
        wxapi.registerApp("YOUR_WECHAT_APP_ID");

        // A new UUID per attempt overwrites the previous state, so a late reply to an older
        // request no longer matches.
        wechatState = UUID.randomUUID().toString();
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = wechatState;
        wxapi.sendReq(req);
    }

    /**
     * EventBus delivers this on the main thread, so the dialog and views can be touched directly;
     * events whose state differs from wechatState are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void wechatResp(WechatLogin wechat){
        if(wechat.state.equals(wechatState)){
            loadingDialog.show();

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
                public void onSuccess(LoginUser data) {
                    loadingDialog.dismiss();
                    App.getInstance().setLoginUser(data);
                    finish();
                }
            };
            // Exchanges the authorization code for a user through action wechatlogin; on success
            // the user is stored app-wide and the screen closes.
            HttpRequest.newInstance().postParams("code",wechat.code)
                    .postParams("action","wechatlogin")
                    .getbean(callback);
        }
    }
}
