/*
 * Fills one search-list goods entry from a JSON object. Every key is required, and a missing one
 * makes parseJson throw.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

public class SearchGood extends ParseObject {

    public String id;
    public String goodsid;
    public String title;

    public int hot;
    public String allsavedpeople;
    public String allsavedmoney;
    public String listimage;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        id = json.getString("id");
        goodsid = json.getString("goodsid");
        listimage = json.getString("listimage");
        title = json.getString("title");
        // hot is the only numeric field; getInt accepts a number or a numeric string and throws
        // for anything else.
        hot = json.getInt("hot");
        allsavedpeople = json.getString("allsavedpeople");
        allsavedmoney = json.getString("allsavedmoney");
    }
}
