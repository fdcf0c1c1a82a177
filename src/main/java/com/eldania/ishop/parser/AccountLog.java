/*
 * Turns an account-statement response into fields. Page state comes from datas, the balance, score
 * and all totals from datas.userinfo, and one Record from each entry of datas.loglist. Every key
 * is required, so the first missing or mistyped one throws and may leave the object only partly
 * filled.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 账户明细
 */
public class AccountLog extends ParseObject {

   public List<Record> list;
   public boolean islast;
   public String lastupdate;

   public String balance;
   public String score;
   public String all;

   @Override
   public void parseJson(JSONObject jsonObject) throws Exception {
      JSONObject datas = jsonObject.getJSONObject("datas");
      // Only the integer 1 marks the last page; 0, 2 or any other value gives false.
      islast = (datas.getInt("islast") == 1);
      lastupdate = datas.getString("lastupdate");

      JSONObject userinfo = datas.getJSONObject("userinfo");
      balance = userinfo.getString("balance");
      score = userinfo.getString("score");
      all = userinfo.getString("all");

      // A new list replaces the old one, so parsing twice never appends to earlier records.
      list = new ArrayList<>();

      JSONArray loglist = datas.getJSONArray("loglist");
      for (int i = 0, size = loglist.length(); i < size; i++) {
         JSONObject item = loglist.getJSONObject(i);
         list.add(new Record(item));
      }
   }

   /**
    * Each Record is an inner class that keeps a reference to its AccountLog. All nine keys are
    * required, and addtime is read as a long.
    */
   public class Record {
      public String id;
      public int type;
      public String oldprice;
      public String price;
      public String balance;
      public String remark;
      public String icon;
      public long addtime;
      public String typename;

      public Record(JSONObject jsonObject) throws Exception {
         id = jsonObject.getString("id");
         type = jsonObject.getInt("type");
         oldprice = jsonObject.getString("oldprice");
         price = jsonObject.getString("price");
         balance = jsonObject.getString("balance");
         remark = jsonObject.getString("remark");
         icon = jsonObject.getString("icon");
         addtime = jsonObject.getLong("addtime");
         typename = jsonObject.getString("typename");
      }
   }

}
