/*
 * Exercises the goods detail screen reached from the home grid through ShopFlow.openGoods, which
 * waits until the detail title matches. The tests check the shown prices, stock and text, the
 * favourite toggle, the red bag, the share sheet and the bargain request. Several first tap a
 * feature while logged out and expect the login screen to start; they then log in and open the
 * goods again from the same host. ShopFlow.begin gives each test a fresh EventBus, and
 * ShopFlow.closeAll destroys what it opened.
 */
package com.eldania.ishop.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.shop.ActivityGoodsInfo;
import com.eldania.ishop.activity.user.ActivityUsrLogin;
import com.eldania.ishop.activity.vip.ActivityVipOpen;
import com.eldania.ishop.dialog.OpenPacketDialog;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The goods detail screen opened from the home index. */
@RunWith(RobolectricTestRunner.class)
public class GoodsDetailJobTest {

    @Before
    public void begin() {
        ShopFlow.begin();
    }

    @After
    public void close() {
        ShopFlow.closeAll();
    }

    @Test
    public void detailShowsTheGoods() {
        ActivityGoodsInfo goods = ShopFlow.openGoods(ShopFlow.home(), "蓝牙耳机");
        View root = goods.getWindow().getDecorView();
        // The expected strings include the currency sign, spacing and trailing unit, so any change
        // to price formatting fails these asserts.
        assertEquals("￥ 199.00", ShopFlow.text(root, R.id.salePrice));
        assertEquals("￥ 299.00元 ", ShopFlow.text(root, R.id.markPrice));
        assertEquals("仅剩20件", ShopFlow.text(root, R.id.textStock));
        assertEquals("音质很好，降噪明显", ShopFlow.text(root, R.id.tvContents));
        assertTrue(root.findViewById(R.id.lrFavourite).isShown());
        // The images are counted only once the loading cover is out of the tree; findViewById
        // returns null when it is gone.
        TestSupport.waitFor("loading cover gone", () -> root.findViewById(R.id.loadingImage) == null);
        RecyclerView images = goods.findViewById(R.id.recyclerView);
        TestSupport.waitFor("detail images", () -> images.getChildCount() == 1);
        ShopFlow.tap(goods, R.id.returnImage);
        // The back image finishes the activity rather than starting another screen.
        assertTrue(goods.isFinishing());
    }

    @Test
    public void favouriteTogglesForALoggedInUser() {
        ActivityMainHost host = ShopFlow.home();
        ActivityGoodsInfo goods = ShopFlow.openGoods(host, "蓝牙耳机");
        ShopFlow.tap(goods, R.id.likesMenuBar);
        // Logged out, the favourite button starts the login screen; next() asserts that class and
        // shows it.
        ShopFlow.next(goods, ActivityUsrLogin.class);

        TestSupport.login("13800000002", "123456");
        // A second detail is opened from the same host after login, so the favourite state is read
        // with the session.
        goods = ShopFlow.openGoods(host, "蓝牙耳机");
        View like = goods.findViewById(R.id.likesMenuBar);
        // For this account the goods start out as a favourite, so the first click cancels it and
        // the second saves it again.
        TestSupport.waitFor("saved favourite", like::isSelected);
        like.performClick();
        TestSupport.pass(1000);
        ShopFlow.waitForToast("已取消收藏");
        assertFalse(like.isSelected());
        like.performClick();
        TestSupport.pass(1000);
        ShopFlow.waitForToast("收藏成功");
        assertTrue(like.isSelected());
    }

    @Test
    public void redBagOpensWithItsAmount() {
        ActivityMainHost host = ShopFlow.home();
        ActivityGoodsInfo goods = ShopFlow.openGoods(host, "蓝牙耳机");
        RecyclerView images = goods.findViewById(R.id.recyclerView);
        TestSupport.waitFor("red bag", () -> images.getChildCount() == 1 && images.getChildAt(0).findViewById(R.id.redBag).isShown());
        images.getChildAt(0).findViewById(R.id.redBag).performClick();
        ShopFlow.next(goods, ActivityUsrLogin.class);

        TestSupport.login("13800000001", "123456");
        goods = ShopFlow.openGoods(host, "蓝牙耳机");
        RecyclerView list = goods.findViewById(R.id.recyclerView);
        TestSupport.waitFor("red bag", () -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.redBag).isShown());
        View bag = list.getChildAt(0).findViewById(R.id.redBag);
        bag.performClick();
        ShopFlow.waitForDialog("2.00元");
        assertTrue(ShadowDialog.getLatestDialog() instanceof OpenPacketDialog);
        // Once opened, the bag is hidden on its row.
        TestSupport.waitFor("bag taken away", () -> !list.getChildAt(0).findViewById(R.id.redBag).isShown());
        // The continue tap is made only once App holds member info, so it happens after that info
        // has arrived.
        TestSupport.waitFor("member info", () -> App.getInstance().getMemberInfo() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btContinue).performClick();
        ShopFlow.next(goods, ActivityVipOpen.class);
    }

    @Test
    public void shareShowsRewardsAndCopiesTheLink() {
        ActivityGoodsInfo goods = ShopFlow.openGoods(ShopFlow.home(), "蓝牙耳机");
        ShopFlow.tap(goods, R.id.shareMenuBar);
        ShopFlow.waitForDialog("今日已有3人分享获得30元");
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(ShopFlow.texts(sheet).contains("10元"));
        assertTrue(ShopFlow.texts(sheet).containsAll(Arrays.asList("1单", "3单", "30元")));
        sheet.findViewById(R.id.shareCopy).performClick();
        ShopFlow.waitForToast("链接已复制到剪切板");
        ClipboardManager clip = (ClipboardManager) goods.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the end of the copied link is checked, so the host part of the URL can change
        // without failing the test; the id is the goods id 101.
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().endsWith("/h5/goods?id=101"));
        // The WeChat buttons hand the page to the SDK; only cancel closes the sheet.
        sheet.findViewById(R.id.shareChat).performClick();
        sheet.findViewById(R.id.shareZone).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void askForABargainTaskOnce() {
        ActivityMainHost host = ShopFlow.home();
        TestSupport.login("13800000001", "123456");
        ActivityGoodsInfo goods = ShopFlow.openGoods(host, "保湿面霜");
        ShopFlow.tap(goods, R.id.postMenuBar);
        // The first dialog is dismissed so that the dialog from the second tap becomes the latest
        // one waitForDialog checks.
        ShopFlow.waitForDialog("申请成功，已有1人想还价，人数够了就开始").dismiss();
        ShopFlow.tap(goods, R.id.postMenuBar);
        // A repeat request for the same goods is refused with its own message.
        ShopFlow.waitForDialog("您已经申请过了，请耐心等待");
    }
}
