/*
 * Contract for list requests: create supplies items, array picks the JSON array, and the outcome
 * is reported.
 */
package com.eldania.ishop.network;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ListCallback<T extends ParseObject>
{
    public void onSuccess(List<T> list);

    public void onFailure(int response,String message);

    public T create();

    public JSONArray array(JSONObject root) throws Exception;
}
