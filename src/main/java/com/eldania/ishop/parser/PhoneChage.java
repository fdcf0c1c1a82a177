/*
 * Parses the phone top-up screen: the user's phone, balance and score from datas.usrinfo, an ad
 * image and link, and a price list turned into an array of immutable Price entries. The array is
 * sized to the list length, so when pricelist is absent it is empty, not null, after a successful
 * parse.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 手机充值界面接口
 */

public class PhoneChage extends ParseObject {
    // usrinfo
    public String tel;
    public float balance;
    public int score;
    // ad
    public String adImage;
    public String adUrl;
    // pricelist
    public Price[] prices;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        JSONObject jsonDatas = json.getJSONObject("datas");
        JSONObject jsonUserInfo = jsonDatas.getJSONObject("usrinfo");
        tel = jsonUserInfo.getString("tel");
        balance = (float)jsonUserInfo.getDouble("balance");
        score = jsonUserInfo.getInt("score");
        JSONObject jsonAd = jsonDatas.getJSONObject("ad");
        // The ad fields fall back to an empty string when missing, while the usrinfo keys above
        // must be present.
        adImage = jsonAd.optString("image", "");
        adUrl = jsonAd.optString("url", "");
        // pricelist
        JSONArray jsonPrices = jsonDatas.optJSONArray("pricelist");
        int priceNum = jsonPrices != null ? jsonPrices.length() : 0;
        prices = new Price[priceNum];
        for (int i = 0; i < priceNum; i++) {
            JSONObject jsonPrice = jsonPrices.getJSONObject(i);
            prices[i] = new Price(jsonPrice);
        }
    }

    public static class Price {
        public final String id;
        public final String name;
        public final String price;
        public final String vipprice;
        public final String payprice;

        /**
         * All five values use optString, so an entry that lacks a key holds an empty string
         * instead of failing.
         */
        public Price(final JSONObject json) {
            id = json.optString("id");
            name = json.optString("name");
            price = json.optString("price");
            vipprice = json.optString("vipprice");
            payprice = json.optString("payprice");
        }
    }
}
