/*
 * Parses a task record that may arrive wrapped in datas, in a nested taskinfo, in both, or bare.
 * It unwraps datas first, then reads the task fields from taskinfo if present and from the
 * unwrapped object otherwise.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

public class GoodsPost extends ParseObject {

    public String id;
    public String catid;
    public String catname;
    public String taskno;
    public String goodsid;
    public String title;
    public String content;
    public String source;
    public float marketprice;
    public String addtime;
    public String endtime;
    public String averageprice;
    public String avgdealprice;

    public String status;
    public String listimage;

    public boolean isheader;

    public String shareUrl;
    public String sharetitle;

    @Override
    public void parseJson(JSONObject jsonObject) throws Exception {

        // Reassigning the parameter means both the taskinfo check and the share fields below see
        // the unwrapped object.
        if (jsonObject.has("datas")) {
            jsonObject = jsonObject.getJSONObject("datas");
        }

        // task fields may be nested under "taskinfo"; share fields stay on the outer object
        JSONObject task = jsonObject;
        if (jsonObject.has("taskinfo")) {
            task = jsonObject.getJSONObject("taskinfo");
        }

        id = task.getString("id");
        catid = task.getString("catid");
        catname = task.getString("catname");
        taskno = task.getString("taskno");
        goodsid = task.getString("goodsid");
        content = task.getString("content");
        source = task.getString("source");
        status = task.getString("status");
        title = task.getString("title");
        // marketprice is narrowed from double to float.
        marketprice = (float) task.getDouble("marketprice");
        addtime = task.getString("addtime");
        endtime = task.getString("endtime");
        listimage = task.getString("listimage");
        // Only these two prices are optional and become empty strings when absent; every other
        // task key throws if missing.
        averageprice = task.optString("averageprice");
        avgdealprice = task.optString("avgdealprice");

        // sharetitle and shareUrl are required, so a task object without them fails to parse even
        // when all task fields are present.
        sharetitle = jsonObject.getString("sharetitle");
        shareUrl = jsonObject.getString("shareUrl");
    }
}
