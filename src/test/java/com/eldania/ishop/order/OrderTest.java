/*
 * Robolectric tests of the order flow: placeOrder fills in the order form, pays, confirms the
 * result dialog and returns the intent for the detail screen. The tests open the list, detail and
 * comment screens from there. The view-finding helpers are static so OrderMoreTest can reuse them.
 * They find views by id and poll with TestSupport.waitFor, because server answers and pay SDK
 * dialogs arrive later. seed logs the same account in before every test, so each placed order
 * belongs to it. Two paths wait on the Alipay SDK's own dialog with long deadlines.
 */
package com.eldania.ishop.order;

import static com.eldania.ishop.order.AddrTest.open;
import static com.eldania.ishop.order.AddrTest.texts;
import static com.eldania.ishop.order.AddrTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.RatingBar;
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
import com.eldania.ishop.activity.order.OrderComment;
import com.eldania.ishop.activity.ActivityPickAlbum;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.parser.OrderResult;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** Orders placed through the order form, listed, and moved on. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    /**
     * A fresh folder for each test holds the JPEG files that picture writes, and JUnit deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void seed() {
        // This runs before every test, so the helpers and requests below act as this logged-in
        // account.
        TestSupport.login("13800000001", "123456");
    }

    /** Places an order for goods 102 paid with honey and balance; returns the detail screen's intent. */
    static Intent placeOrder(boolean cover) {
        ActivityOrderForm form = open(ActivityOrderForm.class, new Intent().putExtra("goodsid", "102"));
        // The form loads goods 102 asynchronously, so the test waits for the "充电宝" name before
        // touching the checkboxes.
        TestSupport.waitFor("form", () -> texts(form.findViewById(R.id.contentView)).contains("充电宝"));
        ((CheckBox) form.findViewById(R.id.checkScore)).setChecked(cover);
        ((CheckBox) form.findViewById(R.id.checkMoney)).setChecked(cover);
        if (!cover) {
            // Without honey or balance the price must go to a pay channel, so Alipay is picked
            // here.
            form.findViewById(R.id.radioAlipay).performClick();
        }
        // The spent-honey label shows the form has recomputed: "640滴" with both boxes checked,
        // "0滴" with neither.
        String used = cover ? "640滴" : "0滴";
        TestSupport.waitFor("cost", () -> used.equals(((TextView) form.findViewById(R.id.spendScore)).getText().toString()));
        TestSupport.pass(500);
        form.findViewById(R.id.pay_button).performClick();
        if (!cover) {
            // On the Alipay path, the SDK's own dialog has to be backed out of before the app
            // shows its result.
            leaveAlipay();
        }
        // The expected text depends on cover: full cover reports success, while the backed-out
        // Alipay path reports "支付失败".
        String said = cover ? "下单成功，已用蜂蜜和余额支付" : "支付失败";
        TestSupport.waitFor("pay dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains(said));
        // Confirming the result dialog starts the detail screen, whose intent is read back after a
        // 200 ms pause.
        ShadowDialog.getLatestDialog().findViewById(R.id.bttnConfirm).performClick();
        TestSupport.pass(200);
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(ActivityOrderInfo.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Waits for the Alipay SDK's own "去支付宝付款" dialog and backs out of it (nothing pays here). */
    static void leaveAlipay() {
        // Each waitFor that times out throws AssertionError, which is caught and retried until the
        // sixth try.
        for (int i = 0; i < 6; i++) { // the SDK takes its time (tens of seconds, up to minutes) before it shows
            try {
                TestSupport.waitFor("alipay", () -> ShadowDialog.getLatestDialog() != null
                        && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("去支付宝付款"));
                break;
            } catch (AssertionError slow) {
                // On the last try the error adds the latest toast, the latest dialog's texts and
                // the number of shown dialogs, to record what appeared instead.
                if (i == 5) throw new AssertionError(slow.getMessage() + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
                        + " dialog " + texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()) + ShadowDialog.getShownDialogs().size());
            }
        }
        // cancel backs out of the SDK dialog without pressing any of its buttons.
        ShadowDialog.getLatestDialog().cancel();
    }

    static boolean shows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // This is a null-safe check of the newest dialog, used in polling loops where no dialog
        // may exist yet.
        return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(text);
    }

    static ActivityOrderList list(int position) {
        // position selects the starting tab. The tests use 4 to find "待发货" rows and 8 to find
        // "待付款" rows.
        return open(ActivityOrderList.class, new Intent().putExtra("position", position));
    }

    static RecyclerView rows(ActivityOrderList list) {
        // The recycler is looked up inside the container view rather than across the whole
        // activity.
        return list.findViewById(R.id.container).findViewById(R.id.recyclerView);
    }

    @Test
    public void placedOrderShowsInItsTabs() {
        placeOrder(true);
        ActivityOrderList list = list(4);
        TestSupport.waitFor("unsend row", () -> texts(rows(list)).contains("充电宝"));
        assertTrue(texts(rows(list)).contains("当前状态:待发货"));
        ViewGroup tabs = list.findViewById(R.id.tabLayout);
        // Child 8 of the tab strip is a tab where this paid order must not appear. Absence cannot
        // be polled for, so a fixed 1.5 s pause lets the list reload before the assertion.
        tabs.getChildAt(8).performClick();
        TestSupport.pass(1500);
        assertFalse(texts(rows(list)).toString(), texts(rows(list)).contains("充电宝"));
        // Child 0 lists every order, so the row comes back.
        tabs.getChildAt(0).performClick();
        TestSupport.waitFor("all orders row", () -> texts(rows(list)).contains("充电宝"));
    }

    /** The row's button with this id, once the row shows the status. */
    static View button(ActivityOrderList list, String status, int id) {
        TestSupport.waitFor("row " + status, () -> texts(rows(list)).contains("当前状态:" + status));
        // This always takes the first row, so the order under test has to be the list's first row.
        return rows(list).getChildAt(0).findViewById(id);
    }

    static Dialog confirm(String message) {
        Dialog d = ShadowDialog.getLatestDialog();
        // It asserts rather than waits, so the dialog must already be the latest one when this is
        // called. The failure message carries the texts that were found.
        assertTrue(texts(d.getWindow().getDecorView()).toString(), texts(d.getWindow().getDecorView()).contains(message));
        return d;
    }

    static String picture(File dir, String name) throws Exception {
        File f = new File(dir, name + ".jpg");
        // A blank 64x48 RGB image written as JPEG gives the comment screen real files to load.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f.getAbsolutePath();
    }

    @Test
    public void detailShowsTheOrderAndCopiesItsNumber() {
        ActivityOrderInfo info = open(ActivityOrderInfo.class, placeOrder(true));
        View root = info.findViewById(R.id.rootLayout);
        TestSupport.waitFor("detail", () -> texts(root).contains("充电宝"));
        // For a fully paid order, cancel is offered and continue-paying is hidden.
        assertTrue(texts(root).toString(), texts(root).contains("李小蜜 13800000001"));
        assertTrue(info.findViewById(R.id.orderCancle).getVisibility() == View.VISIBLE);
        assertTrue(info.findViewById(R.id.payContinue).getVisibility() == View.GONE);
        info.findViewById(R.id.imageCopy).performClick();
        ClipboardManager cm = (ClipboardManager) info.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied order number is checked only for its leading "S".
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().startsWith("S"));
        assertEquals("已复制到剪切板", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelInTheDetailAfterConfirming() {
        ActivityOrderInfo info = open(ActivityOrderInfo.class, placeOrder(true));
        TestSupport.waitFor("detail", () -> texts(info.findViewById(R.id.rootLayout)).contains("充电宝"));
        info.findViewById(R.id.orderCancle).performClick();
        // Cancelling needs the confirmation dialog to be accepted first.
        confirm("确定取消订单吗？").findViewById(R.id.bttnConfirm).performClick();
        waitToast("订单已取消");
        TestSupport.waitFor("status", () -> ((TextView) info.findViewById(R.id.textStatus)).getText().toString().contains("已取消"));
        // Once the order is cancelled, the cancel button is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.orderCancle).getVisibility());
    }

    @Test
    public void urgeConfirmAndCommentWithTwoPictures() throws Exception {
        placeOrder(true);
        ActivityOrderList list = list(4);
        button(list, "待发货", R.id.showMention).performClick();
        waitToast("已提醒卖家，商品已发货");
        ((ViewGroup) list.findViewById(R.id.tabLayout)).getChildAt(5).performClick();
        // Tab child 5, clicked just above, lists the order as "待收货". Confirming receipt then moves
        // it to "待评价", and the toast reports 6 honey gained.
        button(list, "待收货", R.id.showConfirm).performClick();
        confirm("是否确认收货吗").findViewById(R.id.bttnConfirm).performClick();
        waitToast("已确认收货，获得6滴蜂蜜");
        button(list, "待评价", R.id.showCommnet).performClick();

        // The comment button starts OrderComment, whose intent is replayed into a real activity.
        Intent started = shadowOf(list).getNextStartedActivity();
        OrderComment comment = open(OrderComment.class, started);
        comment.findViewById(R.id.pictureImage).performClick();
        Intent album = shadowOf(comment).getNextStartedActivityForResult().intent;
        assertEquals(ActivityPickAlbum.class.getName(), album.getComponent().getClassName());
        ArrayList<String> pics = new ArrayList<>();
        pics.add(picture(dir.getRoot(), "a"));
        pics.add(picture(dir.getRoot(), "b"));
        // The same two paths are delivered twice, yet the strip still holds 2, so a repeated pick
        // adds no duplicates.
        shadowOf(comment).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("list", pics));
        shadowOf(comment).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("list", pics));
        RecyclerView strip = comment.findViewById(R.id.recyclerView);
        assertEquals(2, strip.getAdapter().getItemCount());
        ((EditText) comment.findViewById(R.id.textComment)).setText("充电很快");
        ((RatingBar) comment.findViewById(R.id.descriptBar)).setRating(5);
        ((RatingBar) comment.findViewById(R.id.expressBar)).setRating(4);
        // Publishing succeeds only once the text and both ratings are set, and the screen then
        // finishes.
        comment.findViewById(R.id.textFinish).performClick();
        waitToast("发布评论成功");
        assertTrue(comment.isFinishing());
    }

    @Test
    public void commentChecksTextAndRatings() {
        // The checks run in order: text, then the description rating, then the logistics rating.
        // Each failed check shows a dialog and leaves the screen open.
        OrderComment comment = open(OrderComment.class, new Intent().putExtra("orderid", "1"));
        View publish = comment.findViewById(R.id.textFinish);
        publish.performClick();
        confirm("请填写评论内容").dismiss();
        ((EditText) comment.findViewById(R.id.textComment)).setText("充电很快");
        publish.performClick();
        confirm("请给描述相符打分").dismiss();
        ((RatingBar) comment.findViewById(R.id.descriptBar)).setRating(5);
        // A rating of 5 sets the label beside the bar to "非常好".
        assertEquals("非常好", ((TextView) comment.findViewById(R.id.descriptText)).getText().toString());
        publish.performClick();
        confirm("请给物流打分").dismiss();
        assertFalse(comment.isFinishing());
    }

    @Test
    public void continuePayingAnUnpaidOrderSaysItIsUnpaid() {
        // The order form's own Alipay step backs out the same way (placeOrder(false)); the SDK then
        // shows no second dialog in this JVM, so the unpaid order is saved as the form saves it.
        OrderResult[] saved = new OrderResult[1];
        // These are the parameters the form sends, with no honey or balance, so the whole price
        // falls on Alipay.
        HttpRequest.newInstance().add("goodsid", "102").add("count", "1").add("usescore", false).add("usebalance", false)
                .add("addrid", "1").add("paytype", "支付宝").add("remark", "").add("action", "usersubordersave")
                .getbean(new BeanCallback<OrderResult>() {
                    @Override
                    public OrderResult create() {
                        return new OrderResult();
                    }

                    @Override
                    public void onSuccess(OrderResult data) {
                        saved[0] = data;
                    }

                    @Override
                    public void onFailure(OrderResult data) {
                        throw new AssertionError(data.getMessage());
                    }
                });
        TestSupport.waitFor("unpaid order", () -> saved[0] != null);
        // The orderid returned by the server opens the detail screen for that unpaid order.
        ActivityOrderInfo info = open(ActivityOrderInfo.class, new Intent().putExtra("orderid", saved[0].orderid));
        TestSupport.waitFor("detail", () -> texts(info.findViewById(R.id.rootLayout)).contains("充电宝"));
        assertTrue(texts(info.findViewById(R.id.rootLayout)).toString(), texts(info.findViewById(R.id.rootLayout)).contains("待付款"));
        info.findViewById(R.id.payContinue).performClick();
        // The SDK either shows its own dialog first (backed out of here) or answers at once.
        long end = System.currentTimeMillis() + 150000;
        while (!shows("支付已取消")) {
            if (shows("去支付宝付款")) {
                ShadowDialog.getLatestDialog().cancel();
            }
            assertTrue("no answer from the pay step", System.currentTimeMillis() < end);
            TestSupport.pass(100);
        }
        // Because the order is still unpaid, the continue-paying button stays visible.
        assertEquals(View.VISIBLE, info.findViewById(R.id.payContinue).getVisibility());
    }
}
