/*
 * Logs a seeded member in from the 我的 tab: the number field gates the confirm button, the password
 * screen refuses an empty and a wrong password, and the right one logs in as user 1001, whose name
 * then shows on the user centre.
 */
package com.eldania.ishop.user;

import static com.eldania.ishop.user.UserScreens.toast;
import static com.eldania.ishop.user.UserScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.user.ActivityUsrCode;
import com.eldania.ishop.activity.user.ActivityUsrLogin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in with phone and password, from the "我的" tab of the main host. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @After
    public void closeScreens() {
        UserScreens.closeScreens();
    }


    @Test
    public void registeredPhoneLogsInWithItsPassword() {
        ActivityMainHost host = UserScreens.mainHost();
        // Ten digits: the confirm button stays disabled until the number has eleven.
        ActivityUsrLogin login = UserScreens.loginScreen(host, "1380000000");
        View confirm = login.findViewById(R.id.confirmImage);
        assertFalse(confirm.isEnabled());
        type(login, R.id.telPhoneEdit, "13800000001");
        assertTrue(confirm.isEnabled());
        confirm.performClick();

        ActivityUsrCode code = UserScreens.next(login, ActivityUsrCode.class);
        code.findViewById(R.id.confirmBttn).performClick();
        // An empty password is refused on the spot, so the toast needs no wait.
        assertEquals("交易密码不能为空", toast());
        type(code, R.id.usrPassword, "000000");
        code.findViewById(R.id.confirmBttn).performClick();
        TestSupport.waitFor("refusal", () -> "手机号或密码错误".equals(toast()));
        UserScreens.enterPassword(code, "123456");
        assertEquals("1001", UserScreens.userid());

        // The login screen started the password screen for a result; delivering RESULT_OK to it
        // closes the login screen too.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        assertEquals("小蜜蜂", UserScreens.text(UserScreens.openMe(host).findViewById(R.id.tvUserName)));
    }
}
