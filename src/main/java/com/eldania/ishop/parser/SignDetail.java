/*
 * Parses the sign-in page: the user's prize times and day count, a background image URL, a log of
 * prize messages and the user's own prize records. Messages keep the order of "prizelog". Records
 * from "myprizelist" are sorted by their day string after parsing. Both lists are created at the
 * start of each call, so a repeat parse replaces them.
 */
package com.eldania.ishop.parser;

import android.support.annotation.NonNull;

import com.eldania.ishop.network.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignDetail extends ParseObject {

    public int prizetime;
    public int prizedays;
    public String bigImage;

    public static class Message {
        public String id;
        public String userid;
        public String photo;
        public String usernick;
        public long addtime;
        public String remark;

        public String rank;
        public String orderrank;
    }

    /**
     * Ordering compares daystr as plain strings, so it is lexicographic: "10" sorts before "9".
     * Day strings must use a fixed-width format with the largest unit first for this order to
     * match calendar order.
     */
    public static class Record implements Comparable<Record>{
        public String rank;
        public String prizeimage;
        public String daystr;

        @Override
        public int compareTo(@NonNull Record another) {
            return daystr.compareTo(another.daystr);
        }
    }
    public List<Message> messages;
    public List<Record> records;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        messages = new ArrayList<>();
        records = new ArrayList<>();
        JSONObject datas = json.getJSONObject("datas");
        JSONObject userinfo = datas.getJSONObject("userinfo");
        // The JSON key is "prizetimes" while the field is prizetime. Both ints throw if their key
        // is missing or not numeric.
        prizetime = userinfo.getInt("prizetimes");
        prizedays = userinfo.getInt("days");

        JSONObject config = datas.getJSONObject("config");
        JSONObject bgimage = config.getJSONObject("bgimage");
        bigImage = bgimage.getString("url");

        JSONArray mesArray = datas.getJSONArray("prizelog");
        int length = mesArray.length();
        for(int i = 0; i < length; ++ i) {
            JSONObject jsonObject = mesArray.getJSONObject(i);
            Message message = new Message();
            message.id = jsonObject.getString("id");
            message.userid = jsonObject.getString("userid");
            message.photo = jsonObject.getString("photo");
            message.usernick = jsonObject.getString("usernick");
            // addtime is read as a long, so a numeric timestamp is expected; a non-numeric string
            // makes getLong throw.
            message.addtime = jsonObject.getLong("addtime");
            message.remark = jsonObject.getString("remark");
            message.rank = jsonObject.getString("rank");
            message.orderrank = jsonObject.getString("orderrank");
            messages.add(message);
        }

        JSONArray reArray = datas.getJSONArray("myprizelist");
        length = reArray.length();
        for(int i = 0; i < length; ++ i) {
            JSONObject jsonObject = reArray.getJSONObject(i);
            Record record = new Record();
            record.rank = jsonObject.getString("rank");
            record.prizeimage = jsonObject.getString("prizeimage");
            record.daystr = jsonObject.getString("daystr");
            records.add(record);
        }
        // Sorting relies on Record.compareTo, which reads daystr. Every record has one, because
        // getString throws for a missing key.
        Collections.sort(records);
    }
}
