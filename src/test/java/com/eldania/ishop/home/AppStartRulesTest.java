package com.eldania.ishop.home;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldania.ishop.App;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.parser.MemberInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start's rules in App: member info only with a login, and a VIP's polled again every 20 s. */
@RunWith(RobolectricTestRunner.class)
public class AppStartRulesTest {

    @Test
    public void vipMemberInfoIsFetchedOnLoginAndAgainEveryTwentySeconds() {
        TestSupport.waitForBoot();
        assertNull(App.getInstance().getMemberInfo());   // nobody logged in: no usercenter request

        TestSupport.login("13800000002", "123456");   // the VIP
        TestSupport.waitFor("member info", () -> App.getInstance().getMemberInfo() != null);
        MemberInfo first = App.getInstance().getMemberInfo();
        assertTrue(first.isvip);
        TestSupport.pass(20000);
        TestSupport.waitFor("member info again", () -> App.getInstance().getMemberInfo() != first);
    }

    @Test
    public void loggingOutStopsTheVipPolling() throws InterruptedException {
        TestSupport.login("13800000002", "123456");   // the VIP
        TestSupport.waitFor("member info", () -> App.getInstance().getMemberInfo() != null);
        Thread.sleep(500);   // screens an earlier test left open answer the login first
        TestSupport.pass(100);
        App.getInstance().setLoginUser(null);
        TestSupport.pass(21000);
        Thread.sleep(500);   // a usercenter request would be answered meanwhile
        TestSupport.pass(100);
        assertNull(App.getInstance().getMemberInfo());
        assertNull(ShadowToast.getTextOfLatestToast());   // no "登录已过期，请重新登录"
    }
}
