/*
 * Tops up a phone from the home index's top-up row and checks both ways of paying. charge100 logs
 * in, follows into ActivityPhoneFee, waits for the prices, chooses the 100 row and opens the
 * PhoneChargeDialog. With honey and balance ticked, the top-up succeeds and the account log shows
 * both deductions. With neither ticked, the order goes to WeChat Pay, whose simulated failure
 * leaves score and balance unchanged. Logged out, the row starts login.
 */
package com.eldania.ishop.honey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.shop.ActivityPhoneFee;
import com.eldania.ishop.activity.user.ActivityUsrLogin;
import com.eldania.ishop.activity.vip.ActivityVipOpen;
import com.eldania.ishop.dialog.PhoneChargeDialog;
import com.eldania.ishop.parser.MemberInfo;
import com.eldania.ishop.parser.OrderResult;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** A phone top-up from the home index's 话费充值 item, paid with honey and balance or left to WeChat Pay. */
@RunWith(RobolectricTestRunner.class)
public class PhoneFeeTest extends ScreenTest {

    /**
     * Reads a TextView's text from a dialog; the dialog is not re-checked for visibility.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The top-up screen of a logged-in user with its prices in, and the charge dialog for 100元. */
    private static Dialog charge100(ActivityPhoneFee[] fee, String tel, String password) {
        TestSupport.login(tel, password);
        ActivityMainHost host = Steps.host();
        Steps.tapRow(host.getWindow().getDecorView(), "话费充值");
        fee[0] = Steps.follow(host, ActivityPhoneFee.class);
        TextView number = fee[0].findViewById(R.id.tvTelephone);
        // The phone number box fills in with the prices, so its text is the signal that they
        // arrived.
        TestSupport.waitFor("prices", () -> number.getText().length() > 0);
        assertEquals(tel, number.getText().toString());
        Steps.tapRow(fee[0].getWindow().getDecorView(), "100元");
        fee[0].findViewById(R.id.chargeButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PhoneChargeDialog && dialog.isShowing());
        assertEquals(tel + " VIP尊享100元话费", text(dialog, R.id.tvOrderInfo));
        return dialog;
    }

    @Test
    public void honeyAndBalancePayTheTopUp() {
        ActivityPhoneFee[] fee = new ActivityPhoneFee[1];
        Dialog dialog = charge100(fee, "13800000002", "123456");
        // Ticking both honey and balance is meant to cover the 100 without WeChat Pay.
        dialog.findViewById(R.id.cbUserHoney).performClick();
        dialog.findViewById(R.id.cbUserMoney).performClick();
        dialog.findViewById(R.id.chargeButton).performClick();
        // The toast comes after the server's reply, so it is polled for.
        TestSupport.waitFor("topped up", () -> "充值成功，话费稍后到账".equals(Steps.toast()));
        assertFalse(dialog.isShowing());
        // Tab 1 is the all tab, which must list both a honey and a balance use and a -300 entry.
        Steps.accountLogShows(fee[0], 1, "使用蜂蜜", "使用余额", "-300");
    }

    @Test
    public void leftToWechatPayIsNotPaid() {
        ActivityPhoneFee[] fee = new ActivityPhoneFee[1];
        Dialog dialog = charge100(fee, "13800000001", "123456");
        // The banner is tapped only once member info is loaded; with it, the tap starts
        // ActivityVipOpen.
        TestSupport.waitFor("member info", () -> App.getInstance().getMemberInfo() != null);
        fee[0].findViewById(R.id.chagerBanner).performClick();
        assertEquals(ActivityVipOpen.class.getName(), shadowOf(fee[0]).getNextStartedActivity().getComponent().getClassName());

        // Nothing ticked, so the order is left to WeChat Pay; it is read from the private
        // mOrderResult once the server answers.
        dialog.findViewById(R.id.chargeButton).performClick();
        TestSupport.waitFor("order placed", () -> ReflectionHelpers.getField(fee[0], "mOrderResult") != null);
        OrderResult order = ReflectionHelpers.getField(fee[0], "mOrderResult");
        // Answers that order's prepay id with ERR_COMM, a failed payment.
        TestSupport.wechatAnswers(order.prepay_id, BaseResp.ErrCode.ERR_COMM);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("支付失败", text(prompt, R.id.textMessage));
        prompt.findViewById(R.id.bttnConfirm).performClick();
        TestSupport.waitFor("screen closes", fee[0]::isFinishing);
        // Fresh member info shows the same 1500 honey the centre header shows for this user in
        // HoneyCentreTest, so the failed payment took nothing.
        MemberInfo member = Steps.member();
        assertEquals("1500", member.score);
        assertEquals("200.00", member.balance);
    }

    @Test
    public void loggedOutTopUpOpensLogin() {
        // No login in this test, so the row must lead to login.
        ActivityMainHost host = Steps.host();
        Steps.tapRow(host.getWindow().getDecorView(), "话费充值");
        assertEquals(ActivityUsrLogin.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
