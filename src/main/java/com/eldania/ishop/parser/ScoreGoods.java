/*
 * Reads one score-redeemable goods record from a flat JSON object, taking its image URL and pixel
 * size from the nested "scoreimage" object.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

public class ScoreGoods extends ParseObject {

    public String id;
    public String goodsid;
    public String title;
    public String score;
    public String saleprice;
    public String source;
    public String discountscore;

    public String url;
    public int width;
    public int height;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        id = json.getString("id");
        goodsid = json.getString("goodsid");
        title = json.getString("title");
        score = json.getString("score");
        saleprice = json.getString("saleprice");
        source = json.getString("source");
        discountscore = json.getString("discountscore");
        // "scoreimage" must be an object, not a URL string, and its width and height must be
        // numeric, or getInt throws.
        JSONObject scoreimage = json.getJSONObject("scoreimage");
        url = scoreimage.getString("url");
        width = scoreimage.getInt("width");
        height = scoreimage.getInt("height");
    }
}
