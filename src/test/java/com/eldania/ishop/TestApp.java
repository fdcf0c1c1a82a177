package com.eldania.ishop;

import android.os.Handler;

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
 * of stubs/ and lets Fresco load without native libraries, then runs the app's own App.onCreate.
 */
public class TestApp extends App {
    private static App last;
    /** The push socket's id: its thread (network/SmpSocketTask) lives once per JVM, as in one app process. */
    private static volatile SocketBander socket;

    @Override
    public void onCreate() {
        ShopServer.start();
        SoLoader.setInTestMode();
        // Each test gets a new Application; the one before stays registered on the static EventBus.
        if (last != null && EventBus.getDefault().isRegistered(last)) {
            EventBus.getDefault().unregister(last);
        }
        last = this;
        dropLateAnswers();
        super.onCreate();
        // The socket connected under an earlier test's App; this App gets its id as that one did.
        if (socket != null) {
            onSocketBinder(socket);
        }
    }

    /**
     * Answers to the earlier test's requests would reach its screens during this test: let those
     * requests end, then drop what they posted to the main looper.
     */
    private static void dropLateAnswers() {
        long end = System.currentTimeMillis() + 5000;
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

    @Subscribe
    public void keepSocket(SocketBander bander) {
        socket = bander;
    }
}
