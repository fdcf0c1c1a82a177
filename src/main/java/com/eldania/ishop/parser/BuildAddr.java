/*
 * Reads the id of a newly created address from datas.addrid; a missing datas or addrid throws and
 * leaves addrid unset.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * 创建地址
 */
public class BuildAddr extends ParseObject {

   public String addrid;

   @Override
   public void parseJson(JSONObject jsonObject) throws Exception {
      JSONObject datas = jsonObject.getJSONObject("datas");
      addrid = datas.getString("addrid");
   }
}
