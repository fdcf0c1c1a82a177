/*
 * Runs HttpRequest through the same BeanCallback path the app uses and checks what each callback
 * receives. Each send() builds a Got, which records which callback fired and whether it ran on the
 * main looper, then waits until one has fired. route() rebuilds the shared client with an
 * interceptor that diverts one action, and it counts each diverted send in sends, so tests can
 * assert how many attempts a retry setting made. The tests that route call waitForBoot first, so
 * the App's own systemboot request has finished before the interceptor is added.
 */
package com.eldania.ishop.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.user.ActivityUsrLogin;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.MemberInfo;
import com.eldania.ishop.parser.SystemBoot;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The network core as the app calls it, against the stand-in backend: the envelope, the session
 * params, the failure codes (0 network, 1 parse, the server's own), retries and destroy(). Where the
 * stand-in cannot fail that way, the test's OkHttp client (HttpRequest.http_client, made anew by
 * each test's App) routes one action elsewhere: to a closed port or a made-up answer.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    /**
     * The message a failure carries when no answer arrives.
     */
    private static final String NET_TEXT = "网络异常、请稍后重试";

    /**
     * JUnit makes a new instance for each test, so every test starts counting from 0.
     */
    private final AtomicInteger sends = new AtomicInteger();

    @Test
    public void answerIsParsedOnMainThreadAndRefusalGivesServersCodeAndMessage() {
        // retry 0 means a single attempt.
        Got<LoginUser> ok = send(login("123456"), LoginUser::new, 0);
        assertEquals(1000, ok.success.getCode());
        assertEquals("登录成功", ok.success.getMessage());
        assertEquals("1001", ok.success.userid);
        assertFalse(ok.success.sessioncode.isEmpty());
        // onMain shows the callback ran on the main looper.
        assertTrue(ok.onMain);

        Got<LoginUser> refused = send(login("000000"), LoginUser::new, 0);
        assertNull(refused.success);
        // On refusal the server's own code and message pass through unchanged.
        assertEquals(2000, refused.failure.getCode());
        assertEquals("手机号或密码错误", refused.failure.getMessage());
    }

    @Test
    public void sessionOfLoggedInUserIsAddedUnlessCallerGivesOne() {
        // The later login leaves the first account logged in, while other keeps the second
        // account's userid and sessioncode.
        LoginUser other = TestSupport.login("13800000002", "123456");
        TestSupport.login("13800000001", "123456");

        Got<MemberInfo> mine = send(HttpRequest.newInstance().add("action", "usercenter"), MemberInfo::new, 0);
        assertEquals("小蜜蜂", mine.success.nickname);

        // An explicit userid and sessioncode are kept instead of the logged-in user's, so the
        // second account's profile comes back.
        Got<MemberInfo> given = send(HttpRequest.newInstance().add("action", "usercenter")
                .add("userid", other.userid).add("sessioncode", other.sessioncode), MemberInfo::new, 0);
        assertEquals("阿花", given.success.nickname);
    }

    @Test
    public void expiredSessionOpensLoginInRunningMainHost() {
        ActivityMainHost host = Robolectric.buildActivity(ActivityMainHost.class).setup().get();
        TestSupport.waitForBoot();
        // Clears what setup started, so the only activity seen is the one the expired session
        // causes.
        shadowOf(host).clearNextStartedActivities();

        // Nobody is logged in, so no session is added and the server answers 2222.
        Got<MemberInfo> got = send(HttpRequest.newInstance().add("action", "usercenter"), MemberInfo::new, 0);
        assertTrue(got.failure.tokenExpire());
        assertEquals("登录已过期，请重新登录", got.failure.getMessage());
        // The login page is started from the running host without the test asking for it.
        Intent next = shadowOf(host).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ActivityUsrLogin.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void successAnswerTheParserCannotReadGivesCode1() {
        TestSupport.waitForBoot();
        // The envelope claims success with code 1000, but datas is empty, so SystemBoot cannot
        // parse it and the failure carries code 1 instead.
        route("systemboot", (n, chain) -> made(chain, 200, "{\"result_code\":1000,\"result_msg\":\"\",\"datas\":{}}"));
        Got<SystemBoot> got = send(boot(), SystemBoot::new, 0);
        assertNull(got.success);
        assertEquals(1, got.failure.getCode());
    }

    @Test
    public void deadAddressGivesCode0AfterTheGivenRetries() {
        TestSupport.waitForBoot();
        route("systemboot", (n, chain) -> dead(chain));
        Got<SystemBoot> once = send(boot(), SystemBoot::new, 0);
        // getAndSet(0) reads the attempts of the first send and resets the counter for the second.
        assertEquals(1, sends.getAndSet(0));
        assertTrue(once.failure.netFailure());
        assertEquals(NET_TEXT, once.failure.getMessage());

        // retry 2 means three attempts: the first plus two retries.
        send(boot(), SystemBoot::new, 2);
        assertEquals(3, sends.get());
    }

    @Test
    public void minusOneRetriesNetworkFailuresUntilAnswered() {
        TestSupport.waitForBoot();
        // Send 1 gets a 503, send 2 a closed port and send 3 the real backend; sends reaching 3
        // shows the 503 was retried like a network failure.
        route("systemboot", (n, chain) -> n == 1 ? made(chain, 503, "") : n == 2 ? dead(chain) : chain.proceed(chain.request()));
        Got<SystemBoot> got = send(boot(), SystemBoot::new, -1);
        assertEquals(3, sends.get());
        assertEquals("127.0.0.1", got.success.getSocketurl());
    }

    @Test
    public void destroyedRequestDeliversNothing() throws InterruptedException {
        TestSupport.waitForBoot();
        Got<SystemBoot> dropped = new Got<>(SystemBoot::new);
        HttpRequest request = boot().getbean(dropped);
        Thread.sleep(300); // the answer arrives and waits on the main looper, which does not run meanwhile
        // destroy() runs after the answer has arrived but before the main looper has delivered it,
        // so that pending delivery must be dropped.
        request.destroy();
        // Sending and awaiting a second request makes the main looper run, so a delivery still
        // queued for the destroyed request would have arrived by now.
        send(boot(), SystemBoot::new, 0);
        TestSupport.pass(100);
        assertFalse(dropped.done());
    }

    // ---------------------------------------------------------------- helpers

    private static HttpRequest login(String password) {
        return HttpRequest.newInstance().add("userid", "13800000001")
                .add("password", CommonUtil.md5(password)).add("action", "loginbypassword");
    }

    private static HttpRequest boot() {
        return HttpRequest.newInstance().add("action", "systemboot");
    }

    /**
     * retry is passed straight to getbean, and the wait ends when either callback fires.
     */
    private static <T extends ParseObject> Got<T> send(HttpRequest request, Supplier<T> parser, int retry) {
        Got<T> got = new Got<>(parser);
        request.getbean(got, retry);
        TestSupport.waitFor("answer", got::done);
        return got;
    }

    /** Records what the app's callback would get. */
    static class Got<T extends ParseObject> extends BeanCallback<T> {
        final Supplier<T> parser;
        /**
         * Only one of success and failure is expected to be set; done() turns true once either is.
         */
        T success;
        T failure;
        /**
         * Set by whichever callback ran last.
         */
        boolean onMain;

        Got(Supplier<T> parser) {
            this.parser = parser;
        }

        @Override
        public T create() {
            return parser.get();
        }

        @Override
        public void onSuccess(T data) {
            onMain = Looper.myLooper() == Looper.getMainLooper();
            success = data;
        }

        @Override
        public void onFailure(T data) {
            onMain = Looper.myLooper() == Looper.getMainLooper();
            failure = data;
        }

        boolean done() {
            return success != null || failure != null;
        }
    }

    /**
     * n counts the diverted sends from 1 and is shared by every route in the same test.
     */
    interface Answer {
        Response send(int n, Interceptor.Chain chain) throws IOException;
    }

    /** Sends of this action (counted from 1) go to answer; App's own requests pass as they are. */
    private void route(String action, Answer answer) {
        // Each call stacks one more interceptor on top of any added before.
        HttpRequest.http_client = HttpRequest.http_client.newBuilder().addInterceptor(chain -> {
            // The cast assumes a form body; any other body type throws here.
            FormBody body = (FormBody) chain.request().body();
            for (int i = 0; i < body.size(); i++) {
                if (body.name(i).equals("action") && body.value(i).equals(action)) {
                    return answer.send(sends.incrementAndGet(), chain);
                }
            }
            // Requests for other actions go through untouched.
            return chain.proceed(chain.request());
        }).build();
    }

    /** Sends to a loopback port nothing listens on. */
    private static Response dead(Interceptor.Chain chain) throws IOException {
        // Binding port 0 picks a free loopback port, and closing the socket leaves nothing
        // listening there, so the rerouted request fails to connect.
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        return chain.proceed(chain.request().newBuilder().url("http://127.0.0.1:" + port + "/api").build());
    }

    /**
     * Builds a response without touching the network, with an empty status message and the given
     * JSON as its body.
     */
    private static Response made(Interceptor.Chain chain, int status, String json) {
        return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(status).message("")
                .body(ResponseBody.create(MediaType.parse("application/json"), json)).build();
    }
}
