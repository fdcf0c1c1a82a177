/*
 * Robolectric tests that drive the order screens after setting up server state directly. send and
 * bidWithoutAddress post raw requests through HttpRequest, and TestSupport.waitFor polls until a
 * callback fills a one-slot array. The tests then open activities from the intents the screens
 * start, click row buttons, and hand results back by hand. unpaid and prompt are shared steps for
 * the unpaid-order test. Most tests call TestSupport.login first, while the dialog test builds a
 * bare Activity on its own.
 */
package com.eldania.ishop.order;

import static com.eldania.ishop.order.AddrTest.open;
import static com.eldania.ishop.order.AddrTest.row;
import static com.eldania.ishop.order.AddrTest.texts;
import static com.eldania.ishop.order.AddrTest.waitToast;
import static com.eldania.ishop.order.OrderTest.button;
import static com.eldania.ishop.order.OrderTest.list;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityWebView;
import com.eldania.ishop.activity.addr.ActivityUserAddr;
import com.eldania.ishop.activity.order.ActivityOrderList;
import com.eldania.ishop.dialog.PrefectureDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.network.ParseObject;
import com.eldania.ishop.parser.ContinuePay;
import com.eldania.ishop.parser.GoodsPost;
import com.eldania.ishop.parser.IndexParser;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Setting an order's address from the address book's option mode, the service page, paying without WeChat, PrefectureDialog. */
@RunWith(RobolectricTestRunner.class)
public class OrderMoreTest {

    /** Sends one request the way the app does and waits for its answer. */
    static <T extends ParseObject> T send(T bean, String... params) {
        HttpRequest request = HttpRequest.newInstance();
        // params must come as key/value pairs in order; with an odd count, params[i + 1] throws.
        for (int i = 0; i < params.length; i += 2) request.add(params[i], params[i + 1]);
        // The one-element array lets the anonymous callback pass its outcome out: either the
        // parsed bean or an AssertionError. Because both are non-null, the wait below ends on
        // success and on failure alike.
        final Object[] done = new Object[1];
        request.getbean(new BeanCallback<T>() {
            @Override
            public T create() {
                // The response is parsed into the caller's own bean, so send returns that same
                // object filled in.
                return bean;
            }

            @Override
            public void onSuccess(T data) {
                done[0] = data;
            }

            @Override
            public void onFailure(T data) {
                // The failure is stored rather than thrown so that the wait ends, and send can
                // rethrow it in the caller.
                done[0] = new AssertionError(data.getMessage());
            }
        });
        // The wait label is the last param, which callers make the action name, for example
        // "postprice". A timeout then names the request that stalled.
        TestSupport.waitFor(params[params.length - 1], () -> done[0] != null);
        if (done[0] instanceof AssertionError) throw (AssertionError) done[0];
        return bean;
    }

    /** A bid on the first running bargain task: an order in "还价中" that has no address yet. */
    static void bidWithoutAddress() {
        // This uses the same one-slot array pattern as send, here for the list of bargain tasks.
        final List<?>[] tasks = new List<?>[1];
        HttpRequest.newInstance().add("page", "1").add("action", "recgoods").getlist(new ListCallback<GoodsPost>() {
            @Override
            public void onSuccess(List<GoodsPost> list) {
                tasks[0] = list;
            }

            @Override
            public void onFailure(int response, String message) {
            }

            @Override
            public GoodsPost create() {
                return new GoodsPost();
            }

            @Override
            public JSONArray array(JSONObject root) throws Exception {
                // The tasks sit under "goodslist" in the response root, and each entry is parsed
                // into a fresh GoodsPost from create.
                return root.getJSONArray("goodslist");
            }
        });
        TestSupport.waitFor("tasks", () -> tasks[0] != null);
        // This bids 10 on the first task of page 1. An empty list makes get(0) throw.
        send(new IndexParser(), "taskid", ((GoodsPost) tasks[0].get(0)).id, "price", "10", "action", "postprice");
    }

    @Test
    public void setTheAddressOfABidOrder() {
        TestSupport.login("13800000002", "123456");
        bidWithoutAddress();
        // The address is saved after the bid so that the address book has a row to pick.
        send(new IndexParser(), "username", "赵六", "tel", "13700000002", "province", "上海市上海市黄浦区", "addr", "南京路1号",
                "isdefault", "1", "action", "useraddredit");
        // The list opens at position 1, and button waits there for a row whose status is "还价中".
        ActivityOrderList list = list(1);
        button(list, "还价中", R.id.showSetaddr).performClick();
        // The address book is started for a result. Replaying its intent into a real
        // ActivityUserAddr opens the book in the mode that intent selects, as shown by the
        // "选择收货地址" header and the hidden selector.
        ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        ActivityUserAddr book = open(ActivityUserAddr.class, pick.intent);
        assertEquals("选择收货地址", ((TextView) book.findViewById(R.id.headerLable)).getText().toString());
        RecyclerView addrs = book.findViewById(R.id.recyclerView);
        View first = row(addrs, 0);
        assertEquals(View.GONE, first.findViewById(R.id.selector).getVisibility());
        first.findViewById(R.id.use_this).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(book).getResultCode());
        // Robolectric does not route results between activities, so the book's result code and
        // intent are delivered to the list by hand, together with the original request intent.
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(book).getResultIntent());
        waitToast("收货地址已设置");
        // This polls because the row refreshes only after the server answers. Once the address is
        // set, the set-address button is hidden.
        TestSupport.waitFor("button gone", () -> button(list, "还价中", R.id.showSetaddr).getVisibility() == View.GONE);
    }

    @Test
    public void serviceOpensTheServicePage() {
        TestSupport.login("13800000001", "123456");
        TestSupport.waitForBoot();
        // placeOrder(true) pays fully with honey and balance, so the order reaches "待发货" and
        // list(4) finds it.
        OrderTest.placeOrder(true);
        ActivityOrderList list = list(4);
        button(list, "待发货", R.id.showService).performClick();
        Intent web = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivityWebView.class.getName(), web.getComponent().getClassName());
        // The page's URL is the service value from the boot data that waitForBoot waited for.
        assertEquals(App.getInstance().getSystemBoot().service, web.getStringExtra("url"));
    }

    /** An order of goods 102 left to pay with paytype; the list's "待付款" tab once it shows the row. */
    static ActivityOrderList unpaid(String paytype) {
        TestSupport.login("13800000001", "123456");
        // With usescore and usebalance both false, the whole price of goods 102 falls on paytype,
        // and address 1 is used.
        send(new IndexParser(), "goodsid", "102", "count", "1", "usescore", "false", "usebalance", "false", "addrid", "1",
                "paytype", paytype, "action", "usersubordersave");
        return list(8);
    }

    static void prompt(String message) {
        // The whole window of the newest dialog is searched for the message, so it matches text
        // anywhere in the dialog.
        TestSupport.waitFor("prompt " + message, () -> ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(message));
    }

    /** Continuing to pay by WeChat Pay: WeChat answers that the payment failed; the detail shows its cancelled prompt and the order stays unpaid; then WeChat says paid but the server does not, and the detail says it failed. */
    @Test
    public void continuePayingByWechatThatFailsLeavesItUnpaid() {
        ActivityOrderList list = unpaid("微信");
        button(list, "待付款", R.id.showDetail).performClick();
        com.eldania.ishop.activity.order.ActivityOrderInfo info = open(com.eldania.ishop.activity.order.ActivityOrderInfo.class,
                shadowOf(list).getNextStartedActivity());
        TestSupport.waitFor("detail", () -> texts(info.findViewById(R.id.rootLayout)).contains("继续支付"));
        info.findViewById(R.id.payContinue).performClick();
        // payConfig is a private field of the detail screen, read by reflection. It becomes
        // non-null once the pay parameters arrive and supplies the prepay_id that
        // TestSupport.wechatAnswers is keyed on.
        TestSupport.waitFor("pay parameters", () -> ReflectionHelpers.getField(info, "payConfig") != null);
        ContinuePay pay = ReflectionHelpers.getField(info, "payConfig");
        TestSupport.wechatAnswers(pay.prepay_id, BaseResp.ErrCode.ERR_COMM);
        prompt("支付已取消");
        assertEquals(View.VISIBLE, info.findViewById(R.id.payContinue).getVisibility());
        // The prompt is dismissed before paying again, so the next check looks at a fresh dialog.
        ShadowDialog.getLatestDialog().dismiss();
        info.findViewById(R.id.payContinue).performClick();
        // Comparing by reference with the first ContinuePay waits until a second click has
        // produced a new parameters object.
        TestSupport.waitFor("new pay parameters", () -> ReflectionHelpers.getField(info, "payConfig") != pay);
        TestSupport.wechatAnswers(((ContinuePay) ReflectionHelpers.getField(info, "payConfig")).prepay_id, BaseResp.ErrCode.ERR_OK);
        waitToast("支付失败");
        assertEquals(View.VISIBLE, info.findViewById(R.id.payContinue).getVisibility());
    }

    /** PrefectureDialog, which no current screen opens, opens and hands back the three picks. */
    @Test
    public void prefectureDialogPicksAnArea() {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // A plain Activity built and set up by Robolectric is enough to serve as the dialog's
        // context.
        Activity screen = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        PrefectureDialog dialog = new PrefectureDialog(screen);
        final String[] picked = new String[1];
        // The listener joins the three names, so the expected value is "广东省" + "广州市" + "天河区".
        dialog.setOptionListener((prov, city, area) -> picked[0] = prov.name + city.name + area.name);
        dialog.show();
        AddrTest.pickArea(dialog, "广东省", "广州市", "天河区");
        assertEquals("广东省广州市天河区", picked[0]);
        // Picking the area also closes the dialog.
        assertEquals(false, dialog.isShowing());
    }
}
