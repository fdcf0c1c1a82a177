/*
 * Checks ActivityMainHost's behaviour on start and on leaving: the upgrade prompt driven by the
 * boot data's android fields, and the login nag ten seconds after start. It also covers the double
 * back to exit with its 2 s window, the category panel, and a session the server no longer knows.
 * Time is moved with TestSupport.pass. Every host started through startHost is recorded, so
 * closeHosts tears each one down even when a test opens two.
 */
package com.eldania.ishop.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.user.ActivityUsrLogin;
import com.eldania.ishop.dialog.ConfirmDialog;
import com.eldania.ishop.dialog.HomeLoginDialog;
import com.eldania.ishop.parser.SystemBoot;
import com.eldania.ishop.widget.HomeLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.ShopServer;

/** The upgrade prompt, the login nag, leaving the app and an expired session on the main host. */
@RunWith(RobolectricTestRunner.class)
public class MainHostJobsTest {
    private final List<ActivityController<ActivityMainHost>> hosts = new ArrayList<>();

    private ActivityMainHost startHost() {
        TestSupport.waitForBoot();
        // setup takes the host through create, start and resume before it is recorded.
        ActivityController<ActivityMainHost> host = Robolectric.buildActivity(ActivityMainHost.class).setup();
        hosts.add(host);
        return host.get();
    }

    @After
    public void closeHosts() {
        for (ActivityController<ActivityMainHost> host : hosts) {
            host.pause().stop().destroy();
        }
    }

    /**
     * Null when the host started nothing, which the cancel check relies on.
     */
    private static String started(ActivityMainHost host) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void newerBuildPromptsAndOpensTheDownloadPage() {
        TestSupport.waitForBoot();
        // The boot fields are changed before the host starts, because the test expects the host to
        // read them as it opens.
        SystemBoot boot = App.getInstance().getSystemBoot();
        boot.androidVersion = 2;   // the server announces a build newer than versionCode 1
        boot.androidUpdatecon = "1. 修复还价倒计时";
        ActivityMainHost host = startHost();

        ConfirmDialog prompt = HomeJobs.waitForDialog(ConfirmDialog.class);
        assertEquals("1. 修复还价倒计时", HomeJobs.text(prompt, R.id.textMessage));
        assertEquals("去下载", HomeJobs.text(prompt, R.id.bttnConfirm));
        prompt.findViewById(R.id.bttnConfirm).performClick();

        Intent browser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The download link comes from the same boot data, androidUrl.
        assertEquals(boot.androidUrl, browser.getDataString());
        assertFalse(prompt.isShowing());
    }

    @Test
    public void sameBuildIsNotPromptedAndCancelOpensNothing() {
        ActivityMainHost current = startHost();   // the stand-in announces androidVersion 1, this build
        assertFalse(current.isFinishing());
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof ConfirmDialog);

        // Raising the announced version above the build makes the next host prompt.
        App.getInstance().getSystemBoot().androidVersion = 5;
        ActivityMainHost host = startHost();
        ConfirmDialog prompt = HomeJobs.waitForDialog(ConfirmDialog.class);
        prompt.findViewById(R.id.bttn_cancle).performClick();
        assertFalse(prompt.isShowing());
        // Cancel dismisses the prompt and starts no browser.
        assertNull(started(host));
    }

    @Test
    public void loginNagAfterTenSecondsOpensLoginAndClosesOnLogin() {
        ActivityMainHost host = startHost();
        // The nag dialog is expected after ten simulated seconds from the host's start.
        TestSupport.pass(10000);
        HomeLoginDialog nag = HomeJobs.waitForDialog(HomeLoginDialog.class);

        nag.findViewById(R.id.ivUserRegist).performClick();
        assertEquals(ActivityUsrLogin.class.getName(), started(host));
        nag.findViewById(R.id.ivUserLogin).performClick();
        assertEquals(ActivityUsrLogin.class.getName(), started(host));
        // Both buttons open the same login screen and leave the nag showing until a login happens.
        assertTrue(nag.isShowing());

        // Logging in must close the open nag without any tap on it.
        TestSupport.login("13800000001", "123456");
        assertFalse(nag.isShowing());
    }

    @Test
    public void closedHostDoesNotNagTenSecondsLater() {
        TestSupport.waitForBoot();
        // This host is destroyed at once and never added to hosts, so closeHosts has nothing to do
        // for it; no nag may appear for it afterwards.
        Robolectric.buildActivity(ActivityMainHost.class).setup().pause().stop().destroy();
        TestSupport.pass(10000);
        assertFalse("login nag on a closed host", ShadowDialog.getLatestDialog() instanceof HomeLoginDialog);
    }

    @Test
    public void secondBackWithinTwoSecondsLeaves() {
        ActivityMainHost host = startHost();
        TestSupport.pass(2000);   // a device has been up longer than the 2 s window
        host.onBackPressed();
        // The first back only warns; the second, inside the window, finishes the host.
        assertEquals("再点一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(host.isFinishing());
        host.onBackPressed();
        assertTrue(host.isFinishing());
    }

    @Test
    public void backClosesTheCategoryPanelFirstAndASlowSecondBackStays() {
        ActivityMainHost host = startHost();
        HomeLayout home = host.findViewById(R.id.homeLayout);
        TestSupport.pass(2000);   // a device has been up longer than the 2 s window
        host.findViewById(R.id.ivClassOption).performClick();
        assertTrue(home.isPanelShow());

        // With the panel open, back only closes the panel and shows no exit toast.
        host.onBackPressed();
        assertFalse(home.isPanelShow());
        assertEquals(0, ShadowToast.shownToastCount());

        host.onBackPressed();
        // 2.1 s is past the 2 s window, so the third back warns again instead of leaving, giving
        // two toasts with the host still open.
        TestSupport.pass(2100);
        host.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(host.isFinishing());
    }

    @Test
    public void expiredSessionOpensTheLogin() {
        TestSupport.login("13800000001", "123456");
        ActivityMainHost host = startHost();
        ShopServer.start().reset();   // the server forgets every session: this login has expired
        host.findViewById(R.id.tabUser).performClick();   // "我的" asks for this user's member info

        TestSupport.waitFor("the login screen", () -> {
            // peek leaves the intent queued, so polling does not consume it between checks.
            Intent next = shadowOf(host).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(ActivityUsrLogin.class.getName());
        });
    }
}
