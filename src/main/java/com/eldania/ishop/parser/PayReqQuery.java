/*
 * Extends ButtonSet with a payment result: the parent parse runs first, then datas.ispay equal to
 * 1 sets paySuccess.
 */
package com.eldania.ishop.parser;

import org.json.JSONObject;

/**
 * 带付款结果的ButtonSet
 */

public class PayReqQuery extends ButtonSet {
    public boolean paySuccess;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        super.parseJson(json);

        JSONObject locDatas = json.getJSONObject("datas");
        int ispay = locDatas.getInt("ispay");
        paySuccess = (ispay == 1);
    }
}
