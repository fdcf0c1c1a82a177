package com.eldania.ishop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.parser.LoginUser;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the job tests share: waiting on the app's background requests, logging in, and WeChat's
 * answer to a payment.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Runs the main looper frame by frame (16 ms of clock each) until cond holds; the app's
     * requests answer on their own threads. A frame runs a bounded number of tasks, so a task that
     * posts itself again can't hold it.
     */
    public static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 60000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            frame();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets ms of clock pass on the main looper, a frame at a time. */
    public static void pass(long ms) {
        for (long t = 0; t < ms; t += 16) {
            frame();
        }
    }

    private static void frame() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 500 && !looper.isIdle(); i++) {
            looper.runOneTask();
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

    /**
     * WeChat's answer to a payment, delivered as WeChat delivers it: the SDK's own channel sends an
     * intent with the PayResp in its extras to the app's wxapi.WXPayEntryActivity, and the activity
     * that the manifest alias names is started with it.
     */
    public static void wechatAnswers(String prepayId, int errCode) {
        PayResp resp = new PayResp();
        resp.prepayId = prepayId;
        resp.errCode = errCode;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        extras.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + ".wxapi.WXPayEntryActivity";
        args.content = "weixin://sendresp?appid=WECHAT_APP_ID";
        args.bundle = extras;
        MMessageActV2.send(app, args);
        Intent intent = shadowOf(app).getNextStartedActivity();
        try {
            String target = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).targetActivity;
            Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), intent).create().destroy();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
