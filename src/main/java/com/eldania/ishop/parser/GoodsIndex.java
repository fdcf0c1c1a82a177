/*
 * Parses one product list entry from a flat object. Prices and scores stay strings, while counts
 * and image size become ints, with opt* turning missing values into empty strings or 0. Only
 * listimage is required, and its absence throws.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品简介
 */
public class GoodsIndex extends ParseObject {

    public String id;
    public String title;
    public String saleprice;
    public String marketprice;
    public String vipprice;
    public String score;
    public String givescore;
    public String imageUrl;
    public int favcount;
    public int priceshowtype;
    public int width;
    public int height;
    public String[] favusr;

    @Override
    public void parseJson(JSONObject jsonObject) throws Exception {
        this.id = jsonObject.optString("id");
        this.title = jsonObject.optString("title");
        this.saleprice = jsonObject.optString("saleprice");
        this.marketprice = jsonObject.optString("marketprice");
        this.vipprice = jsonObject.optString("vipprice");
        this.givescore = jsonObject.optString("givescore");
        this.score = jsonObject.optString("score");
        this.favcount = jsonObject.optInt("favcount");

        JSONObject listImage = jsonObject.getJSONObject("listimage");
        this.imageUrl = listImage.optString("url");
        this.width = listImage.optInt("width");
        this.height = listImage.optInt("height");

        // priceshowtype defaults to 0 when missing.
        this.priceshowtype = jsonObject.optInt("priceshowtype");

        // favusr is optional: when it is absent the field becomes an empty array, otherwise it
        // holds one string per element.
        JSONArray favusr = jsonObject.optJSONArray("favusr");
        int length = 0;
        if (favusr != null) {
            length = favusr.length();
        }
        this.favusr = new String[length];
        for (int i = 0; i < length; i++) {
            String usrhead = favusr.optString(i);
            this.favusr[i] = usrhead;
        }
    }
}
