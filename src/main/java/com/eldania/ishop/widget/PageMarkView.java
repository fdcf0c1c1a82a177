/*
 * Draws one dot per page in a horizontally centred row and highlights the dot at the current
 * index. setPageCount changes both size and drawing, so it requests a layout; setPageIndex only
 * redraws. setPageInfo chains the two, setting the count before the index. With a count of 0 or
 * less, only the padding and one dot's height are measured, and nothing is drawn.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page marks under a banner: one dot per page in a centred row, the current page's dot drawn in
 * the selected colour. Fed from a pager's turn callback.
 */
public class PageMarkView extends View {

    /**
     * ARGB colours: translucent black for the other pages, opaque white for the current one.
     */
    private static final int COLOR_NORMAL = 0x66000000;
    private static final int COLOR_SELECT = 0xffffffff;

    private int pageCount;
    private int pageIndex;
    private Paint paint;
    private float radius;
    private float space;

    public PageMarkView(Context context) {
        this(context, null);
    }

    public PageMarkView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageMarkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float density = getResources().getDisplayMetrics().density;
        // dots 6dp wide, 6dp apart
        radius = 3 * density;
        space = 6 * density;
    }

    public void setPageInfo(int count, int page) {
        // setPageCount returns this view, which lets the index be set in the same expression.
        setPageCount(count).setPageIndex(page);
    }

    public PageMarkView setPageCount(int count) {
        if (pageCount != count) {
            pageCount = count;
            requestLayout();
            invalidate();
        }
        return this;
    }

    public void setPageIndex(int index) {
        if (pageIndex != index) {
            pageIndex = index;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight();
        if (pageCount > 0) {
            // Row width example: 3 pages at density 2 (radius 6, space 12) give 3 × 12 + 2 × 12 =
            // 60 pixels, plus padding.
            width += (int) Math.ceil(pageCount * 2 * radius + (pageCount - 1) * space);
        }
        // The height is always one dot tall plus padding, whatever the page count.
        int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * radius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount <= 0) return;
        float rowWidth = pageCount * 2 * radius + (pageCount - 1) * space;
        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // cx starts at the first dot's centre: the row is centred in the padded width, then moved
        // right by one radius.
        float cx = getPaddingLeft() + (innerWidth - rowWidth) / 2 + radius;
        float cy = getPaddingTop() + innerHeight / 2f;
        for (int i = 0; i < pageCount; i++) {
            paint.setColor(i == pageIndex ? COLOR_SELECT : COLOR_NORMAL);
            canvas.drawCircle(cx, cy, radius, paint);
            cx += 2 * radius + space;
        }
    }
}
