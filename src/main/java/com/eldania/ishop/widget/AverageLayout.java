/*
 * Splits the width it is given evenly among its children by writing each child's layout width
 * before the normal LinearLayout measure.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 配合LinearLayout，根据LinearLayout的宽度，平均分配每个子item的宽度
 */
public class AverageLayout extends LinearLayout {
    public AverageLayout(Context context) {
        super(context);
    }

    public AverageLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AverageLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean reset_width;

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        // The split is redone on every measure, so a new width or changed children get fresh
        // widths.
        if (count > 0) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int space = getPaddingLeft() + getPaddingRight();   //左右内边距加上所有子item的左右外边距
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                // Children must carry LinearLayout.LayoutParams, or the cast throws.
                MarginLayoutParams lp = (LayoutParams) child.getLayoutParams();
                space += lp.leftMargin + lp.rightMargin;
            }
            // Integer division drops the remainder, and Math.max keeps the result at 0 when
            // padding and margins exceed the width. Example: width 1000, padding 20, three
            // children with 10px margins on each side: space is 80 and each child gets 920 / 3 =
            // 306, leaving 2px unused.
            int width = Math.max(0, (widthSize - space) / count);
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // Setting lp.width before super.onMeasure makes LinearLayout measure each child at
                // this width.
                lp.width = width;
            }
            reset_width = true;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
