/*
 * Immutable message built with optString, so absent keys become empty strings; isvip is true only
 * when the "isvip" int equals 1.
 */
package com.eldania.ishop.object;

import org.json.JSONObject;

public class VipMessage
{
	public final String type;
	public final String price;
	public final String title;
	public final String url;
	public final String msgid;
	public final boolean isvip;

	public VipMessage(JSONObject jobj)
	{
		type = jobj.optString("type");
		price = jobj.optString("price");
		title = jobj.optString("title");
		url = jobj.optString("url");
		msgid = jobj.optString("msgid");
		isvip = jobj.optInt("isvip") == 1;
	}
}
