/*
 * Parses the startup configuration held under "datas": score and discount limits, goods and share
 * categories, socket settings, page links, update info, top-up price choices and install guide
 * images. Category entries are passed one by one to GoodsClass.parseJson and ShareClass.parseJson.
 * Required keys use get methods and throw when absent. The update fields and timeremark use opt
 * methods with defaults, so responses without them still parse.
 */
package com.eldania.ishop.parser;

import android.util.Log;

import com.eldania.ishop.network.ParseObject;
import com.eldania.ishop.object.ShareClass;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemBoot extends ParseObject {
    public int maxscore;
    public int maxdiscount;
    public String postremark;
    public List<GoodsClass> goodsClasses;
    public List<ShareClass> shareClasses;

    public String dailyhelp;
    public String weekprice;
    public String agreement;
    public String about;
    public String score;
    public String uplevel;
    public String specialright;
    public String service;

    /**
     * Kept private and exposed only through getSocketurl, so callers can read it but not reassign
     * it.
     */
    private String socketurl;

    public String getSocketurl() {
        return socketurl;
    }

    public int socket_msg_need_reback;
    public  int button_balance_to_score;

    public String timeremark;

    public String androidUrl;
    public int androidVersion;
    public String androidUpdatecon;

    public int[] priceArray;

    public List<String> guides;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        JSONObject jsonObject = json.getJSONObject("datas");
        Log.i("bootdebug", jsonObject.toString());

        // Both category lists are new on each call. The guides list is created later, just before
        // its loop.
        goodsClasses = new ArrayList<>();
        shareClasses = new ArrayList<>();

        maxscore = jsonObject.getInt("maxscore");
        maxdiscount = jsonObject.getInt("maxdiscount");
        postremark = jsonObject.getString("postremark");

        JSONArray jsonArray = jsonObject.getJSONArray("goodscats");
        int length = jsonArray.length();
        for(int i = 0; i < length; ++i) {
            JSONObject goodsClass = jsonArray.getJSONObject(i);
            GoodsClass gClass = new GoodsClass();
            gClass.parseJson(goodsClass);
            goodsClasses.add(gClass);
        }

        jsonArray = jsonObject.getJSONArray("foundcats");
        length = jsonArray.length();
        for(int i = 0; i < length; ++i) {
            JSONObject found = jsonArray.getJSONObject(i);
            ShareClass shareClass = new ShareClass();
            shareClass.parseJson(found);
            shareClasses.add(shareClass);
        }

        socketurl = jsonObject.getString("socketurl");
        socket_msg_need_reback = jsonObject.getInt("socket_msg_need_reback");
        button_balance_to_score = jsonObject.getInt("button_balance_to_score");

        JSONObject h5links = jsonObject.getJSONObject("h5links");
        agreement = h5links.getString("agreement");
        about = h5links.getString("about");
        score = h5links.getString("score");
        uplevel = h5links.getString("uplevel");
        specialright = h5links.getString("specialright");
        service = h5links.getString("service");
        weekprice = h5links.getString("weekprice");
        dailyhelp = h5links.getString("dailyhelp");

        // optInt gives 0 when "androidVersion" is absent or not numeric, and the string opts fall
        // back to "", so none of these four fields is null after a parse.
        androidVersion = jsonObject.optInt("androidVersion");
        androidUrl = jsonObject.optString("androidUrl", "");
        androidUpdatecon = jsonObject.optString("androidUpdatecon", "");
        timeremark = jsonObject.optString("timeremark", "");

        JSONArray priceArr = jsonObject.getJSONArray("chargepricelist");
        length = priceArr.length();
        // The array is sized to match the response exactly, and every element must be numeric: [6,
        // 30, 98] becomes {6, 30, 98}, while a non-numeric entry makes getInt throw.
        priceArray = new int[length];
        for(int i = 0; i < length; ++ i) {
            int price = priceArr.getInt(i);
            priceArray[i] = price;
        }

        JSONArray guideJSONArray = jsonObject.getJSONArray("installbanner");
        guides = new ArrayList<>();
        length = guideJSONArray.length();
        for(int i = 0; i < length; ++ i) {
            JSONObject jsonObject1 = guideJSONArray.getJSONObject(i);
            // optString returns "" for an entry without "image", so guides can hold empty strings
            // but always keeps one element per banner.
            String image = jsonObject1.optString("image");
            guides.add(image);
        }
    }
}
