/*
 * Checks that pushes sent by the ShopServer test server over the push socket end up as dialogs,
 * labels and banners on the main host. Each test logs in through loggedInHost, then triggers
 * server actions with HomeJobs.call and waits for the resulting dialog. loggedInHost waits until
 * the server reports the socket bound to that user before building ActivityMainHost, so pushes
 * sent right after are not lost. A Messages subscriber on the static default EventBus counts every
 * VipMessage, which lets a test see that a message has arrived even while its dialog is held back.
 * close unregisters it and destroys the host, so neither outlives the test.
 */
package com.eldania.ishop.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.vip.ActivityVipOpen;
import com.eldania.ishop.dialog.DialogMoneyReturn;
import com.eldania.ishop.dialog.DialogTasteReturn;
import com.eldania.ishop.dialog.PostAchieveDialog;
import com.eldania.ishop.dialog.PostFinishedDialog;
import com.eldania.ishop.object.VipMessage;
import com.eldania.ishop.parser.LoginUser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.ShopServer;

/** What the stand-in pushes over the socket reaches the screen. */
@RunWith(RobolectricTestRunner.class)
public class SocketPushJobTest {
    /**
     * Set only by loggedInHost; it stays null in a test that never opens the host, which is why
     * close checks it.
     */
    private ActivityController<ActivityMainHost> controller;
    /**
     * JUnit builds a new test object for each test, so the count starts at 0 every time.
     */
    private final Messages messages = new Messages();

    @Before
    public void seedState() {
        TestSupport.waitForBoot();
        // Registered before any login, so no VipMessage posted during the test escapes the count.
        EventBus.getDefault().register(messages);
    }

    @After
    public void close() {
        // The default EventBus is static, so without this the subscriber of one test would keep
        // counting in the next.
        EventBus.getDefault().unregister(messages);
        if (controller != null) {
            // Driving the host down to destroy makes it leave the static EventBus, as
            // Steps.closeScreens does for the honey tests, so it cannot answer a later test's
            // pushes.
            controller.pause().stop().destroy();
        }
    }

    /** Logs in (which binds the push socket to the user) and opens the main host. */
    private ActivityMainHost loggedInHost(LoginUser user) {
        App.getInstance().setLoginUser(user);
        // Polls ShopServer.start() until the user's id is bound; the host is built only after
        // that.
        TestSupport.waitFor("push socket bound", () -> ShopServer.start().isBound(user.userid));
        // setup() runs the lifecycle through resume and makes the window visible; the controller
        // is kept so close can tear it down.
        controller = Robolectric.buildActivity(ActivityMainHost.class).setup();
        return controller.get();
    }

    @Test
    public void vipCashMessagesShowOneAtATime() {
        ActivityMainHost host = loggedInHost(HomeJobs.register("13900000066"));
        HomeJobs.call("action", "getexpcash");   // a trial's cash-back preview, as VipTasteTimer asks for it
        DialogTasteReturn first = HomeJobs.waitForDialog(DialogTasteReturn.class);
        assertEquals("开通会员可得返现", HomeJobs.text(first, R.id.tvMsgLable));
        assertEquals("0.50元", HomeJobs.text(first, R.id.tvMsgMoney));

        HomeJobs.call("action", "getexpcash");
        // count == 2 proves the second push reached EventBus; the 2000 ms that follow give its
        // dialog time to appear if it were not held back.
        TestSupport.waitFor("second message", () -> messages.count == 2);
        TestSupport.pass(2000);
        assertEquals(first, ShadowDialog.getLatestDialog());   // it waits while the first one shows

        // Tapping learn more both dismisses the first dialog and starts ActivityVipOpen; only
        // after this dismissal may the held-back message show.
        first.findViewById(R.id.ivLearnMore).performClick();
        assertFalse(first.isShowing());
        assertEquals(ActivityVipOpen.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // Both conditions are needed: a dialog other than the first must be the latest one, and it
        // must actually be showing.
        TestSupport.waitFor("second dialog", () -> ShadowDialog.getLatestDialog() != first
                && ShadowDialog.getLatestDialog().isShowing());
        // 1.20 rather than the first dialog's 0.50 shows that the second dialog carries its own
        // message's amount.
        assertEquals("1.20元", HomeJobs.text(ShadowDialog.getLatestDialog(), R.id.tvMsgMoney));
    }

    @Test
    public void vipMemberCashBackShowsTheMoneyDialog() {
        loggedInHost(TestSupport.login("13800000002", "123456"));
        // The address id is read from the datas object of the useraddredit reply and used for the
        // order below.
        String addrid = HomeJobs.call("username", "王大蜂", "tel", "13800000002", "province", "北京市 北京市 东城区",
                "addr", "和平里2号", "isdefault", "1", "action", "useraddredit").optJSONObject("datas").optString("addrid");
        // Ordering goods 102 with usebalance set is what makes the server push the member
        // cash-back, which the dialog below shows.
        HomeJobs.call("goodsid", "102", "count", "1", "usebalance", "1", "addrid", addrid, "action", "usersubordersave");

        DialogMoneyReturn dialog = HomeJobs.waitForDialog(DialogMoneyReturn.class);
        assertEquals("会员购物返现", HomeJobs.text(dialog, R.id.tvMsgLable));
        assertEquals("1.00元", HomeJobs.text(dialog, R.id.tvMsgMoney));
        dialog.findViewById(R.id.ivLearnMore).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Two bids fill the task of goods 101 (it needs 2 bidders); the highest wins. Returns its task id. */
    private String fillTask(LoginUser other, String otherPrice, String myPrice) {
        // The task is the id of the first goods on page 1 of recgoods.
        String taskid = HomeJobs.call("page", "1", "action", "recgoods").optJSONArray("goodslist").optJSONObject(0).optString("id");
        // The other user bids first with its own userid and sessioncode; the second call uses the
        // logged-in session, so it is the bid that fills the task.
        HomeJobs.call("userid", other.userid, "sessioncode", other.sessioncode, "taskid", taskid, "price", otherPrice,
                "action", "postprice");
        HomeJobs.call("taskid", taskid, "price", myPrice, "action", "postprice");
        return taskid;
    }

    @Test
    public void wonTaskShowsBidPriceAchieveDialogAndNotice() {
        LoginUser other = TestSupport.login("13800000002", "123456");
        ActivityMainHost host = loggedInHost(TestSupport.login("13800000001", "123456"));
        TestSupport.waitFor("home tabs", () -> host.findViewById(R.id.menuWhole) != null);
        host.findViewById(R.id.menuWhole).performClick();   // Home/Bargain shows the task of goods 101
        // Waiting for the bid state first means the later change of circle_lable to the price can
        // only come from the won task.
        TestSupport.waitFor("bid state", () -> HomeJobs.text(host, R.id.circle_lable).equals("还价"));
        // 120.5 beats 80, so the logged-in user wins with one bidder beaten.
        fillTask(other, "80", "120.5");
        PostAchieveDialog won = HomeJobs.waitForDialog(PostAchieveDialog.class);
        assertEquals("成功秒杀1人、获得宝贝", HomeJobs.text(won, R.id.killPersion));
        assertEquals("蓝牙耳机", HomeJobs.text(won, R.id.goodsTitle));
        // The label shows 120 while the banner notice shows the price with two decimals.
        assertEquals("120", HomeJobs.text(host, R.id.circle_lable));
        // the banner flies for 4.5 s of clock; the notice it carried stays in it
        TestSupport.waitFor("notice banner", () -> HomeJobs.text(host, R.id.flyPrompt).contains("以¥120.50还价成功，拍得蓝牙耳机"));
    }

    @Test
    public void lostTaskShowsWinnerAndRankAndNoNoticeWhenSwitchedOff() {
        // Switched off before login, so the lost-task push must not put any notice into flyPrompt.
        App.getInstance().setNoticeOpen(false);
        LoginUser other = TestSupport.login("13800000002", "123456");
        ActivityMainHost host = loggedInHost(TestSupport.login("13800000001", "123456"));

        // 150 beats 90, so the other user wins and the logged-in user ranks 2nd of 2.
        fillTask(other, "150", "90");
        PostFinishedDialog lost = HomeJobs.waitForDialog(PostFinishedDialog.class);
        // Only the end is checked: the winner's price with one decimal.
        assertTrue(HomeJobs.text(lost, R.id.winerTitle).endsWith(",还价150.0元"));
        assertEquals("您的还价90.0元，排位第2名", HomeJobs.text(lost, R.id.login_rank));
        assertEquals(View.VISIBLE, lost.findViewById(R.id.textReturn).getVisibility());
        // Empty because notices were switched off at the start of this test.
        assertEquals("", HomeJobs.text(host, R.id.flyPrompt));
    }

    /**
     * Public and static so EventBus can build no outer instance and still call the subscriber
     * method.
     */
    public static class Messages {
        int count;

        /**
         * MAIN mode delivers each VipMessage on the main thread.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onVipMessage(VipMessage message) {
            count++;
        }
    }
}
