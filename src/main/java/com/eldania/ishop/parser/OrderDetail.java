/*
 * Parses an order detail response: datas.orderinfo becomes the public fields and datas.buttons
 * becomes a ButtonSet held in config. The buttons block is parsed first, so if it fails, no order
 * field is assigned. Prices, fees and discount are read with getDouble and narrowed to float, so
 * each of those keys must be present and numeric.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * 订单详情
 */

public class OrderDetail extends ParseObject {
    public String id;
    public String orderid;
    public String orderno;
    public String taskstatus;
    public String taskisget;
    public String taskpostuser;
    public String taskneeduser;
    public float taskprice;
    public String taskno; 
    public String goodsid;
    public String source;
    public String sourcelogo;
    public String count;
    public String image;
    public String title;
    public String status;
    public float marketprice;
    public String transcompany;
    public String transid;
    public long transtime;
    public float transfee;
    public long addtime;
    public long lasturge;
    public String username;
    public String tel;
    public String province;
    public String addr;
    public boolean ispay;
    public String paytype;
    public String isreback;
    public String rebackmoney;
    public String rebacktime;
    public String wechatparam;
    public String alipayparam;
    public String goodsColor;
    public String statusimg;
    public String statuscode;
    public String score;
    public String finallyPay;
    public float discount;
    public String unpayedprice;
    public float goodsprice;
    /**
     * Built from datas.buttons through the ButtonSet constructor that takes a JSONObject.
     */
    public ButtonSet config;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        JSONObject jsonDatas = json.getJSONObject("datas");
        JSONObject jOrderInfo = jsonDatas.getJSONObject("orderinfo");
        JSONObject jButtons = jsonDatas.getJSONObject("buttons");
        config = new ButtonSet(jButtons);

        id = getString(jOrderInfo, "id");
        orderid = getString(jOrderInfo, "orderid");
        orderno = getString(jOrderInfo, "orderno");
        taskstatus = getString(jOrderInfo, "taskstatus");
        taskisget = getString(jOrderInfo, "taskisget");
        taskpostuser = getString(jOrderInfo, "taskpostuser");
        taskneeduser = getString(jOrderInfo, "taskneeduser");
        // The cast narrows the double to float, so a value such as 19.9 is kept as the nearest
        // float, not exactly.
        taskprice = (float)jOrderInfo.getDouble("taskprice");
        taskno = getString(jOrderInfo, "taskno");
        goodsid = getString(jOrderInfo, "goodsid");
        source = getString(jOrderInfo, "source");
        sourcelogo = getString(jOrderInfo, "sourcelogo");
        count = getString(jOrderInfo, "count");
        image = getString(jOrderInfo, "image");
        title = getString(jOrderInfo, "title");
        status = getString(jOrderInfo, "status");
        marketprice = (float)jOrderInfo.getDouble("marketprice");
        transcompany = getString(jOrderInfo, "transcompany");
        transid = getString(jOrderInfo, "transid");
        // transtime, addtime and lasturge go through the inherited getLong helper, while the money
        // fields use getDouble directly.
        transtime = getLong(jOrderInfo, "transtime");
        transfee = (float)jOrderInfo.getDouble("transfee");
        addtime = getLong(jOrderInfo, "addtime");
        lasturge = getLong(jOrderInfo, "lasturge");
        username = getString(jOrderInfo, "username");
        tel = getString(jOrderInfo, "tel");
        province = getString(jOrderInfo, "province");
        addr = getString(jOrderInfo, "addr");
        // Only the string "1" marks the order as paid; any other text, such as "0" or "2", gives
        // false.
        ispay = getString(jOrderInfo, "ispay").equals("1");
        paytype = getString(jOrderInfo, "paytype");
        isreback = getString(jOrderInfo, "isreback");
        rebackmoney = getString(jOrderInfo, "rebackmoney");
        rebacktime = getString(jOrderInfo, "rebacktime");
        wechatparam = getString(jOrderInfo, "wechatparam");
        alipayparam = getString(jOrderInfo, "alipayparam");
        // The JSON key is color, but the value is stored in goodsColor.
        goodsColor = getString(jOrderInfo, "color");
        statusimg = getString(jOrderInfo, "statusimg");
        statuscode = getString(jOrderInfo, "statuscode");
        score = getString(jOrderInfo, "score");
        finallyPay = getString(jOrderInfo, "finallyPay");
        // discount and goodsprice are held as floats, while finallyPay and unpayedprice stay as
        // the strings getString returns.
        discount = (float)jOrderInfo.getDouble("discount");
        unpayedprice = getString(jOrderInfo, "unpayedprice");
        goodsprice = (float)jOrderInfo.getDouble("goodsprice");
    }

}
