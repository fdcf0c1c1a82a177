/*
 * Callbacks for a page change between two indices, overscroll by a pixel amount, and scrolling.
 */
package com.eldania.ishop.widget;

public interface PagerListener {
	public void onPageChanged(int startingIndex, int afterIndex);
	public void onOverScroll(int pixel);
	public void onPageScroll();
}
