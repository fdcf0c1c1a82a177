package com.eldania.ishop.helper;

import android.animation.TimeInterpolator;

/**
 * One breath per cycle: rises smoothly from 0 to 1 at mid-time and falls back to 0, so a repeating
 * animation pulses without a jump between cycles.
 */
public class BreatheInterpolator implements TimeInterpolator {

    @Override
    public float getInterpolation(float input) {
        return (float) ((1 - Math.cos(2 * Math.PI * input)) / 2);
    }
}
