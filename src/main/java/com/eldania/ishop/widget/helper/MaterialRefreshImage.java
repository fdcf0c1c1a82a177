/*
 * Draws the refresh indicator. While pulling, setProgress picks one of twelve images by progress
 * and rotates the view. While loading, LoadAnimation cycles the frames of an AnimationDrawable at
 * their own durations while computeScroll spins the view once per second. startLoading and
 * stopLoading bound that loop, and onDraw paints whichever drawable was set last, stretched over
 * the view.
 */
package com.eldania.ishop.widget.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.eldania.ishop.lib.R;

public class MaterialRefreshImage extends View {

    /**
     * Milliseconds for one full turn while loading.
     */
    static final float ROTATE_DURATION = 1000.0f;

    private LoadAnimation animation;
    private Drawable drawable;
    private long startTime;

    /**
     * Index i is shown once progress reaches (i + 1) / 12.
     */
    private int[] imageArray = new int[12];

    public MaterialRefreshImage(Context context) {
        this(context,null);
    }

    public MaterialRefreshImage(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public MaterialRefreshImage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imageArray[0] = R.drawable.material_refresh_01;
        imageArray[1] = R.drawable.material_refresh_02;
        imageArray[2] = R.drawable.material_refresh_03;
        imageArray[3] = R.drawable.material_refresh_04;
        imageArray[4] = R.drawable.material_refresh_05;
        imageArray[5] = R.drawable.material_refresh_06;
        imageArray[6] = R.drawable.material_refresh_07;
        imageArray[7] = R.drawable.material_refresh_08;
        imageArray[8] = R.drawable.material_refresh_09;
        imageArray[9] = R.drawable.material_refresh_10;
        imageArray[10] = R.drawable.material_refresh_11;
        imageArray[11] = R.drawable.material_refresh_12;
    }

    public void stopLoading(){
        if(animation != null){
            removeCallbacks(animation);
            animation.forceFinish();
            // A zero start time stops computeScroll from rotating.
            startTime = 0;
        }
        setRotation(0f);
    }

    public void startLoading(){
        // Ends any earlier loop so only one LoadAnimation posts frames.
        if(animation != null){
            removeCallbacks(animation);
            animation.forceFinish();
        }
        startTime = AnimationUtils.currentAnimationTimeMillis();
        animation = new LoadAnimation();
        invalidate();
        post(animation);
    }

    public void setProgress(float progress,float rotate){
        int resid = imageArray[0];
        int length = imageArray.length;
        // Searches from the top, e.g. progress 0.5 stops at index 5 since 6/12 = 0.5; below 1/12
        // the first image stays.
        for(int index = length-1;index >= 0;index--){
            float alpha = (float)(index + 1) / length;
            if(progress >= alpha) {
                resid = imageArray[index];
                break;
            }
        }
        // If loading the image fails, the previous drawable stays.
        try{
            drawable = getContext().getResources().getDrawable(resid);
        }catch (Exception e){

        }
        setRotation(rotate);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(drawable != null){
            int thisWidth = getMeasuredWidth();
            int thisHeight = getMeasuredHeight();
            drawable.setBounds(0,0,thisWidth,thisHeight);
            drawable.draw(canvas);
        }
    }

    @Override
    public void computeScroll() {
        // Called during drawing; postInvalidate makes it run every frame while loading, e.g. 250
        // ms elapsed gives -90 degrees.
        if(startTime	>	0){
            long timepass = AnimationUtils.currentAnimationTimeMillis() - startTime;
            int realtime = (int) (timepass % ROTATE_DURATION);
            float rotate = -realtime * 360 / ROTATE_DURATION;
            setRotation(rotate);
            postInvalidate();
        }
    }

    private class LoadAnimation implements Runnable{

        private AnimationDrawable animation;
        private boolean finished,reverse;
        private int pictures,position;

        public LoadAnimation() {
            animation = (AnimationDrawable) getResources().getDrawable(R.drawable.material_refresh_anim);
            pictures = animation.getNumberOfFrames();
            position = -1;
        }

        /**
         * A pending run sees the flag and stops reposting.
         */
        public void forceFinish(){
            finished = true;
        }

        @Override
        public void run() {
            if(!finished){
                position++;
                // The new frame appears on the next draw, which the computeScroll invalidation
                // loop supplies.
                drawable = animation.getFrame(position);
                int duration = animation.getDuration(position);
                // Wraps to -1 so the next run shows the first frame again.
                if(position == pictures - 1)position = -1;
                postDelayed(this,duration);
            }
        }
    }
}
