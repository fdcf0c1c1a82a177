/*
 * Reads one category listing item: identifiers, titles and user counts as strings, plus a list
 * image whose URL and size come from the nested "listimage" object.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

public class SortGoods extends ParseObject {

    public String id;
    public String goodsid;
    public String catname;
    public String title;
    public String needuser;
    public String postuser;
    public String addtime;

    public String listimage;
    public int width;
    public int height;
    @Override
    public void parseJson(JSONObject json) throws Exception {
        id = json.getString("id");
        goodsid = json.getString("goodsid");
        catname = json.getString("catname");
        title = json.getString("title");
        // "listimage" arrives as an object. Only its url is kept in the listimage string, with
        // width and height stored as ints for sizing.
        JSONObject listimageJSONObject = json.getJSONObject("listimage");
        listimage = listimageJSONObject.getString("url");
        width = listimageJSONObject.getInt("width");
        height = listimageJSONObject.getInt("height");

        needuser = json.getString("needuser");
        postuser = json.getString("postuser");
        addtime = json.getString("addtime");
    }
}
