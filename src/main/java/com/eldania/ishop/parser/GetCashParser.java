/*
 * Reads withdrawal settings (cash rate, tip text and cashcount) from datas and the account details
 * from datas.userinfo. cashrate and balance are read as doubles and narrowed to float, so extra
 * precision is rounded away. Every key is required.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * 提现
 */
public class GetCashParser extends ParseObject {

   public float cashrate;
   public String tip;
   public String cashcount;

   public String username;
   public String accountype;
   public String accountno;
   public float balance;

   @Override
   public void parseJson(JSONObject jsonObject) throws Exception {
      JSONObject datas = jsonObject.getJSONObject("datas");
      cashrate = (float) datas.getDouble("cashrate");
      tip = datas.getString("tip");
      cashcount = datas.getString("cashcount");

      JSONObject userInfo = datas.getJSONObject("userinfo");
      username = userInfo.getString("username");
      accountype = userInfo.getString("accountype");
      accountno = userInfo.getString("accountno");
      balance = (float) userInfo.getDouble("balance");
   }
}
