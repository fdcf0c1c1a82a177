/*
 * A ViewGroup that splits its inner area into slots whose sizes follow a colon-separated weight
 * string, such as "2:3:5", and places each child into the slot named by its spaceIndex.
 * Orientation chooses whether the slots run along the width or the height. parseFormatText fills
 * spaceWeight, countWeight and totalWeight, and both the measure pass and the layout pass read
 * these fields to get each child's ratio and slot edges. Children whose ratio is not positive are
 * skipped in both passes. A weight change goes through setSpaceWeight, which reparses and then
 * calls requestLayout.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.eldania.ishop.lib.R;

/**
 * 底部按钮条，可以实现按比例布局条目
 */
public class TabBarLayout extends ViewGroup {

    /**
     * onMeasure and onLayout compare orientation only against HORIZONTAL, so VERTICAL and any
     * other attribute value both take the vertical path.
     */
    static final int HORIZONTAL = 0;  // 水平方向排列
    static final int VERTICAL = 1;    // 垂直方向排列

    // 布局方向：水平(H)、垂直(V)
    private int orientation;
    // 区域间隔比率
    private float[] spaceWeight;
    // 区域起始权重（之前各区域spaceWeight的累加和）
    private float[] countWeight;
    /**
     * The sum of spaceWeight, recomputed on every parse. When it is zero or negative, every child
     * gets ratio 0, so nothing is measured and both layout methods return at once.
     */
    private float totalWeight;        // 所有区域的权重比率和


    public TabBarLayout(Context context) {
        this(context, null);
    }

    public TabBarLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors delegate here. With no spaceWeight attribute, both arrays are
     * empty and totalWeight keeps its default of 0, so children stay unplaced until setSpaceWeight
     * gets a valid format.
     */
    public TabBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 获取自定义属性
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabBarLayout);
        // Defaults to HORIZONTAL when the attribute is absent.
        orientation = a.getInt(R.styleable.TabBarLayout_orientation, HORIZONTAL);
        String format = a.getString(R.styleable.TabBarLayout_spaceWeight);
        // Both values are already copied out, so the TypedArray can be recycled before the format
        // is parsed.
        a.recycle();

        if(format == null) {
            spaceWeight = new float[0];
            countWeight = new float[0];
        } else {
            parseFormatText(format);
        }
    }


    /**
     * 设置区块空间比率
     * 例如：2:3:5，表示有3个插槽，宽度比为：2/10、3/10、5/10
     * @param format 插槽权重分配格式
     */
    public void setSpaceWeight(String format) {
        // A null format is ignored and the old weights stay. requestLayout is needed because every
        // child's ratio and slot edges may have changed.
        if(format != null) {
            parseFormatText(format);
            requestLayout();
        }
    }

    /**
     * 解析插槽分配格式
     */
    protected void parseFormatText(String format) {
        // Java's split drops trailing empty pieces, so "2:3:" gives two slots. An empty string or
        // a leading ":" leaves an empty piece, whose parse fails and clears all weights.
        String[] str = format.split(":");
        int length = str.length;
        spaceWeight = new float[length];
        // countWeight[0] keeps its array default of 0, so the first slot always starts at the
        // origin.
        countWeight = new float[length];

        try {
            for (int i = 0; i < length; i++) {
                String val = str[i].trim();
                float value = Float.parseFloat(val);
                spaceWeight[i] = value;
                if (i + 1 < length) {
                    // Running prefix sum. For "2:3:5", spaceWeight becomes [2,3,5] and countWeight
                    // becomes [0,2,5], giving the starting weight of each slot.
                    countWeight[i + 1] = countWeight[i] + value;
                }
            }
        } catch(Exception e) {
            // 输入参数非法，清空权重
            spaceWeight = new float[0];
            // Any unparsable piece discards all values parsed before it, so the layout never works
            // with half a format. totalWeight then sums to 0.
            countWeight = new float[0];
        }

        // Reset before summing so that a repeated parse does not add to the previous total.
        // parseFloat accepts negative values, so the total can still be zero or negative.
        totalWeight = 0;
        for(int i=0,len=spaceWeight.length;i<len;i++) {
            totalWeight += spaceWeight[i];
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each orientation has its own measure method because the weighted axis changes.
        if (orientation == HORIZONTAL) {
            measureHorizontal(widthMeasureSpec, heightMeasureSpec);
        } else {
            measureVertical(widthMeasureSpec, heightMeasureSpec);
        }
    }


    /**
     * Along the width, each child gets its slot's share of the inner width. The height is handled
     * as in a plain frame. The parent's own width is then taken from the child that needs the
     * widest total to fit its slot.
     */
    protected void measureHorizontal(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // This can go negative when padding exceeds the given size. Each derived child size is
        // clamped with Math.max(..., 0).
        final int widthSpace = widthSize - getPaddingLeft() - getPaddingRight();
        final int heightSpace = heightSize - getPaddingTop() - getPaddingBottom();

        int maxWidth = 0;
        int maxHeight = 0;

        final int childCount = getChildCount();

        // 遍历子组件，测绘子组件大小
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            int index = lp.spaceIndex;
            float ratio = 0;
            // An index outside the parsed slots, or a non-positive total, leaves ratio at 0. The
            // child is then neither measured nor laid out.
            if (totalWeight > 0 && index >= 0 && index < spaceWeight.length) {
                ratio = spaceWeight[index] / totalWeight;
            }

            if (child.getVisibility() != View.GONE && ratio > 0) {
                int childWidthMeasureSpec;
                int childHeightMeasureSpec;

                // 设置宽度
                if (lp.width > 0) {
                    // An explicit pixel width is used as is and is not scaled to the slot.
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
                } else if (lp.width == LayoutParams.MATCH_PARENT && widthMode == MeasureSpec.EXACTLY) {
                    // Example: inner width 1000, slot weight 3 of 10, margins 10+10, so the width
                    // is 1000*0.3-20 = 280, exact.
                    int childWidth = (int) (widthSpace * ratio - lp.leftMargin - lp.rightMargin);
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(childWidth, 0), MeasureSpec.EXACTLY);
                } else {
                    int childWidth = (int) (widthSpace * ratio - lp.leftMargin - lp.rightMargin);
                    // wrap_content, or match_parent under a non-exact parent, caps the child at
                    // the slot width instead of forcing it.
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(childWidth, 0), MeasureSpec.AT_MOST);
                }

                // 设置高度
                if (lp.height > 0) {
                    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            Math.max(lp.height, 0), MeasureSpec.EXACTLY);
                } else if (lp.height == LayoutParams.MATCH_PARENT && heightMode == MeasureSpec.EXACTLY) {
                    int childHeight = heightSpace - lp.topMargin - lp.bottomMargin;
                    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            Math.max(childHeight, 0), MeasureSpec.EXACTLY);
                } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                    // With no height limit from the parent, the child is also left unlimited. The
                    // size passed with UNSPECIFIED serves only as a large placeholder.
                    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            Integer.MAX_VALUE / 4, MeasureSpec.UNSPECIFIED);
                } else {
                    // Any remaining case bounds the child by the inner height minus its vertical
                    // margins.
                    int childHeight = heightSpace - lp.topMargin - lp.bottomMargin;
                    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            Math.max(childHeight, 0), MeasureSpec.AT_MOST);
                }

                // 测绘子组件
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);

                // 计算区块最大宽度
                int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                // Works back from child to parent: a child needing 300 px including margins in a
                // slot of ratio 0.3 needs a parent 1000 px wide. ratio is known to be positive, so
                // the division is defined.
                int childMaxWidth = (int) (childWidth / ratio);
                maxWidth = Math.max(maxWidth, childMaxWidth);

                // Height is not weighted here, so the tallest child plus margins sets the content
                // height.
                maxHeight = Math.max(maxHeight,
                        child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }
        }

        // 测绘自己
        if (widthMode == MeasureSpec.AT_MOST) {
            // AT_MOST shrinks to the content but never grows past the limit. Under EXACTLY the
            // given size is kept unchanged.
            widthSize = Math.min(widthSize, getPaddingLeft() + maxWidth + getPaddingRight());
        } else if (widthMode == MeasureSpec.UNSPECIFIED) {
            widthSize = getPaddingLeft() + maxWidth + getPaddingRight();
        }
        if (heightMode == MeasureSpec.AT_MOST) {
            heightSize = Math.min(heightSize, getPaddingTop() + maxHeight + getPaddingBottom());
        } else if (heightMode == MeasureSpec.UNSPECIFIED) {
            heightSize = getPaddingTop() + maxHeight + getPaddingBottom();
        }

        // 测绘
        setMeasuredDimension(widthSize, heightSize);
    }



    /**
     * Mirrors measureHorizontal with the axes swapped: slot ratios apply to the inner height, and
     * the width is handled as in a plain frame.
     */
    protected void measureVertical(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int widthSpace = widthSize - getPaddingLeft() - getPaddingRight();
        final int heightSpace = heightSize - getPaddingTop() - getPaddingBottom();

        int maxWidth = 0;
        int maxHeight = 0;

        final int childCount = getChildCount();

        // 遍历子组件，测绘子组件大小
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            int index = lp.spaceIndex;
            float ratio = 0;
            if (totalWeight > 0 && index >= 0 && index < spaceWeight.length) {
                ratio = spaceWeight[index] / totalWeight;
            }

            if (child.getVisibility() != View.GONE && ratio > 0) {
                int childWidthMeasureSpec;
                int childHeightMeasureSpec;

                // 设置宽度
                if (lp.width > 0) {
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
                } else if (lp.width == LayoutParams.MATCH_PARENT && widthMode == MeasureSpec.EXACTLY) {
                    int childWidth = widthSpace - lp.leftMargin - lp.rightMargin;
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(childWidth, 0), MeasureSpec.EXACTLY);
                } else {
                    int childWidth = widthSpace - lp.leftMargin - lp.rightMargin;
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(childWidth, 0), MeasureSpec.AT_MOST);
                }

                // 设置高度
                if (lp.height > 0) {
                    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            Math.max(lp.height, 0), MeasureSpec.EXACTLY);
                } else if (lp.height == LayoutParams.MATCH_PARENT && heightMode == MeasureSpec.EXACTLY) {
                    // The ratio is applied before margins are subtracted. Inner height 600 at
                    // ratio 0.5 with margins 5+5 gives 290.
                    int childHeight = (int) (heightSpace * ratio) - lp.topMargin - lp.bottomMargin;
                    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            Math.max(childHeight, 0), MeasureSpec.EXACTLY);
                } else {
                    int childHeight = (int) (heightSpace * ratio) - lp.topMargin - lp.bottomMargin;
                    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                            Math.max(childHeight, 0), MeasureSpec.AT_MOST);
                }

                // 测绘子组件
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);

                // 计算区块最大宽度
                int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                // The width is not weighted, so the widest child plus margins sets the content
                // width.
                maxWidth = Math.max(maxWidth, childWidth);

                // 计算区块最大高度
                int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                // The same inverse as in the horizontal pass: a child needing 120 px in a slot of
                // ratio 0.2 needs 600 px of content height.
                int childMaxHeight = (int) (childHeight / ratio);
                maxHeight = Math.max(maxHeight, childMaxHeight);
            }
        }

        // 测绘自己
        if (widthMode == MeasureSpec.AT_MOST) {
            widthSize = Math.min(widthSize, getPaddingLeft() + maxWidth + getPaddingRight());
        } else if (widthMode == MeasureSpec.UNSPECIFIED) {
            widthSize = getPaddingLeft() + maxWidth + getPaddingRight();
        }
        if (heightMode == MeasureSpec.AT_MOST) {
            heightSize = Math.min(heightSize, getPaddingTop() + maxHeight + getPaddingBottom());
        } else if (heightMode == MeasureSpec.UNSPECIFIED) {
            heightSize = getPaddingTop() + maxHeight + getPaddingBottom();
        }

        // 测绘
        setMeasuredDimension(widthSize, heightSize);
    }


    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Same dispatch rule as onMeasure. The l, t, r and b bounds are passed on, but positions
        // are taken from the measured size.
        if (orientation == HORIZONTAL) {
            layoutHorizontal(changed, l, t, r, b);
        } else {
            layoutVertical(changed, l, t, r, b);
        }
    }



    /**
     * Places each child within its slot's horizontal interval, based on the child's gravity.
     * Vertically, the child is aligned against the whole inner height.
     */
    public void layoutHorizontal(boolean changed, int l, int t, int r, int b) {
        // 权重<=0不进行布局
        if (totalWeight <= 0) return;

        final int thisWidth = getMeasuredWidth();
        final int thisHeight = getMeasuredHeight();

        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();

        final int leftSpace = paddingLeft;
        final int rightSpace = paddingRight;
        // The inner width that the slot fractions are taken from. It uses the measured width, not
        // r - l.
        final int spaceWidth = thisWidth - leftSpace - rightSpace;

        int childLeft;
        int childTop;

        int childHeight = 0;
        int childWidth = 0;

        final int childCount = getChildCount();

        // 遍历排列
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();

            int index = lp.spaceIndex;
            float ratio = 0;
            // Recomputed with the same rule as in the measure pass, so only children that were
            // measured there get placed.
            if (totalWeight > 0 && index >= 0 && index < spaceWeight.length) {
                ratio = spaceWeight[index] / totalWeight;
            }

            if (child.getVisibility() != View.GONE && ratio > 0) {
                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();

                // A missing gravity becomes TOP|START. getAbsoluteGravity then turns START into
                // LEFT or RIGHT by layout direction, so under RTL the default goes to the RIGHT
                // branch.
                int gravity = (lp.gravity == LayoutParams.UNSPECIFIED_GRAVITY)
                        ? Gravity.TOP | Gravity.START : lp.gravity;
                final int layoutDirection = ViewCompat.getLayoutDirection(this);
                gravity = Gravity.getAbsoluteGravity(gravity, layoutDirection);

                // The default label shares the TOP case, so no vertical gravity bits, or an
                // unmatched value, align the child to the top padding.
                switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                    default:
                    case Gravity.TOP:
                        childTop = getPaddingTop() + lp.topMargin;
                        break;
                    case Gravity.CENTER_VERTICAL:
                        // Centers within the inner height: with height 100, no padding, and a 40
                        // px child, the top is (100-40)/2 = 30, plus topMargin.
                        childTop = ((thisHeight - getPaddingTop() - getPaddingBottom()) - childHeight) / 2 +
                                getPaddingTop() + lp.topMargin;
                        break;
                    case Gravity.BOTTOM:
                        childTop = thisHeight - getPaddingBottom() - lp.bottomMargin - childHeight;
                        break;
                }

                float from = 0;
                if(index > 0) {
                    // countWeight[0] is 0 anyway, so the guard only skips the array read for the
                    // first slot.
                    from = countWeight[index];
                }
                float to = from + spaceWeight[index];

                // For "2:3:5" in 1000 px with no padding, slot 1 spans weights 2 to 5, which gives
                // x from 200 to 500.
                int childLeftSpace = leftSpace + (int) (from * spaceWidth / totalWeight);
                int childRightSpace = leftSpace + (int) (to * spaceWidth / totalWeight);
                // Each edge is halved before adding: 200/2 + 500/2 = 350, the slot center that the
                // child is centered on.
                int hc = childLeftSpace / 2 + childRightSpace / 2;
                switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.CENTER_HORIZONTAL:
                        childLeft = hc - (childWidth / 2) + lp.leftMargin - lp.rightMargin;
                        break;
                    case Gravity.RIGHT:
                        // Aligns the child's right edge with the slot's right edge, less
                        // rightMargin plus leftMargin.
                        childLeft = childRightSpace - childWidth - lp.rightMargin + lp.leftMargin;
                        break;
                    default:
                        // Starts from the same slot start as childLeftSpace and shifts it by
                        // leftMargin minus rightMargin.
                        childLeft = leftSpace + lp.leftMargin - lp.rightMargin + (int)(spaceWidth * from / totalWeight) ;
                        break;
                }

                // 布局子View位置
                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
            }
        }
    }


    /**
     * Places children along the slot intervals of the inner height, like layoutHorizontal with the
     * axes swapped. The horizontal position uses the whole inner width.
     */
    public void layoutVertical(boolean changed, int l, int t, int r, int b) {
        // 总权重无效，不进行布局
        if (totalWeight <= 0) return;

        final int thisWidth = getMeasuredWidth();
        final int thisHeight = getMeasuredHeight();

        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int paddingRight = getPaddingRight();
        final int paddingBottom = getPaddingBottom();

        final int rightSpace = paddingRight;
        final int topSpace = paddingTop;
        final int bottomSpace = paddingBottom;
        // The inner height that the slot fractions are taken from. It is derived from the measured
        // height.
        final int spaceHeight = thisHeight - topSpace - bottomSpace;

        int childLeft;
        int childTop;

        int childHeight;
        int childWidth;

        final int childCount = getChildCount();

        // 遍历排列
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();

            int index = lp.spaceIndex;
            float ratio = 0;
            if (totalWeight > 0 && index >= 0 && index < spaceWeight.length) {
                ratio = spaceWeight[index] / totalWeight;
            }

            if (child.getVisibility() != View.GONE && ratio > 0) {
                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();

                int gravity = (lp.gravity == LayoutParams.UNSPECIFIED_GRAVITY)
                        ? Gravity.TOP | Gravity.START : lp.gravity;
                final int layoutDirection = ViewCompat.getLayoutDirection(this);
                gravity = Gravity.getAbsoluteGravity(gravity, layoutDirection);

                // 插槽区间
                float from = 0;
                if(index > 0) {
                    from = countWeight[index];
                }
                float to = from + spaceWeight[index];
                // In this method, childLeftSpace and childRightSpace hold the top and bottom y of
                // the slot. For "1:1" in 400 px they are 0 to 200 and 200 to 400.
                int childLeftSpace = topSpace + (int) (from * spaceHeight / totalWeight);
                int childRightSpace = topSpace + (int) (to * spaceHeight / totalWeight);
                int vc = childLeftSpace / 2 + childRightSpace / 2;

                // Vertical gravity chooses a position inside the slot. TOP, no gravity, and
                // unmatched values take the default branch: slot top plus topMargin.
                switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                    case Gravity.CENTER_VERTICAL:
                        childTop = vc - (childHeight / 2) + lp.topMargin - lp.bottomMargin;
                        break;
                    case Gravity.BOTTOM:
                        // The child's bottom edge sits on the slot's bottom edge, less
                        // bottomMargin.
                        childTop = childRightSpace - lp.bottomMargin - childHeight;
                        break;
                    default:
                        childTop = childLeftSpace + lp.topMargin;
                        break;
                }

                switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.CENTER_HORIZONTAL:
                        // Centers across the full inner width and then offsets by leftMargin. The
                        // slot does not affect this axis.
                        childLeft = ((thisWidth - paddingLeft - paddingRight) - childWidth) / 2 + paddingLeft
                                + lp.leftMargin;
                        break;
                    case Gravity.RIGHT:
                        // Aligns against the right padding, which under RTL is also where the
                        // default START gravity resolves to.
                        childLeft = thisWidth - rightSpace - lp.rightMargin - childWidth;
                        break;
                    default:
                        // The default covers LEFT, START under LTR, and values with no horizontal
                        // bits.
                        childLeft = paddingLeft + lp.leftMargin;
                        break;
                }

                // 布局子View位置
                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
            }
        }
    }


    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // The measure and layout methods cast each child's params to LayoutParams, so this check
        // makes the framework convert any other type through generateLayoutParams first.
        return p instanceof LayoutParams;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Used for XML children, so spaceIndex and gravity come from the child's layout
        // attributes.
        return new LayoutParams(getContext(), attrs);
    }

    // 默认LayoutParams
    @Override
    public LayoutParams generateDefaultLayoutParams() {
        // Used for children added without params: they fill the slot on both axes, use slot 0 and
        // have no gravity.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    // 生成LayoutParams
    @Override
    public LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Only params that are already of this type keep spaceIndex and gravity. Margin params
        // keep their margins, and plain params keep only width and height. Both of these end in
        // slot 0.
        return p instanceof LayoutParams
                ? new LayoutParams((LayoutParams) p)
                : p instanceof MarginLayoutParams
                ? new LayoutParams((MarginLayoutParams) p)
                : new LayoutParams(p);
    }



    // 子组件布局参数
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        /**
         * 插槽索引（从0开始）
         */
        public int spaceIndex = 0;

        /**
         *  自定义gravity，默认未指定
         */
        public int gravity = LayoutParams.UNSPECIFIED_GRAVITY;

        /**
         * A sentinel that the layout methods replace with TOP|START.
         */
        public static final int UNSPECIFIED_GRAVITY = -1;

        /**
         * Reads the margin attributes through the super constructor, then the slot index and
         * gravity. An absent index defaults to slot 0.
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.TabBarLayout_Layout);
            spaceIndex = a.getInt(R.styleable.TabBarLayout_Layout_spaceIndex, 0);
            gravity = a.getInt(R.styleable.TabBarLayout_Layout_layout_gravity, UNSPECIFIED_GRAVITY);
            // Recycled once both values are copied out.
            a.recycle();
        }

        /**
         * Programmatic params start in slot 0 with no gravity, which the layout methods treat as
         * TOP|START.
         */
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * Keeps only width and height from the source. spaceIndex and gravity keep their field
         * defaults.
         */
        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        /**
         * Keeps size and margins. The slot index falls back to 0.
         */
        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(LayoutParams source) {
            // Copies the size and margins, then the slot index and gravity, so the copy keeps its
            // slot and alignment.
            super(source);
            spaceIndex = source.spaceIndex;
            gravity = source.gravity;
        }
    }

}
