/*
 * Walks the search screen opened from the home header. It waits for three hot keyword labels and
 * checks that a blank key is rejected. One key gives two paged results, and tapping a hot keyword
 * narrows them to one, whose goods then open. A key with no match shows the empty image and a
 * button that asks for the goods to be stocked. ShopFlow.search types each key and fires the
 * keyboard's search action.
 */
package com.eldania.ishop.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.shop.ActivityGoodsInfo;
import com.eldania.ishop.activity.shop.ActivityOnSearch;
import com.eldania.ishop.widget.HomePageView;
import com.eldania.ishop.widget.LableLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search goods from the home header, and ask for an unknown one to be stocked. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    @Before
    public void begin() {
        ShopFlow.begin();
    }

    @After
    public void close() {
        ShopFlow.closeAll();
    }

    @Test
    public void searchFindsGoodsAndAsksToStockAnUnknownOne() {
        ActivityMainHost host = ShopFlow.home();
        TestSupport.login("13800000001", "123456");
        ShopFlow.tap(host, R.id.searchView);
        ActivityOnSearch search = ShopFlow.next(host, ActivityOnSearch.class);
        LableLayout hot = search.findViewById(R.id.lableLayout);
        TestSupport.waitFor("hot keywords", () -> hot.getChildCount() == 3);

        // A key of only spaces is treated as no key.
        ShopFlow.search(search, "  ");
        ShopFlow.waitForToast("请输入关键词");

        ShopFlow.search(search, "保");
        View root = search.getWindow().getDecorView();
        TestSupport.waitFor("two results", () -> ShopFlow.text(root, R.id.textPrompt).equals("共找到 2 件宝贝，上下滑动切换"));

        HomePageView pager = search.findViewById(R.id.searchPager);
        // Scrolling by one page height moves the pager to page index 1. The hot keyword search
        // below must send it back to the top.
        pager.scrollTo(0, pager.getHeight());
        assertEquals(1, pager.getCurrent());
        hot.getChildAt(0).performClick();
        TestSupport.waitFor("one result", () -> ShopFlow.texts(pager).contains("宝贝：蓝牙耳机"));
        assertEquals(0, pager.getScrollY());
        TestSupport.waitFor("result page", () -> pager.getChildCount() > 0);
        // Page 0 holds the single result, and the goods screen receives its id 101 as the goodsid
        // extra.
        pager.getChildAt(0).performClick();
        ActivityGoodsInfo goods = ShopFlow.next(search, ActivityGoodsInfo.class);
        assertEquals("101", goods.getIntent().getStringExtra("goodsid"));

        ShopFlow.search(search, "冰箱");
        TestSupport.waitFor("nothing found", () -> search.findViewById(R.id.needButton).getVisibility() == View.VISIBLE);
        // With no match, the empty image shows together with the stocking request button.
        assertTrue(search.findViewById(R.id.emptyImage).isShown());
        ShopFlow.tap(search, R.id.needButton);
        ShopFlow.waitForToast("卑职会尽快让库房总管上架该商品");
    }
}
