/*
 * Completes a code-based registration for a phone number passed in under the TELPHONE extra. The
 * user enters the SMS code and a password, and userRegist sends them with the number, stores the
 * returned LoginUser in App and finishes with RESULT_OK. A 60-second resend countdown starts as
 * soon as the screen opens, with bottomLable showing the seconds. At zero the label becomes a
 * tappable link that calls reqMessage, which restarts the countdown on success. messageTimer and
 * countNumber are state shared by startCount, its UI-thread action and onDestroy.
 */
package com.eldania.ishop.activity.user;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

import java.util.Timer;
import java.util.TimerTask;

public class ActivityInitCode extends AppCompatActivity {

    private ImageView returnImage;
    private TextView promptLable;
    private TextView bottomLable;
    private EditText messageCode;
    private EditText usrPassword;
    private Button confirmBttn;
    private Timer messageTimer;
    private int countNumber;
    private String tele_phone;
    private LoadingDialog loadingDialog;

    /**
     * Extra key under which callers pass the phone number to this screen.
     */
    public static final String TELPHONE = "telphone";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_set_code);
        loadingDialog = new LoadingDialog(this);
        int color = Color.parseColor("#fac60b");
        StatusBarCompat.setStatusBarColor(this, color);
        /*获取传递过来的手机号码*/
        if (getIntent().getExtras()!=null){
            tele_phone=getIntent().getExtras().getString(TELPHONE);
        }

        returnImage = (ImageView) findViewById(R.id.returnImage);
        promptLable = (TextView) findViewById(R.id.promptLable);
        bottomLable = (TextView) findViewById(R.id.bottomLable);
        messageCode = (EditText) findViewById(R.id.messageCode);
        usrPassword = (EditText) findViewById(R.id.usrPassword);
        confirmBttn = (Button) findViewById(R.id.confirmBttn);

        StatusBarCompat.fitSystemWithMargin(this,returnImage);
        // Builds the prompt from three separately coloured pieces so that the number, with its +86
        // prefix, gets its own colour.
        SpannableString str1 = getSpnanable("输入", "#ffffff");
        SpannableString str2 = getSpnanable("+86"+tele_phone, "#cf6a00");
        SpannableString str3 = getSpnanable("收到的4位\n验证码", "#ffffff");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(str1);
        builder.append(str2);
        builder.append(str3);
        promptLable.setText(builder);

        returnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bottomLable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reqMessage();
            }
        });
        confirmBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userRegist();
            }
        });
        startCount();
    }

    /*
    * 释放计数器
    * */
    @Override
    protected void onDestroy() {
        if (messageTimer!=null){
            messageTimer.cancel();
        }
        super.onDestroy();
    }

    //此处说明，用来改变文本颜色
    public SpannableString getSpnanable(String ss, String corlor) {
        int colorInt = Color.parseColor(corlor);
        SpannableString spanText = new SpannableString(ss);
        spanText.setSpan(new ForegroundColorSpan(colorInt), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanText;
    }

    /**
     * 倒计时
     */
    public  void startCount(){
        int colorInt = Color.parseColor("#ffffff");
        //开启短信重发定时器
        if(messageTimer==null){
            messageTimer=new Timer();
        }
        bottomLable.setTextColor(colorInt);
        // Disabled while counting, so the resend link cannot be tapped until the count reaches
        // zero.
        bottomLable.setEnabled(false);
        bottomLable.setText("60s");
        countNumber=60;
        final Runnable action = new Runnable() {
            @Override
            public void run() {
                // Skips ticks that were already queued on the UI thread after the timer was
                // cancelled and cleared.
                if(messageTimer==null){
                    return;
                }
                countNumber--;
                // Counting starts at 60 and drops by one each second after a one-second delay. The
                // label reads 59s after one second and switches back to the resend state on the
                // sixtieth tick.
                if(countNumber<=0){
                    bottomLable.setTextColor(Color.parseColor("#cf6a00"));
                    bottomLable.setText("重新获取");
                    bottomLable.setEnabled(true);
                    messageTimer.cancel();
                    messageTimer=null;
                }else{
                    bottomLable.setText(countNumber+"s");
                }
            }
        };

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's background thread, so the view updates are posted
                // to the UI thread.
                ActivityInitCode.this.runOnUiThread(action);
            }
        };
        messageTimer.schedule(task, 1000, 1000);
    }



    public void userRegist(){
        String code=messageCode.getText().toString().trim();
        String pasword=usrPassword.getText().toString().trim();
        // Both fields are trimmed and must be non-empty. Each failing check shows its own toast
        // and sends nothing.
        if(TextUtils.isEmpty(code)){
            Toast.makeText(getApplicationContext(),"验证码不能为空",Toast.LENGTH_SHORT).show();
            return;
        }
        if(TextUtils.isEmpty(pasword)){
            Toast.makeText(getApplicationContext(),"密码不能为空",Toast.LENGTH_SHORT).show();
            return;
        }
        loadingDialog.show();
        // The value sent is the result of CommonUtil.md5, not the text as entered.
        pasword = CommonUtil.md5(pasword);
        // Disabled to prevent a second submission; both callbacks enable it again.
        confirmBttn.setEnabled(false);
        BeanCallback<LoginUser> callback = new BeanCallback<LoginUser>() {
            @Override
            public LoginUser create() {
                return new LoginUser();
            }

            @Override
            public void onFailure(@Nullable LoginUser data) {
                ToastHelper.show(data.getMessage());
                loadingDialog.dismiss();
                confirmBttn.setEnabled(true);
            }

            @Override
            public void onSuccess(LoginUser data) {
                loadingDialog.dismiss();
                confirmBttn.setEnabled(true);
                App.getInstance().setLoginUser(data);
                getIntent().putExtra("success",true);
                // RESULT_OK tells a caller that used startActivityForResult that registration
                // succeeded.
                setResult(Activity.RESULT_OK);
                finish();
            }
        };
        HttpRequest.newInstance()
                .add("tel", tele_phone)
                .add("code", code)
                .add("password", pasword)
                .add("action", "regbycode")
                .getbean(callback);
    }
    /*
    * 重新获取验证码
    * */
    public void reqMessage(){
        // Disabled while the request is in flight. Failure enables it again; success keeps it
        // disabled by restarting the countdown.
        bottomLable.setEnabled(false);
        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            @Override
            public void onFailure(@Nullable IndexParser data) {
                bottomLable.setEnabled(true);
                ToastHelper.show(data.getMessage());
            }

            @Override
            public void onSuccess(IndexParser data) {
                startCount();
            }
        };
        HttpRequest.newInstance()
                .add("tel", tele_phone)
                .add("action", "checktel")
                .getbean(callback);
    }
}
