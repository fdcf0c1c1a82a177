/*
 * Draws one drawable several times side by side, each copy scaled to the view's content height
 * with its aspect ratio kept. The drawable comes from the view's XML attributes, and setRepeat
 * sets how many copies to draw, which is 1 by default.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.eldania.ishop.lib.R;

public class RepeatImage extends View {

    private int mRepeat;
    private Drawable drawable;

    public RepeatImage(Context context) {
        this(context, null);
    }

    public RepeatImage(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RepeatImage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RepeatImage);
        // Reads the first attribute of the RepeatImage styleable; drawable is null if it isn't
        // set, and onDraw then draws nothing.
        drawable = typedArray.getDrawable(0);
        typedArray.recycle();
        mRepeat = 1;
    }

    public void setRepeat(int repeat) {
        mRepeat = repeat;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if ( drawable != null ) {
            int img_width = drawable.getIntrinsicWidth();
            int imgHeight = drawable.getIntrinsicHeight();
            // Width scales with the content height. For example, a 40x20 drawable in a 30 px tall
            // area is drawn 60 px wide, and three repeats span 180 px. Copies aren't limited to
            // the view's width, and a repeat of 0 or less draws nothing.
            float aspectRatio = (float) img_width / imgHeight;

            int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            int width = (int) (height * aspectRatio);

            int startX = getPaddingLeft();
            for ( int i = 0; i < mRepeat; i++ ) {
                drawable.setBounds(startX, getPaddingTop(), startX + width, getPaddingTop() + height);
                startX += width;
                drawable.draw(canvas);
            }
        }
    }
}
