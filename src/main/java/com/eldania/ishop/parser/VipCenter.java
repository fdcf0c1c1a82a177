/*
 * Turns the member-center response into flat link fields, a nested User and a list of Ad entries.
 * parseJson reads the "datas" object in order: two links with empty-string defaults, the user
 * block, the "ad" array, then the "special" array, whose entries are routed by their "name" value
 * into four image fields. The constructor creates user and adList up front, so parseJson fills
 * existing objects instead of replacing them.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Descrip: 会员中心
 */
public class VipCenter extends ParseObject {

    //Descrip:微信好评地址
    public String feedbackUrl;
    //Descrip:取消会员地址
    public String helpurl;
    //Descrip:邀请发展会员地址
    public String inviteurl;
    //Descrip:每日签到
    public String attendUrl;
    //Descrip:每周一大转盘
    public String weekprizeUrl;
    //Descrip:推荐注册送积分
    public String recommonUrl;

    /**
     * One member's account data, filled in place by parse; every key is required, so a missing one
     * throws JSONException and leaves the fields read before it already set.
     */
    public static class User {
        //Descrip: 手机号码
        public String tel;
        //Descrip: vip2
        public String vipcode;
        //Descrip: 会员到期时间（毫秒）
        public long vipendtime;

        public String vipno;

        //Descrip: 能保存多少钱
        public float savedmoney;

        // Descrip: 花了多少钱
        public float vipneedprice;
        public String allcash;
        public String mycash;

        public void parse(JSONObject jObject) throws Exception {
            tel = jObject.getString("tel");
            vipcode = jObject.getString("vipcode");
            // The server value is multiplied by 1000, read as seconds and stored as milliseconds,
            // e.g. 1700000000 becomes 1700000000000; the product is computed in long, so it cannot
            // overflow int.
            vipendtime = jObject.getLong("vipendtime") * 1000;
            vipno = jObject.getString("vipno");
            savedmoney = (float) jObject.getDouble("savedmoney");
            vipneedprice = (float) jObject.getDouble("vipneedprice");
            allcash = jObject.getString("allcash");
            mycash = jObject.getString("mycash");
        }
    }

    public static class Ad {
        public final String title;
        public final String url;

        public Ad(String title, String url) {
            this.title = title;
            this.url = url;
        }
    }

    //Descrip:用户信息
    public User user;
    //Descrip:活动列表
    public List<Ad> adList;

    public VipCenter() {
        user = new User();
        adList = new ArrayList<>();
    }

    @Override
    public void parseJson(JSONObject jObject) throws Exception {
        JSONObject dObject = jObject.getJSONObject("datas");
        // optString returns "" when the key is absent, so these two links are never null after a
        // parse, unlike the four image fields below.
        helpurl = dObject.optString("helpurl", "");

        inviteurl = dObject.optString("inviteurl", "");

        user.parse(dObject.getJSONObject("user"));

        JSONArray jsonArray = dObject.getJSONArray("ad");
        int len = 0;
        if (jsonArray != null) len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String title = jsonObject.getString("title");
            String url = jsonObject.getString("url");

            // adList is only appended to and never cleared, so parsing twice into one instance
            // keeps the earlier ads too.
            adList.add(new Ad(title, url));
        }

        // Each entry's "image" goes to the field matching its "name": other names are ignored, a
        // repeated name keeps its last value, and an absent name leaves its field unchanged (null
        // on a fresh instance).
        jsonArray = dObject.getJSONArray("special");
        len = 0;
        if (jsonArray != null) len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            JSONObject data = jsonArray.getJSONObject(i);
            String name = data.getString("name");
            //{"name":"attend","title":"每日签到","image":"attend.jpg"}
            if (name.equals("attend")) {
                attendUrl = data.getString("image");
            }
            //{"name":"weekprize","title":"每周一大转盘","image":"weekprize.jpg"}
            if (name.equals("weekprize")) {
                weekprizeUrl = data.getString("image");

            }
            //{"name":"recommon","title":"推荐注册送积分","image":"recommon.jpg"}
            if (name.equals("recommon")) {
                recommonUrl = data.getString("image");


            }
            //{"name":"feedback","title":"微信好评","image":"feedback.jpg"}
            if (name.equals("feedback")) {
                feedbackUrl = data.getString("image");


            }
        }


    }
}
