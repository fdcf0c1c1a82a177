/*
 * Parses one summary entry of a discovery feed from a flat object rather than a datas wrapper, and
 * every key is required.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * 发现简图
 */
public class FoundBrief extends ParseObject {

   public String id;
   public String title;
   public String indeximage;
   public int img_width;
   public int imgHeight;
   public String photo;
   public String nickname;
   public String readtimes;
   public String addtime;

   @Override
   public void parseJson(JSONObject jsonObject) throws Exception {
      id = jsonObject.getString("id");
      title = jsonObject.getString("title");

      // The nested indeximage object is flattened: only its url is kept as indeximage, and its
      // size goes into img_width and imgHeight.
      JSONObject image = jsonObject.getJSONObject("indeximage");
      indeximage = image.getString("url");
      img_width = image.getInt("width");
      imgHeight = image.getInt("height");

      photo = jsonObject.getString("photo");
      nickname = jsonObject.getString("nickname");
      readtimes = jsonObject.getString("readtimes");
      addtime = jsonObject.getString("addtime");
   }
}
