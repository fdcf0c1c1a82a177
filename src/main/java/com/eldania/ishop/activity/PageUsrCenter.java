/*
 * Shows the user's account page: avatar, level, balance, score and eight order-count badges, and
 * routes taps on them to other screens or dialogs. onCreate binds every view, creates the dialogs
 * once and registers with EventBus. onResume and the login, logout and balance messages decide
 * whether to fetch the user-center summary through reqUserInfo, whose callback feeds refreshView.
 * httpRequest holds only the latest summary request, so a new fetch, a logout or onDestroy
 * destroys the one still pending. Every click first checks App's login user and sends a guest to
 * the login screen, while preGetCash runs its own request to open the withdraw dialog.
 */
package com.eldania.ishop.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.Msg;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.page.PageModel;
import com.eldania.ishop.dialog.ConfirmDialog;
import com.eldania.ishop.dialog.DrawCashDialog;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.dialog.PromptDialog;
import com.eldania.ishop.dialog.RechargeDialog;
import com.eldania.ishop.dialog.SwitchScoreDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.parser.GetCashParser;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.SystemBoot;
import com.eldania.ishop.parser.UserCenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Uses PageModel's onCreate, setContentView and findViewById like an activity's, and acts as the
 * single click listener for every interactive view it binds.
 */
public class PageUsrCenter
        extends PageModel
        implements View.OnClickListener {
    private TextView addBlance;//账户充值
    private TextView getBlance;//账户提现
    private TextView usrBlance;//账户金额
    private TextView userScore;//积分
    private TextView verbScore;

    /**
     * Badges indexed 0 to 7. Indices 0 and 1 only ever get text, while 2 to 7 are also shown or
     * hidden by whether their count is above zero, and logout hides those six again.
     */
    private TextView[] countBars;//统计右边数字角标
    private TextView postAlready;
    private TextView postFailure;//待签收
    private TextView postSuccess;//派送成功
    private TextView dispatching;//待配送
    private TextView statReceive;//待接单
    private TextView statComment;//已完成
    private TextView saleService;//售后服务
    private TextView orderUnpay;//待支付

    private FrameLayout addrManager;//地址管理
    private FrameLayout favorites;//收藏
    private FrameLayout usrInvite;//邀请好友
    private FrameLayout suggestion;//意见反馈

    private FrameLayout usrProtocol;//用户协议
    private FrameLayout aboutUs;//关于我们
    private FrameLayout loginOut;//退出按钮

    private SimpleDraweeView userImage;//用户头像
    private SimpleDraweeView userLevel;
    private TextView userLable;//登录提示
    private TextView experience;//经验值
    private TextView postObtain;//斩获期数

    private ImageView serviceLine;//在线客服
    private ImageView ivPrivilage;//升级8大特权

    /**
     * Built once in onCreate and reused, so state set on them, such as the switch dialog's balance
     * and remark or the prompt's message, carries over between shows.
     */
    private PromptDialog promptDialog;
    private ConfirmDialog confirmDialog;
    private LoadingDialog loadingDialog;
    private DrawCashDialog getCashDialog;
    private SwitchScoreDialog switchDialog;
    private RechargeDialog chargeDialog;

    /**
     * Latest user-center request, kept so it can be destroyed before a new fetch, on logout and in
     * onDestroy; the withdraw request in preGetCash is not stored here.
     */
    private HttpRequest httpRequest;

    @Override
    public void onCreate(Bundle savedIntanceState) {
        super.onCreate(savedIntanceState);
        setContentView(R.layout.page_usr_center);
        chargeDialog = new RechargeDialog(getActivity());
        promptDialog = new PromptDialog(getActivity());
        loadingDialog = new LoadingDialog(getActivity());
        confirmDialog = new ConfirmDialog(getActivity());
        getCashDialog = new DrawCashDialog(getActivity());
        switchDialog = new SwitchScoreDialog(getActivity());
        // Only the score-switch dialog is set to close on a tap outside it.
        switchDialog.setCanceledOnTouchOutside(true);

        // Eight slots, one for each count refreshView writes; ids countBar0 to countBar7 map to
        // the same indices.
        countBars = new TextView[8];
        countBars[0] = (TextView) findViewById(R.id.countBar0);
        countBars[1] = (TextView) findViewById(R.id.countBar1);
        countBars[2] = (TextView) findViewById(R.id.countBar2);
        countBars[3] = (TextView) findViewById(R.id.countBar3);
        countBars[4] = (TextView) findViewById(R.id.countBar4);
        countBars[5] = (TextView) findViewById(R.id.countBar5);
        countBars[6] = (TextView) findViewById(R.id.countBar6);
        countBars[7] = (TextView) findViewById(R.id.countBar7);
        serviceLine = (ImageView) findViewById(R.id.serviceLine);
        ivPrivilage = (ImageView) findViewById(R.id.ivPrivilage);

        userImage = (SimpleDraweeView) findViewById(R.id.userImage);
        userLevel = (SimpleDraweeView) findViewById(R.id.userLevel);
        userLable = (TextView) findViewById(R.id.userLable);
        experience = (TextView) findViewById(R.id.experience);
        postObtain = (TextView) findViewById(R.id.postObtain);

        userScore = (TextView) findViewById(R.id.userScore);
        usrBlance = (TextView) findViewById(R.id.usrBlance);
        addBlance = (TextView) findViewById(R.id.addBlance);
        getBlance = (TextView) findViewById(R.id.getBlance);
        verbScore = (TextView) findViewById(R.id.verbScore);

        postAlready = (TextView) findViewById(R.id.postAlready);
        postFailure = (TextView) findViewById(R.id.postFailure);
        postSuccess = (TextView) findViewById(R.id.postSuccess);
        dispatching = (TextView) findViewById(R.id.dispatching);

        statReceive = (TextView) findViewById(R.id.statReceive);
        statComment = (TextView) findViewById(R.id.statComment);
        saleService = (TextView) findViewById(R.id.saleService);
        orderUnpay = (TextView) findViewById(R.id.orderUnpay);

        addrManager = (FrameLayout) findViewById(R.id.addrManager);
        favorites = (FrameLayout) findViewById(R.id.favorites);
        usrInvite = (FrameLayout) findViewById(R.id.usrInvite);
        suggestion = (FrameLayout) findViewById(R.id.suggestion);
        usrProtocol = (FrameLayout) findViewById(R.id.usrProtocol);
        aboutUs = (FrameLayout) findViewById(R.id.aboutUs);
        loginOut = (FrameLayout) findViewById(R.id.loginOut);

        userScore.setOnClickListener(this);//积分
        usrBlance.setOnClickListener(this);//余额
        userImage.setOnClickListener(this);//头像
        userLable.setOnClickListener(this);

        addBlance.setOnClickListener(this);//充值
        getBlance.setOnClickListener(this);//提现
        verbScore.setOnClickListener(this);

        serviceLine.setOnClickListener(this);//在线客服
        ivPrivilage.setOnClickListener(this);//升级8大特权

        postAlready.setOnClickListener(this);
        postFailure.setOnClickListener(this);//待签收
        postSuccess.setOnClickListener(this);//派送成功
        dispatching.setOnClickListener(this);//待配送
        statReceive.setOnClickListener(this);//待接单
        statComment.setOnClickListener(this);//已完成
        saleService.setOnClickListener(this);//售后服务
        orderUnpay.setOnClickListener(this);//未支付

        addrManager.setOnClickListener(this);//地址管理
        favorites.setOnClickListener(this);//我们收藏

        usrInvite.setOnClickListener(this);
        suggestion.setOnClickListener(this);
        usrProtocol.setOnClickListener(this);
        aboutUs.setOnClickListener(this);

        loginOut.setOnClickListener(this);

        // Lets onGlobalAction receive Msg events; onDestroy unregisters, so the two calls must
        // stay paired.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume because the login state can change while the page is hidden: a
        // logged-in user gets a fresh summary, a guest gets placeholder text and the default
        // avatar.
        LoginUser usr = App.getInstance().getLoginUser();
        if (usr != null) {
            loginOut.setVisibility(View.VISIBLE);
            reqUserInfo();
        } else {
            loginOut.setVisibility(View.GONE);
            refreshView(null);
        }
    }

    /**
     * Runs on the main thread because every branch touches views. The three type checks are
     * separate ifs rather than else-if, so each message is compared against all three types.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGlobalAction(Msg msg) {
        if (msg.getType() == Msg.USR_LOGIN_ACTION.getType()) {//用户登录
            loginOut.setVisibility(View.VISIBLE);
            reqUserInfo();
        }
        if (msg.getType() == Msg.LOGIN_OUT_ACTION.getType()) {//用户退出
            loginOut.setVisibility(View.GONE);
            // A summary answer still on its way is dropped, and the level and counts that
            // refreshView(null) keeps are cleared.
            if (httpRequest != null) {
                httpRequest.destroy();
            }
            userLevel.setImageURI((String) null);
            for (int i = 0; i < countBars.length; i++) {
                countBars[i].setText(null);
                // Indices 0 and 1 stay visible with empty text; 2 to 7 are hidden, matching
                // refreshView's rule for a zero count.
                if (i >= 2)
                    countBars[i].setVisibility(View.INVISIBLE);
            }
            refreshView(null);
        }
        if (msg.getType() == Msg.BALANCE_CHANGED.getType()) {
            // A balance change only refetches when someone is logged in, since reqUserInfo reads
            // the user's id and session without a null check.
            LoginUser usr = App.getInstance().getLoginUser();
            if (usr != null) {
                reqUserInfo();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before teardown so the bus no longer delivers to this page, and destroys any
        // pending summary request.
        EventBus.getDefault().unregister(this);
        if (httpRequest != null) {
            httpRequest.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Every view, loginOut included, needs a login user first; with none, any tap opens
        // ActivityUsrLogin and the view id is never examined.
        if (App.getInstance().getLoginUser() == null) {
            Intent intent = new Intent(getActivity(),ActivityUsrLogin.class);
            startActivity(intent);
        } else {
            int id = v.getId();
            if (id == R.id.loginOut) {//退出按钮
                confirmDialog.setMessage("确定要退出登录吗?");
                // The listener is set anew on each tap. Only the confirm button clears App's login
                // user; any other button just dismisses. This handler changes none of the page's
                // views itself; they change through onGlobalAction's logout branch or the guest
                // branch of the next onResume.
                confirmDialog.setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == R.id.bttnConfirm) {
                            App.getInstance().setLoginUser(null);
                        }
                    }
                });
                confirmDialog.show();
            } else if (id == R.id.userImage) {//用户头像
                Intent intent = new Intent(getActivity(), ActivityUserInfo.class);
                startActivity(intent);
            } else if (id == R.id.userScore) {
                // Opens the account log with 0 for score and 2 for balance; what those numbers
                // select lies in ActivityAccountLog.
                ActivityAccountLog.open(getActivity(), 0);
            } else if (id == R.id.usrBlance) {
                ActivityAccountLog.open(getActivity(), 2);
            } else if (id == R.id.addBlance) {//账户充值
                chargeDialog.show();
            } else if (id == R.id.getBlance) {//余额提现
                // Withdrawal first asks the server for cash info; the draw-cash dialog only opens
                // from preGetCash's success callback.
                preGetCash();
            } else if (id == R.id.verbScore) {
                switchDialog.show();
            } else if (id == R.id.addrManager) {//地址管理
                Intent intent = new Intent(getActivity(), ActivityUserAddr.class);
                startActivity(intent);
            } else if (id == R.id.usrProtocol) {//用户协议
                // Web pages come from the SystemBoot that App holds; when it is null the tap does
                // nothing and shows no message.
                SystemBoot boot = App.getInstance().getSystemBoot();
                if (boot != null) {
                    ActivityWebView.open(getActivity(), "用户协议", boot.agreement);
                }
            } else if (id == R.id.usrInvite) {//用户推荐
                Intent intent = new Intent(getActivity(), UsrRecommend.class);
                startActivity(intent);
            } else if (id == R.id.suggestion) {//意见反馈
                Intent intent = new Intent(getActivity(), ActivityFeedback.class);
                startActivity(intent);
            } else if (id == R.id.favorites) {//我们收藏
                Intent intent = new Intent(getActivity(), ActivityFavorites.class);
                startActivity(intent);
            } else if (id == R.id.postAlready) {
                // Each order-status button opens ActivityOrderList with its own position extra, 1
                // to 8 in the order these branches appear, so orderUnpay passes 8.
                Intent intent = new Intent(getActivity(), ActivityOrderList.class);
                intent.putExtra("position", 1);
                startActivity(intent);
            } else if (id == R.id.postFailure) {//待签收
                Intent intent = new Intent(getActivity(), ActivityOrderList.class);
                intent.putExtra("position", 2);
                startActivity(intent);
            } else if (id == R.id.postSuccess) {//派送成功
                Intent intent = new Intent(getActivity(), ActivityOrderList.class);
                intent.putExtra("position", 3);
                startActivity(intent);
            } else if (id == R.id.dispatching) {//待配送
                Intent intent = new Intent(getActivity(), ActivityOrderList.class);
                intent.putExtra("position", 4);
                startActivity(intent);
            } else if (id == R.id.statReceive) {//待接单
                Intent intent = new Intent(getActivity(), ActivityOrderList.class);
                intent.putExtra("position", 5);
                startActivity(intent);
            } else if (id == R.id.statComment) {//已完成
                Intent intent = new Intent(getActivity(), ActivityOrderList.class);
                intent.putExtra("position", 6);
                startActivity(intent);
            } else if (id == R.id.saleService) {//售后服务
                Intent intent = new Intent(getActivity(), ActivityOrderList.class);
                intent.putExtra("position", 7);
                startActivity(intent);
            } else if (id == R.id.orderUnpay) {//待支付
                Intent intent = new Intent(getActivity(), ActivityOrderList.class);
                intent.putExtra("position", 8);
                startActivity(intent);
            } else if (id == R.id.aboutUs) {//关于我们
                SystemBoot boot = App.getInstance().getSystemBoot();
                if (boot != null) {
                    ActivityWebView.open(getActivity(), "关于我们", boot.about);
                }
            } else if (id == R.id.ivPrivilage) {//升级8大特权
                SystemBoot boot = App.getInstance().getSystemBoot();
                if (boot != null) {
                    ActivityWebView.open(getActivity(), "升级8大特权", boot.specialright);
                }
            } else if (id == R.id.serviceLine) {//在线客服
                SystemBoot boot = App.getInstance().getSystemBoot();
                if (boot != null) {
                    ActivityWebView.open(getActivity(), "在线客服", boot.service);
                }
            }
        }
    }

    /**
     * Fills the header and badges from a user-center summary, or shows placeholders when data is
     * null. With null, the avatar falls back to a packaged resource, while the level image, switch
     * dialog and badges keep what they had. The label then reads three spaces for a logged-in user
     * whose fetch failed, and 未登录 for a guest.
     */
    public void refreshView(UserCenter data) {
        LoginUser usr = App.getInstance().getLoginUser();
        String url;
        if (data != null) {
            url = data.photo;
        } else {
            url = "res://" + getContext().getPackageName() + "/2131165584";
        }
        ImageHelper.initImageUri(userImage, url, 240, 240);
        if (data != null) {
            ImageHelper.initImageUri(userLevel, data.levelpic, 240, 40);
            if (usr != null) {
                // Stores the fetched photo url on the LoginUser object App returns.
                usr.photo = data.photo;
            }
        }
        if (data != null) {
            // The score-switch dialog gets the current balance and remark here; until a first
            // successful summary it keeps whatever it already had.
            switchDialog.setBalance(data.balance);
            switchDialog.setScoreRemark(data.scoreremark);
        }

        userLable.setText(data != null ? data.nickname : (usr != null ? "   " : "未登录"));
        experience.setText(data != null ? "经验值 " + data.exp : "经验值 --.--");
        postObtain.setText(data != null ? "斩获期数 " + data.postgettimes : "斩获期数 --");
        userScore.setText(data != null ? data.score : "--");
        usrBlance.setText(data != null ? data.balance : "--.--");
        if (data != null) {
            // A badge is visible only for a count above zero: unsend 3 shows "3" on countBars[3],
            // while unsend 0 hides it. Indices 0 and 1 get text but are never shown or hidden
            // here.
            countBars[2].setVisibility(data.postget > 0 ? View.VISIBLE : View.INVISIBLE);//斩获订单
            countBars[3].setVisibility(data.unsend > 0 ? View.VISIBLE : View.INVISIBLE);//待配送
            countBars[4].setVisibility(data.waitget > 0 ? View.VISIBLE : View.INVISIBLE);//已发货
            countBars[5].setVisibility(data.uncomment > 0 ? View.VISIBLE : View.INVISIBLE);//待评论
            countBars[6].setVisibility(data.reback > 0 ? View.VISIBLE : View.INVISIBLE);//已退货
            countBars[7].setVisibility(data.unpay > 0 ? View.VISIBLE : View.INVISIBLE);//未支付

            // Appending an empty string turns each int count into its decimal text.
            countBars[0].setText(data.posted + "");//已参与商品
            countBars[1].setText(data.unget + "");//待收货商品
            countBars[2].setText(data.postget + "");//斩获订单
            countBars[3].setText(data.unsend + "");//待配送
            countBars[4].setText(data.waitget + "");//已发货
            countBars[5].setText(data.uncomment + "");//待评论
            countBars[6].setText(data.reback + "");//已退货
            countBars[7].setText(data.unpay + "");//未支付
        }
    }

    /**
     * Fetches the user-center summary for the logged-in user and sends the answer to refreshView,
     * with placeholders on failure. Needs a login user: usr is dereferenced without a check, so
     * every caller tests it first. Any earlier request is destroyed first so that only the latest
     * one is held in httpRequest.
     */
    public void reqUserInfo() {
        if (httpRequest != null) {
            httpRequest.destroy();
        }
        BeanCallback<UserCenter> callback = new BeanCallback<UserCenter>() {
            @Override
            public UserCenter create() {
                return new UserCenter();
            }

            @Override
            public void onFailure(@Nullable UserCenter data) {
                // A failed fetch still redraws, leaving the placeholder texts and default avatar.
                refreshView(null);
            }

            @Override
            public void onSuccess(UserCenter data) {
                refreshView(data);
            }
        };
        LoginUser usr = App.getInstance().getLoginUser();
        // Posts userid, sessioncode and action usercenter; the returned handle replaces the
        // previous httpRequest.
        httpRequest = HttpRequest.newInstance()
                .postParams("userid", usr.userid)
                .postParams("sessioncode", usr.sessioncode)
                .postParams("action", "usercenter")
                .getbean(callback);
    }

    /**
     * Shows a loading dialog, asks the server for withdrawal info with action getcach, then opens
     * the draw-cash dialog filled with the answer, or a prompt on failure. Like reqUserInfo it
     * needs a login user, which onClick guarantees before calling it. Its request handle is not
     * kept.
     */
    public void preGetCash() {
        loadingDialog.show();
        BeanCallback<GetCashParser> callback = new BeanCallback<GetCashParser>() {
            @Override
            public GetCashParser create() {
                return new GetCashParser();
            }

            @Override
            public void onFailure(@Nullable GetCashParser data) {
                // The loading dialog is dismissed on both paths. Without a parsed body, the prompt
                // shows whatever message it last held.
                loadingDialog.dismiss();
                if (data != null) {
                    promptDialog.setMessage(data.getMessage());
                }
                promptDialog.show();
            }

            @Override
            public void onSuccess(GetCashParser data) {
                loadingDialog.dismiss();
                // setCashInfo returns the dialog, so it is filled and shown in one chain.
                getCashDialog.setCashInfo(data).show();
            }
        };
        LoginUser usr = App.getInstance().getLoginUser();
        HttpRequest.newInstance()
                .postParams("userid", usr.userid)
                .postParams("sessioncode", usr.sessioncode)
                .postParams("action", "getcach")
                .getbean(callback);
    }
}
