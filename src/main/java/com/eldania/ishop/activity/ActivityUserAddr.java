/*
 * Shows the logged-in user's shipping addresses in a pull-to-refresh list. From that list the user
 * can add, edit, delete or set a default address, and when the caller sets the optionMode extra,
 * the user can instead pick one address and return it. Each refresh posts a "useraddr" request and
 * replaces the adapter with a new one built from the response. Later edits, default changes,
 * deletions and results from the builder or editor all change that adapter's list in place and
 * then notify the RecyclerView. The build and edit screens are started for a result, and the
 * UsrAddress they return in the "data" extra is merged into the list in onActivityResult.
 */
package com.eldania.ishop.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.eldania.ishop.dialog.ConfirmDialog;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.UsrAddress;
import com.eldania.ishop.status.StatusBarCompat;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityUserAddr extends AppBaseActivity implements OnRefreshListener{

    /**
     * Request codes passed to startActivityForResult so that onActivityResult can tell a newly
     * built address from an edited one.
     */
    public static final int BUILD_REQUEST_CODE = 1;
    public static final int EDIT_REQUEST_CODE = 2;

    /**
     * True when the caller passed optionMode; it switches the title and makes each row show the
     * pick button instead of the default selector.
     */
    private boolean optionMode;
    private HttpRequest addrsRequest;
    /**
     * Null until the first refresh succeeds or the first built address comes back; each successful
     * refresh replaces it with a new instance.
     */
    private AddrAdapter addrAdapter;
    private ConfirmDialog confirmDialog;
    private LoadingDialog loadingDialog;

    private SmartRefreshLayout refresh_view;
    private RecyclerView recyclerView;
    private ImageView buildImage;
    private TextView headerLable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_addr);

        // Defaults to false, so the screen acts as address management unless the caller asks for
        // selection.
        optionMode = getIntent().getBooleanExtra("optionMode" ,false);
        final View headerBar = findViewById(R.id.headerBar);
        // Gives the header top padding, and the refresh layout below a margin, so that content
        // sits under the translucent status bar rather than behind it.
        StatusBarCompat.translucentStatusBar(this, true);
        StatusBarCompat.fistSystemWidthPadding(this, headerBar);

        headerLable = findViewById(R.id.headerLable);
        headerLable.setText(optionMode ? "选择收货地址" : "地址管理");

        confirmDialog = new ConfirmDialog(this);
        loadingDialog = new LoadingDialog(this);

        refresh_view = findViewById(R.id.refresh_view);
        recyclerView = findViewById(R.id.recyclerView);
        buildImage = findViewById(R.id.buildImage);

        StatusBarCompat.fitSystemWithMargin(this, refresh_view);
        // All addresses arrive in one request, so load-more is turned off and only pull-to-refresh
        // remains.
        refresh_view.setEnableLoadMore(false);

        final int spaceSize = getResources().getDimensionPixelSize(R.dimen.item_default_space);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Adds item_default_space above every row, including the first one, so the list also
        // starts with a gap.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.top = spaceSize;
            }
        });

        buildImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(ActivityUserAddr.this, ActivityBuildAddr.class);
                // The result comes back with BUILD_REQUEST_CODE and is put at the top of the list
                // in onActivityResult.
                ActivityUserAddr.this.startActivityForResult(intent, BUILD_REQUEST_CODE);
            }
        });

        ImageView returnImage = findViewById(R.id.returnImage);
        returnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUserAddr.this.finish();
            }
        });

        refresh_view.setOnRefreshListener(this);
        // Triggers onRefresh straight away, so the list loads when the screen opens without the
        // user having to pull.
        refresh_view.autoRefresh();

    }

    @Override
    public void onActivityResult(int requstCode,int resultCode, final Intent data){

        if(requstCode == BUILD_REQUEST_CODE && resultCode == RESULT_OK){
            UsrAddress address = (UsrAddress)data.getSerializableExtra("data");
            // A built address can arrive before any refresh has succeeded, so an empty adapter is
            // created to hold it.
            if(addrAdapter == null){
                addrAdapter = new AddrAdapter(new ArrayList<UsrAddress>(), optionMode);
                recyclerView.setAdapter(addrAdapter);
            }
            addrAdapter.appendAddress(address);
        }

        if(requstCode == EDIT_REQUEST_CODE && resultCode == RESULT_OK){
            UsrAddress address = (UsrAddress)data.getSerializableExtra("data");
            // The edited fields are copied onto the row with the same id instead of replacing the
            // object.
            addrAdapter.refreshAddress(address);
        }
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {

        ListCallback<UsrAddress> callback = new ListCallback<UsrAddress>() {
            @Override
            public JSONArray array(JSONObject rq) throws Exception {
                // Entries are read from the "datas" array of the response, and each one is filled
                // into a fresh UsrAddress from create().
                return rq.getJSONArray("datas");
            }

            @Override
            public UsrAddress create() {
                return new UsrAddress();
            }

            @Override
            public void onFailure(int errorCode) {
                ToastHelper.show(R.string.network_error);
                refresh_view.finishRefresh();
            }

            @Override
            public void onSuccess(List<UsrAddress> list) {
                // A new adapter replaces the old one instead of merging with it, so rows added
                // locally since the last load give way to the server list.
                addrAdapter = new AddrAdapter(list, optionMode);
                recyclerView.setAdapter(addrAdapter);
                refresh_view.finishRefresh();
            }
        };

        LoginUser usr = App.getInstance().getLoginUser();
        // The logged-in user's userid and sessioncode go with every request on this screen; this
        // one uses the "useraddr" action.
        this.addrsRequest = HttpRequest.newInstance().postParams("userid", usr.userid).postParams("sessioncode", usr.sessioncode)
                .postParams("action", "useraddr").getlist(callback);
    }


    /**
     * Used in option mode: returns the chosen address to the caller in the "data" extra and
     * closes, with no server call.
     */
    public void opt_address(UsrAddress addr){

        final Intent intent = new Intent();
        intent.putExtra("data", addr);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void editAddress(UsrAddress addr){

        // The editor receives the address through "data", and its result comes back with
        // EDIT_REQUEST_CODE.
        final Intent intent = new Intent(ActivityUserAddr.this, ActivityEditAddr.class);
        intent.putExtra("data", addr);
        startActivityForResult(intent, EDIT_REQUEST_CODE);
    }

    /**
     * Asks the server to make addr the default; the loading dialog stays up until the callback
     * dismisses it.
     */
    public void setDefault(final UsrAddress addr){

        loadingDialog.show();
        LoginUser usr = App.getInstance().getLoginUser();
        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            @Override
            public void onFailure(@Nullable IndexParser data) {
                ToastHelper.show(R.string.network_error);
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(IndexParser data) {
                loadingDialog.dismiss();
                final List<UsrAddress> list = addrAdapter.getDatalist();
                int index = -1;
                // Runs only after the server accepts: the chosen address becomes the default and
                // every other row in the list loses the flag.
                addr.isdefault = true;

                for(int i=0; i<list.size(); i++){

                    final UsrAddress item = list.get(i);

                    // Matched by reference, not by id, because addr is the same object bound to
                    // the tapped row.
                    if(item == addr){
                        index = i;
                    }else {
                        item.isdefault = false;
                    }
                }

                // Moves the new default to the top. For example, with rows [A(default), B, C] and
                // C chosen, index is 2 and the list becomes [C, A, B] with only C flagged.
                if(index >= 0) {
                    final List<UsrAddress> datalist = addrAdapter.getDatalist();
                    datalist.remove(index);
                    datalist.add(0, addr);
                }

                // A full refresh is used because both the flags and the row positions may have
                // changed.
                addrAdapter.notifyDataSetChanged();
            }
        };

        HttpRequest.newInstance().postParams("userid", usr.userid).postParams("sessioncode", usr.sessioncode)
                .postParams("id",addr.id).postParams("action", "useraddrsetdefault").getbean(callback);

    }

    public void showConfirm(final UsrAddress addr){

        confirmDialog.setMessage("确定删除该地址吗?");
        // The listener is replaced on every call, so the shared dialog always acts on the address
        // most recently passed here.
        confirmDialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                // Only the confirm button leads to deletion; any other button just closes the
                // dialog.
                if(which == R.id.bttnConfirm){
                    deleteAddr(addr);
                }
            }
        });
        confirmDialog.show();
    }

    /**
     * Deletes through the "pubdelete" action with mdb set to "useraddr"; the row is removed
     * locally only after the server reports success.
     */
    public void deleteAddr(final UsrAddress addr){

        loadingDialog.show();
        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            @Override
            public void onFailure(@Nullable IndexParser data) {
                ToastHelper.show(R.string.network_error);
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(IndexParser data) {
                loadingDialog.dismiss();
                // Removes the row's object directly from the list the adapter shares with this
                // activity.
                addrAdapter.getDatalist().remove(addr);
                addrAdapter.notifyDataSetChanged();
                ToastHelper.show("删除成功");

                // Posts the deleted id on the default EventBus as CLEARADDR_ACTION so that any
                // subscriber can react to the removal.
                EventBus.getDefault().post(Msg.CLEARADDR_ACTION.setData(addr.id));
            }
        };

        LoginUser usr = App.getInstance().getLoginUser();
        HttpRequest.newInstance().postParams("userid", usr.userid).postParams("sessioncode", usr.sessioncode)
                .postParams("id",addr.id).postParams("mdb","useraddr").postParams("action", "pubdelete").getbean(callback);

    }

    /**
     * Looks up the row's views once per inflated item, so binding does not repeat findViewById.
     */
    static class AddrHolder extends RecyclerView.ViewHolder{

        private TextView userLable;
        private TextView addrLable;
        private TextView use_this;
        private TextView selector;
        private TextView editText;
        private TextView icdelete;

        public AddrHolder(View itemView) {
            super(itemView);
            this.userLable = itemView.findViewById(R.id.userLable);
            this.addrLable = itemView.findViewById(R.id.addrLable);
            this.use_this = itemView.findViewById(R.id.use_this);
            this.selector = itemView.findViewById(R.id.selector);
            this.editText = itemView.findViewById(R.id.editText);
            this.icdelete = itemView.findViewById(R.id.icdelete);
        }
    }

    /**
     * Wraps a list it does not copy; the activity reaches it through getDatalist and changes it
     * directly. isOption is fixed for the life of each adapter.
     */
    private class AddrAdapter extends RecyclerView.Adapter<AddrHolder>{

        private List<UsrAddress> datalist;
        private boolean isOption;

        public AddrAdapter(List<UsrAddress> datalist, boolean isOption) {
            this.datalist = datalist;
            this.isOption = isOption;
        }

        /**
         * Finds the row with the same id and copies name, phone, province and street onto it,
         * leaving isdefault unchanged; with no match the list is left untouched.
         */
        public void refreshAddress(UsrAddress data){

            final int datasize = datalist.size();
            int index = -1;
            for(int i=0; i<datasize; i++){

                final UsrAddress addr = datalist.get(i);
                if(!addr.id.equals(data.id)){
                    continue;
                }

                addr.username = data.username;
                addr.tel = data.tel;
                addr.province = data.province;
                addr.addr = data.addr;
                index = i;
                // Stops at the first row whose id matches.
                break;
            }

            if(index >= 0){
                notifyItemChanged(index);
            }
        }

        /**
         * Clears the default flag on the first row that has it, whatever the new address's own
         * flag is, and then inserts the new address at the top.
         */
        public void appendAddress(UsrAddress data){

            final int datasize = datalist.size();
            for(int i=0; i<datasize; i++){

                final UsrAddress addr = datalist.get(i);
                if(addr.isdefault){
                    addr.isdefault = false;
                    break;
                }
            }

            datalist.add(0, data);
            notifyDataSetChanged();
        }

        public List<UsrAddress> getDatalist() {
            return datalist;
        }

        @Override
        public AddrHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_usr_address,
                    parent, false);
            return new AddrHolder(itemView);
        }

        @Override
        public void onBindViewHolder(AddrHolder holder, int position) {

            final UsrAddress data = datalist.get(position);

            String subphone = data.tel;
            // Masks only 11-character numbers. For example, "13812345678" keeps characters 0–2 and
            // 7–10, giving "138****5678"; numbers of other lengths are shown as they are.
            if(data.tel.length() == 11){
                final String telphone = data.tel;
                subphone = telphone.substring(0, 3) + "****" + telphone.substring(7, 11);
            }

            // Name and phone are joined with no separator between them.
            holder.userLable.setText((data.username + subphone));
            holder.addrLable.setText((data.province + data.addr));

            holder.selector.setSelected(data.isdefault);
            // In option mode the default selector is hidden and the use-this button is shown;
            // otherwise it is the other way round.
            holder.selector.setVisibility(isOption ? View.GONE : View.VISIBLE);
            holder.use_this.setVisibility(isOption ? View.VISIBLE : View.GONE);

            // Listeners are set again on every bind, so a recycled holder always acts on the
            // address now bound to it.
            holder.selector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the current default does nothing, which avoids a redundant request.
                    if(!data.isdefault){
                        setDefault(data);
                    }
                }
            });

            holder.use_this.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    opt_address(data);
                }
            });

            holder.editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editAddress(data);
                }
            });

            holder.icdelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirm(data);
                }
            });
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }
}
