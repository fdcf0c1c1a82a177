/*
 * Tops up the balance from the user tab's RechargeDialog and checks the amount rules and a failed
 * payment. An empty amount and one under 1 元 are refused with toasts, and the box cuts input to
 * two decimals. A valid amount places an order, read from the dialog's private rechargePay. It is
 * answered with a WeChat Pay failure, after which the balance is still zero.
 */
package com.eldania.ishop.honey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.dialog.RechargeDialog;
import com.eldania.ishop.parser.RechargePay;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Topping up the balance from "我的": the amount is checked, and a failed WeChat Pay leaves it unpaid. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest extends ScreenTest {

    @Test
    public void amountIsCheckedAndTheTopUpIsNotPaid() {
        // Steps.me logs in and opens the user tab, returning once the user name has filled in.
        ActivityMainHost host = Steps.me("13800000003", "654321");
        host.findViewById(R.id.tvAddBalance).performClick();
        Dialog recharge = ShadowDialog.getLatestDialog();
        assertTrue(recharge instanceof RechargeDialog && recharge.isShowing());
        EditText amount = recharge.findViewById(R.id.numberEdit);
        View wechat = recharge.findViewById(R.id.weiPayment);
        // Nothing typed or chosen yet, so the first check refuses.
        wechat.performClick();
        assertEquals("请输入或选择充值金额", Steps.toast());
        // Cut to two decimals or not, 0.999 stays below 1, so the minimum check refuses it.
        amount.setText("0.999");
        wechat.performClick();
        assertEquals("充值金额不能低于1元", Steps.toast());

        // The box cuts to two decimals and keeps what has two or fewer.
        amount.setText("12.345");
        // 12.345 gives 12.34, not 12.35: the box truncates instead of rounding.
        assertEquals("12.34", amount.getText().toString());
        amount.setText("35.6");
        assertEquals("35.6", amount.getText().toString());
        wechat.performClick();
        // The order arrives from the server into the private rechargePay, so the field is polled.
        TestSupport.waitFor("recharge order", () -> ReflectionHelpers.getField(recharge, "rechargePay") != null);
        RechargePay order = ReflectionHelpers.getField(recharge, "rechargePay");
        // A delta of 0 works because the order price and the literal are the same float.
        assertEquals(35.6f, order.price, 0);
        // Answers the order's prepay id with ERR_COMM, a failed payment.
        TestSupport.wechatAnswers(order.prepay_id, BaseResp.ErrCode.ERR_COMM);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("支付失败", ((TextView) prompt.findViewById(R.id.textMessage)).getText().toString());
        prompt.findViewById(R.id.bttnConfirm).performClick();
        TestSupport.waitFor("dialog closes", () -> !recharge.isShowing());
        // Fresh member info shows the balance still at 0.00 after the failure.
        assertEquals("0.00", Steps.member().balance);
    }
}
