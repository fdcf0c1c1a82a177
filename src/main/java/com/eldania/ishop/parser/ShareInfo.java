/*
 * Parses one discovery post with its author details, images and comments. Post fields come from
 * datas.foundinfo, images from foundinfo.banners as BannerImage entries, and comments from
 * datas.commentlist.list, each handed to UsrComment.parseJson. Both lists are replaced with new
 * ones at the start of every parse.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;
import com.eldania.ishop.object.BannerImage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareInfo extends ParseObject {
    public String id;   //    发现id
    public String nickname; //    用户昵称
    public String photo; //    用户头像
    public String level; //    用户等级
    public String title; //    发现标题
    public String content;   //    发现内容
    public String addtime;   //    发现时间
    public String readtimes; //    阅读次数
    public int liketimes; //    点赞次数
    public int commenttimes; //    评论次数
    public String levelpic; //    等级图片
    public boolean isthumb;  //    是否点赞
    public List<BannerImage> banners;    // 多图描述
    public List<UsrComment> comments;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        // Created before any reading, so if a later key is missing the lists exist but hold only
        // what was parsed so far.
        banners = new ArrayList<>();
        comments = new ArrayList<>();
        JSONObject datas = json.getJSONObject("datas");
        JSONObject foundinfo = datas.getJSONObject("foundinfo");    //发现内容
        id = foundinfo.getString("id");
        nickname = foundinfo.getString("nickname");    //    用户昵称
        photo = foundinfo.getString("photo");       //    用户头像
        level = foundinfo.getString("level");    //    用户等级
        title = foundinfo.getString("title");    //    发现标题
        content = foundinfo.getString("content");  //    发现内容
        addtime = foundinfo.getString("addtime");   //    发现时间
        readtimes = foundinfo.getString("readtimes");   //    阅读次数
        // Unlike readtimes, the like and comment counts are read as ints, so non-numeric values
        // throw.
        liketimes = foundinfo.getInt("liketimes");  //    点赞次数
        commenttimes = foundinfo.getInt("commenttimes");    //    评论次数
        levelpic = foundinfo.getString("levelpic");   //    等级图片
        // Only 1 counts as liked; 0 or any other number gives false.
        isthumb = foundinfo.getInt("isthumb") == 1; //    是否点赞
        JSONArray bannerArr = foundinfo.getJSONArray("banners");    // 发现图片
        for (int i = 0, size = bannerArr.length(); i < size; i++) {
            JSONObject foundThumb = bannerArr.getJSONObject(i);
            BannerImage item = new BannerImage();
            item.url = foundThumb.getString("url");
            item.width = foundThumb.getInt("width");
            item.height = foundThumb.getInt("height");
            banners.add(item);
        }
        // Comments sit beside foundinfo under datas, not inside it; an empty list array yields no
        // comments.
        JSONObject commentlist = datas.getJSONObject("commentlist");
        JSONArray comments_json = commentlist.getJSONArray("list");
        for (int i = 0, size = comments_json.length(); i < size; i++) {
            JSONObject usrcomment = comments_json.getJSONObject(i);
            UsrComment comment = new UsrComment();
            comment.parseJson(usrcomment);
            comments.add(comment);
        }
    }
}
