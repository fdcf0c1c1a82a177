/*
 * Draws one drawable rotated about the view's centre and animates that angle. startEffect() spins
 * it endlessly at one turn per DURATION ms, while startEffect(int) winds it down to a target angle
 * after five extra turns. On each draw pass computeScroll asks isRunning to recompute mRotation
 * from the elapsed animation time, and posts another invalidate while the view is still moving;
 * onDraw then applies the angle.
 */
package com.eldania.ishop.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.eldania.ishop.lib.R;

public class SginTurnView extends View {

    static final int DURATION=500;
    private boolean isFinshed=true;
    private boolean isForever=false;
    private int fromDegree;
    private int stopDegree;
    private long fromMillis;
    private long timeMillis;
    private int mRotation;
    private Drawable mDrawable;
    private OnTurnListener mListener;

    public SginTurnView(Context context) {
        this(context,null);
    }

    public SginTurnView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public SginTurnView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta=context.obtainStyledAttributes(attrs, R.styleable.SginTurnView);
        mDrawable=ta.getDrawable(0);
        ta.recycle();
    }

    public void setOnTurnListener(OnTurnListener listener){
        this.mListener=listener;
    }

    public void startEffect(){
        fromMillis= AnimationUtils.currentAnimationTimeMillis();
        stopDegree=mRotation+360;
        fromDegree=mRotation;
        timeMillis=DURATION;
        isForever=true;
        isFinshed=false;
        invalidate();
    }

    public void startEffect(int stopDegree){
        fromMillis= AnimationUtils.currentAnimationTimeMillis();
        // The 1800 adds five extra turns before the target. Example: mRotation 0 and stopDegree 90
        // give 1890 degrees over 1890*500/180 = 5250 ms.
        this.stopDegree=stopDegree + 1800;
        // Stop mode leaves mRotation unreduced, so the start angle is folded into 0-359 here.
        fromDegree=mRotation % 360;
        timeMillis=(this.stopDegree-fromDegree) * DURATION / 180;
        isFinshed=false;
        isForever=false;
        invalidate();
    }

    public boolean isRunning(){
        boolean running=false;
        if(!isFinshed){
            long totalTime=AnimationUtils.currentAnimationTimeMillis() - fromMillis;
            if(isForever){
                running=true;
                float percent=(float)(totalTime % timeMillis) / (float) timeMillis;
                // Because stop is from + 360, this works out to from + 360*percent, which is then
                // folded back into 0-359.
                int consume=(int) (fromDegree + (stopDegree * percent) - (fromDegree * percent));
                mRotation=consume % 360;
            }else{
                running=(totalTime <= timeMillis);
                totalTime=Math.min(totalTime,timeMillis);
                float percent=(float)totalTime / (float)timeMillis;
                // This is the starting speed in degrees per ms. It is set so that a speed falling
                // linearly to zero covers exactly stopDegree - fromDegree, and consume is the
                // trapezoid area t*(v0+v)/2. In the 5250 ms example v0 is 0.72, and at 2625 ms the
                // view has turned 1417 degrees.
                float frisDegree=((stopDegree-fromDegree) * 2.0f) / ((float)timeMillis);
                float lastDegree=frisDegree * (1.0f-percent);
                int consume=(int)((totalTime * frisDegree / 2.0f) + (totalTime * lastDegree / 2.0f));
                mRotation=fromDegree + consume;

                // Time is clamped, so a late frame still lands exactly on the target, marks the
                // run finished and fires the listener once; later calls return false.
                if(totalTime == timeMillis){
                    isFinshed=true;
                    if(mListener != null)
                        mListener.onTurnFinish();
                }
            }
        }else
            running=false;
        return running;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mDrawable != null){
            int wth=getMeasuredWidth();
            int hight=getMeasuredHeight();
            //旋转的中心点
            canvas.rotate(mRotation, wth / 2, hight / 2);
            mDrawable.setBounds(0,0,wth,hight);
            mDrawable.draw(canvas);
        }
    }

    @Override
    public void computeScroll() {
        if(isRunning())
            postInvalidate();
    }


    public interface OnTurnListener{
        void onTurnFinish();
    }
}
