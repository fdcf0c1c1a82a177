package com.eldania.ishop.simple;

import android.animation.Animator;

/**
 * An AnimatorListener that does nothing, so callers override only the callbacks they need.
 */
public class DefaultAnimListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
