/*
 * Arranges children as a vertical page: header children stack down from the top padding, footer
 * children form a block that ends at the bottom padding, normal children flow down beneath the
 * headers, and static children are placed by their own gravity without taking space from the rest.
 * onMeasure sorts visible children into four lists and sums the header and footer heights.
 * onLayout reads those lists and sums, so it depends on a preceding measure pass. Each child's
 * left edge comes from getChildLayoutLeft, and the computed left and top are also stored in its
 * LayoutParams.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.eldania.ishop.lib.R;

import java.util.ArrayList;
import java.util.List;

public class LessPageLayout extends ViewGroup {
	/**
	 * Values for LayoutParams.layoutBehavior; onMeasure treats any value other than header, footer
	 * or static as normal.
	 */
	public static final int NORMAL_STYLE = 0;
	public static final int HEADER_STYLE = 1;
	public static final int FOOTER_STYLE = 2;
	public static final int STATIC_STYLE = 3;
	
	/**
	 * Visible children grouped by layoutBehavior, rebuilt on every onMeasure and read back by
	 * onLayout.
	 */
	private List<View> headerList = new ArrayList<View>();
	private List<View> footerList = new ArrayList<View>();
	private List<View> staticList = new ArrayList<View>();
	private List<View> normalList = new ArrayList<View>();
	/**
	 * Sums of measured height plus top and bottom margins; onLayout uses footerHeight to place the
	 * footer block and headerHeight to start the normal flow.
	 */
	private int headerHeight;
	private int footerHeight;
	
	public LessPageLayout(Context context) {
        this(context, null);
    }
	public LessPageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
	public LessPageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	@Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Cleared first so children removed or hidden since the last pass don't stay in a list.
        headerList.clear();
        footerList.clear();
        staticList.clear();
        normalList.clear();
        int count = getChildCount();
        for(int i = 0; i < count; i++){
        	View child = getChildAt(i);
        	LayoutParams lp = (LayoutParams) child.getLayoutParams();
        	// Set for every child, GONE ones included, to its child index.
        	lp.drawingOrder = i;
			// GONE children join no list, so they are neither measured nor laid out.
			if (child.getVisibility() != GONE){
				if(lp.layoutBehavior == HEADER_STYLE){
					headerList.add(child);
				}
				else if(lp.layoutBehavior == FOOTER_STYLE){
					footerList.add(child);
				}
				else if(lp.layoutBehavior == STATIC_STYLE){
					staticList.add(child);
				}
				else{
					normalList.add(child);
				}
			}
        }

        // Only the sizes of the incoming specs are used; their modes are not read here or in
        // setMeasuredDimension.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int childWidthMeasureSpec;
        int childHeightMeasureSpec;
        int useWidth;
        
        // Static children are measured against the whole padded area and add to no height total,
        // so they never push other children.
        for(View child: staticList){
        	LayoutParams lp = (LayoutParams) child.getLayoutParams();
        	// A positive width is exact; MATCH_PARENT gets the padded width minus horizontal
        	// margins exactly; anything else, WRAP_CONTENT or zero, gets that width as an upper
        	// bound. Math.max keeps the size at zero or above when padding and margins exceed the
        	// width.
        	if(lp.width > 0){
        		childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
        	}
        	else if(lp.width == LayoutParams.MATCH_PARENT){
        		childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
            			Math.max(widthSize - getPaddingLeft() - getPaddingRight() - lp.leftMargin - lp.rightMargin, 0), 
            			MeasureSpec.EXACTLY);
        	}
        	else{
        		childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
            			Math.max(widthSize - getPaddingLeft() - getPaddingRight() - lp.leftMargin - lp.rightMargin, 0), 
            			MeasureSpec.AT_MOST);
        	}
        	// A positive height wins over aspect. Otherwise a positive aspect fixes the height at
        	// available width divided by aspect, truncated: available width 300 with aspect 1.5
        	// gives exactly 200. Only after that do MATCH_PARENT (exact) and other values (upper
        	// bound) use the padded height.
        	if(lp.height > 0){
        		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        	}
        	else if(lp.aspect > 0){
        		useWidth = Math.max(widthSize - getPaddingLeft() - getPaddingRight() - lp.leftMargin - lp.rightMargin, 0);
        		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (useWidth / lp.aspect), MeasureSpec.EXACTLY);
        	}
        	else if(lp.height == LayoutParams.MATCH_PARENT){
        		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
            			Math.max(heightSize - getPaddingTop() - getPaddingBottom() - lp.topMargin - lp.bottomMargin, 0), 
            			MeasureSpec.EXACTLY);
        	}
        	else{
        		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
            			Math.max(heightSize - getPaddingTop() - getPaddingBottom() - lp.topMargin - lp.bottomMargin, 0), 
            			MeasureSpec.AT_MOST);
        	}
        	child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
        
        // Reset before summing because the field still holds the previous pass's total.
        headerHeight = 0;
        // Headers use the same size rules as static children; each adds its measured height plus
        // both vertical margins to headerHeight.
        for(View child: headerList){
        	LayoutParams lp = (LayoutParams) child.getLayoutParams();
        	if(lp.width > 0){
        		childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
        	}
        	else if(lp.width == LayoutParams.MATCH_PARENT){
        		childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
            			Math.max(widthSize - getPaddingLeft() - getPaddingRight() - lp.leftMargin - lp.rightMargin, 0), 
            			MeasureSpec.EXACTLY);
        	}
        	else{
        		childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
            			Math.max(widthSize - getPaddingLeft() - getPaddingRight() - lp.leftMargin - lp.rightMargin, 0), 
            			MeasureSpec.AT_MOST);
        	}
        	if(lp.height > 0){
        		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        	}
        	else if(lp.aspect > 0){
        		useWidth = Math.max(widthSize - getPaddingLeft() - getPaddingRight() - lp.leftMargin - lp.rightMargin, 0);
        		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (useWidth / lp.aspect), MeasureSpec.EXACTLY);
        	}
        	else if(lp.height == LayoutParams.MATCH_PARENT){
        		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
            			Math.max(heightSize - getPaddingTop() - getPaddingBottom() - lp.topMargin - lp.bottomMargin, 0), 
            			MeasureSpec.EXACTLY);
        	}
        	else{
        		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
            			Math.max(heightSize - getPaddingTop() - getPaddingBottom() - lp.topMargin - lp.bottomMargin, 0), 
            			MeasureSpec.AT_MOST);
        	}
        	child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        	headerHeight += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }

        footerHeight = 0;
        // Footers use the same size rules; their heights and margins sum into footerHeight.
        for(View child: footerList){
        	LayoutParams lp = (LayoutParams) child.getLayoutParams();
        	if(lp.width > 0){
        		childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
        	}
        	else if(lp.width == LayoutParams.MATCH_PARENT){
        		childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
            			Math.max(widthSize - getPaddingLeft() - getPaddingRight() - lp.leftMargin - lp.rightMargin, 0), 
            			MeasureSpec.EXACTLY);
        	}
        	else{
        		childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
            			Math.max(widthSize - getPaddingLeft() - getPaddingRight() - lp.leftMargin - lp.rightMargin, 0), 
            			MeasureSpec.AT_MOST);
        	}
        	if(lp.height > 0){
        		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        	}
        	else if(lp.aspect > 0){
        		useWidth = Math.max(widthSize - getPaddingLeft() - getPaddingRight() - lp.leftMargin - lp.rightMargin, 0);
        		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (useWidth / lp.aspect), MeasureSpec.EXACTLY);
        	}
        	else if(lp.height == LayoutParams.MATCH_PARENT){
        		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
            			Math.max(heightSize - getPaddingTop() - getPaddingBottom() - lp.topMargin - lp.bottomMargin, 0), 
            			MeasureSpec.EXACTLY);
        	}
        	else{
        		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
            			Math.max(heightSize - getPaddingTop() - getPaddingBottom() - lp.topMargin - lp.bottomMargin, 0), 
            			MeasureSpec.AT_MOST);
        	}
        	child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        	footerHeight += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }

        // Height taken by normal children measured so far, so each later one only gets the space
        // that is left.
        int usedHeight = 0;
        for(View child: normalList){
        	LayoutParams lp = (LayoutParams) child.getLayoutParams();
        	if(lp.width > 0){
        		childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
        	}
        	else if(lp.width == LayoutParams.MATCH_PARENT){
        		childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
            			Math.max(widthSize - getPaddingLeft() - getPaddingRight() - lp.leftMargin - lp.rightMargin, 0), 
            			MeasureSpec.EXACTLY);
        	}
        	else{
        		childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
            			Math.max(widthSize - getPaddingLeft() - getPaddingRight() - lp.leftMargin - lp.rightMargin, 0), 
            			MeasureSpec.AT_MOST);
        	}
        	if(lp.height > 0){
        		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        	}
        	else if(lp.aspect > 0){
        		useWidth = Math.max(widthSize - getPaddingLeft() - getPaddingRight() - lp.leftMargin - lp.rightMargin, 0);
        		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (useWidth / lp.aspect), MeasureSpec.EXACTLY);
        	}
        	else if(lp.height == LayoutParams.MATCH_PARENT){
        		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
            			Math.max(heightSize - getPaddingTop() - getPaddingBottom() 
            					- lp.topMargin - lp.bottomMargin 
            					- headerHeight - footerHeight 
            					- usedHeight, 0), 
            			MeasureSpec.EXACTLY);
        	}
        	else{
        		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
            			Math.max(heightSize - getPaddingTop() - getPaddingBottom() 
            					- usedHeight 
            					- lp.topMargin - lp.bottomMargin, 0), 
            			MeasureSpec.AT_MOST);
        	}
        	child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        	usedHeight += lp.topMargin + lp.bottomMargin + child.getMeasuredHeight();
        }
        
		// The spec sizes are reported as this layout's own size, whatever the children measured.
		setMeasuredDimension(widthSize, heightSize);
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int paddingTop;
		int paddingBottom;
		int headerTop;
		int footerTop;
		int childContainerWidth;
		int childContainerHeight;
    	
		// Everything below relies on the lists and footerHeight from the latest onMeasure.
		paddingTop = getPaddingTop();
		paddingBottom = getPaddingBottom();
        childContainerWidth = getMeasuredWidth();
        childContainerHeight = getMeasuredHeight();
        // The padded inner height; only CENTER_VERTICAL placement of static children reads it.
        headerTop = childContainerHeight - paddingTop - paddingBottom;
        // Start of the footer block, so that its summed height ends at the bottom padding: height
        // 800, bottom padding 0 and footerHeight 50 give 750.
        footerTop = childContainerHeight - paddingBottom - footerHeight;
        
        int childViewLeft;
        int childViewTop;
        int childWidth;
        int childHeight;
        int flowHeight = 0;

        flowHeight = 0;
        // Each header sits below the one before it, advanced by its height and both margins.
        for(View child: headerList){
			 LayoutParams lp = (LayoutParams) child.getLayoutParams();
			 childWidth = child.getMeasuredWidth();
			 childHeight = child.getMeasuredHeight();
			 
			 childViewLeft = lp.childViewLeft = getChildLayoutLeft(child);
			 childViewTop = lp.childViewTop = paddingTop + flowHeight + lp.topMargin;
			 child.layout(childViewLeft, 
					 childViewTop, 
					 childViewLeft + childWidth, 
					 childViewTop + childHeight);
			 flowHeight += childHeight + lp.topMargin + lp.bottomMargin;
		}
        flowHeight = 0;
        // Footers stack downward from footerTop in child order.
        for(View child: footerList){
        	LayoutParams lp = (LayoutParams) child.getLayoutParams();
			childWidth = child.getMeasuredWidth();
			childHeight = child.getMeasuredHeight();
		
			childViewLeft = lp.childViewLeft = getChildLayoutLeft(child);
			childViewTop = lp.childViewTop = footerTop + flowHeight + lp.topMargin;
			child.layout(childViewLeft, 
					childViewTop, 
					childViewLeft + childWidth, 
					childViewTop + childHeight);
			flowHeight += childHeight + lp.topMargin + lp.bottomMargin;
        }

        // Static children are positioned alone, from the full padded area, and can overlap the
        // other groups.
        for(View child: staticList){
        	LayoutParams lp = (LayoutParams) child.getLayoutParams();
        	childWidth = child.getMeasuredWidth();
        	childHeight = child.getMeasuredHeight();
        	
        	childViewLeft = lp.childViewLeft = getChildLayoutLeft(child);
        	// The unspecified gravity -1 masks to a value that matches no case, so it falls to the
        	// top placement.
        	final int verticalGravity = lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;
        	switch(verticalGravity){
        	case Gravity.CENTER_VERTICAL:
        		// Centers within the padded height, shifted by topMargin minus bottomMargin: inner
        		// height 600, child 100 and top padding 20 give 270 with no margins.
        		lp.childViewTop = (headerTop - childHeight) / 2 + paddingTop + lp.topMargin - lp.bottomMargin;
        		break;
        	case Gravity.BOTTOM:
        		// Bottom edge sits at the bottom padding plus bottomMargin.
        		lp.childViewTop = childContainerHeight - paddingBottom - childHeight - lp.bottomMargin;
        		break;
        	case Gravity.TOP:
        	default:
        		lp.childViewTop = lp.topMargin + paddingTop;
            	break;
        	}
        	childViewTop = lp.childViewTop;
        	child.layout(childViewLeft, 
					childViewTop, 
					childViewLeft + childWidth, 
					childViewTop + childHeight);
        }
        
        // The normal flow starts just below the header block.
        flowHeight = headerHeight + paddingTop;
        for(View child: normalList){
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			childWidth = child.getMeasuredWidth();
			childHeight = child.getMeasuredHeight();
			
			childViewLeft = lp.childViewLeft = getChildLayoutLeft(child);
			childViewTop = lp.childViewTop = flowHeight + lp.topMargin;
			flowHeight += childHeight + lp.topMargin + lp.bottomMargin;
			child.layout(childViewLeft, 
					childViewTop, 
					childViewLeft + childWidth, 
					childViewTop + childHeight);
		}
	}
	
	/**
	 * Computes a child's left edge from its horizontal gravity inside the padded width, using
	 * measured sizes, so it only gives sensible values after measurement. Layout direction 0
	 * resolves relative start and end as for left-to-right; any horizontal value other than center
	 * or right lands on the left edge.
	 */
	public int getChildLayoutLeft(View child){
		int childContainerWidth;
		int childWidth;
		int childViewLeft;

    	LayoutParams lp = (LayoutParams) child.getLayoutParams();
    	int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		childContainerWidth = getMeasuredWidth();
		childWidth = child.getMeasuredWidth();
		int deltaWidth = childContainerWidth - paddingLeft - paddingRight;
    	final int absoluteGravity = Gravity.getAbsoluteGravity(lp.gravity, 0);
    	switch(absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK){
    	case Gravity.CENTER_HORIZONTAL:
			// Padded width 300, child 100, left padding 10 and no margins give 110; margins shift
			// the result by leftMargin minus rightMargin.
			childViewLeft = (deltaWidth - childWidth) / 2 + paddingLeft + lp.leftMargin - lp.rightMargin;
    		break;
    	case Gravity.RIGHT:
    		// Right edge sits at the right padding plus rightMargin.
    		childViewLeft = childContainerWidth - paddingRight - childWidth - lp.rightMargin;
    		break;
    	case Gravity.LEFT:
    	default:
    		childViewLeft = paddingLeft + lp.leftMargin;
    		break;
    	}
    	return childViewLeft;
    }
	
	/**
	 * Used when children are inflated from XML, so the aspect, gravity and behavior attributes get
	 * read.
	 */
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

	@Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

	@Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof ViewGroup.MarginLayoutParams) {
            return new LayoutParams((ViewGroup.MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }
	
	@Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }
	
	/**
	 * Per-child settings: layoutBehavior picks the group, gravity and aspect steer placement and
	 * height, and childViewLeft and childViewTop hold the position set by the last onLayout.
	 */
	public static class LayoutParams extends ViewGroup.MarginLayoutParams{
		public static final int UNSPECIFIED_GRAVITY = -1;

		/**
		 * -1 means unspecified; an aspect of zero or below turns aspect sizing off; behavior
		 * defaults to the normal flow.
		 */
		public int gravity = UNSPECIFIED_GRAVITY;
		public float aspect = 0;
		public int layoutBehavior = NORMAL_STYLE;
		public int stickyMargin = 0;
		
		private int drawingOrder = 0;
		private int childViewTop = 0;
		private int childViewLeft = 0;
		private boolean enforceMatch = false;

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			// Reads aspect, gravity and layoutBehavior with the same defaults as the fields;
			// recycle returns the TypedArray and has to come after the reads.
			TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.LessPageLayout_Layout);
			aspect = a.getFloat(R.styleable.LessPageLayout_Layout_layout_aspect, 0);
			gravity = a.getInt(R.styleable.LessPageLayout_Layout_layout_gravity, UNSPECIFIED_GRAVITY);
			layoutBehavior = a.getInt(R.styleable.LessPageLayout_Layout_layoutBehavior, NORMAL_STYLE);
			a.recycle();
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public LayoutParams(ViewGroup.MarginLayoutParams source) {
			super(source);
		}
		
	}
}
