/*
 * Submits real-name verification for seeded member 13800000003 through ActivityUserCard, with save
 * refusing each missing or malformed field in turn: name, ID number, front photo, back photo.
 * Photos come from a simulated camera that writes a JPEG to the path the card screen reports. The
 * card screen's result is then handed back to the profile, which must show the pending review and
 * the masked number.
 */
package com.eldania.ishop.user;

import static com.eldania.ishop.user.UserScreens.text;
import static com.eldania.ishop.user.UserScreens.toast;
import static com.eldania.ishop.user.UserScreens.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.user.ActivityUserCard;
import com.eldania.ishop.activity.user.ActivityUserInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/** Real-name verification from the profile, with both ID card photos taken by the camera. */
@RunWith(RobolectricTestRunner.class)
public class RealNameTest {
    @After
    public void closeScreens() {
        UserScreens.closeScreens();
    }

    @Test
    public void nameCardAndPhotosGoToReview() throws Exception {
        ActivityMainHost host = UserScreens.mainHost();
        TestSupport.login("13800000003", "654321");
        UserScreens.openMe(host).findViewById(R.id.ivUserLogo).performClick();
        ActivityUserInfo info = UserScreens.next(host, ActivityUserInfo.class);
        // The profile counts as loaded once its status reads 未认证.
        TestSupport.waitFor("profile", () -> "未认证".equals(text(info.findViewById(R.id.checkStatus))));
        info.findViewById(R.id.modifyName).performClick();
        // Kept to hand the card screen's result back to the profile later.
        Intent cardStart = shadowOf(info).getNextStartedActivityForResult().intent;
        ActivityUserCard card = UserScreens.next(info, ActivityUserCard.class);

        View save = card.findViewById(R.id.uploadSave);
        save.performClick();
        assertEquals("请填写您的真实姓名", toast());
        type(card, R.id.uploadName, "王小明");
        // This number and the next differ only in the last digit, so the refusal rests on that
        // digit alone.
        type(card, R.id.uploadCard, "110101199003074515");
        save.performClick();
        assertEquals("身份证号码格式有误", toast());
        type(card, R.id.uploadCard, "110101199003074514");
        save.performClick();
        assertEquals("请上传身份证正面图片", toast());
        // The front photo is asked for before the back.
        takePhoto(card, R.id.uploadFace, card.getFacePath());
        save.performClick();
        assertEquals("请上传身份证反面图片", toast());
        takePhoto(card, R.id.uploadBack, card.getBackPath());
        save.performClick();
        TestSupport.waitFor("verification sent", card::isFinishing);

        // Delivers whatever result code and intent the card screen finished with.
        shadowOf(info).receiveResult(cardStart, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        assertEquals("审核中", text(info.findViewById(R.id.checkStatus)));
        assertEquals("王小明", text(info.findViewById(R.id.personName)));
        // Masked: the first six and last four digits remain and the eight between become stars, 6
        // + 8 + 4 = 18.
        assertEquals("110101********4514", text(info.findViewById(R.id.personCard)));
        info.findViewById(R.id.modifyCard).performClick();
        // Once under review the card can no longer be changed.
        assertEquals("您已提交正在审核", toast());
    }

    /** The camera writes its picture where the screen asked (through the file provider) and answers OK. */
    private static void takePhoto(ActivityUserCard card, int side, String path) throws Exception {
        card.findViewById(side).performClick();
        Intent camera = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The output Uri must be served by the app's file provider.
        assertEquals("com.eldania.ishop.fileProvider", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        // Writes an 856x540 JPEG straight to the file the screen will read, as the camera would.
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(856, 540, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // No data intent: the picture is already at the output path.
        shadowOf(card).receiveResult(camera, Activity.RESULT_OK, null);
    }
}
