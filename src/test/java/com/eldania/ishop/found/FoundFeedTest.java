/*
 * Opens the Found tab and checks the default feed, then switches category in the strip and checks
 * that the feed shows only that category's share. Finally it taps the share and checks which share
 * the started details screen is asked for.
 */
package com.eldania.ishop.found;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.found.ActivityFoundInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Found tab shows the shares of the category picked in its strip; a tap opens one. */
@RunWith(RobolectricTestRunner.class)
public class FoundFeedTest {

    @Test
    public void feedByCategoryOpensThePost() {
        // The category strip comes from the boot data, so that data must arrive first.
        TestSupport.waitForBoot();
        ActivityMainHost host = FoundUi.open(ActivityMainHost.class, null);
        ViewGroup feed = FoundUi.foundTab(host);
        FoundUi.text(feed, "耳机到手啦");
        FoundUi.tapRow(host.findViewById(R.id.classViewer), "心得");
        FoundUi.text(feed, "面霜心得");
        assertFalse(FoundUi.texts(feed).contains("耳机到手啦"));

        FoundUi.tapRow((ViewGroup) FoundUi.shown(feed, R.id.recyclerView, RecyclerView.class), "面霜心得");
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(ActivityFoundInfo.class.getName(), next.getComponent().getClassName());
        // The intent carries the share's id as a string extra; the picked share's id is 2.
        assertEquals("2", next.getStringExtra("id"));
    }
}
