/*
 * Reads the outcome of a membership purchase: datas.success and, only when it is 0, the payment
 * data built from datas.wechatpay and datas.alipayparam. For any other success value, wechatPay
 * and alipayparam stay null.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * 购买会员返回结果
 */
public class BuyVipResult extends ParseObject {

   public int success;

   public WechatPay wechatPay;

   public String alipayparam;

   @Override
   public void parseJson(JSONObject jsonObject) throws Exception {
      JSONObject datas = jsonObject.getJSONObject("datas");
      success = datas.getInt("success");
      // When success is 0, both wechatpay and alipayparam are required, and a missing one throws.
      if (success == 0) {

         JSONObject wechat = datas.getJSONObject("wechatpay");
         wechatPay = new WechatPay(wechat);

         alipayparam = datas.getString("alipayparam");
      }
   }

   /**
    * A non-static inner class whose final fields are set once in a package-private constructor, so
    * only code in this package can create one.
    */
   public class WechatPay {

      public final String appid;
      public final String device_info;
      public final String mch_id;
      public final String nonce_str;
      public final String prepay_id;
      public final String result_code;
      public final String return_code;
      public final String return_msg;
      public final String sign;
      public final String trade_type;
      public final String packageValue;
      public final String timeStamp;

      /**
       * Every field is read through the inherited getString(JSONObject, String) helper instead of
       * the JSONObject accessors.
       */
      WechatPay(JSONObject jsonObject) throws Exception {
         appid = getString(jsonObject, "appid");
         device_info = getString(jsonObject, "device_info");
         mch_id = getString(jsonObject, "mch_id");
         nonce_str = getString(jsonObject, "nonce_str");
         prepay_id = getString(jsonObject, "prepay_id");
         result_code = getString(jsonObject, "result_code");
         return_code = getString(jsonObject, "return_code");
         return_msg = getString(jsonObject, "return_msg");
         sign = getString(jsonObject, "sign");
         trade_type = getString(jsonObject, "trade_type");
         packageValue = getString(jsonObject, "packageValue");
         timeStamp = getString(jsonObject, "timeStamp");
      }
   }
}
