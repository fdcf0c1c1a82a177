package com.eldania.ishop.status;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.eldania.ishop.R;

/**
 * Lets a screen draw under the status bar. The views that must stay clear of it (a header, a
 * return button) are then pushed down by the status-bar height through padding or margin.
 */
public class StatusBarCompat {

    /** Shade of the status bar when its background is not hidden. */
    private static final int STATUS_SHADE = 0x33000000;

    /**
     * hideStatusBarBackground true makes the bar fully transparent, false leaves a light shade
     * over the content below it.
     */
    public static void translucentStatusBar(Activity activity, boolean hideStatusBarBackground) {
        layoutUnderStatusBar(activity.getWindow(), hideStatusBarBackground ? Color.TRANSPARENT : STATUS_SHADE);
    }

    public static void translucentStatusBar(Dialog dialog, boolean hideStatusBarBackground) {
        layoutUnderStatusBar(dialog.getWindow(), hideStatusBarBackground ? Color.TRANSPARENT : STATUS_SHADE);
    }

    /**
     * The content still lays out under the bar, which is painted in the given color.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        layoutUnderStatusBar(activity.getWindow(), color);
    }

    private static void layoutUnderStatusBar(Window window, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(color);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /** Adds the status-bar height to the view's top padding. */
    public static void fistSystemWidthPadding(Activity activity, View view) {
        int height = statusBarHeight(activity);
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + height, view.getPaddingRight(), view.getPaddingBottom());
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A header of fixed height grows by the same amount, so its content keeps its room.
        if (lp != null && lp.height > 0) {
            lp.height += height;
            view.setLayoutParams(lp);
        }
    }

    /** Adds the status-bar height to the view's top margin. */
    public static void fitSystemWithMargin(Activity activity, View view) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.topMargin += statusBarHeight(activity);
        view.setLayoutParams(lp);
    }

    /** The system's status-bar height in pixels, or R.dimen.statusbarHeight if it names none. */
    public static int statusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : res.getDimensionPixelSize(R.dimen.statusbarHeight);
    }
}
