/*
 * Takes a logged-in user from the Found tab's share circle through ActivityNewFound's checks to a
 * published share. It then finds that share in its category feed and in the user's own list, and
 * opens its detail. Each publish tap is checked for the toast of the first missing field, which
 * fixes the check order as title, content, pictures.
 */
package com.eldania.ishop.found;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.found.ActivityFoundInfo;
import com.eldania.ishop.activity.found.ActivityNewFound;
import com.eldania.ishop.activity.found.ActivityUsrFound;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A logged-in user posts a share with two pictures from the Found tab's "分享" circle. */
@RunWith(RobolectricTestRunner.class)
public class NewFoundTest {
    /** The title typed, cut to its first 30 characters. */
    private static final String TITLE = "周末露营装备清单：帐篷、睡袋、防潮垫、炉头、头灯、折叠桌椅，";

    /**
     * Holds the picture files made for the share; JUnit deletes the folder after the test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void shareWithTwoPicturesShowsInItsCategoryAndMyPosts() throws Exception {
        TestSupport.waitForBoot();
        TestSupport.login("13800000001", "123456");
        ActivityMainHost host = FoundUi.open(ActivityMainHost.class, null);
        ViewGroup feed = FoundUi.foundTab(host);
        // the circle's ImageView: the goods page inside the host has a TextView of the same id
        FoundUi.shown(host.getWindow().getDecorView(), R.id.shareImage, ImageView.class).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(ActivityNewFound.class.getName(), next.getComponent().getClassName());
        ActivityNewFound share = FoundUi.open(ActivityNewFound.class, next);

        View publish = share.findViewById(R.id.ic_publish);
        publish.performClick();
        FoundUi.waitToast("请填写标题");
        EditText title = share.findViewById(R.id.share_title);
        // The typed title is 36 characters, six more than the field keeps, so it reads back as
        // TITLE and the counter beside it shows 0.
        title.setText("周末露营装备清单：帐篷、睡袋、防潮垫、炉头、头灯、折叠桌椅，一个都不能少");
        assertEquals(TITLE, title.getText().toString());
        assertEquals("0", ((TextView) share.findViewById(R.id.inputLimit)).getText().toString());
        publish.performClick();
        FoundUi.waitToast("请填写您的心得");
        ((EditText) share.findViewById(R.id.shareContent)).setText("轻便好用");
        publish.performClick();
        FoundUi.waitToast("至少选择一张图片");
        // Publishing with TITLE, the 心得 category and two pictures (1600x1200 and 900x1600) must
        // end in the 发布成功 toast, after which the share screen is finishing.
        FoundUi.publish(share, TITLE, "心得", "发布成功",
                FoundUi.picture(dir.getRoot(), "tent", 1600, 1200), FoundUi.picture(dir.getRoot(), "bag", 900, 1600));
        assertTrue(share.isFinishing());

        // Choosing the 心得 category row switches the Found feed, which must then show the new
        // title.
        FoundUi.tapRow(host.findViewById(R.id.classViewer), "心得");
        FoundUi.text(feed, TITLE);
        // The user's own avatar opens the list of their shares, where tapping the new title opens
        // its detail.
        host.findViewById(R.id.imgUserLogo).performClick();
        next = shadowOf(host).getNextStartedActivity();
        ActivityUsrFound mine = FoundUi.open(ActivityUsrFound.class, next);
        FoundUi.tapRow(mine.findViewById(R.id.recyclerView), TITLE);
        next = shadowOf(mine).getNextStartedActivity();
        ActivityFoundInfo info = FoundUi.open(ActivityFoundInfo.class, next);
        // 1 / 2 is the detail's picture counter on the first of the share's two pictures.
        FoundUi.text(info.getWindow().getDecorView(), "1 / 2");
    }
}
