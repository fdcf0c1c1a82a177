/*
 * A horizontally sliding container: NORMAL children are placed as in FrameLayout, while panel
 * children sit past the right edge and are revealed by scrolling the content left, up to
 * getMaxScroll. A finger drag, picked up by onInterceptTouchEvent or onTouchEvent, sets the scroll
 * directly. Releasing the drag, or calling showPanel or hidePanel, starts the shared Scroller, and
 * computeScroll steps it on each frame and notifies the listeners. Every scrollTo lays out the
 * panel children again so they follow the scroll. While the panel is open, dispatchTouchEvent
 * swallows any press to the left of it and closes the panel when that press is released.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.eldania.ishop.R;

import java.util.ArrayList;
import java.util.List;

public class HomeLayout extends FrameLayout {
    // ----- LayoutParams ------

    public static final int NORMAL = 0;
    /**
     * These are the values of LayoutParams.behavior. onLayout places any value other than NORMAL
     * as a panel, but scrollTo re-lays out a child only when its value is exactly PANEL.
     */
    public static final int PANEL = 1;

    public static class LayoutParams extends FrameLayout.LayoutParams {
        /**
         * The copy constructors do not read a behavior from their source, so converted params
         * always end up NORMAL.
         */
        public int behavior = NORMAL;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

            // Index 0 of the styleable is read as an int and falls back to NORMAL when it is
            // absent; the TypedArray must be recycled after use.
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.HomeLayout_Layout);
            behavior = a.getInt(0, NORMAL);
            a.recycle();
        }

        public LayoutParams(ViewGroup.LayoutParams params) {
            super(params);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams params) {
            super(params);
        }

        public LayoutParams(int w, int h) {
            super(w, h);
        }
    }


    // ------ Home Panel Listener ------
    public interface HomeListener {
        /**
         * Called on every animation frame of the Scroller, with true while the scroll offset is
         * nonzero, so the same value arrives many times in a row.
         */
        public void onHomeChanged(boolean show);
    }

    /**
     * START always resolves to LEFT here, because layoutNormal resolves gravity with layout
     * direction 0.
     */
    private static final int DEFAULT_CHILD_GRAVITY = Gravity.START | Gravity.TOP;
    /**
     * Drives every animated scroll. While it runs, its final X stands in for the settled position
     * in isPanelShow, hidePanel, showPanel and dispatchTouchEvent.
     */
    private Scroller mScroller;
    private int mTouchSlop;
    /**
     * Fling speeds in px per second: the maximum caps the tracked velocity, and the minimum
     * decides between a fling and a snap in onTouchFinish.
     */
    private int maxumFling;
    private int minumFling;

    private List<HomeListener> listeners;

    /**
     * Scroll range in px. It starts at 0, which gives no range until setDragSize is called; a
     * negative value means the full measured width.
     */
    private int dragsize;
    /**
     * Starts false, and while it is false both touch handlers return false, so no drag can happen.
     */
    private boolean dragable;
    /**
     * Set once the current gesture counts as a horizontal drag; only after that do moves scroll
     * the content and the release animate.
     */
    private boolean allow_slop;

    /**
     * The tracked pointer, where it went down, and the scrollX at that moment; onSecondaryUp
     * rebases them when the pointer changes.
     */
    private int pointer_id;
    private float touchFromX;
    private float touchFromY;
    private int slideFromX;

    /**
     * Obtained lazily in onTouchEvent, then recycled and set to null on UP or CANCEL.
     */
    private VelocityTracker ev_tracker;

    /**
     * Decided on each DOWN and kept for the whole gesture.
     */
    private boolean lockupTouch;

    public HomeLayout(@NonNull Context context) {
        this(context, null);
    }

    public HomeLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.listeners = new ArrayList<>();

        mScroller = new Scroller(context);
        ViewConfiguration conf = ViewConfiguration.get(context);
        mTouchSlop = conf.getScaledTouchSlop();
        maxumFling = conf.getScaledMaximumFlingVelocity();
        minumFling = conf.getScaledMinimumFlingVelocity();
    }

    /**
     * ArrayList accepts duplicates, so a listener added twice is called twice on each frame.
     */
    public void addHomeListener(HomeListener l) {
        listeners.add(l);
    }

    public void removeHomeListener(HomeListener l) {
        listeners.remove(l);
    }

    /**
     * Reports where a running animation is heading rather than where it is now, so it returns true
     * as soon as showPanel starts.
     */
    public boolean isPanelShow() {
        int x;
        if (mScroller.isFinished())
            x = getScrollX();
        else
            x = mScroller.getFinalX();

        return x != 0;
    }

    /**
     * The duration is one ms per px, capped at 360: a distance of 200 px takes 200 ms and 600 px
     * takes 360 ms. Nothing happens when the target is already 0.
     */
    public void hidePanel() {
        int start_x;
        if (mScroller.isFinished())
            start_x = getScrollX();
        else
            start_x = mScroller.getFinalX();
        int end_x = 0;

        if (end_x != start_x) {
            int duration = Math.abs(end_x - start_x);
            duration = Math.min(360, duration);

            mScroller.startScroll(start_x, 0, end_x - start_x, 0, duration);
            invalidate();
        }
    }

    /**
     * With dragsize left at 0, end_x is 0, so this does nothing.
     */
    public void showPanel() {
        int start_x;
        if (mScroller.isFinished())
            start_x = getScrollX();
        else
            start_x = mScroller.getFinalX();

        int end_x = getMaxScroll();

        if (end_x != start_x) {
            int duration = Math.abs(end_x - start_x);
            duration = Math.min(360, duration);

            mScroller.startScroll(start_x, 0, end_x - start_x, 0, duration);
            invalidate();
        }
    }

    public void setDragable(boolean b) {
        dragable = b;
    }

    public void setDragSize(int width) {
        dragsize = width;
    }

    /**
     * For example, with dragsize -1 and a measured width of 1080 the result is 1080; with dragsize
     * 600 it is 600.
     */
    public int getMaxScroll() {
        return dragsize >= 0 ? dragsize : getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // NORMAL children are placed within the padded bounds; every other behavior goes to
        // layout_panel.
        int count = getChildCount();
        int parentLeft = getPaddingLeft();
        int parentRight = r - l - getPaddingRight();
        int parentTop = getPaddingTop();
        int parentBottom = b - t - getPaddingBottom();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;

            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            if (lp.behavior == NORMAL) {
                layoutNormal(child, parentLeft, parentRight, parentTop, parentBottom);
            } else {
                layout_panel(child);
            }
        }
    }


    /**
     * Mirrors FrameLayout's gravity placement; a gravity of -1 means none was set.
     */
    public void layoutNormal(View child, int parentLeft, int parentRight, int parentTop, int parentBottom) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
        int width = child.getMeasuredWidth();
        int height = child.getMeasuredHeight();

        int gravity = lp.gravity;

        if (gravity == -1)
            gravity = DEFAULT_CHILD_GRAVITY;

        // Always resolved as left-to-right
        final int absoluteGravity = Gravity.getAbsoluteGravity(gravity, 0);
        final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

        int childLeft;
        int childTop;
        switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                // For example, bounds 0..1080 with a child 400 wide and no margins give 340.
                childLeft = (parentRight - parentLeft - width) / 2 +
                        parentLeft + lp.leftMargin - lp.rightMargin;
                break;
            case Gravity.RIGHT:
                childLeft = parentRight - width - lp.rightMargin;
                break;
            case Gravity.LEFT:
            default:
                childLeft = parentLeft + lp.leftMargin;
        }
        switch (verticalGravity) {
            case Gravity.CENTER_VERTICAL:
                childTop = (parentBottom - parentTop - height) / 2 +
                        parentTop + lp.topMargin - lp.bottomMargin;
                break;
            case Gravity.BOTTOM:
                childTop = parentBottom - height - lp.bottomMargin;
                break;
            case Gravity.TOP:
            default:
                childTop = parentTop + lp.topMargin;
                break;
        }

        child.layout(childLeft, childTop, childLeft + width, childTop + height);
    }

    /**
     * Ignores gravity and the left margin. Example: width 1080, child 600 and scrollX 0 give left
     * 1080, just off-screen. scrollX 300 gives left 780, so the right edge lands at 1380, the
     * right edge of the visible window.
     */
    public void layout_panel(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int childWidth = child.getMeasuredWidth();
        int currentPos = getScrollX();
        int top = getPaddingTop() + lp.topMargin;
        int left = (currentPos == 0 ? getMeasuredWidth() : (getMeasuredWidth() + currentPos - childWidth));
        child.layout(
                left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Converted params keep the FrameLayout gravity and margins, or just the margins, and always
     * have behavior NORMAL.
     */
    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof FrameLayout.LayoutParams) {
            LayoutParams lp = new LayoutParams((ViewGroup.MarginLayoutParams) p);
            lp.gravity = ((FrameLayout.LayoutParams) p).gravity;
            return lp;
        } else if (p instanceof ViewGroup.MarginLayoutParams) {
            return new LayoutParams((ViewGroup.MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Makes addView convert any other params through generateLayoutParams, which keeps the
        // unchecked casts in onLayout and scrollTo valid.
        return p instanceof LayoutParams;
    }

    /**
     * Hit-tests recursively from the topmost child, moving x and y into each child's coordinates
     * by adding the parent's scroll and subtracting the child's left and top. checkV is false at
     * the root, so HomeLayout's own scroll range never counts. direction is the offsetX from
     * onInterceptTouchEvent, positive when the finger moved left.
     */
    protected boolean canScroll(View v, boolean checkV, int direction, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int scrollX = v.getScrollX();
            int scrollY = v.getScrollY();
            int count = group.getChildCount();
            for (int i = count - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight() &&
                        y + scrollY >= child.getTop() && y + scrollY < child.getBottom() &&
                        canScroll(child, true, direction,
                                x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    // Logs each descendant found under the touch that can scroll.
                    Log.i("DragerLayout", "canScroll " + child.getClass().getName());
                    return true;
                }
            }
        }

        return checkV && v.canScrollHorizontally(direction);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On DOWN the gesture is locked if the panel is open, or heading open, and the touch falls
        // at or left of width minus x. For example, with width 1080 and x 600, touches from 0 to
        // 480 lock. A locked gesture reaches neither the children nor this view's handlers; every
        // event returns true, and UP animates the panel shut.
        boolean result = true;
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            int x;
            if (mScroller.isFinished())
                x = getScrollX();
            else
                x = mScroller.getFinalX();

            lockupTouch = x != 0 && ev.getX() <= getMeasuredWidth() - x;
        }

        if (!lockupTouch)
            result = super.dispatchTouchEvent(ev);
        else if (action == MotionEvent.ACTION_UP) {
            hidePanel();
            result = true;
        }

        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!dragable) return false;

        int action = ev.getActionMasked();
        boolean result = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                allow_slop = false;
                // A DOWN during an animation is intercepted at once so the finger can catch the
                // moving content; onTouchEvent then aborts the animation.
                if (!mScroller.isFinished()) result = true;

                pointer_id = ev.getPointerId(0);
                slideFromX = getScrollX();
                touchFromX = ev.getX();
                touchFromY = ev.getY();
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                int id = ev.findPointerIndex(pointer_id);
                float x = ev.getX(id);
                float y = ev.getY(id);

                // Each offset is start minus current, so a positive offsetX means the finger moved
                // left, which opens the panel by raising the scroll.
                int offsetX = (int) (touchFromX - x);
                int offsetY = (int) (touchFromY - y);
                int offsetAbsX = Math.abs(offsetX);
                int offsetAbsY = Math.abs(offsetY);

                // The horizontal move must exceed the slop and be at least twice the vertical one:
                // 40 px across with 20 down passes, 40 with 25 fails. It also must not be
                // scrollable by a child under the finger. The parent is then barred from
                // intercepting the rest of the gesture.
                if (offsetAbsX > mTouchSlop && offsetAbsX >= offsetAbsY * 2 &&
                        !canScroll(this, false, offsetX, (int) x, (int) y)) {
                    result = true;
                    allow_slop = true;
                    ViewParent parent = getParent();
                    if (parent != null)
                        parent.requestDisallowInterceptTouchEvent(true);
                }
            }
            break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryUp(ev);
                break;
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragable) return false;

        int action = ev.getActionMasked();
        // Returns true for every event while dragable, so this view receives the rest of the
        // gesture.
        boolean result = true;

        if (ev_tracker == null)
            ev_tracker = VelocityTracker.obtain();
        ev_tracker.addMovement(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                allow_slop = false;
                // A DOWN during an animation stops it where it is and treats the gesture as a drag
                // from the start.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                    ViewParent parent = getParent();
                    if (parent != null)
                        parent.requestDisallowInterceptTouchEvent(true);
                    allow_slop = true;
                }

                pointer_id = ev.getPointerId(0);
                slideFromX = getScrollX();
                touchFromX = ev.getX();
                touchFromY = ev.getY();
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                int id = ev.findPointerIndex(pointer_id);
                float x = ev.getX(id);
                float y = ev.getY(id);

                int offsetX = (int) (touchFromX - x);
                int offsetY = (int) (touchFromY - y);
                int offsetAbsX = Math.abs(offsetX);
                int offsetAbsY = Math.abs(offsetY);

                // The same test as in onInterceptTouchEvent, but without canScroll.
                if (!allow_slop && offsetAbsX > mTouchSlop && offsetAbsX >= offsetAbsY * 2) {
                    ViewParent parent = getParent();
                    if (parent != null)
                        parent.requestDisallowInterceptTouchEvent(true);
                    allow_slop = true;
                }

                if (allow_slop) {
                    int maxScroll = getMaxScroll();
                    // For example, slideFromX 0 and a finger moving from 900 to 700 give 200,
                    // which is then clamped to 0..maxScroll.
                    int dx = slideFromX + offsetX;
                    dx = Math.max(Math.min(dx, maxScroll), 0);
                    scrollTo(dx, 0);
                }
            }
            break;
            case MotionEvent.ACTION_UP:
                if (allow_slop) {
                    onTouchFinish();
                }
                // The tracker is released after onTouchFinish has read its velocity.
                ev_tracker.recycle();
                ev_tracker = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (allow_slop) {
                    onTouchFinish();
                }
                ev_tracker.recycle();
                ev_tracker = null;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryUp(ev);
                break;
        }

        return result;
    }

    /**
     * Decodes which pointer went up. If it was the tracked one, tracking moves to the other of the
     * first two pointers, and the origin and slideFromX are rebased to the current scroll so the
     * drag carries on without a jump. The tracker is cleared so velocities from both fingers are
     * not mixed.
     */
    public void onSecondaryUp(MotionEvent ev) {
        int pointer = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int id = ev.getPointerId(pointer);
        if (id == pointer_id) {
            if (ev_tracker != null)
                ev_tracker.clear();

            int newPointerIndex = (pointer == 0 ? 1 : 0);
            pointer_id = ev.getPointerId(newPointerIndex);
            touchFromX = ev.getX(newPointerIndex);
            touchFromY = ev.getY(newPointerIndex);
            slideFromX = getScrollX();
        }
    }

    public void onTouchFinish() {
        // Velocity is in px per second, capped at maxumFling. A fast leftward swipe, which gives
        // negative velocity, opens the panel and a fast rightward one closes it. Otherwise the
        // content snaps to the nearer end: with maxX 600, curX 300 opens and 299 closes.
        ev_tracker.computeCurrentVelocity(1000, maxumFling);
        int xVelocity = (int) ev_tracker.getXVelocity();
        int curX = getScrollX();
        int maxX = getMaxScroll();
        int dstX;
        if (Math.abs(xVelocity) > minumFling) {
            dstX = (xVelocity < 0 ? maxX : 0);
        } else {
            if (curX >= maxX / 2)
                dstX = maxX;
            else
                dstX = 0;
        }

        int duration = Math.abs(dstX - curX);
        duration = Math.min(360, duration);

        mScroller.startScroll(curX, 0, dstX - curX, 0, duration);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // invalidate schedules the next frame. Only these animation frames notify the listeners; a
        // finger drag does not.
        if (mScroller.computeScrollOffset()) {
            int x = mScroller.getCurrX();
            int y = mScroller.getCurrY();
            scrollTo(x, y);
            invalidate();

            boolean show = x != 0;
            for (HomeListener l : listeners) {
                l.onHomeChanged(show);
            }
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Panel children are positioned from scrollX, so they must be laid out again after every
        // scroll change.
        super.scrollTo(x, y);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            if (child.getVisibility() != GONE && lp.behavior == PANEL)
                layout_panel(child);
        }
    }
}
