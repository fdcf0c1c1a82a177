/*
 * Shows both dialogs over a new-share screen, checks that tapping the album entry passes
 * OptionImgDialog.ALBUMS_CLICK_ID to the listener, and checks that the comment dialog is showing.
 */
package com.eldania.ishop.found;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldania.ishop.activity.found.ActivityNewFound;
import com.eldania.ishop.dialog.CommentDialog;
import com.eldania.ishop.dialog.OptionImgDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The two found dialogs no current screen opens: they open, and the picture one reports the choice. */
@RunWith(RobolectricTestRunner.class)
public class FoundDialogsTest {

    @Test
    public void dialogsOpen() {
        // The new-share screen only serves as the dialogs' context.
        ActivityNewFound screen = FoundUi.open(ActivityNewFound.class, null);
        OptionImgDialog options = new OptionImgDialog(screen);
        // A one-element array lets the lambda hand the chosen id back to the test.
        int[] which = new int[1];
        options.setListener((d, w) -> which[0] = w);
        options.show();
        FoundUi.text(options.getWindow().getDecorView(), "从相册选择").performClick();
        assertEquals(OptionImgDialog.ALBUMS_CLICK_ID, which[0]);
        CommentDialog comment = new CommentDialog(screen);
        comment.show();
        assertTrue(comment.isShowing());
    }
}
