/*
 * Parses a response holding the latest deal for an item, under datas, and a block of price
 * statistics, under successrate, into public fields plus an immutable SuccessRate snapshot.
 * parseJson fills the fields in one pass, and callers read them after it returns.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * 活动详情页中最新价格和中标率查询
 */

public class LastedPrice extends ParseObject {
    public int hasTrade;
    public String usernick;
    public String photo;
    public String price;
    public long dealtime;
    public String goodsid;
    public SuccessRate rate;

    @Override
    public void parseJson(JSONObject json) throws Exception {
        JSONObject jsonDatas = json.getJSONObject("datas");

        // optInt yields 0 when hasTrade is absent or not numeric, unlike the getJSONObject calls,
        // which throw when datas or successrate is missing.
        hasTrade = jsonDatas.optInt("hasTrade");
        usernick = getString(jsonDatas, "usernick");
        photo = getString(jsonDatas, "photo");
        price = getString(jsonDatas, "price");
        dealtime = getLong(jsonDatas, "dealtime");
        goodsid = getString(jsonDatas, "goodsid");

        JSONObject jsonSuccrate = json.getJSONObject("successrate");
        float saleprice = (float)jsonSuccrate.getDouble("saleprice");
        String avgdealpriceStr = getString(jsonSuccrate, "avgdealprice");
        // avgdealprice arrives as text and goes through Float.parseFloat, so "12.5" becomes 12.5f,
        // while text that is not a float number makes parseJson throw before rate is assigned.
        float avgdealprice = Float.parseFloat(avgdealpriceStr);
        float ltavgdealprice = (float)jsonSuccrate.getDouble("ltavgdealprice");
        float egtavgdealprice = (float)jsonSuccrate.getDouble("egtavgdealprice");
        float eqsaleprice = (float)jsonSuccrate.getDouble("eqsaleprice");
        rate = new SuccessRate(avgdealprice, saleprice, ltavgdealprice, egtavgdealprice, eqsaleprice);
    }

    /**
     * Holds five price figures as final floats; the constructor takes avgdealprice first and
     * saleprice second, which is not the order parseJson reads them in.
     */
    public static class SuccessRate {
        public final float avgdealprice;
        public final float saleprice;
        public final float ltavgdealprice;
        public final float egtavgdealprice;
        public final float eqsaleprice;

        public SuccessRate(final float avgdealprice,
                           final float saleprice,
                           final float ltavgdealprice,
                           final float egtavgdealprice,
                           final float eqsaleprice) {
            this.avgdealprice = avgdealprice;
            this.saleprice = saleprice;
            this.ltavgdealprice = ltavgdealprice;
            this.egtavgdealprice = egtavgdealprice;
            this.eqsaleprice = eqsaleprice;
        }
    }
}
