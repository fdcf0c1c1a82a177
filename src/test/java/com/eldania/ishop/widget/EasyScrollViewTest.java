package com.eldania.ishop.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.widget.helper.MaterialRefreshHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * EasyScrollView as the home index (PageHomeIndex in the main host) joins it: the refresh header
 * above the column, the hot list, the sort bar and the goods grid with a FlowScrollDispatcher,
 * the loading footer below.
 */
@RunWith(RobolectricTestRunner.class)
public class EasyScrollViewTest {
    private ActivityMainHost host;
    private EasyScrollView scroll;
    private RecyclerView grid;
    private MaterialRefreshHeader header;

    private void openHome(int items) {
        host = Robolectric.buildActivity(ActivityMainHost.class).setup().get();
        grid = host.findViewById(R.id.indexRecycle);
        scroll = (EasyScrollView) grid.getParent();
        header = host.findViewById(R.id.refreshHeader);
        TestSupport.waitFor("home grid", () -> gridItems() == items && header.getMoveOffset() == 0);
    }

    private int gridItems() {
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount();
    }

    private int gridScroll() {
        return grid.computeVerticalScrollOffset();
    }

    @Test
    public void dragScrollsThePageUntilTheGridReachesTheTopThenTheGrid() {
        openHome(6);
        float[] low = Gestures.at(scroll, 0.5f, 0.95f);
        Gestures.drag(host, low, 0, -150);
        assertTrue(scroll.getScrollY() > 100);
        assertEquals(0, gridScroll());

        // One drag from the hot list on past the view's top: the page stops where the grid's top
        // meets the view's top and the dispatcher hands the rest to the grid.
        Gestures.drag(host, low, 0, -700);
        assertEquals(grid.getTop(), scroll.getScrollY());
        int gridScrolled = gridScroll();
        assertTrue(gridScrolled > 100);

        // Back down: the grid first, then the page.
        Gestures.drag(host, Gestures.at(scroll, 0.5f, 0.2f), 0, 60);
        assertEquals(grid.getTop(), scroll.getScrollY());
        assertTrue(gridScroll() < gridScrolled && gridScroll() > 0);
        Gestures.drag(host, Gestures.at(scroll, 0.5f, 0.1f), 0, 280);
        assertEquals(0, gridScroll());
        assertTrue(scroll.getScrollY() < grid.getTop());
    }

    @Test
    public void pullingTheHeaderOpenAtTheTopReloads() {
        openHome(6);
        StandInGoods.copy("301", "9001", "新到保温杯");
        Gestures.drag(host, Gestures.at(scroll, 0.5f, 0.2f), 0, 250);
        // Pulled past its height, the header stays open while the index loads again.
        assertTrue(header.getMoveOffset() >= header.getHeight());
        TestSupport.waitFor("reloaded grid", () -> gridItems() == 7 && header.getMoveOffset() == 0);
    }

    @Test
    public void anAnswerBeforeTheHeadersFirstFrameStillShutsIt() {
        openHome(6);
        header.autoRefresh();
        header.onRequestFinish();
        TestSupport.pass(600);
        assertEquals(0, header.getMoveOffset());
    }

    @Test
    public void draggingPastTheEndLiftsTheFooterAndLoadsTheNextPage() {
        for (int i = 0; i < 8; i++) {
            StandInGoods.copy("301", "900" + i, "保温杯" + i);
        }
        openHome(10);
        float[] low = Gestures.at(scroll, 0.5f, 0.8f);
        for (int i = 0; i < 30 && scroll.getContentOffset() == 0; i++) {
            Gestures.drag(host, low, 0, -150);
        }
        assertTrue("footer lifted into view", scroll.getContentOffset() < 0);
        TestSupport.waitFor("page 2 in the grid", () -> gridItems() == 14 && scroll.getContentOffset() == 0);
    }
}
