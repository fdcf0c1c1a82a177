package com.eldania.ishop.honey;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.user.ActivityAccountLog;
import com.eldania.ishop.parser.MemberInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The steps the honey and VIP job tests share: the main host, following a screen it opens, toasts. */
final class Steps {
    private Steps() {
    }

    private static final List<ActivityController<?>> shown = new ArrayList<>();

    /**
     * Destroys the screens the test opened: they leave the static EventBus, where a main host of an
     * earlier test would still answer a later test's login.
     */
    static void closeScreens() {
        for (int i = shown.size() - 1; i >= 0; i--) {
            shown.get(i).pause().stop().destroy();
        }
        shown.clear();
    }

    static ActivityMainHost host() {
        return show(Robolectric.buildActivity(ActivityMainHost.class));
    }

    /** The screen `from` just started must be `cls`; it is created and shown. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return show(Robolectric.buildActivity(cls, next));
    }

    /**
     * setup() but for its idle of the main looper, which never returns while a refresh header
     * animates (it posts itself again and the clock stands still): the window is added the way
     * visible() adds it, and the frames run through TestSupport.
     */
    private static <T extends Activity> T show(ActivityController<T> controller) {
        shown.add(controller);
        T activity = controller.create().start().postCreate(null).resume().postResume().get();
        ReflectionHelpers.setField(activity, "mDecor", activity.getWindow().getDecorView());
        ReflectionHelpers.callInstanceMethod(activity, "makeVisible");
        TestSupport.pass(100);
        return activity;
    }

    /** Opens the account log at tab (0 honey, 1 all, 2 money) from `from`, until it shows each text. */
    static void accountLogShows(Activity from, int tab, String... texts) {
        ActivityAccountLog.open(from, tab);
        View root = follow(from, ActivityAccountLog.class).getWindow().getDecorView();
        for (String text : texts) {
            TestSupport.waitFor("account log: " + text, () -> find(root, text) != null);
        }
    }

    /** The main host of a freshly seeded stand-in, logged in, on its "我的" tab once usercenter has answered. */
    static ActivityMainHost me(String tel, String password) {
        TestSupport.login(tel, password);
        ActivityMainHost host = host();
        host.findViewById(R.id.tabUser).performClick();
        TextView name = host.findViewById(R.id.tvUserName);
        name.setText(null);
        TestSupport.waitFor("user centre", () -> name.getText().length() > 0);
        return host;
    }

    /** Member info as the stand-in gives it now. */
    static MemberInfo member() {
        MemberInfo before = App.getInstance().getMemberInfo();
        App.getInstance().reqMemeberInfo();
        TestSupport.waitFor("member info", () -> App.getInstance().getMemberInfo() != before);
        return App.getInstance().getMemberInfo();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static boolean scrollLists(View view) {
        if (view instanceof RecyclerView) {
            view.scrollBy(0, 100);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scrollLists(((ViewGroup) view).getChildAt(i));
            }
        }
        return false;
    }

    /** The first shown TextView under root whose text contains text, or null. */
    static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Scrolls the lists under root until a row shows text, then taps that row. */
    static void tapRow(View root, String text) {
        TestSupport.waitFor(text, () -> find(root, text) != null || scrollLists(root));
        View row = find(root, text);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
    }
}
