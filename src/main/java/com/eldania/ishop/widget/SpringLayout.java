/*
 * Lays out the visible children in one horizontal row and spreads the leftover content width
 * evenly into the gaps between them. The first child starts at the left padding and, when there
 * are two or more, the last ends at the right padding. Each child keeps its measured size.
 * Horizontal gravity and horizontal margins are ignored, while vertical gravity still picks top,
 * centre or bottom.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class SpringLayout extends FrameLayout {

    public SpringLayout(@NonNull Context context) {
        super(context);
    }

    public SpringLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SpringLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom){
        final int contentWidth=getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        final int height=getMeasuredHeight();
        final int childCount=getChildCount();

        int childWidth=0;
        int realCount=0;
        for(int index=0;index < childCount;index++){
            final View child=getChildAt(index);
            if(child.getVisibility() != GONE){
                childWidth+=child.getMeasuredWidth();
                realCount++;
            }
        }
        // With one child no gap is needed and it sits at the left padding. Example: a content
        // width of 300 px and three 60 px children give (300-180)/2 = 60, so they start at 0, 120
        // and 240 past the padding. Any remainder from the division is left at the right, and
        // children wider than the content make the gap negative so they overlap.
        int spaceWidth=0;
        if(realCount > 1)
            spaceWidth=(contentWidth - childWidth) / (realCount - 1);

        //子控件距离整体左边的长度，控件起始点
        int childLeft=getPaddingLeft();
        for(int index=0;index < childCount;index++){
            final View child=getChildAt(index);
            if(child.getVisibility() != GONE){
                int cWidth=child.getMeasuredWidth();
                int cHeight=child.getMeasuredHeight();
                FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams) child.getLayoutParams();
                int gravity=lp.gravity;
                // -1 is FrameLayout's unset gravity, treated as top-start.
                if(gravity == -1)
                    gravity=Gravity.TOP | Gravity.START;
                int layoutDirection=ViewCompat.getLayoutDirection(this);
                final int absoluteGravity = Gravity.getAbsoluteGravity(gravity, layoutDirection);
                final int verticalGravity = absoluteGravity & Gravity.VERTICAL_GRAVITY_MASK;

                int childTop;
                switch (verticalGravity) {
                    case Gravity.CENTER_VERTICAL:
                        childTop = ((height - getPaddingTop() - getPaddingBottom() - cHeight) / 2) + getPaddingTop() + lp.topMargin;
                        break;
                    case Gravity.BOTTOM:
                        childTop = height - getPaddingBottom() - cHeight - lp.bottomMargin;
                        break;
                    default:
                        childTop = getPaddingTop() + lp.topMargin;
                        break;
                }
                child.layout(childLeft, childTop, childLeft + cWidth, childTop + cHeight);
                childLeft+=cWidth + spaceWidth;
            }
        }
    }
}
