/*
 * Reads the invitation link from datas.link; a missing datas or link throws and leaves link null.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * 邀请链接
 */
public class InviteParser extends ParseObject {

   public String link;

   @Override
   public void parseJson(JSONObject jsonObject) throws Exception {
      JSONObject datas = jsonObject.getJSONObject("datas");
      link = datas.getString("link");
   }
}
