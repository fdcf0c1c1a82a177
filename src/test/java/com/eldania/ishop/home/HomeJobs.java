/*
 * Gives the home tests raw server access through the app's own HttpRequest, plus short screen
 * reads. call and register both turn the asynchronous getbean callback into a blocking result:
 * they store it in a one-slot array and poll with TestSupport.waitFor. A refused request becomes
 * an AssertionError carrying the server's message.
 */
package com.eldania.ishop.home;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.eldania.ishop.TestSupport;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ParseObject;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.parser.LoginUser;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import stubs.ShopServer;

/** What the start/home job tests share beyond TestSupport: raw requests and reading the screen. */
final class HomeJobs {
    private HomeJobs() {
    }

    /** One request through the app's HttpRequest (key, value, ...); the whole answer, or an AssertionError. */
    static JSONObject call(String... kv) {
        // A one-element array lets the anonymous callback set the answer, since a captured local
        // must be effectively final.
        final Raw[] answer = new Raw[1];
        HttpRequest request = HttpRequest.newInstance();
        // kv is read in pairs, key then value, so it must have an even length. The last element,
        // usually the action, also names the wait and the error.
        for (int i = 0; i < kv.length; i += 2) {
            request.add(kv[i], kv[i + 1]);
        }
        request.getbean(new BeanCallback<Raw>() {
            @Override
            public Raw create() {
                return new Raw();
            }

            @Override
            public void onSuccess(Raw data) {
                answer[0] = data;
            }

            @Override
            public void onFailure(Raw data) {
                throw new AssertionError(kv[kv.length - 1] + " refused: " + data.getMessage());
            }
        });
        TestSupport.waitFor(kv[kv.length - 1], () -> answer[0] != null);
        return answer[0].json;
    }

    /** A new account, registered with its SMS code as ActivityInitCode does; it starts a VIP trial. */
    static LoginUser register(String tel) {
        // The number is checked with checktel first; then the SMS code for it is read and sent
        // back with regbycode.
        call("tel", tel, "action", "checktel");
        String code = ShopServer.start().smsCode(tel);
        final LoginUser[] user = new LoginUser[1];
        // The password goes out as CommonUtil.md5 of 112233, alongside the tel and code.
        HttpRequest.newInstance().add("tel", tel).add("code", code).add("password", CommonUtil.md5("112233"))
                .add("action", "regbycode").getbean(new BeanCallback<LoginUser>() {
                    @Override
                    public LoginUser create() {
                        return new LoginUser();
                    }

                    @Override
                    public void onSuccess(LoginUser data) {
                        user[0] = data;
                    }

                    @Override
                    public void onFailure(LoginUser data) {
                        throw new AssertionError("regbycode refused: " + data.getMessage());
                    }
                });
        TestSupport.waitFor("registration", () -> user[0] != null);
        return user[0];
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The dialog shown last, once one of this class is showing. */
    static <T extends Dialog> T waitForDialog(Class<T> type) {
        // isInstance is false for a null dialog, so the wait also covers the time before any
        // dialog exists. A dialog of the right class that is not yet showing does not count.
        TestSupport.waitFor(type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /**
     * Keeps the answer's whole JSON object as parsed, so callers can read fields that no bean
     * declares.
     */
    static class Raw extends ParseObject {
        JSONObject json;

        @Override
        public void parseJson(JSONObject json) {
            this.json = json;
        }
    }
}
