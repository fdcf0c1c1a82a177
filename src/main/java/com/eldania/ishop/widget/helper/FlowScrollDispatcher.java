/*
 * Shares vertical scrolling between an EasyScrollView and a fixed list of child views. Pre-scroll
 * only aligns the target when it is one of those children. On-scroll hands the remaining distance
 * to each child in turn: first align it, then scroll it, so later children get only what is left.
 * The order is list order for positive dy and reverse order otherwise. The result is the total
 * consumed.
 */
package com.eldania.ishop.widget.helper;

import android.view.View;

import com.eldania.ishop.widget.EasyScrollView;
import com.eldania.ishop.widget.ScrollDispatcher;

public class FlowScrollDispatcher extends ScrollDispatcher {

    private View[] scrollable;

    public FlowScrollDispatcher(View... scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        final int length = scrollable.length;
        boolean result = false;
        // True if any child can scroll; an empty list gives false.
        for (int i = 0; i < length; ++i) {
            final View child = scrollable[i];
            if (shouldScrollChild(child, direction)) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public int dispatchChildPreScroll(EasyScrollView easyScrollView, View target, int dy, int type) {
        boolean isScrollable = false;
        for(View children : scrollable){
            // Matches by identity; a target outside the list consumes nothing.
            if(children == target){
                isScrollable = true;
                break;
            }
        }
        return isScrollable ? scrollToAlignChild(target, dy) : 0;
    }

    @Override
    public int dispatchParentOnScroll(EasyScrollView easyScrollView, View target, int dy, int type) {
        int dyConsumed = dy;

        final int length = scrollable.length;
        if (dy > 0) {
            for (int i = 0; i < length; ++i) {
                final View child = scrollable[i];
                if (shouldAlignChild(child, dy)) {
                    // dy shrinks as each child consumes, so later children only see the remainder.
                    dy -= scrollToAlignChild(child, dy);
                }
                if (shouldScrollChild(child, dy)) {
                    dy -= scrollChildVertically(child, dy, type);
                }
            }
        } else {
            for (int i = length - 1; i >= 0; i--) {
                final View child = scrollable[i];
                if (shouldAlignChild(child, dy)) {
                    dy -= scrollToAlignChild(child, dy);
                }
                if (shouldScrollChild(child, dy)) {
                    dy -= scrollChildVertically(child, dy, type);
                }
            }
        }

        // Consumed equals the initial dy minus what remains; dy 100 with children taking 30 and 50
        // returns 80.
        return (dyConsumed - dy);
    }
}
