/*
 * Lists the EventBus message types with numeric codes, which App and other posters send; each
 * constant can also carry an int and a string.
 */
package com.eldania.ishop;

/**
 * 11 修改分享
 * 12 系统初始化联网
 * 13 用户登录成功
 * 14 用户退出登录
 * 15 VIP过期
 * 16 余额改变
 * 17 分享文案完成
 * 18 分享玩计划
 * 19 清除收货地址
 * 21 用户信息更新
 * 22 主页切换
 */

public enum Msg {

    USR_SHARE_UPDATE(11),
    SYSTEM_BOOT_DONE(12),
    USR_LOGIN_ACTION(13),
    LOGIN_OUT_ACTION(14),
    ONEXPIRED_ACTION(15),
    BALANCE_CHANGED(16),
    SHAREWORD_ACTION(17),
    SHARELIEK_ACTION(18),
    CLEARADDR_ACTION(19),
    WEILOGIN_ACTION(20),
    USERINFO_ACTION(21),
    HOME_TAB_CHANGE(22),
    ;

    private int type;
    private int i;
    private String s;

    Msg(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * The payload lives on the shared enum constant, so a later set overwrites it for everyone
     * holding that constant; returns this for chaining into a post.
     */
    public Msg setInt(int data) {
        i = data;
        return this;
    }

    public Msg setStr(String data) {
        s = data;
        return this;
    }

    public int getInt() {
        return i;
    }

    public String getStr() {
        return s;
    }
}
