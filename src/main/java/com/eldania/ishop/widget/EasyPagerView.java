/*
 * A horizontal paging AdapterView that keeps at most three adapter views attached: the current
 * page in slot 0 and its neighbours in slots -1 and +1. Each slot is placed at childOffset plus
 * slot times (child width plus divider). A page turn moves childOffset by whole turn lengths and
 * re-slots the kept views through skipPageNumber, while a Scroller animates scrollX to the new
 * offset through computeScroll. Touch handling tells a drag, which turns pages, from a tap, which
 * reports an item click, and a Timer task turns pages automatically between touches. Adapter
 * changes, and setSelection before measuring, set dataChanged so the next onMeasure rebuilds the
 * children around defaultPage.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.eldania.ishop.lib.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 简化的循环翻页控件，可以适配各种不同的view，允许用户自由定制。
 * 1，内嵌数据改变的通知服务，当adapter内容改变的时候，同步自己的显示内容。
 * 2，只支持横向的翻页（水平线性布局）
 * 3，支持循环模式开启关闭，循环模式滑动手指，动画效果的支持。
 * 4，支持自定义子控件之间的间距分割。
 * 5，支持整体内容剧中布局，支持整体外边框自定义。
 * 6，支持加载初始化默认值以及自定义第一项布局。
 * 7，支持自动翻页，只在adapter不为空并且可视化状态下才翻页，adapter为空不翻页。
 * 8，建议控件的高度使用固定值或者match_parent。
 * 
 */
public class EasyPagerView extends AdapterView<ListAdapter> {
	
	/**
	 * Extra insets in pixels, read from attributes and applied inside the padding; they shrink the
	 * child area and shift every child inward.
	 */
	private int retainSpaceT,retainSpaceB,retainSpaceL,retainSpaceR;
	/**
	 * The scrollX at the moment the tracked pointer went down or took over; a drag scrolls to this
	 * value plus the finger's travel.
	 */
	private int slideFromX;
	private float touchFromX;
	/**
	 * childOffset is the left shift of slot 0 and grows by one turn length per page turned, so it
	 * equals the scrollX the Scroller settles on; defaultPage is the page refreshChild centres on.
	 */
	private int currentPage,defaultPage,childOffset,mTouchSlop,mPointerId,maxumFling,minumFling;
	/**
	 * isSlopTouch becomes true once the gesture passes touch slop or catches a running scroll, and
	 * it makes ACTION_UP turn pages instead of clicking; dataChanged is a deferred rebuild flag
	 * that onMeasure consumes.
	 */
	private boolean isSlopTouch,dataChanged;
	private boolean loopTurnMode;
	private int dividerWidth;
	/**
	 * Width divided by height, used for the height when it is not exact; 0 or less is treated as
	 * 1.
	 */
	private float viewAspect;
	/**
	 * Auto-turn period in milliseconds for Timer.schedule; 0 or less disables auto turning.
	 */
	private int autoTurnTime;
	private Scroller mScroller;
	private DataObserver dataObserver;
	/**
	 * displaylist holds the ViewInfos currently added as children; recyclelist holds detached ones
	 * whose views go back to the adapter as convertView.
	 */
	private List<ViewInfo> displaylist,recyclelist;
	private VelocityTracker ev_tracker;
	private ListAdapter listAdapter;
	private OnTurnListener turnListener;
	private OnScrollListener scrollListener;
	private TimerTask autoTurnTask;
	private Timer autoTurnTimer;
	
	public EasyPagerView(Context context) {
		this(context, null);
	}

	public EasyPagerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EasyPagerView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a=context.obtainStyledAttributes(attrs,R.styleable.EasyPagerView);
		loopTurnMode = a.getBoolean(R.styleable.EasyPagerView_loopTurnMode,false);
		dividerWidth = a.getDimensionPixelSize(R.styleable.EasyPagerView_dividerWidth,0);
		retainSpaceT = a.getDimensionPixelSize(R.styleable.EasyPagerView_retainSpaceT, 0);
		retainSpaceB = a.getDimensionPixelSize(R.styleable.EasyPagerView_retainSpaceB, 0);
		retainSpaceL = a.getDimensionPixelSize(R.styleable.EasyPagerView_retainSpaceL, 0);
		retainSpaceR = a.getDimensionPixelSize(R.styleable.EasyPagerView_retainSpaceR, 0);
		viewAspect = a.getFloat(R.styleable.EasyPagerView_viewSelfAspect, 0);
		autoTurnTime = a.getInt(R.styleable.EasyPagerView_autoTurnTime, 0);
		a.recycle();
		mScroller = new Scroller(context);
		dataObserver = new DataObserver();
		displaylist = new LinkedList<ViewInfo>();
		recyclelist = new LinkedList<ViewInfo>();
		ViewConfiguration conf = ViewConfiguration.get(context);
		mTouchSlop = conf.getScaledTouchSlop();
		maxumFling = conf.getScaledMaximumFlingVelocity();
		minumFling = conf.getScaledMinimumFlingVelocity();
	}
	
	public List<ViewInfo> getDisplaylist(){
		return displaylist;
	}
	
	@Override
	public View getSelectedView() {
		return null;
	}

	public void setOnTurnListener(OnTurnListener listener){
		turnListener = listener;
	}
	
	public void setOnScrollListener(OnScrollListener listener){
		scrollListener = listener;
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
		// getSelection reads the slot-0 item of the old children, so the rebuild for the new
		// adapter keeps the same page index where it can; refreshChild clamps it to the new range.
		defaultPage = getSelection();
		// Before the first measure the child area is unknown, so the rebuild is deferred to
		// onMeasure.
		if(getMeasuredWidth() <= 0 || getMeasuredHeight() <= 0){
			dataChanged = true;
			requestLayout();
		}else{
			refreshChild();
		}
		// Repeated calls don't stack timers, because callAutoTurn schedules only when no task
		// exists.
		callAutoTurn();
	}
	
	public int getChildOffset() {
		return childOffset;
	}

	public int getDividerWidth() {
		return dividerWidth;
	}

	public int getRetainSpaceT() {
		return retainSpaceT;
	}

	public int getRetainSpaceB() {
		return retainSpaceB;
	}

	public int getRetainSpaceL() {
		return retainSpaceL;
	}

	public int getRetainSpaceR() {
		return retainSpaceR;
	}

	/**
	 * 获取当前子控件的数量。
	 * @return
	 */
	public int getItemCount(){
		return listAdapter != null ? listAdapter.getCount() : 0;
	}
	
	/**
	 * Distance between the starts of neighbouring slots. Example: width 1080, no padding,
	 * retainSpaceL and retainSpaceR 20, divider 10 gives a child space of 1040 and a turn length
	 * of 1050.
	 */
	public int getTurnLength(){
		return getChildSpaceX() + dividerWidth;
	}
	
	/**
	 * 返回子view的布局空间（不包含用户自定义边框）
	 * @return
	 */
	public int getChildSpaceX(){
		return getMeasuredWidth() - getPaddingLeft() - getPaddingRight()  - retainSpaceL - retainSpaceR;
	}
	
	/**
	 * 返回子view布局高度（不包含用户自定义边框）
	 * @return
	 */
	public int getChildSpaceY(){
		return getMeasuredHeight() - getPaddingTop() - getPaddingBottom()  - retainSpaceT - retainSpaceB;
	}
	
	/**
	 * 返回-1号控件的开始位置。
	 * @return
	 */
	public int getFirstSpaceX(){
		// Slot-0 start minus one turn length; since childOffset follows scrollX, these values are
		// content coordinates.
		return childOffset + getPaddingLeft() + retainSpaceL - getChildSpaceX() - dividerWidth;
	}
	
	/**
	 * 返回0号控件的开始位置。
	 * @return
	 */
	public int getSecondSpaceX(){
		return getFirstSpaceX() + getChildSpaceX() + dividerWidth;
	}
	
	/**
	 * 返回1号控件的开始位置。
	 * @return
	 */
	public int getThreeSpaceX(){
		return getSecondSpaceX() + getChildSpaceX() + dividerWidth;
	}
	
	/**
	 * 通过缓存信息，返回子控件的实际位置。
	 * @param child
	 * @return
	 */
	public int getChildSpaceX(ViewInfo child){
		// The same formula as layoutChild, without the child's own left margin.
		return childOffset + getPaddingLeft() + retainSpaceL + getChildSpaceX() * child.itemOrder + dividerWidth * child.itemOrder;
	}
	
	/**
	 * 返回当前页面，可能返回-1的情况。
	 * @return 
	 */
	public int getSelection(){
		// Returns -1 when no slot-0 item is displayed, as with an empty adapter or before the
		// first rebuild.
		int position = -1;
		for(ViewInfo vc:displaylist){
			if(vc.itemOrder == 0){
				position = vc.position;
			}
		}
		return position;		
	}
	
	/**
	 * @param position 设置默认的位置，注意只在初始化的时候设置起作用。
	 */
	@Override
	public void setSelection(int position){
		// Once the view is measured this call does nothing, because defaultPage is only read by a
		// rebuild.
		if(getMeasuredWidth() <= 0 || getMeasuredHeight() <= 0){
			defaultPage = position;
			dataChanged = true;
			requestLayout();
		}
	}
	
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		if (p instanceof MarginLayoutParams) return new LayoutParams((MarginLayoutParams) p);
		return new LayoutParams(p);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Children are sized from the width, so any non-exact width throws.
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new RuntimeException(getClass().getName()+" width must exactly");
        }
        if (heightMode != MeasureSpec.EXACTLY) {
			// Example: width 1080 and aspect 1.5 give height 720.
			heightSize = (int)(widthSize/(viewAspect > 0 ? viewAspect : 1));
        }
        setMeasuredDimension(widthSize, heightSize);
		// The deferred rebuild runs here, after setMeasuredDimension, so installed children get a
		// known child area.
		if(dataChanged){
			dataChanged = false;
			refreshChild();
		}
		for(ViewInfo child:displaylist){
			measureChild(child);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for(ViewInfo child:displaylist){
			layoutChild(child);
		}
	}
	
	private void measureChild(ViewInfo child){
		LayoutParams lp = (LayoutParams)child.holdView.getLayoutParams();
		// Each child fills the child area minus its own margins, always with EXACTLY specs.
		int childWidth = getChildSpaceX() - lp.leftMargin - lp.rightMargin;
		int childHeight = getChildSpaceY() - lp.topMargin - lp.bottomMargin;
		int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
		child.holdView.measure(childWidthSpec, childHeightSpec);
	}

	private void layoutChild(ViewInfo child){
		LayoutParams lp = (LayoutParams)child.holdView.getLayoutParams();
		int w = child.holdView.getMeasuredWidth();
		int h = child.holdView.getMeasuredHeight();
		int t = getPaddingTop() + lp.topMargin + retainSpaceT;
		// Example: childOffset 2100, no padding, retainSpaceL 20, no margin, slot -1, turn length
		// 1050 gives a left edge of 2100 + 20 - 1050 = 1070.
		int l = childOffset + getPaddingLeft() + retainSpaceL + lp.leftMargin + child.itemOrder * (getChildSpaceX() + dividerWidth);
		child.holdView.layout(l,t, l+w, t+h);
	}

	/**
	 * 删除指定的子控件，并放入回收列表。
	 * @param child
	 */
	private void destroyChild(ViewInfo child){
		// The ViewInfo keeps holdView after removal, so a later installChild hands it to the
		// adapter as convertView.
		removeViewInLayout(child.holdView);
		cleanupLayoutState(child.holdView);
		recyclelist.add(child);
	}
	
	/**
	 * 添加指定位置的子控件。
	 * @param parent
	 * @param position
	 * @param order
	 */
	private void installChild(int parent,int position,int order){
		ViewInfo child = null;
		// A recycled ViewInfo passes its old view to getView for reuse; a new one passes null.
		if(recyclelist.size() > 0){
			child = recyclelist.remove(0);
		}else{
			child = new ViewInfo();
		}
		child.position = position;
		child.itemOrder = order;
		child.holdView = listAdapter.getView(position, child.holdView, this);
		LayoutParams lp = (LayoutParams)child.holdView.getLayoutParams();
		// Views without layout params get MATCH_PARENT margin params, so the casts in measureChild
		// and layoutChild have margins to read.
		if(lp == null){
			lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child.holdView, getChildCount(), lp);
		displaylist.add(child);
		// Measured and laid out at once, because installChild also runs from skipPageNumber
		// outside a layout pass.
		measureChild(child);
		layoutChild(child);
	}

	/**
	 * 清理所有的显示列表。
	 */
	private void destroyChild(){
		ViewInfo vc;
		int size = displaylist.size();
		// Removing from the end keeps the indexes of the entries still to visit unchanged.
		for(int index=size-1;index>=0;index--){
			vc = displaylist.remove(index);
			destroyChild(vc);
		}
	}
	
	/**
	 * 重新填充子控件里面的内容。
	 */
	private void refreshChild(){
		// Remembered so the turn listener fires only when the page really changes.
		int oldCurrent = getSelection();
		destroyChild();
		if(getItemCount() > 0){
			int current = 0;
			// A defaultPage of -1 (nothing was displayed) falls back to 0, and an index past the
			// end is clamped. Example: 5 items and defaultPage 7 give page 4.
			if(defaultPage >= 0){
				current = defaultPage;
			}
			//默认页面小于0时取第一页，超出范围时取最后一页。
			if(current < 0){
				current = 0;
			}
			if(current >= getItemCount()){
				current = getItemCount() - 1;
			}
			installChild(childOffset, current, 0);
			currentPage = current;
			if(currentPage != oldCurrent && turnListener != null){
				turnListener.onTurnPage(current,getItemCount());
			}
			// A single item gets no neighbours. With loop mode, 2 items and current 0, both
			// neighbours are position 1, so the same position is installed twice, each in its own
			// view.
			if(getItemCount() > 1){
				int prepage = current - 1;
				if(prepage < 0 && loopTurnMode){
					prepage = getItemCount() - 1;
				}
				if(prepage >= 0){
					installChild(childOffset, prepage, -1);
				}
				int thenext = current + 1;
				if(thenext >= getItemCount()){
					if(loopTurnMode){
						thenext = 0;
					}else{
						thenext = -1;
					}
				}
				if(thenext >= 0){
					installChild(childOffset, thenext, 1);
				}
			}
		}
	}

	/**
	 * 重新整理子类壳列表，用新的item页面覆盖老的页面。
	 * @param pages 
	 */
	private void skipPageNumber(int pages){
		int selection = getSelection();
		int itemCount = getItemCount();
		if(itemCount > 0){
			// The offset moves first so the re-slotted views below are laid out against it.
			// Example: offset 0, pages 1, turn length 1050 gives 1050, and the old slot +1 view,
			// now slot 0, stays at the same on-screen spot.
			childOffset += pages * getChildSpaceX() + pages * dividerWidth;
			// Wraps one step past either end. Example: 5 items, selection 4, pages 1 gives 0.
			int current = selection + pages;
			if(current < 0){
				current = itemCount - 1;
			}
			if(current >= itemCount){
				current = 0;
			}
			ViewInfo vc = null,vp = null,vn = null;
			for(ViewInfo child:displaylist){
				if(child.position == current){
					vc = child;
					break;
				}
			}
			int prepage,thenext;
			if(loopTurnMode){
				if(current >= 1){
					prepage = current - 1;
				}else{
					prepage = itemCount - 1;
				}
				if(current + 1 < itemCount){
					thenext = current + 1;
				}else{
					thenext = 0;
				}
			}else{
				// Without loop mode a prepage of -1 means there is no previous page.
				prepage = current - 1;
				if(current + 1 < itemCount){
					thenext = current + 1;
				}else{
					thenext = -1;
				}
			}
			//多个页面可能对应同一个位置，查找时排除已经找到的项。
			for(ViewInfo child:displaylist){
				if(child.position == prepage && child != vc){
					vp = child;
					break;
				}
			}
			for(ViewInfo child:displaylist){
				if(child.position == thenext && child != vc && child != vp){
					vn = child;
					break;
				}
			}
			// Views not kept are recycled before the installs below, so those installs can reuse
			// them.
			int size = displaylist.size();
			for(int index=size-1;index>=0;index--){
				ViewInfo vinfo = displaylist.get(index);
				if(vinfo != vc && vinfo != vp && vinfo != vn){
					displaylist.remove(index);
					destroyChild(vinfo);
				}
			}
			if(vc != null){
				vc.itemOrder = 0;
				layoutChild(vc);
			}else{
				installChild(childOffset, current, 0);
			}
			if(vp != null){
				vp.itemOrder = -1;
				layoutChild(vp);
			}else{
				if(prepage >= 0){
					installChild(childOffset, prepage, -1);
				}
			}
			if(vn != null){
				vn.itemOrder = 1;
				layoutChild(vn);
			}else{
				if(thenext >= 0){
					installChild(childOffset, thenext, 1);
				}
			}
			currentPage = getSelection();
			// The listener is told only when the new page differs from the one before the turn.
			if(currentPage >= 0 && currentPage != selection && turnListener != null){
				turnListener.onTurnPage(currentPage,itemCount);
			}
		}else{
			destroyChild();
		}
	}

	/**
	 * 重载，发送滚动事件监听。
	 */
	@Override
	public void scrollTo(int x, int y) {
		int oldx = getScrollX();
		int oldy = getScrollY();
		super.scrollTo(x, y);
		// Fires for drags and for every animation frame, but only when the position actually
		// changed.
		if(scrollListener != null && (x != oldx || y != oldy)){
			scrollListener.onScrollPage(x, y);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		callAutoTurn();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopAutoTurn();
		// The timer thread ends on detach; clearing the field lets callAutoTurn create a fresh
		// Timer after reattach.
		if(autoTurnTimer != null){
			autoTurnTimer.cancel();
			autoTurnTimer = null;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = MotionEventCompat.getActionMasked(ev);
		// Auto turning pauses for the whole touch and resumes on up or cancel; this happens at
		// dispatch so it applies even when a child consumes the events.
		if(action == MotionEvent.ACTION_DOWN){
			stopAutoTurn();
		}
		if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP){
			callAutoTurn();
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * 子类控件拦截事件，达到翻页的效果。
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercept = false;
		int action = ev.getActionMasked();
		switch(action){
		case MotionEvent.ACTION_DOWN:
			isSlopTouch = false;
			// A touch that lands while a page animation runs is taken by this view at once.
			if(!mScroller.isFinished()){
				intercept = true;
			}
			mPointerId = ev.getPointerId(0);
			slideFromX = getScrollX();
			touchFromX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			int index = ev.findPointerIndex(mPointerId);
			if(index >= 0){
				int diffX = (int) (ev.getX(index) - touchFromX);
				// A drag is claimed only with more than one item and past slop, and the parent is
				// told not to intercept so an enclosing scroller doesn't steal it.
				if(getItemCount() > 1 && Math.abs(diffX) > mTouchSlop){
					intercept = true;
					isSlopTouch = true;
					ViewParent parent = getParent();
					if(parent != null){
						parent.requestDisallowInterceptTouchEvent(true);
					}
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			break;
		}
		return intercept;
	}
	
	/**
	 * 处理触摸事件，实现拖动翻页和点击。
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// Created lazily and released in onTurnTouchEvent, which relies on it being non-null.
		if(ev_tracker == null){
			ev_tracker = VelocityTracker.obtain();
		}
		ev_tracker.addMovement(ev);
		switch(action){
		case MotionEvent.ACTION_DOWN:
			isSlopTouch = false;
			// Catching a running animation stops it and treats the gesture as a drag, so lifting
			// settles or turns instead of clicking.
			if(!mScroller.isFinished()){
				mScroller.abortAnimation();
				ViewParent parent = getParent();
				if(parent != null){
					parent.requestDisallowInterceptTouchEvent(true);
				}
				isSlopTouch = true; 
			}
			mPointerId = ev.getPointerId(0);
			slideFromX = getScrollX();
			touchFromX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
			if(isSlopTouch){
				onTurnTouchEvent();
			}else{
				onItemTouchEvent();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int index = ev.findPointerIndex(mPointerId);
			if(index >= 0){
				// A finger moving left gives a positive diff, which raises scrollX and moves the
				// content toward the next page.
				int diffX = (int)(touchFromX - ev.getX(index));
				if(!isSlopTouch && getItemCount() > 1 && Math.abs(diffX) > mTouchSlop){
					ViewParent parent = getParent();
					if(parent != null){
						parent.requestDisallowInterceptTouchEvent(true);
					}
					isSlopTouch = true;
				}
				if(isSlopTouch){
					int scrollX = slideFromX + diffX;
					scrollTo(scrollX, 0);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if(isSlopTouch){
				onTurnTouchEvent();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			break;
		}
		// Always consumes, so the view receives the rest of the gesture.
		return true;
	}
	
	/**
	 * 处理多手指事件监听逻辑。
	 * @param ev
	 */
	public void onSecondaryPointerUp(MotionEvent ev){
		// Takes the index of the pointer going up from the action bits; if it was the tracked one,
		// tracking switches to another pointer and rebases so the content doesn't jump.
		final int pointerIndex = (ev.getAction() & MotionEventCompat.ACTION_POINTER_INDEX_MASK) >> MotionEventCompat.ACTION_POINTER_INDEX_SHIFT;
		final int id = ev.getPointerId(pointerIndex);
		if(id == mPointerId){
			if(ev_tracker != null){
				ev_tracker.clear();
			}
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			mPointerId = ev.getPointerId(newPointerIndex);
			touchFromX = ev.getX(newPointerIndex);
			slideFromX = getScrollX();
		}
	}
	
	/**
	 * 点击了当前页面的item，通知点击监听。
	 */
	private void onItemTouchEvent(){
		// A tap reports the slot-0 item wherever it lands.
		int position = -1;
		View clickedView = null;
		for(ViewInfo child:displaylist){
			if(child.itemOrder == 0){
				position = child.position;
				clickedView = child.holdView;
			}
		}
		if(getOnItemClickListener() != null && position >= 0){
			long id = listAdapter.getItemId(position);
			getOnItemClickListener().onItemClick(this, clickedView, position, id);
		}
	}	
	
	/**
	 * 处理用户手指松开的事件。保证在超过半页或者快速滑动到时候翻到下一页。
	 */
	private void onTurnTouchEvent(){
		// Velocity in pixels per second, capped at the system maximum; the tracker is recycled and
		// cleared for the next gesture.
		ev_tracker.computeCurrentVelocity(1000, maxumFling);
		int velocityX = (int)ev_tracker.getXVelocity();
		ev_tracker.recycle();
		ev_tracker = null;
		
		int width = getChildSpaceX();
		int startX = getScrollX();
		int pages = 0;
		// A fast fling turns only if the drag already went past childOffset in that direction, and
		// a negative velocity means the finger moved left. A slow release turns past half a child
		// width. Example: width 1040, childOffset 0, slow release at scrollX 600 ≥ 520 gives pages
		// 1.
		if(Math.abs(velocityX) > minumFling){
			if(velocityX < 0 && startX >= childOffset){
				pages = 1;
			}
			if(velocityX > 0 && startX <= childOffset){
				pages = -1;
			}
		}else{
			if(startX >= childOffset + width/2){
				pages = 1;
			}
			if(startX <= childOffset - width/2){
				pages = -1;
			}
		}
		//防止因为超出翻页的范围，最终导致翻页越界。(最后一页或者第一页)
		if(!loopTurnMode){
			// Without loop mode, turns past the first or last page are cancelled and the page
			// settles back.
			int index = getSelection() + pages;
			if(index >= getItemCount() || index < 0){
				pages = 0;
			}
		}
		startTurnPages(pages);
	}
	
	/**
	 * 通过scorller实现翻页的动画。
	 * @param pages
	 */
	private void startTurnPages(int pages){
		int length = getTurnLength();
		int startX = getScrollX();
		// The target uses the offset from before skipPageNumber, so it equals the new childOffset.
		// Example: offset 1050, pages -1 gives 0.
		int finalX = childOffset + pages * length;
		if(pages != 0){
			skipPageNumber(pages);
		}
		// Duration is one millisecond per pixel, capped at 500; a 300-pixel settle takes 300 ms.
		int millis = Math.min(500, Math.abs(finalX-startX));
		mScroller.startScroll(startX, 0, finalX - startX, 0,millis); 
		invalidate();
	}
	
	@Override
    public boolean canScrollHorizontally(int direction) {
		// An adapter with two or more items can scroll; without loop mode the ends stop it.
		if(getItemCount() <= 1){
			return false;
		}
		if(loopTurnMode){
			return true;
		}
		int selection = getSelection();
		return direction < 0 ? selection > 0 : selection >= 0 && selection + 1 < getItemCount();
	}
	
	/**
	 * 重载计算坐标的函数。
	 */
	@Override
	public void computeScroll() {
	    // Advances the scroll each frame until the Scroller finishes.
	    if (mScroller.computeScrollOffset()) {
	        int scrollX = mScroller.getCurrX();
	        int scrollY = mScroller.getCurrY();
	        scrollTo(scrollX, scrollY);
	        postInvalidate();
	    }
	}
	
	/**
	 * 开启自动翻页逻辑。
	 */
	private void callAutoTurn(){
		// Does nothing without a positive period or an adapter; a second call while a task is
		// scheduled adds nothing.
		if(autoTurnTime > 0 && listAdapter != null){
			if(autoTurnTask == null){
				if(autoTurnTimer == null){
					autoTurnTimer = new Timer();
				}
				autoTurnTask = new AutoTurnTask();
				autoTurnTimer.schedule(autoTurnTask, autoTurnTime,autoTurnTime);
			}
		}
	}
	
	/**
	 * 停止自动翻页逻辑。
	 */
	private void stopAutoTurn(){
		// Cancels only the task; the Timer thread lives on until detach.
		if(autoTurnTask != null){
			autoTurnTask.cancel();
			autoTurnTask = null;
		}
	}
	
	class AutoTurnTask extends MainTimeTask{
		/**
		 * Without loop mode the direction ping-pongs and flips at either end. Example with 3
		 * items: 0, 1, 2, 1, 0.
		 */
		boolean turnRight = true;

		public AutoTurnTask(){
		}

		@Override
		public void onTimer() {
			// With 0 or 1 item there is nothing to turn to.
			if(getItemCount() > 1){
				if(loopTurnMode){
					startTurnPages(1);
				}else{
					int selection = getSelection();
					int itemCount = getItemCount();
					if(selection + 1 >= itemCount){
						turnRight = false;
					}
					if(selection <= 0){
						turnRight = true;
					}
					startTurnPages(turnRight ? 1 : -1);
				}
			}
		}
	}
	
	class DataObserver extends DataSetObserver{
		@Override
		public void onChanged() {
			// Keeps the current page index and defers the rebuild to the next measure.
			defaultPage = getSelection();
			dataChanged = true;
			requestLayout();
		}
		@Override
		public void onInvalidated() {
			defaultPage = getSelection();
			dataChanged = true;
			requestLayout();
		}
	}
	
    /**
     * position is the adapter index; itemOrder is the slot relative to the current page: -1, 0 or
     * 1.
     */
    public static class ViewInfo{
    	public View holdView;
    	public int position;
    	public int itemOrder;
    }
	
	/**
	 * Margin params, required by the casts in measureChild and layoutChild.
	 */
	public static class LayoutParams extends MarginLayoutParams{
		
		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }
		
		public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
		
	}

	/**
	 * 提供翻页监听
	 */
    public interface OnTurnListener{
    	/**
    	 * Receives the new page index and the adapter's item count.
    	 */
    	public void onTurnPage(int page,int alls);
    }
    
    /**
     * 提供滚动监听
     */
    public interface OnScrollListener{
    	/**
    	 * Receives the new scroll x and y after each change.
    	 */
    	public void onScrollPage(int x,int y);
    }
	
}
