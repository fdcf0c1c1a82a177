/*
 * Lets the user add a new shipping address through a form, checks it on the device, then sends it
 * to the server with action useraddredit and isdefault "1". The region field is not typed; it is
 * filled only by the picker dialog, which calls back into onOptionSelect. On success the address
 * is rebuilt from the form values plus the server-returned addrid and marked default. It is then
 * handed back to the caller as the "data" extra with RESULT_OK, and the screen closes. On failure
 * the loading dialog is dismissed and the form stays open so the user can try again.
 */
package com.eldania.ishop.activity.addr;

import android.content.Intent;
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
import com.eldania.ishop.dialog.ProviceListDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ProviceCity;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.BuildAddr;
import com.eldania.ishop.parser.UsrAddress;
import com.eldania.ishop.status.StatusBarCompat;

public class ActivityBuildAddr extends AppBaseActivity implements ProviceListDialog.OptionListener
{
    /**
     * Region picker; this activity registers itself as the listener, so choices arrive through
     * onOptionSelect.
     */
    private ProviceListDialog areaDialog;
    /**
     * Shown just before the request is sent and dismissed in both the success and the failure
     * callback.
     */
    private LoadingDialog loadDialog;

    private EditText userName;
    private EditText telphone;
    /**
     * A TextView, not an EditText: only onOptionSelect writes it, and postAddress reads its text
     * back as the province value.
     */
    private TextView userArea;
    private EditText house_no;
    private Button okeyBttn;


    @Override
    public void onCreate( @Nullable Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_build_addr );
        StatusBarCompat.translucentStatusBar( this, true );

        View headerBar = findViewById( R.id.headerBar );
        StatusBarCompat.fistSystemWidthPadding( this, headerBar );

        // The listener is set here, before the dialog can be opened, since only the userArea click
        // shows it.
        areaDialog = new ProviceListDialog( this );
        areaDialog.setOptionListener( this );

        loadDialog = new LoadingDialog( this );

        userName = (EditText) findViewById( R.id.userName );
        telphone = (EditText) findViewById( R.id.telphone );
        userArea = (TextView) findViewById( R.id.userArea );
        house_no = (EditText) findViewById( R.id.house_no );
        okeyBttn = (Button) findViewById( R.id.okeyBttn );

        userArea.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                areaDialog.show();
            }
        } );
        okeyBttn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                postAddress();
            }
        } );

        ImageView returnImage = (ImageView) findViewById( R.id.returnImage );
        returnImage.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                finish();
            }
        } );
    }


    @Override
    public void onOptionSelect( ProviceCity prov, ProviceCity city, @Nullable ProviceCity area )
    {
        // Names are joined with no separator; for example prov "A", city "B" and a null area give
        // "AB", and a non-null area "C" gives "ABC".
        String addre = prov.name + city.name;
        if (area != null) addre += area.name;
        userArea.setText( addre );
    }


    /**
     * Snapshots the four fields and checks them in order; the first failing check shows its toast
     * and returns before any request is made. The phone format check runs last, so an empty phone
     * gets the empty-field message, not the format one.
     */
    public void postAddress()
    {
        // Final so the anonymous callback can capture them; the result is built from these
        // snapshot values, not from whatever the fields hold when the reply arrives.
        final String name = userName.getText().toString();
        final String tel = telphone.getText().toString();
        final String province = userArea.getText().toString();
        final String addr = house_no.getText().toString();

        if (TextUtils.isEmpty( name ))
        {
            ToastHelper.show( "请填写真实姓名" );
            return;
        }
        if (TextUtils.isEmpty( tel ))
        {
            ToastHelper.show( "请填写联系电话" );
            return;
        }
        if (TextUtils.isEmpty( province ))
        {
            ToastHelper.show( "请选择所在地区" );
            return;
        }
        if (TextUtils.isEmpty( addr ))
        {
            ToastHelper.show( "请填写详细地址" );
            return;
        }
        // Rejects any non-empty phone that CommonUtil.isTelphone does not accept.
        if (!CommonUtil.isTelphone( tel ))
        {
            ToastHelper.show( "手机号码格式不正确" );
            return;
        }


        loadDialog.show();

        BeanCallback<BuildAddr> callback = new BeanCallback<BuildAddr>()
        {
            @Override
            public BuildAddr create()
            {
                return new BuildAddr();
            }


            @Override
            public void onSuccess( BuildAddr data )
            {
                ToastHelper.show( "地址添加成功" );
                loadDialog.dismiss();

                // Only the id comes from the server reply; every other value is the local form
                // input. isdefault is true to match the "1" sent in the request.
                UsrAddress usrAddress = new UsrAddress();
                usrAddress.id = data.addrid;
                usrAddress.username = name;
                usrAddress.tel = tel;
                usrAddress.province = province;
                usrAddress.addr = addr;
                usrAddress.isdefault = true;

                Intent result = new Intent();
                // ActivityUserAddr.onActivityResult reads this "data" extra under
                // BUILD_REQUEST_CODE and prepends it to its list.
                result.putExtra( "data", usrAddress );
                setResult( RESULT_OK, result );
                finish();
            }


            @Override
            public void onFailure( @Nullable BuildAddr data )
            {
                // A null body falls back to the generic network-error string; otherwise the
                // server's own message is shown.
                if (data != null)
                {
                    ToastHelper.show( data.getMessage() );
                } else
                {
                    ToastHelper.show( R.string.network_error );
                }
                loadDialog.dismiss();
            }
        };

        // Uses the same action as the edit screen but sends no addrid field.
        HttpRequest.newInstance()
                .add( "username", name )
                .add( "tel", tel )
                .add( "province", province )
                .add( "addr", addr )
                .add( "isdefault", "1" )
                .add( "action", "useraddredit" )
                .getbean( callback );
    }
}
