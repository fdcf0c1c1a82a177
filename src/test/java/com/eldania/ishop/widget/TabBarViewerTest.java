/*
 * Measures a TabBarViewer with two wrap-content text tabs the way a vertical scrolling parent
 * would, with an unspecified height. It checks that the bar takes the tabs' height and lays the
 * second tab out at its top.
 */
package com.eldania.ishop.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sliding tab strip with wrap-content text tabs at the default top gravity. */
@RunWith(RobolectricTestRunner.class)
public class TabBarViewerTest {

    @Test
    public void wrapContentTextTabsKeepTheirHeightInAScrollingColumnAndLayOut() {
        Context context = RuntimeEnvironment.getApplication();
        TabBarViewer bar = new TabBarViewer(context);
        for (String title : new String[]{"全部", "待付款"}) {
            TextView tab = new TextView(context);
            tab.setText(title);
            // The 10 px top and bottom padding alone give each tab at least 20 px, the floor
            // checked below.
            tab.setPadding(0, 10, 0, 10);
            bar.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        // A vertical scrolling parent measures its children with an unspecified height.
        bar.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int tabHeight = bar.getChildAt(0).getMeasuredHeight();
        assertTrue(tabHeight >= 20);
        // Under an unspecified height the bar neither collapses nor grows past its tabs: it
        // measures exactly as tall as the first tab.
        assertEquals(tabHeight, bar.getMeasuredHeight());

        bar.layout(0, 0, 480, bar.getMeasuredHeight());
        // With the default top gravity, the second tab sits at the very top of the bar.
        assertEquals(0, bar.getChildAt(1).getTop());
    }
}
