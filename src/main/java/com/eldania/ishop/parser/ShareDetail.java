/*
 * Parses a discovery entry from datas.foundinfo into flat fields, splitting the cover image object
 * into its url and pixel size and turning the banners array into a list of CloudImage in array
 * order.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;
import com.eldania.ishop.object.CloudImage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareDetail extends ParseObject {
    public String id;   //发现id
    public String cateid;    //    分类ID
    public String catename; //    分类名称
    public String title; //    标题
    public String content;   //   内容
    public String indeximage;   //   发现首页图片
    public String readtimes;   //   阅读次数
    public String liketimes; //    点赞次数
    public String addtime;   //   发现时间
    public List<CloudImage> banners;    // 内容图片
    public int img_width;     //图片宽
    public int imgHeight;   //图片高

    @Override
    public void parseJson(JSONObject json) throws Exception {
        JSONObject datas = json.getJSONObject("datas");
        JSONObject foundinfo = datas.getJSONObject("foundinfo");    //发现内容
        id = foundinfo.getString("id");
        // The JSON keys are catid and catname, stored in cateid and catename.
        cateid = foundinfo.getString("catid");
        catename = foundinfo.getString("catname");
        title = foundinfo.getString("title");
        content = foundinfo.getString("content");
        // indeximage is an object, not a URL string; its url, width and height go to three
        // separate fields.
        JSONObject image = foundinfo.getJSONObject("indeximage");
        indeximage = image.getString("url");
        img_width = image.getInt("width");
        imgHeight = image.getInt("height");
        readtimes = foundinfo.getString("readtimes");
        liketimes = foundinfo.getString("liketimes");
        addtime = foundinfo.getString("addtime");
        // A new list on each parse, so calling parseJson again replaces rather than appends
        // banners; an empty array gives an empty list.
        banners = new ArrayList<>();
        JSONArray bannerArr = foundinfo.getJSONArray("banners");    // 发现图片
        // Any entry missing url, width or height throws and stops the parse with the list partly
        // filled.
        for (int i = 0, size = bannerArr.length(); i < size; i++) {
            JSONObject banner = bannerArr.getJSONObject(i);
            String url = banner.getString("url");
            int width = banner.getInt("width");
            int height = banner.getInt("height");
            banners.add(new CloudImage(url, width, height));
        }
    }
}
