/*
 * A seek bar that draws its current progress number as text centered vertically over the bar,
 * moving sideways so the number stays over the thumb. The font size, color and thumb width come
 * from custom attributes; the thumb width is used to center the text on the thumb instead of on
 * the track edge.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

import com.eldania.ishop.lib.R;

public class TextSeekBar extends AppCompatSeekBar {
    private Paint mPaint;
    /**
     * Thumb width in pixels; it is removed from the track width, and half of it is added back, so
     * the text lines up with the thumb's center.
     */
    private int mWidth;
    /**
     * Reused on every draw to hold the measured text bounds.
     */
    private Rect bounds;

    public TextSeekBar(Context context) {
        this(context, null);
    }

    public TextSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextSeekBar);
        // Both the fallback size of 14 and the value read are pixels.
        float fontSize = typedArray.getDimension(R.styleable.TextSeekBar_fontSize, 14);
        int fontColor = typedArray.getColor(R.styleable.TextSeekBar_fontColor, Color.BLACK);
        mWidth = typedArray.getDimensionPixelSize(R.styleable.TextSeekBar_thumbWidth, 0);
        typedArray.recycle();
        // 初始化widget的自定义的画笔
        mPaint = new Paint();
        mPaint.setTextSize(fontSize);
        mPaint.setColor(fontColor);
        bounds = new Rect();
    }

    public TextSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, attrs, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Drawn after super so the text appears over the track and thumb.
        super.onDraw(canvas);
        int thisHeight = getMeasuredHeight();
        int drawWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - mWidth;

        //math progress text.
        String string = "" + getProgress();
        mPaint.getTextBounds(string, 0, string.length(), bounds);

        int fontWidth = bounds.width();
        Paint.FontMetricsInt metrics = mPaint.getFontMetricsInt();
        // Centers the text's font box vertically: height 40, top -30 and bottom 8 give 20 + 15 - 4
        // = 31.
        int baseline = thisHeight / 2 - (metrics.top / 2) - (metrics.bottom / 2);

        float progress = ((float) getProgress()) / getMax();
        // Width 500, padding 20 on each side and thumb 40 give drawWidth 420; at 50 of 100 that is
        // 210 + 20 + 20 - fontWidth / 2.
        int left = (int) (drawWidth * progress + getPaddingLeft() + mWidth / 2 - fontWidth / 2);

        canvas.drawText(string, left, baseline, mPaint);
    }

}
