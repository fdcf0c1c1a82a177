/*
 * Checks the goods detail's swipe-to-close threshold. A rightward drag of a fifth of the width
 * leaves the screen open and slides back to rest, while a drag of half the width closes it.
 */
package com.eldania.ishop.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.shop.ActivityGoodsInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Swipe-to-close on the goods detail (ActivityGoodsInfo's root SwipeLayout). */
@RunWith(RobolectricTestRunner.class)
public class SwipeLayoutTest {

    @Test
    public void swipePastAThirdOfTheWidthClosesTheScreenAShorterOneSlidesBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityGoodsInfo.class).putExtra("goodsid", "101");
        ActivityGoodsInfo detail = Robolectric.buildActivity(ActivityGoodsInfo.class, intent).setup().get();
        TestSupport.waitFor("goods detail", () -> detail.findViewById(R.id.loadingImage) == null);
        SwipeLayout root = detail.findViewById(R.id.rootLayout);
        float[] onTitle = Gestures.at(detail.findViewById(R.id.textTitle), 0.2f, 0.5f);

        // A fifth of the width stays below the one-third threshold named in the test.
        Gestures.drag(detail, onTitle, root.getWidth() / 5f, 0);
        assertFalse(detail.isFinishing());
        // The slide back is driven frame by frame; settling it lets scrollX return to 0 before the
        // check.
        Gestures.settle(root);
        assertEquals(0, root.getScrollX());

        // Half the width is past a third, so the screen finishes; no settling is needed before
        // that check.
        Gestures.drag(detail, onTitle, root.getWidth() / 2f, 0);
        assertTrue(detail.isFinishing());
    }
}
