/*
 * Builds the search start page: a list of keyword strings from "keywordslist" and a list of
 * SearchGood entries from "goodslist", each parsed by SearchGood.parseJson. Both lists are created
 * first, so they are empty rather than null if reading either array throws.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchIndex extends ParseObject {

    public List<String> keywords;
    public List<SearchGood> goodlist;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        keywords = new ArrayList<>();
        goodlist = new ArrayList<>();
        JSONArray keylist = json.getJSONArray("keywordslist");
        int length = keylist.length();
        for(int i = 0; i < length; ++i) {
            JSONObject k = keylist.getJSONObject(i);
            // Only the "keyword" string of each keyword object is kept, and any other keys are
            // ignored.
            keywords.add(k.getString("keyword"));
        }
        JSONArray g = json.getJSONArray("goodslist");
        length = g.length();
        for(int i = 0; i < length; ++i) {
            JSONObject gItem = g.getJSONObject(i);
            SearchGood searchGood = new SearchGood();
            searchGood.parseJson(gItem);
            goodlist.add(searchGood);
        }
    }
}
