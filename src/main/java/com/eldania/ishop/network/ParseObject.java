/*
 * Base for objects filled from a server JSON reply. Subclasses implement parseJson, and the code
 * and text fields hold the reply status; they default to 0 and a network-error message until a
 * parse sets them. The helpers read strings and longs leniently, and debugJson logs generated
 * field code.
 */
package com.eldania.ishop.network;

import android.util.Log;

import com.eldania.ishop.object.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ParseObject
{
	String text="网络异常、请稍后重试"; 
	int code=0; //0网络错误、2222会话过期

	public abstract void parseJson(JSONObject json) throws Exception;
	
	/**
	 * Example: key id with namespace json logs "public String id;" and
	 * "id=getString(json,\"id\");".
	 */
	public static void debugJson(JSONObject json,String namespace) throws Exception
	{
		JSONArray names=json.names();
		StringBuilder declares=new StringBuilder(); //字段定义
		StringBuilder getstring=new StringBuilder(); //字段读取
		for(int i=0;i<names.length();i++)
		{
			String key=names.getString(i);
			declares.append("public String ");
			declares.append(key);
			declares.append(";");
			getstring.append(key);
			getstring.append("=getString("+namespace+",\"");
			getstring.append(key);
			getstring.append("\");");
		}
		Log.i("debug",declares.toString());
		Log.i("debug",getstring.toString());
	}
	
	/**
	 * optString gives an empty string for a missing key. The literal text null, which is how
	 * org.json renders a JSON null, is also mapped to empty.
	 */
	public String getString(JSONObject json,String key)
	{
		String value=json.optString(key);
		if(value.equals("null")||value==null)
			value="";
		return value;
	}
	
	/**
	 * optLong gives 0 for a missing or non-numeric value.
	 */
	public long getLong(JSONObject json,String key)
	{
		return json.optLong(key);
	}

	public int getCode()
	{
		return code;
	}

	public boolean netFailure()
	{
		return code==Constants.NETWORK_FAILE;
	}
	
	public boolean tokenExpire()
	{
		return code==Constants.LOGIN_EXPIRED;
	}

	public String getMessage()
	{
		return text;
	}

	/**
	 * Returns the same code as getCode.
	 */
	public int getResponse()
	{
		return code;
	}
}
