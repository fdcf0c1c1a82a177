/*
 * Edits one saved user address that arrives as the Serializable "data" extra. The form is
 * prefilled from it, the area is picked through PrefectureDialog, and on confirm the inputs are
 * checked and sent with action "useraddredit". Only after the server accepts are the new values
 * copied into the same UsrAddress object. That object is then posted on EventBus and returned with
 * RESULT_OK before the screen finishes.
 */
package com.eldania.ishop.activity;

import android.content.Intent;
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
import com.eldania.ishop.dialog.PrefectureDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.Prefecture;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.UsrAddress;
import com.eldania.ishop.status.StatusBarCompat;

import org.greenrobot.eventbus.EventBus;

public class ActivityEditAddr extends AppBaseActivity implements PrefectureDialog.OptionListener
{
    private PrefectureDialog areaDialog;
    private LoadingDialog loadDialog;

    private UsrAddress usrAddress;
    private EditText userName,telphone,house_no;
    private TextView userArea;
    private Button okeyBttn;

    /**
     * The "data" extra is required: the UsrAddress is read before the layout is set and fills all
     * four fields, with userArea showing the province text.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        usrAddress = (UsrAddress) bundle.getSerializable("data");
        setContentView(R.layout.activity_edit_addr);
        StatusBarCompat.translucentStatusBar(this,true);
        View headerBar = findViewById(R.id.headerBar);
        StatusBarCompat.fistSystemWidthPadding(this,headerBar);
        areaDialog = new PrefectureDialog(this);
        areaDialog.setOptionListener(this);
        loadDialog = new LoadingDialog(this);
        userName = (EditText)   findViewById(R.id.userName);
        telphone = (EditText)   findViewById(R.id.telphone);
        userArea = (TextView)   findViewById(R.id.userArea);
        house_no = (EditText)   findViewById(R.id.house_no);
        okeyBttn = (Button)     findViewById(R.id.okeyBttn);
        userName.setText(usrAddress.username);
        telphone.setText(usrAddress.tel);
        userArea.setText(usrAddress.province);
        house_no.setText(usrAddress.addr);

        userArea.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                areaDialog.show();
            }
        });
        okeyBttn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                postAddress();
            }
        });
        ImageView returnImage = (ImageView) findViewById(R.id.returnImage);
        returnImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    /**
     * Joins the names without a separator, e.g. province and city alone when no area is given. The
     * combined text is later sent as the "province" parameter.
     */
    @Override
    public void onOptionSelect(Prefecture prov, Prefecture city, Prefecture area)
    {
        String text = prov.name+city.name;
        if(area!=null){
            text+=area.name;
        }
        userArea.setText(text);
    }

    /**
     * Values are not trimmed. Checks run in order: name, phone, area and address must be
     * non-empty, then the phone must pass CommonUtil.isTelphone. The first failure shows a toast
     * and stops before any request.
     */
    public void postAddress()
    {
        final String name = userName.getText().toString();
        final String tel = telphone.getText().toString();
        final String province = userArea.getText().toString();
        final String addr = house_no.getText().toString();
        if(TextUtils.isEmpty(name)){
            ToastHelper.show("请填写真实姓名");
            return;
        }
        if(TextUtils.isEmpty(tel)){
            ToastHelper.show("请填写联系电话");
            return;
        }
        if(TextUtils.isEmpty(province)){
            ToastHelper.show("请选择所在地区");
            return;
        }
        if(TextUtils.isEmpty(addr)){
            ToastHelper.show("请填写详细地址");
            return ;
        }
        if(!CommonUtil.isTelphone(tel)){
            ToastHelper.show("手机号码格式不正确");
            return ;
        }

        loadDialog.show();
        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>()
        {
            @Override
            public IndexParser create()
            {
                return new IndexParser();
            }

            @Override
            public void onFailure(@Nullable IndexParser data)
            {
                ToastHelper.show(data.getMessage());
                loadDialog.dismiss();
            }

            // The address object changes only here, so a failed request leaves the caller's copy
            // untouched. The same instance is both broadcast and put into the result intent.
            @Override
            public void onSuccess(IndexParser data)
            {
                ToastHelper.show("地址编辑成功");
                loadDialog.dismiss();
                usrAddress.username = name;
                usrAddress.tel = tel;
                usrAddress.province = province;
                usrAddress.addr = addr;
                Intent intent = new Intent();
                intent.putExtra("data", usrAddress);
                EventBus.getDefault().post(usrAddress);
                setResult(RESULT_OK, intent);
                finish();
            }
        };

        // addrid selects the address to update, and isdefault is resent unchanged as "1" or "0" so
        // that editing keeps the default flag.
        LoginUser usr = App.getInstance().getLoginUser();
        HttpRequest.newInstance()
                .postParams("userid", usr.userid)
                .postParams("sessioncode", usr.sessioncode)
                .postParams("username", name)
                .postParams("tel", tel)
                .postParams("addrid", usrAddress.id)
                .postParams("province", province)
                .postParams("addr", addr)
                .postParams("isdefault", usrAddress.isdefault?"1":"0")
                .postParams("action", "useraddredit")
                .getbean(callback);

    }
}
