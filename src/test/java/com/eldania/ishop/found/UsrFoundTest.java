/*
 * Covers the user's own-shares list: editing and deleting a share there, and the empty placeholder
 * giving way to a first share after a refresh. Shares are created through ActivityNewFound, either
 * before the list opens or while it is open. The list is read back from its grid by title. The
 * first account's seeded share 面霜心得 must survive both the edit and the delete of the new one.
 */
package com.eldania.ishop.found;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.found.ActivityNewFound;
import com.eldania.ishop.activity.found.ActivityUsrFound;
import com.eldania.ishop.widget.helper.MaterialRefreshHeader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** My posts (own avatar on the Found tab) lists my share; it is edited, then deleted. */
@RunWith(RobolectricTestRunner.class)
public class UsrFoundTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void myShareIsEditedThenDeleted() throws Exception {
        TestSupport.waitForBoot();
        TestSupport.login("13800000001", "123456");
        // The share is published before the host opens, so the list shows it on its first load.
        FoundUi.publish(FoundUi.open(ActivityNewFound.class, null), "露营", "心得", "发布成功",
                FoundUi.picture(dir.getRoot(), "tent", 1600, 1200), FoundUi.picture(dir.getRoot(), "bag", 900, 1600));
        ActivityMainHost host = FoundUi.open(ActivityMainHost.class, null);
        FoundUi.foundTab(host);
        host.findViewById(R.id.imgUserLogo).performClick();
        ActivityUsrFound mine = FoundUi.open(ActivityUsrFound.class, shadowOf(host).getNextStartedActivity());
        ViewGroup grid = mine.findViewById(R.id.recyclerView);
        FoundUi.text(grid, "面霜心得");

        // The 露营 row's edit button reopens ActivityNewFound on that share, which loads its title,
        // both pictures and its category.
        FoundUi.row(grid, "露营").findViewById(R.id.imgEditor).performClick();
        ActivityNewFound edit = FoundUi.open(ActivityNewFound.class, shadowOf(mine).getNextStartedActivity());
        EditText title = edit.findViewById(R.id.share_title);
        TestSupport.waitFor("the share loaded", () -> title.getText().toString().equals("露营"));
        RecyclerView tiles = edit.findViewById(R.id.recyclerView);
        TestSupport.waitFor("its two pictures and the add tile", () -> tiles.getChildCount() == 3);
        assertTrue(FoundUi.text(edit.findViewById(R.id.recyclerCate), "心得").isSelected());
        // Saving under a new title and the 晒单 category must end in the edit success toast.
        FoundUi.publish(edit, "露营二刷", "晒单", " 编辑成功");

        // The list is closed and opened again from the avatar, so it loads the edited title.
        mine.finish();
        host.findViewById(R.id.imgUserLogo).performClick();
        mine = FoundUi.open(ActivityUsrFound.class, shadowOf(host).getNextStartedActivity());
        grid = mine.findViewById(R.id.recyclerView);
        FoundUi.row(grid, "露营二刷").findViewById(R.id.imgCancel).performClick();
        // The dialog's cancel button must close it without deleting, since the row is still there
        // to tap a second time.
        ShadowDialog.getLatestDialog().findViewById(R.id.bttn_cancle).performClick();
        FoundUi.row(grid, "露营二刷").findViewById(R.id.imgCancel).performClick();
        FoundUi.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定删除吗？");
        ShadowDialog.getLatestDialog().findViewById(R.id.bttnConfirm).performClick();
        FoundUi.waitToast("删除成功");
        // grid is reassigned above, so the lambda needs this effectively final copy.
        ViewGroup shown = grid;
        TestSupport.waitFor("the share gone", () -> !FoundUi.texts(shown).contains("露营二刷"));
        // Deleting the one share leaves the seeded share in place.
        FoundUi.text(grid, "面霜心得");
    }

    @Test
    public void emptyPlaceholderGoesWhenMyFirstShareComes() throws Exception {
        TestSupport.waitForBoot();
        TestSupport.login("13800000003", "654321");   // no shares in the seed
        ActivityUsrFound mine = FoundUi.open(ActivityUsrFound.class, null);
        View empty = mine.findViewById(R.id.imgEmptyData);
        TestSupport.waitFor("the empty placeholder", () -> empty.getVisibility() == View.VISIBLE);
        // The list stays open while the share is published from another screen, so only the
        // refresh below can bring the share in.
        FoundUi.publish(FoundUi.open(ActivityNewFound.class, null), "露营", "心得", "发布成功",
                FoundUi.picture(dir.getRoot(), "tent", 1600, 1200));
        ((MaterialRefreshHeader) mine.findViewById(R.id.refreshHeader)).autoRefresh();   // pull to refresh
        FoundUi.text(mine.findViewById(R.id.recyclerView), "露营");
        assertNotEquals("placeholder over my share", View.VISIBLE, empty.getVisibility());
    }
}
