/*
 * Walks the address book through add, a change of default, edit and delete against the test
 * backend, then reopens the book to check the server kept the result. A second test drives the
 * new-address form's checks in their order. Screens are built by hand with open(), and each
 * screen's result is handed back to the book with receiveResult, since started activities are only
 * recorded. texts() collects the visible text of a view tree; most checks use it to find rows and
 * labels. row() and pickArea() wait until list rows exist before touching them.
 */
package com.eldania.ishop.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.addr.ActivityBuildAddr;
import com.eldania.ishop.activity.addr.ActivityEditAddr;
import com.eldania.ishop.activity.addr.ActivityUserAddr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The address book, and the form's checks. */
@RunWith(RobolectricTestRunner.class)
public class AddrTest {
    @Before
    public void seed() {
        // Every test starts logged in as the user whose book holds one seed address.
        TestSupport.login("13800000001", "123456");
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ShadowChoreographer.setPaused(true);
        // Sets the target class on the given intent, so one taken from the book keeps its extras.
        intent.setClassName("com.eldania.ishop", cls.getName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden view and its whole subtree are skipped, so hidden labels never count.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            // Text is trimmed and empty text dropped, so comparisons see only text that is shown.
            String t = ((TextView) view).getText().toString().trim();
            if (!t.isEmpty()) out.add(t);
        }
        if (view instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++) collect(((ViewGroup) view).getChildAt(k), out);
        }
    }

    static void waitToast(String text) {
        TestSupport.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The row view of list at position, once shown. */
    static View row(RecyclerView list, int position) {
        // Children of a RecyclerView are its laid-out rows, so position counts from the first row
        // on screen.
        TestSupport.waitFor("row " + position, () -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    /** Taps the rows of the dialog's province, city and area pickers. */
    static void pickArea(Dialog dialog, String... names) {
        // The names go in order to the province, city and area lists; fewer names stop earlier.
        int[] lists = {R.id.provRecycler, R.id.cityRecycler, R.id.areaRecycler};
        for (int i = 0; i < names.length; i++) {
            RecyclerView list = dialog.findViewById(lists[i]);
            String name = names[i];
            View[] hit = new View[1];
            TestSupport.waitFor("area " + name, () -> {
                for (int k = 0; k < list.getChildCount(); k++) {
                    // The assignment keeps the matched row for the tap below, and the comparison
                    // is always true because that row was just found.
                    if (texts(list.getChildAt(k)).contains(name)) return (hit[0] = list.getChildAt(k)) != null;
                }
                return false;
            });
            hit[0].performClick();
            // A short pause after each tap lets the next level's list fill before it is searched.
            TestSupport.pass(100);
        }
    }

    static void fill(Activity form, String name, String tel, String addr) {
        ((EditText) form.findViewById(R.id.userName)).setText(name);
        ((EditText) form.findViewById(R.id.telphone)).setText(tel);
        ((EditText) form.findViewById(R.id.house_no)).setText(addr);
    }

    @Test
    public void addEditDefaultDelete() {
        ActivityUserAddr book = open(ActivityUserAddr.class, new Intent());
        RecyclerView list = book.findViewById(R.id.recyclerView);
        TestSupport.waitFor("seed address", () -> list.getChildCount() == 1);
        // The book starts with exactly the seed address, shown with a masked phone number.
        assertTrue(texts(list).toString(), texts(list).contains("李小蜜138****0001"));

        // add, with the area picker
        book.findViewById(R.id.buildImage).performClick();
        // The tap only records the build screen's intent, and open() builds that screen from it.
        ShadowActivity.IntentForResult started = shadowOf(book).getNextStartedActivityForResult();
        ActivityBuildAddr build = open(ActivityBuildAddr.class, started.intent);
        fill(build, "王五", "13912345678", "花园路8号");
        build.findViewById(R.id.userArea).performClick();
        pickArea(ShadowDialog.getLatestDialog(), "广东省", "广州市", "天河区");
        assertEquals("广东省广州市天河区", ((TextView) build.findViewById(R.id.userArea)).getText().toString());
        build.findViewById(R.id.okeyBttn).performClick();
        waitToast("地址添加成功");
        assertTrue(build.isFinishing());
        // The build screen's result is handed to the book by hand; after it the book must show the
        // new address.
        shadowOf(book).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(build).getResultIntent());
        TestSupport.waitFor("new row first", () -> list.getChildCount() == 2
                && texts(row(list, 0)).contains("广东省广州市天河区花园路8号"));
        // The new address becomes the default: it sits first with its selector selected, and the
        // old one's selector is not.
        assertTrue(row(list, 0).findViewById(R.id.selector).isSelected());
        assertTrue(!row(list, 1).findViewById(R.id.selector).isSelected());

        // set the old one default again: it moves to the top
        row(list, 1).findViewById(R.id.selector).performClick();
        TestSupport.waitFor("old default first", () -> texts(row(list, 0)).contains("李小蜜138****0001")
                && row(list, 0).findViewById(R.id.selector).isSelected());

        // edit the new one
        row(list, 1).findViewById(R.id.editText).performClick();
        // started now holds the edit screen's intent for the second row.
        started = shadowOf(book).getNextStartedActivityForResult();
        ActivityEditAddr edit = open(ActivityEditAddr.class, started.intent);
        ((EditText) edit.findViewById(R.id.house_no)).setText("花园路9号");
        edit.findViewById(R.id.okeyBttn).performClick();
        waitToast("地址编辑成功");
        shadowOf(book).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // Only the house number changed; the area picked at creation stays.
        TestSupport.waitFor("edited", () -> texts(row(list, 1)).contains("广东省广州市天河区花园路9号"));

        // delete it, after confirming
        row(list, 1).findViewById(R.id.icdelete).performClick();
        // The delete icon opens a confirmation dialog, and nothing is deleted until its confirm
        // button is tapped.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("确定删除该地址吗?"));
        confirm.findViewById(R.id.bttnConfirm).performClick();
        waitToast("删除成功");
        TestSupport.waitFor("one row left", () -> list.getChildCount() == 1);

        // the server keeps what the screen shows
        ActivityUserAddr again = open(ActivityUserAddr.class, new Intent());
        RecyclerView list2 = again.findViewById(R.id.recyclerView);
        TestSupport.waitFor("reloaded", () -> list2.getChildCount() == 1);
        assertTrue(texts(list2).contains("李小蜜138****0001"));
    }

    @Test
    public void formChecks() {
        // Each tap shows the first failing check's toast, so fields are filled one at a time in
        // the order they are checked: name, phone, area, address, then phone format.
        ActivityBuildAddr build = open(ActivityBuildAddr.class, new Intent());
        View ok = build.findViewById(R.id.okeyBttn);
        ok.performClick();
        assertEquals("请填写真实姓名", ShadowToast.getTextOfLatestToast());
        fill(build, "王五", "", "");
        ok.performClick();
        assertEquals("请填写联系电话", ShadowToast.getTextOfLatestToast());
        // A short number passes the non-empty check here; its format is checked only after every
        // field is filled.
        fill(build, "王五", "1391234", "");
        ok.performClick();
        assertEquals("请选择所在地区", ShadowToast.getTextOfLatestToast());
        ((TextView) build.findViewById(R.id.userArea)).setText("北京市北京市东城区");
        ok.performClick();
        assertEquals("请填写详细地址", ShadowToast.getTextOfLatestToast());
        fill(build, "王五", "1391234", "花园路8号");
        ok.performClick();
        assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
        // No submission was valid, so the form stays open.
        assertTrue(!build.isFinishing());
    }
}
