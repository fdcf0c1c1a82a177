/*
 * Drives the favourites flow for a logged-in user, from the main host's user tab to the favourites
 * list. It then checks two things about the one saved row: a tap starts the goods detail for goods
 * 101, and its cancel button empties the list. ShopFlow gives each test a fresh EventBus and
 * destroys its screens afterwards.
 */
package com.eldania.ishop.shop;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.shop.ActivityFavorites;
import com.eldania.ishop.activity.shop.ActivityGoodsInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My favourites from the user centre; a tap opens the goods, cancel removes the row. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesJobTest {

    @Before
    public void begin() {
        ShopFlow.begin();
    }

    @After
    public void close() {
        ShopFlow.closeAll();
    }

    @Test
    public void favouritesListOpensAndCancelsAFavourite() {
        // Logs in before the host is built.
        TestSupport.login("13800000002", "123456");
        ActivityMainHost host = ShopFlow.home();
        ShopFlow.tap(host, R.id.tabUser);
        TestSupport.waitFor("user centre", () -> host.findViewById(R.id.favorites).isShown());
        ShopFlow.tap(host, R.id.favorites);
        ActivityFavorites favorites = ShopFlow.next(host, ActivityFavorites.class);
        RecyclerView list = favorites.findViewById(R.id.recyclerView);
        // Waits for exactly one row. texts() reads only visible, trimmed, non-empty text, so the
        // row's label must be showing to match.
        TestSupport.waitFor("saved goods", () -> list.getChildCount() == 1
                && ShopFlow.texts(list.getChildAt(0)).contains("宝贝：蓝牙耳机"));

        list.getChildAt(0).performClick();
        assertEquals("101", ShopFlow.next(favorites, ActivityGoodsInfo.class).getIntent().getStringExtra("goodsid"));
        // The cancel button is looked up inside the row itself, not on the screen.
        list.getChildAt(0).findViewById(R.id.cancel).performClick();
        // Removal is judged by the adapter's item count, which is the list's data, not by the
        // child views still laid out on screen.
        TestSupport.waitFor("row removed", () -> list.getAdapter().getItemCount() == 0);
    }
}
