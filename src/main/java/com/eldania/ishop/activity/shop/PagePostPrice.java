/*
 * Shows a swipeable pager of recommended goods that loads page by page, plus task details for the
 * goods in view: participant avatars and count, a deadline countdown and a favorite toggle.
 * Pull-to-refresh and paging both go through getGoodsList, which fills goodslist. The
 * HomeOfferAdpter shares that same list and renders it. When the pager reports a new position,
 * onPageChanged sets mPostGoods, clears the per-item state and calls reqPostList, which fills
 * postRecord and starts the countdown. EventBus events for login, favorite state and socket posts
 * update the item in view while the page is registered, between onCreate and onDestroy.
 */
package com.eldania.ishop.activity.shop;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldania.ishop.App;
import com.eldania.ishop.Msg;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.HomeInterface;
import com.eldania.ishop.activity.user.ActivityUsrLogin;
import com.eldania.ishop.adapter.HomeOfferAdpter;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.dialog.PostUsrListDialog;
import com.eldania.ishop.dialog.PriceTrendDialog;
import com.eldania.ishop.dialog.PromptDialog;
import com.eldania.ishop.dialog.ShareGoodDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.SocketPost;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.pager.PageModel;
import com.eldania.ishop.parser.GoodsPost;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LikeExtras;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.PostPerson;
import com.eldania.ishop.parser.PostRecord;
import com.eldania.ishop.parser.SystemBoot;
import com.eldania.ishop.widget.EasyScrollView;
import com.eldania.ishop.widget.HomeLayout;
import com.eldania.ishop.widget.HomePageView;
import com.eldania.ishop.widget.PagerListener;
import com.eldania.ishop.widget.PostUsrView;
import com.eldania.ishop.widget.helper.MaterialRefreshHeader;
import com.eldania.ishop.widget.helper.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class PagePostPrice extends PageModel implements HomeInterface, OnRefreshListener, PagerListener, View.OnClickListener {

    /**
     * pageSize holds the server's total page count and pageNext the page the next non-refresh load
     * asks for; both are rewritten by each list response.
     */
    private int pageSize = 0, pageNext = 1;
    /**
     * isLoading lets only one list request run at a time; refreshPending remembers a refresh that
     * was asked for during a load.
     */
    private boolean isLoading, refreshPending;
    /**
     * A load that asks for this page marks its first item as a header, and onPageScroll trims the
     * list at header items; a refresh asks for page 0, so it sets no header.
     */
    static final int PAGER_FROM = 1;
    /**
     * This list is the adapter's backing list, so it is changed in place and homePager is then
     * told the row counts.
     */
    private List<GoodsPost> goodslist;
    private MaterialRefreshHeader refreshHeader;

    private TextView tvGoodsName, tvGoodsPrice, tvTimerTask, shareImage, textTaskNo;
    private ImageView ivFavorite, trendImage;
    private PostUsrView usrLayout;
    private FrameLayout finishView;
    private HomePageView homePager;
    private HomeLayout homeLayout;
    private HttpRequest listRequest;

    /**
     * The countdown for the current task; reqPostList cancels it before a new one is made.
     */
    private CountDownTimer mCountTimer;
    /**
     * The goods at the current pager position; null until the first onPageChanged, and every
     * handler that needs it checks for that.
     */
    private GoodsPost mPostGoods;
    /**
     * Task info for mPostGoods, null from a page change until reqPostList succeeds, so socket
     * posts that arrive in that gap are ignored.
     */
    private PostRecord postRecord;
    private HomeOfferAdpter myAdapter;
    private ShareGoodDialog shareDialog;
    private LoadingDialog loadDialog;
    private PostUsrListDialog postDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_postprice);

        loadDialog = new LoadingDialog(getActivity());
        postDialog = new PostUsrListDialog(getActivity());

        usrLayout = (PostUsrView) findViewById(R.id.usrLayout);
        refreshHeader = (MaterialRefreshHeader) findViewById(R.id.refreshHeader);

        tvGoodsName = (TextView) findViewById(R.id.tvGoodsName);
        tvGoodsPrice = (TextView) findViewById(R.id.tvGoodsPrice);
        tvTimerTask = (TextView) findViewById(R.id.tvTimerTask);
        trendImage = (ImageView) findViewById(R.id.trendImage);
        ivFavorite = (ImageView) findViewById(R.id.ivFavorite);
        shareImage = (TextView) findViewById(R.id.shareImage);
        finishView = (FrameLayout) findViewById(R.id.finishView);
        textTaskNo = (TextView) findViewById(R.id.textTaskNo);

        goodslist = new ArrayList<>();
        homePager = (HomePageView) findViewById(R.id.homePager);
        usrLayout.setCountListener(this);
        homePager.setPagerListener(this);

        ivFavorite.setOnClickListener(this);
        shareImage.setOnClickListener(this);
        trendImage.setOnClickListener(this);
        tvTimerTask.setOnClickListener(this);
        refreshHeader.setOnRefreshListener(this);
        // Starts a refresh through the header wired above; onRefresh is where the goods list is
        // actually loaded.
        refreshHeader.autoRefresh();

        EasyScrollView uiScrollView = (EasyScrollView) findViewById(R.id.uiScrollView);
        uiScrollView.addSlopProtected(homePager);
        // Registers the subscriber methods below; onDestroy unregisters, so the two calls must
        // stay paired.
        EventBus.getDefault().register(this);
    }

    @Override
    public void setHomeLayout(HomeLayout homeLayout) {
        this.homeLayout = homeLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-fetches the task info on return so the count and timer match the server again; this
        // is skipped until a goods has been shown.
        if (mPostGoods != null) {
            reqPostList(mPostGoods.id);
        }
    }

    @Override
    public void onDestroy() {

        // Stops the timer and the in-flight task request so their callbacks no longer write to the
        // views after destroy.
        if (mCountTimer != null) {
            mCountTimer.cancel();
        }
        if (listRequest != null) {
            listRequest.destroy();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Favorite state for the current goods, received over EventBus; onPageChanged sets it to null,
     * so favoriting waits until the new goods' state arrives.
     */
    private LikeExtras likeExtras;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.post_count:
                // Opens the participant list for the current task; does nothing before any goods
                // is shown.
                if (mPostGoods != null) {
                    postDialog.setTaskId(mPostGoods.id);
                    postDialog.show();
                }
                break;
            case R.id.ivFavorite:
                // Favoriting needs a login; when logged in it also needs likeExtras, which carries
                // the goods id.
                if (App.getInstance().getLoginUser() == null) {
                    startActivity(ActivityUsrLogin.class);
                } else if (likeExtras != null) {
                    addFavorite(likeExtras.goodsid);
                }
                break;
            case R.id.shareImage:
                // The share dialog is created on the first click and reused after that; sharing
                // also needs a goods and a login.
                if (shareDialog == null) {
                    shareDialog = new ShareGoodDialog(getActivity());
                }
                if (mPostGoods != null) {
                    if (App.getInstance().getLoginUser() == null) {
                        startActivity(ActivityUsrLogin.class);
                    } else {
                        shareDialog.setShareInfo(mPostGoods.goodsid, mPostGoods.sharetitle, mPostGoods.shareUrl);
                        shareDialog.show();
                    }
                }
                break;
            case R.id.trendImage:
                if (mPostGoods != null) {
                    PriceTrendDialog dialog = new PriceTrendDialog(getActivity(), mPostGoods.goodsid);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
                break;
            case R.id.tvTimerTask:
                // Explains the timer with the boot config's remark text; nothing is shown if that
                // config is not loaded.
                SystemBoot boot = App.getInstance().getSystemBoot();
                if (boot != null) {
                    PromptDialog dialog = new PromptDialog(getActivity());
                    dialog.setMessage(boot.timeremark);
                    dialog.show();
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGlobalMsg(Msg msg) {
        if (msg.getType() == Msg.USR_LOGIN_ACTION.getType()) {
            // After a login the list is reloaded, so any data tied to the user is fetched again.
            refreshHeader.autoRefresh();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLikeExtras(LikeExtras data) {
        // Events for other goods are dropped; keeping data here is what lets addFavorite flip this
        // state later.
        if (mPostGoods != null && mPostGoods.goodsid.equals(data.goodsid)) {
            ivFavorite.setSelected(data.favorite);
            likeExtras = data;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSocketPost(SocketPost data) {
        if (postRecord != null && postRecord.taskid.equals(data.taskid)) {
            PostPerson usr = new PostPerson(data.userid, data.photo, data.usernick);
            // The count grows only for a user not already shown, so a repeat post by the same user
            // is not counted twice. With postuser 4 and needuser 5, a new user makes it 5, and 5
            // >= 5 shows finishView.
            if (!usrLayout.contains(usr)) {
                postRecord.postuser++;
            }
            usrLayout.showPartAnim(usr);
            usrLayout.setPostCount(postRecord.postuser, postRecord.needuser);
            finishView.setVisibility(postRecord.postuser >= postRecord.needuser ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPageChanged(int pos, int all) {
        // A negative position is ignored; otherwise the state of the previous item is cleared
        // before the new task info is requested.
        if (pos >= 0) {
            mPostGoods = goodslist.get(pos);
            likeExtras = null;
            postRecord = null;
            finishView.setVisibility(View.GONE);

            tvGoodsName.setText("宝   贝: " + mPostGoods.title);
            String temp = "全网参考价:" + mPostGoods.marketprice + "元";
            // prev is the end of the first segment, so only the average-deal-price part from this
            // index to the end gets the color span.
            int prev = temp.length();
            temp += " 平均成交价:" + mPostGoods.avgdealprice + "元";
            SpannableString ss = new SpannableString(temp);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xfff3d322);
            ss.setSpan(colorSpan, prev, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            tvGoodsPrice.setText(ss);

            textTaskNo.setText(mPostGoods.taskno + "期");
            ivFavorite.setSelected(false);
            usrLayout.clearHistory();
            reqPostList(mPostGoods.id);
            // Posts the new goods so other subscribers know which goods is in view.
            EventBus.getDefault().post(mPostGoods);
            // Loads the next page ahead of time: with all=20 and pos=15, 20-15=5 makes the call.
            // If a load is already running, isLoading drops the call.
            if (all - pos <= 5) {
                getGoodsList(false);
            }
        }

    }

    @Override
    public void onOverScroll(int pos) {
        // Reaching the end of the pager also asks for the next page; duplicate calls are dropped
        // while a load runs.
        getGoodsList(false);
    }

    @Override
    public void onPageScroll() {
        // Looks back from the current position, but not down to index 0, for the nearest header
        // item, and removes every item before it. With the current position 12 and a header at 10,
        // items 0-9 are removed and noticeDelete(10) is called. If no header is found above index
        // 0, nothing changes.
        int curpos = homePager.getCurrent();
        int first = 0;
        for (int j = curpos; j > 0; j--) {
            GoodsPost g = goodslist.get(j);
            if (g.isheader) {
                first = j;
                break;
            }
        }
        if (first > 0) {
            // Removes from the highest index down, so the indices still to be removed do not
            // shift.
            for (int ii = first - 1; ii >= 0; ii--) {
                goodslist.remove(ii);
            }
            homePager.noticeDelete(first);
        }
    }

    @Override
    public void onRefresh() {
        getGoodsList(true);
    }

    public void getGoodsList(boolean isRefresh) {
        // Only one list load at a time. Both callbacks clear the flag; a page call made while
        // loading is dropped, a refresh runs once the current load ends.
        if (isLoading) {
            // A page load asked for while loading is dropped. A refresh is deferred and runs when
            // the current load finishes, in either callback.
            if (isRefresh) refreshPending = true;
            return;
        }
        isLoading = true;
        final boolean isrfh = isRefresh;
        // A refresh always asks for page 0; paging asks for pageNext. The value is captured so the
        // callback can still tell which page it asked for.
        final int from = isRefresh ? 0 : pageNext;
        ListCallback<GoodsPost> callback = new ListCallback<GoodsPost>() {

            @Override
            public JSONArray array(JSONObject object) throws Exception {
                // Reads the paging block as a side effect of parsing; only the goodslist array is
                // returned for item creation.
                JSONObject jdata = object.getJSONObject("datas");
                JSONObject jpage = jdata.getJSONObject("page");
                pageSize = jpage.getInt("all");
                pageNext = jpage.getInt("next");
                int lastpage = jpage.getInt("current");
                // After the last page, paging wraps back to page 1. With all=3 and current=3, the
                // next load asks for page 1 again.
                if (lastpage >= pageSize) {
                    pageNext = 1;
                }
                return object.getJSONArray("goodslist");
            }

            @Override
            public GoodsPost create() {
                return new GoodsPost();
            }

            @Override
            public void onFailure(int code, String msg) {
                // Only refresh calls started the header's spinner, so only they finish it.
                if (isrfh) {
                    refreshHeader.onRequestFinish();
                }
                isLoading = false;
                // Runs the refresh that was deferred during this load, now that isLoading is
                // false.
                if (refreshPending) {
                    refreshPending = false;
                    getGoodsList(true);
                }
            }

            @Override
            public void onSuccess(List<GoodsPost> value) {
                if (from == PAGER_FROM && value.size() > 0) {
                    value.get(0).isheader = true;
                }
                // The first success creates the adapter over goodslist. A later refresh reports
                // the old rows as deleted before appending the new ones, and a page load just
                // appends.
                if (myAdapter == null) {
                    goodslist.addAll(value);
                    myAdapter = new HomeOfferAdpter(getActivity(), goodslist);
                    homePager.setAdapter(myAdapter);
                } else if (isrfh) {  //下拉刷新
                    int rows = goodslist.size();
                    goodslist.clear();
                    homePager.noticeDelete(rows);
                    goodslist.addAll(value);
                    homePager.noticeAppend();
                } else {  //往下翻页
                    for (GoodsPost g : value) {
                    }
                    goodslist.addAll(value);
                    homePager.noticeAppend();
                }
                if (isrfh) {
                    refreshHeader.onRequestFinish();
                }
                isLoading = false;
                if (refreshPending) {
                    refreshPending = false;
                    getGoodsList(true);
                }
            }
        };

        HttpRequest request = HttpRequest.newInstance()
                .add("page", from)
                .add("action", "recgoods");
        request.getlist(callback);
    }

    /**
     * recvtime is in seconds. Each tick shows hours, then minutes and seconds padded to two
     * digits, so 3725 seconds left shows as "1: 02: 05". Callers are expected to have cancelled
     * any earlier timer, as reqPostList does.
     */
    public void startTimeCounter(int recvtime) {

        long stime = recvtime * 1000;
        mCountTimer = new CountDownTimer(stime, 1000) {

            @Override
            public void onTick(long i) {
                StringBuilder sb = new StringBuilder();
                long timenum = i / 1000;
                int hour = (int) (timenum / 3600);
                int minute = (int) (timenum % 3600 / 60);
                int second = (int) (timenum % 60);
                sb.append(hour).append(": ");
                if (minute < 10) sb.append("0");
                sb.append(minute).append(": ");
                if (second < 10) sb.append("0");
                sb.append(second);
                tvTimerTask.setText(sb.toString());
            }

            @Override
            public void onFinish() {
                tvTimerTask.setText("已经到了截止时间");
            }
        };
        mCountTimer.start();
    }

    /**
     * Cancels the old countdown and request first, so a late answer for the previous goods cannot
     * overwrite the new one's views.
     */
    public void reqPostList(final String taskid) {
        if (mCountTimer != null) {
            mCountTimer.cancel();
            tvTimerTask.setText("");
        }
        if (listRequest != null) {
            listRequest.destroy();
        }
        BeanCallback<PostRecord> callback = new BeanCallback<PostRecord>() {

            @Override
            public PostRecord create() {
                return new PostRecord(taskid);
            }

            @Override
            public void onFailure(@Nullable PostRecord details) {
                // On failure only the message is shown; postRecord stays null, so socket posts are
                // ignored until a later request succeeds.
                ToastHelper.show(details.getMessage());
            }

            @Override
            public void onSuccess(PostRecord object) {
                // Starts the timer from the record's endtime, then shows its users, count and
                // finished state.
                startTimeCounter(object.endtime);
                postRecord = object;
                usrLayout.setArrayList(postRecord.users);
                usrLayout.setPostCount(postRecord.postuser, postRecord.needuser);
                finishView.setVisibility(postRecord.postuser >= postRecord.needuser ? View.VISIBLE : View.GONE);
            }
        };
        listRequest = HttpRequest.newInstance()
                .add("taskid", taskid)
                .add("action", "getpostinfo")
                .getbean(callback, -1);
    }

    public void addFavorite(final String goodsid) {
        final LoginUser userVal = App.getInstance().getLoginUser();
        if (userVal == null) {
            startActivity(ActivityUsrLogin.class);
        } else if (likeExtras == null) {
            ToastHelper.show("网络状态不好稍后再试");
        } else {
            loadDialog.show();
            // The state object is captured now, so a page change during the request does not
            // redirect the toggle to another goods' state.
            final LikeExtras extras = likeExtras;
            BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {

                @Override
                public IndexParser create() {
                    return new IndexParser();
                }

                @Override
                public void onFailure(@Nullable IndexParser details) {
                    ToastHelper.show(details.getMessage());
                    loadDialog.dismiss();
                }

                @Override
                public void onSuccess(IndexParser object) {
                    // Flips the favorite flag only after the server accepts the change. The icon
                    // is updated only if this state is still the current one, and the post lets
                    // other subscribers, including onLikeExtras here, stay in sync.
                    extras.favorite = !extras.favorite;
                    if (extras == likeExtras) ivFavorite.setSelected(extras.favorite);
                    EventBus.getDefault().post(extras);
                    ToastHelper.show(object.getMessage());
                    loadDialog.dismiss();
                }
            };
            HttpRequest.newInstance()
                    .setDelayTime(1000)
                    .add("goodsid", goodsid)
                    .add("action", "addtofavorite")
                    .getbean(callback);
        }
    }
}
