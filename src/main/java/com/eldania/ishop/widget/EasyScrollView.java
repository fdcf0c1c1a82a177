/*
 * Lays out a vertical scroll container and moves its content in response to touch drags, flings
 * and nested scrolling children. onMeasure finds the header and footer and sizes each child.
 * onLayout stacks the column children into flowTop values and derives flowHeight and maxScroll,
 * which updateChildLayout, scrollSelf and canScrollVertically read later. Every delta from this
 * view's own drag or fling goes through scrollShare, and the amount it reports as used lets
 * computeScroll end a fling. For a nested child, the same chain is split between onNestedPreScroll
 * and onNestedScroll. header and footer are reassigned on each measure pass, so they are null
 * until the first one.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.NestedScrollingParent2;
import android.support.v4.view.NestedScrollingParentHelper;
import android.support.v4.view.ViewCompat;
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
import java.util.List;

/**
 * Vertical scroll container. Children stack into one content column (normal) or stay fixed over
 * the viewport (static); a SpecialHeader child sits above the content and a SpecialFooter child
 * below it, each placed by its own onFillLocation.
 * <p>
 * A scroll delta, from this view's own drag or fling or from a nested scrolling child, is shared
 * in turn: an open header or footer takes it first (catchPreScroll), then the ScrollDispatcher
 * (which aligns its children and scrolls them), then this view's own scrollY within [0, max], and
 * what is left pulls the header or footer (catchEndScroll). The content offset moves the column and
 * the footer without touching scrollY: a negative offset lifts the footer into view.
 */
public class EasyScrollView extends FrameLayout implements NestedScrollingParent2 {

    /**
     * Values for LayoutParams.viewBehavior. Only STATIC_STYLE is ever compared against, so any
     * other value is laid out in the content column.
     */
    public static final int NORMAL_STYLE = 0;
    public static final int STATIC_STYLE = 4;

    /**
     * Optional. When it is null, a delta passes straight from the header and footer to scrollSelf.
     */
    private ScrollDispatcher dispatcher;
    private OnScrollListener mListener;
    /**
     * Filled by addSlopProtected and read by isSlopProtected at the moment a drag passes the slop.
     */
    private List<View> slopProtected;
    /**
     * Set during onMeasure to the last visible child of each special type, or null when there is
     * none.
     */
    private SpecialHeader header;
    private SpecialFooter footer;
    private NestedScrollingParentHelper parentHelper;

    /**
     * Extra shift that updateChildLayout adds to column and footer tops. It is independent of
     * scrollY, so it changes neither maxScroll nor what the scroll listener sees.
     */
    private int contentOffset;
    /**
     * Column height including top and bottom padding, set by onLayout. The footer is placed
     * against it.
     */
    private int flowHeight;
    /**
     * Largest allowed scrollY: flowHeight minus the view height, floored at 0. For example, 1500
     * of content in a 1000-tall view gives 500.
     */
    private int maxScroll;
    /**
     * Scratch array reused for onFillLocation and getLocationOnScreen, so these calls do not
     * allocate.
     */
    private int[] location = new int[2];

    private OverScroller mScroller;
    private VelocityTracker velTracker;
    private int mTouchSlop;
    private int minFling;
    private int maxFling;
    /**
     * Last OverScroller position seen by computeScroll. Flings start at 0, so each frame's
     * difference from this value is that frame's delta.
     */
    private int flingLastY;

    private float touchFromX;
    private float touchFromY;
    /**
     * Y position up to which drag deltas have already been applied. It advances by whole pixels
     * only, so fractions carry into the next move.
     */
    private float touchLastY;
    private int mPointerId;
    /**
     * True once the current gesture is a vertical drag this view handles. Also set when a touch
     * lands on a running fling.
     */
    private boolean haveSloped;
    /**
     * Whether the header or footer took the last nested pre-fling. When true, onStopNestedScroll
     * skips sending them a slide end as well.
     */
    private boolean nestFlingCaught;

    public EasyScrollView(Context context) {
        this(context, null);
    }

    public EasyScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EasyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        slopProtected = new ArrayList<>();
        parentHelper = new NestedScrollingParentHelper(this);
        mScroller = new OverScroller(context);
        ViewConfiguration conf = ViewConfiguration.get(context);
        mTouchSlop = conf.getScaledTouchSlop();
        minFling = conf.getScaledMinimumFlingVelocity();
        maxFling = conf.getScaledMaximumFlingVelocity();
        // Static children, then the header, draw above the content column.
        setChildrenDrawingOrderEnabled(true);
    }

    public void setScrollDispatcher(ScrollDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        // Links the dispatcher back to this view, so the dispatcher can call nestScrollBy and the
        // other public methods here.
        if (dispatcher != null) dispatcher.owner = this;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.mListener = listener;
    }

    /**
     * A drag that starts on this view and that it can scroll in the drag's direction is left to
     * it; any other vertical drag is taken by this layout.
     */
    public void addSlopProtected(View view) {
        slopProtected.add(view);
    }

    public int getContentOffset() {
        return contentOffset;
    }

    public void setContentOffset(int offset) {
        // Repositions every child directly instead of requesting a layout, so measured sizes and
        // flowTop values are reused. Header and static children pass through updateChildLayout
        // too, but their tops do not include the offset.
        if (contentOffset != offset) {
            contentOffset = offset;
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                updateChildLayout(getChildAt(i));
            }
            invalidate();
        }
    }

    /** The child's top in the content column, as if the content offset were 0. */
    public int getTopWithNoOffset(View child) {
        // Example: a child with flowTop 300 and an offset of -80 sits at top 220; this returns
        // 300.
        return child.getTop() - contentOffset;
    }

    // ======= measure and layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is taken from the specs whatever their mode, and children are measured against
        // EXACTLY specs of that size. Only the unbounded-height case below changes the result.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        // Cleared first, so a header or footer that is gone or removed stops taking deltas.
        header = null;
        footer = null;
        int flow = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (child instanceof SpecialFooter) {
                footer = (SpecialFooter) child;
                // The footer measures itself against the whole view size, ignoring padding and
                // margins, and adds nothing to the content height.
                footer.onMeasureDimen(widthSpec, heightSpec);
                continue;
            }
            int childWidthSpec = getChildMeasureSpec(widthSpec, paddingH + lp.leftMargin + lp.rightMargin, lp.width);
            int childHeightSpec;
            if (child instanceof SpecialHeader) {
                header = (SpecialHeader) child;
                // The header gets its fixed height or an unbounded one, never the viewport height,
                // and is left out of the flow sum.
                childHeightSpec = lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            } else if (lp.viewBehavior == STATIC_STYLE) {
                // Static children are measured as in a frame, within the padded viewport.
                childHeightSpec = getChildMeasureSpec(heightSpec, paddingV + lp.topMargin + lp.bottomMargin, lp.height);
            } else if (lp.height == LayoutParams.MATCH_PARENT) {
                // One viewport tall, so a list in the column scrolls inside once aligned.
                childHeightSpec = MeasureSpec.makeMeasureSpec(
                        Math.max(0, height - paddingV - lp.topMargin - lp.bottomMargin), MeasureSpec.EXACTLY);
            } else if (lp.height > 0) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            } else {
                // Heights of 0 or wrap_content get an unbounded spec, so the child reports its
                // full content height.
                childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            child.measure(childWidthSpec, childHeightSpec);
            // Only column children count toward flow. This sum is used only for the unbounded case
            // below; onLayout adds the heights up again.
            if (child != header && lp.viewBehavior != STATIC_STYLE) {
                flow += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            }
        }
        // Without a bound on the height (inside another scroller) the view takes its content's.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = flow + paddingV;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // First pass: store each column child's flowTop, stacking margins. With top padding 20, a
        // child with top margin 10 and height 200 gets flowTop 30, and flow moves on to 230 plus
        // its bottom margin.
        int flow = getPaddingTop();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (child == header || child == footer || lp.viewBehavior == STATIC_STYLE) continue;
            lp.flowTop = flow + lp.topMargin;
            flow = lp.flowTop + child.getMeasuredHeight() + lp.bottomMargin;
        }
        flowHeight = flow + getPaddingBottom();
        maxScroll = Math.max(0, flowHeight - getMeasuredHeight());
        // Second pass: every child is placed only after flowHeight is known, because the footer is
        // placed against it.
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) updateChildLayout(child);
        }
        // A shorter content settles back into the new range.
        if (getScrollY() > maxScroll && mScroller.isFinished()) {
            scrollTo(0, maxScroll);
        }
    }

    /**
     * Places one child again from what the last layout pass stored: the header and the footer ask
     * their own location, column children follow the content offset, static ones the scroll.
     */
    public void updateChildLayout(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int width = child.getMeasuredWidth();
        int height = child.getMeasuredHeight();
        int childLeft;
        int childTop;
        if (child == header) {
            // The header receives the top padding as its anchor, and its left and top are read
            // back from location after the call.
            header.onFillLocation(getPaddingTop(), location);
            childLeft = location[0];
            childTop = location[1];
        } else if (child == footer) {
            footer.onFillLocation(flowHeight, location);
            childLeft = location[0];
            // The footer follows the content offset, so a negative offset raises it. The header
            // ignores the offset.
            childTop = location[1] + contentOffset;
        } else {
            childLeft = getChildLeft(lp, width);
            if (lp.viewBehavior == STATIC_STYLE) {
                // Adding scrollY keeps a static child in the same place on screen. Between
                // layouts, onScrollChanged shifts it instead.
                childTop = getStaticTop(lp, height) + getScrollY();
            } else {
                childTop = lp.flowTop + contentOffset;
            }
        }
        child.layout(childLeft, childTop, childLeft + width, childTop + height);
    }

    /**
     * Horizontal placement by gravity, defaulting to top-start when gravity is unset (negative).
     * START resolves as left because layout direction 0 is passed. Example: centred, a 400-wide
     * child in a 1080-wide view with no padding or margins lands at 340.
     */
    private int getChildLeft(LayoutParams lp, int width) {
        int gravity = lp.gravity < 0 ? Gravity.TOP | Gravity.START : lp.gravity;
        int space = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        switch (Gravity.getAbsoluteGravity(gravity, 0) & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                return getPaddingLeft() + (space - width) / 2 + lp.leftMargin - lp.rightMargin;
            case Gravity.RIGHT:
                return getMeasuredWidth() - getPaddingRight() - width - lp.rightMargin;
            default:
                return getPaddingLeft() + lp.leftMargin;
        }
    }

    /**
     * Vertical placement, used only for static children, within the padded viewport. Example: with
     * BOTTOM, a 150-tall child with bottom margin 30 in a 1920-tall view with no padding gets top
     * 1740.
     */
    private int getStaticTop(LayoutParams lp, int height) {
        int gravity = lp.gravity < 0 ? Gravity.TOP | Gravity.START : lp.gravity;
        int space = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                return getPaddingTop() + (space - height) / 2 + lp.topMargin - lp.bottomMargin;
            case Gravity.BOTTOM:
                return getMeasuredHeight() - getPaddingBottom() - height - lp.bottomMargin;
            default:
                return getPaddingTop() + lp.topMargin;
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Static children keep their place on screen.
        int count = getChildCount();
        // Static children are offset rather than laid out again. Scrolling from 100 to 160 moves
        // each one down 60, matching the 60 the content moved up.
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (((LayoutParams) child.getLayoutParams()).viewBehavior == STATIC_STYLE) {
                child.offsetTopAndBottom(t - oldt);
            }
        }
        // The listener hears only scrollY changes, not content offset changes.
        if (mListener != null) mListener.onScrollChange(this, l, t);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Drawing slot i: first the column and the footer, then the header, then static children,
        // each in child order. Touches follow the same order, topmost first.
        int slot = 0;
        // Three passes over the children, one per layer, map slot i to a child index. For children
        // [static, column, header], the order is column, header, static, so slot 0 returns index
        // 1.
        for (int layer = 0; layer < 3; layer++) {
            for (int index = 0; index < childCount; index++) {
                if (getLayer(getChildAt(index)) == layer) {
                    if (slot == i) return index;
                    slot++;
                }
            }
        }
        // Reached only when i is not below childCount, because every child falls into exactly one
        // layer.
        return i;
    }

    /**
     * The header is layer 1 whatever its params; static children are layer 2. Everything else is
     * layer 0, including the footer and children whose params are of another class.
     */
    private int getLayer(View child) {
        if (child instanceof SpecialHeader) return 1;
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return (lp instanceof LayoutParams && ((LayoutParams) lp).viewBehavior == STATIC_STYLE) ? 2 : 0;
    }

    // ======= scroll sharing

    /** Shares a delta as the class comment says; returns how much of it was used. */
    private int scrollShare(View target, int dy, int type) {
        // Each stage receives only what earlier stages left and reports what it used. Example: for
        // dy 100, if the dispatcher uses 30 and scrollSelf uses 50, 20 is left for the header and
        // footer pull.
        int left = dy;
        if (header != null) left -= header.catchPreScroll(left, type);
        if (footer != null && left != 0) left -= footer.catchPreScroll(left, type);
        if (dispatcher != null && left != 0) left -= dispatcher.dispatchParentOnScroll(this, target, left, type);
        left -= scrollSelf(left);
        left -= scrollEnd(left, type);
        // The total used by all stages. It is 0 when nothing moved, which computeScroll treats as
        // the end of a fling.
        return dy - left;
    }

    private int scrollEnd(int dy, int type) {
        int left = dy;
        // The header is offered the rest first; the footer gets only what the header leaves.
        if (header != null && left != 0) left -= header.catchEndScroll(left, type);
        if (footer != null && left != 0) left -= footer.catchEndScroll(left, type);
        return dy - left;
    }

    /** Moves scrollY toward dy inside [0, max]; returns the part used. */
    private int scrollSelf(int dy) {
        int scrollY = getScrollY();
        // Clamp into [0, maxScroll]. Example: scrollY 450, max 500 and dy 80 give 500, returning
        // 50.
        int finalY = Math.max(0, Math.min(maxScroll, scrollY + dy));
        // When scrollY is already past the range, for instance above a max that has just shrunk, a
        // delta is never turned into a move against its own sign. Example: scrollY 600, max 500
        // and dy 10 stay at 600 and return 0.
        if (dy > 0 && finalY < scrollY || dy < 0 && finalY > scrollY) finalY = scrollY;
        if (finalY != scrollY) scrollTo(getScrollX(), finalY);
        return finalY - scrollY;
    }

    /** Scrolls this view as a dispatcher's child; returns how much of dy it used. */
    public int nestScrollBy(int dy, int type) {
        // There is no nested target here, so null is passed on to the dispatcher.
        return scrollShare(null, dy, type);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        int scrollY = getScrollY();
        // True if this view's own scrollY can move that way, or if the dispatcher says it can. The
        // header and footer are not asked. Direction 0 checks only the dispatcher.
        boolean result = direction > 0 ? scrollY < maxScroll : direction < 0 && scrollY > 0;
        return result || dispatcher != null && dispatcher.canScrollVertically(direction);
    }

    private void onSlideStarted() {
        // Runs at the start of a gesture: on a touch down, and when a touch-type nested scroll is
        // accepted.
        if (header != null) header.onSlideStarted();
        if (footer != null) footer.onSlideStarted();
    }

    // ======= own touch

    private boolean isSlopProtected(MotionEvent ev, int direction) {
        // Compares the down event's raw screen coordinates with each view's on-screen box, so a
        // view can sit at any depth. Direction 1 means the finger moves up.
        for (View view : slopProtected) {
            view.getLocationOnScreen(location);
            float x = ev.getRawX() - location[0];
            float y = ev.getRawY() - location[1];
            if (view.isShown() && x >= 0 && y >= 0 && x < view.getWidth() && y < view.getHeight()
                    && view.canScrollVertically(direction)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copy of the gesture's down event. The slop check runs at the later move, but it must test
     * where the drag began. The previous copy is recycled before it is replaced.
     */
    private MotionEvent downEvent;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPointerId = ev.getPointerId(0);
                touchFromX = ev.getX();
                touchFromY = ev.getY();
                touchLastY = touchFromY;
                if (downEvent != null) downEvent.recycle();
                downEvent = MotionEvent.obtain(ev);
                onSlideStarted();
                // A touch during a fling catches the content at once.
                haveSloped = !mScroller.isFinished();
                if (haveSloped) mScroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(mPointerId);
                // A nested scrolling child under the finger scrolls itself and shares through the
                // nested calls.
                if (haveSloped || index < 0 || (getNestedScrollAxes() & ViewCompat.SCROLL_AXIS_VERTICAL) != 0) break;
                float dx = Math.abs(ev.getX(index) - touchFromX);
                float dy = touchFromY - ev.getY(index);
                // Passing the slop needs at least twice as much vertical travel as horizontal. A
                // 30-pixel rise with 20 sideways fails; with 15 sideways it passes.
                if (Math.abs(dy) > mTouchSlop && Math.abs(dy) >= 2.0F * dx
                        && !isSlopProtected(downEvent, dy > 0 ? 1 : -1)) {
                    haveSloped = true;
                    // touchLastY starts at the slop point, so the slop distance itself never
                    // scrolls the content.
                    touchLastY = ev.getY(index);
                    ViewParent parent = getParent();
                    // Stops ancestors from intercepting once this view owns the gesture.
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                haveSloped = false;
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent.
        return haveSloped;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The tracker is created on the first event and released at up or cancel, so each gesture
        // gets a fresh one.
        if (velTracker == null) velTracker = VelocityTracker.obtain();
        velTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPointerId = ev.getPointerId(0);
                touchFromX = ev.getX();
                touchFromY = ev.getY();
                touchLastY = touchFromY;
                // A running fling is stopped, and the new touch counts as a drag at once, with no
                // slop.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                    haveSloped = true;
                }
                if (haveSloped) {
                    ViewParent parent = getParent();
                    if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                } else {
                    onSlideStarted();
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(mPointerId);
                if (index < 0) break;
                float y = ev.getY(index);
                if (!haveSloped) {
                    float dx = Math.abs(ev.getX(index) - touchFromX);
                    float dy = Math.abs(touchFromY - y);
                    // Same slop rule as in onInterceptTouchEvent, but without the protected-view
                    // check.
                    if (dy > mTouchSlop && dy >= 2.0F * dx) {
                        haveSloped = true;
                        touchLastY = y;
                        ViewParent parent = getParent();
                        if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (haveSloped) {
                    // The cast truncates, and touchLastY advances by the same whole pixels. Moving
                    // from 100.0 to 97.6 gives dy 2 and touchLastY 98; the remaining 0.4 joins the
                    // next move.
                    int dy = (int) (touchLastY - y);
                    touchLastY -= dy;
                    if (dy != 0) scrollShare(null, dy, ViewCompat.TYPE_TOUCH);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                velTracker.computeCurrentVelocity(1000, maxFling);
                // Positive when the content is thrown upward, the same sense as a scroll delta.
                int velocity = -(int) velTracker.getYVelocity(mPointerId);
                velTracker.recycle();
                velTracker = null;
                if (haveSloped) {
                    haveSloped = false;
                    // A cancel never flings. Cancels and slow releases end the slide instead.
                    boolean fling = ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocity) > minFling;
                    if (fling) {
                        // The header is offered the fling first, then the footer. The content
                        // flings only if neither takes it.
                        boolean caught = header != null && header.catchUserFling(velocity);
                        if (!caught && footer != null) caught = footer.catchUserFling(velocity);
                        if (!caught) startFling(velocity);
                    } else {
                        // Both the header and the footer are told about the release, with its
                        // velocity.
                        if (header != null) header.catchUserSlide(velocity);
                        if (footer != null) footer.catchUserSlide(velocity);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }
        // Every event is kept, so the rest of a gesture that no child took comes here.
        return true;
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        int pointerIndex = ev.getActionIndex();
        // When the tracked pointer lifts, the other of the first two takes over without a jump.
        if (ev.getPointerId(pointerIndex) == mPointerId) {
            int newIndex = pointerIndex == 0 ? 1 : 0;
            mPointerId = ev.getPointerId(newIndex);
            touchFromX = ev.getX(newIndex);
            touchFromY = ev.getY(newIndex);
            touchLastY = touchFromY;
            // The velocity history restarts, so the lifted pointer's motion does not count toward
            // a fling.
            if (velTracker != null) velTracker.clear();
        }
    }

    private void startFling(int velocity) {
        flingLastY = 0;
        // Flings from 0 over an unbounded range. Where it stops is decided only by the delta
        // sharing in computeScroll.
        mScroller.fling(0, 0, 0, velocity, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            int y = mScroller.getCurrY();
            // Frame deltas are differences between scroller positions. Positions 0, 40 and 75 give
            // deltas 40 and 35.
            int dy = y - flingLastY;
            flingLastY = y;
            // The fling ends where nothing can take its delta any more.
            if (dy != 0 && scrollShare(null, dy, ViewCompat.TYPE_NON_TOUCH) == 0) {
                mScroller.abortAnimation();
            } else {
                // A frame whose delta is 0 keeps the animation running.
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }
    }

    // ======= nested scroll of a child

    @Override
    public boolean onStartNestedScroll(@NonNull View child, @NonNull View target, int axes, int type) {
        // Accepts any nested scroll that includes the vertical axis, whether touch or fling.
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScrollAccepted(@NonNull View child, @NonNull View target, int axes, int type) {
        parentHelper.onNestedScrollAccepted(child, target, axes, type);
        // Only a touch start resets state. A non-touch phase keeps the nestFlingCaught value set
        // by the pre-fling.
        if (type == ViewCompat.TYPE_TOUCH) {
            mScroller.abortAnimation();
            nestFlingCaught = false;
            onSlideStarted();
        }
    }

    @Override
    public void onNestedPreScroll(@NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        // Before the child scrolls: an open header or footer closes first, then the dispatcher
        // brings the child to its aligned place.
        int left = dy;
        if (header != null) left -= header.catchPreScroll(left, type);
        if (footer != null && left != 0) left -= footer.catchPreScroll(left, type);
        if (dispatcher != null && left != 0) left -= dispatcher.dispatchChildPreScroll(this, target, left, type);
        // Only the vertical part is reported as consumed; dx is never consumed.
        consumed[1] = dy - left;
    }

    @Override
    public void onNestedScroll(@NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        // What the child could not use goes on to the dispatcher, this view, then header/footer.
        int left = dyUnconsumed;
        if (dispatcher != null && left != 0) left -= dispatcher.dispatchParentOnScroll(this, target, left, type);
        left -= scrollSelf(left);
        // Whatever the header and footer pull leaves is dropped.
        scrollEnd(left, type);
    }

    @Override
    public void onStopNestedScroll(@NonNull View target, int type) {
        parentHelper.onStopNestedScroll(target, type);
        // When the finger lifts and no fling was caught, the header and footer are told the slide
        // ended with speed 0.
        if (type == ViewCompat.TYPE_TOUCH && !nestFlingCaught) {
            if (header != null) header.catchNestSlide(0);
            if (footer != null) footer.catchNestSlide(0);
        }
    }

    @Override
    public boolean onNestedPreFling(@NonNull View target, float velocityX, float velocityY) {
        // Returning true from a pre-fling tells the child the fling was consumed, so the child
        // does not fling.
        nestFlingCaught = header != null && header.catchNestFling((int) velocityY);
        if (!nestFlingCaught && footer != null) nestFlingCaught = footer.catchNestFling((int) velocityY);
        return nestFlingCaught;
    }

    @Override
    public boolean onNestedFling(@NonNull View target, float velocityX, float velocityY, boolean consumed) {
        // The child's fling is left to the child, and this view does not fling after it.
        return false;
    }

    @Override
    public int getNestedScrollAxes() {
        // Non-zero while a nested scroll is accepted. onInterceptTouchEvent reads it to leave
        // drags to the child.
        return parentHelper.getNestedScrollAxes();
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        // The older NestedScrollingParent calls forward here with the touch type.
        return onStartNestedScroll(child, target, axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        onNestedScrollAccepted(child, target, axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        onNestedPreScroll(target, dx, dy, consumed, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void onStopNestedScroll(View target) {
        onStopNestedScroll(target, ViewCompat.TYPE_TOUCH);
    }

    // ======= layout params

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Margins are kept when converting. viewBehavior starts as NORMAL_STYLE.
        if (p instanceof MarginLayoutParams) return new LayoutParams((MarginLayoutParams) p);
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only this class's params pass, so any others are converted through generateLayoutParams.
        // This is why onMeasure and onLayout can cast without checking.
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {

        public int viewBehavior = NORMAL_STYLE;
        /**
         * Set by onLayout for column children only; the other children never read it.
         */
        private int flowTop;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(@NonNull Context c, @Nullable AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.EasyScrollView_Layout);
            // viewBehavior defaults to NORMAL_STYLE when the attribute is absent, and the array is
            // recycled right after the read.
            viewBehavior = a.getInt(R.styleable.EasyScrollView_Layout_viewBehavior, NORMAL_STYLE);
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
