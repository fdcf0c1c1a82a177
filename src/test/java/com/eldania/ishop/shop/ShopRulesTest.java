/*
 * Checks the rules behind the shopping screens. The buy button refuses sold-out goods, and the
 * order form sends a logged-out buyer to login. The bid dialog limits input to two decimals and
 * ties it to its seek bar and a success rate. The recharge dialog rejects missing or malformed
 * amounts and fills in presets. The comment screen opens through GoodsComments.open and shows its
 * scores.
 */
package com.eldania.ishop.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.SeekBar;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.order.ActivityOrderForm;
import com.eldania.ishop.activity.shop.ActivityGoodsInfo;
import com.eldania.ishop.activity.shop.GoodsComments;
import com.eldania.ishop.activity.user.ActivityUsrLogin;
import com.eldania.ishop.dialog.RechargeDialog;
import com.eldania.ishop.dialog.SeekPriceDialog;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rules under the shopping jobs: buying limits, the bid input, recharge amounts; and the
 * comment list no screen links to, which must still open.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopRulesTest {

    @Before
    public void begin() {
        ShopFlow.begin();
    }

    @After
    public void close() {
        ShopFlow.closeAll();
    }

    @Test
    public void soldOutGoodsAndLoggedOutBuyersAreStopped() {
        ActivityMainHost host = ShopFlow.home();
        ActivityGoodsInfo cup = ShopFlow.searchGoods(host, "保温杯", "保温杯");
        // With zero left in stock, the buy button shows a toast instead of starting the order
        // form.
        TestSupport.waitFor("its detail", () -> ShopFlow.text(cup.getWindow().getDecorView(), R.id.textStock).equals("仅剩0件"));
        ShopFlow.tap(cup, R.id.saleMenuBar);
        ShopFlow.waitForToast("宝贝已售空");

        ActivityGoodsInfo phones = ShopFlow.openGoods(host, "蓝牙耳机");
        ShopFlow.tap(phones, R.id.saleMenuBar);
        ActivityOrderForm form = ShopFlow.next(phones, ActivityOrderForm.class);
        // Without a login the form is started but finishes itself at once and starts the login
        // screen instead.
        assertTrue(form.isFinishing());
        ShopFlow.next(form, ActivityUsrLogin.class);
    }

    @Test
    public void bidInputKeepsTwoDecimalsMovesTheBarAndRatesTheChance() {
        TestSupport.login("13800000002", "123456");
        ActivityMainHost host = ShopFlow.home();
        TestSupport.waitFor("bid state", () -> ShopFlow.text(host.getWindow().getDecorView(), R.id.circle_lable).equals("还价"));
        ShopFlow.tap(host, R.id.offerImage);
        TestSupport.waitFor("bid dialog", () -> ShadowDialog.getLatestDialog() instanceof SeekPriceDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.inputBox);
        SeekBar bar = dialog.findViewById(R.id.seek_bar);
        // Opens at 95% of the market price 299.
        assertEquals("284.05", input.getText().toString());
        // The bar shows the price as a percent of 299, so 284.05 / 299 puts it at 95.
        assertEquals(95, bar.getProgress());

        input.setText("33.3");
        assertEquals("33.3", input.getText().toString());
        input.setText("12.345");
        // A third decimal is dropped, so 12.345 is kept as 12.34.
        assertEquals("12.34", input.getText().toString());
        // 12.34 is about 4.13% of 299, so the bar reads 4. That whole percent maps back to 4% of
        // 299 = 11.96, the price shown in the text below.
        assertEquals(4, bar.getProgress());
        // 4% of 299 is 11.96, below the average deal 155: 11.96 / 199 + 10% = 16%.
        TestSupport.waitFor("success rate", () -> ShopFlow.text(dialog.getWindow().getDecorView(), R.id.priceBar)
                .equals("11.96 成功率16%"));
    }

    @Test
    public void rechargeTakesPresetsAndRefusesWhatIsNoAmount() {
        ActivityMainHost host = ShopFlow.home();
        RechargeDialog recharge = new RechargeDialog(host);
        recharge.show();
        RecyclerView presets = recharge.findViewById(R.id.recyclerView);
        // There are four preset rows; tapping the label of the second puts 50 in the amount field.
        TestSupport.waitFor("preset amounts", () -> presets.getChildCount() == 4);
        EditText amount = recharge.findViewById(R.id.numberEdit);
        recharge.findViewById(R.id.weiPayment).performClick();
        ShopFlow.waitForToast("请输入或选择充值金额");
        // A lone dot is text but not a number, so it gets the wrong-amount toast rather than the
        // empty-amount one.
        amount.setText(".");
        recharge.findViewById(R.id.weiPayment).performClick();
        ShopFlow.waitForToast("输入的金额不正确");
        presets.getChildAt(1).findViewById(R.id.lable).performClick();
        assertEquals("50", amount.getText().toString());
        recharge.dismiss();
    }

    @Test
    public void goodsCommentsOpenWithScoresAndComments() {
        ActivityGoodsInfo goods = ShopFlow.openGoods(ShopFlow.home(), "蓝牙耳机");
        // The comment screen is started directly through GoodsComments.open, and next() then picks
        // up the intent it started.
        GoodsComments.open(goods, "101");
        GoodsComments comments = ShopFlow.next(goods, GoodsComments.class);
        RecyclerView list = comments.findViewById(R.id.commentList);
        TestSupport.waitFor("comments", () -> list.getChildCount() == 1
                && ShopFlow.texts(list.getChildAt(0)).containsAll(Arrays.asList("阿花", "音质很好，降噪明显")));
        // Seed: one comment on 101, description 5 and speed 4.
        assertEquals("5.0", ShopFlow.text(comments.getWindow().getDecorView(), R.id.descriptHit));
        // 4.5 is the mean of the two scores, (5 + 4) / 2, while the description score alone shows
        // as 5.0.
        assertEquals("4.5", ShopFlow.text(comments.getWindow().getDecorView(), R.id.averagesBar));
    }
}
