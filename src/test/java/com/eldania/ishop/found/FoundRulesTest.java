/*
 * Four separate checks. While logged out, taps on the user logo, the share button, the like and
 * the comment send each start the login screen. A share that already holds eight pictures lets the
 * album picker take only one more. An account with no shares sees the empty image. A publish whose
 * picture file is missing shows the network error and leaves the screen open.
 */
package com.eldania.ishop.found;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.ActivityPickAlbum;
import com.eldania.ishop.activity.ActivityPickImage;
import com.eldania.ishop.activity.found.ActivityFoundInfo;
import com.eldania.ishop.activity.found.ActivityNewFound;
import com.eldania.ishop.activity.found.ActivityUsrFound;
import com.eldania.ishop.activity.user.ActivityUsrLogin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/** The rules the found jobs rest on: login, the nine-picture limit, an empty list, a failed upload. */
@RunWith(RobolectricTestRunner.class)
public class FoundRulesTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void loggedOutTapsOpenLogin() {
        TestSupport.waitForBoot();
        // Clearing the login user is what makes every tap below start the login screen.
        App.getInstance().setLoginUser(null);
        ActivityMainHost host = FoundUi.open(ActivityMainHost.class, null);
        FoundUi.foundTab(host);
        host.findViewById(R.id.imgUserLogo).performClick();
        assertStarted(host, ActivityUsrLogin.class);
        FoundUi.shown(host.getWindow().getDecorView(), R.id.shareImage, ImageView.class).performClick();
        assertStarted(host, ActivityUsrLogin.class);

        // The details screen is opened directly with the id of the first share, not from the feed.
        ActivityFoundInfo info = FoundUi.open(ActivityFoundInfo.class,
                new Intent().putExtra("id", "1"));
        FoundUi.text(info.getWindow().getDecorView(), "耳机到手啦");
        info.findViewById(R.id.authorPrise).performClick();
        assertStarted(info, ActivityUsrLogin.class);
        info.findViewById(R.id.commentBttn).performClick();
        assertStarted(info, ActivityUsrLogin.class);
    }

    @Test
    public void aShareTakesAtMostNinePictures() throws Exception {
        // Registers the test's media provider under the media authority, so the album picker has
        // pictures to query.
        Robolectric.setupContentProvider(MediaImages.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Two pictures go into the Camera album; the eight below are only files on disk and never
        // enter the media store.
        FoundUi.picture(dir.getRoot(), "a", "Camera", 800, 600);
        FoundUi.picture(dir.getRoot(), "b", "Camera", 600, 800);
        ArrayList<String> eight = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            eight.add(FoundUi.picture(dir.getRoot(), "p" + i, 400, 400));
        }
        ActivityNewFound share = FoundUi.open(ActivityNewFound.class, null);
        // Eight pictures are added at once, as if the picker had returned them.
        FoundUi.pick(share, eight);

        FoundUi.shown(share.findViewById(R.id.recyclerView), R.id.addImage, ImageView.class).performClick();
        ShadowActivity.IntentForResult toAlbum = FoundUi.started(share, ActivityPickAlbum.class);
        // Nine minus the eight already chosen leaves a limit of 1.
        assertEquals(1, toAlbum.intent.getIntExtra("countLimit", 0));
        ActivityPickAlbum album = FoundUi.open(ActivityPickAlbum.class, toAlbum.intent);
        FoundUi.tapRow(album.findViewById(R.id.recyclerView), "Camera");
        ShadowActivity.IntentForResult toImages = FoundUi.started(album, ActivityPickImage.class);
        ActivityPickImage pick = FoundUi.open(ActivityPickImage.class, toImages.intent);
        RecyclerView images = pick.findViewById(R.id.recyclerView);
        TestSupport.waitFor("the album's two pictures", () -> images.getChildCount() == 2);
        // The second tap goes over the limit, so the picker keeps only the first picture and shows
        // the toast.
        images.getChildAt(0).performClick();
        images.getChildAt(1).performClick();
        FoundUi.waitToast("最多能选1张");
        pick.findViewById(R.id.textEnter).performClick();
        // Results go back in order: the image picker to the album, then the album to the share
        // screen.
        FoundUi.returnResult(pick, album, toImages);
        FoundUi.returnResult(album, share, toAlbum);

        // Eight plus the one picked make nine.
        RecyclerView tiles = share.findViewById(R.id.recyclerView);
        // nine pictures and no add tile
        TestSupport.waitFor("nine tiles", () -> tiles.getAdapter().getItemCount() == 9);
    }

    @Test
    public void myPostsShowTheEmptyImageWhenThereAreNone() {
        TestSupport.waitForBoot();
        // The test expects this account to have no shares.
        TestSupport.login("13800000003", "654321");
        ActivityUsrFound mine = FoundUi.open(ActivityUsrFound.class, null);
        FoundUi.shown(mine.getWindow().getDecorView(), R.id.imgEmptyData, ImageView.class);
    }

    @Test
    public void aFailedUploadKeepsTheShareOpen() {
        TestSupport.waitForBoot();
        TestSupport.login("13800000001", "123456");
        ActivityNewFound share = FoundUi.open(ActivityNewFound.class, null);
        // The path names a file that is never written, so the upload fails and the screen shows
        // the network error toast.
        FoundUi.publish(share, "露营", "晒单", "网络异常、请稍后重试", dir.getRoot() + "/gone.jpg");
        assertFalse(share.isFinishing());
    }

    /**
     * Each call takes the next started intent off the activity's queue, so two calls in a row
     * check two separate starts.
     */
    private static void assertStarted(Activity from, Class<?> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
    }
}
