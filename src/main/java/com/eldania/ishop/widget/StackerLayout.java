/*
 * Lays out the visible children in three horizontal groups chosen by each child's horizontal
 * gravity. Left children are packed from the left padding, centre children are packed as one block
 * centred in the content width, and right children are packed so the block ends at the right
 * padding. Within each group children keep their child order and widths include horizontal
 * margins, while vertical gravity places each child at top, centre or bottom. The groups are
 * positioned independently, so wide groups may overlap.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class StackerLayout extends FrameLayout {

    /**
     * These are per-pass buckets for the left, centre and right groups; they are cleared at the
     * start of every onLayout and reused.
     */
    private List<View> startList;
    private List<View> indexList;
    private List<View> rightList;

    public StackerLayout(@NonNull Context context) {
        super(context);
        intialize();
    }

    public StackerLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        intialize();
    }

    public StackerLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        intialize();
    }

    public StackerLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        intialize();
    }

    private void intialize(){
        startList=new ArrayList<View>();
        indexList=new ArrayList<View>();
        rightList=new ArrayList<View>();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount=getChildCount();
        final int paddingLeft=getPaddingLeft();
        final int paddingTop=getPaddingTop();
        final int paddingRight=getPaddingRight();
        final int paddingBottom=getPaddingBottom();
        final int w=getMeasuredWidth();
        final int h=getMeasuredHeight();

        startList.clear();
        indexList.clear();
        rightList.clear();
        int indexWidth=0;
        int rightWidth=0;
        // The first pass sorts children into the buckets and totals the centre and right widths,
        // margins included, because those groups need their full width before their first child
        // can be placed. The left group needs no total.
        for(int i=0;i < childCount;i++){
            View child=getChildAt(i);
            int childWidth=child.getMeasuredWidth();
            if(child.getVisibility() != GONE){
                LayoutParams lp=(LayoutParams)child.getLayoutParams();
                int gravity=lp.gravity;
                if(gravity < 0)
                    gravity=Gravity.TOP | Gravity.START;
                // Layout direction 0 is left-to-right, so START resolves to LEFT and END to RIGHT
                // whatever the view's actual direction.
                int absoluteGravity=Gravity.getAbsoluteGravity(gravity,0);
                switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK){
                    case Gravity.CENTER_HORIZONTAL:
                        indexWidth+=childWidth + lp.leftMargin + lp.rightMargin;
                        indexList.add(child);
                        break;
                    case Gravity.RIGHT:
                        rightWidth+=childWidth + lp.leftMargin + lp.rightMargin;
                        rightList.add(child);
                        break;
                    // Any other horizontal value falls through into the left group.
                    default:
                    case Gravity.LEFT:
                        startList.add(child);
                        break;
                }
            }
        }

        // This is a running x position: each left child starts at it plus its left margin, then
        // advances it by the child's full margin-inclusive width.
        int startWidth=paddingLeft;
        int startCount=startList.size();
        for(int i=0;i < startCount;i++){
            View child=startList.get(i);
            int cWidth=child.getMeasuredWidth();
            int cHeight=child.getMeasuredHeight();
            LayoutParams lp=(LayoutParams)child.getLayoutParams();
            int gravity=lp.gravity;
            if(gravity < 0)
                gravity=Gravity.TOP | Gravity.START;
            int childTop;
            // Only the vertical bits are used, so leaving gravity unresolved here does not matter.
            // Centring shifts the child by topMargin - bottomMargin.
            final int verticalGravity=gravity & Gravity.VERTICAL_GRAVITY_MASK;
            switch (verticalGravity){
                case Gravity.CENTER_VERTICAL:
                    childTop=(h - paddingTop - paddingBottom - cHeight) / 2 + paddingTop + lp.topMargin - lp.bottomMargin;
                    break;
                case Gravity.BOTTOM:
                    childTop=h - paddingBottom - cHeight - lp.bottomMargin;
                    break;
                default:
                case Gravity.TOP:
                    childTop=paddingTop + lp.topMargin;
                    break;
            }
            int childLeft=startWidth + lp.leftMargin;
            startWidth+=lp.leftMargin + cWidth + lp.rightMargin;
            child.layout(childLeft,childTop,childLeft + cWidth,childTop + cHeight);
        }

        // The centre block starts half the free content width in. Example: width 400, no padding,
        // and centre children 50 and 70 wide with no margins give indexWidth 120 and a start of
        // (400-120)/2 = 140, so they span 140-190 and 190-260.
        int indexStart=(w - paddingLeft - paddingRight - indexWidth) / 2 + paddingLeft;
        int indexCount=indexList.size();
        for(int i=0;i < indexCount;i++){
            View child=indexList.get(i);
            int cWidth=child.getMeasuredWidth();
            int cHeight=child.getMeasuredHeight();
            LayoutParams lp=(LayoutParams)child.getLayoutParams();
            int gravity=lp.gravity;
            if(gravity < 0)
                gravity=Gravity.TOP | Gravity.START;
            int childLeft=indexStart + lp.leftMargin;
            indexStart+=lp.leftMargin + cWidth + lp.rightMargin;
            int childTop;
            int verticalGravity=gravity & Gravity.VERTICAL_GRAVITY_MASK;
            switch (verticalGravity){
                case Gravity.CENTER_VERTICAL:
                    childTop=(h - paddingTop - paddingBottom - cHeight) / 2 + paddingTop + lp.topMargin - lp.bottomMargin;
                    break;
                case Gravity.BOTTOM:
                    childTop=h - paddingBottom - cHeight - lp.bottomMargin;
                    break;
                default:
                case Gravity.TOP:
                    childTop=paddingTop + lp.topMargin;
                    break;
            }
            child.layout(childLeft,childTop,childLeft + cWidth,childTop + cHeight);
        }

        // The right block starts its total width before the right padding, so its last child ends
        // there. Example: width 400, right padding 10, and right children 40 and 60 give a start
        // of 390-100 = 290, so they span 290-330 and 330-390.
        int rightStart=w - paddingRight - rightWidth;
        int rightCount=rightList.size();
        for(int i=0;i < rightCount;i++){
            View child=rightList.get(i);
            int cWidth=child.getMeasuredWidth();
            int cHeight=child.getMeasuredHeight();
            LayoutParams lp=(LayoutParams)child.getLayoutParams();
            int gravity=lp.gravity;
            if(gravity < 0)
                gravity=Gravity.TOP | Gravity.START;
            int childLeft=rightStart + lp.leftMargin;
            rightStart+=lp.leftMargin + cWidth + lp.rightMargin;
            int childTop;
            int verticalGravity=gravity & Gravity.VERTICAL_GRAVITY_MASK;
            switch (verticalGravity){
                case Gravity.CENTER_VERTICAL:
                    childTop=(h - paddingTop - paddingBottom - cHeight) / 2 + paddingTop + lp.topMargin - lp.bottomMargin;
                    break;
                case Gravity.BOTTOM:
                    childTop=h - paddingBottom - cHeight - lp.bottomMargin;
                    break;
                default:
                case Gravity.TOP:
                    childTop=paddingTop + lp.topMargin;
                    break;
            }
            child.layout(childLeft,childTop,childLeft + cWidth,childTop + cHeight);
        }
    }
}
