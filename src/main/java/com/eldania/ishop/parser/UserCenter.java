/*
 * Parses the user center response: the score remark from datas, and profile text plus order and
 * task counters from datas.userinfo.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

public class UserCenter extends ParseObject {
    public String username;    //用户名
    public String level;    //等级
    public String photo;    //头像
    public String nickname; //昵称
    public String exp;  //经验
    public String scoreremark;  //积分说明
    public String balance;  //余额
    public String score;    //积分
    public String levelpic; //等级图片
    public String postgettimes; //当前代拍次数/可代拍次数

    public int unpay;   //待支付
    public int unsend;   //待提交
    public int unget;   //待确认
    public int uncomment;   //待评价
    public int posted;   //已下单
    public int postget;   //成功代拍
    public int waitget;   //派单（待领取）
    public int reback;   //退回
    @Override
    public void parseJson(JSONObject json) throws Exception {
        JSONObject datas = json.getJSONObject("datas");
        String scoreremark = datas.getString("scoreremark");
        // The server marks line breaks with {split}; each one becomes a newline, so 'a{split}b'
        // shows as 'a' and 'b' on two lines.
        this.scoreremark = scoreremark.replace("{split}","\n");
        JSONObject userinfo = datas.getJSONObject("userinfo");

        // Profile values, including balance and score, are kept as the strings sent, with no
        // number formatting here.
        username = userinfo.getString("username");
        level = userinfo.getString("level");
        photo = userinfo.getString("photo");
        nickname = userinfo.getString("nickname");
        exp = userinfo.getString("exp");
        balance = userinfo.getString("balance");
        score = userinfo.getString("score");
        levelpic = userinfo.getString("levelpic");
        postgettimes = userinfo.getString("postgettimes");

        // Counters are read with getInt; a missing or non-numeric value throws and aborts the rest
        // of the parse.
        postget = userinfo.getInt("postget");
        unsend = userinfo.getInt("unsend");
        unget = userinfo.getInt("unget");
        uncomment = userinfo.getInt("uncomment");
        posted = userinfo.getInt("posted");
        waitget = userinfo.getInt("waitget");
        reback = userinfo.getInt("reback");
        unpay = userinfo.getInt("unpay");
    }
}
