/*
 * Builds one shared post from datas.foundinfo and its banner images, plus the comments in
 * datas.commentlist.list. Both lists are created before any key is read, so they are never null
 * after a call, even one that throws. Each banner is copied field by field into a BannerImage,
 * while each comment object is handed to UsrComment.parseJson.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;
import com.eldania.ishop.object.BannerImage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户分享内容
 */
public class ArticleData extends ParseObject {

   public String id;
   public String nickname;
   public String photo;
   public String level;
   public List<BannerImage> banners;
   public String title;
   public String content;
   public String addtime;
   public String readtimes;
   public int liketimes;
   public int commenttimes;
   public String levelpic;
   public boolean isthumb;

   public List<UsrComment> comments;

   @Override
   public void parseJson(JSONObject jsonObject) throws Exception {
      banners = new ArrayList<>();
      comments = new ArrayList<>();

      JSONObject datas = jsonObject.getJSONObject("datas");

      final JSONObject foundInfo = datas.getJSONObject("foundinfo");

      id = foundInfo.getString("id");
      nickname = foundInfo.getString("nickname");
      photo = foundInfo.getString("photo");
      level = foundInfo.getString("level");
      title = foundInfo.getString("title");
      content = foundInfo.getString("content");
      addtime = foundInfo.getString("addtime");
      readtimes = foundInfo.getString("readtimes");
      liketimes = foundInfo.getInt("liketimes");
      commenttimes = foundInfo.getInt("commenttimes");
      levelpic = foundInfo.getString("levelpic");
      // isthumb is true only when the integer is exactly 1.
      isthumb = foundInfo.getInt("isthumb") == 1;

      // Banners sit inside foundinfo, whereas the comments come from a separate commentlist object
      // under datas.
      JSONArray images = foundInfo.getJSONArray("banners");
      for (int i = 0, size = images.length(); i < size; i++) {
         JSONObject image = images.getJSONObject(i);

         BannerImage data = new BannerImage();
         data.url = image.getString("url");
         data.width = image.getInt("width");
         data.height = image.getInt("height");

         banners.add(data);
      }

      JSONArray commentList = datas.getJSONObject("commentlist").getJSONArray("list");
      for (int i = 0, size = commentList.length(); i < size; i++) {
         JSONObject comment = commentList.getJSONObject(i);
         UsrComment data = new UsrComment();
         // An exception from one comment stops the loop and propagates, and the comments added
         // before it stay in the list.
         data.parseJson(comment);

         comments.add(data);
      }
   }
}
