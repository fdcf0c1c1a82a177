/*
 * Turns a score-page response into a user profile plus four lists: notices, banners, dynamics, and
 * goods groups that each hold their own goods list. parseJson reads everything from the "datas"
 * object. It first fills the six profile strings from "userinfo", then builds each list in turn
 * from the arrays "notice", "banner", "dynamic" and "scoregoods". Every list gets a new ArrayList
 * on each call, so a second parse replaces earlier results rather than adding to them. Required
 * keys are read with get methods, so a missing key throws and leaves only the fields set before
 * it.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScoreDetail extends ParseObject {

    public String photo;
    public String tel;
    public String nickname;
    public String level;

    public String score;
    public String levelpic;

    public static class Notice{
        public String id;
        public String title;
        public String url;
    }

    public static class Banner{
        public String image;
        public String href;
    }

    public static class Dynamic{
        public String id;
        public String title;
    }

    public static class Goods{
        public String id;
        public String goodsid;

        public String title;
        public String score;
        public String scoreimage;
    }

    /**
     * One category from "scoregoods". img_width and imgHeight come from "catimage_width" and
     * "catimage_height" and must be JSON numbers, or getInt throws.
     */
    public static class Group{
        public String catid;
        public String catname;
        public String catimage;
        public int img_width;
        public int imgHeight;
        public List<Goods> goods;
    }

    public List<Notice> notices;
    public List<Banner> banners;
    public List<Dynamic> dynamics;
    public List<Group> groups;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        JSONObject datas = json.getJSONObject("datas");

        // Profile fields are read as strings, and org.json getString throws for a missing key, so
        // a response without, for example, "levelpic" fails the whole parse.
        JSONObject jsonObject = datas.getJSONObject("userinfo");
        nickname = jsonObject.getString("nickname");
        photo = jsonObject.getString("photo");
        tel = jsonObject.getString("tel");
        level = jsonObject.getString("level");
        score = jsonObject.getString("score");
        levelpic = jsonObject.getString("levelpic");

        // The same array variable and length are reused for each list below, so length must be
        // read again after each reassignment; otherwise a loop would run over the previous array's
        // bound.
        JSONArray array = datas.getJSONArray("notice");
        int length = array.length();
        notices = new ArrayList<>();
        for(int i = 0; i < length; ++ i) {
            JSONObject notice = array.getJSONObject(i);
            Notice v = new Notice();
            v.id = notice.getString("id");
            v.title = notice.getString("title");
            notices.add(v);
        }

        array = datas.getJSONArray("banner");
        length = array.length();
        banners = new ArrayList<>();
        for(int i = 0; i < length; ++ i) {
            JSONObject banner = array.getJSONObject(i);
            Banner v = new Banner();
            v.image = banner.getString("image");
            v.href = banner.getString("href");
            banners.add(v);
        }

        array = datas.getJSONArray("dynamic");
        length = array.length();
        dynamics = new ArrayList<>();
        for(int i = 0; i < length; ++ i) {
            JSONObject dynamic = array.getJSONObject(i);
            Dynamic v = new Dynamic();
            v.id = dynamic.getString("id");
            v.title = dynamic.getString("title");
            dynamics.add(v);
        }

        // Each category gets its own fresh goods list before its "goodslist" array is walked, so
        // goods never leak between categories. An empty "goodslist" gives a group with an empty
        // list, not null.
        array = datas.getJSONArray("scoregoods");
        length = array.length();
        groups = new ArrayList<>();
        for(int i = 0; i < length; ++ i) {
            JSONObject scoregoods = array.getJSONObject(i);
            Group g = new Group();
            g.catid = scoregoods.getString("catid");
            g.catname = scoregoods.getString("catname");
            g.catimage = scoregoods.getString("catimage");
            g.img_width = scoregoods.getInt("catimage_width");
            g.imgHeight = scoregoods.getInt("catimage_height");
            g.goods = new ArrayList<>();

            JSONArray goodslist = scoregoods.getJSONArray("goodslist");
            int count = goodslist.length();

            for(int t = 0; t < count; ++ t) {
                JSONObject goodslistJSONObject = goodslist.getJSONObject(t);
                Goods goods = new Goods();
                goods.id = goodslistJSONObject.getString("id");
                goods.goodsid = goodslistJSONObject.getString("goodsid");
                goods.title = goodslistJSONObject.getString("title");
                goods.score = goodslistJSONObject.getString("score");
                goods.scoreimage = goodslistJSONObject.getString("scoreimage");

                g.goods.add(goods);
            }

            groups.add(g);
        }

    }
}
