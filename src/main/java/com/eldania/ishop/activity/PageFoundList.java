/*
 * Shows two feeds of found posts in a two-tab page, one with the logged-in user's own posts and
 * one with everyone's posts filtered by a category chosen from a horizontal strip. Pull-to-refresh
 * and load-more gestures call reqShareList or reqWholeList, which post an HTTP request and then,
 * in the callback, fill a shared list and call onShareState or onWholeState. Those two methods
 * close the gesture indicators, clear the busy flags and refresh the adapters. Each feed keeps a
 * SavedState holding its busy flags, its paging timestamp and whether the last page was reached.
 * Events on the EventBus (login, logout, a post update, boot finished) reset and reload the feeds.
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
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.Msg;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.page.PageModel;
import com.eldania.ishop.dialog.ConfirmDialog;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.SavedState;
import com.eldania.ishop.object.ShareClass;
import com.eldania.ishop.object.ShareDetail;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.FoundBrief;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.simple.StaggredDecoration;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.ToggleLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class PageFoundList extends PageModel implements View.OnClickListener {

    /**
     * One dialog instance is reused for every delete confirmation; deleteConfirm replaces its
     * message and listener each time.
     */
    private ConfirmDialog confirmDialog;
    private LoadingDialog loadingDialog;
    private ShareClass selectClass;
    /**
     * Paging and busy state per feed: authorState for the user's own posts and otherState for the
     * category feed. Each holds the refresh and loading flags that the request guards check, the
     * server's lastupdate cursor and the islast flag.
     */
    private SavedState otherState, authorState;
    /**
     * These two lists are the exact list objects handed to the adapters, so changing them and then
     * notifying the adapter is how new data reaches the screen.
     */
    private List<FoundBrief> allShareList;
    private List<ShareDetail> usrShareList;
    private ClassAdapter classAdapter;
    private OtherAdapter otherAdapter;
    private OwnerAdapetr ownerAdapter;
    private ImageView shareEmptyImg;
    private TextView tabBarAuthor, tabBarOther;
    /**
     * Kept so that a pending request can be destroyed when its feed is reset; each holds only the
     * latest request of its feed.
     */
    private HttpRequest foundThread, shareThread;
    private RefreshLayout shareRefresh, wholeRefresh;
    private ToggleLayout toggleLayout;
    private RecyclerView recyclerWhole, recyclerShare, recyclerClass;

    @Override
    public void onCreate(Bundle savedIntanceState) {
        super.onCreate(savedIntanceState);

        setContentView(R.layout.page_foundlist);

        confirmDialog = new ConfirmDialog(getActivity());
        loadingDialog = new LoadingDialog(getActivity());

        authorState = new SavedState();
        otherState = new SavedState();
        usrShareList = new ArrayList<>();
        allShareList = new ArrayList<>();

        View tabLayout = findViewById(R.id.tabLayout);
        StatusBarCompat.fistSystemWidthPadding(getActivity(), tabLayout);

        tabBarAuthor = (TextView) findViewById(R.id.tabBarAuthor);
        tabBarOther = (TextView) findViewById(R.id.tabBarOther);
        shareRefresh = (RefreshLayout) findViewById(R.id.shareRefresh);
        wholeRefresh = (RefreshLayout) findViewById(R.id.wholeRefresh);
        shareEmptyImg = (ImageView) findViewById(R.id.shareEmptyImg);
        toggleLayout = (ToggleLayout) findViewById(R.id.toggleLayout);
        recyclerClass = (RecyclerView) findViewById(R.id.recyclerClass);
        recyclerShare = (RecyclerView) findViewById(R.id.recyclerShare);
        recyclerWhole = (RecyclerView) findViewById(R.id.recyclerWhole);

        // Both grids are two-column vertical staggered grids. Gap handling is turned off, and
        // instead the span assignments are invalidated on every scroll state change, so columns
        // get redistributed once scrolling settles or starts.
        final StaggeredGridLayoutManager manager1 = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        manager1.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recyclerShare.setLayoutManager(manager1);
        recyclerShare.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                manager1.invalidateSpanAssignments();
            }
        });

        final StaggeredGridLayoutManager manager2 = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        manager2.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recyclerWhole.setLayoutManager(manager2);
        recyclerWhole.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                manager2.invalidateSpanAssignments();
            }
        });
        recyclerShare.addItemDecoration(new StaggredDecoration());
        recyclerWhole.addItemDecoration(new StaggredDecoration());

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        final int index_space = getResources().getDimensionPixelSize(R.dimen.item_default_space);
        recyclerClass.setLayoutManager(layoutManager);
        // Adds a left offset only to items after the first. Position 0 stays flush with the edge
        // and, for example, position 1 is shifted by item_default_space, so the space appears only
        // between category chips.
        recyclerClass.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int index = parent.getChildAdapterPosition(view);
                if(index > 0) {
                    outRect.left = index_space;
                }
            }
        });

        tabBarAuthor.setOnClickListener(this);
        tabBarOther.setOnClickListener(this);

        // Both gestures on each layout go to the same request method; the boolean tells it whether
        // to restart from the first page (true) or to append the next page (false).
        shareRefresh.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                reqShareList(true);
            }
        });

        shareRefresh.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                reqShareList(false);
            }
        });

        wholeRefresh.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                reqWholeList(true);
            }
        });

        wholeRefresh.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                reqWholeList(false);
            }
        });

        // The own-posts feed loads at startup only if its state reports a login; otherwise it is
        // left for the USR_LOGIN_ACTION event to start it.
        if (authorState.isHaveLogin()) {
            shareRefresh.autoRefresh();
        }

        // The category list comes from the application object and may still be null or empty at
        // this point. In that case the category feed's gestures stay disabled until
        // SYSTEM_BOOT_DONE delivers the list, because reqWholeList needs selectClass to be set.
        List<ShareClass> list = App.getInstance().getShareClass();

        if (list != null) {
            classAdapter = new ClassAdapter(list);
            recyclerClass.setAdapter(classAdapter);

            if (list.size() > 0) {
                // Selecting the first class here matches ClassAdapter, whose selected index starts
                // at 0, so the highlighted chip and the loaded feed agree.
                selectClass = list.get(0);
                wholeRefresh.autoRefresh();
            } else {
                wholeRefresh.setEnableRefresh(false);
                wholeRefresh.setEnableLoadMore(false);
            }
        } else {
            wholeRefresh.setEnableRefresh(false);
            wholeRefresh.setEnableLoadMore(false);
        }

        // Registration comes after every view and adapter is set up, because the subscriber method
        // touches them. The page then opens on the category tab (index 1), and onShareState sets
        // up the own-posts feed for the current login state.
        EventBus.getDefault().register(this);
        switchTabBar(1);
        onShareState();
    }

    @Override
    public void onDestroy() {
        // Unregistering balances the register call in onCreate, so no further events reach this
        // page once it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tabBarAuthor) {
            switchTabBar(0);
        }

        if (id == R.id.tabBarOther) {
            switchTabBar(1);
        }
    }

    /**
     * Delivered on the main thread, so views and adapters can be changed directly. Each branch
     * compares the message type with one known action, and the branches are independent checks
     * rather than an else chain.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGlobalAction(Msg msg) {
        if (msg.getType() == Msg.USR_LOGIN_ACTION.getType()) {
            // On login the own-posts gestures are enabled again and the no-more-data mark is
            // cleared before onShareState runs; that call builds or refreshes the adapter, and
            // autoRefresh then starts a first-page request.
            authorState.setHaveLogin(true);
            shareRefresh.setNoMoreData(false);
            shareRefresh.setEnableRefresh(true);
            shareRefresh.setEnableLoadMore(true);
            onShareState();
            shareRefresh.autoRefresh();
        }

        if (msg.getType() == Msg.LOGIN_OUT_ACTION.getType()) {
            // On logout onShareState takes the not-logged-in branch. That branch empties the list,
            // hides paging and cancels any pending request.
            authorState.setHaveLogin(false);
            shareRefresh.setNoMoreData(false);
            shareRefresh.setEnableRefresh(false);
            shareRefresh.setEnableLoadMore(false);
            onShareState();
        }

        if (msg.getType() == Msg.USR_SHARE_UPDATE.getType()) {
            // Destroying the pending request and then calling onShareState clears any refresh or
            // loading flag it left set. Without that, the guard at the top of reqShareList would
            // drop the request triggered by autoRefresh.
            if (shareThread != null) {
                shareThread.destroy();
                shareThread = null;
            }
            onShareState();
            shareRefresh.autoRefresh();
        }

        if (msg.getType() == Msg.SYSTEM_BOOT_DONE.getType()) {
            // A new adapter replaces the old one, so its selected index is back to 0 and
            // selectClass is reset to the first class to match. The gestures are enabled only if
            // there is at least one class.
            List<ShareClass> list = App.getInstance().getShareClass();
            classAdapter = new ClassAdapter(list);
            recyclerClass.setAdapter(classAdapter);

            wholeRefresh.setEnableRefresh(list.size() > 0);
            wholeRefresh.setEnableLoadMore(list.size() > 0);

            if (list.size() > 0) {
                selectClass = list.get(0);
                wholeRefresh.autoRefresh();
            }
        }
    }

    /**
     * Brings the own-posts view into line with authorState after a request ends or the login state
     * changes. A finished refresh or load-more ends its indicator and clears its flag so the next
     * gesture is accepted, and the no-more-data mark follows the islast value from the last
     * response.
     */
    public void onShareState() {
        if (authorState.isRefresh()) {
            shareRefresh.finishRefresh();
            authorState.setRefresh(false);
        }

        if (authorState.isLoading()) {
            shareRefresh.finishLoadMore();
            authorState.setLoading(false);
        }

        shareRefresh.setNoMoreData(authorState.isDataFinish());

        // When not logged in, any posts still shown are removed, both gestures are disabled, the
        // empty image is shown and any pending request is cancelled, so a late response cannot
        // fill the list again.
        if (!authorState.isHaveLogin()) {
            usrShareList.clear();
            if (ownerAdapter != null) {
                ownerAdapter.notifyDataSetChanged();
            }
            shareRefresh.setEnableLoadMore(false);
            shareRefresh.setEnableRefresh(false);
            shareEmptyImg.setVisibility(View.VISIBLE);
            if (shareThread != null) {
                shareThread.destroy();
                shareThread = null;
            }
        } else {
            shareEmptyImg.setVisibility(authorState.isDataEmpty() ? View.VISIBLE : View.GONE);
            shareRefresh.setEnableLoadMore(true);
            shareRefresh.setEnableRefresh(true);
            // The adapter is created lazily the first time this runs while logged in. After that,
            // the same list object is only notified.
            if (ownerAdapter == null) {
                ownerAdapter = new OwnerAdapetr(usrShareList);
                recyclerShare.setAdapter(ownerAdapter);
            } else {
                ownerAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Brings the category feed into line with otherState after a request ends. When newClass is
     * true it also restarts the feed for a newly selected category: it empties the list, clears
     * the last-page mark, cancels the pending request and calls autoRefresh. The busy flags are
     * cleared first, so the refresh request started by autoRefresh is not dropped by the guard in
     * reqWholeList.
     */
    public void onWholeState(boolean newClass) {
        if (otherState.isRefresh()) {
            wholeRefresh.finishRefresh();
            otherState.setRefresh(false);
        }

        if (otherState.isLoading()) {
            wholeRefresh.finishLoadMore();
            otherState.setLoading(false);
        }

        if (otherAdapter == null) {
            otherAdapter = new OtherAdapter(allShareList);
            recyclerWhole.setAdapter(otherAdapter);
        } else {
            otherAdapter.notifyDataSetChanged();
        }

        wholeRefresh.setNoMoreData(otherState.isDataFinish());

        if (newClass) {
            allShareList.clear();
            otherState.setDataFinish(false);

            if (foundThread != null) {
                foundThread.destroy();
                foundThread = null;
            }

            wholeRefresh.autoRefresh();
        }
    }

    /**
     * Index 0 selects the own-posts tab and index 1 the category tab. The two tab labels are
     * highlighted to match, and the toggle layout scrolls to that page.
     */
    public void switchTabBar(int index) {
        tabBarAuthor.setSelected(index == 0);
        tabBarOther.setSelected(index == 1);
        toggleLayout.smoothScrollToPosition(index);
    }

    /**
     * Requests one page of the logged-in user's posts. A call made while a refresh or load-more of
     * this feed is still running returns without doing anything, so gestures never overlap. The
     * flag set here is cleared again only in onShareState, which both callback outcomes call.
     */
    public void reqShareList(final boolean isRefresh) {
        if (authorState.isLoading() || authorState.isRefresh()) {
            return;
        }

        if (isRefresh) {
            authorState.setRefresh(true);
        } else {
            authorState.setLoading(true);
        }

        ListCallback<ShareDetail> callback = new ListCallback<ShareDetail>() {
            @Override
            public JSONArray array(JSONObject rq) throws Exception {
                // The response's datas object carries the paging cursor lastupdate and islast,
                // where 1 means this was the final page. They are stored before the foundlist
                // array is returned for parsing into ShareDetail items.
                JSONObject datas = rq.getJSONObject("datas");
                String timestap = datas.getString("lastupdate");
                boolean z = datas.getInt("islast") == 1;

                authorState.setTimestamp(timestap);
                authorState.setDataFinish(z);

                return datas.getJSONArray("foundlist");
            }

            @Override
            public ShareDetail create() {
                return new ShareDetail();
            }

            @Override
            public void onFailure(int errorCode) {
                // A failure sets the failure flag and still calls onShareState, so the spinner
                // stops and the busy flag is cleared for the next try.
                authorState.setDataFaile(true);
                onShareState();
            }

            @Override
            public void onSuccess(List<ShareDetail> list) {
                // On a refresh the old items are dropped before the new page is added; on a
                // load-more the page is appended. The empty flag is computed from the whole list,
                // so a load-more that returns nothing does not mark a non-empty feed as empty.
                if (authorState.isRefresh()) {
                    usrShareList.clear();
                }

                usrShareList.addAll(list);

                authorState.setDataEmpty(usrShareList.isEmpty());
                authorState.setDataFaile(false);

                onShareState();
            }
        };

        // The session fields come from the stored login user, so this method expects a user to be
        // logged in. A refresh sends no lastupdate and so asks for the first page; a load-more
        // sends the cursor saved from the previous response.
        LoginUser usr = App.getInstance().getLoginUser();
        shareThread = HttpRequest.newInstance()
                .postParams("userid", usr.userid)
                .postParams("sessioncode", usr.sessioncode)
                .postParams("action", "userfound");

        if (!authorState.isRefresh() && authorState.getTimestamp() != null) {
            shareThread.postParams("lastupdate", authorState.getTimestamp());
        }

        shareThread.getlist(callback);
    }

    /**
     * Requests one page of posts for the selected category, with the same guard and busy flags as
     * reqShareList. It needs selectClass to be non-null, which onCreate and SYSTEM_BOOT_DONE make
     * sure of by enabling the gestures only when at least one class exists.
     */
    public void reqWholeList(final boolean isRefresh) {
        if (otherState.isRefresh() || otherState.isLoading()) {
            return;
        }

        if (isRefresh) {
            otherState.setRefresh(true);
        } else {
            otherState.setLoading(true);
        }

        ListCallback<FoundBrief> callback = new ListCallback<FoundBrief>() {
            @Override
            public JSONArray array(JSONObject rq) throws Exception {
                // Reads the same datas layout as the own-posts feed: lastupdate becomes the cursor
                // for the next load-more, and islast equal to 1 marks the end of the data, so
                // onWholeState switches the layout to no-more-data.
                JSONObject jsonObject = rq.getJSONObject("datas");
                String timestap = jsonObject.getString("lastupdate");
                boolean z = jsonObject.getInt("islast") == 1;

                otherState.setTimestamp(timestap);
                otherState.setDataFinish(z);

                return jsonObject.getJSONArray("foundlist");
            }

            @Override
            public FoundBrief create() {
                return new FoundBrief();
            }

            @Override
            public void onFailure(int errorCode) {
                // A failed request leaves the list unchanged and only closes the indicator and
                // clears the busy flag through onWholeState.
                onWholeState(false);
            }

            @Override
            public void onSuccess(List<FoundBrief> list) {
                if (otherState.isRefresh()) {
                    allShareList.clear();
                }

                allShareList.addAll(list);

                onWholeState(false);
            }
        };

        foundThread = HttpRequest.newInstance()
                .postParams("catid", selectClass.id)
                .postParams("action", "getfoundlist");

        // The cursor is sent only when this call is a load-more, so a refresh always starts from
        // the first page of the category.
        if (otherState.isLoading() && otherState.getTimestamp() != null) {
            foundThread.postParams("lastupdate", otherState.getTimestamp());
        }

        foundThread.getlist(callback);
    }

    /**
     * Opens the detail screen and passes it the post id as the "id" extra. Both adapters call this
     * when a card is tapped.
     */
    public void openShareInfo(String id) {
        Intent intent = new Intent(getActivity(), ActivityFoundInfo.class);
        intent.putExtra("id", id);
        startActivity(intent);
    }

    public void editUsrFound(ShareDetail data) {
        Intent intent = new Intent(getActivity(), ActivityBuildFound.class);
        intent.putExtra("id", data.id);
        startActivity(intent);
    }

    /**
     * Every button dismisses the dialog, and only the button with id bttnConfirm goes on to delete
     * the post.
     */
    public void deleteConfirm(final ShareDetail data) {
        confirmDialog.setMessage("确定删除吗？");
        confirmDialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == R.id.bttnConfirm) {
                    deleUsrFound(data);
                }
            }
        });
        confirmDialog.show();
    }

    /**
     * A loading dialog stays up until the delete request reports back, and both outcomes dismiss
     * it. On success the post is removed from the adapter by id, without reloading the feed. On
     * failure a message is shown only if the response body could be parsed.
     */
    public void deleUsrFound(final ShareDetail found) {
        loadingDialog.show();
        LoginUser usr = App.getInstance().getLoginUser();

        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            @Override
            public void onFailure(@Nullable IndexParser data) {
                if (data != null) {
                    ToastHelper.show(data.getMessage());
                }
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(IndexParser data) {
                ToastHelper.show(data.getMessage());
                loadingDialog.dismiss();
                ownerAdapter.delete(found);
            }
        };

        HttpRequest.newInstance()
                .postParams("userid", usr.userid)
                .postParams("sessioncode", usr.sessioncode)
                .postParams("id", found.id)
                .postParams("mdb", "found")
                .postParams("action", "pubdelete")
                .getbean(callback);

    }

    /**
     * Binds category-feed items. The list is the page's allShareList itself, not a copy.
     */
    private class OtherAdapter extends RecyclerView.Adapter<OtherHolder> {

        private List<FoundBrief> datalist;

        public OtherAdapter(List<FoundBrief> datalist) {
            this.datalist = datalist;
        }

        @Override
        public OtherHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View itemView = layoutInflater.inflate(R.layout.item_found_other, parent, false);
            return new OtherHolder(itemView);
        }

        @Override
        public void onBindViewHolder(OtherHolder holder, int position) {
            final FoundBrief data = datalist.get(position);
            // The cast makes the division floating point, so for example a 540 by 960 image gives
            // an aspect ratio of 0.5625 and the card height follows the image before it loads.
            float value = (float) data.img_width / data.imgHeight;
            holder.bigImage.setAspectRatio(value);
            ImageHelper.initImageUri(holder.bigImage, data.indeximage, 540, 960);
            ImageHelper.initImageUri(holder.usrImage, data.photo, 90, 90);

            holder.textTitle.setText(data.title);
            holder.usrLable.setText(data.nickname);
            holder.usrVisit.setText(data.readtimes);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openShareInfo(data.id);
                }
            });

        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }

    private class OtherHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView bigImage, usrImage;
        private TextView textTitle, usrLable, usrVisit;

        public OtherHolder(View itemView) {
            super(itemView);

            bigImage = (SimpleDraweeView) itemView.findViewById(R.id.bigImage);
            usrImage = (SimpleDraweeView) itemView.findViewById(R.id.usrImage);
            textTitle = (TextView) itemView.findViewById(R.id.textTitle);
            usrLable = (TextView) itemView.findViewById(R.id.usrLable);
            usrVisit = (TextView) itemView.findViewById(R.id.usrVisit);
        }
    }

    /**
     * Binds the user's own posts, adding delete and edit buttons on each card. The list is the
     * page's usrShareList itself, so removing an item here also removes it from the page.
     */
    private class OwnerAdapetr extends RecyclerView.Adapter<OwnerHolder> {

        private List<ShareDetail> datalist;

        public OwnerAdapetr(List<ShareDetail> datalist) {
            this.datalist = datalist;
        }

        /**
         * Finds the first item with the same id by a linear scan, removes it and reports just that
         * position so the row animates out. If no id matches, position stays -1 and nothing is
         * removed or notified.
         */
        public void delete(ShareDetail data) {
            int position = -1;
            for (int i = 0, datasize = datalist.size(); i < datasize; i++) {
                ShareDetail found = datalist.get(i);
                if (found.id.equals(data.id)) {
                    datalist.remove(i);
                    position = i;
                    break;
                }
            }

            if (position >= 0) {
                notifyItemRemoved(position);
            }

        }

        @Override
        public OwnerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View itemView = layoutInflater.inflate(R.layout.item_found_owner, parent, false);
            return new OwnerHolder(itemView);
        }

        @Override
        public void onBindViewHolder(OwnerHolder holder, int position) {
            final ShareDetail data = datalist.get(position);

            float value = (float) data.img_width / data.imgHeight;
            holder.bigImage.setAspectRatio(value);
            holder.textTitle.setText(data.title);
            holder.usrPraise.setText(data.liketimes);
            holder.usrVisit.setText(data.readtimes);

            holder.imgCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteConfirm(data);
                }
            });

            holder.imgEditor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editUsrFound(data);
                }
            });

            ImageHelper.initImageUri(holder.bigImage, data.indeximage, 540, 960);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openShareInfo(data.id);
                }
            });
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }

    private class OwnerHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView bigImage;
        private ImageView imgCancel, imgEditor;
        private TextView textTitle, usrVisit, usrPraise;

        public OwnerHolder(View itemView) {
            super(itemView);

            bigImage = (SimpleDraweeView) itemView.findViewById(R.id.bigImage);
            textTitle = (TextView) itemView.findViewById(R.id.textTitle);
            usrVisit = (TextView) itemView.findViewById(R.id.usrVisit);
            usrPraise = (TextView) itemView.findViewById(R.id.usrPraise);
            imgCancel = (ImageView) itemView.findViewById(R.id.imgCancel);
            imgEditor = (ImageView) itemView.findViewById(R.id.imgEditor);
        }
    }

    /**
     * Horizontal category chips. selected holds the highlighted position, starting at 0 to match
     * the first class chosen by the page.
     */
    private class ClassAdapter extends RecyclerView.Adapter<ClassHolder> {

        private List<ShareClass> datalist;
        private int selected;

        public ClassAdapter(List<ShareClass> datalist) {
            this.datalist = datalist;
        }

        @Override
        public ClassHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View itemView = layoutInflater.inflate(R.layout.item_find_classify, parent, false);
            return new ClassHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ClassHolder holder, final int position) {
            final ShareClass data = datalist.get(position);

            holder.lable.setText(data.lable);
            holder.lable.setSelected(position == selected);
            // Tapping the chip that is already selected does nothing. Tapping another one, for
            // example position 2 while 0 is selected, sets selectClass to the third class and
            // selected to 2, rebinds every chip so the highlight moves, and reloads the feed
            // through onWholeState(true).
            holder.lable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position != selected) {
                        selectClass = data;
                        selected = position;
                        notifyDataSetChanged();
                        onWholeState(true);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }

    private class ClassHolder extends RecyclerView.ViewHolder {
        private TextView lable;

        public ClassHolder(View itemView) {
            super(itemView);

            // The inflated item layout is itself the TextView, so the holder casts the item view
            // itself rather than looking up a child.
            lable = (TextView) itemView;
        }
    }

}
