/*
 * Abstract helper for splitting vertical scrolling between an EasyScrollView (owner) and one
 * child: subclasses implement the two dispatch methods, and the concrete helpers either move the
 * owner or hand the distance to the child. The align, reset and shouldScrollChild checks all
 * derive the same target screen top for the child, min(childTop, ownerHeight - childHeight), where
 * childTop comes from owner.getTopWithNoOffset. For a child that fits in the owner this target is
 * its own top (owner scrollY 0). For a taller child it is negative, so the child's bottom meets
 * the owner's bottom. shouldAlignChild and shouldResetChild report whether the owner must move
 * first; scrollToAlignChild and scrollToResetChild perform that move and return the consumed
 * distance. owner must be set before any of these helpers, except scrollChildVertically, is
 * called.
 */
package com.eldania.ishop.widget;

import android.view.View;

/**
 * 垂直滑动 协作处理
 */
public abstract class ScrollDispatcher {
    /**
     * Read for scroll offset and size by the align, reset and shouldScrollChild helpers;
     * scrollToAlignChild and scrollToResetChild also call its scrollBy.
     */
    protected EasyScrollView owner;


    /**
     * 本层能否继续向 scrollVertical 方向滑动
     */
    public abstract boolean canScrollVertically(int scrollVertical);

    // ======= dispatch scroll

    public abstract int dispatchChildPreScroll(EasyScrollView scroller, View child, int scrollVertical, int flag);

    /**
     * Abstract like dispatchChildPreScroll; scrollVertical carries a sign, and a positive value
     * increases scrollY, the same convention the helpers below use.
     */
    public abstract int dispatchParentOnScroll(EasyScrollView scroller, View child, int scrollVertical, int flag);


    // ======= base scroll

    /** 滑动子View，嵌套的 EasyScrollView 返回实际消费的距离 */
    public int scrollChildVertically(View child, int scrollVertical, int type) {
        // A nested EasyScrollView reports through nestScrollBy how much it consumed, so the result
        // can be less than requested; a plain View is scrolled by the full amount and that full
        // amount is returned.
        if (child instanceof EasyScrollView) {
            EasyScrollView scrollView = (EasyScrollView) child;
            scrollVertical = scrollView.nestScrollBy(scrollVertical, type);
        } else {
            child.scrollBy(0, scrollVertical);
        }
        return scrollVertical;
    }

    /** 子View已对齐且自身可滑动时，由子View处理滑动 */
    public boolean shouldScrollChild(View child, int scrollVertical) {
        boolean result = false;

        // If the child cannot scroll this way the result is false without reading owner at all.
        if (canScrollVertically(child, scrollVertical)) {

            int viewTop = owner.getTopWithNoOffset(child);
            int height = owner.getMeasuredHeight();
            int viewHeight = child.getMeasuredHeight();
            int alignScrollY = viewTop;
            // Example: owner 1000 high, child 1500 high at top 600 gives 1000 - 1500 = -500 <=
            // 600, so the target screen top is -500 (child bottom flush with owner bottom).
            if (height - viewHeight <= viewTop) {
                alignScrollY = height - viewHeight;
            }
            int scrollY = owner.getScrollY();
            // Scrolling up, the child takes over once its screen top has reached or passed the
            // target; with the numbers above that happens when owner scrollY is at least 1100.
            if (scrollVertical > 0 && viewTop - scrollY <= alignScrollY) {
                result = true;
            }

            if (scrollVertical < 0 && viewTop - scrollY >= alignScrollY) {
                result = true;
            }
        }
        return result;
    }


    /**
     * Overridable hook; the default uses View.canScrollVertically, where a negative direction
     * checks toward the top and a positive one toward the bottom.
     */
    public boolean canScrollVertically(View child, int scrollVertical) {
        return child.canScrollVertically(scrollVertical);
    }


    // ======= relate scroll

    /** 保证ScrollChild 置于顶部（针对与父容器高度的差值）*/
    public int scrollToAlignChild(View child, int scrollVertical) {
        int viewTop = owner.getTopWithNoOffset(child);
        int scrollY = owner.getScrollY();
        int height = owner.getMeasuredHeight();
        int viewHeight = child.getMeasuredHeight();
        int alignScrollY = viewTop;//child不需要被滑动
        if (height - viewHeight <= viewTop) {
            alignScrollY = height - viewHeight;//最上面不足一页 滑动至底部
        }
        int dy = 0;
        if (scrollVertical > 0 && viewTop - scrollY > alignScrollY) {
            // Owner moves at most the remaining gap. Example: target -500, screen top 600 (scrollY
            // 0), request 300 gives min(1100, 300) = 300.
            dy = Math.min(viewTop - scrollY - alignScrollY, scrollVertical);
        }

        if (scrollVertical < 0 && viewTop - scrollY < alignScrollY) {
            // Both values are negative here, so max picks the smaller step back toward the target.
            dy = Math.max(viewTop - scrollY - alignScrollY, scrollVertical);
        }

        // Called even when dy stays 0, in which case the owner does not move.
        owner.scrollBy(0, dy);
        return dy;
    }

    /** 保证ScrollChild 置于顶部（针对与父容器高度的差值）*/
    public int scrollToResetChild(View child, int scrollVertical) {
        int viewTop = owner.getTopWithNoOffset(child);
        int scrollY = owner.getScrollY();
        int height = owner.getMeasuredHeight();
        int viewHeight = child.getMeasuredHeight();
        int alignScrollY = viewTop;//child不需要被滑动
        if (height - viewHeight <= viewTop) {
            alignScrollY = height - viewHeight;//最上面不足一页 滑动至底部
        }
        int dy = 0;
        if (scrollVertical > 0) {
            if (viewTop - scrollY > alignScrollY) {
                dy = Math.min(viewTop - scrollY - alignScrollY, scrollVertical);
                owner.scrollBy(0, dy);
            }
        } else {
            // 向下滑动
            if (viewTop - scrollY < alignScrollY) {
                dy = Math.max(viewTop - scrollY - alignScrollY, scrollVertical);
                owner.scrollBy(0, dy);
            } else if (viewTop - scrollY < viewTop) {
                dy = Math.max(viewTop - scrollY - viewTop, scrollVertical);
                owner.scrollBy(0, dy);
            }
        }

        return dy;
    }

    public boolean shouldAlignChild(View child, int scrollVertical) {
        int viewTop = owner.getTopWithNoOffset(child);
        int scrollY = owner.getScrollY();
        int height = owner.getMeasuredHeight();
        int viewHeight = child.getMeasuredHeight();
        int alignScrollY = viewTop;//child不需要被滑动
        if (height - viewHeight <= viewTop) {
            alignScrollY = height - viewHeight;//最上面不足一页 滑动至底部
        }
        boolean shouldAlign = false;
        if (scrollVertical > 0 && viewTop - scrollY > alignScrollY) {
            shouldAlign = true;
        }

        if (scrollVertical < 0 && viewTop - scrollY < alignScrollY) {
            shouldAlign = true;
        }
        return shouldAlign;
    }

    public boolean shouldResetChild(View child, int scrollVertical) {
        int viewTop = owner.getTopWithNoOffset(child);
        int height = owner.getMeasuredHeight();
        int viewHeight = child.getMeasuredHeight();
        int alignScrollY = viewTop;//child不需要被滑动
        if (height - viewHeight <= viewTop) {
            alignScrollY = height - viewHeight;//最上面不足一页 滑动至底部
        }
        int scrollY = owner.getScrollY();
        boolean shouldReset = false;
        if (scrollVertical > 0 && viewTop - scrollY > alignScrollY) {
            shouldReset = true;
        }

        if (scrollVertical < 0) {
            if (viewTop - scrollY < alignScrollY) {
                shouldReset = true;
            }

            // Mirrors the second downward branch of scrollToResetChild, but only fires when the
            // child itself can no longer scroll up and the owner still has scrollY above 0.
            if (!canScrollVertically(child, scrollVertical) && viewTop - scrollY < viewTop) {
                shouldReset = true;
            }
        }

        return shouldReset;
    }
}
