package com.eldania.ishop.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.user.ActivityUsrCode;
import com.eldania.ishop.activity.user.ActivityUsrLogin;
import com.eldania.ishop.activity.user.PageUsrCenter;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** How the account tests reach their screens: from the main host, as a user does. */
final class UserScreens {
    private UserScreens() {
    }

    private static ActivityController<ActivityMainHost> hostController;
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    static ActivityMainHost mainHost() {
        hostController = Robolectric.buildActivity(ActivityMainHost.class).setup();
        opened.add(hostController);
        TestSupport.waitForBoot();
        return hostController.get();
    }

    /**
     * Ends every screen the test opened, as the system would: tab screens stop their 30 s refresh
     * timers and pages leave the static EventBus, so nothing of this test runs in a later one.
     */
    static void closeScreens() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        opened.clear();
        hostController = null;
    }

    /** The user comes back to the main host from a screen opened over it: it pauses and resumes. */
    static void backToMainHost() {
        hostController.pause().resume();
    }

    /**
     * Taps the "我的" tab (logged in) and waits for the usercenter answer its resume asks for (the
     * name is cleared first: an answer can only come once the main looper runs).
     */
    static PageUsrCenter openMe(ActivityMainHost host) {
        host.findViewById(R.id.tabUser).performClick();
        PageUsrCenter me = (PageUsrCenter) host.getCurrentPage();
        ((TextView) me.findViewById(R.id.tvUserName)).setText(null);
        TestSupport.waitFor("user centre", () -> !text(me.findViewById(R.id.tvUserName)).isEmpty());
        return me;
    }

    /**
     * Waits until {@code from} has started an activity of class {@code type}, then creates that
     * activity; frames are paused first, so a refresh header starts its animation in a later frame
     * (TestSupport.waitFor runs them), not inside the setup's idle.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        final Intent[] started = new Intent[1];
        TestSupport.waitFor("start of " + type.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        ShadowChoreographer.setPaused(true);
        ActivityController<T> screen = Robolectric.buildActivity(type, started[0]).setup();
        opened.add(screen);
        return screen.get();
    }

    /** From the main host, logged out: "我的" opens the login screen; a registered phone leads to the password screen. */
    static ActivityUsrCode passwordScreen(ActivityMainHost host, String tel) {
        ActivityUsrLogin login = loginScreen(host, tel);
        login.findViewById(R.id.confirmImage).performClick();
        return next(login, ActivityUsrCode.class);
    }

    static ActivityUsrLogin loginScreen(ActivityMainHost host, String tel) {
        host.findViewById(R.id.tabUser).performClick();
        ActivityUsrLogin login = next(host, ActivityUsrLogin.class);
        type(login, R.id.telPhoneEdit, tel);
        return login;
    }

    static void enterPassword(ActivityUsrCode code, String password) {
        type(code, R.id.usrPassword, password);
        code.findViewById(R.id.confirmBttn).performClick();
        TestSupport.waitFor("login", code::isFinishing);
    }

    /** A finger drags up over the middle of view by dy px, slowly, then lifts. */
    static void swipeUp(Activity screen, View view, int dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() * 0.8f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= dy / 10 + 1; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i > dy / 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent ev = MotionEvent.obtain(down, down + 50L * i, action, x, y - Math.min(10 * i, dy), 0);
            screen.getWindow().getDecorView().dispatchTouchEvent(ev);
            ev.recycle();
        }
    }

    static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String userid() {
        return App.getInstance().getLoginUser() == null ? null : App.getInstance().getLoginUser().userid;
    }
}
