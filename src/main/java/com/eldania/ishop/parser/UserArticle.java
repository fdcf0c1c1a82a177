/*
 * Reads one article from the "foundinfo" object inside "datas": identifiers and category, text
 * content, a cover image with its size, read and like counts, and a list of banner images. Each
 * banner object becomes a CloudImage built from its url, width and height.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;
import com.eldania.ishop.object.CloudImage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserArticle extends ParseObject {

    public String id;
    public String catename;
    public String title;
    public String content;
    public String indeximage;

    public String cateid;

    public int img_width;
    public int imgHeight;

    public String readtimes;
    public String liketimes;
    public String addtime;

    public List<CloudImage> banners;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        JSONObject datas = json.getJSONObject("datas");
        JSONObject foundinfo = datas.getJSONObject("foundinfo");
        id = foundinfo.getString("id");
        // The JSON keys "catid" and "catname" fill the fields named cateid and catename.
        cateid = foundinfo.getString("catid");
        catename = foundinfo.getString("catname");
        title = foundinfo.getString("title");
        content = foundinfo.getString("content");

        JSONObject indeximage = foundinfo.getJSONObject("indeximage");
        // The local JSONObject has the same name as the field, so the URL has to be written to the
        // field through this.
        this.indeximage = indeximage.getString("url");
        img_width = indeximage.getInt("width");
        imgHeight = indeximage.getInt("height");

        readtimes = foundinfo.getString("readtimes");
        liketimes = foundinfo.getString("liketimes");
        addtime = foundinfo.getString("addtime");

        // banners is recreated on each call, and an empty "banners" array leaves it empty, not
        // null.
        banners = new ArrayList<>();
        JSONArray baner = foundinfo.getJSONArray("banners");
        int length = baner.length();
        for(int i = 0; i < length; ++ i) {
            JSONObject imgJSONObject = baner.getJSONObject(i);
            String image = imgJSONObject.getString("url");
            int width = imgJSONObject.getInt("width");
            int height = imgJSONObject.getInt("height");

            banners.add(new CloudImage(image, width, height));
        }
    }
}
