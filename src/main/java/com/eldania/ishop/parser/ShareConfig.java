/*
 * Reads sharing reward settings from "datas": the goods prize, the daily prize count and money,
 * today's finished count and a list of prize rules. The rules go into an array sized to the
 * response, in response order.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareConfig extends ParseObject {

    public String goodsPrize;
    public String prizeCount;
    public String prizeMoney;
    public int finishCount;

    public static class PrizeRule{
        public final int count;
        public final String prize;

        public PrizeRule(int count, String prize) {
            this.count = count;
            this.prize = prize;
        }
    }
    public PrizeRule[] rules;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        JSONObject datas = json.getJSONObject("datas");
        goodsPrize = datas.getJSONObject("goods").getString("prize");
        prizeCount = datas.getJSONObject("dayprize").getString("count");
        prizeMoney = datas.getJSONObject("dayprize").getString("money");
        JSONObject today = datas.getJSONObject("today");
        // count is optional. When it is absent, finishCount keeps its previous value, which is 0
        // on a new object.
        if (today.has("count")) {
            finishCount = today.getInt("count");
        }
        JSONArray array = today.getJSONArray("prizerule");
        int count = array.length();
        rules = new PrizeRule[count];
        for(int i = 0; i < count; ++i) {
            JSONObject rule = array.getJSONObject(i);
            int count1 = rule.getInt("count");
            String prize = rule.getString("prize");
            // Strips ".00" so whole amounts show without decimals: "5.00" becomes "5", while
            // "5.50" stays as it is. replace removes every occurrence, not only a trailing one.
            prize = prize.replace(".00", "");
            rules[i] = new PrizeRule(count1, prize);
        }
    }
}
