/*
 * Parses the order submission page: user balance and score, the item being bought, a rate, and an
 * optional saved address, all under datas. colors is created once in the constructor and parseJson
 * only appends to it, so calling parseJson twice on one instance adds the colors again.
 */
package com.eldania.ishop.parser;

import android.text.TextUtils;

import com.eldania.ishop.network.ParseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 提交订单页的数据
 */
public class OrderIndex extends ParseObject {
    // datas.userinfo
    public float balance;
    public int usrscore;
    public String levelpic;
    // datas.goods
    public String goodsId;      //货号
    public String listimage;    //商品图片
    public String title;        //标题
    public int stocks;          //剩余数量
    public float saleprice;     //价格
    public String source;       //来源
    public String sourcelogo;   //来源logo
    public int scorepay;        //可积分兑换抵消价格
    public float transfee;      //运费
    public boolean isvirtual;   //是否为虚拟商品
    /**
     * Holds only non-empty entries, and stays empty when goods has no colors array.
     */
    public List<String> colors; //商品的颜色/款式
    // datas.rates
    public float rates;
    // datas.addr
    public UsrAddress address;

    public OrderIndex() {
        colors = new ArrayList<String>();
    }

    @Override
    public void parseJson(JSONObject json) throws Exception {
        JSONObject datas = json.getJSONObject("datas");
        // user info
        JSONObject userinfo = datas.getJSONObject("userinfo");
        balance = (float)userinfo.getDouble("balance");
        usrscore = userinfo.getInt("score");
        levelpic = userinfo.getString("levelpic");
        // goods info
        JSONObject goods = datas.getJSONObject("goods");
        goodsId = goods.getString("id");
        listimage = goods.getString("listimage");
        title = goods.getString("title");
        stocks = goods.getInt("stocks");
        saleprice = (float)goods.getDouble("saleprice");
        source = goods.getString("source");
        sourcelogo = goods.getString("sourcelogo");
        scorepay = goods.getInt("scorepay");
        transfee = (float)goods.getDouble("transfee");
        isvirtual = (goods.optInt("isvirtual") == 1);
        // optJSONArray returns null when colors is missing or not an array; len is then 0 and the
        // loop is skipped.
        JSONArray jColors = goods.optJSONArray("colors");
        int len = jColors != null ? jColors.length() : 0;
        for (int i = 0; i < len; i++) {
            String val = jColors.getString(i);
            // TextUtils.isEmpty drops null and empty entries, so ["red", "", "blue"] yields two
            // colors.
            if (!TextUtils.isEmpty(val)) {
                colors.add(val);
            }
        }

        // rates
        rates = (float)datas.getDouble("rates");
        
        // address
        if (datas.has("addr")) {
            // Runs only when datas has an addr key; otherwise address keeps its earlier value,
            // null on a fresh instance. Each of the five address keys is read with getString and
            // must be present.
            JSONObject jsonAddr = datas.getJSONObject("addr");
            address = new UsrAddress();
            address.id = jsonAddr.getString("id");
            address.username = jsonAddr.getString("username");
            address.province = jsonAddr.getString("province");
            address.addr = jsonAddr.getString("addr");
            address.tel = jsonAddr.getString("tel");
        }
    }
}
