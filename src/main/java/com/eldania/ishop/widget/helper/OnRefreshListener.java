/*
 * Callback run when a refresh starts, from a user pull or auto refresh.
 */
package com.eldania.ishop.widget.helper;

public interface OnRefreshListener {

    public void onRefresh();
}
