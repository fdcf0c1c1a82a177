package com.eldania.ishop.widget;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.eldania.ishop.TestSupport;

/** Finger drags for the widget tests, dispatched to the activity's window as the system would. */
final class Gestures {
    private Gestures() {
    }

    /** Window coordinates of a point inside view, at fractions fx, fy of its size. */
    static float[] at(View view, float fx, float fy) {
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        return new float[]{loc[0] + fx * view.getWidth(), loc[1] + fy * view.getHeight()};
    }

    /**
     * A slow drag by (dx, dy) from the point: moves of at most 10 px every 50 ms, then the finger
     * rests 300 ms before lifting, so the release throws nothing.
     */
    static void drag(Activity activity, float[] from, float dx, float dy) {
        View root = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        long time = down;
        int steps = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)) / 10f);
        send(root, down, time, MotionEvent.ACTION_DOWN, from[0], from[1]);
        for (int i = 1; i <= steps; i++) {
            time += 50;
            send(root, down, time, MotionEvent.ACTION_MOVE, from[0] + dx * i / steps, from[1] + dy * i / steps);
        }
        time += 300;
        send(root, down, time, MotionEvent.ACTION_MOVE, from[0] + dx, from[1] + dy);
        send(root, down, time, MotionEvent.ACTION_UP, from[0] + dx, from[1] + dy);
    }

    /** Lets a view's slide or snap run to its end: Robolectric never draws, so computeScroll is called here. */
    static void settle(View view) {
        for (int i = 0; i < 40; i++) {
            view.computeScroll();
            TestSupport.pass(16);
        }
    }

    private static void send(View root, long down, long time, int action, float x, float y) {
        MotionEvent ev = MotionEvent.obtain(down, time, action, x, y, 0);
        root.dispatchTouchEvent(ev);
        ev.recycle();
    }
}
