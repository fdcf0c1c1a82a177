/*
 * Reads payment parameters for resuming a payment. datas.paytype decides the shape of
 * datas.payparam: for alipay it is one string stored in alipay; otherwise it is an object with the
 * same twelve keys as BuyVipResult.WechatPay, copied into matching fields. The fields of the
 * branch not taken stay null.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * 继续支付
 */
public class ContinuePay extends ParseObject {

   public String paytype;
   public String alipay;

   public String appid;
   public String device_info;
   public String mch_id;
   public String nonce_str;
   public String prepay_id;
   public String result_code;
   public String return_code;
   public String return_msg;
   public String sign;
   public String trade_type;
   public String packageValue;
   public String timeStamp;

   @Override
   public void parseJson(JSONObject jsonObject) throws Exception {
      JSONObject datas = jsonObject.getJSONObject("datas");
      paytype = datas.getString("paytype");
      // The comparison is exact and case-sensitive, so any other paytype, including an unknown
      // one, takes the object branch.
      if (paytype.equals("alipay")) {
         alipay = datas.getString("payparam");
      }
      else {
         // On this branch payparam must be an object with all twelve keys present, or parsing
         // throws.
         JSONObject param = datas.getJSONObject("payparam");
         appid = param.getString("appid");
         device_info = param.getString("device_info");
         mch_id = param.getString("mch_id");
         nonce_str = param.getString("nonce_str");
         prepay_id = param.getString("prepay_id");
         result_code = param.getString("result_code");
         return_code = param.getString("return_code");
         return_msg = param.getString("return_msg");
         sign = param.getString("sign");
         trade_type = param.getString("trade_type");
         packageValue = param.getString("packageValue");
         timeStamp = param.getString("timeStamp");
      }
   }
}
