/*
 * Collects user feedback under one of three categories and posts it with the user's id and session
 * code. switchTabBar keeps the selected tab, the visibility of the phone-model field and sendType
 * in step. postFeedback checks the input against sendType before sending. On success the screen
 * closes; on failure it stays open and shows the server message if one came back.
 */
package com.eldania.ishop.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.status.StatusBarCompat;

public class ActivityFeedback extends AppBaseActivity implements View.OnClickListener {

    private LoadingDialog loading;

    private EditText content;
    private EditText phonetype;

    private TextView propose;
    private TextView goodidea;
    private TextView program;
    private Button sendBttn;

    private int sendType; //selected tab: 1 propose, 2 goodidea, 3 program

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        loading = new LoadingDialog(this);

        StatusBarCompat.translucentStatusBar(this,true);

        View headerBar = findViewById(R.id.headerBar);
        StatusBarCompat.fistSystemWidthPadding(this,headerBar);
        propose = (TextView) findViewById(R.id.propose);

        goodidea = (TextView)findViewById(R.id.goodidea);
        program = (TextView)findViewById(R.id.program);

        phonetype = (EditText)findViewById(R.id.phonetype);
        content = (EditText)findViewById(R.id.content);
        sendBttn = (Button)findViewById(R.id.sendBttn);

        propose.setOnClickListener(this);
        goodidea.setOnClickListener(this);
        program.setOnClickListener(this);
        sendBttn.setOnClickListener(this);

        ImageView returnImage = (ImageView)findViewById(R.id.returnImage);
        returnImage.setOnClickListener(this);

        // Starts on category 1, so sendType is set before any send.
        switchTabBar(1);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.returnImage){
            finish();
        }else if(id == R.id.propose){
            switchTabBar(1);
        }else if(id == R.id.goodidea){
            switchTabBar(2);
        }else if(id == R.id.program){
            switchTabBar(3);
        }else if(id == R.id.sendBttn){
            postFeedback();
        }
    }
    public void switchTabBar(int type){
        // The phone-model field is shown only for category 3, the one category for which
        // postFeedback requires and sends it.
        phonetype.setVisibility(type==3?View.VISIBLE:View.GONE);

        propose.setSelected(type == 1);
        goodidea.setSelected(type == 2);
        program.setSelected(type == 3);

        sendType = type;
    }

    public void postFeedback(){
        String type = phonetype.getText().toString();
        // The content is trimmed before its length is measured, but the phone model is taken as
        // typed.
        String msg = content.getText().toString().trim();
        if(sendType == 3 && TextUtils.isEmpty(type)){
            ToastHelper.show("请填写手机型号");
        }else if(msg.length() < 8){
            ToastHelper.show("主公，请您再写的稍微详细点。");
        }else{
            loading.show();
            BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
                @Override
                public IndexParser create() {
                    return new IndexParser();
                }

                @Override
                public void onFailure(@Nullable IndexParser data) {
                    // The dialog is dismissed in both callbacks, so the user can edit and send
                    // again after a failure.
                    if(data != null){
                        ToastHelper.show(data.getMessage());
                    }
                    loading.dismiss();
                }

                @Override
                public void onSuccess(IndexParser data) {
                    ToastHelper.show("感谢你的反馈，我们会认真阅读。");
                    loading.dismiss();
                    finish();
                }
            };
            LoginUser usr = App.getInstance().getLoginUser();
            HttpRequest request = HttpRequest.newInstance()
                    .postParams("userid",usr.userid)
                    .postParams("sessioncode",usr.sessioncode)
                    .postParams("type",sendType+"")
                    .postParams("content",msg)
                    .postParams("action","feedback");
            // The phone model is sent only for category 3, the same case that the check above
            // requires it for.
            if(sendType == 3){
                request.postParams("phone",type);
            }
            request.getbean(callback);
        }
    }
}
