/*
 * Picks two pictures from one album of a three-picture media store and checks that they come back
 * to the share screen as picture tiles. The screens chain from ActivityNewFound to
 * ActivityPickAlbum to ActivityPickImage. Results are handed back in reverse, inner screen first,
 * so each screen holds its child's result before passing its own up.
 */
package com.eldania.ishop.found;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityPickAlbum;
import com.eldania.ishop.activity.ActivityPickImage;
import com.eldania.ishop.activity.found.ActivityNewFound;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashSet;

/** Pictures are picked from an album (ActivityPickAlbum, then ActivityPickImage) for a share. */
@RunWith(RobolectricTestRunner.class)
public class PickImagesTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Runs before each test: the album screens read MediaImages under the media authority, and
     * they need the storage read permission granted first.
     */
    @Before
    public void album() throws Exception {
        Robolectric.setupContentProvider(MediaImages.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void twoPicturesOfAnAlbumReachTheNewShare() throws Exception {
        // Two pictures go in the Camera album and one in Screenshots, so the album list has two
        // rows with different counts.
        String a = FoundUi.picture(dir.getRoot(), "a", "Camera", 800, 600);
        String b = FoundUi.picture(dir.getRoot(), "b", "Camera", 600, 800);
        FoundUi.picture(dir.getRoot(), "c", "Screenshots", 720, 1280);
        ActivityNewFound share = FoundUi.open(ActivityNewFound.class, null);
        RecyclerView tiles = share.findViewById(R.id.recyclerView);
        // Before any picture is chosen, the grid holds only the tile that adds pictures.
        TestSupport.waitFor("the add tile", () -> tiles.getChildCount() == 1);
        tiles.getChildAt(0).findViewById(R.id.addImage).performClick();

        ShadowActivity.IntentForResult toAlbum = FoundUi.started(share, ActivityPickAlbum.class);
        // The share asks the album for at most nine pictures.
        assertEquals(9, toAlbum.intent.getIntExtra("countLimit", 0));
        ActivityPickAlbum album = FoundUi.open(ActivityPickAlbum.class, toAlbum.intent);
        ViewGroup albums = album.findViewById(R.id.recyclerView);
        FoundUi.text(albums, "Screenshots");
        // 2张 is Camera's count; Screenshots holds one picture.
        FoundUi.text(albums, "2张");
        FoundUi.tapRow(albums, "Camera");

        ShadowActivity.IntentForResult toImages = FoundUi.started(album, ActivityPickImage.class);
        ActivityPickImage pick = FoundUi.open(ActivityPickImage.class, toImages.intent);
        pick.findViewById(R.id.textEnter).performClick();
        // Confirming before anything is selected is turned away with a toast.
        FoundUi.waitToast("您还未选择图片");
        RecyclerView images = pick.findViewById(R.id.recyclerView);
        // Only Camera's two pictures are listed, not the one in Screenshots.
        TestSupport.waitFor("the album's two pictures", () -> images.getChildCount() == 2);
        images.getChildAt(0).performClick();
        images.getChildAt(1).performClick();
        pick.findViewById(R.id.textEnter).performClick();

        FoundUi.returnResult(pick, album, toImages);
        FoundUi.returnResult(album, share, toAlbum);
        // Compared as sets, since the order in which the paths come back is not checked.
        assertEquals(new HashSet<>(Arrays.asList(a, b)),
                new HashSet<>(shadowOf(album).getResultIntent().getStringArrayListExtra("list")));
        TestSupport.waitFor("two pictures and the add tile", () -> tiles.getChildCount() == 3);
    }
}
