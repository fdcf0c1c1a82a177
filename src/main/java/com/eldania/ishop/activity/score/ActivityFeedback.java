/*
 * Feedback form with three category tabs, where the selected tab's number from 1 to 3 is kept in
 * sendType and sent as the feedback type. Tab 3 also shows a phone model field, which then becomes
 * required and is posted as "phone". Sending checks the inputs, shows a loading dialog, posts the
 * feedback and closes the screen on success.
 */
package com.eldania.ishop.activity.score;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.status.StatusBarCompat;

public class ActivityFeedback extends AppBaseActivity implements View.OnClickListener {
    private LoadingDialog loading;
    private TextView propose;
    private TextView goodidea;
    private TextView program;
    private EditText phonetype;
    private EditText content;
    private Button sendBttn;

    /**
     * Current category, 1, 2 or 3, set only through switchTabBar, and onCreate starts it at 1.
     */
    private int sendType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        loading = new LoadingDialog(this);

        StatusBarCompat.translucentStatusBar(this, true);
        View headerBar = findViewById(R.id.headerBar);
        StatusBarCompat.fistSystemWidthPadding(this, headerBar);

        propose = (TextView) findViewById(R.id.propose);
        goodidea = (TextView) findViewById(R.id.goodidea);
        program = (TextView) findViewById(R.id.program);
        phonetype = (EditText) findViewById(R.id.phonetype);
        content = (EditText) findViewById(R.id.content);
        sendBttn = (Button) findViewById(R.id.sendBttn);
        propose.setOnClickListener(this);
        goodidea.setOnClickListener(this);
        program.setOnClickListener(this);
        sendBttn.setOnClickListener(this);

        ImageView returnImage = (ImageView) findViewById(R.id.returnImage);
        returnImage.setOnClickListener(this);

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

    /**
     * Shows the phone model field only for type 3 and marks just the matching tab selected. Hiding
     * the field keeps its text, but postFeedback reads it only when the type is 3.
     */
    public void switchTabBar(int type){
        phonetype.setVisibility(type == 3 ? View.VISIBLE : View.GONE);
        propose.setSelected(type == 1);
        goodidea.setSelected(type == 2);
        program.setSelected(type == 3);
        sendType = type;
    }

    public void postFeedback(){
        String type = phonetype.getText().toString();
        String msg = content.getText().toString().trim();
        // The message must be at least 8 characters after trimming, so "too slow" (8) passes and
        // "bad app" (7) is rejected with a toast.
        if(sendType==3 && TextUtils.isEmpty(type)){
            ToastHelper.show("请填写手机型号");
            return;
        }else if(msg.length() < 8){
            ToastHelper.show("主公，请您再写的稍微详细点。");
            return;
        }
        // Dismissed in both callbacks, and on failure the screen stays open so the same text can
        // be sent again.
        loading.show();
        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            @Override
            public void onFailure(@Nullable IndexParser data) {
                // Null data means there is no server message to show.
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
        // sendType goes as a decimal string, and the phone model is added only for type 3.
        HttpRequest request = HttpRequest.newInstance()
                .add("type", "" + sendType)
                .add("content", msg)
                .add("action", "feedback");
        if(sendType == 3){
            request.add("phone", type);
        }
        request.getbean(callback);
    }
}
