/*
 * A vertical pager that shows one full-height page at a time, with page views supplied by a
 * FreshAdapter, and keeps only the current page and its immediate neighbours attached. The touch
 * handlers turn a vertical drag into scrollY. The overridden scrollTo turns a scroll offset that
 * lands on a page boundary into a new current page, rebuilding the attached window and notifying
 * the PagerListener. On release, onTouchFinish snaps to a page with the Scroller, and
 * computeScroll replays each animation step through the same scrollTo. showlist, recylist,
 * mCurrent and the touch fields are shared by all of these; setAdapter installs the first pages,
 * and noticeAppend or noticeDelete resync the window after the adapter's data changes.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Scroller;

import com.eldania.ishop.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 纵向整页翻动的容器，由适配器提供子View，只保留当前页及相邻页。
 */
public class HomePageView extends ViewGroup {

    /**
     * 专门处理scroll滚动的问题
     */
    private Scroller scroller;
    /**
     * 手指移动距离要超过这个下限才能滑动.
     */
    private int mTouchSlop;
    /**
     * fling时决定是否翻到下一页的距离容差
     */
    private int pagingslop;

    /**
     * 底部允许超出滚动的距离
     */
    private int overScroll;
    /**
     * 滑动速度 。 滑动速度超过这个就变成fling
     */
    private int flingspeed;

    /**
     * 上一次的手势滑动到哪里了(X)
     */
    private float touchFromX;
    /**
     * 上一次的手势滑动到哪里了(Y)
     */
    private float touchFromY;

    /**
     * 上一次MOVE 滑动到哪里了(X)
     */
    private float touchLastX;
    /**
     * 上一次MOVE滑动到哪里了(Y)
     */
    private float touchLastY;
    /**
     * 这次此处滑动有没有开始滑动。
     */
    private boolean haveSloped;

    /**
     * 手势开始时的scrollY
     */
    private int slideFromY;

    /**
     * Id of the pointer whose movement drives the drag; it is switched to the remaining finger in
     * onSecondaryUp when this one lifts.
     */
    private int pointer_id;

    /**
     * 增加速度跟踪器
     */
    private VelocityTracker ev_tracker;
    /**
     * ViewInfo entries that have been detached from the view group by recycleChild.
     */
    private List<ViewInfo> recylist;
    /**
     * ViewInfo entries currently attached as children, one per adapter position in the window
     * around mCurrent.
     */
    private List<ViewInfo> showlist;
    /**
     * Index of the page the scroll offset is on; -1 means no page is installed, as set by
     * destroyChild.
     */
    private int mCurrent;
    private PagerListener listener;
    private FreshAdapter mAdapter;

    public HomePageView(Context context) {
        this(context,null);
    }

    public HomePageView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public HomePageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Reads the overScrollFoot attribute, which sets how far past the last page a drag may go;
        // it defaults to 0, which disables overscroll.
        TypedArray ta=context.obtainStyledAttributes(attrs, R.styleable.HomePageView);
        overScroll = ta.getDimensionPixelSize(R.styleable.HomePageView_overScrollFoot,0);
        ta.recycle();
        scroller = new Scroller(context);
        recylist = new ArrayList<>();
        showlist = new ArrayList<>();
        scroller = new Scroller(context);
        mCurrent = -1;
        ViewConfiguration conf = ViewConfiguration.get(context);
        // The minimum fling velocity is in pixels per second, matching the units used after
        // computeCurrentVelocity(1000) in onTouchFinish.
        flingspeed = conf.getScaledMinimumFlingVelocity();
        pagingslop = conf.getScaledPagingTouchSlop();
        mTouchSlop = conf.getScaledTouchSlop();
    }

    public int getCurrent(){
        return mCurrent;
    }

    public void setPagerListener(PagerListener listener) {
        this.listener = listener;
    }

    /**
     * Detaches any old pages and sets mCurrent to -1, installs page 0 and, if present, page 1,
     * then scrolls to the top page.
     */
    public void setAdapter(FreshAdapter adapter) {
        mAdapter = adapter;
        destroyChild();
        installPager();
        adjusctScroll();
        invalidate();
    }

    /**
     * Shifts every attached page's position down by count, as though count items had been removed
     * ahead of them, then clamps the current page into the new item range and installs any missing
     * neighbours. If the adapter is now empty, all pages are detached instead.
     */
    public void noticeDelete(int count){
        if(count>0) {
            int itemCount = getItemCount();
            int itemHeight = getItemHeight();
            if(itemCount<=0){
                destroyChild();
            }else{
                int position = mCurrent-count;
                if (position >= itemCount) {
                    position = itemCount - 1;
                }
                if (position < 0) {
                    position = 0;
                }
                int fromview = position - 1;
                int stopview = position + 1;
                if (fromview < 0) {
                    fromview = 0;
                }
                if (stopview >= itemCount) {
                    stopview = itemCount - 1;
                }
                int datasize = showlist.size();
                for (int i = datasize - 1; i >= 0; i--) {
                    ViewInfo vi = showlist.get(i);
                    // Positions must be shifted before the window test, so that each page is
                    // compared and relaid at its new index.
                    vi.position -= count;
                    if (vi.position < fromview || vi.position >=stopview) {
                        recycleChild(vi);
                    }else{
                        // Relayout is required because a page's top edge is derived from its
                        // position, which just changed.
                        layout_child(vi);
                    }
                }
                if (position > stopview) {
                    position = stopview;
                }
                if (position < fromview) {
                    position = fromview;
                }
                for (int i = fromview; i <= stopview; i++) {
                    if(!hasPosition(i))
                        installChild(i);
                }
                mCurrent = position;
                adjusctScroll();
            }
        }
    }

    /**
     * Used after items are added or changed: clamps mCurrent into range (-1 becomes 0), detaches
     * pages outside position-1..position+1 and installs missing ones. For example, with mCurrent
     * -1 and 3 items, the result is position 0 with pages 0 and 1 attached.
     */
    public void noticeAppend(){
        int itemCount = getItemCount();
        if(itemCount<=0){
            destroyChild();
        }else{
            int position = mCurrent;
            if (position >= itemCount) {
                position = itemCount - 1;
            }
            if (position < 0) {
                position = 0;
            }
            int fromview = position - 1;
            int stopview = position + 1;
            if (fromview < 0) {
                fromview = 0;
            }
            if (stopview >= itemCount) {
                stopview = itemCount - 1;
            }
            if (position > stopview) {
                position = stopview;
            }
            if (position < fromview) {
                position = fromview;
            }
            int datasize = showlist.size();
            // Iterates backwards because recycleChild removes the entry from showlist.
            for (int i = datasize - 1; i >= 0; i--) {
                ViewInfo vi = showlist.get(i);
                if (vi.position < fromview || vi.position >stopview) {
                    recycleChild(vi);
                }
            }
            for(int i= fromview;i<=stopview;i++){
                if(!hasPosition(i))
                    installChild(i);
            }
            // The listener hears only of a real page change, such as the first page appearing
            // after the adapter was empty.
            if(position!=mCurrent) {
                if(listener!=null)
                    listener.onPageChanged(position, itemCount);
            }
            mCurrent = position;
            adjusctScroll();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass call sets this view's measured size; children are then measured at
        // exactly one page size, and the scroll offset is reapplied for a possibly new page
        // height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for(ViewInfo info:showlist){
            measureChild(info);
        }
        adjusctScroll();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each page is placed at its own absolute offset, so moving between pages only changes
        // scrollY and never needs a relayout.
        for(ViewInfo info:showlist){
            layout_child(info);
        }
    }

    private boolean hasPosition(int position){
        boolean result=false;
        for(ViewInfo vi:showlist){
            if(vi.position==position){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Every page is measured as exactly this view's inner width and height, minus padding.
     */
    private void measureChild(ViewInfo vi) {
        int width = getItemWidth();
        int height = getItemHeight();
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(width,MeasureSpec.EXACTLY);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(height,MeasureSpec.EXACTLY);
        vi.itemView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Realigns the scroll offset with mCurrent after a size or data change. If an animation is in
     * flight, it restarts toward the new target while keeping the fractional page offset. For
     * example, with height 1000, mCurrent 2, currY 2600 and destY 3000: partY is 600, start is
     * 1600, and the animation runs 400px, capped at 360 ms.
     */
    private void adjusctScroll() {
        if (getMeasuredHeight() > 0) {
            int itemHeight = getItemHeight();
            int finalY = itemHeight * mCurrent;
            if (finalY < 0) {
                finalY = 0;
            }
            if (!scroller.isFinished()) {
                if (scroller.getFinalY() != finalY) {
                    int destY = scroller.getFinalY();
                    int currY = scroller.getCurrY();
                    int partY = currY % itemHeight;
                    int i;
                    if (destY >= currY)
                        i = finalY + partY - itemHeight;
                    else
                        i = finalY + partY;
                    int millis = get_duration(i, finalY);
                    scroller.startScroll(0, i, 0, finalY - i, millis);
                    invalidate();
                }
            } else if (haveSloped) {
                int diffrent = getScrollY() % itemHeight;
                finalY = finalY + diffrent;
                if (getScrollY() != finalY)
                    scrollTo(0, finalY);
                touchFromX = touchLastX;
                touchFromY = touchLastY;
                slideFromY = finalY;
            } else {
                if (getScrollY() != finalY)
                    scrollTo(0, finalY);
            }
        }
    }

    /**
     * 按位置布局单个child
     */
    private void layout_child(ViewInfo vi) {
        int item_width = getItemWidth();
        int itemHeight = getItemHeight();
        int left = getPaddingLeft();
        int right = left + item_width;
        // For example, with paddingTop 20, page height 1000 and position 3, top is 3020.
        int top=getPaddingTop()+vi.position*itemHeight;
        int bottom= top+itemHeight;
        vi.itemView.layout(left, top, right, bottom);
    }

    /**
     * Pairs an attached page view with the adapter view type it was created for and its current
     * adapter position.
     */
    static class ViewInfo {
        View itemView;
        int viewtype;
        int position;

        public ViewInfo(int viewtype) {
            this.viewtype = viewtype;
        }
    }

    private ViewInfo getRecycler(int position){
        int viewtype = mAdapter.getViewType(position);
        for(int i= recylist.size()-1;i>=0;i--){
            ViewInfo vi = recylist.get(i);
            if(vi.viewtype==viewtype)
            {
                recylist.remove(i);
                break;
            }
        }
        ViewInfo r = new ViewInfo(viewtype);
        return r;
    }

    private int getItemCount() {
        return mAdapter != null ? mAdapter.getCount() : 0;
    }

    private int getItemWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    /**
     * Page height is this view's measured height minus vertical padding; it is 0 before the first
     * measure pass.
     */
    private int getItemHeight() {
        return getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int getMaxScrollY() {
        int itemHeight = getItemHeight();
        int itemCount = getItemCount();
        // The scroll offset of the last page's top, for example 4000 for 5 pages of height 1000.
        return itemCount > 0 ? ((itemCount - 1) * itemHeight) : 0;
    }

    /**
     * Treats the distance in pixels as milliseconds, capped at 360, so short snaps are quicker.
     */
    private int get_duration(int start, int stop) {
        return Math.min(Math.abs(stop - start), 360);
    }

    private void recycleChild(ViewInfo vi){
        // The InLayout variants avoid triggering a new layout request while the window is being
        // rebuilt during scrolling.
        removeViewInLayout(vi.itemView);
        cleanupLayoutState(vi.itemView);
        showlist.remove(vi);
        recylist.add(vi);
    }

    private void refreshChild(int position){
        ViewInfo find=null;
        for(ViewInfo vi:showlist){
            if(vi.position==position) {
                find = vi;
                break;
            }
        }
        find.itemView = mAdapter.getView(position, find.itemView, this);
    }

    private void installChild(int position) {
        ViewInfo vi = getRecycler(position);
        vi.itemView = mAdapter.getView(position,vi.itemView,this);
        vi.position = position;
        showlist.add(vi);
        LayoutParams lp = generateDefaultLayoutParams();
        // The view is added at index 0 without a layout request, so it must be measured and placed
        // here by hand before it can be drawn.
        addViewInLayout(vi.itemView, 0, lp, true);
        measureChild(vi);
        layout_child(vi);
    }

    private void destroyChild() {
        // 回收View组建,不再显示的清除出去
        int size=showlist.size();
        // Runs backwards because recycleChild removes from showlist.
        for(int i= size-1;i>=0;i--){
            ViewInfo vi = showlist.get(i);
            recycleChild(vi);
        }
        mCurrent=-1;
    }

    private void installPager() {
        int count=getItemCount();
        int stop;
        if(count>0){
            // Installs page 0, and page 1 as well when there is more than one item.
            stop = count>1?1:0;
            for(int i=0;i<=stop;i++){
                installChild(i);
            }
            mCurrent = 0; // 默认
            if(listener!=null)
                listener.onPageChanged(0,getItemCount());
        }
    }

    /**
     * Changes the current page only when scrollY lands exactly on a page boundary inside the item
     * range for a page other than mCurrent. Any other offset just scrolls. For example, with
     * height 1000, mCurrent 2 and 5 items, scrollY 3000 makes page 3 current and keeps pages 2 to
     * 4 attached.
     */
    @Override
    public void scrollTo(int scrollX, int scrollY) {
        int itemHeight = getItemHeight();
        int position = scrollY / itemHeight;
        int itemCount = getItemCount();
        if (scrollY % itemHeight != 0)
            super.scrollTo(scrollX, scrollY);
        else if (position < 0)
            // 停留在头部
            super.scrollTo(scrollX, scrollY);
        else if (position >= itemCount)
            // 停留在底部
            super.scrollTo(scrollX, scrollY);
        else if(position==mCurrent)
            super.scrollTo(scrollX, scrollY);
        else {
            int from = position - 1;
            int stop = position + 1;
            if (from < 0) {
                from = 0;
            }
            if (stop >= itemCount) {
                stop  = itemCount - 1;
            }
            int datasize = showlist.size();
            for (int i = datasize - 1; i >= 0; i--) {
                ViewInfo vi = showlist.get(i);
                if (vi.position < from || vi.position>stop) {
                    recycleChild(vi);
                }
            }
            // Neighbours are installed before the scroll is applied, so the pages next to the new
            // current page are already laid out.
            for (int i=from;i<=stop;i++) {
                    if(!hasPosition(i))
                        installChild(i);
            }
            super.scrollTo(scrollX, scrollY);
            mCurrent = position;
            if(listener!=null){
                listener.onPageChanged(position, getItemCount());
                listener.onPageScroll();
            }
        }
    }

    private void onSecondaryUp(MotionEvent ev){
        // Extracts the index of the pointer that went up from the action bits.
        int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int id = ev.getPointerId(pointerIndex);
        // Only the lifting of the pointer that drives the drag matters. The remaining finger then
        // becomes the driver, with its position and the current scroll as the new origin, so the
        // page does not jump.
        if (id == pointer_id) {
            if(ev_tracker!=null)
                ev_tracker.clear();
			pointer_id = ev.getPointerId(pointerIndex == 0 ? 1 : 0);// 更新当前活动的指针ID
		    touchFromX = ev.getX(pointerIndex == 0 ? 1 : 0);// 更新指针位置
            touchFromY = ev.getY(pointerIndex == 0 ? 1 : 0);
            touchLastX = ev.getX(pointerIndex == 0 ? 1 : 0);
            touchLastY = ev.getY(pointerIndex == 0 ? 1 : 0);
            slideFromY = getScrollY();
		}
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        switch (action) {
            // If a snap animation is still running, the gesture is treated as a drag at once, so
            // touching a moving pager catches it instead of passing the tap to a child.
            case MotionEvent.ACTION_DOWN:
                pointer_id = ev.getPointerId(0);
                if (scroller.isFinished()) {
                    slideFromY = getScrollY();
                    touchFromX = ev.getX();
                    touchFromY = ev.getY();
                    touchLastX = ev.getX();
                    touchLastY = ev.getY();
                    haveSloped = false;
                } else {
                    haveSloped = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int index = ev.findPointerIndex(pointer_id);
                int diffX = (int) (touchFromX - ev.getX(index));
                int diffY = (int) (touchFromY - ev.getY(index));
                touchLastX = ev.getX(index);
                touchLastY = ev.getY(index);
                // A drag starts only once the vertical travel exceeds the touch slop and is more
                // than twice the horizontal travel. For example, with slop 16, diffY 25 and diffX
                // 10 it starts; with diffX 13 it does not.
                if (Math.abs(diffY) > mTouchSlop &&
                        Math.abs(diffY) > Math.abs(diffX) * 2){
                    ViewParent parent = getParent();
                    if (parent != null) {
                        // Stops ancestors, such as an outer scroll container, from taking the rest
                        // of this vertical gesture.
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    haveSloped = true;
               }
               break;
            case MotionEvent.ACTION_POINTER_UP: {
                onSecondaryUp(ev);
                break;
            }
        }
        // Returning true makes the rest of the gesture go to onTouchEvent instead of the child.
        return haveSloped;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        int itemHeight = getItemHeight();
        if(ev_tracker==null)
            ev_tracker = VelocityTracker.obtain();
        ev_tracker.addMovement(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Touching during an animation stops it where it is and continues as a drag from
                // that offset.
                if (!scroller.isFinished()) {
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    scroller.abortAnimation();
                    haveSloped=true;
                } else {
                    haveSloped=false;
                }
                pointer_id = ev.getPointerId(0);
                slideFromY = getScrollY();
                touchFromX = ev.getX();
                touchFromY = ev.getY();
                touchLastX = ev.getX();
                touchLastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                int index = ev.findPointerIndex(pointer_id);
                int diffX = (int) (touchFromX - ev.getX(index));
                int diffY = (int) (touchFromY - ev.getY(index));
                 touchLastX = ev.getX(index);
                 touchLastY = ev.getY(index);
                if(!haveSloped) {
                    haveSloped = Math.abs(diffY) > mTouchSlop && Math.abs(diffY) > Math.abs(diffX) * 2;
                    if (haveSloped)
                        getParent().requestDisallowInterceptTouchEvent(true);
                }
                if(haveSloped){
                    // diffY is origin minus current finger position, so moving the finger up
                    // increases scrollY.
                    int scrollY = slideFromY + diffY;
                    int maxum = getMaxScrollY();
                    // Overscroll past the last page is allowed only when there is more than one
                    // page. For example, with 5 pages of height 1000 and overScroll 200, the drag
                    // is capped at 4200, and at 4150 onOverScroll receives 150.
                    int Max = maxum > 0 ? (maxum + overScroll) : maxum;
                    if (scrollY > Max)
                        scrollY = Max;
                    if (scrollY < 0)
                        scrollY = 0;
                    scrollTo(0, scrollY);
                    if (scrollY > maxum && maxum > 0) {
                        if(listener!=null)
                            listener.onOverScroll(scrollY - maxum);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a real drag snaps to a page; a tap leaves the scroll as it is.
                if(haveSloped){
                    onTouchFinish();
                    haveSloped=false;
                    ev_tracker.recycle();
                    ev_tracker=null;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                onSecondaryUp(ev);
                break;
            }
        }
        return true;
    }

    /**
     * Chooses the target page from the nearest page and the fling velocity, then animates to it.
     * For example, with height 1000 and scrollY 1400, the nearest page is (1400+500)/1000 = 1. An
     * upward fling (negative velocity) moves to page 2 when 1400 exceeds 1000 minus pagingslop,
     * and the target is then clamped into the item range.
     */
    private void onTouchFinish() {
        ev_tracker.computeCurrentVelocity(1000);
        float velocity = ev_tracker.getYVelocity();
        int itemHeight = getItemHeight(); // 单个item的高度
        // Adding half a page before dividing rounds to the nearest page instead of down.
        int position = (getScrollY()+itemHeight/2)/itemHeight;
        if (Math.abs(velocity) > flingspeed) {
               if (velocity < 0) {
                   if (getScrollY() > position * itemHeight - pagingslop)
                         position++;
               } else {
                   if (getScrollY() < position * itemHeight + pagingslop)
                         position--;
               }
            if (position >= getItemCount())
                position = position - 1;
            if (position < 0)
                  position = 0;
        }
            int startY = getScrollY();
            int finalY = itemHeight*position;
            int millis = get_duration(startY,finalY);
            scroller.startScroll(0, startY, 0, finalY - startY,millis);
            invalidate();
    }

    @Override
    public void computeScroll() {
        // Each animation step goes through the overridden scrollTo, so the page window and
        // listener are updated as the snap passes page boundaries.
        if (scroller.computeScrollOffset()) {
            int currX = scroller.getCurrX();
            int currY = scroller.getCurrY();
            scrollTo(currX, currY);
            invalidate();
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // Only upward scrolling is limited, to a positive scrollY; downward always reports true.
        boolean result = true;
        if (direction < 0)
            result = getScrollY() > 0;
        return result;
    }
}
