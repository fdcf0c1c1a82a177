package com.eldania.ishop.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.shop.ActivityGoodsInfo;
import com.eldania.ishop.activity.shop.ActivityOnSearch;
import com.eldania.ishop.widget.HomePageView;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** How the shopping job tests move through the app: from the main host, screen to screen. */
final class ShopFlow {
    private ShopFlow() {
    }

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * A test's start: a bus without what earlier tests left on it (screens they never destroyed
     * would take this test's events); the app keeps its place.
     */
    static void begin() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        EventBus.getDefault().register(App.getInstance());
    }

    /**
     * Destroys what the test opened, newest first: the screens leave the static EventBus, so
     * they take no events meant for the next test. Answers still on their way land here too: sent
     * with this test's login, they would reach the next test's freshly seeded stand-in as an
     * expired session.
     */
    static void closeAll() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = opened.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        opened.clear();
        long end = System.currentTimeMillis() + 1500;
        TestSupport.waitFor("answers on their way", () -> System.currentTimeMillis() > end);
    }

    /** The main host as the splash opens it, with the boot data in. */
    static ActivityMainHost home() {
        ActivityMainHost host = show(Robolectric.buildActivity(ActivityMainHost.class));
        TestSupport.waitForBoot();
        return host;
    }

    /** The screen the last tap on from started, created and shown. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        TestSupport.waitFor("a screen started", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return show(Robolectric.buildActivity(screen, intent));
    }

    /**
     * setup() without its idle of the main looper, so a refresh header animates only in the frames
     * TestSupport runs: the window is added as ActivityController.visible() adds it.
     */
    private static <T extends Activity> T show(ActivityController<T> controller) {
        opened.add(controller);
        T activity = controller.create().start().postCreate(null).resume().postResume().get();
        ReflectionHelpers.setField(activity, "mDecor", activity.getWindow().getDecorView());
        ReflectionHelpers.callInstanceMethod(activity, "makeVisible");
        TestSupport.pass(100);
        return activity;
    }

    /** Searches key from the host's search box and opens the first result, which must be title. */
    static ActivityGoodsInfo searchGoods(ActivityMainHost host, String key, String title) {
        tap(host, R.id.searchView);
        ActivityOnSearch search = next(host, ActivityOnSearch.class);
        search(search, key);
        HomePageView found = search.findViewById(R.id.searchPager);
        TestSupport.waitFor("found " + title, () -> texts(found).contains("宝贝：" + title));
        found.getChildAt(0).performClick();
        return next(search, ActivityGoodsInfo.class);
    }

    /** Taps the home index grid item showing title and waits for its detail to load. */
    static ActivityGoodsInfo openGoods(ActivityMainHost host, String title) {
        RecyclerView grid = host.findViewById(R.id.indexRecycle);
        TestSupport.waitFor("grid item " + title, () -> item(grid, title) != null);
        item(grid, title).performClick();
        ActivityGoodsInfo goods = next(host, ActivityGoodsInfo.class);
        View root = goods.getWindow().getDecorView();
        TestSupport.waitFor("detail of " + title, () -> text(root, R.id.textTitle).equals(title));
        return goods;
    }

    private static View item(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Types key into the search field and presses the keyboard's search key. Robolectric keeps an
     * activity's focused view apart from the view tree, so the tap into the field is told to it.
     */
    static void search(ActivityOnSearch screen, String key) {
        EditText input = screen.findViewById(R.id.searchInput);
        input.requestFocus();
        shadowOf(screen).setCurrentFocus(input);
        input.setText(key);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static void tap(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertNotNull("no view to tap", view);
        view.performClick();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void waitForToast(String text) {
        TestSupport.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the newest dialog is showing and holds the text. */
    static Dialog waitForDialog(String text) {
        TestSupport.waitFor("dialog with " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(text);
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Texts of the visible text views under view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String t = ((TextView) view).getText().toString().trim();
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
