/*
 * Shows the signed-in user's own posts in a two-column staggered grid with pull-to-refresh and
 * load-more, and lets each post be opened, edited or deleted. onCreate wires the header and footer
 * listeners and calls autoRefresh, which leads into reqFoundList. Its callback fills foundlist,
 * and FoundAdapter holds that same list by reference, so every change goes through the one list
 * followed by a matching notify call. Paging relies on lastupdate, which is saved from each
 * response and sent back only when loading more. A delete runs deleteConfirm, then
 * deleteUserFound, then FoundAdapter.delete, and after that the empty-data image is checked again.
 */
package com.eldania.ishop.activity.found;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.dialog.ConfirmDialog;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ShareDetail;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.simple.DefaultStaggDecoration;
import com.eldania.ishop.simple.SecureStaggLayoutManager;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.EasyScrollView;
import com.eldania.ishop.widget.helper.FlowScrollDispatcher;
import com.eldania.ishop.widget.helper.LoadingFooter;
import com.eldania.ishop.widget.helper.OnLoadMoreListener;
import com.eldania.ishop.widget.helper.OnRefreshListener;
import com.eldania.ishop.widget.helper.RefreshHeader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityUsrFound extends AppBaseActivity{
    private ImageView imgEmptyData;
    private RefreshHeader refreshHeader;
    private LoadingFooter loadingFooter;

    private RecyclerView recyclerView;
    private FoundAdapter foudAdapter;
    /**
     * Holds the most recent list request; each reqFoundList call replaces it, and onDestroy calls
     * destroy on whichever request was stored last.
     */
    private HttpRequest  foundThread;

    /**
     * The single backing list for the grid; FoundAdapter is built with this same instance, so
     * adds, clears and deletions made here are exactly what the adapter sees.
     */
    private List<ShareDetail> foundlist;
    private ConfirmDialog     confirmDialog;
    private LoadingDialog     loadingDialog;

    /**
     * Paging cursor copied from the last parsed list response; it is sent only on load-more, so a
     * refresh always asks without it.
     */
    private String lastupdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usrfound);
        //---[处理顶部白条]-----------------------
        View header = findViewById(R.id.headerView);
        StatusBarCompat.translucentStatusBar(this, true);
        StatusBarCompat.fistSystemWidthPadding(this, header);
        //----------------------------------------
        foundlist = new ArrayList<ShareDetail>();
        confirmDialog = new ConfirmDialog(this);
        loadingDialog = new LoadingDialog(this);

        imgEmptyData  = (ImageView) findViewById(R.id.imgEmptyData);
        recyclerView  = (RecyclerView) findViewById(R.id.recyclerView);
        // Two vertical columns; with GAP_HANDLING_NONE the layout does not move items between
        // columns on its own.
        final SecureStaggLayoutManager lm = new SecureStaggLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        lm.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recyclerView.setLayoutManager(lm);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Gap handling is off, so span assignments are invalidated each time the scroll
                // state changes; the next layout pass can then reassign items to columns and close
                // gaps left by cells of different heights.
                lm.invalidateSpanAssignments();
            }
        });
        recyclerView.addItemDecoration(new DefaultStaggDecoration());
        refreshHeader = (RefreshHeader) findViewById(R.id.refreshHeader);
        loadingFooter = (LoadingFooter) findViewById(R.id.loadingFooter);
        refreshHeader.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh calls waiteForNetwork on the footer before requesting; both list
                // callbacks later call onRequestComplete on it.
                loadingFooter.waiteForNetwork();
                reqFoundList(true);
            }
        });

        loadingFooter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Mirror of the refresh path: the header is told to wait while the next page,
                // keyed by lastupdate, is requested.
                refreshHeader.waiteForNetwork();
                reqFoundList(false);
            }
        });

        EasyScrollView uiScrollView = (EasyScrollView) findViewById(R.id.uiScrollView);
        // The outer scroll view passes its scrolling to the grid through this dispatcher.
        uiScrollView.setScrollDispatcher(new FlowScrollDispatcher(recyclerView));
        // Nothing in onCreate requests data directly, so the first page depends on this
        // autoRefresh.
        refreshHeader.autoRefresh();

        findViewById(R.id.returnImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Only the request stored in foundThread is destroyed; earlier list requests and delete
        // requests are not kept in any field.
        foundThread.destroy();
        super.onDestroy();
    }

    //---[删除动态]----------------------------------------------------------
    public void deleteConfirm(final ShareDetail data){
        // The one dialog is reused, so the message and listener are set again on every call and
        // the listener captures the data passed this time.
        confirmDialog.setMessage("确定删除吗？");
        confirmDialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes on any button; only BUTTON_CONFIRM_ID goes on to the delete
                // request.
                dialog.dismiss();
                if(which == ConfirmDialog.BUTTON_CONFIRM_ID){
                    deleteUserFound(data);
                }
            }
        });
        confirmDialog.show();
    }

    public void deleteUserFound(final ShareDetail found){
        // The loading dialog stays up until one of the two callbacks dismisses it.
        loadingDialog.show();
        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
            @Override
            public IndexParser create() {return new IndexParser();}
            @Override
            public void onFailure(@Nullable IndexParser data) {
                // data may be null on failure, so a toast is shown only when a parsed body exists.
                if(data != null){ToastHelper.show(data.getMessage());}
                loadingDialog.dismiss();
            }
            @Override
            public void onSuccess(IndexParser data) {
                ToastHelper.show(data.getMessage());
                loadingDialog.dismiss();
                // Removes the item from foundlist through the adapter, so the size check just
                // below already reflects the deletion; deleting the only remaining post leaves
                // size 0 and shows imgEmptyData.
                foudAdapter.delete(found);
                // 列表删空后显示空数据提示
                if(foundlist.size() <= 0 && imgEmptyData.getVisibility() == View.GONE){
                    imgEmptyData.setVisibility(View.VISIBLE);
                }
            }
        };

        // The delete is keyed by the post's id under the pubdelete action.
        HttpRequest.newInstance()
                .add("id", found.id)
                .add("mdb",    "found")
                .add("action", "pubdelete")
                .getbean(callback);
    }

    public void editUserFound(ShareDetail data){
        Intent intent = new Intent(this, ActivityNewFound.class);
        // Only the id travels in the "id" extra; no other field of data is passed to the editor.
        intent.putExtra("id", data.id);
        startActivity(intent);
    }

    public void openFoundInfo(String id){
        Intent intent = new Intent(this, ActivityFoundInfo.class);
        intent.putExtra("id", id);
        startActivity(intent);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // API 数据请求部分
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    public void reqFoundList(boolean isRefresh){
        // array reads datas from the response, stores lastupdate and returns the foundlist array;
        // create supplies empty ShareDetail instances for the list callback.
        ListCallback<ShareDetail> callback = new ListCallback<ShareDetail>() {
            @Override
            public JSONArray array(JSONObject rq) throws Exception {
                JSONObject datas = rq.getJSONObject("datas");
                // Stored before the array is returned, so any response that parses updates the
                // cursor, even one with an empty list.
                lastupdate = datas.getString("lastupdate");
                if(datas.getInt("islast") == 1){
                }
                // getJSONArray throws when foundlist is absent, and array passes that on through
                // its throws Exception clause.
                return datas.getJSONArray("foundlist");
            }

            @Override
            public ShareDetail create() {return new ShareDetail();}
            @Override
            public void onFailure(int errorCode, String err) {
                // On failure both controls are finished, and the footer gets true, the same value
                // a non-empty page gives.
                ToastHelper.show(err);
                refreshHeader.onRequestFinish();
                loadingFooter.onRequestComplete(true);
            }
            @Override
            public void onSuccess(List<ShareDetail> list) {
                refreshHeader.onRequestFinish();
                // An empty page passes false and a non-empty one true.
                loadingFooter.onRequestComplete(list.size()>0);
                // The first result creates the adapter around foundlist and attaches it, so no
                // notify call is needed on this path.
                if(foudAdapter == null){
                    foundlist.addAll(list);
                    foudAdapter = new FoundAdapter(foundlist);
                    recyclerView.setAdapter(foudAdapter);
                }else{
                    if(isRefresh){
                        // A refresh replaces every row: the old ones are removed as one range and
                        // the new ones inserted from 0; for example 10 old and 6 new rows give
                        // notifyItemRangeRemoved(0, 10) then notifyItemRangeInserted(0, 6).
                        int saveSize = foundlist.size();
                        if(saveSize > 0){
                            foundlist.clear();
                            foudAdapter.notifyItemRangeRemoved(0, saveSize);
                        }
                        int listSize = list.size();
                        if(listSize > 0){
                            // start is 0 here because the list was just cleared.
                            int start = foundlist.size();
                            foundlist.addAll(list);
                            foudAdapter.notifyItemRangeInserted(start, listSize);
                        }
                    }else{
                        int listSize = list.size();
                        if(listSize > 0){
                            // Load-more appends; 10 rows plus a page of 5 inserts positions 10 to
                            // 14, and an empty page changes nothing.
                            int start = foundlist.size();
                            foundlist.addAll(list);
                            foudAdapter.notifyItemRangeInserted(start, listSize);
                        }
                    }
                }
                // 无数据时显示空数据提示
                if(foundlist.size() <= 0 && imgEmptyData.getVisibility() == View.GONE){
                    // Visibility changes only when the state flips: an empty list with the image
                    // hidden shows it and hides header and footer, and a non-empty list with the
                    // image shown reverses that; in every other case nothing is touched.
                    imgEmptyData.setVisibility(View.VISIBLE);
                    ((View) refreshHeader).setVisibility(View.INVISIBLE);
                    ((View) loadingFooter).setVisibility(View.INVISIBLE);
                }else if(foundlist.size() > 0 && imgEmptyData.getVisibility() == View.VISIBLE){
                    imgEmptyData.setVisibility(View.GONE);
                    ((View) refreshHeader).setVisibility(View.VISIBLE);
                    ((View) loadingFooter).setVisibility(View.VISIBLE);
                }
            }
        };

        // Each call builds a fresh request and overwrites foundThread.
        foundThread = HttpRequest.newInstance().add("action", "userfound");
        // lastupdate is added only for load-more, and only after a first response has set it.
        if(!isRefresh && lastupdate != null){
            foundThread.add("lastupdate", lastupdate);
        }
        foundThread.getlist(callback);
    }

    /**
     * Adapter over the shared foundlist; its datalist field is that same instance.
     */
    private class FoundAdapter extends RecyclerView.Adapter<FoundHolder>{
        private List<ShareDetail> datalist;
        public FoundAdapter(List<ShareDetail> datalist){
            this.datalist = datalist;
        }

        /**
         * Matches by id, not by reference, removes only the first match and notifies only if one
         * was found; an unknown id leaves the list and the adapter unchanged.
         */
        public void delete(ShareDetail   data){
            int datasize = datalist.size();
            int position = -1;
            for(int i=0; i<datasize; i++){
                ShareDetail found = datalist.get(i);
                if(found.id.equals(data.id)){
                    datalist.remove(i);
                    position = i;
                    break;
                }
            }
            if(position >= 0){
                notifyItemRemoved(position);
            }
        }

        @Override
        public FoundHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_found_owner, parent, false);
            return new FoundHolder(itemView);
        }

        @Override
        public void onBindViewHolder(FoundHolder holder, int position) {
            final ShareDetail data = datalist.get(position);
            // The float cast keeps this from being an integer division; width 540 and height 960
            // give 0.5625 instead of 0.
            float value = (float)data.img_width / data.imgHeight;
            // The drawee view takes its height from its width by this ratio, so each cell gets its
            // own height in the staggered grid.
            holder.bigImage.setAspectRatio(value);
            holder.textTitle.setText(data.title);
            holder.usrPraise.setText(data.liketimes);
            holder.usrVisit.setText(data.readtimes);
            //---[事件绑定]-------------------
            holder.imgCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {deleteConfirm(data);}
            });
            // Listeners are set again on every bind so that a recycled holder acts on the post it
            // now shows, captured in data.
            holder.imgEditor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {editUserFound(data);}
            });

            ImageHelper.initImageUri(holder.bigImage, data.indeximage, 540, 960);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {openFoundInfo(data.id);}
            });
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }

    /**
     * Holds the views of one item_found_owner cell, looked up once per holder instead of on every
     * bind.
     */
    private class FoundHolder extends RecyclerView.ViewHolder{
        private SimpleDraweeView bigImage;
        private TextView   textTitle;
        private TextView   usrVisit, usrPraise;
        private ImageView  imgCancel, imgEditor;
        public FoundHolder(View itemView) {
            super(itemView);
            bigImage   = (SimpleDraweeView) itemView.findViewById(R.id.bigImage);
            textTitle  = (TextView) itemView.findViewById(R.id.textTitle);
            usrVisit   = (TextView)  itemView.findViewById(R.id.usrVisit);
            usrPraise  = (TextView)  itemView.findViewById(R.id.usrPraise);
            imgCancel  = (ImageView) itemView.findViewById(R.id.imgCancel);
            imgEditor  = (ImageView) itemView.findViewById(R.id.imgEditor);
        }
    }


}
