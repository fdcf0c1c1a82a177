/*
 * Immutable record of a user who completed a cashback, compared by userid alone.
 */
package com.eldania.ishop.parser;

/**
 * 成功返现的用户信息类
 */

public class PostPerson {
    public final String userid;
    public final String photo;
    public final String nickname;

    public PostPerson(final String userid,
                      final String photo,
                      final String nickname) {
        this.userid = userid;
        this.photo = photo;
        this.nickname = nickname;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PostPerson) {
            PostPerson p = (PostPerson)o;
            // Two entries with the same userid are equal even if photo or nickname differ, so list
            // lookups such as contains match by id.
            return this.userid.equals(p.userid);
        }

        return false;
    }
}
