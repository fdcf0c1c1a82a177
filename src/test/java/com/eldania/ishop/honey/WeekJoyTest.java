/*
 * Opens the weekly draw from the score centre as a logged-in member and checks the header: the
 * period number, the four winning digits spread over four labels, and the stakes line. Tapping the
 * lookup link must open a WeekEarlyDialog. Once its list loads, it must hold the member's ticket,
 * and the prompt view must be hidden.
 */
package com.eldania.ishop.honey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.score.ActivityScoreInfo;
import com.eldania.ishop.activity.score.ActivityWeekJoy;
import com.eldania.ishop.dialog.WeekEarlyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The week draw shows last week's number, my stakes, and my history on demand. */
@RunWith(RobolectricTestRunner.class)
public class WeekJoyTest extends ScreenTest {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void weekDrawAndHistory() {
        ActivityScoreInfo centre = HoneyCentreTest.openCentre("13800000002", "123456");
        centre.findViewById(R.id.week_joy).performClick();
        ActivityWeekJoy week = Steps.follow(centre, ActivityWeekJoy.class);
        // Lookups start at the activity's own decor view, so they never reach into the history
        // dialog's window.
        View root = week.getWindow().getDecorView();
        // The lookup link becomes visible only once the draw data has loaded, so it marks the end
        // of loading.
        TestSupport.waitFor("draw data", () -> root.findViewById(R.id.textLookup).getVisibility() == View.VISIBLE);
        assertEquals("本期开奖结果2期", text(root, R.id.textWeekNo));
        // The four labels are joined in order, so a leading zero in the winning number must
        // survive.
        assertEquals("0736", text(root, R.id.noNumber1) + text(root, R.id.noNumber2) + text(root, R.id.noNumber3) + text(root, R.id.noNumber4));
        assertTrue(text(root, R.id.textStakes).startsWith("本期我共有"));

        root.findViewById(R.id.textLookup).performClick();
        // getLatestDialog returns the most recently shown dialog, which must be the one this tap
        // opened.
        Dialog history = ShadowDialog.getLatestDialog();
        assertTrue(history instanceof WeekEarlyDialog && history.isShowing());
        RecyclerView list = history.findViewById(R.id.recyclerView);
        // An adapter alone is not enough: the list must also contain the ticket text.
        TestSupport.waitFor("my tickets", () -> list.getAdapter() != null && Steps.find(list, "S0000000002") != null);
        // The prompt is expected GONE, not just invisible, once tickets are listed.
        assertEquals(View.GONE, history.findViewById(R.id.dialogPrompt).getVisibility());
    }
}
