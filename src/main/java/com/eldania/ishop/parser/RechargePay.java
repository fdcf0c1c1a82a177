/*
 * Parses the payment data returned after a phone top-up order is placed, with the same layout and
 * rules as the order submission reply: ids and price required, alipay optional, and WeChat Pay
 * fields only when datas has a wechatpay object.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * 手机充值后获取付款的结果
 */
public class RechargePay extends ParseObject {
    /**
     * 该订单的id
     */
    public String id;
    /**
     * 该订单的编号
     */
    public String orderid;// 订单id
    /**
     * 订单实际所付金额
     */
    public float price;

    /**
     * 支付宝相关
     */
    public String alipay; //用于直接调起支付宝客户端

    /**
     * 用户使用微信支付时，返回的数据
     */
    public String appid;
    public String device_info;
    public String mch_id;// 商户号
    public String nonce_str;
    public String prepay_id;
    public String packageValue;
    public String timeStamp;
    public String result_code;
    public String return_code;
    public String return_msg;
    public String sign;
    public String trade_type;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        JSONObject jsonDatas = json.getJSONObject("datas");
        id = jsonDatas.getString("id");
        orderid = jsonDatas.getString("orderid");
        // price is narrowed from double to float, so an amount like 0.1 is stored as the nearest
        // float.
        price = (float)jsonDatas.getDouble("price");
        // A missing alipay key gives an empty string.
        alipay = jsonDatas.optString("alipay");

        // wechat
        if (jsonDatas.has("wechatpay")) {
            // Entered only when wechatpay exists; otherwise every WeChat field stays null on a new
            // instance. Inside, each key is required, so one missing key stops the parse with the
            // fields before it already set.
            JSONObject jsonWechat = jsonDatas.getJSONObject("wechatpay");
            appid = jsonWechat.getString("appid");
            device_info = jsonWechat.getString("device_info");
            mch_id = jsonWechat.getString("mch_id");
            nonce_str = jsonWechat.getString("nonce_str");
            prepay_id = jsonWechat.getString("prepay_id");
            packageValue = jsonWechat.getString("packageValue");
            timeStamp = jsonWechat.getString("timeStamp");
            result_code = jsonWechat.getString("result_code");
            return_code = jsonWechat.getString("return_code");
            result_code = jsonWechat.getString("result_code");
            return_msg = jsonWechat.getString("return_msg");
            result_code = jsonWechat.getString("result_code");
            sign = jsonWechat.getString("sign");
            trade_type = jsonWechat.getString("trade_type");
        }
    }
}
