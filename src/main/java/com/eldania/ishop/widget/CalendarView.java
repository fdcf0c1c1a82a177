/*
 * Draws a two-digit number as a split flip card and animates a flip to a new value. setNewNumber
 * moves the shown value into lastNumber, stores the new one and starts a 640 ms TurnControler.
 * computeScroll then advances the controller's progress and posts redraws. onDraw renders each
 * number with the foreground drawable into its own offscreen bitmap and warps it onto the view
 * through a bitmap mesh whose free edge follows mProgress, so the old card's lower half folds up
 * and the new card's upper half unfolds. A divider line is drawn last across the middle.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.eldania.ishop.lib.R;

public class CalendarView extends View {

    /**
     * Flip progress from 0 to 1; starting at 1 means the settled layout is used before any flip
     * has run.
     */
    private float mProgress = 1;
    // 包含alpha通道的背景图
    private Bitmap dashImage1, dashImage2;
    private Canvas imgCanvas1, imgCanvas2;
    /**
     * -1 means no value, and cards with a negative number are skipped, so after the first
     * setNewNumber call only the new card is drawn.
     */
    private int lastNumber = -1, nextNumber = -1;
    private Drawable forground;
    private TurnControler mControler;
    private TextPaint textPaint;
    private int textColor;
    private float textSize;
    private Paint linePaint, dashPaint;
    private Rect textBound = new Rect();

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalendarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attribute indices: 0 is the text color (default black), 1 the text size in pixels
        // (default 16), 2 the foreground drawable, which may be null.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalendarView);
        forground = a.getDrawable(2);
        textSize = a.getDimension(1, 16f);
        textColor = a.getColor(0, Color.BLACK);
        a.recycle();


        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setStyle(Paint.Style.FILL);


        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint.setStrokeWidth(2);
        linePaint.setColor(Color.BLACK);

        dashPaint = new Paint();
        dashPaint.setAntiAlias(true);
        dashPaint.setFilterBitmap(true);
    }

    /**
     * Repeating the current target does nothing; any other value restarts the animation from
     * progress 0, even mid-flip.
     */
    public void setNewNumber(int number) {
        if (number != nextNumber) {
            lastNumber = nextNumber;
            nextNumber = number;
            mControler = new TurnControler(640, AnimationUtils.currentAnimationTimeMillis());
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {

        int this_width = getMeasuredWidth();
        int thisHeight = getMeasuredHeight();
        // Both bitmaps are created lazily at the measured size and recycled and replaced whenever
        // the size changes, so each mesh warps a bitmap exactly the view's size.
        if (dashImage1 == null) {
            dashImage1 = Bitmap.createBitmap(this_width, thisHeight, Bitmap.Config.ARGB_8888);
            imgCanvas1 = new Canvas(dashImage1);
        }

        if (dashImage1.getWidth() != this_width || dashImage1.getHeight() != thisHeight) {
            dashImage1.recycle();
            dashImage1 = Bitmap.createBitmap(this_width, thisHeight, Bitmap.Config.ARGB_8888);
            imgCanvas1 = new Canvas(dashImage1);
        }

        if (dashImage2 == null) {
            dashImage2 = Bitmap.createBitmap(this_width, thisHeight, Bitmap.Config.ARGB_8888);
            imgCanvas2 = new Canvas(dashImage2);
        }

        if (dashImage2.getWidth() != this_width || dashImage2.getHeight() != thisHeight) {
            dashImage2.recycle();
            dashImage2 = Bitmap.createBitmap(this_width, thisHeight, Bitmap.Config.ARGB_8888);
            imgCanvas2 = new Canvas(dashImage2);
        }

        // A new controller reads 0 until computeOffset first runs; with no controller mProgress
        // keeps its last value.
        if (mControler != null)
            this.mProgress = mControler.animProgess;

        // The moving half must be drawn on top: up to 0.5 the old card's lower half folds over the
        // new card, after that the new card's upper half falls over the old one.
        if (this.mProgress <= 0.5f) {
            if (nextNumber >= 0) {
                drawNextNumber(canvas);
            }
            if (lastNumber >= 0) {
                drawLastNumber(canvas);
            }
        } else {
            if (lastNumber >= 0) {
                drawLastNumber(canvas);
            }
            if (nextNumber >= 0) {
                drawNextNumber(canvas);
            }
        }

        // 中间的分割线
        int left = (int) (this_width * 0.1f);
        int right = (int) (this_width * 0.9f);
        int center = thisHeight / 2;

        canvas.drawLine(left, center, right, center, linePaint);
    }

    // 上一个数字的背景
    private float[] mashArray1 = new float[12];
    // 下一个数字的背景
    private float[] mashArray2 = new float[12];


    /**
     * The mesh has 2x3 vertices in row order: top edge, centre line, free edge. The top half stays
     * between 10% height and the centre, while the free edge rises from the bottom at progress 0
     * to the midpoint at 0.5, widening by up to offset for perspective. Example for 300x200: left
     * 30, right 270, top 20, bottom 180; at 0.25 axis1 is 140 and diffX 15, so the edge runs from
     * 15 to 285 at y 140. Above 0.5 the edge lies on the centre line and the lower half
     * disappears.
     */
    private void drawLastNumber(Canvas canvas) {
        int this_width = getMeasuredWidth();
        int thisHeight = getMeasuredHeight();
        int left = (int) (this_width * 0.1f);
        int right = (int) (this_width * 0.9f);
        int top = (int) (thisHeight * 0.1f), bottom = (int) (thisHeight * 0.9f);
        int offset = (int) (this_width * 0.1f);

        // CLEAR resets the reused bitmap to transparent so earlier digits don't show through.
        imgCanvas1.drawColor(Color.argb(0, 0, 0, 0), PorterDuff.Mode.CLEAR);

        if (forground != null) {
            forground.setBounds(0, 0, this_width, thisHeight);
            forground.draw(imgCanvas1);
        }

        drawNumber(lastNumber, imgCanvas1);
        mashArray1[0] = left;
        mashArray1[1] = top;
        mashArray1[2] = right;
        mashArray1[3] = top;
        mashArray1[4] = left;
        mashArray1[5] = thisHeight / 2;
        mashArray1[6] = right;
        mashArray1[7] = thisHeight / 2;

        //dst
        int axis1 = (int) (bottom + (top - bottom) * mProgress);
        if (this.mProgress <= 0.5f) {
            int diffX = (int) (offset * 2 * this.mProgress);
            mashArray1[8] = left - diffX;
            mashArray1[10] = right + diffX;
            mashArray1[9] = axis1;
            mashArray1[11] = axis1;
        } else {    //(0.5-1]
            mashArray1[8] = left;
            mashArray1[10] = right;

            mashArray1[9] = (top + bottom) / 2;
            mashArray1[11] = (top + bottom) / 2;
        }
        // meshWidth 1 and meshHeight 2 need (1+1)*(2+1)=6 vertices, the 12 floats in the array.
        canvas.drawBitmapMesh(dashImage1, 1, 2, mashArray1, 0, null, 0, dashPaint);
    }

    /**
     * Mirror of drawLastNumber: the bottom half stays fixed from the centre to 90% height and the
     * top row is the free edge.
     */
    private void drawNextNumber(Canvas canvas) {

        int this_width = getMeasuredWidth();
        int thisHeight = getMeasuredHeight();
        int left = (int) (this_width * 0.1f);
        int right = (int) (this_width * 0.9f);
        int top = (int) (thisHeight * 0.1f), bottom = (int) (thisHeight * 0.9f);
        int offset = (int) (this_width * 0.1f);

        imgCanvas2.drawColor(Color.argb(0, 0, 0, 0), PorterDuff.Mode.CLEAR);

        if (forground != null) {
            forground.setBounds(0, 0, this_width, thisHeight);
            forground.draw(imgCanvas2);
        }

        drawNumber(nextNumber, imgCanvas2);

        int axis2 = (int) (bottom + (top - bottom) * mProgress);
        if (this.mProgress > 0.5f) {
            int diffX = (int) (offset * 2 * (1 - this.mProgress));
            mashArray2[0] = left - diffX;
            mashArray2[2] = right + diffX;
        }


        // Up to 0.5 the top edge lies on the centre line, hiding the upper half; above it axis2
        // climbs from the midpoint to the top as progress reaches 1 and diffX shrinks from offset
        // to 0, e.g. 15 at 0.75 with width 300.
        if (this.mProgress > 0.5f) {
            int diffX = (int) (offset * 2 * (1 - this.mProgress));
            mashArray2[0] = left - diffX;
            mashArray2[2] = right + diffX;
            mashArray2[1] = axis2;
            mashArray2[3] = axis2;

        } else {
            mashArray2[0] = left;
            mashArray2[2] = right;

            mashArray2[1] = (top + bottom) / 2;
            mashArray2[3] = (top + bottom) / 2;
        }


        mashArray2[4] = left;
        mashArray2[5] = thisHeight / 2;

        mashArray2[6] = right;
        mashArray2[7] = thisHeight / 2;

        mashArray2[8] = left;
        mashArray2[9] = bottom;

        mashArray2[10] = right;
        mashArray2[11] = bottom;

        canvas.drawBitmapMesh(dashImage2, 1, 2, mashArray2, 0, null, 0, dashPaint);
    }

    /**
     * Single digits are zero-padded, so 7 becomes "07"; the text is centred horizontally by its
     * measured bounds, with the baseline half the text height below the vertical centre.
     */
    private void drawNumber(int number, Canvas canvas) {
        String s;
        if (number >= 10) {
            s = String.valueOf(number);
        } else {
            s = "0" + number;
        }
        textPaint.getTextBounds(s, 0, s.length(), textBound);

        int this_width = getMeasuredWidth();
        int thisHeight = getMeasuredHeight();

        int font_width = textBound.width();
        int fontHeight = textBound.height();

        int x = (this_width - font_width) / 2;
        int y = thisHeight / 2 + fontHeight / 2;
        canvas.drawText(s, x, y, textPaint);
    }


    @Override
    public void computeScroll() {
        // Each call refreshes animProgess for onDraw and keeps posting redraws while the
        // controller reports time left.
        if (null != mControler && mControler.computeOffset()) {
            postInvalidate();
        }
    }


    private class TurnControler {
        private int spendMillis;
        private long startMillis;
        private float animProgess;

        public TurnControler(int spendMillis, long startMillis) {
            this.spendMillis = spendMillis;
            this.startMillis = startMillis;
        }

        public boolean computeOffset() {
            // Elapsed time is clamped to the duration so progress stops at 1, e.g. 320 ms of 640
            // gives 0.5; the result stays true while the elapsed time has not passed the duration.
            long pass = AnimationUtils.currentAnimationTimeMillis() - startMillis;
            boolean needInvalidate = pass <= this.spendMillis;
            animProgess = (float) (Math.min(pass, this.spendMillis)) / this.spendMillis;
            return needInvalidate;
        }
    }


}
