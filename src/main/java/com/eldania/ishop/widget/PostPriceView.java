/*
 * Draws a price-trend chart for the last seven (date, price) entries, with two optional dashed
 * reference prices. setDatalist stores the list and the two reference values, then derives a
 * rounded-up axis maximum (maxPrice) and tick spacing (stepUnit, stepSize) that every draw method
 * reads. onDraw computes a plot rectangle from the measured size and the widest axis label. It
 * passes that rectangle to drawPlat for the reference lines, then to drawAxis and drawMain. The
 * axis and curve are skipped until setDatalist has made stepSize positive.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.eldania.ishop.R;
import com.eldania.ishop.object.DateAndPrice;

import java.util.List;

public class PostPriceView extends View {

    /**
     * Caps how many of the most recent entries are plotted; the x spacing elsewhere divides the
     * width by 6, one gap fewer than this count.
     */
    static final int SHOW_SIZE = 7;

    private Paint linePaint;
    private Paint textPaint;
    private Paint pathPaint;
    private Paint platPaint;

    private Path pricePath;
    private Path platPath;

    private Drawable drawable1;
    private Drawable drawable2;
    private Drawable drawable3;

    /**
     * Slot 0 and slot 1 hold the two reference prices; both start null and zero, so drawPlat draws
     * nothing before setDatalist runs.
     */
    private String[] platLable = new String[2];
    private float[] platPrice = new float[2];

    private Rect textBound;
    /**
     * After setDatalist this is the top value of the y axis, always a whole multiple of stepUnit,
     * not the raw largest price.
     */
    private int maxPrice;

    /**
     * stepUnit is the price gap between major y ticks, and stepSize is how many such gaps span the
     * axis, so stepUnit * stepSize equals maxPrice.
     */
    private int stepUnit;
    private int stepSize;

    private List<DateAndPrice> datalist;

    public PostPriceView(Context context) {
        this(context, null);
    }

    public PostPriceView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PostPriceView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        drawable1 = AppCompatResources.getDrawable(context, R.drawable.trend_price_ic01);
        drawable2 = AppCompatResources.getDrawable(context, R.drawable.trend_price_ic02);
        drawable3 = AppCompatResources.getDrawable(context, R.drawable.trend_price_ic03);
        textBound = new Rect();

        pricePath = new Path();
        platPath = new Path();

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(dp2px(1));

        float lableSize = getResources().getDimension(R.dimen.trend_lable_size);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(lableSize);

        pathPaint = new Paint();
        pathPaint.setAntiAlias(true);
        pathPaint.setStyle(Paint.Style.FILL);
        pathPaint.setColor(0xfffefbe8);

        PathEffect effect = new DashPathEffect(new float[]{12,6}, 20);
        platPaint = new Paint();
        platPaint.setAntiAlias(true);
        platPaint.setStyle(Paint.Style.STROKE);
        platPaint.setStrokeWidth(2);
        platPaint.setPathEffect(effect);
    }

    /**
     * datalist must not be null, because its size is read at once. The reference prices take part
     * in the maximum even when their labels are null.
     */
    public void setDatalist(List<DateAndPrice> datalist, String lable1, float price1, String lable2, float price2) {
        this.datalist = datalist;

        platLable[0] = lable1;
        platLable[1] = lable2;
        platPrice[0] = price1;
        platPrice[1] = price2;

        int datasize = datalist.size();
        int showsize = datasize;
        if ( showsize > SHOW_SIZE ) {
            showsize = SHOW_SIZE;
        }
        // Index of the first plotted entry, so only the tail of the list counts. For example, 10
        // entries give showsize 7 and from 3.
        int from = datasize - showsize;

        // The reference prices seed the maximum, so a reference line above every plotted price
        // still fits on the axis.
        maxPrice = (int)Math.max(price1, price2);

        for ( int i = 0; i < showsize; i++ ) {
            DateAndPrice data = datalist.get(from + i);
            // The maximum is taken over int-cast prices.
            maxPrice = Math.max(maxPrice, (int)data.price);
        }

        // pick the axis step from the largest visible price
        if ( maxPrice <= 100 ) {
            stepUnit = 50;
        } else if ( maxPrice <= 500 ) {
            stepUnit = 100;
        } else if ( maxPrice <= 1000 ) {
            stepUnit = 200;
        } else if ( maxPrice <= 5000 ) {
            stepUnit = 1000;
        } else if ( maxPrice <= 10000 ) {
            stepUnit = 2000;
        } else {
            stepUnit = 5000;
        }

        // There is always at least one empty step above the largest price. For 730 the unit is 200
        // and 730 % 200 = 130, so stepSize = 3 + 2 = 5. For exactly 800, stepSize = 4 + 1 = 5.
        // Both end with maxPrice 1000. With no prices at all, maxPrice 0 gives stepUnit 50,
        // stepSize 1 and maxPrice 50, so stepSize is never zero after this method.
        if ( (maxPrice % stepUnit) == 0 ) {
            stepSize = (maxPrice / stepUnit) + 1;
        } else {
            stepSize = (maxPrice / stepUnit) + 2;
        }
        // Replaces the raw maximum with the rounded axis top. Every y ratio in drawPlat and
        // drawMain divides by this value.
        maxPrice = stepSize * stepUnit;

        invalidate();
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 15dp at density 1.5
     * gives 22.5 + 0.5 = 23.
     */
    private int dp2px(float dpValue) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Reads datalist without a null check, so callers must invoke it only after setDatalist.
     * onDraw reaches it only when stepSize > 0.
     */
    protected void drawAxis(Canvas canvas, int left, int top, int right, int bottom) {
        linePaint.setColor(0xffcccccc);
        canvas.drawLine(left, top, left, bottom, linePaint);
        canvas.drawLine(left, bottom, right, bottom, linePaint);

        textPaint.setColor(0xff999999);

        int unit;
        int startX;
        int startY;

        // Pixel height of one major step; integer division can leave a few pixels unused at the
        // top.
        unit = (bottom - top) / stepSize;
        for ( int i = 0; i <= stepSize; i++ ) {

            String label = "￥" + (stepUnit * i);
            textPaint.getTextBounds(label, 0, label.length(), textBound);

            startX = left - textBound.width() - dp2px(20);
            startY = bottom - (i * unit);
            canvas.drawText(label, startX, startY, textPaint);

            canvas.drawLine(left - dp2px(15), startY, left, startY, linePaint);

            // Adds four minor ticks at fifths of the step just below each major tick, because y
            // grows downward. With unit 100 they sit 20, 40, 60 and 80 px below it. Nothing is
            // added under the zero tick.
            if ( i > 0 ) {
                startX = left - dp2px(5);
                canvas.drawLine(startX, startY + (unit * 1 / 5), left, startY + (unit * 1 / 5), linePaint);
                canvas.drawLine(startX, startY + (unit * 2 / 5), left, startY + (unit * 2 / 5), linePaint);
                canvas.drawLine(startX, startY + (unit * 3 / 5), left, startY + (unit * 3 / 5), linePaint);
                canvas.drawLine(startX, startY + (unit * 4 / 5), left, startY + (unit * 4 / 5), linePaint);
            }

        }

        // Divides the width into six gaps so seven entries reach from left to right.
        unit = (right - left) / 6;
        int datasize = datalist.size();
        int showsize = Math.min(SHOW_SIZE, datasize);
        int loopfrom = datasize - showsize;

        linePaint.setColor(0xfff4f4f4);
        // Draws light vertical grid lines at gap positions 1 through 6 even when fewer entries
        // exist. Position 0 coincides with the y axis.
        for ( int i = 1; i < SHOW_SIZE; i++ ) {
            startX = left + i * unit;
            canvas.drawLine(startX, top, startX, bottom, linePaint);
        }


        for ( int i = 0; i < showsize; i++ ) {
            int index = loopfrom + i;
            DateAndPrice data = datalist.get(index);
            textPaint.getTextBounds(data.date, 0, data.date.length(), textBound);
            Paint.FontMetricsInt metricsInt = textPaint.getFontMetricsInt();
            // Centres each date horizontally under its column.
            startX = left + (i * unit) - textBound.width() / 2;
            // Sets the date baseline 10dp below the x axis plus half the font's full height, so
            // the text clears the axis line.
            startY = bottom + dp2px(10) + (metricsInt.bottom - metricsInt.top) / 2;
            canvas.drawText(data.date, startX, startY, textPaint);
        }
    }

    /**
     * Each block runs only when its label is non-null and its price is positive. It draws a dashed
     * horizontal line at that price, a dashed vertical drop from top to that height, the label
     * above the plot and an icon centred on the top edge.
     */
    protected void drawPlat(Canvas canvas, int left, int top, int right, int bottom) {
        if ( platLable[0] != null && platPrice[0] > 0 ) {
            String lable = platLable[0];
            float price = platPrice[0];

            // The two markers sit at fixed fractions of the width, 52% and 72%, so their labels
            // don't overlap.
            int centerX = (int) (left + 0.52 * (right - left));

            // platPath is reused for every segment, so it is reset before each one; without that,
            // earlier segments would be drawn again in the new colour.
            platPath.reset();

            // Maps price to y linearly: maxPrice lands on top and 0 on bottom. For example, with
            // bottom 500, top 100, price 250 and maxPrice 1000, baseline = 500 - 400 * 0.25 = 400.
            float value = price/maxPrice;
            int baseline = (int) (bottom + (top - bottom) * value);

            platPaint.setColor(0xff21c8f8);
            platPath.moveTo(left, baseline);
            platPath.lineTo(right, baseline);
            canvas.drawPath(platPath, platPaint);

            platPath.reset();
            platPath.moveTo(centerX, top);
            platPath.lineTo(centerX, baseline);
            canvas.drawPath(platPath, platPaint);

            int width = drawable2.getIntrinsicWidth();
            int height = drawable2.getIntrinsicHeight();

            textPaint.setColor(0xff21c8f8);
            textPaint.getTextBounds(lable, 0, lable.length(), textBound);

            int startX = centerX - textBound.width() / 2;
            // Places the label's baseline one text-height above the top edge, above the icon
            // centred on that edge.
            int startY = top - textBound.height();

            canvas.drawText(lable, startX, startY, textPaint);

            // Centres the icon on the point where the vertical dashed line starts.
            drawable2.setBounds(centerX - width / 2, top - height / 2, centerX + width / 2, top + height / 2);
            drawable2.draw(canvas);
        }
        if ( platLable[1] != null && platPrice[1] > 0 ) {
            String lable = platLable[1];
            float price = platPrice[1];

            int centerX = (int) (left + 0.72 * (right - left));

            platPath.reset();

            float value = price/maxPrice;
            int baseline = (int) (bottom + (top - bottom) * value);

            platPaint.setColor(0xffff6318);
            platPath.moveTo(left, baseline);
            platPath.lineTo(right, baseline);
            canvas.drawPath(platPath, platPaint);

            platPath.reset();
            platPath.moveTo(centerX, top);
            platPath.lineTo(centerX, baseline);
            canvas.drawPath(platPath, platPaint);

            int width = drawable3.getIntrinsicWidth();
            int height = drawable3.getIntrinsicHeight();

            textPaint.setColor(0xffff6318);
            textPaint.getTextBounds(lable, 0, lable.length(), textBound);

            int startX = centerX - textBound.width() / 2;
            int startY = top - textBound.height();

            canvas.drawText(lable, startX, startY, textPaint);

            drawable3.setBounds(centerX - width / 2, top - height / 2, centerX + width / 2, top + height / 2);
            drawable3.draw(canvas);
        }
    }

    /**
     * First fills the area under the price curve, then draws a price label and a marker icon at
     * each point. Callers must ensure at least two entries, as onDraw does.
     */
    protected void drawMain(Canvas canvas, int left, int top, int right, int bottom) {

        int datasize = datalist.size();
        int showsize = Math.min(SHOW_SIZE, datasize);
        int from = datasize - showsize;

        // A 2px inset keeps the filled area off the axis lines.
        final int paddingx = 2;
        final int paddingy = 2;

        int fromX = left + paddingx;
        int stopY = bottom - paddingy;

        // The path starts at the bottom-left corner, so closing it later produces a region down to
        // the baseline rather than a bare line.
        pricePath.reset();
        pricePath.moveTo(fromX, stopY);

        int unit = (right - fromX) / 6;
        float x;
        float y;
        float ratio;

        int width = drawable1.getIntrinsicWidth();
        int height = drawable1.getIntrinsicHeight();

        for ( int i = 0; i < showsize; i++ ) {

            DateAndPrice data = datalist.get(i + from);

            x = fromX+ (i * unit);
            ratio = data.price/maxPrice;
            // Same linear mapping as drawPlat, measured against the inset baseline stopY.
            y = stopY + (top - stopY) * ratio;
            pricePath.lineTo(x, y);

            // After the last point, the path drops straight down to the baseline so close()
            // completes the polygon along the bottom.
            if ( i == (showsize-1) ) {
                pricePath.lineTo(x, stopY);
            }
        }

        pricePath.close();
        canvas.drawPath(pricePath, pathPaint);

        float minY = 0;
        float maxX = 0;
        textPaint.setColor(Color.BLACK);

        for ( int i = 0; i < showsize; i++ ) {

            DateAndPrice data = datalist.get(i + from);

            // Labels and markers use left rather than the inset fromX, while keeping the same unit
            // spacing as the fill.
            x = left+ (i * unit);
            ratio = data.price/maxPrice;
            y = bottom + (top - bottom) * ratio;

            String label = "￥" + data.price;
            textPaint.getTextBounds(label, 0, label.length(), textBound);

            float startX = x - textBound.width() / 2;
            // Each price label is centred above its point, 20dp higher, so the marker icon below
            // it doesn't cover the text.
            float startY = y - dp2px(20);
            canvas.drawText(label, startX, startY, textPaint);

            int l = (int) (x - width/2);
            int r = (int) (x + width/2);
            int t = (int) (y - height/2);
            int b = (int) (y + height/2);
            drawable1.setBounds(l, t, r, b);
            drawable1.draw(canvas);

            if ( minY > 0 ) {
                minY = Math.min(minY, y);
            } else {
                minY = y;
            }
            maxX = Math.max(maxX, x);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int thisWidth = getMeasuredWidth();
        int thisHeight= getMeasuredHeight();

        String string = "￥" + maxPrice;
        textPaint.getTextBounds(string, 0, string.length(), textBound);

        // The left margin is sized from the text of the top axis label plus 25dp. drawAxis places
        // labels 20dp left of the axis, so this leaves room for them.
        int left = dp2px(25) + textBound.width();
        int right= thisWidth - dp2px(20);
        // The 40dp top margin leaves room for the reference labels and icons drawn above top. The
        // same margin is used at the bottom for the date labels.
        int top = dp2px(40);
        int bottom = thisHeight - top;

        // Reference lines are drawn first, so the axis, grid and fill paint over them where they
        // cross.
        drawPlat(canvas, left, top, right, bottom);

        // stepSize stays 0 until setDatalist runs, so this skips the axis and curve, and their
        // datalist reads, before any data is set.
        if ( stepSize > 0 ) {
            drawAxis(canvas, left, top, right, bottom);

            // A curve needs two points. Otherwise a fixed message is centred in the whole view
            // instead.
            if ( datalist != null && datalist.size() >= 2 ) {
                drawMain(canvas, left, top, right, bottom);
            } else {
                string = "最近一周没有新的成交";
                textPaint.setColor(0xfff8eca8);
                textPaint.getTextBounds(string, 0, string.length(), textBound);
                int x = thisWidth/2 - textBound.width()/2;
                int y = thisHeight/2 - textBound.height()/2;
                canvas.drawText(string, x, y, textPaint);
            }
        }

    }

}
