/*
 * Holds the favorite state of one item: goodsid comes from the constructor and parseJson sets
 * favorite from datas.isfaved.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * 商品收藏状态的解析类
 */

public class LikeExtras extends ParseObject {
    public String goodsid;
    public boolean favorite;

    public LikeExtras(final String goodsid) {
        this.goodsid = goodsid;
    }

    @Override
    public void parseJson(final JSONObject json) throws Exception {
        JSONObject jObj = json.getJSONObject("datas");
        int isfaved = jObj.getInt("isfaved");
        // Only the value 1 counts as favorited; 0 or any other integer gives false.
        favorite = (isfaved == 1);
    }
}
