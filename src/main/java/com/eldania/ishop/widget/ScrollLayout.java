/*
 * Vertically scrolling FrameLayout that positions each child by its LayoutParams.viewBehavior.
 * Normal and sticky children stack one after another below the headers. Header, footer and static
 * children keep a fixed screen position by adding scrollY to their tops. A sticky child stops
 * stickyMargin below the visible top once scrolled past it. onMeasure sorts children into behavior
 * lists and a z-order list, and layoutNormal stores each child's unscrolled top and left in its
 * LayoutParams and recomputes max_scroll. Every scrollTo then calls layoutScroll to move only the
 * pinned and sticky children, using those cached values. Touch input drags scrollY within
 * 0..max_scroll, and an OverScroller, stepped from computeScroll, carries flings and settle
 * animations.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.eldania.ishop.lib.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScrollLayout extends FrameLayout {

    public ScrollLayout(Context context) {
        super(context);
        intialize(context);
    }

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        intialize(context);
    }

    public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        intialize(context);
    }

    /**
     * viewBehavior values; any value other than the header, footer, sticky or static constants is
     * treated as normal by onMeasure and layoutNormal.
     */
    public static final int NORMAL_STYLE = 0;
    public static final int STICKY_STYLE = 1;
    public static final int HEADER_STYLE = 2;
    public static final int FOOTER_STYLE = 3;
    public static final int STATIC_STYLE = 4; // view always fix the screen. static element

    // 吸顶 StickyMargin 使用说明 viewBehavior=STICKY_STYLE 的元素滑动时，若 viewTop - scrollY < stickyMargin，
    // 则 top = stickyMargin + scrollY，停在顶部，不再对齐至 viewTop

    public void setOnScrollListener(OnScrollListener listener) {
        // The listener runs inside scrollTo before super.scrollTo, so getScrollY in the callback
        // still returns the previous offset.
        this.mListener = listener;
    }

    /**
     * These lists are rebuilt from non-GONE children on every onMeasure; layoutNormal sums the
     * header and footer lists to place normal content below the headers and footers above the
     * bottom edge.
     */
    private List<View> headerList;
    private List<View> footerList;
    private List<View> normalList;
    private List<View> stickyList;
    private List<View> staticList;//static element list
    /**
     * This list holds every child, GONE ones included, sorted by drawingLayer for
     * getChildDrawingOrder.
     */
    private List<View> zorderList;//z-order list
    private MyComparator comparator;

    private OverScroller mScroller;
    private VelocityTracker velTracker;

    /**
     * Maximum fling velocity in pixels per second, used to cap the VelocityTracker reading on
     * ACTION_UP.
     */
    private int maxumFling;
    private int mTouchSlop;

    /**
     * Touch origin of the current drag; combined with slideFromY, the scrollY at that origin, it
     * gives the drag target slideFromY + touchFromY - y.
     */
    private float touchFromX;
    private float touchFromY;
    private int slideFromY;

    private int mPointerId;

    /**
     * Content height minus visible height, never negative; it bounds dragging, flinging and cancel
     * settling.
     */
    private int max_scroll;

    private OnScrollListener mListener;

    public static class MyComparator implements Comparator<View> {
        @Override
        public int compare(View o1, View o2) {
            LayoutParams l1 = (LayoutParams) o1.getLayoutParams();
            LayoutParams l2 = (LayoutParams) o2.getLayoutParams();
            // Orders children by ascending drawingLayer; Collections.sort is stable, so children
            // in the same layer keep their child-index order.
            return l1.drawingLayer - l2.drawingLayer;
        }
    }

    /**
     * Called from every constructor; enabling custom drawing order makes the framework consult
     * getChildDrawingOrder.
     */
    public void intialize(Context context){

        comparator = new MyComparator();

        normalList = new ArrayList<>();
        headerList = new ArrayList<>();
        footerList = new ArrayList<>();
        stickyList = new ArrayList<>();
        staticList = new ArrayList<>();
        zorderList = new ArrayList<>();

        setChildrenDrawingOrderEnabled(true);

        mScroller = new OverScroller(context);
        ViewConfiguration conf = ViewConfiguration.get(context);

        maxumFling = conf.getScaledMaximumFlingVelocity();
        mTouchSlop = conf.getScaledTouchSlop();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        //width and height must be EXACTLY
        if(widthMode!=MeasureSpec.EXACTLY||heightMode!=MeasureSpec.EXACTLY){
            // Only exact sizes are accepted; the layout computes its visible area and scroll range
            // from these specs.
            throw new RuntimeException("ScrollLayout width And height must be exactly");
        }

        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        normalList.clear();
        headerList.clear();
        footerList.clear();
        stickyList.clear();
        staticList.clear();
        zorderList.clear();

        int childCount = getChildCount();

        // Find out how big everyone wants to be
        for(int index = 0; index < childCount; index++){
            View child = getChildAt(index);
            LayoutParams lp = (LayoutParams)child.getLayoutParams();
            // The child index is stored before sorting so getChildDrawingOrder can map a sorted
            // position back to the real index.
            lp.drawingOrder = index;//save the original index
            zorderList.add(child);
            if(child.getVisibility()!=GONE){

                int widthSpec;
                int heightSpec;

                if(lp.width > 0){
                    widthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
                }else if(lp.width == LayoutParams.MATCH_PARENT) {
                    int usewidth = measuredWidth - getPaddingLeft()-getPaddingRight()-lp.leftMargin-lp.rightMargin;
                    widthSpec = MeasureSpec.makeMeasureSpec(usewidth, MeasureSpec.EXACTLY);
                }else {
                    // WRAP_CONTENT, 0 or any other non-positive width is measured unbounded, with
                    // a quarter of the inner width as hint (>>2); for example 1080 wide without
                    // padding gives 270.
                    widthSpec = MeasureSpec.makeMeasureSpec((measuredWidth-getPaddingLeft()-getPaddingRight())>>2, MeasureSpec.UNSPECIFIED);
                }

                if(lp.height > 0){
                    heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
                }else {
                    // Any height that is not a positive pixel value, MATCH_PARENT included, is
                    // measured unbounded, so such children take their content height.
                    heightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2, MeasureSpec.UNSPECIFIED);
                }

                if(lp.viewBehavior == HEADER_STYLE) headerList.add(child);
                else if(lp.viewBehavior == FOOTER_STYLE) footerList.add(child);
                else if(lp.viewBehavior == STICKY_STYLE) stickyList.add(child);
                else if(lp.viewBehavior == STATIC_STYLE) staticList.add(child);
                else normalList.add(child);

                child.measure(widthSpec, heightSpec);
            }
        }

        Collections.sort(zorderList, comparator);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The bounds arguments are ignored; placement uses the current scrollY so pinned and
        // sticky children stay correct when relaid out while scrolled.
        int scrollY = getScrollY();
        layoutNormal(scrollY);
    }

    @Override
    public void scrollTo(int x, int y) {
        // Pinned and sticky children are moved for the new y first, then the listener runs, and
        // only then does the offset itself change.
        layoutScroll(y);
        if(mListener!=null) mListener.onScrollTo(x,y);
        super.scrollTo(x,y);
    }

    public static interface OnScrollListener{
        void onScrollTo(int x,int y);
    }

    public void layoutNormal(int scrollY){

        // A first pass totals header and footer heights, margins included; normal content starts
        // below the headers and footers stack upward from the bottom.
        int sumHeaderHeight=0;
        int sumFooterHeight=0;

        int headerSize = headerList.size();
        for(int index = 0; index < headerSize; index++){
            View child = headerList.get(index);
            LayoutParams lp = (LayoutParams)child.getLayoutParams();
            sumHeaderHeight += (child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }

        int footerSize = footerList.size();
        for(int index = 0; index < footerSize; index++){
            View child = footerList.get(index);
            LayoutParams lp = (LayoutParams)child.getLayoutParams();
            sumFooterHeight += (child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }

        int childCount = getChildCount();

        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();

        int parentLeft = 0;
        int parentRight = measuredWidth - getPaddingLeft()-getPaddingRight();
        int parentTop = 0;
        int parentBottom = measuredHeight - getPaddingTop()-getPaddingBottom();

        int childRight = measuredWidth - getPaddingRight();

        int headerTop=0;
        int footerTop=0;
        int normalTop=sumHeaderHeight;

        for(int index = 0; index < childCount; index++){
            View child = getChildAt(index);
            LayoutParams lp = (LayoutParams)child.getLayoutParams();
            if(child.getVisibility()==GONE){
                continue;
            }

            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();


            int gravity = lp.gravity;
            // A negative gravity, FrameLayout's unset value, becomes top-start; layout direction 0
            // (left-to-right) resolves START to LEFT.
            if (gravity < 0) {
                gravity = Gravity.TOP | Gravity.START;
            }
            int absoluteGravity = Gravity.getAbsoluteGravity(gravity, 0);

            int childLeft, childTop;

            switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.LEFT:
                    childLeft = paddingLeft + lp.leftMargin;
                    break;
                case Gravity.RIGHT:
                    childLeft = childRight - width - lp.rightMargin;
                    break;
                case Gravity.CENTER_HORIZONTAL:
                    // Centers inside the padded width; for example inner width 1000 and child 400
                    // gives paddingLeft + 300 plus the margin difference.
                    childLeft = paddingLeft + (parentRight - parentLeft - width) / 2 + lp.leftMargin - lp.rightMargin;
                    break;
                default:
                    childLeft = paddingLeft + lp.leftMargin;
                    break;
            }

            if(lp.viewBehavior == HEADER_STYLE){
                // childViewTop is measured from the visible top; adding scrollY keeps the header
                // at the same screen position at any offset.
                lp.childViewTop = paddingTop + headerTop + lp.topMargin;
                childTop = lp.childViewTop + scrollY;
                headerTop += (height + lp.topMargin + lp.bottomMargin);
            }else if(lp.viewBehavior == FOOTER_STYLE){
                // Footers stack upward from the bottom; for example height 1920, no padding and
                // two 100-high footers put them at 1720 and 1820.
                int footerStart = measuredHeight-paddingBottom-sumFooterHeight;
                lp.childViewTop = footerStart + footerTop + lp.topMargin;
                childTop = lp.childViewTop + scrollY;
                footerTop += (height + lp.topMargin + lp.bottomMargin);
            }else if(lp.viewBehavior == STATIC_STYLE){
                // The vertical bits come from the unresolved gravity, so a default top-start child
                // falls into the TOP case.
                switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                    case Gravity.TOP:
                        lp.childViewTop =  paddingTop + lp.topMargin;
                        break;
                    case Gravity.BOTTOM:
                        lp.childViewTop = measuredHeight - paddingBottom - height - lp.bottomMargin;
                        break;
                    case Gravity.CENTER_VERTICAL:
                        lp.childViewTop = paddingTop + (parentBottom - parentTop - height) / 2 + lp.topMargin - lp.bottomMargin;
                        break;
                    default:
                        lp.childViewTop = paddingTop + lp.topMargin;
                        break;
                }
                childTop = lp.childViewTop + scrollY;
            }else if(lp.viewBehavior == STICKY_STYLE){
                // A sticky child takes a slot in the normal flow, but once scrolled above
                // stickyMargin it is held there. Example: top 500, margin 0, scrollY 600 gives 500
                // - 600 < 0, so childTop becomes 600, i.e. screen top 0.
                lp.childViewTop = normalTop + lp.topMargin + paddingTop ;
                childTop = lp.childViewTop;
                if(lp.childViewTop - scrollY < lp.stickyMargin){
                    childTop = scrollY + lp.stickyMargin;
                }
                normalTop += (height + lp.topMargin + lp.bottomMargin);
            }else{
                lp.childViewTop = normalTop + lp.topMargin + paddingTop ;
                childTop = lp.childViewTop;
                normalTop += (height + lp.topMargin + lp.bottomMargin);
            }

            // The left edge is cached because layoutScroll reuses it without recomputing gravity.
            child.layout(lp.childViewLeft = childLeft, childTop, childLeft + width, childTop + height);
        }

        int contentBottom = normalTop + sumFooterHeight;
        int visibleBottom = measuredHeight - paddingTop - paddingBottom;
        // Example: content ending at 3000 with a visible height of 1920 gives max_scroll 1080;
        // shorter content gives 0.
        int scroll_size = Math.max(0,contentBottom-visibleBottom);

        // onScrollSizeChanged runs only when the range changes, so it can pull back an offset that
        // now lies past the end.
        if(max_scroll!=scroll_size){
            max_scroll = scroll_size;
            onScrollSizeChanged();
        }
    }

    /**
     * This method reuses childViewTop and childViewLeft from the last layoutNormal; normal
     * children are untouched because the scroll offset alone moves them.
     */
    public void layoutScroll(int scrollY){

        int childCount = getChildCount();

        for(int index = 0; index < childCount; index++){
            View child = getChildAt(index);
            if(child.getVisibility()==GONE) continue;
            LayoutParams lp = (LayoutParams)child.getLayoutParams();
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();

            int childLeft;
            int childTop;

            if(lp.viewBehavior == HEADER_STYLE){
                childLeft = lp.childViewLeft;
                childTop = lp.childViewTop + scrollY;
                child.layout(childLeft, childTop, childLeft + width, childTop + height);
            }else if(lp.viewBehavior == FOOTER_STYLE ){
                childLeft = lp.childViewLeft;
                childTop = lp.childViewTop + scrollY;
                child.layout(childLeft, childTop, childLeft + width, childTop + height);
            }else if(lp.viewBehavior == STATIC_STYLE){
                childLeft = lp.childViewLeft;
                childTop = lp.childViewTop + scrollY;
                child.layout(childLeft, childTop, childLeft + width, childTop + height);

            }else if(lp.viewBehavior == STICKY_STYLE){
                childLeft = lp.childViewLeft;
                childTop = lp.childViewTop;
                if(lp.childViewTop - scrollY < lp.stickyMargin){
                    childTop = scrollY + lp.stickyMargin;
                }
                child.layout(childLeft, childTop, childLeft + width, childTop + height);
            }
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(),attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Margins and FrameLayout gravity are carried over; viewBehavior, stickyMargin and
        // drawingLayer fall back to their defaults.
        if (p instanceof FrameLayout.LayoutParams) {
            LayoutParams lp = new LayoutParams((MarginLayoutParams) p);
            lp.gravity = ((FrameLayout.LayoutParams) p).gravity;
            return lp;
        } else if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only this class's LayoutParams pass, so params of any other type are converted through
        // generateLayoutParams before the casts in measure and layout see them.
        return p instanceof LayoutParams;
    }

    /**
     * A running animation is judged by its end position, so a fling heading past the new range is
     * aborted too.
     */
    void onScrollSizeChanged(){
        int current;
        if(mScroller.isFinished()){
            current= getScrollY();
        }else {
            current=mScroller.getFinalY();
        }

        if(current>max_scroll){
            if(!mScroller.isFinished()) mScroller.abortAnimation();
            int sy = getScrollY();
            int my = max_scroll - sy;
            int duration = Math.abs(my);
            // Duration is one millisecond per pixel capped at 360; for example scrollY 1500 with
            // max_scroll 1080 moves -420 over 360 ms.
            mScroller.startScroll(0, sy, 0, my, Math.min(duration, 360));
            invalidate();
        }
    }

    /**
     * If the lifted pointer was the active one, tracking switches to the other of the first two
     * pointers. The origin and slideFromY are reset so the drag continues from the current offset
     * without jumping, and the velocity history is cleared.
     */
    void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mPointerId) {
            if (velTracker != null) velTracker.clear();
            mPointerId = ev.getPointerId(pointerIndex == 0 ? 1 : 0);
            touchFromX = ev.getX(pointerIndex == 0 ? 1 : 0);
            touchFromY = ev.getY(pointerIndex == 0 ? 1 : 0);
            slideFromY = getScrollY();
        }
    }

    /**
     * Set once a drag has passed the slope test; shared between onInterceptTouchEvent and
     * onTouchEvent so later moves scroll immediately.
     */
    private boolean haveSloped;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        int action = event.getActionMasked();
        boolean result = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mPointerId = event.getPointerId(0);
                if (!mScroller.isFinished()) {
                    // A touch during a fling is intercepted at once, so onTouchEvent receives the
                    // DOWN and stops the animation.
                    result = true;
                } else {
                    slideFromY = getScrollY();
                    touchFromX = event.getX();
                    touchFromY = event.getY();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int activePointerIndex = event.findPointerIndex(mPointerId);
                float deltax = Math.abs(touchFromX - event.getX(activePointerIndex));
                float deltay = Math.abs(touchFromY - event.getY(activePointerIndex));
                // Vertical travel must exceed the touch slop and be at least twice the horizontal
                // travel; for example 30 down and 14 across passes (30 >= 28) when the slop is
                // under 30.
                if (deltay > mTouchSlop && deltay >= 2.0F * deltax) {
                    ViewParent parent = getParent();
                    // Ancestors are told not to intercept once this layout takes the vertical
                    // drag.
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                    result = true;
                    haveSloped = true;
                    slideFromY = getScrollY();
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                onSecondaryPointerUp(event);
                break;
            }
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tracker is obtained lazily and recycled on ACTION_UP and ACTION_CANCEL, so each
        // gesture starts with fresh velocity data.
        if (velTracker == null) {
            velTracker = VelocityTracker.obtain();
        }

        velTracker.addMovement(event);
        int action = event.getActionMasked();
        int activePointerIndex = 0;
        float y;
        float deltax, deltay;
        int vely;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Touching during an animation stops it and marks the gesture as already dragging,
                // so the next move scrolls without passing the slope again.
                if (!mScroller.isFinished()) {
                    ViewParent parent = getParent();
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                    mScroller.abortAnimation();
                    haveSloped=true;
                }else {
                    haveSloped=false;
                }
                mPointerId = event.getPointerId(0);
                slideFromY = getScrollY();
                touchFromX = event.getX();
                touchFromY = event.getY();

                break;
            }
            case MotionEvent.ACTION_MOVE: {

                activePointerIndex = event.findPointerIndex(mPointerId);
                deltax = Math.abs(touchFromX - event.getX(activePointerIndex));
                deltay = Math.abs(touchFromY - event.getY(activePointerIndex));
                if(haveSloped){
                    y = event.getY(activePointerIndex);
                    // Example: slideFromY 200, touchFromY 800, finger at 650 gives 350, then
                    // clamped to 0..max_scroll.
                    int dy = (int) (slideFromY + touchFromY - y);
                    dy = Math.max(0, dy);
                    dy = Math.min(max_scroll, dy);
                    scrollTo(0, dy);
                }else if (deltay > mTouchSlop && deltay >= 2.0F * deltax) {
                    haveSloped=true;
                    ViewParent parent = getParent();
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                velTracker.computeCurrentVelocity(1000, maxumFling);
                vely = (int) velTracker.getYVelocity();
                velTracker.recycle();
                velTracker = null;

                int sy = getScrollY();
                // Velocity is negated because a finger moving down, a positive y velocity, must
                // lower scrollY; bounds are 0..max_scroll with no overscroll.
                mScroller.fling(0, sy, 0, -vely, 0, 0, 0, max_scroll, 0, 0);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                int sy = getScrollY();
                // Clamps the current offset into range; if it differs, it animates back with one
                // millisecond per pixel and no cap.
                int dy = sy;
                dy = Math.max(0, dy);
                dy = Math.min(dy, max_scroll);
                velTracker.recycle();
                velTracker = null;
                if(dy != sy){
                    int my = dy - sy;
                    int duration = Math.abs(my);
                    mScroller.startScroll(0, sy, 0, my, duration);
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                onSecondaryPointerUp(event);
                break;
            }
        }
        // Every event is consumed, so this layout keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    public void computeScroll() {
        // While the scroller runs, each frame applies its position through scrollTo, which also
        // moves pinned and sticky children, and invalidate requests the next frame.
        if(mScroller.computeScrollOffset()){
            int cx = mScroller.getCurrX();
            int cy = mScroller.getCurrY();
            scrollTo(cx, cy);
            invalidate();
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Drawing slot i gets the original index of the i-th child in drawingLayer order; if
        // zorderList is shorter than i, the index is used unchanged.
        if(i < zorderList.size()){
            View child = zorderList.get(i);
            LayoutParams lp = (LayoutParams)child.getLayoutParams();
            i = lp.drawingOrder;
        }
        return i;
    }

    /**
     * viewBehavior, stickyMargin and drawingLayer come from XML or code. drawingOrder,
     * childViewTop and childViewLeft are written during measure and layout, then read by
     * layoutScroll and getChildDrawingOrder.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams {

        public int viewBehavior = NORMAL_STYLE;
        public int stickyMargin = 0;
        public int drawingLayer = 0;
        private int drawingOrder = 0;
        private int childViewTop=0;
        private int childViewLeft=0;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(int width, int height, int gravity) {
            super(width, height,gravity);
        }

        public LayoutParams(@NonNull Context c, @Nullable AttributeSet attrs) {
            super(c, attrs);
            // Reads the per-child attributes with defaults of normal behavior, layer 0 and margin
            // 0, then recycles the TypedArray.
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ScrollLayout_Layout);
            viewBehavior = a.getInt(R.styleable.ScrollLayout_Layout_viewBehavior, NORMAL_STYLE);
            this.drawingLayer = a.getInt(R.styleable.ScrollLayout_Layout_drawingLayer, 0);
            this.stickyMargin = a.getDimensionPixelSize(R.styleable.ScrollLayout_Layout_stickyMargin, 0);
            a.recycle();
        }

        public LayoutParams(@NonNull ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(@NonNull MarginLayoutParams source) {
            super(source);
        }
    }
}
