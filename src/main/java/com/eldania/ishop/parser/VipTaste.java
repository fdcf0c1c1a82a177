/*
 * Reads the "datas" object of the member-club response into two immutable holders: mUser from its
 * "user" block and mRemark from its "remark" block. Every key is read with getString, which throws
 * JSONException when it is missing. mUser is assigned before the remark block is read, so a
 * failure there leaves a new mUser beside the previous mRemark.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * Descrip: 我的乐享会
 */

public class VipTaste extends ParseObject {

    public static class User {
        public final String nickname;
        public final String photo;
        public final String remark;

        public User(String nickname, String photo, String remark) {
            this.nickname = nickname;
            this.photo = photo;
            this.remark = remark;
        }
    }

    public static class Remark {
        public final String title;
        public final String shorttitle;
        public final String content;

        public Remark(String title, String shorttitle, String content) {
            this.title = title;
            this.shorttitle = shorttitle;
            this.content = content;
        }
    }

    /**
     * Both holders stay null until their block first parses successfully.
     */
    public User mUser;
    public Remark mRemark;

    @Override
    public void parseJson(JSONObject jsonObject) throws Exception {
        JSONObject dataObject = jsonObject.getJSONObject("datas");
        JSONObject userobject = dataObject.getJSONObject("user");
        String nickename = userobject.getString("nickname");
        String photo = userobject.getString("photo");
        String remark = userobject.getString("remark");

        mUser = new User(nickename, photo, remark);

        JSONObject remarkobject = dataObject.getJSONObject("remark");
        String title = remarkobject.getString("title");
        String shorttitle = remarkobject.getString("shorttitle");
        String content = remarkobject.getString("content");

        mRemark = new Remark(title, shorttitle, content);
    }
}
