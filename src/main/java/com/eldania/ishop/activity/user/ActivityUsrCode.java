/*
 * Asks for the trade password of the phone number passed in under TELPHONE, and logs in with it.
 * onCreate reads the number, builds a two-colour prompt with getSpnanable and wires the two
 * buttons. Confirm calls executeLogin, which hashes the password with CommonUtil.md5 and sends it
 * with the number as a "loginbypassword" request. On success the returned LoginUser is stored in
 * App, and the screen finishes with RESULT_OK so its caller can close as well.
 */
package com.eldania.ishop.activity.user;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.status.StatusBarCompat;

public class ActivityUsrCode extends AppCompatActivity {

    public static final String TELPHONE = "telphone";
    private EditText usrPassword;
    private TextView promptLable;
    private ImageView returnImage;
    private LoadingDialog loadingDialog;
    private Button confirmBttn;
    /**
     * Stays null when the intent carries no extras; executeLogin sends it as "userid" either way.
     */
    private String tele_phone;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usrcode);
        loadingDialog = new LoadingDialog(this);
        StatusBarCompat.translucentStatusBar(this,true);
        if (getIntent().getExtras() != null){
            tele_phone = getIntent().getExtras().getString(TELPHONE);
        }
        returnImage=(ImageView) findViewById(R.id.returnImage);
        promptLable=(TextView) findViewById(R.id.promptLable);
        usrPassword = (EditText) findViewById(R.id.usrPassword);
        confirmBttn = (Button) findViewById(R.id.confirmBttn);

        StatusBarCompat.fitSystemWithMargin(this,returnImage);

        // Three pieces, each with its own colour, are appended in order into one builder so a
        // single TextView shows them; the middle piece ends with "\n", which starts the last piece
        // on a new line.
        SpannableString Spanstr1=getSpnanable("您的账号价值连城,","#ffffff");
        SpannableString Spanstr2=getSpnanable("为确保您的账户安全\n","#cf6a00");
        SpannableString Spanstr3=getSpnanable("需要您的交易密码","#ffffff");
        SpannableStringBuilder ssb=new SpannableStringBuilder();
        ssb.append(Spanstr1);
        ssb.append(Spanstr2);
        ssb.append(Spanstr3);
        promptLable.setText(ssb);

        //返回按钮点击事件
        returnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //确认按钮点击事件
        confirmBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeLogin();
            }
        });
    }

    //获取SpannableString对象
    public SpannableString getSpnanable(String text, String colorValue){
        int intColor = Color.parseColor(colorValue);
        SpannableString spanStr = new SpannableString(text);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(intColor);
        // EXCLUSIVE_EXCLUSIVE means text later inserted at either edge of the span is not
        // coloured.
        spanStr.setSpan(colorSpan, 0, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanStr;
    }

    public void executeLogin() {
        String password = usrPassword.getText().toString().trim();
        // Checked after trimming, so a password of only spaces is rejected here and no request is
        // sent.
        if (TextUtils.isEmpty(password)) {
            ToastHelper.show("交易密码不能为空");
            return;
        }
        loadingDialog.show();
        password = CommonUtil.md5(password);
        // Disabled until a callback answers, so repeated taps can't send several requests; both
        // callbacks turn it back on.
        confirmBttn.setEnabled(false);
        BeanCallback<LoginUser> callback = new BeanCallback<LoginUser>() {

            @Override
            public LoginUser create() {
                return new LoginUser();
            }

            @Override
            public void onFailure(LoginUser data) {
                ToastHelper.show(data.getMessage());
                loadingDialog.dismiss();
                confirmBttn.setEnabled(true);
            }

            @Override
            public void onSuccess(final LoginUser data) {
                loadingDialog.dismiss();
                confirmBttn.setEnabled(true);
                App.getInstance().setLoginUser(data);
                getIntent().putExtra("success",true);
                // ActivityUsrLogin treats RESULT_OK for this screen as a finished login and closes
                // itself too.
                setResult(RESULT_OK);
                finish();
            }
        };
        HttpRequest.newInstance()
                .add("userid",tele_phone)
                .add("password",password)
                .add("action", "loginbypassword")
                .getbean(callback);
    }
}
