/*
 * Refresh header controls: listener, finish, auto refresh, network wait, pull offset.
 */
package com.eldania.ishop.widget.helper;

public interface RefreshHeader {

    public void setOnRefreshListener(OnRefreshListener onRefreshListener);

    public void onRequestFinish();

    public void autoRefresh();

    public void waiteForNetwork();

    public int getMoveOffset();
}
