/*
 * Drives the sign-in lottery page from the score centre. One spin is offered, and the wheel spins
 * and stops; its stopping angle must match the prize the server awarded. That prize is found by
 * reading the shown message back against the /seed.json resource. drawnAngle reads the wheel's
 * rotation by drawing it into a Canvas whose rotate records its argument. The second test sends a
 * raw two-finger touch sequence to the message ticker, where lifting the first finger must leave
 * the second one usable.
 */
package com.eldania.ishop.honey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.score.ActivityScoreInfo;
import com.eldania.ishop.activity.score.ActivityUserSign;
import com.eldania.ishop.widget.SginTurnView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Opening the sign-in page gives today's spin; the wheel stops on the prize the stand-in chose. */
@RunWith(RobolectricTestRunner.class)
public class UserSignTest extends ScreenTest {

    /** The angle the wheel draws itself at. */
    private static float drawnAngle(SginTurnView wheel) {
        // A one-element array lets the anonymous Canvas write the result; if draw() rotates
        // several times the last value wins, and 0 is returned if it never rotates.
        final float[] angle = new float[1];
        wheel.draw(new Canvas() {
            @Override
            public void rotate(float degrees) {
                angle[0] = degrees;
            }
        });
        return angle[0];
    }

    /** The stand-in's prize whose message the user was shown. */
    private static JSONObject prizeOf(String message) throws Exception {
        try (InputStream in = UserSignTest.class.getResourceAsStream("/seed.json")) {
            JSONArray prizes = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("prizes");
            for (int i = 0; i < prizes.length(); i++) {
                JSONObject p = prizes.getJSONObject(i);
                // A prize with a positive score matches when its rank text appears in the message;
                // a zero-score prize matches any message starting with the consolation text, so
                // the first zero-score entry in file order is returned.
                if (p.getInt("score") > 0 ? message.contains(p.getString("rank")) : message.startsWith("谢谢参与")) {
                    return p;
                }
            }
        }
        throw new AssertionError("no prize for " + message);
    }

    /** A touch on view by the fingers with these pointer ids, all at its top-left corner. */
    private static void touch(View view, int action, int... ids) {
        // Default PointerCoords put every pointer at (0,0); the obtain call below passes meta
        // state 0, precisions of 1, and 0 for device, edge flags, source and flags.
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            at[i] = new MotionEvent.PointerCoords();
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, ids.length, ids, at, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(ev);
        // The event is recycled right after dispatch, so nothing may keep a reference to it.
        ev.recycle();
    }

    @Test
    public void wheelStopsOnTheServersPrize() throws Exception {
        ActivityScoreInfo centre = HoneyCentreTest.openCentre("13800000001", "123456");
        centre.findViewById(R.id.usersign).performClick();
        ActivityUserSign sign = Steps.follow(centre, ActivityUserSign.class);
        TextView times = sign.findViewById(R.id.signTimes);
        // The count label only becomes visible once the page's data has loaded, so its text is
        // read after that.
        TestSupport.waitFor("spins", () -> times.getVisibility() == View.VISIBLE);
        assertEquals("剩余抽奖次数：1次", times.getText().toString());

        SginTurnView wheel = sign.findViewById(R.id.turnImage);
        wheel.performClick();
        TestSupport.waitFor("the wheel stops", () -> !wheel.isRunning());
        TestSupport.waitFor("prize message", () -> Steps.toast() != null);
        JSONObject prize = prizeOf(Steps.toast());
        // The wheel's own sum truncates to whole degrees, so it may stop a degree short.
        int off = (Math.round(drawnAngle(wheel)) - prize.getInt("degree") + 360) % 360;
        assertTrue("stopped " + off + "° from the prize", off == 0 || off == 359);
        // After the spin the page reloads its count, which drops from today's single chance to 0.
        TestSupport.waitFor("reload", () -> times.getText().toString().equals("剩余抽奖次数：0次"));

        // With no chance left the tap is refused at once, so the toast is checked without waiting.
        wheel.performClick();
        assertEquals("今天没有抽奖机会了", Steps.toast());
        // Only a prize with a positive score is expected in the account log, labelled with its
        // rank and score.
        if (prize.getInt("score") > 0) {
            Steps.accountLogShows(sign, 0, "签到抽奖" + prize.getString("rank"), "+" + prize.getInt("score"));
        }
    }

    @Test
    public void tickerTakesTwoFingersWhenTheFirstLifts() {
        ActivityScoreInfo centre = HoneyCentreTest.openCentre("13800000001", "123456");
        centre.findViewById(R.id.usersign).performClick();
        ActivityUserSign sign = Steps.follow(centre, ActivityUserSign.class);
        AdapterView<?> ticker = sign.findViewById(R.id.controler);
        TestSupport.waitFor("the ticker's messages", () -> ticker.getAdapter() != null);
        touch(ticker, MotionEvent.ACTION_DOWN, 0);
        // ACTION_POINTER_DOWN with pointer index 1 shifted into the index bits: the second finger
        // goes down while the first stays.
        touch(ticker, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 1);
        touch(ticker, MotionEvent.ACTION_POINTER_UP, 0, 1);   // the first finger (index 0) lifts
        touch(ticker, MotionEvent.ACTION_MOVE, 1);   // only the second finger is left: no crash
        touch(ticker, MotionEvent.ACTION_UP, 1);
    }
}
