package com.eldania.ishop.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Shows one tab page at a time. Pages change only through setCurrentItem (the tab menus), never by
 * a swipe, so a host's interceptTab check cannot be passed by dragging.
 */
public class TabDisplay extends ViewPager {

    public TabDisplay(Context context) {
        super(context);
    }

    public TabDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
