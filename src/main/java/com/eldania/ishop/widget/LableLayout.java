/*
 * Lays out the adapter's item views in rows from left to right, wrapping to a new row when the
 * next item would exceed the content width. A data change (from setAdapter or the adapter's
 * observer) or a new width makes onMeasure call refreshChildren. That method returns the current
 * children to a per-type recycler, gets and measures fresh views from the adapter, assigns each
 * one a row and an x offset, and stores the results in ViewInfo records. onLayout then places the
 * children from those cached records. Rows other than the last spread their items across the full
 * width, while the last row is centred using fixSpaceX gaps.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.eldania.ishop.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签布局，view以多行的形式从左至右布局<br>
 * 非最后一行只有一项的时候，表现为向左对齐<br>
 * 非最后一行有两项及以上的时候，第一项向左对齐，最后一项向右对齐，中间项平均的分布<br>
 * 最后一行按固定的水平间隙居中排列<br>
 * 
 */
public class LableLayout extends AdapterView<ListAdapter> {

	/** 水平间隙,在xml文件中使用属性<b>fixSpaceX</b>设置 */
	private int fixSpaceX;
	/** 垂直间隙,在xml文件中使用属性<b>fixSpaceY</b>设置 */
	private int fixSpaceY;
	/** 数据是否有变化,需要重新生成子view */
	private boolean isChanged;
	/** 内容适配器 */
	private ListAdapter mAdapter;
	/** 数据观察者 */
	private FiexDataSetObserver mObserver;
	/** 已经显示的view */
	private List<ViewInfo> viewlist;
	/** 临时变量 */
	private List<ViewInfo> templist;
	/** 回收站,重用已经被移出显示队列的view */
	private List<ViewInfo> recycler;

	public LableLayout(Context context) {
		this(context, null);
	}

	public LableLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Both spacing attributes default to 0 px when not set in XML.
	 */
	public LableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.LableLayout);

		this.fixSpaceX = typedArray.getDimensionPixelSize(
				R.styleable.LableLayout_fixSpaceX, 0);
		this.fixSpaceY = typedArray.getDimensionPixelSize(
				R.styleable.LableLayout_fixSpaceY, 0);

		typedArray.recycle();

		this.mObserver = new FiexDataSetObserver();
		this.viewlist = new ArrayList<ViewInfo>();
		this.templist = new ArrayList<ViewInfo>();
		this.recycler = new ArrayList<ViewInfo>();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width_mode = MeasureSpec.getMode(widthMeasureSpec);
		int width_size = MeasureSpec.getSize(widthMeasureSpec);

		// With a width of 0 the usable width is negative, so every item overflows and each one
		// ends up alone on its own row.
		if (width_mode == MeasureSpec.UNSPECIFIED) {
			width_size = 0;
		}

		// Rows and positions are recomputed when isChanged is set or the width differs from the
		// last measured one. Otherwise the children are measured again at their cached sizes.
		if (isChanged || width_size != getMeasuredWidth()) {
			// refreshChildren both rebuilds the children and computes and applies their positions,
			// so the cached ViewInfo values are current afterwards.
			refreshChildren(width_size);
			isChanged = false;
		} else {

			int datasize = viewlist.size();

			for (int i = 0; i < datasize; i++) {
				ViewInfo info = viewlist.get(i);

				int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
						info.my_width, MeasureSpec.EXACTLY);

				int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
						info.myHeight, MeasureSpec.EXACTLY);

				info.itemView.measure(childWidthMeasureSpec,
						childHeightMeasureSpec);
			}
		}

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Rows are filled in adapter order, so the last item sits on the lowest row, and its
		// bottom edge plus the bottom padding gives the content height.
		if (heightMode != MeasureSpec.EXACTLY) {
			int datasize = viewlist.size();

			if (datasize > 0) {
				ViewInfo last = viewlist.get(datasize - 1);

				heightSize = last.item_top + last.myHeight + getPaddingBottom();
			} else {
				heightSize = 0;
			}
		}

		setMeasuredDimension(width_size, heightSize);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		int datasize = viewlist.size();

		for (int i = 0; i < datasize; i++) {
			ViewInfo info = viewlist.get(i);

			// itemLeft is relative to the content area, so the left padding is added here, while
			// item_top already includes the top padding.
			int left = info.itemLeft + getPaddingLeft();

			info.itemView.layout(left, info.item_top, info.my_width + left,
					info.item_top + info.myHeight);
		}
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The observer is detached from the old adapter so its changes no longer mark this layout
		// dirty.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}

		mAdapter = adapter;

		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}

		isChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		//整体是平铺在一个页面上的，因此调用此方法没有实际意义
		return null;
	}

	@Override
	public void setSelection(int position) {
		//整体是平铺在一个页面上的，因此调用此方法没有实际意义	
	}

	
	/**
	 * With no adapter the count is 0, so refreshChildren only clears the existing children.
	 */
	private int getItemCount() {
		return mAdapter != null ? mAdapter.getCount() : 0;
	}

	private void refreshChildren(int this_width) {

		destroyChildren();

		int itemCount = getItemCount();

		// 首次使用view的测量
		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2,
				MeasureSpec.UNSPECIFIED);

		// 首次使用view的测量
		int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2,
				MeasureSpec.UNSPECIFIED);

		// Once an item reports a positive height, later items are measured EXACTLY at that height,
		// which keeps row heights uniform for the row-offset formula below.
		int itemHeight = 0;
		int i;

		// 首先把所有的项移动到容器中构成缓存视图
		for (i = 0; i < itemCount; i++) {

			int itemType = mAdapter.getItemViewType(i);

			// A recycled record is taken only when its view type matches, so getView receives a
			// convertView of the right type; a new record passes null.
			ViewInfo info = getRecycler(itemType);

			info.position = i;

			info.itemView = mAdapter.getView(i, info.itemView, this);

			// 使用指定的测量模式进行测量
			info.itemView.measure(childWidthMeasureSpec,
					childHeightMeasureSpec);

			info.my_width = info.itemView.getMeasuredWidth();
			info.myHeight = info.itemView.getMeasuredHeight();

			if (itemHeight <= 0 && info.myHeight > 0) {

				childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
						info.myHeight, MeasureSpec.EXACTLY);

				itemHeight = info.myHeight;
			}

			// Child params must be this class's LayoutParams or null, otherwise the cast fails.
			LayoutParams lp = (LayoutParams) info.itemView.getLayoutParams();

			if (lp == null) {
				lp = generateDefaultLayoutParams();
			}

			lp.width = info.my_width;
			lp.height = info.myHeight;

			// addViewInLayout attaches the child without requesting another layout pass while this
			// view is being measured.
			addViewInLayout(info.itemView, getChildCount(), lp);

			viewlist.add(info);

		}

		int view_width;

		// 只能在容器可用的范围
		int draw_width = this_width - getPaddingLeft() - getPaddingRight();

		// 起始计数
		int fromFlag = 0;

		int rowsFlag = 0;

		int datasize;

		int spaceSize;

		int spaceLeft;

		// Each pass of this loop takes items from fromFlag into templist until the next item no
		// longer fits, then positions that row.
		while (fromFlag < itemCount) {

			view_width = 0;

			for (i = fromFlag; i < itemCount; i++) {

				ViewInfo info = viewlist.get(i);

				// 项的宽度要加上间隙的宽度
				view_width += info.my_width + (i > fromFlag ? fixSpaceX : 0);

				// 当前的宽度是否大于容器的尺寸
				if (view_width <= draw_width) {

					// The first item on a row adds no gap, so a row of widths 80, 60 and 100 with
					// fixSpaceX 10 is 260 wide.
					info.itemRows = rowsFlag;

					templist.add(info);
					if (i == (itemCount - 1)) {
						fromFlag = itemCount;
					}

				} else {

					// 一项大于容器的尺寸,平铺在容器上
					if (i == fromFlag) {
						// An item wider than the row on its own is still placed, alone, so the
						// loop always advances.
						info.itemRows = rowsFlag;
						templist.add(info);
						fromFlag = i + 1;
					} else {
						// The item that did not fit starts the next row.
						fromFlag = i;
					}

					rowsFlag++;
					break;
				}
			}

			datasize = templist.size();

			view_width = 0;

			for (i = 0; i < datasize; i++) {
				ViewInfo info = templist.get(i);

				view_width = view_width + info.my_width;

			}

			// A row that reaches the last item is treated as the last row, including a single
			// oversized item at the end.
			if (fromFlag == itemCount) {

				spaceSize = fixSpaceX;

				// For example, with draw_width 300, gap 10 and items of 50 and 70, spaceLeft is
				// (300+10-20-120)/2 = 85, so the items span 85 to 215.
				spaceLeft = (draw_width + spaceSize - (spaceSize) * datasize - view_width) / 2;

			} else {
				if (datasize > 1) {
					// For example, with draw_width 300 and items of 80, 60 and 100, the gap is
					// (300-240)/2 = 30, giving lefts of 0, 110 and 200, so the last item ends at
					// 300.
					spaceSize = (draw_width - view_width) / (datasize - 1);
				} else {
					spaceSize = 0;
				}

				spaceLeft = 0;
			}

			view_width = 0;

			for (i = 0; i < datasize; i++) {
				ViewInfo info = templist.get(i);

				info.itemLeft = view_width + i * spaceSize + spaceLeft;

				// Uses the item's own height as the row pitch, which relies on the uniform heights
				// forced during measuring.
				info.item_top = getPaddingTop() + info.itemRows * (fixSpaceY + info.myHeight);

				view_width += info.my_width;

				int left = info.itemLeft + getPaddingLeft();

				info.itemView.layout(left, info.item_top, info.my_width + left,
						info.item_top + info.myHeight);

			}

			// templist holds only the row being built and must be emptied before the next row
			// starts.
			templist.clear();

		}// while end
	}

	/** 回收站所有已经在显示的view */
	private void destroyChildren() {

		// Removes children from the end of the list back to the start and keeps their records so
		// later refreshes can reuse their views.
		for (int i = viewlist.size() - 1; i >= 0; i--) {
			ViewInfo info = viewlist.remove(i);

			removeViewInLayout(info.itemView);

			recycler.add(info);
		}
	}

	/**
	 * Searches from the end for the most recently recycled record of this type.
	 */
	private ViewInfo getRecycler(int itemType) {

		int datasize = recycler.size();

		ViewInfo result = null;

		for (int i = datasize - 1; i >= 0; i--) {
			ViewInfo info = recycler.get(i);

			if (info.itemType == itemType) {
				result = recycler.remove(i);
				break;
			}
		}
		if (result == null) {
			result = new ViewInfo(itemType);
		}
		return result;
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// Used only when a child has no params; refreshChildren overwrites width and height with
		// the measured size.
		return new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected android.view.ViewGroup.LayoutParams generateLayoutParams(
			android.view.ViewGroup.LayoutParams lp) {
		// Converts foreign params, keeping margins when the source is a MarginLayoutParams.
		return lp instanceof LayoutParams ? new LayoutParams((LayoutParams) lp)
				: lp instanceof ViewGroup.MarginLayoutParams ? new LayoutParams(
						(ViewGroup.MarginLayoutParams) lp) : new LayoutParams(
						lp);
	}

	/**
	 * Both callbacks mark the data as changed and request layout, so the next measure pass
	 * rebuilds every child.
	 */
	class FiexDataSetObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			isChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			isChanged = true;
			requestLayout();
		}
	}

	
	/**
	 * Caches one item's view, adapter position, view type, row and measured box; itemType is fixed
	 * at construction and is what the recycler matches on.
	 */
	class ViewInfo {
		private int position;
		private int itemType;
		private int itemLeft;
		private int item_top;
		private int itemRows;
		private int my_width;
		private int myHeight;
		private View itemView;

		public ViewInfo(int itemType) {
			super();
			this.itemType = itemType;

		}
		
		@Override
		public String toString() {
			return "position=" + position + " itemRows=" + itemRows
					+ " itemLeft=" + itemLeft + " item_top=" + item_top
					+ " my_width=" + my_width + " myHeight=" + myHeight;
		}
	}

	/**
	 * Params type that children must carry; checkLayoutParams rejects any other type.
	 */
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
}
