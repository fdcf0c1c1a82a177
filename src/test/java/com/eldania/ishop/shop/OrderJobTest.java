/*
 * Tests the order form started from the goods detail's buy button. It covers option and count
 * changes with their totals, a virtual goods order that needs a typed recharge number, and the
 * checks for a pay type and an address. It also covers orders left unpaid by Alipay or by a
 * cancelled WeChat payment. form() logs in, opens the goods from home, taps buy and waits until
 * the amount due reads the given text. payLeftBy() builds on form(): it unticks both balance boxes
 * and pays the full price through another channel, ending at the order detail screen.
 */
package com.eldania.ishop.shop;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.order.ActivityOrderForm;
import com.eldania.ishop.activity.order.ActivityOrderInfo;
import com.eldania.ishop.activity.shop.ActivityGoodsInfo;
import com.eldania.ishop.dialog.SelectColorDialog;
import com.eldania.ishop.parser.OrderResult;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The order form from the goods detail, its checks, virtual goods, and paying what is left. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobTest {

    @Before
    public void begin() {
        ShopFlow.begin();
    }

    @After
    public void close() {
        ShopFlow.closeAll();
    }

    /** Logs in, buys the goods from its detail and waits until the form has its amount due. */
    private static ActivityOrderForm form(String tel, String password, String due) {
        ActivityMainHost host = ShopFlow.home();
        TestSupport.login(tel, password);
        ActivityGoodsInfo goods = ShopFlow.openGoods(host, "蓝牙耳机");
        ShopFlow.tap(goods, R.id.saleMenuBar);
        ActivityOrderForm form = ShopFlow.next(goods, ActivityOrderForm.class);
        View root = form.getWindow().getDecorView();
        // The due amount is the wait condition because it is filled in after the form loads; a
        // wrong due string makes this wait fail, not an assert.
        TestSupport.waitFor("amount due " + due, () -> ShopFlow.text(root, R.id.needToPay).equals(due));
        return form;
    }

    private static void payLeftBy(int radio, String answer) {
        // For this account the balances cover the goods, so the form first shows nothing due.
        // Unticking both boxes below moves the whole 199.00 onto the chosen channel.
        ActivityOrderForm form = form("13800000001", "123456", "0.00元");
        ((CheckBox) form.findViewById(R.id.checkScore)).setChecked(false);
        ((CheckBox) form.findViewById(R.id.checkMoney)).setChecked(false);
        View root = form.getWindow().getDecorView();
        TestSupport.waitFor("all due", () -> ShopFlow.text(root, R.id.needToPay).equals("199.00元"));
        ShopFlow.tap(form, radio);
        ShopFlow.tap(form, R.id.pay_button);
        // Only WeChat needs a reply delivered. The test waits for the form's private mOrderResult
        // to be set, then answers its prepay id with a user-cancel code.
        if (radio == R.id.radioWechat) {
            TestSupport.waitFor("order placed", () -> ReflectionHelpers.getField(form, "mOrderResult") != null);
            OrderResult order = ReflectionHelpers.getField(form, "mOrderResult");
            TestSupport.wechatAnswers(order.prepay_id, BaseResp.ErrCode.ERR_USER_CANCEL);
        }
        // Both channels end with a dialog holding the given answer, and the order detail then
        // shows the order as still awaiting payment.
        ShopFlow.waitForDialog(answer).dismiss();
        ActivityOrderInfo info = ShopFlow.next(form, ActivityOrderInfo.class);
        TestSupport.waitFor("still unpaid", () -> ShopFlow.texts(info.getWindow().getDecorView()).contains("待付款"));
    }

    @Test
    public void orderPaidByHoneyAndBalanceOpensItsDetail() {
        ActivityOrderForm form = form("13800000001", "123456", "0.00元");
        View root = form.getWindow().getDecorView();
        assertEquals("黑色", ShopFlow.text(root, R.id.optionColor));
        ShopFlow.tap(form, R.id.optionColor);
        TestSupport.waitFor("colours", () -> ShadowDialog.getLatestDialog() instanceof SelectColorDialog);
        RecyclerView colours = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        // There are two colour rows; picking the second replaces the default colour.
        TestSupport.waitFor("colour rows", () -> colours.getChildCount() == 2);
        colours.getChildAt(1).performClick();
        assertEquals("白色", ShopFlow.text(root, R.id.optionColor));
        // The count starts at one and the minus tap leaves it there, so it never goes below one.
        ShopFlow.tap(form, R.id.count_left);
        assertEquals("1", ShopFlow.text(root, R.id.countLable));
        ShopFlow.tap(form, R.id.countRight);
        assertEquals("2", ShopFlow.text(root, R.id.countLable));
        // For two items the total is 2 × 199.00 = 398.00. With 48.00 still due, the score and
        // money boxes cover 398.00 − 48.00 = 350.00.
        TestSupport.waitFor("amount for two", () -> ShopFlow.text(root, R.id.pay_amount).equals("总计：398.00元")
                && ShopFlow.text(root, R.id.needToPay).equals("48.00元"));
        assertEquals("398.00元", ShopFlow.text(root, R.id.goodsMoney));
        ShopFlow.tap(form, R.id.count_left);
        // Back at one item, 199.00 is within that 350.00, so nothing is due and paying needs no
        // other channel.
        TestSupport.waitFor("amount for one", () -> ShopFlow.text(root, R.id.needToPay).equals("0.00元"));

        ShopFlow.tap(form, R.id.pay_button);
        Dialog done = ShopFlow.waitForDialog("下单成功，已用蜂蜜和余额支付");
        done.dismiss();
        ShopFlow.next(form, ActivityOrderInfo.class);
    }

    /** Virtual goods, found by search, are bought for a number typed in the form instead of shipped. */
    @Test
    public void virtualGoodsAreBoughtForATypedNumber() {
        ActivityMainHost host = ShopFlow.home();
        TestSupport.login("13800000001", "123456");
        ActivityGoodsInfo card = ShopFlow.searchGoods(host, "视频", "视频会员月卡");
        TestSupport.waitFor("its detail", () -> ShopFlow.text(card.getWindow().getDecorView(), R.id.textTitle).equals("视频会员月卡"));
        ShopFlow.tap(card, R.id.saleMenuBar);
        ActivityOrderForm form = ShopFlow.next(card, ActivityOrderForm.class);
        TestSupport.waitFor("covered", () -> ShopFlow.text(form.getWindow().getDecorView(), R.id.needToPay).equals("0.00元"));
        ShopFlow.tap(form, R.id.pay_button);
        // Even with nothing due, the form refuses a virtual goods order until the number field has
        // text.
        ShopFlow.waitForDialog("请填写充值号码").dismiss();
        ((EditText) form.findViewById(R.id.codeNumber)).setText("10086");
        ShopFlow.tap(form, R.id.pay_button);
        ShopFlow.waitForDialog("下单成功，已用蜂蜜和余额支付").dismiss();
        ActivityOrderInfo info = ShopFlow.next(form, ActivityOrderInfo.class);
        // The order detail shows the goods title followed by the typed number in full-width
        // brackets.
        TestSupport.waitFor("the number", () -> ShopFlow.texts(info.getWindow().getDecorView()).contains("视频会员月卡（10086）"));
    }

    @Test
    public void formAsksForAPayTypeThenAnAddress() {
        ActivityOrderForm form = form("13800000003", "654321", "199.00元");
        ShopFlow.tap(form, R.id.pay_button);
        // This account's balances leave 199.00 due, so the first tap asks for a pay type. With
        // WeChat chosen, the next check is the delivery address.
        ShopFlow.waitForDialog("蜂蜜和余额不足,请选择支付方式").dismiss();
        ShopFlow.tap(form, R.id.radioWechat);
        ShopFlow.tap(form, R.id.pay_button);
        ShopFlow.waitForDialog("为保证及时收货,请填写收货地址");
    }

    @Test
    public void alipayAnswersUnpaidAndTheOrderOpens() {
        payLeftBy(R.id.radioAlipay, "支付失败");
    }

    @Test
    public void cancelledWechatPayLeavesTheOrderUnpaidAndOpensIt() {
        payLeftBy(R.id.radioWechat, "支付已取消");
    }
}
