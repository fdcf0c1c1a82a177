/*
 * Describes one goods category read from a flat object with four required keys, and also supplies
 * a placeholder category.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * 商品类型的信息
 */
public class GoodsClass extends ParseObject {

   public String id;
   public String catname;
   public String sort;
   public String icon;

   public boolean isTypeNull() {
      return id.equals("NONE");
   }

   /**
    * The placeholder has id NONE, catname 全部 and sort 0, while icon stays null. isTypeNull
    * recognizes it by comparing id with NONE.
    */
   public static GoodsClass typeNull() {
      GoodsClass typeNull = new GoodsClass();
      typeNull.id = "NONE";
      typeNull.catname = "全部";
      typeNull.sort = "0";
      return typeNull;
   }

   @Override
   public void parseJson(JSONObject jsonObject) throws Exception {
      id = jsonObject.getString("id");
      catname = jsonObject.getString("catname");
      sort = jsonObject.getString("sort");
      icon = jsonObject.getString("icon");
   }
}
