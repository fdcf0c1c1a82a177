/*
 * Checks the bug-report form reached from the honey centre through HoneyCentreTest.openCentre. The
 * phone-model box is hidden until the program option is tapped; sending then checks that box
 * first, then the content length, and a valid report finishes the screen with a thank-you toast.
 */
package com.eldania.ishop.honey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.score.ActivityFeedback;
import com.eldania.ishop.activity.score.ActivityScoreInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A bug report needs the phone model and at least 8 characters, then it is sent. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends ScreenTest {

    @Test
    public void bugReportChecksThenSends() {
        ActivityScoreInfo centre = HoneyCentreTest.openCentre("13800000001", "123456");
        centre.findViewById(R.id.feedback).performClick();
        ActivityFeedback feedback = Steps.follow(centre, ActivityFeedback.class);
        EditText phone = feedback.findViewById(R.id.phonetype);
        EditText content = feedback.findViewById(R.id.content);
        View send = feedback.findViewById(R.id.sendBttn);
        assertEquals(View.GONE, phone.getVisibility());

        // Tapping program is what reveals the phone-model box.
        feedback.findViewById(R.id.program).performClick();
        assertEquals(View.VISIBLE, phone.getVisibility());
        content.setText("签到页打开后闪退，每次都会");
        // The content is long enough here, so the toast can only be about the missing model.
        send.performClick();
        assertEquals("请填写手机型号", Steps.toast());
        phone.setText("Pixel 8");
        // Seven characters even with the padding spaces, so it is under the minimum whether or not
        // the spaces count.
        content.setText("  闪退了  ");
        send.performClick();
        assertEquals("主公，请您再写的稍微详细点。", Steps.toast());

        content.setText("签到页打开后闪退，每次都会");
        send.performClick();
        // Sending waits on the server, so the test waits for the screen to finish before reading
        // the toast.
        TestSupport.waitFor("sent", feedback::isFinishing);
        assertEquals("感谢你的反馈，我们会认真阅读。", Steps.toast());
    }
}
