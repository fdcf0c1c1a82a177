/*
 * Holds the WEIXIN app id and sign key as string constants.
 */
package com.eldania.ishop;

public class Conf {
    public static final String WEIXIN_APPID = "YOUR_WEIXIN_APPID";
    public static final String WEIXIN_SIGNKEY = "YOUR_WEIXIN_SIGNKEY";
}
