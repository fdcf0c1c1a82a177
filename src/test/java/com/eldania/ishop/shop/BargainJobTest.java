/*
 * Robolectric tests of the bargain screens. Bids are placed through SeekPriceDialog, from the home
 * carousel or a single task screen, and the results are checked in labels, toasts and dialogs.
 * ShopFlow.begin and ShopFlow.closeAll bracket every test, and other ShopFlow helpers open the
 * host, tap views, read texts and follow started activities. carousel and bidDialog wait for
 * labels such as "0/2" and "还价" before acting, because task data arrives asynchronously. The last
 * test posts a bid over HTTP as a second user and waits for the count on the task screen to
 * change.
 */
package com.eldania.ishop.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.order.ActivityOrderList;
import com.eldania.ishop.activity.shop.ActivityGoodsInfo;
import com.eldania.ishop.activity.shop.ActivityPostPrice;
import com.eldania.ishop.dialog.PostUsrListDialog;
import com.eldania.ishop.dialog.PriceTrendDialog;
import com.eldania.ishop.dialog.RechargeDialog;
import com.eldania.ishop.dialog.SeekPriceDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.PostPerson;
import com.eldania.ishop.parser.RechargePay;
import com.eldania.ishop.widget.PostUsrView;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The bargain carousel, the bid dialog, one task, and the live bid pushes. */
@RunWith(RobolectricTestRunner.class)
public class BargainJobTest {

    @Before
    public void begin() {
        // Every test starts from ShopFlow's shared setup, and closeAll runs after it whether the
        // test passes or fails.
        ShopFlow.begin();
    }

    @After
    public void close() {
        ShopFlow.closeAll();
    }

    /** Home/Bargain's page: the carousel's own views (the host reuses some of its ids). */
    private static View carousel(ActivityMainHost host) {
        // The page is two parents above the pager. Labels are read from it rather than from the
        // host, and "0/2", the first task's bidder count, shows the task has loaded.
        View page = (View) host.findViewById(R.id.homePager).getParent().getParent();
        TestSupport.waitFor("carousel task", () -> ShopFlow.text(page, R.id.post_count).equals("0/2"));
        return page;
    }

    private static Dialog bidDialog(ActivityMainHost host) {
        // The offer button brings up the bid dialog while the circle reads "還价"-style "还价"; after
        // a bid it shows the price, and a tap only gives a toast.
        TestSupport.waitFor("bid state", () -> ShopFlow.text(host.getWindow().getDecorView(), R.id.circle_lable).equals("还价"));
        ShopFlow.tap(host, R.id.offerImage);
        TestSupport.waitFor("bid dialog", () -> ShadowDialog.getLatestDialog() instanceof SeekPriceDialog);
        return ShadowDialog.getLatestDialog();
    }

    private static void bid(Dialog dialog, String price) {
        ((EditText) dialog.findViewById(R.id.inputBox)).setText(price);
        // enterButton submits. A refused price leaves the dialog open, so the same dialog is
        // reused for the next try.
        dialog.findViewById(R.id.enterButton).performClick();
    }

    @Test
    public void carouselShowsTheTaskItsBiddersTrendAndRule() {
        ActivityMainHost host = ShopFlow.home();
        // menuWhole switches the host to the carousel page.
        ShopFlow.tap(host, R.id.menuWhole);
        View page = carousel(host);
        assertTrue(ShopFlow.texts(page).containsAll(Arrays.asList(
                "宝   贝: 蓝牙耳机", "全网参考价:299.0元 平均成交价:155.00元", "1010001期")));
        // The countdown begins just under 24 hours and is formatted with a space after the colon.
        TestSupport.waitFor("countdown", () -> ShopFlow.text(page, R.id.tvTimerTask).startsWith("23: 59"));

        // The count, the trend icon and the timer each open their own dialog, and each is
        // dismissed before the next.
        page.findViewById(R.id.post_count).performClick();
        assertTrue(ShopFlow.waitForDialog("目前还价人数0人") instanceof PostUsrListDialog);
        ShadowDialog.getLatestDialog().dismiss();
        page.findViewById(R.id.trendImage).performClick();
        assertTrue(ShopFlow.waitForDialog("价格走势") instanceof PriceTrendDialog);
        ShadowDialog.getLatestDialog().dismiss();
        page.findViewById(R.id.tvTimerTask).performClick();
        ShopFlow.waitForDialog("倒计时结束或参与人数已满时本期结束。").dismiss();

        // A finger drags the pager up by one page: the next task shows.
        View pager = page.findViewById(R.id.homePager);
        // The drag starts one pixel above the bottom edge and ends one full height higher. For a
        // height of 800 that is y = 799, then 399.5, then -1, which drags by exactly one page.
        float x = pager.getWidth() / 2f, y = pager.getHeight() - 1;
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, y / 2, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, x, y - pager.getHeight(), 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 150, MotionEvent.ACTION_UP, x, y - pager.getHeight(), 0));
        // The next task is "充电宝", with a cap of 5 bidders.
        TestSupport.waitFor("next task", () -> ShopFlow.text(page, R.id.tvGoodsName).equals("宝   贝: 充电宝")
                && ShopFlow.text(page, R.id.post_count).equals("0/5"));
    }

    @Test
    public void bidFromTheCircleIsCheckedPostedAndShownOnTheCircle() {
        TestSupport.login("13800000001", "123456");
        ActivityMainHost host = ShopFlow.home();
        ShopFlow.tap(host, R.id.menuWhole);
        Dialog dialog = bidDialog(host);
        // The checks run in order: "0" is refused as not above zero, "300" is above the 299.0
        // reference price, and "33.3" passes and closes the dialog.
        bid(dialog, "0");
        ShopFlow.waitForToast("金额不能小于0");
        bid(dialog, "300");
        ShopFlow.waitForToast("你的还价不能超过299.0");
        bid(dialog, "33.3");
        TestSupport.waitFor("bid accepted", () -> !dialog.isShowing());
        View root = host.getWindow().getDecorView();
        // The circle shows the own bid without decimals: "33" for 33.3.
        TestSupport.waitFor("own price on the circle", () -> ShopFlow.text(root, R.id.circle_lable).equals("33"));
        ShopFlow.tap(host, R.id.offerImage);
        // A second tap after bidding gives only the "already bid" toast.
        ShopFlow.waitForToast("您已经出过价了");
        // The bid is kept to the cent: Me -> 已还价 lists it at 33.30.
        ShopFlow.tap(host, R.id.tabUser);
        ShopFlow.tap(host, R.id.offerAlready);
        ActivityOrderList bids = ShopFlow.next(host, ActivityOrderList.class);
        TestSupport.waitFor("the bid order", () -> ShopFlow.texts(bids.getWindow().getDecorView()).contains("还价:33.30元"));
    }

    @Test
    public void bidBeyondTheBalanceOpensRechargeFilledWithThePrice() {
        // This account's bid of 100 is beyond its balance, so the recharge dialog opens filled
        // with "100.0".
        TestSupport.login("13800000003", "654321");
        ActivityMainHost host = ShopFlow.home();
        bid(bidDialog(host), "100");
        TestSupport.waitFor("recharge dialog", () -> ShadowDialog.getLatestDialog() instanceof RechargeDialog);
        Dialog recharge = ShadowDialog.getLatestDialog();
        EditText amount = recharge.findViewById(R.id.numberEdit);
        assertEquals("100.0", amount.getText().toString());
        // 0.5 is below the 1 yuan minimum, which the Alipay button also checks.
        amount.setText("0.5");
        recharge.findViewById(R.id.aliPayment).performClick();
        ShopFlow.waitForToast("充值金额不能低于1元");
        amount.setText("100");
        recharge.findViewById(R.id.weiPayment).performClick();
        // rechargePay, read by reflection, carries the prepay_id that the WeChat answer is matched
        // to, and ERR_COMM makes that payment fail.
        TestSupport.waitFor("recharge order", () -> ReflectionHelpers.getField(recharge, "rechargePay") != null);
        RechargePay order = ReflectionHelpers.getField(recharge, "rechargePay");
        TestSupport.wechatAnswers(order.prepay_id, BaseResp.ErrCode.ERR_COMM);
        ShopFlow.waitForDialog("支付失败").dismiss();
        // After the failure dialog, a fixed pause lets the recharge and loading dialogs close.
        // Afterwards, only a SeekPriceDialog may still be showing.
        TestSupport.pass(1500);
        // Back on the bid dialog, nothing left loading.
        TestSupport.waitFor("recharge and loading closed", () -> ShadowDialog.getShownDialogs().stream()
                .filter(Dialog::isShowing).allMatch(d -> d instanceof SeekPriceDialog));
    }

    @Test
    public void oneTaskFromTheGoodsDetail() {
        ActivityMainHost host = ShopFlow.home();
        TestSupport.login("13800000001", "123456");
        ActivityGoodsInfo goods = ShopFlow.openGoods(host, "蓝牙耳机");
        // postMenuBar on the goods detail starts the single-task screen.
        ShopFlow.tap(goods, R.id.postMenuBar);
        ActivityPostPrice task = ShopFlow.next(goods, ActivityPostPrice.class);
        View root = task.getWindow().getDecorView();
        TestSupport.waitFor("task info", () -> ShopFlow.text(root, R.id.tvGoodsName).equals("宝   贝: 蓝牙耳机")
                && ShopFlow.text(root, R.id.post_count).equals("0/2") && ShopFlow.text(root, R.id.circle_lable).equals("还价"));
        // Tapping the large circle opens the same bid dialog as the carousel.
        ShopFlow.tap(task, R.id.large_circle);
        TestSupport.waitFor("bid dialog", () -> ShadowDialog.getLatestDialog() instanceof SeekPriceDialog);
        ShadowDialog.getLatestDialog().dismiss();
        ShopFlow.tap(task, R.id.ivFavorite);
        // Favouriting waits for the server, so the toast and the selected state are checked after
        // a pause.
        TestSupport.pass(1000);
        ShopFlow.waitForToast("收藏成功");
        assertTrue(task.findViewById(R.id.ivFavorite).isSelected());
        ShopFlow.tap(task, R.id.closeIcon);
        // closeIcon finishes the task screen.
        assertTrue(task.isFinishing());
    }

    @Test
    public void aPriceOneUserPostsReachesAnotherThroughTheSocket() {
        ActivityMainHost host = ShopFlow.home();
        TestSupport.login("13800000001", "123456");
        ActivityGoodsInfo goods = ShopFlow.openGoods(host, "蓝牙耳机");
        ShopFlow.tap(goods, R.id.postMenuBar);
        ActivityPostPrice task = ShopFlow.next(goods, ActivityPostPrice.class);
        View root = task.getWindow().getDecorView();
        TestSupport.waitFor("task info", () -> ShopFlow.text(root, R.id.post_count).equals("0/2"));

        // User 1002 bids on another phone.
        final IndexParser[] answer = new IndexParser[1];
        // This sends the userid and sessioncode of user 1002, together with the taskid from the
        // task screen's intent, so the bid lands on the task shown.
        HttpRequest.newInstance().add("userid", "1002").add("sessioncode", "seed-1002")
                .add("taskid", task.getIntent().getStringExtra("taskid")).add("price", "150")
                .add("action", "postprice").getbean(new BeanCallback<IndexParser>() {
                    @Override
                    public IndexParser create() {
                        return new IndexParser();
                    }

                    @Override
                    public void onSuccess(IndexParser data) {
                        answer[0] = data;
                    }

                    @Override
                    public void onFailure(IndexParser data) {
                        // Both outcomes are stored so the message can be asserted. A failure shows
                        // up as a message other than "出价成功".
                        answer[0] = data;
                    }
                });
        TestSupport.waitFor("other bid", () -> answer[0] != null);
        assertEquals("出价成功", answer[0].getMessage());

        PostUsrView bidders = task.findViewById(R.id.usrLayout);
        // The count goes from 0/2 to 1/2 with no action on this screen, so the update arrived by
        // push. The bidder view is then checked with a PostPerson built from "1002" and two empty
        // strings.
        TestSupport.waitFor("pushed bid", () -> ShopFlow.text(root, R.id.post_count).equals("1/2"));
        assertTrue(bidders.contains(new PostPerson("1002", "", "")));
    }
}
