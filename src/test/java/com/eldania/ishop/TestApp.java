package com.eldania.ishop;

import com.eldania.ishop.object.SocketBander;
import com.facebook.soloader.SoLoader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShopServer;

/**
 * The host's part under Robolectric (robolectric.properties names it): starts the stand-in backend
 * of stubs/ and lets Fresco load without native libraries, then runs the app's own App.onCreate.
 */
public class TestApp extends App {
    /** The push socket's id: its thread (network/SmpSocketTask) lives once per JVM, as in one app process. */
    private static volatile SocketBander socket;

    @Override
    public void onCreate() {
        ShopServer.start();
        SoLoader.setInTestMode();
        // Each test gets a new Application and a fresh default EventBus: the earlier test's App and
        // the screens it left open stay on the old one and take no events meant for this test.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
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
