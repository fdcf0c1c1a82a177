/*
 * Stand-in for the shop's backend, used by the tests (the real server can't be had). Not app code.
 * Started by the tests with ShopServer.start(); by hand (as in the README) with
 *   mvn -q -B test-compile exec:java -Dexec.mainClass=stubs.ShopServer -Dexec.classpathScope=test
 *
 * Acts: what the action classes share: the request (params and the logged-in user) and the envelope.
 * Each public method of Members and Trade that takes a Req is the action of the same name.
 */
package stubs;

import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

abstract class Acts {

    final Store s;

    Acts(Store s) { this.s = s; }

    static JSONObject ok(String msg, Object datas) {
        return Store.o("result_code", Store.OK, "result_msg", msg, "datas", datas);
    }

    static Store.Fail fail(String msg) { return new Store.Fail(Store.ERR, msg); }

    static boolean isTel(String tel) { return Pattern.matches("1\\d{10}", tel); }

    /** One request: its params and the user its userid/sessioncode name (null when they name nobody). */
    static class Req {
        final Map<String, String> p;
        final JSONObject user;

        Req(Map<String, String> p, JSONObject user) {
            this.p = p;
            this.user = user;
        }

        String str(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }

        String need(String k, String msg) {
            String v = str(k);
            if (v.isEmpty()) throw fail(msg);
            return v;
        }

        double dbl(String k) {
            try {
                double d = Double.parseDouble(str(k));
                return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d;
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        int num(String k) { return (int) dbl(k); }

        boolean bool(String k) { return str(k).equals("true") || str(k).equals("1"); }

        /** The logged-in user; 2222 when userid/sessioncode name nobody. */
        JSONObject me() {
            if (user == null) throw new Store.Fail(Store.EXPIRED, "登录已过期，请重新登录");
            return user;
        }

        String uid() { return user == null ? "" : user.optString("userid"); }
    }
}
