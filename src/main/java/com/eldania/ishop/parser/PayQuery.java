/*
 * Reads payment state after the ButtonSet parse; paySuccess is true only when datas.ispay equals
 * 1.
 */
package com.eldania.ishop.parser;

import org.json.JSONObject;

public class PayQuery extends ButtonSet {
    public boolean paySuccess;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        super.parseJson(json);
        JSONObject datas = json.getJSONObject("datas");
        paySuccess = datas.getInt("ispay") == 1;
    }
}
