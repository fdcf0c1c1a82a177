/*
 * Fills a submitted goods task from a response that may or may not be wrapped in datas, with task
 * fields optionally nested under taskinfo.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * 提交商品任务之后返回的数据
 */
public class PostGoods extends ParseObject {
    public String id;   //任务id
    public String catid;    //:  商品分类id
    public String catname; //:  商品分类名称
    public String taskno; //:  商品任务编号
    public String goodsid; //:  商品id
    public String content; //:  内容
    public String source; //:  来源
    public String status; //:  任务状态
    public String title;    //   标题
    public float marketprice; //:  任务价格
    public String addtime;  //   任务创建时间
    public String endtime;  //   任务结束时间
    public String listimage;    // 任务列表图片
    public String shareUrl;
    public String sharetitle;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        // Unwrapping is optional, so both the full response and its datas object parse the same
        // way.
        if (json.has("datas")) {
            json = json.getJSONObject("datas");
        }
        // 任务字段可能嵌套在taskinfo中，分享字段始终在外层
        JSONObject task = json;
        if (json.has("taskinfo")) {
            task = json.getJSONObject("taskinfo");
        }
        // Every field is required: any missing key throws JSONException and leaves the fields read
        // before it already set.
        id = task.getString("id");
        catid = task.getString("catid");
        catname = task.getString("catname");
        taskno = task.getString("taskno");
        goodsid = task.getString("goodsid");
        content = task.getString("content");
        source = task.getString("source");
        status = task.getString("status");
        title = task.getString("title");
        // Read as double and narrowed to float, so very precise prices lose digits.
        marketprice = (float) task.getDouble("marketprice");
        addtime = task.getString("addtime");
        endtime = task.getString("endtime");
        listimage = task.getString("listimage");
        sharetitle = json.getString("sharetitle");
        shareUrl = json.getString("shareUrl");
    }
}
