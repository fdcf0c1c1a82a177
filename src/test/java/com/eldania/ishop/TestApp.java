package com.eldania.ishop;

import com.facebook.soloader.SoLoader;

import org.greenrobot.eventbus.EventBus;

import stubs.ShopServer;

/**
 * The host's part under Robolectric (robolectric.properties names it): starts the stand-in backend
 * of stubs/ and lets Fresco load without native libraries, then runs the app's own App.onCreate.
 */
public class TestApp extends App {
    private static App last;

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
    }
}
