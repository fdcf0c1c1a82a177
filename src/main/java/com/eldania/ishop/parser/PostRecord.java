/*
 * Parses the cashback record for one task: counts and end time from datas.taskinfo, and each entry
 * of datas.postlist as a PostPerson. taskid is fixed by the constructor, and users is rebuilt on
 * each parse.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 晒单记录接口的解析类
 */

public class PostRecord extends ParseObject {
    public final String taskid;
    public List<PostPerson> users;
    public int postuser;
    public int needuser;
    public int endtime;

    public PostRecord(final String taskid) {
        this.taskid = taskid;
    }

    @Override
    public void parseJson(final JSONObject json) throws Exception {
        JSONObject jObj = json.getJSONObject("datas");
        // taskinfo
        JSONObject jTask = jObj.getJSONObject("taskinfo");
        postuser = jTask.getInt("postuser");
        needuser = jTask.getInt("needuser");
        // endtime is kept as the int the server sends; getInt throws if it is missing or not
        // numeric.
        endtime = jTask.getInt("endtime");
        // postlist
        users = new ArrayList<PostPerson>();
        JSONArray jList = jObj.getJSONArray("postlist");
        int postuserNum = jList.length();
        for (int i = 0; i < postuserNum; i++) {
            JSONObject jPerson = jList.getJSONObject(i);
            // The person's userid comes from the id key of each list entry.
            String userid = jPerson.getString("id");
            String photo = jPerson.getString("photo");
            String nickname = jPerson.getString("nickname");
            PostPerson person = new PostPerson(userid, photo, nickname);
            users.add(person);
        }
    }
}
