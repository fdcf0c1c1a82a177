/*
 * Contract for a footer that starts load-more requests and is told when each request finishes.
 */
package com.eldania.ishop.widget.helper;

public interface LoadingFooter {
    void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener);

    void setMorePreLoader(MorePreLoader morePreLoader);

    void waiteForNetwork();

    void onRequestComplete(boolean hasMoreData);
}
