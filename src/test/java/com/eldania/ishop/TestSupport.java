package com.eldania.ishop;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.parser.LoginUser;

import java.util.function.BooleanSupplier;

/** What the job tests share: waiting on the app's background requests, and logging in. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until cond holds; the app's requests answer on their own threads. */
    public static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for App's systemboot answer (categories, H5 links, socket host). */
    public static void waitForBoot() {
        waitFor("boot data", () -> App.getInstance().getSystemBoot() != null);
    }

    /** Logs in the way ActivityUsrCode does: loginbypassword with the md5 of the password. */
    public static LoginUser login(String tel, String password) {
        final LoginUser[] done = new LoginUser[1];
        HttpRequest.newInstance()
                .add("userid", tel)
                .add("password", CommonUtil.md5(password))
                .add("action", "loginbypassword")
                .getbean(new BeanCallback<LoginUser>() {
                    @Override
                    public LoginUser create() {
                        return new LoginUser();
                    }

                    @Override
                    public void onSuccess(LoginUser data) {
                        App.getInstance().setLoginUser(data);
                        done[0] = data;
                    }

                    @Override
                    public void onFailure(LoginUser data) {
                        throw new AssertionError("login refused: " + data.getMessage());
                    }
                });
        waitFor("login", () -> done[0] != null);
        return done[0];
    }
}
