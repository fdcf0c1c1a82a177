/*
 * Shows a row of five avatar images and a post/count text, and animates newly posted people into
 * the front slot one at a time. setArrayList resets the row through clearHistory and fills the
 * slots. showPartAnim queues people in animateList and starts showPartReal only when nothing is
 * running. showPartReal shifts the row right and recycles the last child to the front, then
 * parterAppear flies that child in from the count text. When that ends, the next queued person
 * starts or isAnimating is cleared. Children 0 to 4 of animLayout are read directly, so the layout
 * must contain at least five.
 */
package com.eldania.ishop.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.R;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.parser.PostPerson;
import com.eldania.ishop.simple.DefaultAnimListener;

import java.util.ArrayList;
import java.util.List;

public class PostUsrView extends FrameLayout {

    private TextView post_count;
    private LinearLayout animLayout;

    /**
     * animateList is the queue still waiting to animate. displayList holds everyone shown or
     * queued, and is what contains() checks.
     */
    private List<PostPerson> animateList;
    private List<PostPerson> displayList;
    /**
     * True from clearHistory until setArrayList finishes; while set, showPartAnim drops people
     * already in displayList.
     */
    private boolean loadingUser;
    /**
     * Guards against starting a second chain: set in showPartReal and cleared only when the queue
     * is empty at the end of parterAppear.
     */
    private boolean isAnimating;

    private AnimatorSet moveAnimation;
    private AnimatorSet lastAnimation;

    public PostUsrView(@NonNull Context context) {
        this(context, null);
    }

    public PostUsrView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PostUsrView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setClipChildren(false);
        setClipToPadding(false);

        LayoutInflater.from(getContext()).inflate(R.layout.postuserview, this, true);

        post_count = (TextView) findViewById(R.id.post_count);
        animLayout = (LinearLayout) findViewById(R.id.animLayout);

        animateList = new ArrayList<>();
        displayList = new ArrayList<>();

        isAnimating = false;
    }

    public void setCountListener(OnClickListener countListener) {
        post_count.setOnClickListener(countListener);
    }

    /**
     * Shown as "post/count", for example 3 and 10 give "3/10".
     */
    public void setPostCount(int post, int count) {
        post_count.setText(post + "/" + count);
    }

    /**
     * Listeners are removed before cancel because cancelling an AnimatorSet also delivers
     * onAnimationEnd, which would otherwise continue into parterAppear or showPartReal. Sizes and
     * transforms are then restored so child 0 is large and the rest small, matching the state
     * showPartReal expects.
     */
    public void clearHistory() {
        if ( moveAnimation != null ) {
            moveAnimation.removeAllListeners();
            moveAnimation.cancel();
            moveAnimation = null;
        }
        if ( lastAnimation != null ) {
            lastAnimation.removeAllListeners();
            lastAnimation.cancel();
            lastAnimation = null;
        }

        final int large_size = getResources().getDimensionPixelSize(R.dimen.anim_large_size);
        final int small_size = getResources().getDimensionPixelSize(R.dimen.anim_small_size);

        int childCount = animLayout.getChildCount();
        for ( int i = 0; i < childCount; i++ ) {
            View child = animLayout.getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) params;
            lp.width = (i == 0) ? large_size : small_size;
            lp.height =(i == 0) ? large_size : small_size;
            child.setLayoutParams(params);
            child.setTranslationX(0);
            child.setTranslationY(0);
            child.setScaleX(1);
            child.setScaleY(1);
        }

        animateList.clear();
        displayList.clear();
        isAnimating = false;
        loadingUser = true;
    }

    public boolean contains(PostPerson person) {
        return displayList.contains(person);
    }

    /**
     * displayList receives the whole list, but only the first five people get an image. Remaining
     * slots are blanked with an empty image URI and a transparent background.
     */
    public void setArrayList(List<PostPerson> list) {
        clearHistory();

        displayList.addAll(list);

        int datasize = Math.min(list.size(), 5);
        int i = 0;
        for ( ; i < datasize; i++ ) {
            SimpleDraweeView view = (SimpleDraweeView) animLayout.getChildAt(i);
            view.setBackgroundResource(R.drawable.user_shadow_bg);
            ImageHelper.initImageUri(view, list.get(i).photo, 240, 240);
        }
        for ( i = datasize; i < 5; i++ ) {
            SimpleDraweeView view = (SimpleDraweeView) animLayout.getChildAt(i);
            view.setBackgroundResource(R.color.transparent);
            ImageHelper.initImageUri(view, "", 240, 240);
        }

        loadingUser = false;
    }

    /**
     * Outside of loading, the same person can be queued more than once. Only the first queued
     * person triggers showPartReal; the rest are taken from the queue by parterAppear's end
     * listener.
     */
    public void showPartAnim(PostPerson person) {

        if ( loadingUser ) {
            if ( displayList.contains(person) ) {
                return;
            }
        }

        animateList.add(person);
        displayList.add(person);

        if ( false == isAnimating ) {
            showPartReal();
        }
    }

    private void showPartReal() {

        isAnimating = true;

        // Child 4 is the slot that will be recycled to the front. It is hidden by scaling to 0 so
        // the move off the end isn't visible.
        final SimpleDraweeView image = (SimpleDraweeView) animLayout.getChildAt(4);
        image.setBackgroundResource(R.drawable.user_shadow_bg);
        image.setScaleX(0);
        image.setScaleY(0);

        final int large_size = getResources().getDimensionPixelSize(R.dimen.anim_large_size);
        final int small_size = getResources().getDimensionPixelSize(R.dimen.anim_small_size);
        final int space_size = getResources().getDimensionPixelSize(R.dimen.anim_space_size);

        final int duration = 600;

        ArrayList<Animator> list = new ArrayList<>();

        View first = animLayout.getChildAt(0);

        ObjectAnimator animX;
        ObjectAnimator animY;

        // Child 0 shrinks from full size to 0.72 while the row slides, over the same 600 ms as the
        // moves.
        animX = ObjectAnimator.ofFloat(first, "scaleX", 1, 0.72f).setDuration(duration);
        list.add(animX);

        animY = ObjectAnimator.ofFloat(first, "scaleY", 1, 0.72f).setDuration(duration);
        list.add(animY);

        // Each of the first four children slides right by one slot width plus spacing. Child 0 is
        // scaled around its centre, so its right edge moves left by half the size difference. For
        // example, large 100 and small 72 give a width of 86.
        for ( int i = 0; i < 4; i++ ) {
            View child = animLayout.getChildAt(i);
            int width = small_size;
            if ( i == 0 ) {
                // the first child is scaled down around its centre
                width = large_size - (large_size - small_size) / 2;
            }
            ObjectAnimator anim = ObjectAnimator.ofFloat(child, "translationX", width + space_size).setDuration(duration);
            list.add(anim);
        }

        // Takes the next person from the front of the queue now; the URL is captured for the end
        // listener.
        final String url = animateList.remove(0).photo;

        moveAnimation = new AnimatorSet();
        moveAnimation.addListener(new DefaultAnimListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
                params.width = large_size;
                params.height= large_size;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                for ( int i = 0; i < 4; i++ ) {
                    View child = animLayout.getChildAt(i);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                    params.width = small_size;
                    params.height= small_size;
                    child.setLayoutParams(params);
                    child.setScaleX(1);
                    child.setScaleY(1);
                    child.setTranslationX(0);
                }

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
                params.width = large_size;
                params.height= large_size;

                // move the last view to the front and show the new user in it
                animLayout.removeViewInLayout(image);
                animLayout.addView(image, 0, params);
                ImageHelper.initImageUri(image, url, 240, 240);
                parterAppear();
            }
        });
        moveAnimation.playTogether(list);
        moveAnimation.start();
    }

    /**
     * The new front child starts at the count text's horizontal offset and scale 0. It arcs 120 px
     * up and back down while growing to full size, over 720 ms. The end listener either pulls the
     * next queued person or marks the chain idle.
     */
    private void parterAppear() {
        View target = animLayout.getChildAt(0);
        ObjectAnimator transXAnim;
        ObjectAnimator transYAnim;
        ObjectAnimator animX;
        ObjectAnimator animY;

        int[] l1 = new int[2];
        int[] l2 = new int[2];
        post_count.getLocationInWindow(l2);
        animLayout.getLocationInWindow(l1);
        // The offset between the count text and the row in window coordinates, so translation
        // starts the avatar at the text's x position.
        int sx = l2[0] - l1[0];

        int speed = 720;

        transXAnim = ObjectAnimator.ofFloat(target, "translationX", sx, 0)
                .setDuration(speed);
        transYAnim = ObjectAnimator.ofFloat(target, "translationY", 0, -120, 0)
                .setDuration(speed);

        animX = ObjectAnimator.ofFloat(target, "scaleX", 0, 1).setDuration(speed);
        animY = ObjectAnimator.ofFloat(target, "scaleY", 0, 1).setDuration(speed);

        lastAnimation = new AnimatorSet();
        lastAnimation.addListener(new DefaultAnimListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if ( animateList.size() > 0 ) {
                    showPartReal();
                } else {
                    isAnimating = false;
                }
            }
        });
        lastAnimation.playTogether(transXAnim, transYAnim, animX, animY);
        lastAnimation.start();
    }

}
