/*
 * Callback with a single no-argument onLoadMore notification.
 */
package com.eldania.ishop.widget.helper;

public interface OnLoadMoreListener {

    public void onLoadMore();
}
