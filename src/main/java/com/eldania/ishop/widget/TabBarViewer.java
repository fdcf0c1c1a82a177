/*
 * A horizontal strip that measures each child at its natural width, so the row of children can be
 * wider than the view itself, and lets the user drag or fling it sideways. onMeasure stores the
 * total child width in viewWidth, and maxumScrollX turns that into the right-hand scroll limit
 * used by dragging, flinging and scrollToCurrent. A single Scroller drives both the centering
 * animation and the fling, and computeScroll copies its position onto the view each frame. A
 * gesture starts in onInterceptTouchEvent or onTouchEvent, which record the touch origin, the
 * tracked pointer and the starting scroll offset. Once horizontal movement passes the touch slop
 * and is at least twice the vertical movement, the strip takes the gesture, follows the finger and
 * flings on release.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class TabBarViewer extends LinearLayout {
    /**
     * Animates both scrollToCurrent and release flings; computeScroll reads its current position.
     */
    private Scroller mScroller;
    /**
     * Created lazily by the first touch event, then recycled and set to null on ACTION_UP or
     * ACTION_CANCEL.
     */
    private VelocityTracker mEvTracker;
    /**
     * Sum of the visible children's measured widths plus their horizontal margins, without this
     * view's padding; rewritten at the end of every onMeasure.
     */
    private int viewWidth;
    private int maxumFling;
    private int mTouchSlop;
    /**
     * Scroll X when the current drag began; a drag scrolls to scrollIdel plus the finger's
     * distance from touchFromX.
     */
    private int scrollIdel;
    private float touchFromX, touchFromY;
    private int pointerId;
    /**
     * True once the current gesture counts as a horizontal drag; only then does ACTION_MOVE scroll
     * the content.
     */
    private boolean haveSloped;

    public TabBarViewer(Context context) {
        super(context);
        intialize(context);
    }

    public TabBarViewer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        intialize(context);
    }

    public TabBarViewer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        intialize(context);
    }

    public TabBarViewer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        intialize(context);
    }

    /**
     * Any index at or above the child count is ignored.
     */
    public void scrollToCurrent(final int index) {
        if (index < getChildCount()) {
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    View child = getChildAt(index);
                    // Places the child's center at the view's center: with child left 400, child
                    // width 100 and view width 300, finalX is 400 - 150 + 50 = 300.
                    int finalX = child.getLeft() - getMeasuredWidth() / 2 + child.getMeasuredWidth() / 2;
                    finalX = Math.min(maxumScrollX(), finalX);
                    finalX = Math.max(0, finalX);
                    int startX = TabBarViewer.this.getScrollX();
                    mScroller.startScroll(startX, 0, finalX - startX, 0);
                    invalidate();
                }
            };
            // The runnable reads child positions and widths when it runs, not when it is posted,
            // so an unmeasured view waits longer before they are read.
            postDelayed(action, getMeasuredWidth() > 0 ? 50 : 600);

        }
    }

    /**
     * Shared by all constructors.
     */
    protected void intialize(Context context) {
        setOrientation(HORIZONTAL);
        // onMeasure below measures no baselines, so LinearLayout's layout must not align by them.
        setBaselineAligned(false);
        // The maximum fling velocity caps the release velocity, and the touch slop is the minimum
        // travel before a drag is recognised.
        mScroller = new Scroller(context);
        ViewConfiguration conf = ViewConfiguration.get(context);
        maxumFling = conf.getScaledMaximumFlingVelocity();
        mTouchSlop = conf.getScaledTouchSlop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int maxSubHeight = 0;
        int contentWidth = 0;
        for (int index = 0; index < childCount; index++) {
            View child = getChildAt(index);
            if (child.getVisibility() != GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int childWidthMeasureSpec, childHeightMeasureSpec;
                int cWidth, cHeight;
                if (lp.width > 0) {
                    cWidth = lp.width;
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(cWidth, MeasureSpec.EXACTLY);
                } else {
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec((1 << 29) - 1, MeasureSpec.UNSPECIFIED);
                }

                if (lp.height > 0) {
                    cHeight = lp.height;
                    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(cHeight, MeasureSpec.EXACTLY);
                } else if (lp.height == LayoutParams.MATCH_PARENT) {
                    // MATCH_PARENT uses this view's height minus the child's vertical margins, at
                    // least 0; this view's padding is not subtracted.
                    cHeight = Math.max(0, heightSize - lp.topMargin - lp.bottomMargin);
                    if (heightMode == MeasureSpec.EXACTLY) {
                        childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(cHeight, MeasureSpec.EXACTLY);
                    } else if (heightMode == MeasureSpec.AT_MOST) {
                        childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(cHeight, MeasureSpec.AT_MOST);
                    } else {
                        childHeightMeasureSpec = MeasureSpec.makeMeasureSpec((1 << 29) - 1, MeasureSpec.UNSPECIFIED);
                    }
                } else {
                    // WRAP_CONTENT and any other non-positive height is capped at this view's
                    // height, unless that height is unspecified.
                    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
                }

                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
                contentWidth = contentWidth + lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin;
                maxSubHeight = Math.max(maxSubHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }
        }

        // EXACTLY keeps widthSize, UNSPECIFIED takes content plus padding, and AT_MOST takes the
        // smaller of the two: with limit 300 and padding 10 on each side, content 500 gives 300
        // and content 200 gives 220.
        int thisWidth = widthSize;
        if (widthMode == MeasureSpec.AT_MOST) {
            thisWidth = Math.min(widthSize, getPaddingLeft() + getPaddingRight() + contentWidth);
        } else if (widthMode == MeasureSpec.UNSPECIFIED) {
            thisWidth = getPaddingLeft() + getPaddingRight() + contentWidth;
        }

        int thisHeight = heightSize;
        if (heightMode == MeasureSpec.AT_MOST) {
            thisHeight = Math.min(heightSize, getPaddingTop() + maxSubHeight + getPaddingBottom());
        } else if (heightMode == MeasureSpec.UNSPECIFIED) {
            thisHeight = getPaddingTop() + maxSubHeight + getPaddingBottom();
        }

        setMeasuredDimension(thisWidth, thisHeight);
        // Stored without padding; maxumScrollX adds the padding back.
        this.viewWidth = contentWidth;
    }

    @Override
    public void computeScroll() {
        // While the Scroller is still running, apply its position and request another frame; once
        // it finishes, nothing more is posted.
        if (mScroller.computeScrollOffset()) {
            int scrollX = mScroller.getCurrX();
            int scrollY = mScroller.getCurrY();
            scrollTo(scrollX, scrollY);
            postInvalidate();
        }
    }

    public int maxumScrollX() {
        // Content plus padding minus the view width: content 500, padding 20 and width 300 give
        // 220; content narrower than the view gives 0.
        int maxum = viewWidth - getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
        return Math.max(0, maxum);
    }

    /**
     * When the tracked pointer lifts, tracking moves to another remaining pointer. The touch
     * origin and scrollIdel are reset so the drag continues from the new finger without a jump,
     * and the velocity history is cleared.
     */
    void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == this.pointerId) {
            if (mEvTracker != null) {
                mEvTracker.clear();
            }
            // Uses index 1 when the lifted pointer is at index 0, and index 0 otherwise.
            int newIndex = pointerIndex == 0 ? 1 : 0;
            this.pointerId = ev.getPointerId(newIndex);
            this.touchFromX = ev.getX(newIndex);
            this.touchFromY = ev.getY(newIndex);
            scrollIdel = getScrollX();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pointerId = ev.getPointerId(0);
                // A down while the Scroller is still running is intercepted at once so
                // onTouchEvent receives it and stops the animation.
                if (!mScroller.isFinished()) {
                    intercept = true;
                } else {
                    scrollIdel = getScrollX();
                    touchFromX = ev.getX();
                    touchFromY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int index = ev.findPointerIndex(pointerId);
                float difX = Math.abs(touchFromX - ev.getX(index));
                float difY = Math.abs(touchFromY - ev.getY(index));
                // Horizontal travel must reach the slop and be at least twice the vertical travel:
                // with slop 8, dx 10 and dy 4 the strip takes the gesture; with dy 6 it does not,
                // because 10 < 12.
                if (difX >= mTouchSlop && difX >= 2 * difY) {
                    ViewParent parent = getParent();
                    if (parent != null) {
                        // Stops ancestors from intercepting the rest of this gesture.
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    intercept = true;
                    haveSloped = true;
                    scrollIdel = getScrollX();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }

        return intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mEvTracker == null) {
            mEvTracker = VelocityTracker.obtain();
        }
        // Every event, including the down, is added to the velocity tracker.
        mEvTracker.addMovement(ev);
        int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A down during an animation stops the content where it is and counts as a drag
                // straight away, so the finger catches the moving strip.
                if (!mScroller.isFinished()) {
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    mScroller.abortAnimation();
                    haveSloped = true;
                } else {
                    haveSloped = false;
                }
                pointerId = ev.getPointerId(0);
                scrollIdel = getScrollX();
                touchFromX = ev.getX();
                touchFromY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int index = ev.findPointerIndex(pointerId);
                float difX = Math.abs(touchFromX - ev.getX(index));
                float difY = Math.abs(touchFromY - ev.getY(index));
                if (haveSloped) {
                    // Example: scrollIdel 100, touchFromX 200 and the finger at 150 give 150,
                    // which is then clamped to 0..maxumScrollX.
                    int scrollX = (int) (scrollIdel + (touchFromX - ev.getX(index)));
                    int maxumScrollX = maxumScrollX();
                    scrollX = Math.max(0, scrollX);
                    scrollX = Math.min(maxumScrollX, scrollX);
                    scrollTo(scrollX, 0);
                } else if (difX >= mTouchSlop && difX >= 2 * difY) {
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    haveSloped = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Velocity is in pixels per second and capped at maxumFling; it is negated because
                // a leftward finger (negative velocity) must increase scrollX, and the fling stays
                // within 0..maxumScrollX.
                mEvTracker.computeCurrentVelocity(1000, maxumFling);
                int velocity = (int) mEvTracker.getXVelocity();
                mEvTracker.recycle();
                mEvTracker = null;
                mScroller.fling(getScrollX(), 0, -velocity, 0, 0, maxumScrollX(), 0, 0);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                mEvTracker.recycle();
                mEvTracker = null;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }
        return true;
    }
}
