/*
 * Registers a new phone number through raw API calls, installs the returned user as the logged-in
 * one, and after 10 000 ms of TestSupport.pass expects the host to have opened the VIP trial page.
 * send() issues one request from name/value pairs and fills the given parser object. It returns
 * only after onSuccess has fired; any failure throws with the server's message. The trial page
 * must greet the user by the number's last four digits, and a second later it must show a
 * countdown under 30 minutes.
 */
package com.eldania.ishop.honey;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.vip.ActivityVipTaste;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ParseObject;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LoginUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ShopServer;

/** A new user (a VIP trial) logs in; 10 s later the trial page counts down its time. */
@RunWith(RobolectricTestRunner.class)
public class VipTasteTest extends ScreenTest {

    private static <T extends ParseObject> T send(T into, String... params) {
        // A one-element array so the callback can set it; the wait below polls it.
        final boolean[] done = new boolean[1];
        HttpRequest request = HttpRequest.newInstance();
        // params are read as name, value pairs, so an odd count makes params[i + 1] throw.
        for (int i = 0; i < params.length; i += 2) {
            request.add(params[i], params[i + 1]);
        }
        request.getbean(new BeanCallback<T>() {
            @Override
            public T create() {
                return into;
            }

            @Override
            public void onSuccess(T data) {
                done[0] = true;
            }

            @Override
            public void onFailure(T data) {
                // Throwing here turns any refused call into a test failure carrying the server's
                // message.
                throw new AssertionError(data.getMessage());
            }
        });
        // The last param is the action, so a timeout names the call that hung.
        TestSupport.waitFor(params[params.length - 1], () -> done[0]);
        return into;
    }

    @Test
    public void trialPageOpensAfterLogin() {
        ActivityMainHost host = Steps.host();
        // The checktel answer is only required to succeed before registration is sent.
        send(new IndexParser(), "tel", "13955556666", "action", "checktel");
        // The SMS code is read back from the test server for this number, and the password is sent
        // as its md5.
        LoginUser user = send(new LoginUser(), "tel", "13955556666", "code", ShopServer.start().smsCode("13955556666"),
                "password", CommonUtil.md5("abc123"), "action", "regbycode");
        App.getInstance().setLoginUser(user);
        // The host opens the trial page on its own within this time; the test only follows it.
        TestSupport.pass(10000);
        ActivityVipTaste taste = Steps.follow(host, ActivityVipTaste.class);
        TextView greeting = taste.findViewById(R.id.tvUserLable);
        TestSupport.waitFor("greeting", () -> greeting.getText().length() > 0);
        assertTrue(greeting.getText().toString().startsWith("用户6666。会员体验剩余"));
        TestSupport.pass(1000);
        // One second after the greeting the countdown reads 0 hours 29 minutes, so less than half
        // an hour was left.
        assertTrue(((TextView) taste.findViewById(R.id.tvCountTime)).getText().toString().startsWith("剩余时间：0: 29: "));
    }
}
