/*
 * Shows the user's addresses, fetched with action useraddr, in a RecyclerView through AddrAdapter;
 * every refresh replaces the adapter with a new one. The "optionMode" extra picks between two
 * modes. Management mode shows a default selector on each row, and option mode shows a use-this
 * button that returns the chosen address to the caller. Adding and editing open ActivityBuildAddr
 * and ActivityEditAddr for a result, which is merged into the adapter's list without reloading.
 * Setting a default and deleting first call the server, then change that same list in place and
 * notify the adapter.
 */
package com.eldania.ishop.activity.addr;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldania.ishop.App;
import com.eldania.ishop.Msg;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.dialog.ConfirmDialog;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.UsrAddress;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.EasyScrollView;
import com.eldania.ishop.widget.helper.FlowScrollDispatcher;
import com.eldania.ishop.widget.helper.MaterialRefreshHeader;
import com.eldania.ishop.widget.helper.OnRefreshListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityUserAddr extends AppBaseActivity implements OnRefreshListener
{
    /**
     * Request codes that onActivityResult uses to tell an add result from an edit result.
     */
    public static final int BUILD_REQUEST_CODE = 1;
    public static final int EDIT_REQUEST_CODE = 2;

    private ImageView buildImage;
    private TextView headerLable;
    private ConfirmDialog confirmDialog;
    private MaterialRefreshHeader refreshHeader;
    private RecyclerView recyclerView;
    private AddrAdapter addrAdapter;
    private LoadingDialog loadingDialog;
    /**
     * Holds the value returned by getlist for the most recent refresh; each refresh overwrites it.
     */
    private HttpRequest addrsRequest;

    private boolean optionMode; //选择模式


    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_user_addr );

        // Defaults to false when the extra is absent, which gives management mode.
        optionMode = getIntent().getBooleanExtra( "optionMode", false );

        refreshHeader = (MaterialRefreshHeader) findViewById( R.id.refreshHeader );
        recyclerView = (RecyclerView) findViewById( R.id.recyclerView );
        buildImage = (ImageView) findViewById( R.id.buildImage );
        View headerBar = findViewById( R.id.headerBar );

        StatusBarCompat.translucentStatusBar( this, true );
        StatusBarCompat.fistSystemWidthPadding( this, headerBar );
        StatusBarCompat.fitSystemWithMargin( this, refreshHeader );


        headerLable = (TextView) findViewById( R.id.headerLable );
        headerLable.setText( optionMode ? "选择收货地址" : "地址管理" );

        confirmDialog = new ConfirmDialog( this );
        loadingDialog = new LoadingDialog( this );

        // Final so the anonymous ItemDecoration can capture it.
        final int spaceSize = getResources().getDimensionPixelSize( R.dimen.item_default_space );
        recyclerView.setLayoutManager( new LinearLayoutManager( this ) );
        recyclerView.addItemDecoration( new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets( Rect outRect, View view, RecyclerView parent, RecyclerView.State state )
            {
                super.getItemOffsets( outRect, view, parent, state );
                // Every item, the first included, gets this top gap, so there is also space above
                // the first row.
                outRect.top = spaceSize;
            }
        } );


        buildImage.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                Intent intent = new Intent( ActivityUserAddr.this, ActivityBuildAddr.class );
                startActivityForResult( intent, BUILD_REQUEST_CODE );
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

        refreshHeader.setOnRefreshListener( this );
        // The list is only requested in onRefresh; onActivityResult also calls autoRefresh when an
        // address is added before any list has loaded.
        refreshHeader.autoRefresh();
        EasyScrollView uiScrollView = (EasyScrollView) findViewById( R.id.uiScrollView );
        uiScrollView.setScrollDispatcher( new FlowScrollDispatcher( recyclerView ) );
    }


    /**
     * Requests the whole list again. array picks the "datas" array out of the reply, and create
     * supplies one UsrAddress per element. Both outcomes call onRequestFinish so the header leaves
     * its refreshing state.
     */
    @Override
    public void onRefresh()
    {
        ListCallback<UsrAddress> callback = new ListCallback<UsrAddress>()
        {
            @Override
            public UsrAddress create()
            {
                return new UsrAddress();
            }


            @Override
            public JSONArray array( JSONObject rq ) throws Exception
            {
                return rq.getJSONArray( "datas" );
            }


            @Override
            public void onSuccess( List<UsrAddress> list )
            {
                // A new adapter replaces the old one, so any local changes made to the previous
                // list are dropped in favour of the server's list.
                addrAdapter = new AddrAdapter( list, optionMode );
                recyclerView.setAdapter( addrAdapter );

                refreshHeader.onRequestFinish();
            }


            @Override
            public void onFailure( int errorCode, String err )
            {
                // Unlike the form screens, the error text comes straight from the callback's err
                // argument.
                ToastHelper.show( err );
                refreshHeader.onRequestFinish();
            }
        };

        addrsRequest = HttpRequest.newInstance()
                .add( "action", "useraddr" )
                .getlist( callback );
    }


    @Override
    public void onActivityResult( int requstCode, int resultCode, Intent data )
    {
        // Results are merged into the current adapter without reloading, unless no list has
        // loaded yet. A new address is prepended, and an edited one is updated in place by id.
        if (requstCode == BUILD_REQUEST_CODE && resultCode == RESULT_OK)
        {
            UsrAddress usrAddress = (UsrAddress) data.getSerializableExtra( "data" );
            if (addrAdapter == null)
            {
                refreshHeader.autoRefresh();
            } else
            {
                addrAdapter.appendAddress( usrAddress );
            }
        }
        if (requstCode == EDIT_REQUEST_CODE && resultCode == RESULT_OK)
        {
            UsrAddress usrAddress = (UsrAddress) data.getSerializableExtra( "data" );
            addrAdapter.refreshAddress( usrAddress );
        }
    }


    /**
     * Reached from a row's use-this button, which is visible only in option mode; returns the
     * chosen address as "data" with RESULT_OK.
     */
    public void opt_address( UsrAddress addr )
    {
        Intent result = new Intent();
        result.putExtra( "data", addr );
        setResult( RESULT_OK, result );
        finish();
    }


    /**
     * Passes the row's own UsrAddress, so the edit result can later be matched back to it by id.
     */
    public void editAddress( UsrAddress data )
    {
        Intent intent = new Intent( ActivityUserAddr.this, ActivityEditAddr.class );
        intent.putExtra( "data", data );
        startActivityForResult( intent, EDIT_REQUEST_CODE );
    }


    /**
     * Tells the server to make addr the default, then updates the local list. Other items are
     * cleared by reference identity (==), so addr must be the exact object held in the list, which
     * the row click listeners supply. Example: [A(default), B, C] with C chosen gives A and B
     * cleared, findIndex 2, and then [C, A, B].
     */
    public void setDefault( final UsrAddress addr )
    {
        loadingDialog.show();

        App.getInstance().getLoginUser();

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
                loadingDialog.dismiss();

                int findIndex = -1;
                List<UsrAddress> datalist = addrAdapter.getDatalist();
                // Set before the loop, so addr is marked default even if it is no longer in the
                // list.
                addr.isdefault = true;
                for (int i = 0; i < datalist.size(); i++)
                {
                    UsrAddress usrAddress = datalist.get( i );
                    if (usrAddress == addr)
                    {
                        findIndex = i;
                    } else
                    {
                        usrAddress.isdefault = false;
                    }
                }

                // If addr is not found, for example because a refresh replaced the list while the
                // request was running, flags still change but nothing moves.
                if (findIndex >= 0)
                {
                    datalist = addrAdapter.getDatalist();
                    // Removal by index comes before the insert at 0, so the item appears exactly
                    // once, at the top.
                    datalist.remove( findIndex );
                    datalist.add( 0, addr );
                }
                addrAdapter.notifyDataSetChanged();
            }


            @Override
            public void onFailure( @Nullable IndexParser data )
            {
                // Any failure shows the generic network error, even when the server sent a
                // message.
                ToastHelper.show( R.string.network_error );
                loadingDialog.dismiss();
            }
        };

        HttpRequest.newInstance()
                .add( "id", addr.id )
                .add( "action", "useraddrsetdefault" )
                .getbean( callback );
    }


    /**
     * The one shared dialog gets a new listener on every call, so the confirm action always
     * deletes the address from the latest call. Any button dismisses the dialog; only
     * BUTTON_CONFIRM_ID goes on to delete.
     */
    public void showConfirm( final UsrAddress data )
    {
        confirmDialog.setMessage( "确定删除该地址吗?" );
        confirmDialog.setOnClickListener( new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                dialog.dismiss();

                if (which == ConfirmDialog.BUTTON_CONFIRM_ID)
                {
                    deleteAddr( data );
                }
            }
        } );
        confirmDialog.show();
    }


    /**
     * Deletes on the server using the generic pubdelete action, with mdb set to useraddr and the
     * address id.
     */
    public void deleteAddr( final UsrAddress addr )
    {
        loadingDialog.show();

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
                loadingDialog.dismiss();

                // List.remove(Object) matches with equals; if nothing matches, the list is left
                // unchanged but the toast and event still follow.
                addrAdapter.getDatalist().remove( addr );
                addrAdapter.notifyDataSetChanged();

                ToastHelper.show( "删除成功" );
                // Posts the value returned by Msg.CLEARADDR_ACTION.setStr with the deleted id on
                // the default EventBus, so other subscribers can react to the removal.
                EventBus.getDefault().post( Msg.CLEARADDR_ACTION.setStr( addr.id ) );
            }


            @Override
            public void onFailure( @Nullable IndexParser data )
            {
                ToastHelper.show( R.string.network_error );
                loadingDialog.dismiss();
            }
        };

        App.getInstance().getLoginUser();
        HttpRequest.newInstance()
                .add( "id", addr.id )
                .add( "mdb", "useraddr" )
                .add( "action", "pubdelete" )
                .getbean( callback );
    }


    /**
     * Keeps the list reference from the refresh callback; setDefault and deleteAddr change it
     * through getDatalist and then notify. isOption fixes which row controls are visible.
     */
    private class AddrAdapter extends RecyclerView.Adapter<AddrHolder>
    {
        private boolean isOption;
        private List<UsrAddress> datalist;


        public AddrAdapter( List<UsrAddress> datalist, boolean isOption )
        {
            this.datalist = datalist;
            this.isOption = isOption;
        }


        /**
         * Finds the first item whose id equals data.id and copies the four editable fields into
         * it, leaving isdefault as it was. Example: ids [7, 9] with data.id 9 updates index 1 and
         * refreshes only that row. No match means no notify.
         */
        public void refreshAddress( UsrAddress data )
        {
            int editIndex = -1;
            int datasize = datalist.size();
            for (int i = 0; i < datasize; i++)
            {
                UsrAddress addr = datalist.get( i );
                if (addr.id.equals( data.id ))
                {
                    addr.username = data.username;
                    addr.tel = data.tel;
                    addr.province = data.province;
                    addr.addr = data.addr;
                    editIndex = i;
                    break;
                }
            }

            if (editIndex >= 0) notifyItemChanged( editIndex );
        }


        /**
         * A new address always comes back marked default from the add screen, so the first item
         * still flagged default is cleared before the new one is inserted at index 0. A full
         * refresh is used because every position shifts and an older row's flag changes.
         */
        public void appendAddress( UsrAddress data )
        {
            int datasize = datalist.size();
            for (int i = 0; i < datasize; i++)
            {
                UsrAddress addr = datalist.get( i );
                if (addr.isdefault)
                {
                    addr.isdefault = false;
                    break;
                }
            }

            datalist.add( 0, data );
            notifyDataSetChanged();
        }


        public List<UsrAddress> getDatalist()
        {
            return datalist;
        }


        @Override
        public AddrHolder onCreateViewHolder( ViewGroup parent, int viewType )
        {
            View itemView = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_usr_address, parent, false );
            return new AddrHolder( itemView );
        }


        @Override
        public void onBindViewHolder( AddrHolder holder, int position )
        {
            // Final so the click listeners below act on this row's own object.
            final UsrAddress data = datalist.get( position );

            // mask the middle digits of an 11-digit phone number
            String subphone = data.tel;
            // For example "12345678901" becomes "123****8901"; a phone of any other length is
            // shown unchanged.
            if (data.tel.length() == 11)
            {
                String telphone = data.tel;
                subphone = telphone.substring( 0, 3 ) + "****" + telphone.substring( 7, 11 );
            }
            // Name and phone are joined with no separator, as are province and street address on
            // the next line.
            holder.userLable.setText( data.username + subphone );
            holder.addrLable.setText( data.province + data.addr );

            holder.selector.setSelected( data.isdefault );
            // Management mode shows the default selector, and option mode shows the use-this
            // button in its place.
            holder.selector.setVisibility( isOption ? View.GONE : View.VISIBLE );
            holder.use_this.setVisibility( isOption ? View.VISIBLE : View.GONE );

            holder.selector.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // Tapping the row that is already default sends no request.
                    if (!data.isdefault)
                    {
                        setDefault( data );
                    }
                }
            } );
            holder.use_this.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    opt_address( data );
                }
            } );

            holder.editText.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    editAddress( data );
                }
            } );

            holder.icdelete.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    showConfirm( data );
                }
            } );
        }


        @Override
        public int getItemCount()
        {
            return datalist.size();
        }
    }


    /**
     * Looks up a row's views once when it is inflated; the outer class can read the private fields
     * because this class is nested in it.
     */
    static class AddrHolder extends RecyclerView.ViewHolder
    {
        private TextView userLable;
        private TextView addrLable;
        private TextView use_this;
        private TextView selector;
        private TextView editText;
        private TextView icdelete;


        public AddrHolder( View itemView )
        {
            super( itemView );
            userLable = (TextView) itemView.findViewById( R.id.userLable );
            addrLable = (TextView) itemView.findViewById( R.id.addrLable );
            use_this = (TextView) itemView.findViewById( R.id.use_this );
            selector = (TextView) itemView.findViewById( R.id.selector );
            editText = (TextView) itemView.findViewById( R.id.editText );
            icdelete = (TextView) itemView.findViewById( R.id.icdelete );
        }
    }
}
