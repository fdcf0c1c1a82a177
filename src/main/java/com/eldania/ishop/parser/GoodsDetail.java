/*
 * Parses a product detail response. Core product fields come from datas.goods; the share text and
 * the image and banner lists come from datas; ad banners, red-packet state and one comment come
 * from the ads, redbag and comments objects. Keys read with get* throw when absent, but the ads
 * and redbag values use opt* defaults, so only those values tolerate missing entries.
 */
package com.eldania.ishop.parser;

import android.text.TextUtils;

import com.eldania.ishop.network.ParseObject;
import com.eldania.ishop.object.CloudImage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商品详情
 */
public class GoodsDetail extends ParseObject {

    public String taskid;

    public String id;
    public String catid;
    public String title;
    public float saleprice;
    public float marketprice;
    public String score;
    public int stocks;
    public int givescore;
    public int givevipscore;
    public String source;
    public String indeximage;
    public String scoreimage;
    public String content;
    public String dealcount;
    public int percent;
    public boolean canbuy;
    public String commentime;
    public boolean ispost;

    public List<CloudImage> imagelist;
    public List<CloudImage> bannerlist;

    public String sharetitle;
    public String shareUrl;

    public String vipbanner;
    public String usrbanner;
    public List<String> favusr;
    public Comments comments;

    public int redStatus;
    public String redToken;

    @Override
    public void parseJson(JSONObject jsonObject) throws Exception {
        JSONObject datas = jsonObject.getJSONObject("datas");
        // taskid is optional and stays null when absent.
        if (datas.has("taskid")) {
            taskid = datas.getString("taskid");
        }

        JSONObject goods = datas.getJSONObject("goods");

        id = goods.getString("id");
        catid = goods.getString("catid");
        title = goods.getString("title");
        // Prices arrive as numbers and are narrowed from double to float.
        saleprice = (float) goods.getDouble("saleprice");
        marketprice = (float) goods.getDouble("marketprice");
        score = goods.getString("score");
        stocks = goods.getInt("stocks");
        givescore = goods.getInt("givescore");
        givevipscore = goods.getInt("givevipscore");
        source = goods.getString("source");
        indeximage = goods.getString("indeximage");
        scoreimage = goods.getString("scoreimage");
        content = goods.getString("content");
        dealcount = goods.getString("dealcount");
        // percent is read as a double and truncated toward zero, so 87.9 becomes 87.
        percent = (int) goods.getDouble("percent");
        canbuy = goods.getInt("canbuy") == 1;
        commentime = goods.getString("commentime");
        ispost = goods.getInt("ispost") == 1;

        sharetitle = datas.getString("sharetitle");
        shareUrl = datas.getString("shareUrl");

        // Both lists are rebuilt on each call, so a second parse replaces them instead of
        // appending.
        imagelist = new ArrayList<>();
        bannerlist = new ArrayList<>();

        JSONArray images = datas.getJSONArray("images");
        // Each entry needs url, width and height; one bad entry throws and stops the whole parse.
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            String url = image.getString("url");
            int width = image.getInt("width");
            int height = image.getInt("height");
            imagelist.add(new CloudImage(url, width, height));
        }

        JSONArray banners = datas.getJSONArray("banners");
        for (int i = 0; i < banners.length(); i++) {
            JSONObject banner = banners.getJSONObject(i);
            String url = banner.getString("url");
            int width = banner.getInt("width");
            int height = banner.getInt("height");
            bannerlist.add(new CloudImage(url, width, height));
        }

        JSONObject ads = datas.getJSONObject("ads");
        // optString gives an empty string when a banner key is missing, but the ads object itself
        // is required.
        vipbanner = ads.optString("vipbanner");
        usrbanner = ads.optString("usrbanner");

        JSONObject redbag = datas.getJSONObject("redbag");
        // A missing status becomes 0 and a missing token becomes an empty string.
        redStatus = redbag.optInt("status");
        redToken = redbag.optString("token");

        JSONObject cs = datas.getJSONObject("comments");
        String job = getString(cs, "job");
        // These locals shadow the title and content fields, so the goods values stored above stay
        // untouched.
        String title = getString(cs, "title");
        String photo = getString(cs, "photo");
        String usernick = getString(cs, "usernick");
        String content = getString(cs, "content");
        // comments stays null unless content is non-empty, so callers must check it for null.
        if (!TextUtils.isEmpty(content)) {
            comments = new Comments(job, title, photo, usernick, content);
        }

        favusr = new ArrayList<>();
        // favusr is read from goods, not from datas, and each element is taken as a string.
        JSONArray favusrs = goods.getJSONArray("favusr");
        for (int i = 0, size = favusrs.length(); i < size; i++) {
            favusr.add(favusrs.getString(i));
        }
    }

    /**
     * Immutable holder for the one comment read from datas.comments.
     */
    public static class Comments {

        public final String job;
        public final String title;
        public final String photo;
        public final String usernick;
        public final String content;

        public Comments(String job, String title, String photo, String usernick, String content) {
            this.job = job;
            this.title = title;
            this.photo = photo;
            this.usernick = usernick;
            this.content = content;
        }
    }
}
