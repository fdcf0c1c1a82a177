/*
 * Lays out children against a fixed design size read from attributes, scaling that design area to
 * fit while keeping its aspect ratio. onMeasure chooses its own size from the measure specs and
 * the design aspect, derives one scale factor, and gives LAYOUT_SCALE children exact sizes of
 * their declared width and height times that factor; other children are measured as in a
 * FrameLayout. onLayout recomputes the same factor, centers the scaled design area and places
 * LAYOUT_SCALE children by scaled margins inside it, while other children follow gravity over the
 * whole view. The nested LayoutParams carries each child's type and scaling flags, and the param
 * hooks make every child use it.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.eldania.ishop.R;

public class ScaledLayout extends FrameLayout {

    /**
     * Values of LayoutParams.layoutType: LAYOUT_SCALE children are sized and placed in design
     * units, any other value is laid out by gravity and margins.
     */
    public static final int LAYOUT_SCALE = 0;
    public static final int LAYOUT_FRAME = 1;
    /**
     * Design size in pixels from attribute indexes 1 and 0; if either is 0 the view measures 0x0
     * and lays out nothing.
     */
    private final int designWidth;
    private final int designHeight;

    public ScaledLayout(Context context) {
        this(context, null);
    }

    public ScaledLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaledLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScaledLayout);
        designWidth = typedArray.getDimensionPixelSize(1, 0);
        designHeight = typedArray.getDimensionPixelSize(0, 0);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (designWidth == 0 || designHeight == 0) {
            setMeasuredDimension(0, 0);
            return;
        }
        // Width over height of the design, e.g. 360x640 gives 0.5625.
        final float desAspect = (float) designWidth / designHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int thisWidth, thisHeight;
        thisWidth = widthSize;
        thisHeight = heightSize;
        // With an exact width, height follows the aspect, capped by an AT_MOST limit; with both
        // exact, the given sizes stand.
        if (widthMode == MeasureSpec.EXACTLY) {
            if (heightMode == MeasureSpec.AT_MOST) {
                thisHeight = (int) (widthSize / desAspect);
                thisHeight = Math.min(thisHeight, heightSize);
            } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                thisHeight = (int) (widthSize / desAspect);
            }
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // Height comes from width and is capped, then width is recomputed from the capped
            // height so the aspect holds; e.g. aspect 0.5625 and limits 720x1000 give height 1280
            // capped to 1000, then width 562. AT_MOST width with an exact height keeps both given
            // sizes.
            if (heightMode == MeasureSpec.AT_MOST) {
                thisHeight = (int) (widthSize / desAspect);
                thisHeight = Math.min(thisHeight, heightSize);
                thisWidth = (int) (thisHeight * desAspect);
            } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                thisHeight = (int) (widthSize / desAspect);
            }
        } else {
            // Unspecified width follows a bounded height; with both unspecified there is nothing
            // to fit and the view measures 0x0.
            if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY) {
                thisWidth = (int) (heightSize * desAspect);
            } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                thisWidth = 0;
                thisHeight = 0;
            }
        }
        setMeasuredDimension(thisWidth, thisHeight);
        if (thisWidth == 0 || thisHeight == 0)
            return;
        final float relAspect = (float) thisWidth / thisHeight;
        float viewScaled;
        // The factor comes from the tighter side so the design area fits inside: a view wider than
        // the design scales by height, otherwise by width. E.g. design 360x640 in 1080x1280 has
        // aspect 0.84 ≥ 0.5625, so the factor is 1280/640 = 2.
        if (relAspect >= desAspect) {
            viewScaled = (float) thisHeight / designHeight;
        } else {
            viewScaled = (float) thisWidth / designWidth;
        }
        int count = getChildCount();
        int widthMeasureSpec_Real = MeasureSpec.makeMeasureSpec(thisWidth, MeasureSpec.EXACTLY);
        int heightMeasureSpec_Real = MeasureSpec.makeMeasureSpec(thisHeight, MeasureSpec.EXACTLY);
        for (int index = 0; index < count; index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == View.GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Declared width and height are design pixels, multiplied per axis only when its flag
            // is set; non-positive values such as MATCH_PARENT or WRAP_CONTENT become 0. E.g.
            // width 100 at factor 2 measures exactly 200.
            if (lp.layoutType == LAYOUT_SCALE) {
                int childWidth = 0, childHeight = 0;
                if (lp.width > 0)
                    childWidth = lp.width;
                if (lp.scale_width)
                    childWidth = (int) (childWidth * viewScaled);
                if (lp.height > 0)
                    childHeight = lp.height;
                if (lp.scaleHeight)
                    childHeight = (int) (childHeight * viewScaled);

                int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
                int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
                child.measure(childWidthSpec, childHeightSpec);
            } else {
                // MATCH_PARENT fills the measured size minus padding and margins; other values go
                // through getChildMeasureSpec against an exact spec of this view's size.
                int childWidthSpec;
                if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                    int width = Math.max(0, getMeasuredWidth()
                            - getPaddingLeft()
                            - getPaddingRight()
                            - lp.leftMargin - lp.rightMargin);
                    childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                } else {
                    childWidthSpec = getChildMeasureSpec(widthMeasureSpec_Real,
                            getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin,
                            lp.width);
                }

                int childHeightSpec;
                if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    int height = Math.max(0, getMeasuredHeight()
                            - getPaddingTop()
                            - getPaddingBottom()
                            - lp.topMargin - lp.bottomMargin);

                    childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                } else {
                    childHeightSpec = getChildMeasureSpec(heightMeasureSpec_Real,
                            getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin,
                            lp.height);
                }
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (designWidth == 0 || designHeight == 0)
            return;
        int thisWidth = getMeasuredWidth();
        int thisHeight = getMeasuredHeight();
        final float desAspect = (float) designWidth / designHeight;
        final float relAspect = (float) thisWidth / thisHeight;

        float viewScaled;
        // Same factor as in onMeasure, recomputed from the measured size.
        if (relAspect >= desAspect) {
            viewScaled = (float) thisHeight / designHeight;
        } else {
            viewScaled = (float) thisWidth / designWidth;
        }

        // unused space on each side once the scaled design area is centered
        int wasteSizeY = (int) (thisHeight - designHeight * viewScaled) / 2;
        int wasteSizeX = (int) (thisWidth - designWidth * viewScaled) / 2;
        int parentLeft = getPaddingLeft();
        int parentRight = getMeasuredWidth() - getPaddingRight();
        int parentTop = getPaddingTop();
        int parentBottom = getMeasuredHeight() - getPaddingBottom();
        final int count = getChildCount();
        for (int index = 0; index < count; index++) {
            final View child = getChildAt(index);
            if (child.getVisibility() != GONE) {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                int childLeft, childTop;
                if (lp.layoutType == LAYOUT_SCALE) {
                    // A top margin is scaled and added to the top of the centered area; without
                    // one, a bottom margin anchors the child from the bottom; with neither, it
                    // sits at the area's top edge. E.g. factor 2, wasteSizeY 40, topMargin 30, no
                    // padding: childTop = 40 + 60 = 100.
                    childTop = wasteSizeY;
                    if (lp.topMargin > 0) {
                        childTop += (int) (parentTop + lp.topMargin * viewScaled);
                    } else if (lp.bottomMargin > 0) {
                        int bot = (int) (lp.bottomMargin * viewScaled);
                        childTop = parentBottom - bot - childHeight - wasteSizeY;
                    }
                    // Horizontal placement works like vertical, with left and right margins.
                    childLeft = wasteSizeX;
                    if (lp.leftMargin > 0) {
                        childLeft += (int) (parentLeft + lp.leftMargin * viewScaled);
                    } else if (lp.rightMargin > 0) {
                        int rightMargin = (int) (lp.rightMargin * viewScaled);
                        childLeft = parentRight - rightMargin - childWidth - wasteSizeX;
                    }
                    child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
                } else {
                    final int width = child.getMeasuredWidth();
                    final int height = child.getMeasuredHeight();

                    // Gravity -1 means none was set and falls back to top-start; only
                    // CENTER_HORIZONTAL and RIGHT are handled horizontally, any other horizontal
                    // value puts the child at the left padding edge.
                    int gravity = lp.gravity;
                    if (gravity == -1) {
                        gravity = Gravity.TOP | Gravity.START;
                    }
                    final int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                    final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

                    switch (horizontalGravity) {
                        case Gravity.CENTER_HORIZONTAL:
                            childLeft = (parentRight - parentLeft - width) / 2 + parentLeft + lp.leftMargin - lp.rightMargin;
                            break;
                        case Gravity.RIGHT:
                            childLeft = parentRight - width - lp.rightMargin;
                            break;
                        default:
                            childLeft = parentLeft + lp.leftMargin;
                    }

                    switch (verticalGravity) {
                        case Gravity.TOP:
                            childTop = parentTop + lp.topMargin;
                            break;
                        case Gravity.CENTER_VERTICAL:
                            childTop = (parentBottom - parentTop - height) / 2 + parentTop + lp.topMargin - lp.bottomMargin;
                            break;
                        case Gravity.BOTTOM:
                            childTop = parentBottom - height - lp.bottomMargin;
                            break;
                        default:
                            childTop = parentTop + lp.topMargin;
                    }
                    child.layout(childLeft, childTop, childLeft + width, childTop + height);
                }
            }
        }
    }

    /**
     * Params that fail this check are converted through generateLayoutParams when a child is
     * added, so the casts in onMeasure and onLayout hold.
     */
    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams lp) {
        return lp instanceof LayoutParams;
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    public LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof ViewGroup.MarginLayoutParams) {
            return new LayoutParams((ViewGroup.MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    /**
     * layoutType is 0 (LAYOUT_SCALE) unless set from attributes; both scaling flags start true.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams {

        public int layoutType;
        public boolean scale_width = true;
        public boolean scaleHeight = true;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            // Attribute index 0 holds layoutType, 2 scale_width and 1 scaleHeight.
            TypedArray typedArray = c.obtainStyledAttributes(attrs, R.styleable.ScaledLayout_Layout);
            layoutType = typedArray.getInt(0, LAYOUT_SCALE);
            scale_width = typedArray.getBoolean(2, true);
            scaleHeight = typedArray.getBoolean(1, true);
            typedArray.recycle();
        }

        /**
         * Converted params keep the source size, and margins when the source has them, but take
         * the default type and flags.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }
    }
}
