/*
 * Parses the member center response, made of a score remark, an ad block and a user info block,
 * all under datas, into flat public fields plus an immutable Ad. Order and cashback counts are
 * read with getInt, so parseJson throws if any of them is missing or not numeric, leaving the
 * fields set before that point filled and the rest unchanged.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * 会员信息
 */

public class MemberInfo extends ParseObject {
    // datas.ad
    public Ad ad;

    // datas.userinfo
    public String username;
    public String level;
    public String photo;
    public boolean isvip;
    public String vipcode;// VIP卡号
    public String vipno;// VIP会员号
    public long vipendtime;// vip到期时间（毫秒）
    public int todaypostlimit;// 今日返现任务上限
    public String allsavedmoney;//累计节省金额
    public String nickname;
    public String exp;
    public String balance;
    public String score;
    public String levelpic;
    public String postgettimes;//本周返现次数
    public String scoreremark;//积分说明
    public int postget;//已获得返现任务
    public int unsend;//待发货订单数
    public int unget;//待收货订单数
    public int uncomment;//待评价订单数
    public int posted;//已到账返现数
    public int waitget;//待处理返现数
    public int reback;//申请退款数
    public int unpay;//待付款订单数
    
    public MemberInfo() {}

    @Override
    public void parseJson(JSONObject json) throws Exception {
        JSONObject jsonDatas = json.getJSONObject("datas");
        // getString throws when scoreremark is absent, before any other field is set.
        scoreremark = jsonDatas.getString("scoreremark");
        // 积分说明转成自动换行的文本
        scoreremark = scoreremark.replace("{split}", "\n");

        JSONObject jsonAd = jsonDatas.getJSONObject("ad");
        // The ad fields use optString, so a missing title, remark or image becomes an empty string
        // instead of failing the parse.
        String title = jsonAd.optString("title");
        String remark = jsonAd.optString("remark");
        String image = jsonAd.optString("image");
        ad = new Ad(title, remark, image);

        JSONObject jsonUinfo = jsonDatas.getJSONObject("userinfo");
        // Only isvip equal to 1 marks a VIP; a missing value gives 0 and so false.
        isvip = jsonUinfo.optInt("isvip") == 1;
        vipcode = getString(jsonUinfo, "vipcode");
        vipno = getString(jsonUinfo, "vipno");
        // The server sends seconds and the field holds milliseconds, so a value of 1000 becomes
        // 1000000; a missing value gives 0.
        vipendtime = jsonUinfo.optLong("vipendtime") * 1000L;
        todaypostlimit = jsonUinfo.optInt("todaypostlimit");
        allsavedmoney =  jsonUinfo.optString("allsavedmoney");
        // From here on getString and getInt are used, so each of these keys must be present.
        username = jsonUinfo.getString("username");
        level = jsonUinfo.getString("level");
        photo = jsonUinfo.getString("photo");
        nickname = jsonUinfo.getString("nickname");
        exp = jsonUinfo.getString("exp");
        balance = jsonUinfo.getString("balance");
        score = jsonUinfo.getString("score");
        levelpic = jsonUinfo.getString("levelpic");
        postgettimes =  jsonUinfo.getString("postgettimes");
        postget = jsonUinfo.getInt("postget");
        unsend = jsonUinfo.getInt("unsend");
        unget = jsonUinfo.getInt("unget");
        uncomment = jsonUinfo.getInt("uncomment");
        posted = jsonUinfo.getInt("posted");
        waitget = jsonUinfo.getInt("waitget");
        reback = jsonUinfo.getInt("reback");
        unpay = jsonUinfo.getInt("unpay");
    }

    public static class Ad {
        public final String title;
        public final String remark;
        public final String image;

        public Ad(final String title, final String remark, final String image) {
            this.title = title;
            this.remark = remark;
            this.image = image;
        }
    }
}
