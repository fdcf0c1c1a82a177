/*
 * Parses the VIP configuration response: from "datas" it reads the agreement text, then four
 * arrays in order into banners, icons, VIP options and cards. Banners and icons become immutable
 * holders, while options and cards pass each array element to their own parseJson. Every list is
 * recreated on each parse, so a later call replaces earlier results. "argeement" and all four
 * arrays must be present, or the call throws partway with some lists already rebuilt.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipConfig extends ParseObject {

    public static class Banner {
        public final String id;
        public final String image;
        public final String href;

        public Banner(String id, String image, String href) {
            this.id = id;
            this.image = image;
            this.href = href;
        }
    }

    public static class Icon {

        //Descrip: 普通积分
        public final String title;
        //Descrip: ordinary.png
        public final String image;
        public final String href;

        public Icon(String title, String image, String href) {
            this.title = title;
            this.image = image;
            this.href = href;
        }
    }

    //Descrip: 协议
    public String argeement;
    /**
     * Null until parseJson runs, as are the other three lists.
     */
    public List<Banner> banners;
    public List<Icon> icons;
    public List<VipOption> options;
    public List<VipCardNo> cards;

    @Override
    public void parseJson(JSONObject jObject) throws Exception {
        JSONObject datas = jObject.getJSONObject("datas");
        argeement = datas.getString("argeement");

        JSONArray jArray = datas.getJSONArray("banner");
        int len = jArray.length();
        banners = new ArrayList<>();
        for (int i = 0; i < len; ++i) {
            JSONObject data = jArray.getJSONObject(i);
            // Banner fields use the inherited getString helper, whereas icons below use
            // JSONObject.getString, which throws JSONException when a key is missing.
            String id = getString(data, "id");
            String image = getString(data, "image");
            String href = getString(data, "href");
            Banner banner = new Banner(id, image, href);
            banners.add(banner);
        }

        icons = new ArrayList<>();
        jArray = datas.getJSONArray("icons");
        len = jArray.length();
        for (int i = 0; i < len; ++i) {
            JSONObject data = jArray.getJSONObject(i);
            String title = data.getString("title");
            String image = data.getString("image");
            String href = data.getString("href");
            icons.add(new Icon(title, image, href));
        }

        options = new ArrayList<>();
        jArray = datas.getJSONArray("viptype");
        len = jArray.length();
        for (int i = 0; i < len; ++i) {
            JSONObject data = jArray.getJSONObject(i);
            // A fresh VipOption per element parses its own fields and its nested intro list.
            VipOption option = new VipOption();
            option.parseJson(data);
            options.add(option);
        }

        cards = new ArrayList<>();
        jArray = datas.getJSONArray("vipcard");
        len = jArray.length();
        for (int i = 0; i < len; ++i) {
            JSONObject data = jArray.getJSONObject(i);
            VipCardNo cardNo = new VipCardNo();
            cardNo.parseJson(data);
            cards.add(cardNo);
        }
    }
}
