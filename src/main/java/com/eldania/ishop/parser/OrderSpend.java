/*
 * Parses the result of recalculating payment after the user chooses how many points to spend:
 * points used, reward balance used and the amount still due, all required under datas.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * 订单付款计算，在用户决定使用多少积分开始付款时，进行调用，计算剩余要付的款
 */

public class OrderSpend extends ParseObject {
    public int scoreused;   // 使用积分数
    public float balanceused; // 使用奖励金额
    public float unpay; // 剩余要付的款
    
    @Override
    public void parseJson(JSONObject json) throws Exception {
        JSONObject jsonDatas = json.getJSONObject("datas");
        scoreused = jsonDatas.getInt("scoreused");
        balanceused = (float)jsonDatas.getDouble("balanceused");
        unpay = (float)jsonDatas.getDouble("unpay");
    }
}
