/*
 * Exercises the wallet actions of the user centre for seeded member 13800000001, who starts with
 * 200.00 balance and 1500 honey: withdrawing through a form that checks the amount and needs a
 * payout account, converting balance to honey, and the account log with its tabs and paging.
 * Before each test a fresh host is built, the member logged in and the user centre opened; balance
 * checks wait for the centre to refresh after a change. The log test seeds its records by calling
 * the balancetoscore action directly through HttpRequest.
 */
package com.eldania.ishop.user;

import static com.eldania.ishop.user.UserScreens.text;
import static com.eldania.ishop.user.UserScreens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.user.ActivityAccountLog;
import com.eldania.ishop.activity.user.PageUsrCenter;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.parser.IndexParser;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Withdrawing, balance to honey and the account log, for the seeded member 13800000001. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    @After
    public void closeScreens() {
        UserScreens.closeScreens();
    }

    private ActivityMainHost host;
    private PageUsrCenter me;

    /**
     * Every test starts here, with the user centre already showing this member's figures.
     */
    @Before
    public void logIn() {
        host = UserScreens.mainHost();
        TestSupport.login("13800000001", "123456");
        me = UserScreens.openMe(host);
    }

    @Test
    public void withdrawAtMostTheBalance() {
        me.findViewById(R.id.tvGetBalance).performClick();
        // The form is waited for because it appears after a request, not on the click itself.
        TestSupport.waitFor("withdraw form", () -> ShadowDialog.getLatestDialog().findViewById(R.id.textNumber) != null);
        Dialog form = ShadowDialog.getLatestDialog();
        assertEquals("200.0", text(form.findViewById(R.id.textNumber)));
        // The fee fits 1%: 2.0 on the whole 200.0 here, and 0.50 on the 50 withdrawn below,
        // leaving 49.50.
        assertEquals("2.0元", text(form.findViewById(R.id.serviceFee)));
        assertEquals("xiaomifeng@example.com", text(form.findViewById(R.id.accountText)));
        assertEquals("请输入提现金额", prompt(form, ""));
        // One cent over the 200.00 balance.
        assertEquals("您的余额不足", prompt(form, "200.01"));
        enter(form, R.id.textNumber, "50");
        form.findViewById(R.id.finishBttn).performClick();
        TestSupport.waitFor("withdrawn", () -> !form.isShowing());
        assertEquals("提现申请已提交，实际到账49.50元", toast());
        // The resume asks the centre for fresh figures: 200.00 − 50 = 150.00.
        UserScreens.backToMainHost();
        TestSupport.waitFor("new balance", () -> "150.00".equals(text(me.findViewById(R.id.tvUserMoney))));
    }

    @Test
    public void withdrawNeedsAPayoutAccount() {
        // Switches to a member with no payout account; the already open centre then shows that
        // member's 0.00 balance.
        TestSupport.login("13800000003", "654321");
        TestSupport.waitFor("the other member's balance", () -> "0.00".equals(text(me.findViewById(R.id.tvUserMoney))));
        me.findViewById(R.id.tvGetBalance).performClick();
        TestSupport.waitFor("refusal", () -> ShadowDialog.getLatestDialog().findViewById(R.id.textMessage) != null);
        assertEquals("请先在个人资料中设置收款账户", text(ShadowDialog.getLatestDialog().findViewById(R.id.textMessage)));
    }

    @Test
    public void balanceTurnsIntoHoney() {
        me.findViewById(R.id.tvSwitchHoney).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        assertEquals("可兑换金额200.00元", text(form.findViewById(R.id.textBalance)));
        form.findViewById(R.id.finishBttn).performClick();
        assertEquals("金额不能为空", toast());
        enter(form, R.id.numberEdit, "0.5");
        form.findViewById(R.id.finishBttn).performClick();
        assertEquals("金额不能小于1元", toast());
        enter(form, R.id.numberEdit, "10");
        // The prompt follows the typed amount: 10 yuan gives 100 honey, 10 honey per yuan.
        assertEquals("您将获得100蜂蜜", text(form.findViewById(R.id.promptText)));
        form.findViewById(R.id.finishBttn).performClick();
        // Balance 200.00 − 10 = 190.00 and honey 1500 + 100 = 1600.
        TestSupport.waitFor("new figures", () -> "190.00".equals(text(me.findViewById(R.id.tvUserMoney))));
        assertEquals("兑换成功，获得100滴蜂蜜", toast());
        assertEquals("1600", text(me.findViewById(R.id.tvUserHoney)));
        assertFalse(form.isShowing());
    }

    @Test
    public void accountLogListsRecordsPerTabAndLoadsMore() {
        // Six conversions of 1 to 6 yuan: 21 yuan in all, so 210 honey.
        for (int i = 1; i <= 6; i++) {
            convert(i);
        }
        me.findViewById(R.id.tvUserHoney).performClick();
        ActivityAccountLog log = UserScreens.next(host, ActivityAccountLog.class);
        assertTrue(log.findViewById(R.id.menuScore).isSelected());
        RecyclerView honey = (RecyclerView) log.getCurrentPage().findViewById(R.id.recyclerView);
        TestSupport.waitFor("honey records", () -> count(honey) == 6);
        TestSupport.waitFor("rows shown", () -> honey.getChildCount() > 0);
        // The first row is the 6 yuan conversion, +60 honey, leaving 1500 + 210 = 1710.
        assertEquals("+60", text(honey.getChildAt(0).findViewById(R.id.textChange)));
        assertEquals("蜂蜜:1710", text(honey.getChildAt(0).findViewById(R.id.textBalance)));
        assertEquals("1710", text(log.findViewById(R.id.scoreTotal)));
        // 200.00 − 21 = 179.00.
        assertEquals("179.00元", text(log.findViewById(R.id.moneyTotal)));

        log.findViewById(R.id.menuTotal).performClick();
        RecyclerView all = (RecyclerView) log.getCurrentPage().findViewById(R.id.recyclerView);
        // The first page holds ten records; swiping up loads the next page with the two more.
        TestSupport.waitFor("all records, first page", () -> count(all) == 10);
        UserScreens.swipeUp(log, all, 200);
        TestSupport.waitFor("all records, the second page loaded", () -> count(all) == 12);
    }

    /**
     * −1 while the list has no adapter yet, so a wait for a count cannot pass on an unset list.
     */
    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** Sets up records: balance to honey, one yuan more each time. */
    private static void convert(int yuan) {
        // An array so the callback can set the flag the wait reads.
        final boolean[] done = new boolean[1];
        HttpRequest.newInstance().add("price", (float) yuan).add("action", "balancetoscore").getbean(new BeanCallback<IndexParser>() {
            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            @Override
            public void onSuccess(IndexParser data) {
                done[0] = true;
            }

            @Override
            public void onFailure(IndexParser data) {
                // A failed conversion ends the test with the server's message.
                throw new AssertionError(data.getMessage());
            }
        });
        TestSupport.waitFor("conversion", () -> done[0]);
    }

    /**
     * Returns the message of the prompt the finish button raises and dismisses that prompt,
     * leaving the form open for the next amount.
     */
    private static String prompt(Dialog form, String amount) {
        enter(form, R.id.textNumber, amount);
        form.findViewById(R.id.finishBttn).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        String message = text(prompt.findViewById(R.id.textMessage));
        prompt.dismiss();
        return message;
    }

    private static void enter(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }
}
