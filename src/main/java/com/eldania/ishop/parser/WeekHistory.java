/*
 * Holds one prize-wheel history record filled from four required keys, with result read as an int
 * and addtime as a raw long; a missing or non-numeric value throws JSONException.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * Descrip: 大转盘 每周历史
 */

public class WeekHistory extends ParseObject {

    //Descrip: 记录ID
    public String id;
    //Descrip: 订单号
    public String orderno;
    //Descrip: 赠送积分
    public int result;
    //Descrip: 记录时间（中奖时间或活动开奖时间）
    public long addtime;

    @Override
    public void parseJson(JSONObject jObject) throws Exception {
        id = jObject.getString("id");
        orderno = jObject.getString("orderno");
        result = jObject.getInt("result");
        addtime = jObject.getLong("addtime");
    }
}
