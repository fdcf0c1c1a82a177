package com.eldania.ishop.order;

import static com.eldania.ishop.order.AddrTest.open;
import static com.eldania.ishop.order.AddrTest.texts;
import static com.eldania.ishop.order.AddrTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.order.ActivityOrderForm;
import com.eldania.ishop.activity.order.ActivityOrderInfo;
import com.eldania.ishop.activity.order.ActivityOrderList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.ShopServer;

/** Jobs 30-36: orders placed through the order form, listed, and moved on. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    @Before
    public void seed() {
        ShopServer.start().reset();
        TestSupport.login("13800000001", "123456");
    }

    /** Places an order for goods 102 paid with honey and balance; returns the detail screen's intent. */
    static Intent placeOrder(boolean cover) {
        ActivityOrderForm form = open(ActivityOrderForm.class, new Intent().putExtra("goodsid", "102"));
        TestSupport.waitFor("form", () -> texts(form.findViewById(R.id.contentView)).contains("充电宝"));
        ((CheckBox) form.findViewById(R.id.checkScore)).setChecked(cover);
        ((CheckBox) form.findViewById(R.id.checkMoney)).setChecked(cover);
        TestSupport.pass(1000);
        form.findViewById(R.id.pay_button).performClick();
        TestSupport.waitFor("pay dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.bttnConfirm) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.bttnConfirm).performClick();
        TestSupport.pass(200);
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(ActivityOrderInfo.class.getName(), next.getComponent().getClassName());
        return next;
    }

    static ActivityOrderList list(int position) {
        return open(ActivityOrderList.class, new Intent().putExtra("position", position));
    }

    static RecyclerView rows(ActivityOrderList list) {
        return list.findViewById(R.id.container).findViewById(R.id.recyclerView);
    }

    @Test
    public void placedOrderShowsInItsTabs() {
        placeOrder(true);
        ActivityOrderList list = list(4);
        TestSupport.waitFor("unsend row", () -> texts(rows(list)).contains("充电宝"));
        assertTrue(texts(rows(list)).contains("当前状态:待发货"));
        ViewGroup tabs = list.findViewById(R.id.tabLayout);
        tabs.getChildAt(8).performClick();
        TestSupport.pass(1500);
        assertFalse(texts(rows(list)).toString(), texts(rows(list)).contains("充电宝"));
        tabs.getChildAt(0).performClick();
        TestSupport.waitFor("all orders row", () -> texts(rows(list)).contains("充电宝"));
    }
}
