/*
 * Parses one ranking entry from a flat object, and every key is required. price is read as a
 * double and narrowed to float, while isget and rank stay raw integers.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * 排行榜信息
 */
public class GoodsRank extends ParseObject {

    public String id;
    public float price;
    public String addtime;
    public int isget;
    public int rank;
    public String nickname;
    public String userid;
    public String photo;

    @Override
    public void parseJson(JSONObject jsonObject) throws Exception {
        id = jsonObject.getString("id");
        price = (float) jsonObject.getDouble("price");
        addtime = jsonObject.getString("addtime");
        isget = jsonObject.getInt("isget");
        rank = jsonObject.getInt("rank");
        nickname = jsonObject.getString("nickname");
        userid = jsonObject.getString("userid");
        photo = jsonObject.getString("photo");
    }
}
