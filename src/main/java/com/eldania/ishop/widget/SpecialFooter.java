/*
 * Callbacks for a footer driven by pull-up drags, flings and nested scrolls; the boolean methods
 * say whether it takes the event, and the int ones return a scroll amount.
 */
package com.eldania.ishop.widget;

public interface SpecialFooter {

    //上拉滑动事件回调
    boolean catchUserSlide(int dy);

    //上拉滑动速度回调
    boolean catchUserFling(int velocityY);

    //嵌套滑动时，用户上拉事件回调
    boolean catchNestSlide(int dy);

    //嵌套滑动时，用户上拉速度回调
    boolean catchNestFling(int velocityY);

    //上拉之前被调用
    void onSlideStarted();

    //到达底部之后，要求底部继续拉动事件回调
    int catchEndScroll(int dy, int sumDelta);

    //结束触摸本控件的时候接管事件
    int catchPreScroll(int dy,int sumConsume);

    //填充当前view区域相关的一些信息
    void onFillLocation(int top,int[] childOffset);

    //测量当前控件尺寸
    void onMeasureDimen(int height,int footHgt);
}
