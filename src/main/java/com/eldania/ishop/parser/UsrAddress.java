/*
 * Reads one delivery address. Every field is a required string except isdefault, which is derived
 * from an int flag.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import java.io.Serializable;

import org.json.JSONObject;

public class UsrAddress extends ParseObject implements Serializable{

    public String id;

    public String username;
    public String province;
    public String addr;
    public String tel;

    public String addtime;
    public boolean isdefault;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        id = json.getString("id");
        username = json.getString("username");
        province = json.getString("province");
        addr = json.getString("addr");
        tel = json.getString("tel");
        addtime = json.getString("addtime");
        // Only the exact value 1 counts as default: 1 gives true, while 0 or 2 give false.
        isdefault = json.getInt("isdefault") == 1;
    }
}
