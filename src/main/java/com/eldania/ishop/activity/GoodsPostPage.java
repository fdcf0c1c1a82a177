/*
 * Shows a vertically paged feed of goods, each with its live bid progress. A pull-to-refresh, or
 * paging near the end, loads goods into goodslist through reqDataList; SavedState lets only one
 * list request run at a time. Turning to a page selects mPostGoods, clears the previous item's
 * state and fetches its bid record through reqPostList. When that fetch fails, it is retried after
 * 2 seconds. EventBus delivers socket bid pushes and favourite changes on the main thread, and
 * they apply only when they match the shown item; favouriting needs a logged-in user and a known
 * favourite state.
 */
package com.eldania.ishop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.page.PageModel;
import com.eldania.ishop.adapter.HomeAdapter;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.dialog.PostUserDialog;
import com.eldania.ishop.dialog.ShareMenuDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.SavedState;
import com.eldania.ishop.object.SocketPost;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LikeExtras;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.PostGoods;
import com.eldania.ishop.parser.PostPerson;
import com.eldania.ishop.parser.PostRecord;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.PageVertView;
import com.eldania.ishop.widget.PagerListener;
import com.eldania.ishop.widget.PostUserView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsPostPage extends PageModel implements OnRefreshListener, PagerListener, View.OnClickListener {

    private HomeAdapter myAdapter;
    private PageVertView homePager;
    private SmartRefreshLayout freshLayout;
    private LoadingDialog loadDialog;
    /**
     * Holds only the latest bid-record request: reqPostList destroys the previous one before
     * creating a new one, and onDestroy destroys the last.
     */
    private HttpRequest listRequest;
    private ImageView ivFavorite;
    private TextView shareImage;
    private ShareMenuDialog shareDialog;
    private PostUserView usrLayout;
    private FrameLayout finishView;
    private PostUserDialog postDialog;
    /**
     * Tracks whether a refresh or a load-more is in flight, whether the server reported the last
     * batch, and the lastupdate cursor sent with a load-more.
     */
    private SavedState savedState;
    /**
     * Same instance is handed to HomeAdapter, so onSuccess changes it in place and then asks the
     * pager to redraw.
     */
    private List<PostGoods> goodslist;
    /**
     * Item on the current page, set in onPageChanged; null until a page is first shown, which
     * onResume, sharing and the bidder dialog check for.
     */
    private PostGoods mPostGoods;
    /**
     * Favourite state of the shown item, set only by a LikeExtras event whose goodsid matches;
     * reset to null on every page change.
     */
    private LikeExtras likeExtras;
    /**
     * Bid record of the shown item from the latest successful reqPostList; null between a page
     * change and that response, so socket pushes in that window are dropped.
     */
    private PostRecord postRecord;

    private TextView goodlable; //宝贝
    private TextView goodprice; //市场价
    private TextView goodSource; //货源
    private TextView goodcount; //出价
    private TextView textTaskNo; //期次

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_postpage);
        savedState = new SavedState();
        loadDialog = new LoadingDialog(getActivity());
        postDialog = new PostUserDialog(getActivity());
        usrLayout = (PostUserView) findViewById(R.id.usrLayout);
        StatusBarCompat.fitSystemWithMargin(getActivity(), usrLayout);
        goodlable = (TextView) findViewById(R.id.goodlable);
        goodprice = (TextView) findViewById(R.id.goodprice);
        goodSource = (TextView) findViewById(R.id.goodSource);
        goodcount = (TextView) findViewById(R.id.goodcount);
        ivFavorite = (ImageView) findViewById(R.id.ivFavorite);
        shareImage = (TextView) findViewById(R.id.shareImage);
        finishView = (FrameLayout) findViewById(R.id.finishView);
        textTaskNo = (TextView) findViewById(R.id.textTaskNo);
        goodslist = new ArrayList<>();
        homePager = (PageVertView) findViewById(R.id.homePager);
        freshLayout = (SmartRefreshLayout) findViewById(R.id.freshLayout);
        // Load-more is off because page changes and over-scroll request more data instead.
        freshLayout.setEnableLoadMore(false).setOnRefreshListener(this);

        usrLayout.setCountListener(this);
        homePager.setPagerListener(this);
        ivFavorite.setOnClickListener(this);
        //商品分享
        shareImage.setOnClickListener(this);

        // The first feed load goes through onRefresh, which calls reqDataList(true).
        freshLayout.autoRefresh();
        // Paired with the unregister in onDestroy, so the subscriber methods run only while the
        // page exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches the shown item's bid record on every resume; skipped while no item has been
        // selected.
        if (null != mPostGoods) {
            reqPostList(mPostGoods.id, 0);
        }
    }

    @Override
    public void onDestroy() {
        // Ends the outstanding bid-record request, which may be a delayed retry scheduled by its
        // onFailure.
        if (null != listRequest) {
            listRequest.destroy();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // post_count opens the bidder dialog for the shown task; favourite and share do nothing
        // until the shown item's data is known.
        switch (v.getId()) {
            case R.id.post_count:
                if (mPostGoods != null) {
                    postDialog.setTaskId(mPostGoods.id);
                    postDialog.show();
                }
                break;
            case R.id.ivFavorite:
                //添加收藏
                if (null != likeExtras) {
                    addFavorite(likeExtras.goodsid);
                }
                break;
            case R.id.shareImage:
                // Created on the first share tap and reused afterwards.
                if (null == shareDialog) {
                    shareDialog = new ShareMenuDialog(getActivity());
                }
                if (null != mPostGoods) {
                    shareDialog.setShareInfo(mPostGoods.sharetitle, mPostGoods.shareUrl);
                    shareDialog.show();
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLikeExtras(LikeExtras data) {
        // Events for other goods are ignored; this also receives the LikeExtras that addFavorite
        // posts after toggling.
        if (null != mPostGoods && mPostGoods.goodsid.equals(data.goodsid)) {
            ivFavorite.setSelected(data.favorite);
            likeExtras = data;
        }
    }

    /**
     * Socket推送出价信息 *
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSocketPost(SocketPost data) {
        // Applies only to the shown item's task, and only after its record has loaded.
        if (null != postRecord && postRecord.taskid.equals(data.taskid)) {
            PostPerson person = new PostPerson(data.userid, data.photo, data.usernick);
            // Counts only a bidder not already shown: at 3/5, a new user makes it 4/5, but a
            // repeat push from the same user replays the animation and stays at 4/5.
            if (!usrLayout.contains(person)) {
                postRecord.postuser++;
            }
            usrLayout.showPartAnim(person);
            usrLayout.setPostCount(postRecord.postuser, postRecord.needuser);
            goodcount.setText("出   价: " + postRecord.postuser + "/" + postRecord.needuser);
            // The finish overlay appears once bids reach the needed count, e.g. at 5/5.
            finishView.setVisibility(postRecord.postuser >= postRecord.needuser ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPageChanged(int pager, int count) {
        // A negative index means no valid page, and nothing changes.
        if (pager >= 0) {
            mPostGoods = goodslist.get(pager);
            // Per-item state is cleared so the previous item's events and taps are not applied to
            // the new one before its own data arrives.
            likeExtras = null;
            postRecord = null;
            finishView.setVisibility(View.GONE);
            goodlable.setText("宝   贝: " + mPostGoods.title);
            goodprice.setText("市场价: " + mPostGoods.marketprice);
            goodSource.setText("货源：" + mPostGoods.source);
            textTaskNo.setText(mPostGoods.taskno + "期");

            ivFavorite.setSelected(false);
            usrLayout.clearHistory();
            // Prefetches when five or fewer pages remain: with 20 loaded, reaching index 15 gives
            // 20 - 15 = 5 and starts a load-more.
            if ((count - pager) <= 5 && !savedState.isDataFinish()) {
                reqDataList(false);
            }
            // Replaces any pending bid request for the previous item.
            reqPostList(mPostGoods.id, 0);
            // Publishes the selected item to other EventBus subscribers.
            EventBus.getDefault().post(mPostGoods);
        }
    }

    @Override
    public void onOverScroll(int lastPager) {
        // Scrolling past the last page also asks for more, unless the server already reported the
        // last batch.
        if (!savedState.isDataFinish()) {
            reqDataList(false);
        }
    }

    @Override
    public void onRefresh(@NonNull RefreshLayout refreshLayout) {
        reqDataList(true);
    }

    /**
     * 请求报名列表 *
     */
    public void reqPostList(final String taskid, int timeDelay) {
        // The callback captures taskid, so every retry asks for the same task.
        final BeanCallback<PostRecord> callback = new BeanCallback<PostRecord>() {

            @Override
            public PostRecord create() {
                return new PostRecord(taskid);
            }

            @Override
            public void onFailure(@Nullable PostRecord data) {
                //2秒后再次请求!
                reqPostList(taskid, 2000);
            }

            // Replaces the bidder list and counts in full, unlike the incremental socket update.
            @Override
            public void onSuccess(PostRecord data) {
                postRecord = data;
                usrLayout.setArrayList(postRecord.users);
                usrLayout.setPostCount(postRecord.postuser, postRecord.needuser);
                goodcount.setText("出   价: " + postRecord.postuser + "/" + postRecord.needuser);
                finishView.setVisibility(postRecord.postuser >= postRecord.needuser ? View.VISIBLE : View.GONE);
            }
        };

        // At most one bid-record request is held at a time.
        if (null != listRequest) {
            listRequest.destroy();
        }
        listRequest = HttpRequest.newInstance();
        listRequest.postParams("taskid", taskid);
        listRequest.postParams("action", "getpostinfo");
        // A zero delay sends the request at once; a positive value is in milliseconds, e.g. 2000
        // for retries.
        if (timeDelay > 0) {
            listRequest.setDelayTime(timeDelay);
        }
        listRequest.getbean(callback);
    }

    /**
     * 获取列表数据
     */
    public void reqDataList(final boolean isRefresh) {
        // Returns while another list request is in flight. If a pull-to-refresh arrives during a
        // load-more, its spinner is stopped here so it does not keep spinning.
        if (savedState.isRefresh() || savedState.isLoading()) {
            if (isRefresh && savedState.isLoading()) freshLayout.finishRefresh();
            return;
        }
        // The flag set here tells the callbacks whether to replace or append, and which flag to
        // clear.
        if (isRefresh) {
            savedState.setRefresh(true);
        } else {
            savedState.setLoading(true);
        }

        final ListCallback<PostGoods> callback = new ListCallback<PostGoods>() {

            @Override
            public PostGoods create() {
                return new PostGoods();
            }

            @Override
            public JSONArray array(JSONObject data) throws Exception {
                String lastupdate = data.getString("lastupdate");
                boolean islast = (data.getInt("islast") == 1);

                savedState.setDataFinish(islast);
                savedState.setTimestamp(lastupdate);

                return data.getJSONArray("goodslist");
            }

            @Override
            public void onSuccess(List<PostGoods> list) {
                // A refresh replaces the list; a load-more appends to it.
                if (savedState.isRefresh()) {
                    goodslist.clear();
                }
                goodslist.addAll(list);
                // The first success creates the adapter; later ones redraw the pager at its
                // current page, or at 0 when getCurrent is negative.
                if (null == myAdapter) {
                    myAdapter = new HomeAdapter(getActivity(), goodslist);
                    homePager.setAdapter(myAdapter);
                } else {
                    int current = homePager.getCurrent();
                    homePager.dataRefresh(current < 0 ? 0 : current);
                }

                // Clears whichever flag was set, so the next request can run.
                if (savedState.isRefresh()) {
                    savedState.setRefresh(false);
                    freshLayout.finishRefresh();
                } else {
                    savedState.setLoading(false);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (savedState.isRefresh()) {
                    savedState.setRefresh(false);
                    freshLayout.finishRefresh();
                } else {
                    savedState.setLoading(false);
                }
            }
        };

        // Guests send an empty userid and sessioncode.
        String userid = "";
        String sessioncode = "";
        LoginUser usr = App.getInstance().getLoginUser();
        if (null != usr) {
            userid = usr.userid;
        }
        if (null != usr) {
            sessioncode = usr.sessioncode;
        }
        //注意：此处有action
        HttpRequest httpNew = HttpRequest.newInstance();
        httpNew.postParams("action", "indexgoods");
        httpNew.postParams("userid", userid);
        httpNew.postParams("sessioncode", sessioncode);
        // Only a load-more sends the cursor; a refresh sends none.
        if (savedState.isLoading() && savedState.getTimestamp() != null) {
            httpNew.postParams("lastupdate", savedState.getTimestamp());
        }
        httpNew.getlist(callback);
    }

    /**
     * 添加商品到收藏夹
     */
    public void addFavorite(String goodsid) {
        LoginUser usr = App.getInstance().getLoginUser();
        // Without a login, this opens the login screen and sends nothing.
        if (null == usr) {
            Intent intent = new Intent(getActivity(), ActivityUsrLogin.class);
            startActivity(intent);
            return;
        }
        // Without a known favourite state there is nothing to toggle.
        if (null == likeExtras) {
            ToastHelper.show("网络状态不好稍后再试");
            return;
        }
        loadDialog.show();
        //创建请求对象
        HttpRequest httpReq = HttpRequest.newInstance();
        // Every favourite request is held back by 1000 ms.
        httpReq.setDelayTime(1000L);
        httpReq.postParams("userid", usr.userid);
        httpReq.postParams("sessioncode", usr.sessioncode);
        httpReq.postParams("goodsid", goodsid);
        httpReq.postParams("action", "addtofavorite");

        //创建请求完成监听接口方法集合
        final LikeExtras extras = likeExtras;
        BeanCallback<IndexParser> mCallback = new BeanCallback<IndexParser>() {

            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            @Override
            public void onFailure(@Nullable IndexParser data) {
                if (data != null) {
                    ToastHelper.show(data.getMessage());
                }
                loadDialog.dismiss();
            }

            @Override
            public void onSuccess(IndexParser object) {
                // Toggles locally on success rather than reading the state from the response; the
                // icon changes only if that object is still the shown item's.
                extras.favorite = !extras.favorite;
                if (extras == likeExtras) ivFavorite.setSelected(extras.favorite);
                // Broadcast so onLikeExtras and other subscribers pick up the new state.
                EventBus.getDefault().post(extras);
                ToastHelper.show(object.getMessage());
                loadDialog.dismiss();
            }
        };
        httpReq.getbean(mCallback);
    }

}
