/*
 * Parses one comment shown on an order detail page, read from the top level of the given object
 * rather than from a datas wrapper, including a list of image URLs.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单详情名次评论
 */
public class OrderComit extends ParseObject {
    public String id;
    public String content;
    public String level;
    public String photo;
    public String agent;
    public String goodsid;
    public long addtime;
    public String usernick;
    public String levelpic;
    public List<String> images;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        debugJson(json, "json");

        id = getString(json, "id");
        content = getString(json, "content");
        level = getString(json, "level");
        photo = getString(json, "photo");
        agent = getString(json, "agent");
        goodsid = getString(json, "goodsid");
        addtime = json.getLong("addtime");
        usernick = getString(json, "usernick");
        levelpic = getString(json, "levelpic");

        // images is replaced with a fresh list on each call, so repeated parsing does not pile up
        // URLs; each array element must be an object with a url string, and an empty array leaves
        // the list empty.
        images = new ArrayList<String>();
        JSONArray jArray = json.getJSONArray("images");
        int len = jArray.length();
        for (int i = 0; i < len; i++) {
            JSONObject jObj = jArray.getJSONObject(i);
            String url = jObj.getString("url");
            images.add(url);
        }
    }
}
