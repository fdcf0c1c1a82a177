/*
 * Checks that the home header's question mark starts ActivityUseHelper, and that the guide it
 * opens is a two-page pager that a swipe moves forward. The host is built with setup(), and the
 * guide is built from the very intent the host started, so it gets whatever extras the host put
 * in. swipeLeft makes a leftward drag from raw MotionEvents. The class has no @After, so the test
 * destroys both controllers itself.
 */
package com.eldania.ishop.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.ActivityUseHelper;
import com.eldania.ishop.widget.EasyPagerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The home header's question mark opens the guide, a pager of the boot data's guide images. */
@RunWith(RobolectricTestRunner.class)
public class UseHelperJobTest {

    @Test
    public void questionMarkOpensSwipeableGuide() {
        TestSupport.waitForBoot();
        ActivityController<ActivityMainHost> host = Robolectric.buildActivity(ActivityMainHost.class).setup();
        // The header view may not exist straight after setup, so the test waits for it before
        // tapping.
        TestSupport.waitFor("home page", () -> host.get().findViewById(R.id.ivQuestion) != null);
        host.get().findViewById(R.id.ivQuestion).performClick();
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(ActivityUseHelper.class.getName(), intent.getComponent().getClassName());

        ActivityController<ActivityUseHelper> guide = Robolectric.buildActivity(ActivityUseHelper.class, intent).setup();
        EasyPagerView pager = guide.get().findViewById(R.id.pagerView);
        assertEquals(2, pager.getAdapter().getCount());   // the stand-in's two guide images
        // The selection is awaited, not read once, since the pager may settle on its page after
        // setup.
        TestSupport.waitFor("first guide", () -> pager.getSelection() == 0);

        swipeLeft(pager);
        TestSupport.waitFor("second guide", () -> pager.getSelection() == 1);

        // The return image finishes the guide; both controllers are then destroyed by hand.
        guide.get().findViewById(R.id.returnImage).performClick();
        assertTrue(guide.get().isFinishing());
        guide.pause().stop().destroy();
        host.pause().stop().destroy();
    }

    /**
     * Sends a down at 80% of the width, ten moves 10 ms apart each 6% further left, and an up at
     * 120 ms. With a width of 1000 px the finger goes from 800 to 200, a 600 px fling that moves
     * the pager one page on.
     */
    private static void swipeLeft(EasyPagerView pager) {
        long t = SystemClock.uptimeMillis();
        // The gesture runs along the vertical middle, so it is purely horizontal.
        float y = pager.getHeight() / 2f, from = pager.getWidth() * 0.8f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from - i * pager.getWidth() * 0.06f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, from - pager.getWidth() * 0.6f, y, 0));
    }
}
