/*
 * Reads a card record's id and cardno as strings; if either key is missing, parseJson throws.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

public class VipCardNo extends ParseObject {

    public String id;

    public String cardno;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        id = json.getString("id");
        cardno = json.getString("cardno");
    }
}
