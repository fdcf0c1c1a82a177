/*
 * Keeps the datas object for later reads by name. parseJson never throws for a missing datas; it
 * just leaves data null.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * 最简单的返回
 */
public class IndexParser extends ParseObject {

    private JSONObject data;

    @Override
    public void parseJson(JSONObject jsonObject) throws Exception {
        this.data = jsonObject.optJSONObject("datas");
    }

    public void findJsonObject(final String fieldName) {
        try {
            // On failure data keeps its previous value, so later reads still use the outer object.
            this.data = data.getJSONObject(fieldName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getString(String fieldName) {
        String result = "";
        try {
            result = data.optString(fieldName, "");
        } catch (Exception e) {
        }
        // A null data also ends here with an empty result, because the exception above is
        // swallowed; the text null is mapped to an empty string as well.
        if ("null".equals(result)) {
            result = "";
        }
        return result;
    }
}
