/*
 * Serializable share article parsed by parseJson, which reads id, title, read and like counts and
 * add time as strings, and the index image's URL and size from a nested object.
 */
package com.eldania.ishop.object;

import com.eldania.ishop.network.ParseObject;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

public class ShareDetail extends ParseObject implements Serializable
{
    public String id;
    public String title;
    private String content;
    public String indeximage;
    public int imgHeight;
    public int img_width;
    public String readtimes;
    public String liketimes;
    public String addtime;
    public String catename;
    public String cateid;
    public List<CloudImage> banners;

    public String getContent()
    {
        return content;
    }

    @Override
    public void parseJson(JSONObject jsonObject) throws Exception
    {
        this.id=jsonObject.getString("id");
        this.title=jsonObject.getString("title");

        // A missing indeximage object or any missing key throws from its getter, which stops the
        // parse and leaves only the fields set before it filled.
        JSONObject indeximageJson=jsonObject.getJSONObject("indeximage");
        this.indeximage=indeximageJson.getString("url");
        this.img_width=indeximageJson.getInt("width");
        this.imgHeight=indeximageJson.getInt("height");
        this.readtimes=jsonObject.getString("readtimes");
        this.liketimes=jsonObject.getString("liketimes");
        this.addtime=jsonObject.getString("addtime");
    }
}
