/*
 * Category parsed from JSON, taking id from "id" and label from "cname"; a missing key makes
 * getString throw.
 */
package com.eldania.ishop.object;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

public class ShareClass extends ParseObject
{
    public String id;
    public String lable;
    public String image;

    @Override
    public void parseJson(JSONObject jsonObject) throws Exception
    {
        this.id=jsonObject.getString("id");
        this.lable=jsonObject.getString("cname");
    }

}
