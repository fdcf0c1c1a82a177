/*
 * A vertical pager that shows one adapter page per inner height, stacking pages at position ×
 * height and moving between them by scrolling. Only the current page and its neighbours, at most
 * three, are attached as children. Pages leaving that window go to a recycle list and are reused
 * by view type when installChild binds a new position. The overridden scrollTo recomputes the
 * current page on every scroll and rebuilds the window, so finger drags from onTouchEvent and
 * Scroller frames from computeScroll keep the window in step. On release, onTouchFinish snaps to
 * the nearest page, or to a neighbour after a fling, and the listener hears page changes and
 * overscroll.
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

import com.eldania.ishop.R;

import java.util.ArrayList;
import java.util.List;

public class PageVertView extends ViewGroup{
    public PageVertView(Context context){
        this(context, null);
    }

    public PageVertView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    /**
     * Reads the overscroll distance from the first styleable attribute, defaulting to 0, and takes
     * density-scaled fling, paging-slop and touch-slop thresholds from ViewConfiguration; mcurrent
     * starts at -1, meaning no page.
     */
    public PageVertView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageVertView);
        overScroll = a.getDimensionPixelSize(0, 0);
        a.recycle();
        scroller = new Scroller(context);
        recylist = new ArrayList<ViewInfo>();
        showlist = new ArrayList<ViewInfo>();
        scroller = new Scroller(context);
        mcurrent = -1;
        ViewConfiguration conf = ViewConfiguration.get(context);
        flingspeed = conf.getScaledMinimumFlingVelocity();
        pagingslop = conf.getScaledPagingTouchSlop();
        mTouchSlop = conf.getScaledTouchSlop();
    }

    public int getCurrent(){return mcurrent;}
    public void setPagerListener(PagerListener listener){this.listener = listener;}
    /**
     * Recycles every shown child, installs pages 0 and 1 (only 0 for a single item), and resets
     * the offset through super.scrollTo so the window logic of the overridden scrollTo is not
     * rerun.
     */
    public void setAdapter(FreshAdapter adapter){
        mAdapter = adapter;
        destroyChild();
        installPager();
        super.scrollTo(0, 0);
        invalidate();
    }

    /**
     * Clears all children and sets the current page to -1, so the next scrollTo sees a page change
     * and rebuilds the window. While an animation runs, it restarts one from the same offset
     * within a page, shifted one page above 0: scroll 1250 at height 500 gives 250 - 500 = -250,
     * animated up to 0 over 250 ms.
     */
    public void dataInvalid(){
        destroyChild();
        if(scroller.isFinished()){
            scrollTo(0, 0);
        }else{
            scroller.abortAnimation();
            int cur_scroll = getScrollY();
            int pageheight = getItemHeight();
            int startY = cur_scroll % pageheight - pageheight;
            int duration = get_duration(startY, 0);
            scroller.startScroll(0, startY, 0, -startY, duration);
            invalidate();
        }
    }

    /**
     * Rebuilds the window around position after its data changed: for 5 items and position 2 the
     * window is 1..3, holders outside it are recycled, missing ones installed and present ones
     * rebound through refreshChild.
     */
    public void dataRefresh(int position){
        int itemcount = getItemCount();
        if(itemcount <= 0){
            destroyChild();
        }else{
            int stop = Math.min(position + 1, itemcount - 1);
            int from = Math.max(position - 1, 0);
            if(position > stop)position = stop;
            if(position < from)position = from;
            int datasize = showlist.size();
            for(int i=datasize-1;i>= 0;i--){
                ViewInfo vi = showlist.get(i);
                if(vi.position < from || vi.position > stop)recycleChild(vi);
            }
            for(int i=from;i<=stop;i++){
                if(!hasPosition(i)){
                    installChild(i);
                }else{
                    refreshChild(i);
                }
            }
            set_current(position);
            invalidate();
        }
    }

    /**
     * Each shown page is measured at exactly the padded inner size, so one page fills the visible
     * area.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for(ViewInfo vi:showlist){
            measureChild(vi);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b){
        for(ViewInfo vi:showlist){
            layout_child(vi);
        }
    }

    private void measureChild(ViewInfo vi){
        final int width = getItemWidth();
        final int height = getItemHeight();
        final int widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        final int heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        vi.itemView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Only real pages are reported; the -1 set when children are cleared is not.
     */
    private void set_current(int cur){
        mcurrent = cur;
        if(listener != null && mcurrent >= 0){
            listener.onPageChanged(cur, getItemCount());
        }
    }

    /**
     * Pages stack downward: at height 800, position 2 has its top at paddingTop + 1600, which
     * scrollY 1600 brings into view.
     */
    private void layout_child(ViewInfo vi){
        int item_width = getItemWidth();
        int item_height = getItemHeight();
        int cur_pos = vi.position;
        int l = getPaddingLeft();
        int r = l + item_width;
        int t = getPaddingTop() + item_height * cur_pos;
        int b = t + item_height;
        vi.itemView.layout(l, t, r, b);
    }

    /**
     * Takes the most recently recycled holder of the same view type and removes it from the list,
     * so the caller owns it. Otherwise it makes a new holder whose itemView is null, which the
     * adapter then receives as the view to reuse.
     */
    private ViewInfo getRecycler(int position){
        int viewtype = mAdapter.getViewType(position);
        for(int i=recylist.size()-1;i >= 0;i--){
            ViewInfo vi = recylist.get(i);
            if(vi.viewtype == viewtype){
                return recylist.remove(i);
            }
        }
        return new ViewInfo(viewtype);
    }

    private boolean hasPosition(int position){
        boolean result = false;
        for(ViewInfo vi:showlist){
            if(vi.position == position){
                result = true;
                break;
            }
        }
        return result;
    }

    private int getItemCount(){
        return mAdapter != null ? mAdapter.getCount() : 0;
    }

    private int getItemWidth(){
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getItemHeight(){
        return getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Offset that shows the last page, e.g. 4 items at height 500 give 1500; 0 when there are no
     * items.
     */
    private int getMaxScrollY(){
        int pageheight = getItemHeight();
        int itemcount = getItemCount();
        return itemcount > 0 ? (itemcount - 1)*pageheight : 0;
    }

    /**
     * Animation time in ms equals the distance in pixels, capped at 360: 120 px takes 120 ms, 900
     * px takes 360 ms.
     */
    private int get_duration(int start, int end){
        return Math.min(Math.abs(end - start), 360);
    }

    /**
     * Detaches without requesting a layout and moves the holder, view included, from showlist to
     * recylist for reuse.
     */
    private void recycleChild(ViewInfo vi){
        removeViewInLayout(vi.itemView);
        cleanupLayoutState(vi.itemView);
        showlist.remove(vi);
        recylist.add(vi);
    }

    /**
     * Passes the holder's current view to the adapter for rebinding. If a different view comes
     * back, the old one is detached and the new one is measured and laid out at once, because
     * addViewInLayout triggers no layout pass.
     */
    private void refreshChild(int pos){
        ViewInfo find = null;
        for(ViewInfo vi:showlist){
            if(vi.position == pos){
                find = vi;
                break;
            }
        }
        View old = find.itemView;
        find.itemView = mAdapter.getView(pos, old, this);
        if(find.itemView != old){
            removeViewInLayout(old);
            cleanupLayoutState(old);
            addViewInLayout(find.itemView, 0, generateDefaultLayoutParams(), true);
            measureChild(find);
            layout_child(find);
        }
    }

    /**
     * The new page is measured and placed immediately, since addViewInLayout does not schedule
     * layout.
     */
    private void installChild(int position){
        ViewInfo vi = getRecycler(position);
        vi.itemView = mAdapter.getView(position, vi.itemView, this);
        vi.position = position;
        showlist.add(vi);
        LayoutParams lp = generateDefaultLayoutParams();
        addViewInLayout(vi.itemView, 0, lp, true);
        measureChild(vi);
        layout_child(vi);
    }

    /**
     * Walks backward because recycleChild removes entries from showlist.
     */
    private void destroyChild(){
        int size = showlist.size();
        for(int i=size-1;i >= 0;i--){
            ViewInfo vi = showlist.get(i);
            recycleChild(vi);
        }
        set_current(-1);
    }

    private void installPager(){
        int itemcount = getItemCount();
        if(itemcount > 0){
            int pos = itemcount > 1 ? 1 : 0;
            for(int i=0;i <= pos;i++){
                installChild(i);
            }
            set_current(0);
        }
    }

    /**
     * When the tracked pointer lifts, tracking moves to the other pointer (index 1 if index 0
     * lifted, else 0). The touch origin and starting offset are rebased so the drag continues
     * without a jump, and velocity history is cleared.
     */
    private void onSecondaryUp(MotionEvent ev){
        int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == pointer_id) {
            if(ev_tracker != null)ev_tracker.clear();
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            pointer_id = ev.getPointerId(newPointerIndex);
            touchFromX = ev.getX(newPointerIndex);
            touchFromY = ev.getY(newPointerIndex);
            slideFromY = getScrollY();
        }
    }

    /**
     * The page is rounded to the nearest: at height 500, scrollY 260 gives (250 + 260) / 500 = 1.
     * On a change, the window is rebuilt and the current page updated before the offset is
     * applied.
     */
    @Override
    public void scrollTo(int scrollX, int scrollY){
        int itemcount = getItemCount();
        int pageheight = getItemHeight();
        int cur_pos = pageheight > 0 ? (pageheight/2 + scrollY)/pageheight : 0;
        if(itemcount > 0 && cur_pos != mcurrent){
            int stop = Math.min(cur_pos + 1, itemcount - 1);
            int from = Math.max(cur_pos - 1, 0);
            if(cur_pos > stop)cur_pos = stop;
            if(cur_pos < from)cur_pos = from;
            int datasize = showlist.size();
            for(int i=datasize-1;i>= 0;i--){
                ViewInfo vi = showlist.get(i);
                if(vi.position < from || vi.position > stop)recycleChild(vi);
            }
            for(int i=from;i<=stop;i++){
                if(!hasPosition(i))installChild(i);
            }
            set_current(cur_pos);
        }
        super.scrollTo(scrollX, scrollY);
    }

    /**
     * Takes over the gesture when a down arrives during an animation, or when a move passes touch
     * slop mostly vertically. That means |dy| must exceed the slop and twice |dx|: dy 40 with dx
     * 15 qualifies, with dx 25 it does not.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev){
        boolean result = false;
        switch(ev.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                pointer_id = ev.getPointerId(0);
                final boolean finished = scroller.isFinished();
                if(!finished)result = true;//正在滚动时拦截
                else{
                    slideFromY = getScrollY();
                    touchFromX = ev.getX();
                    touchFromY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryUp(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                int index = ev.findPointerIndex(pointer_id);
                int dis_x = (int) (touchFromX - ev.getX(index));
                int dis_y = (int) (touchFromY - ev.getY(index));
                if(Math.abs(dis_y) > mTouchSlop && Math.abs(dis_y) > Math.abs(dis_x)*2){
                    ViewParent parent = getParent();
                    if(parent != null)parent.requestDisallowInterceptTouchEvent(true);
                    haveSloped = true;
                    result = true;
                }
                break;
        }
        return result;
    }

    /**
     * Without a fast fling the nearest page wins. A fling upward (negative velocity) moves one
     * page further, but only if the offset has not already passed the nearest page's top by the
     * paging slop. For example, at height 500 and scrollY 1100 the nearest page is 2, and 1100 >
     * 1000 - slop moves it to 3. A downward fling mirrors this, and the target is clamped to
     * 0..count-1 before animating to target × height.
     */
    private void onTouchFinish(){
        ev_tracker.computeCurrentVelocity(1000);
        float speed = ev_tracker.getYVelocity();
        int pageheight = getItemHeight();
        int cur_pos = (getScrollY() + pageheight/2)/pageheight;
        if(Math.abs(speed) > flingspeed){
            if(speed < 0){
                if(getScrollY() > pageheight*cur_pos - pagingslop){
                    cur_pos += 1;
                }
            }else{
                if(getScrollY() < pageheight*cur_pos + pagingslop){
                    cur_pos -= 1;
                }
            }
            if(cur_pos >= getItemCount())cur_pos -= 1;
            if(cur_pos < 0)cur_pos = 0;
        }
        int fromY = getScrollY();
        int destY = cur_pos*pageheight;
        int duration = get_duration(fromY, destY);
        scroller.startScroll(0, fromY, 0, destY - fromY, duration);
        invalidate();
    }

    /**
     * Always consumes the event. A down during an animation stops it and treats the drag as
     * already started; otherwise the drag starts only after the slop test.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev){
        int action = ev.getActionMasked();
        getItemHeight();
        if(ev_tracker == null)ev_tracker = VelocityTracker.obtain();
        ev_tracker.addMovement(ev);
        switch(action){
            case MotionEvent.ACTION_DOWN:
                if(!scroller.isFinished()){
                    ViewParent parent = getParent();
                    if(parent != null)parent.requestDisallowInterceptTouchEvent(true);
                    scroller.abortAnimation();
                    haveSloped = true;
                }else{
                    haveSloped = false;
                }
                pointer_id = ev.getPointerId(0);
                slideFromY = getScrollY();
                touchFromX = ev.getX();
                touchFromY = ev.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryUp(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                int index = ev.findPointerIndex(pointer_id);
                int dis_x = (int) (touchFromX - ev.getX(index));
                int dis_y = (int) (touchFromY - ev.getY(index));
                if(!haveSloped){
                    haveSloped = Math.abs(dis_y) > mTouchSlop && Math.abs(dis_y) > Math.abs(dis_x)*2;
                    if(haveSloped){
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if(haveSloped){
                    // The offset moves opposite to the finger from the down point: finger up 100
                    // px gives slideFromY + 100.
                    int dest_y = slideFromY + dis_y;
                    int maxy = getMaxScrollY();
                    // allow scrolling past the last page by overScroll pixels
                    int limit = maxy > 0 ? maxy + overScroll : maxy;
                    if(dest_y > limit)dest_y = limit;
                    if(dest_y < 0)dest_y = 0;
                    scrollTo(0, dest_y);
                    // Reports pixels dragged past the last page, only when there is more than one
                    // page.
                    if(dest_y > maxy && maxy > 0 && listener != null){
                        listener.onOverScroll(dest_y - maxy);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snapping, and the tracker's release, happen only after a real drag; otherwise
                // the tracker carries over to the next gesture.
                if(haveSloped){
                    onTouchFinish();
                    ev_tracker.recycle();
                    ev_tracker = null;
                }
                break;
        }
        return true;
    }

    /**
     * Each animation frame goes through the overridden scrollTo so the attached pages follow.
     */
    @Override
    public void computeScroll(){
        if(scroller.computeScrollOffset()){
            int cur_y = scroller.getCurrY();
            scrollTo(0, cur_y);
            invalidate();
        }
    }

    /**
     * Scrolling up is reported only when away from the top; any other direction reports true.
     */
    @Override
    public boolean canScrollVertically(int direction){
        if(direction < 0){
           return getScrollY() > 0;
        }
        return true;
    }

    /**
     * Pairs a page view with its fixed view type, used to match recycled holders, and with the
     * position it is bound to.
     */
    static class ViewInfo{
        public ViewInfo(int viewtype){this.viewtype = viewtype;}
        int viewtype;
        int position;
        View itemView;
    }

    private Scroller scroller;
    private int flingspeed;
    private int pagingslop;
    private int mTouchSlop;
    private int overScroll;

    private VelocityTracker ev_tracker;
    /**
     * Scroll offset when the gesture began; drag distances are added to it.
     */
    private int slideFromY;
    private float touchFromX;
    private float touchFromY;
    private int pointer_id;
    private PagerListener listener;
    private FreshAdapter mAdapter;
    private boolean haveSloped;
    /**
     * Detached holders waiting for reuse.
     */
    private List<ViewInfo> recylist;
    /**
     * Attached holders, the current page and its neighbours.
     */
    private List<ViewInfo> showlist;
    private int mcurrent;
}
