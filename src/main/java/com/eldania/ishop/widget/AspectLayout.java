/*
 * Forces its height from an exact width and a stored ratio; without a positive ratio or an exact
 * width it measures as a plain FrameLayout.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.eldania.ishop.R;

/**
 * 具有宽高比的Layout
 * <p>
 * view_aspect为float类型的宽高比（宽/高），宽度确定时按比例计算高度
 */
public class AspectLayout extends FrameLayout {
    private float view_aspect;  //保存宽高比

    public AspectLayout(@NonNull Context context) {
        this(context, null);
    }

    public AspectLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectLayout);
        // Index 0 of the AspectLayout styleable is taken as the ratio; when unset it stays 0,
        // which turns the aspect rule off.
        view_aspect = typedArray.getFloat(0, 0);
        typedArray.recycle();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only an exact width is used, since wrap_content or unspecified widths give no fixed size
        // to scale from.
        if (view_aspect > 0 && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            int this_width = MeasureSpec.getSize(widthMeasureSpec);
            // Example: width 900 with ratio 1.5 gives height 600; the cast truncates, so width
            // 1000 gives 666.
            int thisHeight = (int) (this_width / view_aspect);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(thisHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
