/*
 * Opens the honey centre from the main host's coin tab and checks its header and links.
 * openCentre, which other honey tests share, logs in before Steps.host builds the host, taps the
 * coin tab, follows into ActivityScoreInfo and waits until the header exists. A category row
 * starts a screen with the category name as an extra, and the sign-in link opens ActivityUserSign.
 * Without a login, the same tab starts the login screen instead.
 */
package com.eldania.ishop.honey;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.score.ActivityScoreInfo;
import com.eldania.ishop.activity.score.ActivityUserSign;
import com.eldania.ishop.activity.user.ActivityUsrLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The coin tab opens the honey centre with the user's honey, and its links lead on. */
@RunWith(RobolectricTestRunner.class)
public class HoneyCentreTest extends ScreenTest {

    /** The centre of a logged-in user, opened from the main host's coin tab. */
    static ActivityScoreInfo openCentre(String tel, String password) {
        // Login comes before the host is built, so the host already has the user when the coin tab
        // is tapped.
        TestSupport.login(tel, password);
        ActivityMainHost host = Steps.host();
        host.findViewById(R.id.tabCoin).performClick();
        ActivityScoreInfo centre = Steps.follow(host, ActivityScoreInfo.class);
        View root = centre.getWindow().getDecorView();
        // The header is looked up from the decor view and awaited, since it is not there as soon
        // as the screen is shown.
        TestSupport.waitFor("honey header", () -> root.findViewById(R.id.textUsrScore) != null);
        return centre;
    }

    @Test
    public void coinTabShowsHoneyAndLeadsToSignIn() {
        ActivityScoreInfo centre = openCentre("13800000001", "123456");
        View root = centre.getWindow().getDecorView();
        assertEquals("小蜜蜂", ((TextView) root.findViewById(R.id.textUsrText)).getText().toString());
        assertEquals("1500", ((TextView) root.findViewById(R.id.textUsrScore)).getText().toString());
        // tapRow scrolls the lists until a row with this text shows, then taps it; the started
        // intent carries the name as catename.
        Steps.tapRow(root, "数码");
        assertEquals("数码", shadowOf(centre).getNextStartedActivity().getStringExtra("catename"));
        root.findViewById(R.id.usersign).performClick();
        assertEquals(ActivityUserSign.class.getName(),
                shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void coinTabWithoutLoginOpensLogin() {
        // No login in this test, so the tab leads to login rather than the centre.
        ActivityMainHost host = Steps.host();
        host.findViewById(R.id.tabCoin).performClick();
        assertEquals(ActivityUsrLogin.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
