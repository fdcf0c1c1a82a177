package com.eldania.ishop;

import com.eldania.ishop.object.SocketBander;
import com.facebook.soloader.SoLoader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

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
        super.onCreate();
        // The socket connected under an earlier test's App; this App gets its id as that one did.
        if (socket != null) {
            onSocketBinder(socket);
        }
    }

    @Subscribe
    public void keepSocket(SocketBander bander) {
        socket = bander;
    }
}
