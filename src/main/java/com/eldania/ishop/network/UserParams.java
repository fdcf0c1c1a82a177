/*
 * A key/value pair ordered by key alone, so sorting a list of them orders the parameters by key
 * name.
 */
package com.eldania.ishop.network;

import android.support.annotation.NonNull;

public class UserParams implements Comparable<UserParams> {
    public final String key;
    public final String val;

    public UserParams(String key, String val) {
        this.key = key;
        this.val = val;
    }

    @Override
    public int compareTo(@NonNull UserParams o) {
        return key.compareTo(o.key);
    }
}
