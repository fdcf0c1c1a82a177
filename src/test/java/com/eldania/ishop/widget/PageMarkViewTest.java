/*
 * Checks that the dots under a goods detail banner follow the pager. A goods copy with three
 * banners gives three marks. A leftward drag moves the white mark to the second dot, and a
 * rightward drag brings it back without the swipe-to-close shutting the screen. The marks are read
 * by drawing the view onto a Canvas that only records circle colours.
 */
package com.eldania.ishop.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.shop.ActivityGoodsInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page marks under the goods detail's banner, as PageGoodsInfo feeds them from the pager. */
@RunWith(RobolectricTestRunner.class)
public class PageMarkViewTest {

    /** The marks as drawn: ● for the current page, ○ for the others. */
    private static String drawn(PageMarkView view) {
        StringBuilder marks = new StringBuilder();
        // Each drawCircle call becomes one character, in call order. The string therefore reads
        // left to right only if the view draws its marks in that order.
        view.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                marks.append(paint.getColor() == Color.WHITE ? '●' : '○');
            }
        });
        return marks.toString();
    }

    @Test
    public void marksFollowTheBannerPage() throws Exception {
        JSONObject goods = StandInGoods.copy("101", "9101", "三图耳机");
        String banner = goods.getJSONArray("banners").getString(0);
        // Three copies of the same banner are enough to give the pager three pages.
        goods.put("banners", new JSONArray().put(banner).put(banner).put(banner));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityGoodsInfo.class).putExtra("goodsid", "9101");
        ActivityGoodsInfo detail = Robolectric.buildActivity(ActivityGoodsInfo.class, intent).setup().get();
        // Waits until the loading image has left the layout, that is, until the detail has loaded.
        TestSupport.waitFor("goods detail", () -> detail.findViewById(R.id.loadingImage) == null);
        PageMarkView marks = detail.findViewById(R.id.pageMarkView);
        View pager = detail.findViewById(R.id.pageAutoView);
        assertEquals(View.VISIBLE, marks.getVisibility());
        assertEquals("●○○", drawn(marks));

        // A 200 px leftward drag from the right part of the banner turns to the next page.
        Gestures.drag(detail, Gestures.at(pager, 0.8f, 0.5f), -200, 0);
        // Without this, the page change could still be mid-slide when the marks are drawn.
        Gestures.settle(pager);
        assertEquals("○●○", drawn(marks));

        // A rightward drag on the banner turns it back; the swipe-to-close leaves it to the pager.
        Gestures.drag(detail, Gestures.at(pager, 0.2f, 0.5f), 200, 0);
        Gestures.settle(pager);
        assertEquals("●○○", drawn(marks));
        assertFalse(detail.isFinishing());
    }
}
