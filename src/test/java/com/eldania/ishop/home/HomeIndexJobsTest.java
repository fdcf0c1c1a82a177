/*
 * Exercises the home index inside ActivityMainHost: its bargain rows and goods grid, pull to
 * refresh, the sorting tabs, taps that open other screens and the left category panel. Each test
 * starts the host itself through startHost, after any login it needs, and close destroys the host
 * after the test. waitForGrid is the sync point: it polls until the adapter shows the expected
 * count and first title.
 */
package com.eldania.ishop.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.shop.ActivityGoodsInfo;
import com.eldania.ishop.activity.shop.ActivityPhoneFee;
import com.eldania.ishop.activity.shop.ActivityPostPrice;
import com.eldania.ishop.activity.user.ActivityUsrLogin;
import com.eldania.ishop.adapter.HomeHoterHolder;
import com.eldania.ishop.adapter.HomeIndexHolder;
import com.eldania.ishop.pager.PageModel;
import com.eldania.ishop.pager.PageTabset;
import com.eldania.ishop.widget.HomeLayout;
import com.eldania.ishop.widget.TabBarLayout;
import com.eldania.ishop.widget.helper.MaterialRefreshHeader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Browsing the home index, and filtering it by category from the left panel. */
@RunWith(RobolectricTestRunner.class)
public class HomeIndexJobsTest {
    /**
     * Set by startHost and read by the helpers; each test gets its own host.
     */
    private ActivityController<ActivityMainHost> controller;
    private ActivityMainHost host;
    private PageModel index;
    private RecyclerView grid;

    /**
     * Only the boot is awaited here; the host starts inside each test, so a test can log in before
     * or after it.
     */
    @Before
    public void openHome() {
        TestSupport.waitForBoot();
    }

    private void startHost() {
        // setup takes the activity through create, start and resume, as a shown screen would be.
        controller = Robolectric.buildActivity(ActivityMainHost.class).setup();
        host = controller.get();
        index = ((PageTabset) host.getCurrentPage()).getChildAt(0);   // Home/Index
        grid = (RecyclerView) index.findViewById(R.id.indexRecycle);
        // Six goods led by 蓝牙耳机 is the index before any sort or filter.
        waitForGrid(6, "蓝牙耳机");
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private void waitForGrid(int count, String first) {
        // The adapter is null before the first load. The count alone cannot tell sorts apart,
        // since every order holds six goods, so the first title is checked too.
        TestSupport.waitFor("grid of " + count + " led by " + first, () -> grid.getAdapter() != null
                && grid.getAdapter().getItemCount() == count && first.equals(gridText(0, R.id.title)));
    }

    private String gridText(int position, int id) {
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        // Null while the row at that position is not laid out, which keeps waitForGrid waiting.
        return holder == null ? null : ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    private String started() {
        Intent intent = shadowOf(host).getNextStartedActivity();
        // Extras print as null when the intent carries none, giving for example
        // "...ActivityUsrLogin null".
        return intent.getComponent().getClassName() + " " + intent.getExtras();
    }

    @Test
    public void browseRefreshAndSortTheIndex() {
        TestSupport.login("13800000001", "123456");
        startHost();
        RecyclerView hot = (RecyclerView) index.findViewById(R.id.hoterRecycle);
        assertEquals(2, hot.getAdapter().getItemCount());   // the two running bargain tasks
        // Grid row 0 shows its follower count before the favorite added below.
        assertEquals("等1人关注", gridText(0, R.id.favcount));

        HomeJobs.call("goodsid", "101", "action", "addtofavorite");   // meanwhile a second follower
        ((MaterialRefreshHeader) index.findViewById(R.id.refreshHeader)).autoRefresh();   // pull to refresh
        TestSupport.waitFor("fresh follower count", () -> "等2人关注".equals(gridText(0, R.id.favcount)));

        TabBarLayout sort = (TabBarLayout) index.findViewById(R.id.tabBarLayout);
        sort.getChildAt(2).performClick();   // price, low to high
        // Price low to high puts 话费充值 first; the second tap reverses the order back to 蓝牙耳机 first.
        waitForGrid(6, "话费充值");
        assertTrue(sort.getChildAt(2).isSelected());
        sort.getChildAt(2).performClick();   // again: high to low
        waitForGrid(6, "蓝牙耳机");
        sort.getChildAt(1).performClick();   // sales, ascending as every tab but price asks
        waitForGrid(6, "保湿面霜");
        // Picking sales takes the selection off the price tab.
        assertFalse(sort.getChildAt(2).isSelected());

        // one page holds all six goods: loading more stops there
        assertEquals("没有更多数据", ((TextView) index.findViewById(R.id.loadingText)).getText().toString());
    }

    @Test
    public void rowsOpenGoodsBargainAndPhoneFeeWhichNeedsLogin() {
        startHost();
        RecyclerView hot = (RecyclerView) index.findViewById(R.id.hoterRecycle);
        HomeHoterHolder row = (HomeHoterHolder) hot.findViewHolderForAdapterPosition(0);
        row.itemView.performClick();
        // Each started() call takes one intent off the queue, so the row tap and the offer-icon
        // tap are each checked on their own.
        assertTrue(started().startsWith(ActivityGoodsInfo.class.getName()));
        row.offerIcon.performClick();
        assertTrue(started().startsWith(ActivityPostPrice.class.getName()));

        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(started().startsWith(ActivityGoodsInfo.class.getName()));

        ((TabBarLayout) index.findViewById(R.id.tabBarLayout)).getChildAt(2).performClick();
        waitForGrid(6, "话费充值");   // goods 1381
        HomeIndexHolder phoneFee = (HomeIndexHolder) grid.findViewHolderForAdapterPosition(0);
        phoneFee.itemView.performClick();
        // Logged out, the phone-fee goods opens the login with no extras instead of its page.
        // After login the same row opens ActivityPhoneFee, so the check is made at tap time.
        assertEquals(ActivityUsrLogin.class.getName() + " null", started());
        TestSupport.login("13800000001", "123456");
        phoneFee.itemView.performClick();
        assertTrue(started().startsWith(ActivityPhoneFee.class.getName()));
    }

    @Test
    public void categoryFromTheLeftPanelFiltersTheGrid() {
        startHost();
        HomeLayout home = host.findViewById(R.id.homeLayout);
        index.findViewById(R.id.ivClassOption).performClick();
        assertTrue(home.isPanelShow());

        RecyclerView categories = host.findViewById(R.id.classRecycle);
        // Position 2 being laid out means at least three categories have loaded.
        TestSupport.waitFor("categories", () -> categories.findViewHolderForAdapterPosition(2) != null);
        categories.findViewHolderForAdapterPosition(1).itemView.performClick();   // 美妆
        // Choosing a category closes the panel, and the grid is left with one goods, 保湿面霜.
        assertFalse(home.isPanelShow());
        waitForGrid(1, "保湿面霜");

        categories.findViewHolderForAdapterPosition(2).itemView.performClick();   // 生活
        waitForGrid(3, "保温杯");
        // 生活 holds three goods, led by 保温杯 with 话费充值 second.
        assertEquals("话费充值", gridText(1, R.id.title));
    }
}
