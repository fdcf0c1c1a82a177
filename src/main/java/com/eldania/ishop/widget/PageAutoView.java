/*
 * Shows adapter items as a horizontally paged, wrap-around carousel that keeps at most three child
 * views: the current item at slot 0 and its neighbours at slots -1 and 1, each placed one page
 * step away from a shared scroll baseline. Paging moves the view's scroll position rather than the
 * children. A drag scrolls freely; release or the timer picks an offset, moves mBaseLine by one
 * page, rebinds the slots around it with skipPosition, and animates the scroll there through the
 * Scroller and computeScroll. Adapter changes and calls made before measuring only set
 * dataChanged, and the children are rebuilt during the next onMeasure. A Timer posts a one-page
 * turn to the UI thread every TURN_DURATION milliseconds; touches pause it, and detaching stops it
 * until the view is attached again.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.eldania.ishop.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PageAutoView extends AdapterView<ListAdapter>{
	/**
	 * Delay before the first automatic turn and the period between turns, in milliseconds, as
	 * passed to Timer.schedule.
	 */
	public static final int TURN_DURATION = 5000;
	
	public interface OnScrollListener{
		/**
		 * Called from every scrollTo, including each animation frame: baseline gets mBaseLine,
		 * diff gets the absolute scroll x, and page gets currentPage.
		 */
		void onScrollChange(int baseline, int diff, int page);
	}
	
	public interface PositionListener{
		/**
		 * Called with the position now at slot 0 and the adapter count, only when that position
		 * differs from the one shown before.
		 */
		void onPositionChange(int pos, int total);
	}

	/**
	 * Last position sent to PositionListener; it is updated only together with that callback.
	 */
	private int currentPage;
	
	private OnScrollListener oListener;
	private PositionListener mListener;
	
	/**
	 * Bound children with their slots: one entry for a single item, three otherwise.
	 */
	private List<ViewInfo> displaylist;
	/**
	 * Detached entries whose holdView installChild hands back to the adapter as convertView.
	 */
	private List<ViewInfo> recyclelist;
	
	private ListAdapter listAdapter;
	private DataObserver dataObserver;
	
	/**
	 * Set when a rebuild must wait for a measured size; onMeasure clears it and calls
	 * refreshChild.
	 */
	private boolean dataChanged;	
	/**
	 * One page step is contentGap plus getRealWidth.
	 */
	private int contentGap;
	/**
	 * Width-to-height ratio used when the height is not exact; zero or less counts as 1.
	 */
	private float proportion;	
	private TurnRunnable turnRunnable;
	
	private VelocityTracker ev_tracker;	 //速度获取
	
	private int mTouchSlop;              //响应触摸的最小阔值 增加操作的舒适度
	private int maxumFling;				 //允许最大的手指速度
	private int minumFling;				 //允许的最小拖动速度
	private int pointer_id;				 //当前跟踪的手指
	private int slideFromX;				 //拖动起始的滚动坐标
	private float touchFromX;            //拖动起始的X坐标
	private boolean allow_slop;          //启动拖动操作
	
	private Timer turnTimer;
	private TimerTask timerTask;
	
	/**
	 * Whether the current touch paused a running timer, so UP or CANCEL restarts it.
	 */
	private boolean resumeTimer; 
	/**
	 * Set only by onDetachedFromWindow and cleared by every abortTurnTimer.
	 */
	private boolean restartOnAttach;
	/**
	 * Scroll x at which the slot 0 child is fully in view; each turn moves it by one page step and
	 * it is never wrapped back.
	 */
	private int mBaseLine;				 //当前中心参考线	
	private Scroller mScroller;			 //动态滚动
	/**
	 * Position refreshChild puts at slot 0, after clamping it into range.
	 */
	private int mDefault;
	
	public PageAutoView(Context context) {
		this(context, null);
	}

	public PageAutoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PageAutoView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);		
		// Styleable index 0 is read as the gap dimension and index 1 as the ratio float, both
		// defaulting to 0.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PageAutoView);
		contentGap = ta.getDimensionPixelSize(0, 0);
		proportion = ta.getFloat(1, 0);
		ta.recycle();
		
		turnRunnable = new TurnRunnable();	
		mScroller = new Scroller(context);
		dataObserver = new DataObserver();
		displaylist = new LinkedList<ViewInfo>();
		recyclelist = new LinkedList<ViewInfo>();
		
		ViewConfiguration conf = ViewConfiguration.get(context);
		mTouchSlop = conf.getScaledTouchSlop();
		maxumFling = conf.getScaledMaximumFlingVelocity();
		minumFling = conf.getScaledMinimumFlingVelocity();		
	}

	@Override
	public View getSelectedView() {
		return null;		
	}
	
	public void setOnScrollListener(OnScrollListener l){
		oListener = l;
	}
	
	public void setPositionListener(PositionListener l){
		mListener = l;
	}

	@Override
	public ListAdapter getAdapter() {
		return listAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if(listAdapter != null){
			listAdapter.unregisterDataSetObserver(dataObserver);
		}
		listAdapter = adapter;
		if(listAdapter != null){
			listAdapter.registerDataSetObserver(dataObserver);
		}
		// Keeps the shown position across an adapter swap; refreshChild clamps it to the new
		// count.
		mDefault = getSelection();
		// Children are laid out from the measured width, so before the first measure the rebuild
		// waits for onMeasure.
		if(getMeasuredWidth() > 0 && getMeasuredHeight() > 0){
			refreshChild();	
		}else{
			dataChanged = true;
			requestLayout();
		}
	}
	
	/**
	 * Returns the position at slot 0, or -1 when nothing is bound, as with an empty adapter or
	 * before measuring.
	 */
	public int getSelection(){
		int position = -1;
		for(ViewInfo vi : displaylist){
			if(vi.itemOrder == 0){
				position = vi.position;
			}
		}
		return position;
	}

	@Override
	public void setSelection(int position) {
		// A skip leaves mBaseLine where it is, so the new page appears at once with no animation.
		if(getMeasuredWidth() > 0 && getMeasuredHeight() > 0){
			int current = getSelection();
			// Converts the absolute position into a relative skip. With nothing shown it rebuilds
			// at the requested position.
			if(current >= 0){
				skipPosition(position - current);
			}else{
				mDefault = position;
				refreshChild();
			}
		}else{
			mDefault = position;
			dataChanged = true;
			requestLayout();
		}
	}
	
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
		// Margins are kept when the source has them; other params start with zero margins.
		if (lp instanceof MarginLayoutParams) return new LayoutParams((MarginLayoutParams) lp);
		return new LayoutParams(lp);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}	
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Width must be exact because page size and page step both derive from it.
		if (widthMode != MeasureSpec.EXACTLY) {
			throw new RuntimeException(getClass().getName() + " width must exactly");
		}
		if (heightMode != MeasureSpec.EXACTLY) {
			// Example: width 1080 and proportion 2.0 give height 540; proportion 0 gives 1080.
			heightSize = (int) (widthSize / (proportion > 0 ? proportion : 1));
		}
		setMeasuredDimension(widthSize, heightSize);
		// The rebuild runs after setMeasuredDimension because installChild lays children out from
		// getMeasuredWidth.
		if (dataChanged) {
			Log.i("PageAutoView", "dataChanged");
			dataChanged = false;
			refreshChild();
		}	
		// Remeasures bound children against the new size.
		for(ViewInfo vi : displaylist){
			measureChild(vi);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Placement depends only on each child's baseLine and slot; the scroll offset moves them
		// on screen.
		for(ViewInfo vi : displaylist){
			layout_child(vi);
		}
	}	
	
	private void measureChild(ViewInfo child){
		LayoutParams lp = (LayoutParams) child.holdView.getLayoutParams();
		// Each child gets exactly the content area minus its own margins.
		int child_width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight() 
				- lp.leftMargin - lp.rightMargin;
		int childHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom()
				- lp.topMargin - lp.bottomMargin;
		int widthMeasureSpec = MeasureSpec.makeMeasureSpec(child_width, MeasureSpec.EXACTLY);
		int heightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);			
		child.holdView.measure(widthMeasureSpec, heightMeasureSpec);
	}
	
	private void layout_child(ViewInfo child){
		LayoutParams lp = (LayoutParams) child.holdView.getLayoutParams();
		int realWidth = getRealWidth();
		int w = child.holdView.getMeasuredWidth();
		int h = child.holdView.getMeasuredHeight();
		int top = getPaddingTop() + lp.topMargin;
		// Example: realWidth 1000, contentGap 20, baseLine 1020, slot -1 gives left 0 plus padding
		// and margin, the spot slot 0 held when the baseline was 0.
		int left = child.baseLine + getPaddingLeft() + lp.leftMargin
				+ child.itemOrder * (contentGap + realWidth);
		child.holdView.layout(left, top, left + w, top + h);
	}

	
	private void destroyChild(ViewInfo child){
		// Removes without requesting a new layout, since this runs during measure and touch
		// handling; the entry keeps its view for reuse.
		removeViewInLayout(child.holdView);
		cleanupLayoutState(child.holdView);
		recyclelist.add(child);
	}
	
	private void installChild(int baseLine, int position, int itemOrder){
		ViewInfo vi;
		// The recycled entry's old view, or null for a fresh entry, becomes the adapter's
		// convertView.
		if(recyclelist.size() > 0){
			vi = recyclelist.remove(0);
		}else{
			vi = new ViewInfo();
		}
		vi.baseLine = baseLine;
		vi.position = position;
		vi.itemOrder = itemOrder;
		vi.holdView = listAdapter.getView(position, vi.holdView, this);
		LayoutParams lp = (LayoutParams) vi.holdView.getLayoutParams();
		if (lp == null) {
			lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		// Added without requesting a layout, so the child is measured and placed right here.
		addViewInLayout(vi.holdView, getChildCount(), lp);
		displaylist.add(vi);
		measureChild(vi);
		layout_child(vi);		
	}
	
	private void destroyChild(){
		int size = displaylist.size();
		// Removes from the end so the indices still to visit stay valid.
		for(int i = size - 1; i >= 0; i--){
			ViewInfo vi = displaylist.remove(i);
			destroyChild(vi);
		}
	}
	
	private void refreshChild(){
		// Read before clearing, since getSelection scans the display list.
		int oldCurrent = getSelection();
		destroyChild();
		if(getItemCount() > 0){
			int mCurrent = mDefault >= 0 ? mDefault : 0;
			mCurrent = mCurrent >= 0 ? mCurrent : 0;
			// Clamps into 0..count-1; example: mDefault 7 with 5 items gives 4, and -1 gives 0.
			mCurrent = mCurrent < getItemCount() ? mCurrent : getItemCount() - 1;
			installChild(mBaseLine, mCurrent, 0);
			if(mCurrent != oldCurrent){
				if(mListener != null) mListener.onPositionChange(mCurrent, getItemCount());
				currentPage = mCurrent;
			}
			if(getItemCount() > 1){
				// Neighbours wrap: with 5 items and current 0, slot -1 shows 4 and slot 1 shows 1;
				// with 2 items both neighbours show the other item through separate views.
				int pre_node = mCurrent - 1 >= 0 ? mCurrent - 1 : getItemCount() - 1;	
				int nextNode = mCurrent + 1 < getItemCount() ? mCurrent + 1 : 0;
				installChild(mBaseLine, pre_node, -1);
				installChild(mBaseLine, nextNode, 1);				
			}
		}
	}
	
	/**
	 * Moves slot 0 by skip positions and rebinds all slots at mBaseLine, reusing each shown child
	 * whose position fits a slot and recycling the rest. Callers that animate move mBaseLine
	 * first.
	 */
	private void skipPosition(int skip){
		int selection = getSelection();
		int itemCount = getItemCount();
		if (itemCount > 0) {
			int pre_node = -1;
			int nextNode = -1;
			int mCurrent = selection + skip;
			// Any negative result becomes the last item, and any result at or past the count
			// becomes 0.
			mCurrent = mCurrent >= 0 ? mCurrent : itemCount - 1;
			mCurrent = mCurrent < itemCount ? mCurrent : 0;
			ViewInfo vc = null;
			ViewInfo vp = null;
			ViewInfo vn = null;
			// Example: 5 items showing 4 with neighbours 3 and 0, skip 1 gives 5, wrapped to 0;
			// the old 0 view becomes slot 0, the old 4 becomes slot -1, 3 is recycled and 1 is
			// installed.
			for (ViewInfo vi : displaylist) {
				if (vi.position == mCurrent) {
					vc = vi;
					break;
				}
			}
			if (itemCount > 1) {
				pre_node = mCurrent >= 1 ? mCurrent - 1 : itemCount - 1;
				nextNode = mCurrent + 1 < itemCount ? mCurrent + 1 : 0;
				for (ViewInfo vi : displaylist) {
					// The identity checks give each slot its own entry when positions repeat, as
					// with 2 items where both neighbours share a position.
					if (vi.position == pre_node && vi != vc) {
						vp = vi;
						break;
					}
				}
				for (ViewInfo vi : displaylist) {
					if (vi.position == nextNode && vi != vc && vi != vp) {
						vn = vi;
						break;
					}
				}
			}
			int size = displaylist.size();
			// Unmatched children are recycled before any install so installChild can reuse their
			// views.
			for (int i = size - 1; i >= 0; i--) {
				ViewInfo vi = displaylist.get(i);
				if (vi != vc && vi != vp && vi != vn) {
					displaylist.remove(i);
					destroyChild(vi);
				}
			}
			if (vc != null) {
				vc.baseLine = mBaseLine;
				vc.itemOrder = 0;
				layout_child(vc);
			} else {
				installChild(mBaseLine, mCurrent, 0);
			}
			if (vp != null) {
				vp.baseLine = mBaseLine;
				vp.itemOrder = -1;
				layout_child(vp);
			} else if(pre_node >= 0) {
				installChild(mBaseLine, pre_node, -1);
			}
			if (vn != null) {
				vn.baseLine = mBaseLine;
				vn.itemOrder = 1;
				layout_child(vn);
			} else if(nextNode >= 0){
				installChild(mBaseLine, nextNode, 1);
			}
			// Reports only a real change of the shown position.
			int position = getSelection();
			if (position >= 0 && position != selection) {
				if (mListener != null) mListener.onPositionChange(position, getItemCount());
				currentPage = position;
			}
		}else{
			destroyChild();
		}
	}
	
	public int getItemCount(){
		return listAdapter != null ? listAdapter.getCount() : 0;        
	}
	
	public int getRealWidth(){
		// Content width, which is the width of one page.
		return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
	}	
	
	public void onSecondaryPointerUp(MotionEvent ev){
		// Index of the pointer going up, taken from the action bits.
		int pointerIndex = (ev.getAction()&MotionEvent.ACTION_POINTER_INDEX_MASK)
				>>MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int id = ev.getPointerId(pointerIndex);
		if(id == pointer_id){
			if (ev_tracker != null) {
				ev_tracker.clear();
			}
			// Switches to the other of the first two pointers and resets the drag origin to the
			// current scroll, so the page does not jump when the tracked finger lifts.
			int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			pointer_id = ev.getPointerId(newPointerIndex);
			touchFromX = ev.getX(newPointerIndex);
			slideFromX = getScrollX();
		}		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = MotionEventCompat.getActionMasked(ev);		
		if(action == MotionEvent.ACTION_DOWN){
			// Pauses auto-turning for the whole gesture, even when a child consumes the touch, and
			// remembers whether it was running.
			resumeTimer = turnTimer != null;
			if(resumeTimer) abortTurnTimer();
		}
		if(action == MotionEvent.ACTION_CANCEL ||
		   action == MotionEvent.ACTION_UP){
			if(resumeTimer) startTurnTimer();
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {	
		boolean interceptExecute = false;
		int action = ev.getActionMasked();
		switch(action){
		case MotionEvent.ACTION_DOWN:
			allow_slop = false;
			// A touch during a settling animation is taken at once so onTouchEvent can stop it.
			interceptExecute = !mScroller.isFinished();
			pointer_id = ev.getPointerId(0);
			slideFromX = getScrollX();
			touchFromX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			int index = ev.findPointerIndex(pointer_id);
			int diffX = (int)(ev.getX(index) - touchFromX);
			// Only a move past the slop with more than one item starts a drag; the parent is then
			// told not to intercept the rest of the gesture.
			if(getItemCount() > 1 && Math.abs(diffX) > mTouchSlop){
				interceptExecute = true;
				allow_slop = true;
				ViewParent parent = getParent();
				if(parent != null){
					parent.requestDisallowInterceptTouchEvent(true);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			break;
		}
		return interceptExecute;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {		
		int action = ev.getActionMasked();
		if (ev_tracker == null) {
			ev_tracker = VelocityTracker.obtain();
		}
		// Every event feeds the tracker used for the fling velocity on release.
		ev_tracker.addMovement(ev);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			allow_slop = false;
			// Touching while animating stops the scroll where it is and starts a drag without
			// waiting for the slop.
			if(!mScroller.isFinished()){
				mScroller.abortAnimation();
				ViewParent parent = getParent();
				if(parent != null){
					parent.requestDisallowInterceptTouchEvent(true);
				}
				allow_slop = true;
			}
			pointer_id = ev.getPointerId(0);
			slideFromX = getScrollX();
			touchFromX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			int index = ev.findPointerIndex(pointer_id);
			// A finger moving left raises scroll x toward the next page; example: scroll 0, touch
			// at 500, finger at 300 gives scroll 200.
			int diffX = (int)(touchFromX - ev.getX(index));
			if(!allow_slop && getItemCount() > 1 && Math.abs(diffX) > mTouchSlop){
				ViewParent parent = getParent();
				if(parent != null){
					parent.requestDisallowInterceptTouchEvent(true);
				}
				allow_slop = true;
			}
			if(allow_slop){
				int scrollX = slideFromX + diffX;
				scrollTo(scrollX, 0);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			break;
		case MotionEvent.ACTION_CANCEL:
			if(allow_slop){
				onPagerEventHappen();
			}
			break;
		case MotionEvent.ACTION_UP:
			// A release without a drag counts as a click on the slot 0 item.
			if(allow_slop){
				onPagerEventHappen();
			}else{
				onClickEventHappen();
			}
			break;
		}
		return true;
	}
	
	/**
	 * Reports the slot 0 item, its view and its adapter id to the click listener, if one is set.
	 */
	private void onClickEventHappen(){
		int position = -1;
		View view = null;
		for(ViewInfo vi : displaylist){
			if(vi.itemOrder == 0){
				position = vi.position;
				view = vi.holdView;
			}
		}
		if(getOnItemClickListener() != null && position >= 0){
			long id = listAdapter.getItemId(position);
			getOnItemClickListener().onItemClick(this, view, position, id);		
		}
	}
	
	private void onPagerEventHappen(){
		int offset = 0;
		// Velocity in pixels per second, capped at the maximum fling; the tracker is released here
		// and obtained again by the next onTouchEvent.
		ev_tracker.computeCurrentVelocity(1000, maxumFling);
		int velocityX = (int) ev_tracker.getXVelocity();
		ev_tracker.recycle();
		ev_tracker = null;
		int width = getRealWidth();
		int startX = getScrollX();
		// A fling turns its way only if the drag already crossed the baseline that way; a slow
		// release turns past half a page. Example: width 1000, baseline 0, slow release at 600
		// goes forward, at 400 snaps back.
		if (Math.abs(velocityX) > minumFling) {
			if (velocityX < 0 && startX >= mBaseLine) {
				offset = 1;
			}
			if (velocityX > 0 && startX <= mBaseLine) {
				offset = -1;
			}
		} else {
			if (startX >= mBaseLine + width / 2) {
				offset = 1;
			}
			if (startX <= mBaseLine - width / 2) {
				offset = -1;
			}
		}
		// Example: width 1000, gap 20, baseline 0, forward from 600: finalX 1020, duration
		// min(360, 420) = 360 ms, one millisecond per pixel up to 360.
		int finalX = mBaseLine + offset * (contentGap + width);
		int millis = Math.abs(finalX - startX);
		millis = Math.min(360, millis);
		// The baseline moves before skipPosition, which binds the slots around it; the animation
		// then carries the scroll onto the new slot 0.
		mBaseLine = finalX;
		if(offset != 0){
			skipPosition(offset);
		}
		mScroller.startScroll(startX, 0, finalX - startX, 0, millis);
		invalidate();
	}
	
	public boolean canScrollHorizontally(int direction) { 
		// Reports scrollable in both directions with two or more items, since pages wrap.
		return getItemCount() > 1; 
	}
	
	@Override
	public void computeScroll() {
		// Runs on each frame after invalidate, applying the scroller's position and requesting
		// another frame until it finishes.
		if (mScroller.computeScrollOffset()) {
			int scrollX = mScroller.getCurrX();
			int scrollY = mScroller.getCurrY();
			scrollTo(scrollX, scrollY);
			postInvalidate();
		}
	}	
	
	public void startTurnTimer(){
		// Cancels any previous timer so only one schedule runs.
		abortTurnTimer();
		turnTimer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// The Timer thread posts the turn to the UI thread, where it changes views.
				PageAutoView.this.post(turnRunnable);		
			}
		};
		turnTimer.schedule(timerTask, TURN_DURATION, TURN_DURATION); 
	}
	
	public void abortTurnTimer(){
		restartOnAttach = false;
		if(turnTimer != null){
			turnTimer.cancel();
			turnTimer = null;
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(restartOnAttach){
			startTurnTimer();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Read before abortTurnTimer clears restartOnAttach, so a running timer resumes on
		// reattach.
		boolean running = turnTimer != null;
		abortTurnTimer();
		restartOnAttach = running;
		super.onDetachedFromWindow();
	}
	
	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
		if(oListener != null){
			oListener.onScrollChange(mBaseLine, x, currentPage);
		}
	}

	public static class LayoutParams extends ViewGroup.MarginLayoutParams {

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
	 * Pairs a bound child with its adapter position, its slot (-1, 0 or 1) and the baseline it was
	 * laid out against.
	 */
	static class ViewInfo{
		View holdView;
		int baseLine;
		int position;
		int itemOrder;
	}
	
	/**
	 * One automatic forward turn, animated like a released drag; with fewer than two items it does
	 * nothing.
	 */
	class TurnRunnable implements Runnable{
		@Override
		public void run() {
			if(getItemCount() > 1){
				int offset = 1;
				int startX = getScrollX();
				int width = getRealWidth();
				int finalX = mBaseLine + offset * (contentGap + width);
				int millis = Math.abs(finalX - startX);
				millis = Math.min(360, millis);
				// As in onPagerEventHappen, the baseline moves before the slots are rebound.
				mBaseLine = finalX;
				skipPosition(offset);
				mScroller.startScroll(startX, 0, finalX - startX, 0, millis);
				invalidate();
			}
		}		
	}
	
	class DataObserver extends DataSetObserver{
		@Override
		public void onChanged() {
			// Both callbacks keep the current position and leave the rebuild to the next measure,
			// which clamps it to the new count.
			mDefault = getSelection();
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			mDefault = getSelection();
			dataChanged = true;
			requestLayout();
		}
	}
}
