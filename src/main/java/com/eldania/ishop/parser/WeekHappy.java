/*
 * Parses the weekly prize-wheel response: from "datas" it takes the next-draw time, three values
 * of "lastweek", and two arrays of WeekLucky records, "lucker" into banners and "myrecord" into
 * records. Both arrays are mapped entry by entry with the same nine required keys. The two lists
 * are recreated at the start of each parse, so a parse that throws midway leaves them partly
 * filled.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeekHappy extends ParseObject {

    /**
     * One prize-wheel record; addtime keeps the raw server long, not multiplied by 1000 as
     * VipCenter does with vipendtime.
     */
    public static class WeekLucky {
        public String id;
        public String userid;
        public String nickname;
        public String orderno;
        public String result;
        public String scoreget;
        public String weeknumber;
        public long addtime;
        public String weekno;
    }


    public long nexttime;

    //Descrip: 存放抽过的奖品
    public List<WeekLucky> banners;

    // Descrip:  {"id":"" ,"weekno":"","number":"","addtime":0},
    public String id;
    public String weekno;
    public String number;


    public List<WeekLucky> records;

    @Override
    public void parseJson(JSONObject jsonObject) throws Exception {
        banners = new ArrayList<>();
        records = new ArrayList<>();
        JSONObject jsonObject1 = jsonObject.getJSONObject("datas");
        nexttime = jsonObject1.getLong("nexttime");
        JSONObject lastweek = jsonObject1.getJSONObject("lastweek");
        id = lastweek.getString("id");
        weekno = lastweek.getString("weekno");
        number = lastweek.getString("number");

        // getJSONArray throws when "lucker" is absent, so the key must be present even if empty;
        // an empty array leaves banners empty.
        JSONArray lucker = jsonObject1.getJSONArray("lucker");
        int len = lucker.length();
        for (int i = 0; i < len; i++) {
            JSONObject jsonObject2 = lucker.getJSONObject(i);

            WeekLucky weekLucky = new WeekLucky();
            weekLucky.id = jsonObject2.getString("id");
            weekLucky.userid = jsonObject2.getString("userid");
            weekLucky.nickname = jsonObject2.getString("nickname");
            weekLucky.orderno = jsonObject2.getString("orderno");
            weekLucky.result = jsonObject2.getString("result");
            weekLucky.scoreget = jsonObject2.getString("scoreget");
            weekLucky.weeknumber = jsonObject2.getString("weeknumber");
            weekLucky.addtime = jsonObject2.getLong("addtime");
            weekLucky.weekno = jsonObject2.getString("weekno");

            banners.add(weekLucky);
        }
        //myrecord
        JSONArray myrecord = jsonObject1.getJSONArray("myrecord");
        // Same per-entry mapping as above, but these entries go to records instead of banners.
        len = myrecord.length();
        for (int i = 0; i < len; i++) {
            JSONObject jsonObject2 = myrecord.getJSONObject(i);

            WeekLucky weekLucky = new WeekLucky();
            weekLucky.id = jsonObject2.getString("id");
            weekLucky.userid = jsonObject2.getString("userid");
            weekLucky.nickname = jsonObject2.getString("nickname");
            weekLucky.orderno = jsonObject2.getString("orderno");
            weekLucky.result = jsonObject2.getString("result");
            weekLucky.scoreget = jsonObject2.getString("scoreget");
            weekLucky.weeknumber = jsonObject2.getString("weeknumber");
            weekLucky.addtime = jsonObject2.getLong("addtime");
            weekLucky.weekno = jsonObject2.getString("weekno");

            records.add(weekLucky);
        }
    }
}
