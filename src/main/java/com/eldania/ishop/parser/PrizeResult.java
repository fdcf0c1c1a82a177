/*
 * Parses a prize wheel spin: whether a prize was won, a message and a degree from datas.prizeinfo,
 * and prizetimes from datas.userinfo.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * 转盘结果
 */

public class PrizeResult extends ParseObject {
    public int degree;
    public int prizetimes;
    public boolean isget;
    public String msg;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        JSONObject jsonDatas = json.getJSONObject("datas");
        JSONObject jsonPriziInfo = jsonDatas.getJSONObject("prizeinfo");
        // Only isget equal to 1 counts as a win.
        isget = jsonPriziInfo.getInt("isget") == 1;
        msg = jsonPriziInfo.getString("msg");
        degree = jsonPriziInfo.getInt("degree");
        prizetimes = jsonDatas.getJSONObject("userinfo").getInt("prizetimes");
    }
}
