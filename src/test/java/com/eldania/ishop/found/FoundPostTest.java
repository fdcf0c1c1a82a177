/*
 * One user publishes a share with two pictures. A second user then opens it from the feed, likes
 * it, is refused a blank comment, comments, opens all comments from the count, likes that comment
 * and adds another. For the comment's like and the comment count, each step is checked both on the
 * screen it changes and on the details screen behind it.
 */
package com.eldania.ishop.found;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.found.ActivityFoundInfo;
import com.eldania.ishop.activity.found.ActivityNewFound;
import com.eldania.ishop.activity.found.FoundComments;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Another user opens a new share from the feed, likes it, comments, and likes a comment. */
@RunWith(RobolectricTestRunner.class)
public class FoundPostTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void anotherUserLikesAndComments() throws Exception {
        TestSupport.waitForBoot();
        // The first account publishes, so the likes and comments below come from a different user.
        TestSupport.login("13800000001", "123456");
        FoundUi.publish(FoundUi.open(ActivityNewFound.class, null), "露营", "晒单", "发布成功",
                FoundUi.picture(dir.getRoot(), "tent", 1600, 1200), FoundUi.picture(dir.getRoot(), "bag", 900, 1600));
        TestSupport.login("13800000002", "123456");
        ActivityMainHost host = FoundUi.open(ActivityMainHost.class, null);
        ViewGroup feed = FoundUi.foundTab(host);
        FoundUi.tapRow((ViewGroup) FoundUi.shown(feed, R.id.recyclerView, RecyclerView.class), "露营");
        ActivityFoundInfo info = FoundUi.open(ActivityFoundInfo.class, shadowOf(host).getNextStartedActivity());
        View screen = info.getWindow().getDecorView();
        // Two pictures were published, so the details screen reads 1 / 2.
        FoundUi.text(screen, "1 / 2");

        TextView like = info.findViewById(R.id.authorPrise);
        like.performClick();
        FoundUi.waitToast("点赞成功");
        // After the like, the count reads 1 and the button turns selected.
        FoundUi.text(like, "1");
        assertTrue(like.isSelected());

        EditText say = info.findViewById(R.id.commentEdit);
        // A comment of whitespace only counts as empty and is refused with a toast.
        say.setText("  ");
        info.findViewById(R.id.commentBttn).performClick();
        FoundUi.waitToast("请输入评论内容");
        say.setText("看着就想去");
        info.findViewById(R.id.commentBttn).performClick();
        FoundUi.waitToast("评论成功");
        // Tapping the comment count starts the full comment list.
        FoundUi.text(screen, "共1条评论").performClick();
        FoundUi.text(info.findViewById(R.id.commentlist), "看着就想去");

        FoundComments all = FoundUi.open(FoundComments.class, shadowOf(info).getNextStartedActivity());
        ViewGroup rows = all.findViewById(R.id.commentList);
        FoundUi.text(rows, "看着就想去");
        FoundUi.shown(rows, R.id.prise, TextView.class).performClick();
        FoundUi.text(rows, "1");
        // The like also shows in the details screen's own comment list, which stays open behind
        // the comment list.
        FoundUi.text(info.findViewById(R.id.commentlist), "1");
        ((EditText) all.findViewById(R.id.commentEdit)).setText("下次带上我");
        all.findViewById(R.id.commentBttn).performClick();
        FoundUi.text(rows, "下次带上我");
        FoundUi.text(all.findViewById(R.id.commentTotal), "2条评论");
        FoundUi.text(screen, "共2条评论");
    }
}
