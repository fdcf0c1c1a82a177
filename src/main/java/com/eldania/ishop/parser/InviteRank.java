/*
 * Parses one entry of the invitation ranking from a flat object. All six keys are required,
 * friends and scoreget are kept as strings, and only rank is read as an integer.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * 邀请积分排行
 */
public class InviteRank extends ParseObject {

   public String id;
   public String photo;
   public String nickname;
   public String friends;
   public String scoreget;
   public int rank;

   @Override
   public void parseJson(JSONObject jsonObject) throws Exception {
      id = jsonObject.getString("id");
      photo = jsonObject.getString("photo");
      nickname = jsonObject.getString("nickname");
      friends = jsonObject.getString("friends");
      scoreget = jsonObject.getString("scoreget");
      rank = jsonObject.getInt("rank");
   }
}
