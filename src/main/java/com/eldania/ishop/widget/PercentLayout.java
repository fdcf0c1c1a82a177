/*
 * A ViewGroup that sizes and places each child as fractions of its padded inner area, using
 * fractions read from per-child layout attributes. onMeasure sets its own size from the specs, or
 * from the width and an aspect ratio when height is not exact, then measures each non-gone child
 * at exactly fraction × area. onLayout recomputes the same sizes and puts each child at a
 * fractional offset or centred along an axis, skipping gone children in both passes.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.eldania.ishop.R;

public class PercentLayout extends ViewGroup{
    public PercentLayout(Context context){
        this(context, null);
    }

    public PercentLayout(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public PercentLayout(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PercentLayout);

        viewAspect = a.getFloat(0, 0);
        a.recycle();
    }

    public float getViewAspect(){
        return viewAspect;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // Width comes from the spec under EXACTLY or AT_MOST and is 0 when unspecified. Height
        // comes from an exact spec first, then from the aspect ratio, then from an AT_MOST size,
        // else 0. With width 600 and aspect 1.5, height is 600 / 1.5 = 400.
        int width_mode = MeasureSpec.getMode(widthMeasureSpec);
        int height_mode = MeasureSpec.getMode(heightMeasureSpec);
        int this_width = 0;
        int this_height = 0;
        if(width_mode == MeasureSpec.EXACTLY || width_mode == MeasureSpec.AT_MOST){
            this_width = MeasureSpec.getSize(widthMeasureSpec);
        }
        if(height_mode == MeasureSpec.EXACTLY){
            this_height = MeasureSpec.getSize(heightMeasureSpec);
        }else if(viewAspect > 0){
            this_height = (int) (this_width / viewAspect);
        }else if(height_mode == MeasureSpec.AT_MOST){
            this_height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(this_width, this_height);
        int count = getChildCount();

        int draw_width = this_width - getPaddingLeft() - getPaddingRight();
        int draw_height = this_height - getPaddingTop() - getPaddingBottom();

        for(int i=0;i < count;i++){
            final View child = getChildAt(i);
            if(child.getVisibility() != View.GONE){
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // Fractions are truncated to whole pixels: inner width 600 × 0.25 gives 150.
                int child_width = (int) (draw_width * lp.width_percent);
                int child_height = (int) (draw_height * lp.height_percent);
                int widthSpec = MeasureSpec.makeMeasureSpec(child_width, MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(child_height, MeasureSpec.EXACTLY);
                child.measure(widthSpec, heightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
        int count = getChildCount();

        int draw_width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int draw_height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        for(int i=0;i < count;i++){
            final View child = getChildAt(i);
            if(child.getVisibility() != View.GONE){
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int child_width = (int) (draw_width * lp.width_percent);
                int child_height = (int) (draw_height * lp.height_percent);
                int child_l, child_t;
                // A centred child sits at (inner - child) / 2, e.g. (600 - 150) / 2 = 225.
                // Otherwise it sits at a fraction of the inner size; padding is added after either
                // choice.
                if(lp.center_horizontal){
                    child_l = (draw_width - child_width)/2;
                }else{
                    child_l = (int) (draw_width * lp.left_percent);
                }
                if(lp.center_vertical){
                    child_t = (draw_height - child_height)/2;
                }else {
                    child_t = (int) (draw_height * lp.top_percent);
                }
                child_l += getPaddingLeft();
                child_t += getPaddingTop();
                child.layout(child_l, child_t, child_l + child_width, child_t + child_height);
            }
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs){
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams(){
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Converted params keep margins but set no fractions, which stay 0, so such a child is sized 0
     * × 0.
     */
    @Override
    protected LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p){
        if (p instanceof MarginLayoutParams) return new LayoutParams((MarginLayoutParams) p);
        return new LayoutParams(p);
    }

    /**
     * Only this class's params are accepted; others are converted through generateLayoutParams.
     */
    @Override
    protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p){
        return p instanceof LayoutParams;
    }

    private float viewAspect;

    public static class LayoutParams extends MarginLayoutParams{
        /**
         * getFraction with both bases 1 turns "50%" into 0.5. Absent attributes default to 0, and
         * the booleans default to false.
         */
        public LayoutParams(Context context, AttributeSet attrs){
            super(context, attrs);
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PercentLayout_Layout);

            center_vertical = a.getBoolean(1, false);
            center_horizontal = a.getBoolean(0, false);
            top_percent = a.getFraction(4, 1, 1, 0);
            left_percent = a.getFraction(3, 1, 1, 0);
            width_percent = a.getFraction(5, 1, 1, 0);
            height_percent = a.getFraction(2, 1, 1, 0);
            a.recycle();
        }

        public LayoutParams(int width, int height){
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source){
            super(source);
        }

        public LayoutParams(android.view.ViewGroup.LayoutParams source){
            super(source);
        }

        public boolean center_vertical;
        public boolean center_horizontal;
        public float top_percent;
        public float left_percent;
        public float width_percent;
        public float height_percent;
    }
}
