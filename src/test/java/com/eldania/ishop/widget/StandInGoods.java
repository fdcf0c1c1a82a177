package com.eldania.ishop.widget;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.Map;

import stubs.ShopServer;

/**
 * Edits the stand-in's goods table (the seed has five goods, one banner each) for the tests that
 * need more pages or banners; ShopServer.reset() brings the seed back.
 */
final class StandInGoods {
    private StandInGoods() {
    }

    /** Adds a copy of goods `of` under a new id and title; returns the copy for further changes. */
    @SuppressWarnings("unchecked")
    static JSONObject copy(String of, String id, String title) {
        try {
            Field field = ShopServer.class.getDeclaredField("store");
            field.setAccessible(true);
            Object store = field.get(ShopServer.start());
            field = store.getClass().getDeclaredField("goods");
            field.setAccessible(true);
            synchronized (store) {
                Map<String, JSONObject> goods = (Map<String, JSONObject>) field.get(store);
                JSONObject copy = new JSONObject(goods.get(of).toString()).put("id", id).put("title", title);
                goods.put(id, copy);
                return copy;
            }
        } catch (ReflectiveOperationException | org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
