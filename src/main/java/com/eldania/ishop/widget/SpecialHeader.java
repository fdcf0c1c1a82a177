/*
 * Callbacks for a header driven by pull-down drags, flings and nested scrolls. The boolean methods
 * say whether it takes the event and the int ones return a scroll amount, with onBounceScroll
 * called once the content reaches its top edge.
 */
package com.eldania.ishop.widget;

public interface SpecialHeader {

    //当用户滑动时，向下拉动该HeaderView做下拉效果 返回是否拦截事件
    boolean catchUserSlide(int dy);

    //当用户滑动时，向下拉动速度 返回是否拦截事件
    boolean catchUserFling(int velocityY);

    //进行嵌套滑动时，触发下拉效果
    boolean catchNestSlide(int dy);

    //进行嵌套滑动时，触发下拉速度
    boolean catchNestFling(int velocityY);

    //当最后切换Header的时候回调
    void onSlideStarted();

    //处理切换的时候是否可以直接执行效果
    int catchEndScroll(int dy,int sumDelta);

    //如果catchUserSlide、catchNestSlide之前就接受到事件，则接管事件
    int catchPreScroll(int dy,int sumConsume);

    //当子View达到头部边缘，而手指继续向下滚动时调用，此时可以利用此方法达到上下拉弹回效果
    int onBounceScroll(int dy,int sumConsume);

    //填充当前控件的一些坐标位置信息
    void onFillLocation(int contentTop,int[] childOffset);
}
