/*
 * Reads one invited user from the first element of the datas array and ignores any further
 * elements. An empty or missing array throws before any field is set.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * 邀请的用户
 */
public class InviteUser extends ParseObject {

   public String id;
   public String photo;
   public String nickname;
   public String friends;
   public String scoreget;

   @Override
   public void parseJson(JSONObject jsonObject) throws Exception {
      JSONObject user = jsonObject.getJSONArray("datas").getJSONObject(0);
      id = user.getString("id");
      photo = user.getString("photo");
      nickname = user.getString("nickname");
      friends = user.getString("friends");
      scoreget = user.getString("scoreget");
   }
}
