/*
 * Opens a category from the honey centre and checks sorting and the honey filter of its two goods.
 * first waits for row 0's view holder and reads its label, since rows bind after the adapter's
 * data changes. Tapping lable_likes flips which good comes first; setting the filter dialog's seek
 * bar to 1000 leaves only the good at or above that honey.
 */
package com.eldania.ishop.honey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.score.ActivityScoreInfo;
import com.eldania.ishop.activity.score.ScoreCategory;
import com.eldania.ishop.dialog.SeekFilterDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Honey goods of a group, sorted by the tapped field and filtered by the honey range. */
@RunWith(RobolectricTestRunner.class)
public class ScoreCategoryTest extends ScreenTest {

    /**
     * Returns the label of row 0, waiting until that row's view holder exists.
     */
    private static String first(RecyclerView list) {
        TestSupport.waitFor("first row", () -> list.findViewHolderForAdapterPosition(0) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lable)).getText().toString();
    }

    @Test
    public void groupGoodsSortAndFilter() {
        ActivityScoreInfo centre = HoneyCentreTest.openCentre("13800000001", "123456");
        Steps.tapRow(centre.getWindow().getDecorView(), "数码");
        ScoreCategory category = Steps.follow(centre, ScoreCategory.class);
        RecyclerView list = category.findViewById(R.id.recyclerView);
        // Both the adapter and its two goods must be in before the order is checked.
        TestSupport.waitFor("two goods", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals("蓝牙耳机", first(list));   // fewest deals first

        category.findViewById(R.id.lable_likes).performClick();
        // The count check keeps the wait from passing on a list that is being reloaded.
        TestSupport.waitFor("most deals first", () -> list.getAdapter().getItemCount() == 2 && "充电宝".equals(first(list)));

        category.findViewById(R.id.lableFilter).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        assertTrue(filter instanceof SeekFilterDialog && filter.isShowing());
        // Gives the dialog 100 ms to lay out before its seek bar is set to 1000 on the next line.
        TestSupport.pass(100);
        ((SeekBar) filter.findViewById(R.id.scoreSeekBar)).setProgress(1000);
        // After the range is set, buttonSexMan is tapped and the dialog dismissed; the list then
        // reloads.
        filter.findViewById(R.id.buttonSexMan).performClick();
        filter.dismiss();
        // One of the two goods is left, so only one is priced at 1000 honey or more.
        TestSupport.waitFor("goods of at least 1000 honey", () -> list.getAdapter().getItemCount() == 1);
        // The earphones stay, so the power bank is the one under 1000 honey.
        assertEquals("蓝牙耳机", first(list));
    }
}
