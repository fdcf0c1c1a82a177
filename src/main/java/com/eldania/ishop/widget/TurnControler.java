/*
 * An adapter view that shows one item at a time and, every TURN_PAGE_TIME milliseconds, scrolls up
 * by one view height to the next item, wrapping from the last item to the first. It keeps two
 * attached item views, the shown one and the next one, stacked one height apart starting at
 * base_line. Each turn attaches the following item below them, moves base_line down and animates
 * the scroll. The old top view is recycled once the animation time has passed. Adapter changes
 * rebuild the views from position 0, waiting for the first measure if needed, and a touch that
 * does not move past the touch slop is reported as an item click on the shown item.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public class TurnControler extends AdapterView<ListAdapter> {

    /**
     * Both static and not final, so they are shared by every instance; TURN_ANIM_TIME is also the
     * delay before the outgoing view is recycled.
     */
    static int TURN_PAGE_TIME = 5000;            //翻页时间间隔
    static int TURN_ANIM_TIME = 1000;            //滚动时间

    /**
     * Index 0 is the item in view and index 1 the next one; layout puts entry i at base_line plus
     * i view heights.
     */
    List<ViewInfo> activelist;
    /**
     * Detached entries kept with their views and reused by view type in attachItemView.
     */
    List<ViewInfo> recyclebin;
    OnTurnListener mListener;
    ListAdapter uiAdapter;
    TurnObserver mObserver;
    Scroller mScroller;
    /**
     * Grows by one view height per turn and is not reset on rebuild, so it stays in step with the
     * scroll Y the view reaches after each turn.
     */
    int base_line;    //第一个条目的基线
    /**
     * Set when an adapter change arrives before this view has a size; onMeasure clears it and
     * rebuilds.
     */
    boolean isChanged;
    /**
     * Calls turnNextChild, which posts this same runnable again, so one post keeps the cycle going
     * until it is removed.
     */
    Runnable turnAction;

    int mTouchSlop = 0;                //可确认操作的滑动量
    int pointerId = 0;
    float touchFromX = 0, touchFromY = 0;
    boolean handleSlop = false;        //确认操作的开关

    public TurnControler(Context context) {
        this(context, null);
    }

    public TurnControler(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TurnControler(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        activelist = new ArrayList<>();
        recyclebin = new ArrayList<>();
        mObserver = new TurnObserver();
        mScroller = new Scroller(context);
        turnAction = new Runnable() {
            @Override
            public void run() {
                turnNextChild();
            }
        };
    }

    public void setOnTurnListener(OnTurnListener listener) {
        mListener = listener;
    }

    @Override
    public ListAdapter getAdapter() {
        return this.uiAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (uiAdapter != null) {
            uiAdapter.unregisterDataSetObserver(mObserver);
        }
        uiAdapter = adapter;
        if (uiAdapter != null) {
            uiAdapter.registerDataSetObserver(mObserver);
        }

        adapterChanged();
    }

    /**
     * No selection is tracked: getSelectedView always returns null and setSelection does nothing.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    public void onAttachedToWindow() {
        // Restarts the cycle only when items and views exist; removing first keeps a pending post
        // from being doubled.
        if (turnAction != null && getItemCount() > 0 && !activelist.isEmpty()) {
            removeCallbacks(turnAction);
            postDelayed(turnAction, TURN_PAGE_TIME);
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        if (turnAction != null) {
            removeCallbacks(turnAction);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Now that this view has a size, a deferred rebuild can run; the children are then
        // measured against that size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (isChanged) {
            isChanged = false;
            refreshChanged();
        }
        measureChildren();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        layout_children();
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new TurnControler.LayoutParams(getContext(), attrs);
    }

    @Override
    public TurnControler.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new TurnControler.LayoutParams(p);
    }

    private int getItemCount() {
        return uiAdapter != null ? uiAdapter.getCount() : 0;
    }

    /**
     * A positive size is exact, MATCH_PARENT is exactly the available space, and WRAP_CONTENT or
     * any other value is at most the available space.
     */
    private int getMeasureSpec(int dimension, int parentDimension) {
        int childMeasureSize, childMeasureMode;
        if (dimension > 0) {
            childMeasureSize = dimension;
            childMeasureMode = MeasureSpec.EXACTLY;
        } else if (dimension == LayoutParams.MATCH_PARENT) {
            childMeasureSize = parentDimension;
            childMeasureMode = MeasureSpec.EXACTLY;
        } else {
            childMeasureSize = parentDimension;
            childMeasureMode = MeasureSpec.AT_MOST;
        }
        return MeasureSpec.makeMeasureSpec(childMeasureSize, childMeasureMode);
    }

    private void measureChildren() {
        int size = this.activelist.size();
        for (int index = 0; index < size; index++) {
            View child = this.activelist.get(index).itemView;
            TurnControler.LayoutParams lp = (TurnControler.LayoutParams) child.getLayoutParams();
            // Available space is this view's size minus padding and the child's margins.
            int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - lp.leftMargin - lp.rightMargin;
            int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - lp.topMargin - lp.bottomMargin;
            int childWidthMeasureSpec = getMeasureSpec(lp.width, w);
            int childHeightMeasureSpec = getMeasureSpec(lp.height, h);
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
    }

    private void layout_children() {
        int size = this.activelist.size();
        int h = getMeasuredHeight();
        for (int index = 0; index < size; index++) {
            View child = this.activelist.get(index).itemView;
            TurnControler.LayoutParams lp = (TurnControler.LayoutParams) child.getLayoutParams();
            // With height 100 and base_line 300, entry 0 starts at 300 and entry 1 at 400, before
            // padding and margins are added.
            int top = base_line + h * index + getPaddingTop() + lp.topMargin;
            int left = getPaddingLeft() + lp.leftMargin;
            int bottom = top + child.getMeasuredHeight();
            int right = left + child.getMeasuredWidth();
            child.layout(left, top, right, bottom);
        }
    }

    /**
     * Reuses the most recently recycled entry of the same view type as the adapter's convert view.
     * Otherwise it makes a new entry whose null view lets the adapter create one, then appends the
     * view as the last child without requesting a layout.
     */
    private ViewInfo attachItemView(int position) {
        ViewInfo result = null;
        int viewType = uiAdapter.getItemViewType(position);
        int size = this.recyclebin.size();
        for (int index = size - 1; index >= 0; index--) {
            ViewInfo vi = this.recyclebin.get(index);
            if (vi.viewType == viewType) {
                result = this.recyclebin.remove(index);
                break;
            }
        }

        if (result == null) {
            result = new ViewInfo();
        }

        result.itemView = uiAdapter.getView(position, result.itemView, this);
        result.viewType = viewType;
        result.position = position;

        // The variable is reused here as the insertion index, which is the end of the child list.
        viewType = getChildCount();
        LayoutParams lp = (LayoutParams) result.itemView.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
        }

        addViewInLayout(result.itemView, viewType, lp);

        return result;
    }

    private void adapterChanged() {
        // With a size, rebuild now; otherwise flag the change and request a layout so onMeasure
        // does it.
        if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            refreshChanged();
        } else {
            isChanged = true;
            requestLayout();
        }
    }

    /**
     * The entry keeps its view so attachItemView can hand it back to the adapter.
     */
    private void destroyItemView(ViewInfo vi) {
        removeViewInLayout(vi.itemView);
        cleanupLayoutState(vi.itemView);
        this.recyclebin.add(vi);
    }

    /**
     * Needs two entries in activelist, which refreshChanged always creates when there are items.
     */
    private void turnNextChild() {
        if (mListener != null) {
            ViewInfo v1 = this.activelist.get(0);
            ViewInfo v2 = this.activelist.get(1);
            mListener.onStartTurn(v1.position, v2.position, v1.itemView, v2.itemView);
        }
        // The outgoing entry leaves the list now, but its view stays attached until the animation
        // time passes, so it stays visible while scrolling out.
        ViewInfo remove = this.activelist.remove(0);
        Runnable action = new Runnable() {
            @Override
            public void run() {
                destroyItemView(remove);
            }
        };
        postDelayed(action, TURN_ANIM_TIME);

        int position = this.activelist.get(0).position;
        int count = getItemCount();
        position += 1;
        // Wraps around: with 3 items and position 2 in view, the next position is 0.
        position = position >= count ? 0 : position;

        ViewInfo vi = attachItemView(position);
        this.activelist.add(vi);

        int h = getMeasuredHeight();
        int startY = base_line;
        // With height 100 and base_line 0, the scroll runs from 0 to 100, the new top sits at 100
        // and the newly attached item at 200.
        base_line += h;
        measureChildren();
        layout_children();

        mScroller.startScroll(0, startY, 0, h, TURN_ANIM_TIME);

        invalidate();
        // The next turn is timed from the start of this one, so the animation runs inside the
        // interval.
        postDelayed(turnAction, TURN_PAGE_TIME);
    }

    /**
     * Cancels any pending turn, recycles every active view and attaches positions 0 and 1; with
     * one item, the second position wraps to 0, so the same item is shown twice and turns still
     * scroll.
     */
    private void refreshChanged() {
        removeCallbacks(turnAction);

        int size = this.activelist.size();
        for (int index = size - 1; index >= 0; index--) {
            ViewInfo vi = this.activelist.remove(index);
            destroyItemView(vi);
        }

        int count = getItemCount();
        if (count > 0) {
            int position = 0;
            ViewInfo vi = attachItemView(position);
            this.activelist.add(vi);

            position += 1;
            position = position >= count ? 0 : position;
            vi = attachItemView(position);

            activelist.add(vi);

            measureChildren();
            layout_children();

            if (count > 0) {
                postDelayed(turnAction, TURN_PAGE_TIME);
            }
        }
    }

    @Override
    public void computeScroll() {
        // Applies the turn animation's position each frame until the Scroller finishes.
        if (mScroller.computeScrollOffset()) {
            int scrollX = mScroller.getCurrX();
            int scrollY = mScroller.getCurrY();
            scrollTo(scrollX, scrollY);
            invalidate();
        }
    }

    /**
     * Converts a pointer id into its index in this event before reading the coordinate.
     */
    private float getTouchEventX(MotionEvent ev, int id) {
        int index = MotionEventCompat.findPointerIndex(ev, id);
        return MotionEventCompat.getX(ev, index);
    }

    private float getTouchEventY(MotionEvent ev, int id) {
        int index = MotionEventCompat.findPointerIndex(ev, id);
        return MotionEventCompat.getY(ev, index);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        if (mScroller.isFinished()) {
            // The touch slop is read on the first handled touch.
            if (mTouchSlop <= 0) {
                ViewConfiguration conf = ViewConfiguration.get(getContext());
                mTouchSlop = conf.getScaledTouchSlop();
            }
            final int action = MotionEventCompat.getActionMasked(ev);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    pointerId = MotionEventCompat.getPointerId(ev, 0);
                    touchFromX = getTouchEventX(ev, pointerId);
                    touchFromY = getTouchEventY(ev, pointerId);
                    handleSlop = false;
                    break;
                case MotionEvent.ACTION_UP:
                    // A lift without movement past the slop is a tap on the shown item, reported
                    // with the adapter's id for it.
                    if (getOnItemClickListener() != null && !handleSlop && !this.activelist.isEmpty()) {
                        ViewInfo vi = this.activelist.get(0);
                        long id = uiAdapter.getItemId(vi.position);
                        getOnItemClickListener().onItemClick(this, vi.itemView, vi.position, id);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!handleSlop && MotionEventCompat.findPointerIndex(ev, pointerId) >= 0) {
                        float x = getTouchEventX(ev, pointerId);
                        float y = getTouchEventY(ev, pointerId);
                        float absx = Math.abs(touchFromX - x);
                        float absy = Math.abs(touchFromY - y);
                        // Movement past the slop on either axis marks the gesture as a move until
                        // the next down.
                        handleSlop = absx > mTouchSlop || absy > mTouchSlop;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // extra pointers are not handled
                    return intercept;
                default:
            }
            intercept = true;
        }
        return intercept;
    }

    /**
     * Rebuilds the item views on every data change notification.
     */
    class TurnObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            adapterChanged();
        }
    }

    /**
     * Pairs an item view with its view type, for reuse, and its adapter position, for clicks and
     * turn callbacks.
     */
    class ViewInfo {
        int viewType;
        View itemView;
        int position;
    }

    /**
     * Margin-aware parameters; measure and layout cast every child's parameters to this type.
     */
    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * Called at the start of each turn, before the scroll, with the outgoing and incoming
     * positions and views; the outgoing view is still attached then.
     */
    public interface OnTurnListener {
        void onStartTurn(int from, int to, View fromView, View toView);
    }
}
