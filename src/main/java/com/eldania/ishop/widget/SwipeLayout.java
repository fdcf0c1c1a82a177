/*
 * onInterceptTouchEvent watches a gesture while the children hold it and takes it over once it
 * turns into a rightward drag. onTouchEvent then moves the content by scrolling this view to a
 * negative x, and on release starts the Scroller toward either the start or a full width to the
 * right. computeScroll plays that animation frame by frame. Both touch methods share the anchor
 * touchFromX, the tracked pointer id and the haveSloped flag, which up or cancel resets; closing
 * is never cleared once set.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * Swipe-to-close container: a drag to the right moves the content with the finger. Released past
 * a third of the width, or flung to the right, the listener is told to close and the content slides
 * out (touches are ignored from then on); otherwise it slides back. A drag a child can scroll horizontally stays with the child.
 */
public class SwipeLayout extends FrameLayout {

    public interface OnSwipeListener {
        void onSwipeClose();
    }

    private OnSwipeListener listener;
    private Scroller scroller;
    private VelocityTracker tracker;
    private int touchSlop;
    private int flingSpeed;
    /**
     * Anchor x that the drag is measured from. On down it adds getScrollX(), which is negative
     * while the content sits to the right, so catching the content mid-slide keeps it under the
     * finger: with content 100 px right (scrollX -100) and a down at 300, the anchor is 200, and a
     * move at 300 gives dx 100 and scrollTo(-100).
     */
    private float touchFromX;
    private float touchFromY;
    /**
     * Only the pointer of the first down is followed; a move event that lacks it is skipped.
     */
    private int pointerId;
    private boolean haveSloped;
    /**
     * Set by a closing release; from then on every touch is consumed and nothing moves.
     */
    private boolean closing;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        ViewConfiguration conf = ViewConfiguration.get(context);
        touchSlop = conf.getScaledTouchSlop();
        flingSpeed = conf.getScaledMinimumFlingVelocity();
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true while closing keeps every touch away from the children.
        if (closing) return true;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointerId = ev.getPointerId(0);
                touchFromX = ev.getX() + getScrollX();
                touchFromY = ev.getY();
                // A touch while the content slides back catches it where it is.
                haveSloped = !scroller.isFinished();
                // Aborting leaves scrollX where the animation stood, and the true returned below
                // takes the gesture at once.
                if (haveSloped) scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(pointerId);
                if (index < 0) break;
                float x = ev.getX(index);
                float y = ev.getY(index);
                float dx = x - touchFromX;
                float dy = Math.abs(y - touchFromY);
                // Rightward, past the slop, and at least twice as wide as tall.
                if (!haveSloped && dx > touchSlop && dx >= 2.0F * dy
                        && !canScrollChild(this, (int) touchFromX, (int) touchFromY)) {
                    haveSloped = true;
                    // Re-anchoring at the current x makes the drag start from zero rather than
                    // jump by the slop.
                    touchFromX = x;
                    ViewParent parent = getParent();
                    // Keeps ancestors from taking the gesture back.
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            }
        }
        return haveSloped;
    }

    /** Whether a child under the point can scroll its content toward the left edge. */
    private boolean canScrollChild(ViewGroup group, int x, int y) {
        int scrollX = group.getScrollX();
        int scrollY = group.getScrollY();
        // Children are tried from the last one, which is drawn on top, first.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            int cx = x + scrollX;
            int cy = y + scrollY;
            if (child.getVisibility() == VISIBLE && cx >= child.getLeft() && cx < child.getRight()
                    && cy >= child.getTop() && cy < child.getBottom()) {
                // canScrollHorizontally(-1) is true when the child can still reveal content on its
                // left, which a rightward drag would scroll to.
                if (child.canScrollHorizontally(-1)) return true;
                if (child instanceof ViewGroup
                        && canScrollChild((ViewGroup) child, cx - child.getLeft(), cy - child.getTop())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (closing) return true;
        // One tracker is obtained per gesture and recycled on up or cancel.
        if (tracker == null) tracker = VelocityTracker.obtain();
        tracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointerId = ev.getPointerId(0);
                touchFromX = ev.getX() + getScrollX();
                touchFromY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(pointerId);
                if (index < 0) break;
                float dx = ev.getX(index) - touchFromX;
                // Same test as when intercepting, without the child check: this path runs when no
                // child kept the gesture.
                if (!haveSloped && dx > touchSlop
                        && dx >= 2.0F * Math.abs(ev.getY(index) - touchFromY)) {
                    haveSloped = true;
                    touchFromX = ev.getX(index);
                    // dx is zeroed at the new anchor so the first scroll is zero.
                    dx = 0;
                    ViewParent parent = getParent();
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                }
                // A dx of 120 scrolls to -120 and draws the content 120 px to the right; a
                // leftward dx of -30 clamps to 0.
                if (haveSloped) {
                    // The content never moves left of its place.
                    scrollTo(-(int) Math.max(0, dx), 0);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Units of 1000 give pixels per second; a positive x velocity is a rightward
                // fling.
                tracker.computeCurrentVelocity(1000);
                float velocity = tracker.getXVelocity(pointerId);
                tracker.recycle();
                tracker = null;
                if (haveSloped) {
                    haveSloped = false;
                    int offset = -getScrollX();
                    int width = getWidth();
                    // A cancel never closes. With a width of 1080 (1080 / 3 is 360), an offset of
                    // 361 closes, while an offset of 200 closes only if the velocity beats
                    // flingSpeed.
                    boolean close = ev.getActionMasked() == MotionEvent.ACTION_UP && offset > 0
                            && (offset > width / 3 || velocity > flingSpeed);
                    int finalX = close ? -width : 0;
                    // closing is set before the listener runs, so touches during the slide-out are
                    // already ignored.
                    closing = close;
                    // The duration in ms equals the distance in pixels, capped at 360: settling
                    // back from 200 takes 200 ms, and closing from 400 on a 1080 width travels 680
                    // px in 360 ms.
                    scroller.startScroll(getScrollX(), 0, finalX - getScrollX(), 0,
                            Math.min(Math.abs(finalX - getScrollX()), 360));
                    // The redraw makes the framework call computeScroll, which drives the
                    // animation.
                    invalidate();
                    // Told at once; the content slides out while the screen closes.
                    if (close && listener != null) listener.onSwipeClose();
                }
                break;
            }
        }
        // Consuming the down keeps the rest of the gesture coming here.
        return true;
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame scrolls to its position and asks for another draw;
        // this stops once computeScrollOffset returns false.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }
}
