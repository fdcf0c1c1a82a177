/*
 * A pull-to-refresh header living inside an EasyScrollView, whose pull distance is kept in
 * scrollOffset, from 0 when hidden to its own height when fully shown. While the user drags, the
 * parent's bounce, pre-scroll and end-scroll callbacks feed it deltas, scaled by FRICTION. On
 * release or fling it either snaps back to 0 or settles at its height and starts a refresh.
 * Settling runs an OverScroller through OffsetAnimator, and animateState makes all scroll
 * callbacks consume nothing until it ends. refreshState stays set until onRequestFinish, which the
 * built-in listener calls after 4 seconds when no listener is set.
 */
package com.eldania.ishop.widget.helper;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.eldania.ishop.lib.R;
import com.eldania.ishop.widget.EasyScrollView;
import com.eldania.ishop.widget.SpecialHeader;

public class MaterialRefreshHeader extends FrameLayout implements SpecialHeader,RefreshHeader{
    /**
     * Share of a touch delta that moves the header while dragging; fling-driven scroll and
     * collapsing use 1 instead.
     */
    static final float FRICTION = 0.3f;

    private OnRefreshListener onRefreshListener;
    /**
     * Fallback used only when onRefreshListener is null, so a refresh still ends on its own.
     */
    private MyRefreshListener myRefreshListener;

    private MaterialRefreshImage ivProgress;
    private EasyScrollView viewParent;
    private OffsetAnimator viewAnimator;
    private OverScroller overScroller;

    /**
     * waiteNetwork blocks any new refresh until onRequestFinish clears it; refreshState runs from
     * refresh start to onRequestFinish; autoRefresh holds a request made before the header had a
     * height.
     */
    private boolean waiteNetwork,refreshState,autoRefresh;
    /**
     * startOffset is scrollOffset captured when a slide begins; scrollOffset is the pull distance
     * in pixels that positions the header.
     */
    private int startOffset,scrollOffset;
    /**
     * True from scrollToOffset until OffsetAnimator finds the scroller finished.
     */
    private boolean animateState;

    public MaterialRefreshHeader(@NonNull Context context) {
        this(context,null);
    }

    public MaterialRefreshHeader(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public MaterialRefreshHeader(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        overScroller = new OverScroller(context);
        myRefreshListener = new MyRefreshListener();
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.material_refresh_header,this,true);
        ivProgress = (MaterialRefreshImage) findViewById(R.id.ivProgress);
    }

    public void setOnRefreshListener(OnRefreshListener listener){
        onRefreshListener = listener;
    }

    @Override
    public void waiteForNetwork() {
        waiteNetwork = true;
    }

    @Override
    public void autoRefresh() {
        // Before measuring the height is 0, so animating to it would do nothing; the request waits
        // for onLayout instead.
        if(getMeasuredHeight()	>	0){
            callAutoRefresh();
        }else{
            autoRefresh = true;
        }
    }

    @Override
    public void onRequestFinish(){
        if(refreshState){
            refreshState = false;
            // Also animates when scrollOffset is 0 but an animation is running, since that
            // animation may be heading to a non-zero offset.
            if(scrollOffset	>	0 || animateState)scrollToOffset(0);
            ivProgress.stopLoading();
        }
        if(waiteNetwork){
            waiteNetwork = false;
        }
    }

    @Override
    public int getMoveOffset() {
        return scrollOffset;
    }

    /**
     * Left edge from the parent's padding, this view's margins and its horizontal gravity, e.g.
     * parent width 1080, no padding or margins, width 100, centred: (1080 - 100) / 2 = 490.
     */
    public int getThisLayoutLeft() {
        final EasyScrollView.LayoutParams lp
                = (EasyScrollView.LayoutParams) getLayoutParams();
        final ViewGroup parent = (ViewGroup) getParent();
        int paddingLeft = parent.getPaddingLeft();
        int paddingRight = parent.getPaddingRight();
        int thisWidth = parent.getMeasuredWidth();
        int childWidth = getMeasuredWidth();
        int widthSpace = thisWidth - paddingLeft - paddingRight;
        int left;
        // Layout direction 0 resolves START and END as LEFT and RIGHT; any other gravity falls
        // through to LEFT.
        switch (Gravity.getAbsoluteGravity(lp.gravity, 0)
                & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                left = (widthSpace - childWidth) / 2
                        + paddingLeft + lp.leftMargin - lp.rightMargin;
                break;
            case Gravity.RIGHT:
                left = thisWidth - paddingRight - childWidth - lp.rightMargin;
                break;
            default:
            case Gravity.LEFT:
                left = paddingLeft + lp.leftMargin;
                break;
        }
        return left;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // header height defaults to 50dp
        if(MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY){
            float scale = getResources().getDisplayMetrics().density;
            // 50dp in pixels, rounded: density 3.0 gives 150.5, truncated to 150.
            int heightSize = (int)(50 * scale + 0.5f);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize ,MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // By the first layout after a deferred autoRefresh the height is measured, so the open
        // animation has a target.
        if(autoRefresh){
            callAutoRefresh();
            autoRefresh = false;
        }
    }

    @Override
    public void onFillLocation(int flowHeight, int[] location) {
        if(checkParent()){
            EasyScrollView.LayoutParams lp = (EasyScrollView.LayoutParams) getLayoutParams();
            int height = getMeasuredHeight();
            location[0] = getThisLayoutLeft();
            // The top sits one header height above the content's top edge, so offset 0 hides the
            // header and offset == height shows all of it.
            location[1] = viewParent.getPaddingTop() + lp.topMargin - lp.bottomMargin + scrollOffset - height;
        }
    }

    /**
     * Re-reads the parent on every call; every use of viewParent in the scroll paths comes after
     * this check.
     */
    private boolean checkParent(){
        View parent = (View) getParent();
        if(parent != null && parent instanceof EasyScrollView){
            viewParent = (EasyScrollView) parent;
            return true;
        }else{
            viewParent = null;
            return false;
        }
    }

    @Override
    public void onSlideStarted() {
        startOffset = scrollOffset;
    }

    @Override
    public boolean catchUserSlide(int velocity) {
        // Release after a drag: returns true only when the header starts an animation of its own.
        return isCatchSlide();
    }

    @Override
    public boolean catchUserFling(int velocity) {
        return isCatchFling(velocity);
    }

    @Override
    public boolean catchNestSlide(int velocity) {
        return isCatchSlide();
    }

    @Override
    public boolean catchNestFling(int velocity) {
        return isCatchFling(velocity);
    }

    /**
     * Positive deltas push a visible header back up; returns the share of deltaY used, in the
     * caller's units.
     */
    @Override
    public int onBounceScroll(int deltaY, int type) {
        if(checkParent()){
            if(animateState)return 0;
            int startY = scrollOffset;
            int finalY = scrollOffset;
            int height = getMeasuredHeight();
            // Acts only while the header is showing; a hidden header or a pulling delta is left to
            // catchEndScroll.
            if(startY	>	0 && deltaY >= 0){
                float friction = FRICTION;
                // Friction 1 when a fling drives the scroll or the header is shrinking from where
                // the slide began, so collapsing tracks the finger one to one.
                if(type == ViewCompat.TYPE_NON_TOUCH || startY < startOffset || startY == startOffset && deltaY > 0)friction = 1;
                int deltaInt = getFrictionInt(deltaY,friction);
                finalY = finalY - deltaInt;
                if(type == ViewCompat.TYPE_NON_TOUCH && finalY > height)finalY = height;
                if(finalY < 0)finalY = 0;
                scrollOffset = finalY;
                // Pixels moved divided by friction gives input used, e.g. startY 100, deltaY 10 at
                // 0.3: moves 3, consumed 3 / 0.3 = 10.
                float userField = (float) (startY-finalY)/friction;
                int resultInt = getConsumedInt(userField,deltaY);
                viewParent.updateChildLayout(this);
                updateProgress();
                return resultInt;
            }
        }
        return 0;
    }

    /**
     * Same steps as onBounceScroll, for deltas offered before the content scrolls.
     */
    @Override
    public int catchPreScroll(int deltaY, int type) {
        if(checkParent()){
            if(animateState)return 0;
            int startY = scrollOffset;
            int finalY = scrollOffset;
            int height = getMeasuredHeight();
            if(startY	>	0 && deltaY >= 0){
                float friction = FRICTION;
                if(type == ViewCompat.TYPE_NON_TOUCH || startY < startOffset || startY == startOffset && deltaY > 0)friction = 1;
                int deltaInt = getFrictionInt(deltaY,friction);
                finalY = finalY - deltaInt;
                if(type == ViewCompat.TYPE_NON_TOUCH && finalY > height)finalY = height;
                if(finalY < 0)finalY = 0;
                scrollOffset = finalY;
                float userField = (float) (startY-finalY)/friction;
                int resultInt = getConsumedInt(userField,deltaY);
                viewParent.updateChildLayout(this);
                updateProgress();
                return resultInt;
            }
        }
        return 0;
    }

    /**
     * Takes what the content left over; a negative delta at the top pulls the header open, and the
     * unused part goes back.
     */
    @Override
    public int catchEndScroll(int deltaY, int type) {
        if(checkParent()){
            if(animateState)return 0;
            int height = getMeasuredHeight();
            int startY = scrollOffset;
            int finalY = scrollOffset;
            float friction = FRICTION;
            if(type == ViewCompat.TYPE_NON_TOUCH || startY < startOffset || startY == startOffset && deltaY > 0)friction = 1;
            // A hidden header moves only for a pulling (negative) delta; a positive delta at 0
            // leaves it at 0.
            if(startY > 0 || startY == 0 && deltaY < 0){
                int deltaInt = getFrictionInt(deltaY,friction);
                finalY = finalY - deltaInt;
            }
            // In a fling the header may not open past its height while refreshing and cannot open
            // at all otherwise, so flings never reveal it.
            if(type == ViewCompat.TYPE_NON_TOUCH){
                int scrollLimit = refreshState ? height : 0;
                if(finalY > scrollLimit)finalY = scrollLimit;
            }
            if(finalY < 0)finalY = 0;
            float userField = (float)(startY - finalY)/friction;
            int resultInt = getConsumedInt(userField,deltaY);
            scrollOffset = finalY;
            updateProgress();
            viewParent.updateChildLayout(this);
            if(deltaY > 0){
                return Math.min(deltaY,resultInt);
            }else{
                return Math.max(deltaY,resultInt);
            }
        }
        return 0;
    }

    /**
     * Release: while refreshing, an over-pull returns to height; while waiting for network, it
     * returns to 0; otherwise a pull of at least the full height settles there and refreshes, and
     * anything less returns to 0.
     */
    private boolean isCatchSlide(){
        boolean flag = false;
        if(!checkParent())return false;
        int height = getMeasuredHeight();
        int startY = scrollOffset;
        int finalY = 0;
        boolean refreshFlag = false;
        if(refreshState){
            if(startY	>	height){
                flag = true;
                finalY = height;
            }
        }else if(waiteNetwork){
            if(startY > 0){
                flag = true;
                finalY = 0;
            }
        }else if(startY	>	0) {
            flag = true;
            if (startY >= height) {
                refreshFlag = true;
                finalY = height;
            } else {
                finalY = 0;
            }
        }
        if(flag)scrollToOffset(finalY);
        if(refreshFlag)callUserRefresh();
        return flag;
    }

    /**
     * Like isCatchSlide, but a negative velocity triggers refresh whatever the distance, and any
     * other velocity closes the header.
     */
    private boolean isCatchFling(int velocity){
        boolean flag = false;
        if(!checkParent())return false;
        int startY = scrollOffset;
        int height = getMeasuredHeight();
        int finalY = 0;
        boolean refreshFlag = false;
        if(refreshState){
            if(startY	>	height){
                flag = true;
                finalY = height;
            }
        }else if(waiteNetwork){
            if(startY > 0){
                flag = true;
                finalY = 0;
            }
        }else if(startY	>	0) {
            flag = true;
            if (velocity < 0) {
                refreshFlag = true;
                finalY = height;
            } else {
                finalY = 0;
            }
        }
        if(flag)scrollToOffset(finalY);
        if(refreshFlag)callUserRefresh();
        return flag;
    }

    /**
     * Takes 2 ms per pixel capped at 400, e.g. 150 px takes 300 ms and 300 px takes 400 ms; the
     * previous run is aborted first.
     */
    private void scrollToOffset(int finalY){
        int startY = scrollOffset;
        int stepsY = finalY - startY;
        int stepsM = Math.abs(stepsY);
        int duration = Math.min(stepsM * 2, 400);
        if (viewAnimator != null) {
            viewAnimator.forceFinish();
        }
        overScroller.startScroll(0,startY, 0, stepsY, duration);
        viewAnimator = new OffsetAnimator(overScroller);
        post(viewAnimator);
        animateState = true;
    }

    /**
     * Pull fraction picks the image frame; over-pull becomes rotation, e.g. offset 1.5 times
     * height turns 180 degrees. Skipped while refreshing so loading is not overwritten.
     */
    private void updateProgress(){
        if(!refreshState){
            int height = getMeasuredHeight();
            float progress = (float)scrollOffset / height;
            float rotate = 0;
            if(progress	>	1.0f)rotate = 360 * (progress - 1) ;
            progress = Math.max(Math.min(progress,1.0f),0.0f);
            ivProgress.setProgress(progress,rotate);
        }
    }

    private void callUserRefresh(){
        // Guard makes repeat requests no-ops while a refresh runs or the network wait is set.
        if(!refreshState && !waiteNetwork){
            refreshState = true;
            ivProgress.startLoading();
            if(onRefreshListener != null)
                onRefreshListener.onRefresh();
            else
                myRefreshListener.onRefresh();
        }
    }

    private void callAutoRefresh(){
        if(!refreshState && !waiteNetwork){
            refreshState = true;
            ivProgress.startLoading();
            int height = getMeasuredHeight();
            // With no user pull, the header is animated fully open itself.
            scrollToOffset(height);
            if(onRefreshListener != null)
                onRefreshListener.onRefresh();
            else
                myRefreshListener.onRefresh();
        }
    }

    /**
     * Default listener: ends the refresh 4000 ms after it starts by calling onRequestFinish.
     */
    private class MyRefreshListener implements OnRefreshListener {

        Runnable action = new Runnable() {
            @Override
            public void run() {
                onRequestFinish();
            }
        };

        @Override
        public void onRefresh() {
            postDelayed(action, 4000);
        }
    }

    /**
     * Runs each animation frame, copying the scroller's position into scrollOffset and relaying
     * out, until the scroller finishes and animateState clears.
     */
    private class OffsetAnimator implements Runnable{

        private OverScroller scroller;

        public OffsetAnimator(OverScroller scroller) {
            this.scroller = scroller;
        }

        public void forceFinish(){
            scroller.abortAnimation();
        }

        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                scrollOffset = scroller.getCurrY();
                viewParent.updateChildLayout(MaterialRefreshHeader.this);
                postOnAnimation(this);
            }else{
                animateState = false;
            }
        }
    }

    /**
     * Rounds away from zero, then caps at targetInt's size, e.g. 9.2 becomes 10, and with target 8
     * returns 8.
     */
    private int getConsumedInt(float frictionInt,int targetInt){
        int resultInt = (int) frictionInt;
        float subfloat = (float)frictionInt - resultInt;
        if(subfloat	>	0)resultInt += 1;
        if(subfloat	<	0)resultInt -= 1;
        if(targetInt	>	0){
            resultInt = Math.min(targetInt,resultInt);
        }else{
            resultInt = Math.max(targetInt,resultInt);
        }
        return resultInt;
    }

    /**
     * Rounds the scaled delta away from zero, e.g. 4 at 0.3 gives 1.2 and moves 2, so any non-zero
     * delta moves at least one pixel.
     */
    private int getFrictionInt(int deltaY,float friction){
        float friction1Value = deltaY * friction;
        int resultInt = (int) friction1Value;
        float subfloat = friction1Value - resultInt;
        if(subfloat	>	0)resultInt += 1;
        if(subfloat	<	0)resultInt -= 1;
        return resultInt;
    }

}
