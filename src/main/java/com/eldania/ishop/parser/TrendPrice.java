/*
 * Builds price trend data from "datas". Prices from other sources in "pricelist" become OtherPrice
 * entries, and daily averages in "klist" become DateAndPrice points sorted by date. The lists are
 * created once in the constructor and parseJson only adds to them, so parsing twice into the same
 * object duplicates entries.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;
import com.eldania.ishop.object.DateAndPrice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrendPrice extends ParseObject {

    public static class OtherPrice{
        public final String name;
        public final String logo;
        public final String price;

        public OtherPrice(String name, String logo, String price) {
            this.name = name;
            this.logo = logo;
            this.price = price;
        }
    }

    public List<OtherPrice> others;

    public List<DateAndPrice> prices;

    public TrendPrice() {
        others = new ArrayList<>();
        prices = new ArrayList<>();
    }

    @Override
    public void parseJson(JSONObject json) throws Exception {
        JSONObject datas = json.getJSONObject("datas");

        JSONArray pricelist = datas.getJSONArray("pricelist");
        int length = pricelist.length();
        for(int i = 0; i < length; ++i) {
            JSONObject item = pricelist.getJSONObject(i);
            // These opt reads do not throw: a missing key gives "" for each string.
            String name = item.optString("pricename");
            String logo = item.optString("icon");
            String price = item.optString("price");
            others.add(new OtherPrice(name, logo, price));
        }

        JSONArray klist = datas.getJSONArray("klist");

        length = klist.length();
        for(int i = 0; i < length; ++i) {
            JSONObject item = klist.getJSONObject(i);
            String date = item.optString("day");
            // optDouble returns NaN when "avgprice" is missing or not numeric, and the float cast
            // keeps NaN.
            float price = (float) item.optDouble("avgprice");
            prices.add(new DateAndPrice(date, price));
        }

        Collections.sort(prices, new PriceComparator());
    }

    /**
     * Orders points by comparing their date values with compareTo. For day strings this is text
     * order, so dates sort correctly only in a zero-padded, year-first form.
     */
    static class PriceComparator implements Comparator<DateAndPrice> {

        @Override
        public int compare(DateAndPrice p1, DateAndPrice p2) {
            return p1.date.compareTo(p2.date);
        }
    }
}
