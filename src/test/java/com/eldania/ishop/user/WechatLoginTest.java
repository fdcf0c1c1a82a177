/*
 * Drives a WeChat login from start to finish under Robolectric. Tapping the login screen's WeChat
 * button records a request state. Two faked WeChat answers then reach WXEntryActivity: the first
 * carries a state the screen never issued, the second carries the recorded one. Only the matching
 * answer leads on, to the phone-binding screen. There the test walks the SMS-code checks, then
 * reads the bound phone and the WeChat nickname back from the logged-in user and the Me page.
 */
package com.eldania.ishop.user;

import static com.eldania.ishop.user.UserScreens.next;
import static com.eldania.ishop.user.UserScreens.text;
import static com.eldania.ishop.user.UserScreens.toast;
import static com.eldania.ishop.user.UserScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.user.ActivityBindPhone;
import com.eldania.ishop.activity.user.ActivityUsrLogin;
import com.eldania.ishop.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShopServer;

/**
 * WeChat login. No WeChat app answers under Robolectric, so the test runs the login screen
 * up to the SDK call, then hands WXEntryActivity the answer WeChat would send; a new WeChat
 * account binds a phone with an SMS code.
 */
@RunWith(RobolectricTestRunner.class)
public class WechatLoginTest {
    @After
    public void closeScreens() {
        UserScreens.closeScreens();
    }


    @Test
    public void wechatAccountWithoutPhoneBindsOneAndIsLoggedIn() {
        ActivityMainHost host = UserScreens.mainHost();
        ActivityUsrLogin login = UserScreens.loginScreen(host, "");
        login.findViewById(R.id.wechat_image).performClick();
        // The state the login screen kept for its SDK request. It is read by reflection because
        // the test needs it to build an answer the screen will accept.
        String state = ReflectionHelpers.getField(login, "wechatState");
        assertNotNull(state);

        // Sent first, with a state the screen never issued. The check near the end shows it opened
        // nothing, so the bind screen below can only come from the real answer.
        answerFromWechat("wx-forged", "another-state");
        answerFromWechat("wx-code-7", state);
        ActivityBindPhone bind = next(login, ActivityBindPhone.class);
        assertTrue(login.isFinishing());
        // Nobody is logged in yet: an account without a phone must bind one before it counts as
        // logged in.
        assertNull(App.getInstance().getLoginUser());

        View send = bind.findViewById(R.id.ivMessage);
        // An empty number and then the too-short "139111" are both refused, each with its own
        // toast, before any countdown starts.
        send.performClick();
        assertEquals("请填写联系电话", toast());
        type(bind, R.id.telphone, "139111");
        send.performClick();
        assertEquals("手机号码格式不正确", toast());
        type(bind, R.id.telphone, "13911112222");
        send.performClick();
        // The counter showing 60s is the sign that the code request went through; the send icon
        // stays hidden while it runs.
        TestSupport.waitFor("code sent", () -> "60s".equals(text(bind.findViewById(R.id.tvCounter))));
        assertEquals(View.GONE, send.getVisibility());
        bind.findViewById(R.id.btConfirm).performClick();
        assertEquals("请填写短信验证码", toast());
        type(bind, R.id.validCode, ShopServer.start().smsCode("13911112222"));
        bind.findViewById(R.id.btConfirm).performClick();
        TestSupport.waitFor("phone bound", bind::isFinishing);
        assertEquals("13911112222", App.getInstance().getLoginUser().tel);
        // Checked after the whole flow: no further started activity is left on the login screen,
        // so the forged answer opened nothing.
        assertNull("the forged answer started nothing", shadowOf(login).getNextStartedActivity());
        assertEquals("微信用户", text(UserScreens.openMe(host).findViewById(R.id.tvUserName)));
    }

    /** What the WeChat app hands back after the user allows the login. */
    private static void answerFromWechat(String code, String state) {
        // setup() runs the activity through its create, start and resume steps before the answer
        // is handed over.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = state;
        entry.onResp(resp);
        // The entry screen closes itself after either answer, forged or real.
        assertTrue(entry.isFinishing());
    }
}
