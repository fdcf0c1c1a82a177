/*
 * Edits an existing address that arrives as the Serializable "data" extra, prefilling the same
 * form the add screen uses. Validation matches the add screen. The request uses action
 * useraddredit and also sends addrid and the address's current default flag. On success the same
 * UsrAddress object is updated with the new form values and posted on the default EventBus. It is
 * then returned as the "data" extra with RESULT_OK, and the screen closes.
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

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.dialog.ProviceListDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ProviceCity;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.UsrAddress;
import com.eldania.ishop.status.StatusBarCompat;

import org.greenrobot.eventbus.EventBus;

public class ActivityEditAddr extends AppBaseActivity implements ProviceListDialog.OptionListener
{
    /**
     * The address being edited; the launching intent must carry it under "data", as
     * ActivityUserAddr.editAddress does. Its id and isdefault are never changed here.
     */
    private UsrAddress usrAddress;

    private ProviceListDialog areaDialog;
    private LoadingDialog loadDialog;

    private EditText userName;
    private EditText telphone;
    private TextView userArea;
    private EditText house_no;
    private Button okeyBttn;


    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Read before the views are bound, because the prefill step below depends on it.
        usrAddress = (UsrAddress) getIntent().getExtras().getSerializable( "data" );

        setContentView( R.layout.activity_edit_addr );
        StatusBarCompat.translucentStatusBar( this, true );

        View headerBar = findViewById( R.id.headerBar );
        StatusBarCompat.fistSystemWidthPadding( this, headerBar );


        areaDialog = new ProviceListDialog( this );
        areaDialog.setOptionListener( this );

        loadDialog = new LoadingDialog( this );

        userName = (EditText) findViewById( R.id.userName );
        telphone = (EditText) findViewById( R.id.telphone );
        userArea = (TextView) findViewById( R.id.userArea );
        house_no = (EditText) findViewById( R.id.house_no );
        okeyBttn = (Button) findViewById( R.id.okeyBttn );


        // Prefill from the stored address; the region field shows the saved province string until
        // the picker replaces it.
        userName.setText( usrAddress.username );
        telphone.setText( usrAddress.tel );
        userArea.setText( usrAddress.province );
        house_no.setText( usrAddress.addr );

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
        // Replaces the whole region text with the new joined names, for example "A" + "B" + "C"
        // gives "ABC". A null area is left out.
        String addre = prov.name + city.name;
        if (area != null) addre += area.name;
        userArea.setText( addre );
    }


    /**
     * Same validation order as the add screen: four emptiness checks, then the phone format. The
     * first failure shows a toast and returns before the loading dialog or request.
     */
    public void postAddress()
    {
        // Final so the success callback can copy these snapshot values into usrAddress.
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
        if (!CommonUtil.isTelphone( tel ))
        {
            ToastHelper.show( "手机号码格式不正确" );
            return;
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
            public void onSuccess( IndexParser data )
            {
                ToastHelper.show( "地址编辑成功" );
                loadDialog.dismiss();

                // Only the four form fields are overwritten; id and isdefault keep the values
                // received from the intent.
                usrAddress.username = name;
                usrAddress.tel = tel;
                usrAddress.province = province;
                usrAddress.addr = addr;
                Intent result = new Intent();
                result.putExtra( "data", usrAddress );
                // Broadcasts the updated address to any subscribers of UsrAddress events on the
                // default bus, in addition to the activity result below.
                EventBus.getDefault().post( usrAddress );
                // ActivityUserAddr reads "data" under EDIT_REQUEST_CODE and merges it into its
                // list by matching id.
                setResult( RESULT_OK, result );
                finish();
            }


            @Override
            public void onFailure( @Nullable IndexParser data )
            {
                // A null body falls back to the generic network-error string; otherwise the
                // server's message is shown.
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

        App.getInstance().getLoginUser();
        // The current flag is sent back unchanged (true gives "1", false gives "0"), so editing
        // never changes which address is the default.
        HttpRequest.newInstance()
                .add( "username", name )
                .add( "tel", tel )
                .add( "addrid", usrAddress.id )
                .add( "province", province )
                .add( "addr", addr )
                .add( "isdefault", usrAddress.isdefault ? "1" : "0" )
                .add( "action", "useraddredit" )
                .getbean( callback );
    }
}
