/*
 * A load-more footer inside an EasyScrollView, shown while the parent's content offset is negative
 * and hidden when it returns to 0. catchPreScroll and catchEndScroll move that offset within
 * [-height, 0] and trigger loading, and the fling callbacks hold flings while the footer is
 * animating or still visible during a load. Four flags gate loading, so callLoadMore runs only
 * when more data remains and nothing is loading, waiting or animating. onRequestComplete updates
 * the status text, clears the flags and calls callDisappear, which drives the offset back to 0
 * through an OverScroller stepped by OffsetAnimator. With no listener set, a built-in one reports
 * success after three seconds.
 */
package com.eldania.ishop.widget.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.TextView;

import com.eldania.ishop.lib.R;
import com.eldania.ishop.widget.EasyScrollView;
import com.eldania.ishop.widget.SpecialFooter;

public class ClassicLoadingFooter extends FrameLayout implements SpecialFooter, LoadingFooter {

    private EasyScrollView viewParent;
    private OnLoadMoreListener onLoadMoreListener;
    private MyLoadMoreListener myLoadMoreListener;
    private MorePreLoader morePreLoader;

    private OverScroller overScroller;
    private OffsetAnimator viewAnimator;

    private boolean hasMoreData;
    /**
     * Set by waiteForNetwork and cleared in onRequestComplete; while true, no load-more is
     * started.
     */
    private boolean waiteNetwork;
    /**
     * True while OffsetAnimator returns the offset to 0; the scroll callbacks ignore input while
     * it is set.
     */
    private boolean animateState;
    /**
     * True from callLoadMore until onRequestComplete.
     */
    private boolean loadingState;

    private TextView loadingText;

    public ClassicLoadingFooter(Context context) {
        this(context, null);
    }

    public ClassicLoadingFooter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClassicLoadingFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        overScroller = new OverScroller(context);
        myLoadMoreListener = new MyLoadMoreListener();

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.classic_loading_footer, this, true);

        loadingText = (TextView) findViewById(R.id.loadingText);
        // Starts true, so the first pull can trigger a load before any request has finished.
        hasMoreData = true;
    }

    @Override
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public void setMorePreLoader(MorePreLoader morePreLoader) {
        this.morePreLoader = morePreLoader;
    }

    @Override
    public void waiteForNetwork() {
        this.waiteNetwork = true;
    }

    @Override
    public void onRequestComplete(boolean hasMoreData) {
        if (hasMoreData) {
            loadingText.setText("数据加载成功");
        } else {
            loadingText.setText("没有更多数据");
        }

        // The footer animates away only if a load or a network wait was pending; the text changes
        // either way.
        if (waiteNetwork || loadingState) {
            callDisappear();
        }

        this.hasMoreData = hasMoreData;
        this.waiteNetwork = false;
        this.loadingState = false;
    }

    /**
     * Refreshes viewParent on every call and sets it to null when the parent is not an
     * EasyScrollView; the fling callbacks use whatever the last call stored.
     */
    private boolean checkParent() {
        View parent = (View) getParent();
        boolean hasParent = false;
        if (parent != null && parent instanceof EasyScrollView) {
            viewParent = (EasyScrollView) parent;
            hasParent = true;
        } else {
            viewParent = null;
        }
        return hasParent;
    }

    private boolean canLoadMore() {
        return hasMoreData && !animateState && !loadingState && !waiteNetwork;
    }

    private void callDisappear() {
        if (checkParent()) {
            int startY = viewParent.getContentOffset();
            // A negative offset means the footer is at least partly in view; at 0 or above there
            // is nothing to hide.
            if (startY < 0) {
                animateState = true;
                int finalY = 0;
                // 2 ms per pixel, capped at 300 ms: an offset of -100 gives 200 ms and -200 gives
                // 300 ms.
                int duration = Math.min(Math.abs(finalY - startY) * 2, 300);
                // The previous animation is aborted because both animators share the same
                // OverScroller.
                if (viewAnimator != null) {
                    viewAnimator.forceFinish();
                }
                overScroller.startScroll(0, startY, 0, finalY - startY, duration);
                viewAnimator = new OffsetAnimator(overScroller);
                post(viewAnimator);
            }
        }
    }

    private void callLoadMore() {
        // Same condition as canLoadMore, so overlapping loads cannot start from the several call
        // sites.
        if (hasMoreData && !animateState && !loadingState && !waiteNetwork) {
            loadingState = true;

            loadingText.setText("正在加载数据");

            // A listener set from outside takes priority over the built-in one.
            if (onLoadMoreListener != null) {
                onLoadMoreListener.onLoadMore();
            } else {
                myLoadMoreListener.onLoadMore();
            }
        }
    }

    /**
     * Computes the left edge the way a FrameLayout resolves horizontal gravity; with a parent
     * width of 400, no padding and a 200 px child, centre gravity gives 100 plus leftMargin minus
     * rightMargin.
     */
    public int getThisLayoutLeft() {
        EasyScrollView.LayoutParams lp = (EasyScrollView.LayoutParams) getLayoutParams();
        final ViewGroup parent = (ViewGroup) getParent();

        final int paddingLeft = parent.getPaddingLeft();
        final int paddingRight = parent.getPaddingRight();
        final int thisWidth = parent.getMeasuredWidth();
        final int childWidth = getMeasuredWidth();
        final int widthSpace = thisWidth - paddingLeft - paddingRight;

        int left;
        // Layout direction 0 resolves relative gravity as left-to-right.
        switch (Gravity.getAbsoluteGravity(lp.gravity, 0) & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                left = ((widthSpace - childWidth) / 2) + paddingLeft + lp.leftMargin - lp.rightMargin;
                break;

            case Gravity.RIGHT:
                left = thisWidth - paddingRight - childWidth - lp.rightMargin;
                break;

            case Gravity.LEFT:
            default:
                left = paddingLeft + lp.leftMargin;
                break;

        }
        return left;
    }

    @Override
    public void onMeasureDimen(int widthMeasureSpec, int heightMeasureSpec) {
        View parent = (View) getParent();
        if (parent != null && parent instanceof EasyScrollView) {

            EasyScrollView.LayoutParams lp = (EasyScrollView.LayoutParams) getLayoutParams();

            // The parent's padding is counted as zero, so only the footer's own margins reduce the
            // width available to it.
            final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

            final int paddingLeft = 0;
            final int paddingRight = 0;

            final int childWidthMeasureSpec;
            if (lp.width > 0) {
                childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                        lp.width, MeasureSpec.EXACTLY);
            } else if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                final int childWidth = Math.max(widthSize - paddingLeft - paddingRight
                        - lp.leftMargin - lp.rightMargin, 0);
                childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                        childWidth, MeasureSpec.EXACTLY);
            } else {
                // For WRAP_CONTENT or a zero width, the footer may be at most the available width.
                childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                        Math.max(widthSize - paddingLeft - paddingRight
                                        - lp.leftMargin - lp.rightMargin,
                                0), MeasureSpec.AT_MOST);
            }

            final int childHeightMeasureSpec;
            if (lp.height > 0) {
                childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                        lp.height, MeasureSpec.EXACTLY);
            } else {
                // Without a positive height, the footer measures to its content height.
                childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                        0, MeasureSpec.UNSPECIFIED);
            }

            measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
    }

    @Override
    public void onFillLocation(int flowHeight, int[] location) {
        if (checkParent()) {
            location[0] = getThisLayoutLeft();
            location[1] = flowHeight;
            if (location[1] < viewParent.getMeasuredHeight()) {
                location[1] = viewParent.getMeasuredHeight();
            }
        }
    }

    @Override
    public void onSlideStarted() {

    }

    @Override
    public boolean catchUserSlide(int velocity) {
        return false;
    }

    @Override
    public boolean catchUserFling(int velocity) {
        boolean result = false;
        // Negative velocities are never caught; a non-negative fling is caught while animating, or
        // while loading with the footer still in view.
        if (velocity >= 0) {
            if (animateState) {
                result = true;
            } else if (loadingState) {
                result = (viewParent.getContentOffset() < 0);
            }
        }
        return result;
    }

    @Override
    public boolean catchNestSlide(int velocity) {
        return false;
    }

    @Override
    public boolean catchNestFling(int velocity) {
        boolean result = false;
        // Same rule as catchUserFling, applied to nested flings.
        if (velocity >= 0) {
            if (animateState) {
                result = true;
            } else if (loadingState) {
                result = (viewParent.getContentOffset() < 0);
            }
        }
        return result;
    }

    @Override
    public int catchPreScroll(int deltaY, int type) {
        int dy = 0;
        if (checkParent() && !animateState) {
            // The preloader can start a load before the footer is pulled into view.
            if (canLoadMore() && morePreLoader != null && morePreLoader.shouldPreLoad()) {
                callLoadMore();
            }

            int startY = viewParent.getContentOffset();
            final int height = getMeasuredHeight();
            // Only consumes scroll while the footer is partly shown. Example with height 60:
            // startY -30 and deltaY 50 clamps to -60 and returns 30, while deltaY -50 clamps to 0
            // and returns -30.
            if (startY < 0) {
                int finalY = startY - deltaY;
                if (finalY + height < 0) {
                    finalY = -height;
                }
                if (finalY > 0) {
                    finalY = 0;
                }
                if (finalY != startY) {
                    viewParent.setContentOffset(finalY);
                }
                // Returns the portion of deltaY that went into the offset.
                dy = startY - finalY;
            }
        }
        return dy;
    }

    @Override
    public int catchEndScroll(int deltaY, int type) {
        int dy = 0;
        if (checkParent() && !animateState) {
            int startY = viewParent.getContentOffset();
            final int height = getMeasuredHeight();
            int finalY = startY;
            if (startY <= 0) {
                // Starting from 0, only a positive delta begins pulling the footer in; each such
                // step asks for a load, and callLoadMore's guard keeps it to one at a time.
                if (startY < 0 || (startY == 0 && deltaY > 0)) {
                    finalY = startY - deltaY;
                    if (finalY + height < 0) {
                        finalY = -height;
                    }
                    if (finalY > 0) {
                        finalY = 0;
                    }
                    callLoadMore();
                }

                if (finalY != startY) {
                    viewParent.setContentOffset(finalY);
                }
                // Zero when the offset did not change.
                dy = startY - finalY;
            }
        }
        return dy;
    }

    /**
     * Used when no listener is set, so the footer still cycles through loading, success text and
     * hiding.
     */
    private class MyLoadMoreListener implements OnLoadMoreListener {

        Runnable action = new Runnable() {
            @Override
            public void run() {
                onRequestComplete(true);
            }
        };

        @Override
        public void onLoadMore() {
            postDelayed(action, 3000);
        }
    }

    private class OffsetAnimator implements Runnable {
        private OverScroller scroller;

        public OffsetAnimator(OverScroller scroller) {
            this.scroller = scroller;
        }

        public void forceFinish() {
            scroller.abortAnimation();
        }

        @Override
        public void run() {
            final int offset = viewParent.getContentOffset();
            // An offset at 0 or above means the footer was already scrolled away, so the animation
            // stops early.
            if (offset >= 0) {
                scroller.abortAnimation();
                animateState = false;
            } else if (scroller.computeScrollOffset()) {
                int finalY = scroller.getCurrY();
                viewParent.setContentOffset(finalY);
                // Steps once per animation frame until the scroller finishes.
                postOnAnimation(this);
            } else {
                // Clearing the flag lets scroll input move the offset again.
                animateState = false;
            }
        }
    }

}
