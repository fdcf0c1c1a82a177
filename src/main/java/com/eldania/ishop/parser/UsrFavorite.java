/*
 * Reads one favorite goods record: price, source and score as strings, and a list image whose URL,
 * width and height come from the nested "listimage" object.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

public class UsrFavorite extends ParseObject{

    public String id;
    public String goodsid;
    public String title;
    public String saleprice;
    public String source;
    public String score;
    public String addtime;

    public String listimage;
    public int width;
    public int height;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        id = json.getString("id");
        goodsid = json.getString("goodsid");
        title = json.getString("title");
        saleprice = json.getString("saleprice");
        source = json.getString("source");
        score = json.getString("score");
        addtime = json.getString("addtime");

        JSONObject listimage = json.getJSONObject("listimage");
        // The local listimage object has the same name as the field, so the URL is written to the
        // field through this.
        this.listimage = listimage.getString("url");
        width = listimage.getInt("width");
        height = listimage.getInt("height");
    }
}
