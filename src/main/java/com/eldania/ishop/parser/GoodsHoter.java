/*
 * Parses one product summary entry from a flat object. Scalar fields use opt* accessors, so
 * missing ones become empty strings or 0. Only the listimage object is required; its url, width
 * and height are flattened into imageUrl, width and height.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品简图信息
 */
public class GoodsHoter extends ParseObject {

    public String id;
    public String taskid;
    public String title;
    public String saleprice;
    public String avgdealprice;
    public String givescore;
    public String content;
    public String dealcount;
    public String photo;
    public int stocks;
    public String imageUrl;
    public int width;
    public int height;
    public String[] dealusr;

    @Override
    public void parseJson(JSONObject jsonObject) throws Exception {
        this.id = jsonObject.optString("id");
        this.taskid = jsonObject.optString("taskid");
        this.title = jsonObject.optString("title");
        this.content = jsonObject.optString("content");
        this.saleprice = jsonObject.optString("saleprice");
        this.avgdealprice = jsonObject.optString("avgdealprice");
        this.givescore = jsonObject.optString("givescore");
        this.dealcount = jsonObject.optString("dealcount");
        this.photo = jsonObject.optString("photo");
        this.stocks = jsonObject.optInt("stocks");

        JSONObject listImage = jsonObject.getJSONObject("listimage");
        this.imageUrl = listImage.optString("url");
        this.width = listImage.optInt("width");
        this.height = listImage.optInt("height");

        // A missing or non-array dealusr gives a zero-length array rather than null, so callers
        // can loop without a check; three elements give an array of three strings.
        JSONArray dealusr = jsonObject.optJSONArray("dealusr");
        int length = 0;
        if (dealusr != null) {
            length = dealusr.length();
        }
        this.dealusr = new String[length];
        for (int i = 0; i < length; i++) {
            // Elements are read with optString, so no single entry can make the parse throw.
            String usrhead = dealusr.optString(i);
            this.dealusr[i] = usrhead;
        }
    }
}
