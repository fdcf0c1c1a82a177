/*
 * Holds the favorite and cashback state of one item and task: goodsid and taskid come from the
 * constructor, and the flags come from datas.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * 商品收藏与返现状态的解析类
 */

public class PostExtras extends ParseObject {
    public String goodsid;
    public String taskid;
    public boolean favorite;
    public boolean havepost;
    public float postPrice;

    public PostExtras(final String goodsid, final String taskid) {
        this.goodsid = goodsid;
        this.taskid = taskid;
    }

    @Override
    public void parseJson(final JSONObject json) throws Exception {
        JSONObject jObj = json.getJSONObject("datas");
        // 是否已被收藏
        int isfaved = jObj.getInt("isfaved");
        favorite = (isfaved == 1);
        // 是否已返现
        int ispost = jObj.getInt("ispost");
        havepost = (ispost == 1);
        //　如果已返现，返回返现价
        if (havepost) {
            // postprice is read, and required, only when ispost is 1; otherwise postPrice keeps
            // its earlier value, 0 on a new instance.
            postPrice = (float) jObj.getDouble("postprice");
        }
    }
}
