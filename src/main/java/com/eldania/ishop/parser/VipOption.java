/*
 * Models one VIP type and its list of Intro sub-entries, built by VipConfig for each element of
 * its "viptype" array. parseJson copies most fields as strings through the inherited getString
 * helper and reads only times as a number. It then gives each element of the "intro" array to a
 * new Intro's own parseJson.
 */
package com.eldania.ishop.parser;

import com.eldania.ishop.network.ParseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipOption extends ParseObject {

    /**
     * One entry of an option's "intro" array; every value, numeric ones included, is kept as a
     * string, so callers must convert before doing arithmetic.
     */
    public static class Intro extends ParseObject {
        //Descrip: 100
        public String id;
        //Descrip: -1
        public String parentid;
        //Descrip: 首购优惠
        public String name;
        //Descrip: 首次开通会员有更多优惠
        public String remark;
        //Descrip: 0.00
        public String price;
        //Descrip: 0
        public String sort;
        //Descrip: 100
        public String percent;
        //Descrip: 1
        public String times;

        @Override
        public void parseJson(JSONObject jObject) throws Exception {
            //Descrip: 100
            id = getString(jObject, "id");
            //Descrip: -1
            parentid = getString(jObject, "parentid");
            //Descrip: 首购优惠
            name = getString(jObject, "name");
            //Descrip: 首次开通会员有更多优惠
            remark = getString(jObject, "remark");
            //Descrip: 0.00
            price = getString(jObject, "price");
            //Descrip: 0
            sort = getString(jObject, "sort");
            //Descrip: 100
            percent = getString(jObject, "percent");
            //Descrip: 1
            times = getString(jObject, "times");
        }
    }

    //Descrip: 3
    public String id;
    //Descrip: 0
    public String parentid;
    //Descrip: 连级优惠
    public String name;
    //Descrip: 连级优惠
    public String remark;
    //Descrip: 8888.00
    public String price;
    //Descrip: 10
    public String sort;
    //Descrip: 1
    public String percent;
    //Descrip: 20.0
    public float times;
    //Descrip: 链接用户优惠2.0元
    public String discount;
    //Descrip: intro
    public List<Intro> intros;

    /**
     * times is read with getDouble, which throws if the key is missing or not numeric, and is
     * narrowed to float; getJSONArray also throws when "intro" is absent, while an empty array
     * gives an empty list.
     */
    @Override
    public void parseJson(JSONObject jObject) throws Exception {
        //Descrip: 3
        id = getString(jObject, "id");
        //Descrip: 0
        parentid = getString(jObject, "parentid");
        //Descrip: 连级优惠
        name = getString(jObject, "name");
        //Descrip: 连级优惠
        remark = getString(jObject, "remark");
        //Descrip: 8888.00
        price = getString(jObject, "price");
        //Descrip: 10
        sort = getString(jObject, "sort");
        //Descrip: 1
        percent = getString(jObject, "percent");
        //Descrip: 20.0
        times = (float) jObject.getDouble("times");
        //Descrip: 链接用户优惠2.0元
        discount = getString(jObject, "discount");
        //Descrip: intro
        JSONArray jArray = jObject.getJSONArray("intro");
        // Recreated on every parse, so reparsing replaces rather than extends the intros.
        intros = new ArrayList<>();
        int len = jArray.length();
        for (int i = 0; i < len; ++i) {
            JSONObject jsonObject = jArray.getJSONObject(i);
            Intro intro = new Intro();
            intro.parseJson(jsonObject);
            intros.add(intro);
        }
    }
}
