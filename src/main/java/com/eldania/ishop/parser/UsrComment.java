/*
 * Parses one comment with its author's nickname, photo and level, the comment text, a long
 * addtime, an int like count and a thumb flag.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

public class UsrComment extends ParseObject {

    public String id;
    public String foundid;
    public String nickname;
    public String photo;
    public String level;
    public String content;
    public String isshow;
    public String levelpic;

    public long addtime;
    public int liketimes;
    public boolean isthumb;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        id = json.getString("id");
        foundid = json.getString("foundid");
        nickname = json.getString("nickname");
        photo = json.getString("photo");
        level = json.getString("level");
        content = json.getString("content");
        addtime = json.getLong("addtime");
        isshow = json.getString("isshow");
        liketimes = json.getInt("liketimes");
        levelpic = json.getString("levelpic");
        // isthumb is true only when the int is exactly 1. Any other number gives false, and a
        // missing key throws.
        isthumb = json.getInt("isthumb") == 1;
    }
}
