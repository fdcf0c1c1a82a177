package com.eldania.ishop;

import android.os.Handler;
import android.view.VelocityTracker;

import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.SocketBander;
import com.facebook.soloader.SoLoader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import stubs.ShopServer;

/**
 * The host's part under Robolectric (robolectric.properties names it): starts the stand-in backend
 * of stubs/ from its seed and lets Fresco load without native libraries, then runs the app's own
 * App.onCreate.
 */
public class TestApp extends App {
    private static App last;
    /** The push socket's id: its thread (network/SmpSocketTask) lives once per JVM, as in one app process. */
    private static volatile SocketBander socket;

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        // Each test gets a new Application; the one before stays registered on the static EventBus.
        if (last != null && EventBus.getDefault().isRegistered(last)) {
            EventBus.getDefault().unregister(last);
        }
        last = this;
        dropLateAnswers();
        dropPooledTrackers();
        // Each test starts from the seed, whatever the tests before it spent or changed.
        ShopServer.start().reset();
        super.onCreate();
        // The socket connected under an earlier test's App; this App gets its id as that one did.
        if (socket != null) {
            onSocketBinder(socket);
        }
    }

    /**
     * Answers to the earlier test's requests would reach its screens during this test: let those
     * requests end (a delayed one, as VipTasteTimer's, first sleeps up to 5 s), then drop what they
     * posted to the main looper.
     */
    private static void dropLateAnswers() {
        long end = System.currentTimeMillis() + 10000;
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().startsWith(HttpRequest.class.getName())) {
                    try {
                        e.getKey().join(Math.max(1, end - System.currentTimeMillis()));
                    } catch (InterruptedException ignored) {
                    }
                    break;
                }
            }
        }
        Handler old = ReflectionHelpers.getStaticField(HttpRequest.class, "mainHandler");
        if (old != null) {
            old.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Robolectric's VelocityTracker keeps its samples through clear(), and the clock starts again
     * each test: a tracker that an earlier test's drag gave back to the pool would turn this test's
     * flings. The pool is emptied, so obtain() makes new ones.
     */
    private static void dropPooledTrackers() {
        Object pool = ReflectionHelpers.getStaticField(VelocityTracker.class, "sPool");
        while (ReflectionHelpers.callInstanceMethod(pool, "acquire") != null) {
        }
    }

    @Subscribe
    public void keepSocket(SocketBander bander) {
        socket = bander;
    }
}
