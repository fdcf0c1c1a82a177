/*
 * Reads the reply to a claimed red packet into five strings; price is kept as the text sent, and
 * any missing key throws.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * 领取红包的回复
 */
public class GetRedBag extends ParseObject {

   public String price;
   public String title;
   public String vipremark;
   public String remark;
   public String button;

   @Override
   public void parseJson(JSONObject jsonObject) throws Exception {
      JSONObject datas = jsonObject.getJSONObject("datas");
      // All fields come from the nested redbag object, not from datas itself.
      JSONObject redbag = datas.getJSONObject("redbag");

      price = redbag.getString("price");
      title = redbag.getString("title");
      vipremark = redbag.getString("vipremark");
      remark = redbag.getString("remark");
      button = redbag.getString("button");
   }
}
