/*
 * Coordinates vertical scrolling for a fixed list of child views inside an EasyScrollView. It
 * reports whether any child can scroll. For pre-scroll and parent scroll it passes the delta to
 * the listed children through the reset and scroll helpers it inherits, returning how much they
 * consumed.
 */
package com.eldania.ishop.widget.helper;

import android.view.View;

import com.eldania.ishop.widget.EasyScrollView;
import com.eldania.ishop.widget.ScrollDispatcher;

public class NestScrollDispatcher extends ScrollDispatcher {

    /**
     * List order decides who scrolls first: positive dy visits first to last, negative dy last to
     * first.
     */
    private View[] scrollable;

    public NestScrollDispatcher(View... scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        for(View child :scrollable){
            if(shouldResetChild(child,direction))return true;
        }
        return false;
    }

    @Override
    public int dispatchChildPreScroll(EasyScrollView parent,View target, int dy, int type) {
        boolean isScrollable = false;
        for(View child:scrollable){
            if(child == target){
                isScrollable = true;
                break;
            }
        }
        // Views not in the list consume nothing here.
        if(isScrollable && shouldResetChild(target,dy))return scrollToResetChild(target,dy);
        return 0;
    }

    @Override
    public int dispatchParentOnScroll(EasyScrollView parent, View target, int dy, int type) {
        // Each child takes what it can from dy; consumed is the original minus the rest, e.g. 30
        // split 10 and 20 gives 30.
        int left = dy;
        int leftIndex = scrollable.length;
        if (dy > 0) {
            for (int i = 0; i < leftIndex; i++) {
                View child = scrollable[i];
                if (shouldResetChild(child, dy))dy -= scrollToResetChild(child, dy);
                if (shouldScrollChild(child, dy))dy -= scrollChildVertically(child, dy,type);
            }
        }
        if (dy < 0) {
            for (int i = leftIndex - 1; i >= 0; i--) {
                View child = scrollable[i];
                if (shouldResetChild(child, dy))dy -= scrollToResetChild(child, dy);
                if (shouldScrollChild(child, dy))dy -= scrollChildVertically(child, dy,type);
            }
        }
        int consume = left - dy;
        return consume;
    }
}
