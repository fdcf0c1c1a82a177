/*
 * Screen that collects a password for a phone number passed in by the caller, hashes it and posts
 * a password login request. onCreate reads the number from the intent extras, builds a
 * three-colour prompt with getSpnanable and wires the buttons. executeLogin then validates the
 * input, locks the confirm button and shows a dialog until the callback either shows the server
 * message or stores the user and finishes with RESULT_OK.
 */
package com.eldania.ishop.activity;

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

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.status.StatusBarCompat;

public class ActivityUsrCode extends AppCompatActivity{

    /**
     * Extras key under which the caller puts the phone number; ActivityUsrLogin writes it with
     * this same constant.
     */
    public static final String TELPHONE = "telphone";
    private ImageView returnImage;
    private TextView promptLable;
    private EditText usrPassword;
    private Button confirmBttn;
    private LoadingDialog loadingDialog;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usrcode);

        loadingDialog = new LoadingDialog(this);
        StatusBarCompat.translucentStatusBar(this,true);

        // Without extras tele_phone stays null, and that null is what executeLogin later posts as
        // the user id.
        if(getIntent().getExtras() != null){
            tele_phone = getIntent().getExtras().getString(TELPHONE);
        }

        returnImage = (ImageView) findViewById(R.id.returnImage);
        promptLable = (TextView) findViewById(R.id.promptLable);
        usrPassword = (EditText) findViewById(R.id.usrPassword);
        confirmBttn = (Button) findViewById(R.id.confirmBttn);

        StatusBarCompat.fitSystemWithMargin(this,returnImage);

        // Each segment carries its own colour span, so the builder holds three differently
        // coloured runs in one TextView; the newline ending the second segment puts the third on
        // its own line.
        SpannableString firstPan = getSpnanable("您的账号价值连城,","#ffffff");
        SpannableString secondPan = getSpnanable("为确保您的账户安全\n","#cf6a00");
        SpannableString thirdPan = getSpnanable("需要您的交易密码","#ffffff");

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(firstPan);
        sb.append(secondPan);
        sb.append(thirdPan);

        promptLable.setText(sb);

        returnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        confirmBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeLogin();
            }
        });
    }

    /**
     * Colours the whole text with one span; Color.parseColor accepts forms such as #RRGGBB and
     * throws IllegalArgumentException on strings it cannot parse. EXCLUSIVE_EXCLUSIVE keeps text
     * inserted at either edge from picking up the colour.
     */
    public SpannableString getSpnanable(String string,String color){

        int realColor= Color.parseColor(color);
        SpannableString spannableString = new SpannableString(string);
        spannableString.setSpan(new ForegroundColorSpan(realColor),0,string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private String tele_phone;
    public void executeLogin(){
        final String password = usrPassword.getText().toString().trim();
        // Whitespace-only input trims to empty and is rejected before any dialog or request
        // starts.
        if(TextUtils.isEmpty(password)){
            ToastHelper.show("交易密码不能为空");
            return;
        }
        loadingDialog.show();

        // Only the MD5 digest of the trimmed password is sent, not the typed text.
        String md5_pass = CommonUtil.md5(password);
        // Stays disabled until a callback runs, so repeated taps cannot send parallel login
        // requests; both callbacks re-enable it.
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
            public void onSuccess(LoginUser data) {
                loadingDialog.dismiss();
                confirmBttn.setEnabled(true);
                // Stores the user app-wide before finishing; RESULT_OK makes ActivityUsrLogin
                // close as well in its onActivityResult.
                App.getInstance().setLoginUser(data);
                getIntent().putExtra("success",true);
                setResult(RESULT_OK);
                finish();
            }
        };
        HttpRequest.newInstance().postParams("userid",tele_phone)
                .postParams("password",md5_pass)
                .postParams("action","loginbypassword").getbean(callback);
    }
}
