/*
 * Reads the user's profile and account details from "datas" with the inherited getString helper,
 * and reads the verification state as an int.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

public class UserDetail extends ParseObject {
    /**
     * 0：未提交
     * 1：验证成功
     * 2：验证失败
     * 3：验证中
     */
    public final static int VERIRY_NONE = 0;
    public final static int VERIRY_PASS = 1;
    public final static int VERIRY_FAIL = 2;
    public final static int VERIRY_WORK = 3;

    public String photo;
    public String nickname;
    public String sex;
    public String username;
    public String tel;
    public String accountype;
    public String accountno;
    public String idcard;

    public int isverify;
    public String verifystatus;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        JSONObject datas = json.getJSONObject("datas");
        photo = getString(datas, "photo");
        nickname = getString(datas, "nickname");
        sex = getString(datas, "sex");
        username = getString(datas, "username");
        tel = getString(datas, "tel");
        accountype = getString(datas, "accountype");
        accountno = getString(datas, "accountno");
        idcard = getString(datas, "idcard");
        // isverify is the only value read straight from JSONObject, and getInt throws if the key
        // is missing or not numeric. The codes 0 to 3 above are not checked here, so any int is
        // stored as given.
        isverify = datas.getInt("isverify");
        verifystatus = getString(datas, "verifystatus");
    }
}
