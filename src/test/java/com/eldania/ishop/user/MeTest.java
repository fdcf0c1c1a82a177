/*
 * Checks what the user centre shows for a logged-in seeded member, that each H5 link opens
 * ActivityWebView with its title and the matching URL from the SystemBoot data, and that the
 * notice switch in settings is stored. Each test builds its own main host and logs in through
 * TestSupport rather than the login screens; closeScreens ends every screen afterwards.
 */
package com.eldania.ishop.user;

import static com.eldania.ishop.user.UserScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.ActivityWebView;
import com.eldania.ishop.activity.user.ActivitySettings;
import com.eldania.ishop.activity.user.ActivityUsrLogin;
import com.eldania.ishop.activity.user.PageUsrCenter;
import com.eldania.ishop.parser.SystemBoot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user centre, its H5 pages and the login screen's agreement, and settings. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {
    @After
    public void closeScreens() {
        UserScreens.closeScreens();
    }


    @Test
    public void userCentreShowsTheMembersFigures() {
        ActivityMainHost host = UserScreens.mainHost();
        // Signs in directly, without the login screens; openMe then waits for the usercenter
        // answer.
        TestSupport.login("13800000001", "123456");
        PageUsrCenter me = UserScreens.openMe(host);
        assertEquals("小蜜蜂", text(me.findViewById(R.id.tvUserName)));
        assertEquals("1500", text(me.findViewById(R.id.tvUserHoney)));
        assertEquals("200.00", text(me.findViewById(R.id.tvUserMoney)));
        // Only the start is fixed; the remaining bargain count follows it.
        assertTrue(text(me.findViewById(R.id.tvOfferSave)).startsWith("已为您节省0.00元  今日还价剩余"));
        // The offer text sits in the first child of the VIP wrapper.
        assertEquals("开通会员 购物返现", text(((FrameLayout) me.findViewById(R.id.frVipWraper)).getChildAt(0)));
        assertEquals(View.VISIBLE, me.findViewById(R.id.tvSwitchHoney).getVisibility());
    }

    @Test
    public void h5PagesOpenWithTheBootLinks() {
        ActivityMainHost host = UserScreens.mainHost();
        // The links come from the boot data loaded by mainHost, so the URLs are compared with it,
        // not with fixed strings.
        SystemBoot boot = App.getInstance().getSystemBoot();
        ActivityUsrLogin login = UserScreens.loginScreen(host, "1");
        // The agreement link is not visible at setup, so the test waits for it.
        TestSupport.waitFor("agreement link", () -> login.findViewById(R.id.userProtocol).getVisibility() == View.VISIBLE);
        login.findViewById(R.id.userProtocol).performClick();
        assertWebPage(shadowOf(login).getNextStartedActivity(), "用户协议", boot.agreement);

        TestSupport.login("13800000001", "123456");
        PageUsrCenter me = UserScreens.openMe(host);
        me.findViewById(R.id.aboutUs).performClick();
        // The user centre is a page inside the host, so its clicks start activities from the host.
        assertWebPage(shadowOf(host).getNextStartedActivity(), "关于我们", boot.about);
        me.findViewById(R.id.usrService).performClick();
        assertWebPage(shadowOf(host).getNextStartedActivity(), "在线客服", boot.service);
        me.findViewById(R.id.ivPrivilage).performClick();
        assertWebPage(shadowOf(host).getNextStartedActivity(), "升级8大特权", boot.specialright);
    }

    @Test
    public void noticeBannerSwitchIsKept() {
        ActivityMainHost host = UserScreens.mainHost();
        TestSupport.login("13800000001", "123456");
        UserScreens.openMe(host).findViewById(R.id.settings).performClick();
        ActivitySettings settings = UserScreens.next(host, ActivitySettings.class);
        View toggle = settings.findViewById(R.id.switchImage);
        // Notices start switched on.
        assertTrue(toggle.isSelected());
        toggle.performClick();
        assertFalse(toggle.isSelected());
        assertFalse(App.getInstance().isNoticeOpen());
        // The default given here is true, so reading false proves the switch wrote false under
        // notice_key in the ishop preferences.
        assertFalse(App.getInstance().getSharedPreferences("ishop", Context.MODE_PRIVATE).getBoolean("notice_key", true));
        settings.findViewById(R.id.returnImage).performClick();
        assertTrue(settings.isFinishing());
    }

    /**
     * Every H5 page is ActivityWebView carrying title and url extras.
     */
    private static void assertWebPage(Intent intent, String title, String url) {
        assertEquals(ActivityWebView.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, intent.getStringExtra("title"));
        assertEquals(url, intent.getStringExtra("url"));
    }
}
