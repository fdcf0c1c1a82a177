/*
 * Shared constants: an app id, network and parser failure codes, a login-expired code and a goods
 * id.
 */
package com.eldania.ishop.object;

public class Constants
{
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	
	public static final int NETWORK_FAILE = 0;
	public static final int PARSER_FAILE = 1;
	public static final int LOGIN_EXPIRED = 2222;

	public static final String PHONE_GOODS_ID = "1381";
}
