/*
 * Maps one search result object onto ten string fields, reading each key with getString, so any
 * missing key stops the parse.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

public class SearchResult extends ParseObject {

    public String id;

    public String goodsid;
    public String searchimage;
    public String title;
    public String source;
    public String score;
    public String needuser;
    public String postuser;
    public String allsavedpeople;
    public String allsavedmoney;
    /**
     * Number-like values such as score and the saved-people count are stored as strings, just as
     * getString renders them.
     */
    @Override
    public void parseJson(JSONObject json) throws Exception {
        id = json.getString("id");
        goodsid = json.getString("goodsid");
        searchimage = json.getString("searchimage");
        title = json.getString("title");
        source = json.getString("source");
        score = json.getString("score");
        needuser = json.getString("needuser");
        postuser = json.getString("postuser");
        allsavedpeople = json.getString("allsavedpeople");
        allsavedmoney = json.getString("allsavedmoney");
    }
}
