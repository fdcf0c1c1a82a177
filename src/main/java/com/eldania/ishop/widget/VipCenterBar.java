/*
 * A bar that grows a progress line, an icon and a price label from the left edge to a fraction of
 * the background image's width over time. showProgress records the target fraction and a duration,
 * then sets a flag. The next global layout pass clears that flag and posts the animator, so the
 * first frame runs once the children have been measured. The animator reposts itself until the
 * elapsed time reaches the duration, and on each frame it resizes the line and shifts the icon and
 * label through their layout params.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldania.ishop.R;

public class VipCenterBar extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    private ImageView ivBackground, ivProgressBg, ivProgressIc;

    private TextView tvPriceLable;

    private RiseAnimator riseAnimator;

    /**
     * Set by showProgress and cleared in onGlobalLayout, so each call posts the animator once
     * instead of on every layout pass.
     */
    private boolean callAnimator;

    public VipCenterBar(Context context) {
        this(context, null);
    }

    public VipCenterBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VipCenterBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.widget_lineview, this, true);

        tvPriceLable = findViewById(R.id.tvPriceLable);
        ivBackground = findViewById(R.id.ivBackground);
        ivProgressBg = findViewById(R.id.ivProgressBg);
        ivProgressIc = findViewById(R.id.ivProgressIc);

        // The listener stays registered, so every later layout pass also checks callAnimator.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void showProgress(String lable, float progress) {
        // Duration is proportional to progress: 0.5 gives 1500 ms and 1.0 gives 3000 ms.
        int duration = (int)(progress * 3000);
        // Each call replaces the previous animator, and the start time is taken now, so any wait
        // before the next layout counts toward the animation.
        riseAnimator = new RiseAnimator(progress, duration);
        callAnimator = true;
        tvPriceLable.setText(lable);
    }

    @Override
    public void onGlobalLayout() {
        if (callAnimator) {
            callAnimator = false;
            post(riseAnimator);
        }
    }

    private class RiseAnimator implements Runnable {

        private long starttime;

        private float progress;
        private int minWidth;
        private int duration;

        public RiseAnimator(float progress, int durationRise) {
            starttime = AnimationUtils.currentAnimationTimeMillis();
            this.progress = progress;
            this.duration = durationRise;
        }

        @Override
        public void run() {
            if (minWidth == 0) {
                minWidth = ivProgressIc.getMeasuredWidth();
            }
            float passtime = AnimationUtils.currentAnimationTimeMillis() - starttime;
            // Fraction of the duration elapsed, capped at 1; 750 ms into a 1500 ms run gives 0.5.
            float current = passtime / duration;
            if (current > 1) {
                current = 1;
            }

            int maxWidth = ivBackground.getMeasuredWidth();
            // Example: a 400 px background at current 0.5 and progress 0.6 gives 120 px.
            int showWidth = (int) (maxWidth * current * progress);

            FrameLayout.LayoutParams progressBgParams = (FrameLayout.LayoutParams) ivProgressBg.getLayoutParams();
            // The line's own margins are taken off its width, clamped at zero for early frames
            // where showWidth is still smaller than the margins.
            int lineWidth = showWidth - progressBgParams.leftMargin - progressBgParams.rightMargin;
            if (lineWidth < 0) {
                lineWidth = 0;
            }
            // Layout params are reapplied only on change, which avoids a relayout request on
            // frames where nothing moved.
            if (progressBgParams.width != lineWidth) {
                progressBgParams.width = lineWidth;
                ivProgressBg.setLayoutParams(progressBgParams);
            }

            // The icon's right edge is placed at showWidth, clamped so it never starts left of the
            // bar.
            int leftMargin = showWidth - ivProgressIc.getMeasuredWidth();
            if (leftMargin < 0) {
                leftMargin = 0;
            }
            FrameLayout.LayoutParams progressIcParams = (FrameLayout.LayoutParams) ivProgressIc.getLayoutParams();
            if (progressIcParams.leftMargin != leftMargin) {
                progressIcParams.leftMargin = leftMargin;
                ivProgressIc.setLayoutParams(progressIcParams);
            }

            int textWidth = tvPriceLable.getMeasuredWidth();
            int thisWidth = getMeasuredWidth();
            // The label is centred on showWidth and then clamped into the bar; showWidth 120 with
            // a 60 px label gives 90.
            int textLeft = showWidth - (textWidth / 2);
            if (textLeft < 0) {
                textLeft = 0;
            }
            if (textLeft > thisWidth - textWidth) {
                textLeft = thisWidth - textWidth;
            }

            FrameLayout.LayoutParams textParams = (FrameLayout.LayoutParams)tvPriceLable.getLayoutParams();
            if (textParams.leftMargin != textLeft) {
                textParams.leftMargin = textLeft;
                tvPriceLable.setLayoutParams(textParams);
            }

            // The frame where current reaches 1 applies the exact target and ends the loop.
            if (current < 1) {
                post(this);
            }
        }
    }

}
