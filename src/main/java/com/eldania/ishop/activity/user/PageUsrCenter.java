/*
 * Shows the logged-in member's account page: avatar, level badge, VIP number, score and balance,
 * savings text, an ad banner and eight order counters, and it routes each tap to another screen or
 * dialog. Data comes in through reqUserInfo, which runs on every resume and on login or balance
 * events; its callback passes the MemberInfo to refreshView, which keeps it in memeberInfo and
 * fills the views. onClick sends a guest to the login screen before handling any tap. The page
 * registers with EventBus in onCreate and unregisters in onDestroy, and httpRequest holds the one
 * pending usercenter request, which each new call replaces.
 */
package com.eldania.ishop.activity.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.Msg;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.ActivityWebView;
import com.eldania.ishop.activity.addr.ActivityUserAddr;
import com.eldania.ishop.activity.order.ActivityOrderList;
import com.eldania.ishop.activity.score.ActivityFeedback;
import com.eldania.ishop.activity.score.UsrRecommend;
import com.eldania.ishop.activity.shop.ActivityFavorites;
import com.eldania.ishop.activity.vip.ActivityVipCenter;
import com.eldania.ishop.activity.vip.ActivityVipOpen;
import com.eldania.ishop.dialog.ConfirmDialog;
import com.eldania.ishop.dialog.DrawCashDialog;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.dialog.PromptDialog;
import com.eldania.ishop.dialog.RechargeDialog;
import com.eldania.ishop.dialog.SwitchScoreDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.pager.PageModel;
import com.eldania.ishop.parser.GetCashParser;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.MemberInfo;
import com.eldania.ishop.parser.SystemBoot;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One listener handles every clickable view on the page, and onClick tells them apart by view id.
 */
public class PageUsrCenter extends PageModel implements View.OnClickListener {
    private FrameLayout frVipWraper;
    private FrameLayout frLoginOut;
    private RechargeDialog chargeDialog;
    private PromptDialog promptDialog;
    private LoadingDialog loadingDialog;
    private ConfirmDialog confirmDialog;
    private SwitchScoreDialog switchDialog;
    private DrawCashDialog getCashDialog;
    /**
     * Eight order counters. Slots 0 and 1 always stay visible, while slots 2 to 7 are shown only
     * when their count is above zero and are hidden again on logout.
     */
    private TextView[] countBars;
    private SimpleDraweeView ivUserLogo;
    private SimpleDraweeView ivUserLevel;
    private TextView tvVipCodeNo;
    private TextView tvUserName;
    private TextView tvUserHoney;
    private TextView tvUserMoney;
    private TextView tvOfferSave;
    private SimpleDraweeView ivAdBanner;

    /**
     * Holds only the latest usercenter request so that it can be cancelled. The withdrawal request
     * in preGetCash is never stored here.
     */
    private HttpRequest httpRequest;
    /**
     * The last successful usercenter response. It is null before the first success and after
     * logout, and while it is null a tap on the VIP panel does nothing.
     */
    private MemberInfo memeberInfo;

    @Override
    public void onCreate(Bundle savedIntanceState) {
        super.onCreate(savedIntanceState);
        setContentView(R.layout.page_usr_center);
        // Each dialog is built once per page and reused for every later tap.
        chargeDialog = new RechargeDialog(getActivity());
        promptDialog = new PromptDialog(getActivity());
        loadingDialog = new LoadingDialog(getActivity());
        confirmDialog = new ConfirmDialog(getActivity());
        getCashDialog = new DrawCashDialog(getActivity());
        switchDialog = new SwitchScoreDialog(getActivity());
        // Only the balance-to-score dialog closes when the user taps outside it.
        switchDialog.setCanceledOnTouchOutside(true);

        // The array index is the slot that refreshView uses for each order count, so it must stay
        // in step with the order of fields there.
        countBars = new TextView[8];
        countBars[0] = (TextView) findViewById(R.id.countBar0);
        countBars[1] = (TextView) findViewById(R.id.countBar1);
        countBars[2] = (TextView) findViewById(R.id.countBar2);
        countBars[3] = (TextView) findViewById(R.id.countBar3);
        countBars[4] = (TextView) findViewById(R.id.countBar4);
        countBars[5] = (TextView) findViewById(R.id.countBar5);
        countBars[6] = (TextView) findViewById(R.id.countBar6);
        countBars[7] = (TextView) findViewById(R.id.countBar7);

        ivUserLogo = (SimpleDraweeView) findViewById(R.id.ivUserLogo);
        ivUserLevel = (SimpleDraweeView) findViewById(R.id.ivUserLevel);
        tvUserName = (TextView) findViewById(R.id.tvUserName);
        ivAdBanner = (SimpleDraweeView) findViewById(R.id.ivAdBanner);
        tvOfferSave = (TextView) findViewById(R.id.tvOfferSave);
        frVipWraper = (FrameLayout) findViewById(R.id.frVipWraper);
        tvVipCodeNo = (TextView) findViewById(R.id.tvVipCodeNo);
        tvUserHoney = (TextView) findViewById(R.id.tvUserHoney);
        tvUserMoney = (TextView) findViewById(R.id.tvUserMoney);
        frLoginOut = (FrameLayout) findViewById(R.id.frLoginOut);

        tvUserHoney.setOnClickListener(this);
        tvUserMoney.setOnClickListener(this);
        ivUserLogo.setOnClickListener(this);
        tvUserName.setOnClickListener(this);
        frLoginOut.setOnClickListener(this);
        // These views are looked up only to attach the listener. After that they are matched by id
        // in onClick.
        findViewById(R.id.tvAddBalance).setOnClickListener(this);
        findViewById(R.id.tvGetBalance).setOnClickListener(this);
        findViewById(R.id.tvSwitchHoney).setOnClickListener(this);
        findViewById(R.id.ivPrivilage).setOnClickListener(this);

        findViewById(R.id.offerAlready).setOnClickListener(this);
        findViewById(R.id.offerFailure).setOnClickListener(this);
        findViewById(R.id.offerSuccess).setOnClickListener(this);
        findViewById(R.id.dispatching).setOnClickListener(this);
        findViewById(R.id.statReceive).setOnClickListener(this);
        findViewById(R.id.statComment).setOnClickListener(this);
        findViewById(R.id.saleService).setOnClickListener(this);
        findViewById(R.id.orderUnpay).setOnClickListener(this);
        findViewById(R.id.addrManager).setOnClickListener(this);
        findViewById(R.id.favorites).setOnClickListener(this);
        findViewById(R.id.usrInvite).setOnClickListener(this);
        findViewById(R.id.usrService).setOnClickListener(this);
        findViewById(R.id.suggestion).setOnClickListener(this);
        findViewById(R.id.usrProtocol).setOnClickListener(this);
        findViewById(R.id.aboutUs).setOnClickListener(this);
        findViewById(R.id.settings).setOnClickListener(this);

        // The boot settings may not be loaded yet. In that case the SYSTEM_BOOT_DONE event shows
        // the button later. The page only ever shows this button and never hides it.
        SystemBoot boot = App.getInstance().getSystemBoot();
        if (boot != null) {
            if (boot.button_balance_to_score == 1) {
                findViewById(R.id.tvSwitchHoney).setVisibility(View.VISIBLE);
            }
        }
        frVipWraper.setOnClickListener(this);
        // Registering lets onGlobalAction receive Msg events. The matching unregister is in
        // onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the page so that changes made on other screens appear.
        // reqUserInfo itself does nothing when no one is logged in.
        reqUserInfo();
    }

    /**
     * MAIN thread mode delivers events on the UI thread, so the handler can touch views directly.
     * The checks are separate ifs, each tested on its own.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGlobalAction(Msg msg) {
        // After login the logout button appears and the member's data is fetched.
        if (msg.getType() == Msg.USR_LOGIN_ACTION.getType()) {
            frLoginOut.setVisibility(View.VISIBLE);
            reqUserInfo();
        }
        if (msg.getType() == Msg.LOGIN_OUT_ACTION.getType()) {
            // refreshView(null) leaves the page unchanged, so the member's figures are put back to
            // the layout's empty state here, and a usercenter answer still on its way is dropped.
            frLoginOut.setVisibility(View.GONE);
            if (httpRequest != null)
                httpRequest.destroy();
            memeberInfo = null;
            ivUserLogo.setImageURI((String) null);
            ivUserLevel.setImageURI((String) null);
            tvUserName.setText(null);
            tvOfferSave.setText(null);
            tvVipCodeNo.setText(null);
            tvUserHoney.setText("0");
            tvUserMoney.setText("0");
            // For example, slots 0 and 1 lose their text but stay visible, while slots 2 through 7
            // are blanked and hidden, just as a zero count would leave them.
            for (int i = 0; i < countBars.length; i++) {
                countBars[i].setText(null);
                if (i >= 2)
                    countBars[i].setVisibility(View.INVISIBLE);
            }
            refreshView(null);
        }
        // Refetches only while a user is logged in, so a balance event after logout does nothing.
        if (msg.getType() == Msg.BALANCE_CHANGED.getType()) {
            LoginUser usr = App.getInstance().getLoginUser();
            if (usr != null) {
                reqUserInfo();
            }
        }
        // Unlike the check in onCreate, this branch reads the boot settings right after the event
        // announcing they are ready.
        if (msg.getType() == Msg.SYSTEM_BOOT_DONE.getType()) {
            SystemBoot boot = App.getInstance().getSystemBoot();
            if (boot.button_balance_to_score == 1) {
                findViewById(R.id.tvSwitchHoney).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters first so that no event reaches the handler while the page is being torn
        // down, then cancels any pending usercenter request.
        EventBus.getDefault().unregister(this);
        if (httpRequest != null) {
            httpRequest.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Every tap goes through this check first, including the logout button, so a guest always
        // lands on the login screen.
        if (App.getInstance().getLoginUser() == null) {
            Intent intent = new Intent(getActivity(), ActivityUsrLogin.class);
            startActivity(intent);
            return;
        }
        int id = v.getId();
        // Logout happens only when the confirm button is pressed. Either button closes the dialog.
        if (id == R.id.frLoginOut) {
            confirmDialog.setMessage("确定要退出登录吗?");
            confirmDialog.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (which == ConfirmDialog.BUTTON_CONFIRM_ID)
                        App.getInstance().setLoginUser(null);
                }
            });
            confirmDialog.show();
            return;
        }
        if (id == R.id.ivUserLogo) {
            Intent intent = new Intent(getActivity(), ActivityUserInfo.class);
            startActivity(intent);
            return;
        }
        if (id == R.id.tvUserHoney) {
            // The score figure opens the account log with 0, and the balance figure below opens it
            // with 2.
            ActivityAccountLog.open(getActivity(), 0);
            return;
        }
        if (id == R.id.tvUserMoney) {
            ActivityAccountLog.open(getActivity(), 2);
            return;
        }
        if (id == R.id.tvAddBalance) {
            chargeDialog.show();
            return;
        }
        if (id == R.id.tvGetBalance) {
            // Withdrawal first asks the server for cash details, and only then does the dialog
            // open.
            preGetCash();
            return;
        }
        if (id == R.id.tvSwitchHoney) {
            switchDialog.show();
            return;
        }
        if (id == R.id.addrManager) {
            Intent intent = new Intent(getActivity(), ActivityUserAddr.class);
            startActivity(intent);
            return;
        }
        if (id == R.id.usrProtocol) {
            // The web pages take their addresses from the boot settings. If those are not loaded,
            // the tap does nothing.
            SystemBoot boot = App.getInstance().getSystemBoot();
            if (boot != null)
                ActivityWebView.open(getActivity(), "用户协议", boot.agreement);
            return;
        }
        if (id == R.id.usrInvite) {
            Intent intent = new Intent(getActivity(), UsrRecommend.class);
            startActivity(intent);
            return;
        }
        if (id == R.id.usrService) {
            SystemBoot boot = App.getInstance().getSystemBoot();
            if (boot != null)
                ActivityWebView.open(getActivity(), "在线客服", boot.service);
            return;
        }
        if (id == R.id.suggestion) {
            Intent intent = new Intent(getActivity(), ActivityFeedback.class);
            startActivity(intent);
            return;
        }
        if (id == R.id.favorites) {
            Intent intent = new Intent(getActivity(), ActivityFavorites.class);
            startActivity(intent);
            return;
        }
        // Each order-status view opens the same order list. The only difference is the "position"
        // extra, from 1 through 8 in the order of these branches.
        if (id == R.id.offerAlready) {
            Intent intent = new Intent(getActivity(), ActivityOrderList.class);
            intent.putExtra("position", 1);
            startActivity(intent);
            return;
        }
        if (id == R.id.offerFailure) {
            Intent intent = new Intent(getActivity(), ActivityOrderList.class);
            intent.putExtra("position", 2);
            startActivity(intent);
            return;
        }
        if (id == R.id.offerSuccess) {
            Intent intent = new Intent(getActivity(), ActivityOrderList.class);
            intent.putExtra("position", 3);
            startActivity(intent);
            return;
        }
        if (id == R.id.dispatching) {
            Intent intent = new Intent(getActivity(), ActivityOrderList.class);
            intent.putExtra("position", 4);
            startActivity(intent);
            return;
        }
        if (id == R.id.statReceive) {
            Intent intent = new Intent(getActivity(), ActivityOrderList.class);
            intent.putExtra("position", 5);
            startActivity(intent);
            return;
        }
        if (id == R.id.statComment) {
            Intent intent = new Intent(getActivity(), ActivityOrderList.class);
            intent.putExtra("position", 6);
            startActivity(intent);
            return;
        }
        if (id == R.id.saleService) {
            Intent intent = new Intent(getActivity(), ActivityOrderList.class);
            intent.putExtra("position", 7);
            startActivity(intent);
            return;
        }
        if (id == R.id.orderUnpay) {
            Intent intent = new Intent(getActivity(), ActivityOrderList.class);
            intent.putExtra("position", 8);
            startActivity(intent);
            return;
        }
        if (id == R.id.aboutUs) {
            SystemBoot boot = App.getInstance().getSystemBoot();
            if (boot != null)
                ActivityWebView.open(getActivity(), "关于我们", boot.about);
            return;
        }
        // Opens the privileges page from the boot settings' specialright address, again only when
        // the settings are loaded.
        if (id == R.id.ivPrivilage) {
            SystemBoot boot = App.getInstance().getSystemBoot();
            if (boot != null)
                ActivityWebView.open(getActivity(), "升级8大特权", boot.specialright);
            return;
        }
        if (id == R.id.frVipWraper) {
            // The VIP screen chosen depends on the last response. Before any response arrives, the
            // tap is ignored.
            if (memeberInfo != null) {
                if (memeberInfo.isvip)
                    startActivity(ActivityVipCenter.class);
                else
                    startActivity(ActivityVipOpen.class);
            }
            return;
        }
        // This is the last branch, so it needs no return.
        if (id == R.id.settings) {
            Intent intent = new Intent(getActivity(), ActivitySettings.class);
            startActivity(intent);
        }
    }

    /**
     * Fills the page from a MemberInfo and remembers it. When given null it changes nothing, so a
     * failed request leaves the earlier figures on screen.
     */
    public void refreshView(MemberInfo data) {
        if (data != null) {
            this.memeberInfo = data;
            // The avatar is requested at 240 by 240 and the level badge at 240 by 40.
            ImageHelper.initImageUri(ivUserLogo, data.photo, 240, 240);
            ImageHelper.initImageUri(ivUserLevel, data.levelpic, 240,40);
            // This writes into the cached login user. Logout destroys the request, so a response
            // only arrives while someone is logged in.
            App.getInstance().getLoginUser().photo = data.photo;

            // 余额转积分对话框
            switchDialog.setBalance(data.balance);
            switchDialog.setScoreRemark(data.scoreremark);

            // 广告图
            if (data.ad != null)
                ImageHelper.initImageUri(ivAdBanner, data.ad.image, 996, 162);
            // 用户名
            tvUserName.setText(data.nickname);
            tvOfferSave.setText("已为您节省" + data.allsavedmoney + "元  今日还价剩余" + data.todaypostlimit + "次");
            if (data.isvip) {
                // Only the last eight characters of a VIP number are shown. For example,
                // "100020003000" has length 12, so substring(4, 12) gives "20003000". Numbers of
                // eight characters or fewer are shown whole. This branch expects vipno to be
                // non-null whenever isvip is true.
                int length = data.vipno.length();
                if (length > 8) {
                    String string = data.vipno.substring(length - 8, length);
                    tvVipCodeNo.setText(string);
                } else {
                    tvVipCodeNo.setText(data.vipno);
                }
            } else {
                tvVipCodeNo.setText((String) null);
            }
            if (data.ad != null) {
                // The ad's title and remark go into the first two children of the VIP panel, so
                // the layout must keep two TextViews at child positions 0 and 1 or these casts
                // fail.
                TextView title = (TextView) frVipWraper.getChildAt(0);
                TextView remark = (TextView) frVipWraper.getChildAt(1);
                title.setText(data.ad.title);
                remark.setText(data.ad.remark);
            }
            // 用户资产
            tvUserHoney.setText(data.score);
            tvUserMoney.setText(data.balance);
            // 订单条数
            countBars[2].setVisibility(data.postget > 0 ? View.VISIBLE : View.INVISIBLE);
            countBars[3].setVisibility(data.unsend > 0 ? View.VISIBLE : View.INVISIBLE);
            countBars[4].setVisibility(data.waitget > 0 ? View.VISIBLE : View.INVISIBLE);
            countBars[5].setVisibility(data.uncomment > 0 ? View.VISIBLE : View.INVISIBLE);
            countBars[6].setVisibility(data.reback > 0 ? View.VISIBLE : View.INVISIBLE);
            countBars[7].setVisibility(data.unpay > 0 ? View.VISIBLE : View.INVISIBLE);
            // String concatenation turns each count into text. Passing an int straight to setText
            // would be read as a string resource id.
            countBars[0].setText(data.posted + "");
            countBars[1].setText(data.unget + "");
            countBars[2].setText(data.postget + "");
            countBars[3].setText(data.unsend + "");
            countBars[4].setText(data.waitget + "");
            countBars[5].setText(data.uncomment + "");
            countBars[6].setText(data.reback + "");
            countBars[7].setText(data.unpay + "");
        }
    }

    /**
     * Does nothing when no one is logged in. It cancels the previous request before starting a new
     * one, so only the newest response can reach refreshView.
     */
    public void reqUserInfo() {
        if (App.getInstance().getLoginUser() != null) {
            if (httpRequest != null)
                httpRequest.destroy();
            BeanCallback<MemberInfo> callback = new BeanCallback<MemberInfo>() {
                @Override
                public MemberInfo create() {
                    return new MemberInfo();
                }

                @Override
                public void onFailure(@Nullable MemberInfo data) {
                    // Failure passes null, which refreshView ignores, so the page keeps whatever
                    // it showed before.
                    refreshView(null);
                }

                @Override
                public void onSuccess(MemberInfo data) {
                    refreshView(data);
                }
            };
            // The request is sent with action "usercenter", and its handle is kept so that the
            // next call, logout or onDestroy can cancel it.
            httpRequest = HttpRequest.newInstance().add("action", "usercenter").getbean(callback, 3);
        }
    }

    /**
     * 提现
     */
    public void preGetCash() {
        // The loading dialog opens before the request, and both callbacks close it.
        loadingDialog.show();
        BeanCallback<GetCashParser> callback = new BeanCallback<GetCashParser>() {
            @Override
            public GetCashParser create() {
                return new GetCashParser();
            }

            @Override
            public void onFailure(@Nullable GetCashParser data) {
                loadingDialog.dismiss();
                // A failure with no parsed body closes the loading dialog without any message.
                // Otherwise the server's message is shown in the prompt dialog.
                if (data != null) {
                    promptDialog.setMessage(data.getMessage());
                    promptDialog.show();
                }
            }

            @Override
            public void onSuccess(GetCashParser data) {
                loadingDialog.dismiss();
                // The cash details are handed to the withdrawal dialog, which is opened in the
                // same chained call.
                getCashDialog.setCashInfo(data).show();
            }
        };
        // This request is not kept in httpRequest, so leaving the page does not cancel it, and
        // tapping again while it is pending starts another one.
        HttpRequest.newInstance().add("action", "getcach").getbean(callback);
    }
}
