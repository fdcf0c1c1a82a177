/*
 * Maps one order record onto string fields, mostly through the inherited getString helper, plus an
 * int task id and a ButtonSet built from the nested "buttons" object. Fields are read top to
 * bottom, so a failure on taskid or buttons leaves the earlier fields already filled.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

public class UserOrder extends ParseObject {

    public String id;
    public String orderno;
    public String source;
    public String goodsid;

    public String image;
    public String title;
    public String count;

    public String allprice;
    public String score;
    public String unpayedprice;
    public String addtime;

    public String addrid;
    public int taskid;
    public String taskno;
    public String taskstatus;
    public String taskneeduser;
    public String taskpostuser;
    public String taskisget;
    public String taskprice;
    public String status;
    public ButtonSet config;
    public String transcompany;
    public String transid;
    public String tasknoimage;
    public String sourceimage;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        id = getString(json, "id");
        orderno = getString(json, "orderno");
        source = getString(json, "source");
        goodsid = getString(json, "goodsid");
        image = getString(json, "image");
        title = getString(json, "title");
        count = getString(json, "count");
        allprice = getString(json, "allprice");
        score = getString(json, "score");
        unpayedprice = getString(json, "unpayedprice");
        addtime = getString(json, "addtime");

        addrid = getString(json, "addrid");
        // taskid is the only numeric field here. It uses getInt directly and throws for a missing
        // or non-numeric value.
        taskid = json.getInt("taskid");
        taskno = getString(json, "taskno");
        taskstatus = getString(json, "taskstatus");
        taskneeduser = getString(json, "taskneeduser");
        taskpostuser = getString(json, "taskpostuser");
        taskisget = getString(json, "taskisget");
        taskprice = getString(json, "taskprice");
        status = getString(json, "status");
        transcompany = getString(json, "transcompany");
        transid = getString(json, "transid");
        tasknoimage = getString(json, "tasknoimage");
        sourceimage = getString(json, "sourceimage");

        // "buttons" must be a JSON object, or getJSONObject throws; the whole object is passed to
        // the ButtonSet constructor.
        JSONObject button = json.getJSONObject("buttons");
        config = new ButtonSet(button);
    }
}
