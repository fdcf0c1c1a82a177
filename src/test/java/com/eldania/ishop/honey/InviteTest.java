/*
 * Checks the invite screen opened from the honey centre: the ranking's top entry, the user's own
 * invites on the second tab, and the share sheet. Tapping invite before the user's link has loaded
 * only toasts, so the test keeps tapping until a ShareMenuDialog opens. Copying from the sheet
 * must put a link holding the invite path and code on the system clipboard.
 */
package com.eldania.ishop.honey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.score.ActivityScoreInfo;
import com.eldania.ishop.activity.score.UsrRecommend;
import com.eldania.ishop.dialog.ShareMenuDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The invite ranking, my invites, and the share sheet once my link has loaded. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest extends ScreenTest {

    @Test
    public void rankingAndInviteLink() {
        ActivityScoreInfo centre = HoneyCentreTest.openCentre("13800000001", "123456");
        centre.findViewById(R.id.recommend).performClick();
        UsrRecommend invite = Steps.follow(centre, UsrRecommend.class);
        // Tapped at once, before the link can have loaded, so the toast that asks the user to wait
        // is expected.
        invite.findViewById(R.id.inviteBttn).performClick();
        assertEquals("正在为您加载链接请稍后再试", Steps.toast());

        TextView top = invite.findViewById(R.id.inviteLable1);
        // The ranking loads from the server, so its first name is awaited.
        TestSupport.waitFor("ranking", () -> top.getText().length() > 0);
        assertEquals("小蜜蜂", top.getText().toString());
        assertEquals("邀请2好友", ((TextView) invite.findViewById(R.id.inviteCount1)).getText().toString());
        // tabbarUser switches to the user's own invites, which show inviteWrapper.
        invite.findViewById(R.id.tabbarUser).performClick();
        assertEquals(View.VISIBLE, invite.findViewById(R.id.inviteWrapper).getVisibility());
        TextView mine = invite.findViewById(R.id.inviteMoney);
        TestSupport.waitFor("my invites", () -> mine.getText().length() > 0);
        assertEquals("获得200元蜂蜜", mine.getText().toString());

        // The lambda taps on every poll because a tap before the link arrives only toasts; the
        // loop ends once a tap opens the share sheet.
        TestSupport.waitFor("invite link", () -> {
            invite.findViewById(R.id.inviteBttn).performClick();
            return ShadowDialog.getLatestDialog() instanceof ShareMenuDialog;
        });
        Dialog share = ShadowDialog.getLatestDialog();
        share.findViewById(R.id.shareCopy).performClick();
        assertEquals("链接已复制到剪切板", Steps.toast());
        ClipboardManager clip = (ClipboardManager) invite.getSystemService(Context.CLIPBOARD_SERVICE);
        // Read from the clipboard service itself, so the check covers the real copy and not only
        // the toast.
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().contains("/h5/invite?code="));
    }
}
