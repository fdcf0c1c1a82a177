/*
 * Declares one yes-or-no query, shouldPreLoad, for implementers to answer.
 */
package com.eldania.ishop.widget.helper;

public interface MorePreLoader {

    public boolean shouldPreLoad();
}
