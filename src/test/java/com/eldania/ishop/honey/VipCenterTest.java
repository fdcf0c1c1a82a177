/*
 * Opens the VIP centre from the profile tab as a VIP user and checks the cashback, the card number
 * and the amount still to save. It then exchanges the cashback into the balance. That works once:
 * the cash label becomes "0元", the member balance grows by 12.50, and a second tap only reports
 * that nothing is left to exchange. The test ends by checking that a perk link leads to the
 * sign-in page and that the account log records the exchange.
 */
package com.eldania.ishop.honey;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.score.ActivityUserSign;
import com.eldania.ishop.activity.vip.ActivityVipCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A VIP's centre from "我的" with what is left to save; the VIP cash goes to the balance once, then there is none. */
@RunWith(RobolectricTestRunner.class)
public class VipCenterTest extends ScreenTest {

    @Test
    public void vipCashToBalance() {
        ActivityMainHost host = Steps.me("13800000002", "123456");
        host.findViewById(R.id.frVipWraper).performClick();
        ActivityVipCenter centre = Steps.follow(host, ActivityVipCenter.class);
        TextView cash = centre.findViewById(R.id.tvReturnPot);
        // The cash label stays empty until the centre's data arrives.
        TestSupport.waitFor("vip centre", () -> cash.getText().length() > 0);
        assertEquals("12.50", cash.getText().toString());
        assertEquals("NO. 88000002", ((TextView) centre.findViewById(R.id.tvVipCodeNo)).getText().toString());
        // Saved 40 of the 68 paid for VIP.
        assertEquals("还差￥28达成", ((TextView) centre.findViewById(R.id.tvVipTarget)).getText().toString());

        centre.findViewById(R.id.switchButton).performClick();
        TestSupport.waitFor("exchanged", () -> "0元".equals(cash.getText().toString()));
        assertEquals("已兑换12.50元到余额", Steps.toast());
        // 312.50 is 300.00 plus the 12.50 shown, so the exchange adds exactly the displayed
        // cashback.
        assertEquals("312.50", Steps.member().balance);

        centre.findViewById(R.id.switchButton).performClick();
        TestSupport.waitFor("nothing left", () -> "暂无可兑换的返现".equals(Steps.toast()));
        centre.findViewById(R.id.vipSpecial1).performClick();
        // The started activity is only recorded, so the check reads its intent's target class.
        assertEquals(ActivityUserSign.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
        // The exchange entry is expected at row 2 of the account log, not at the top.
        Steps.accountLogShows(centre, 2, "会员返现兑换到余额", "+12.50");
    }
}
