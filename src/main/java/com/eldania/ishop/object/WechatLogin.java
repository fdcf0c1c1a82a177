/*
 * Immutable pair of a login code string and a state string.
 */
package com.eldania.ishop.object;

public class WechatLogin
{
	public final String code;
	public final String state;

	public WechatLogin(String code, String state)
	{
		this.code = code;
		this.state = state;
	}
}
