/*
 * Base class for dialogs sized to their content and centred over a lightly dimmed background, with
 * a translucent status bar. Subclasses call setContentView after super() and can move the window
 * to the top or bottom edge.
 */
package com.eldania.ishop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.WindowManager;

import com.eldania.ishop.status.StatusBarCompat;

public class BaseWrapDialog extends Dialog {

    public BaseWrapDialog(@NonNull Context context) {
        super(context);
        // Height wraps the content, gravity centres it, and the screen behind is dimmed to 30%
        // black; the attributes take effect only once they are written back.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        params.dimAmount = 0.3f;
        getWindow().setAttributes(params);
        StatusBarCompat.translucentStatusBar(this, true);
    }

    public BaseWrapDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        params.dimAmount = 0.3f;
        getWindow().setAttributes(params);
        StatusBarCompat.translucentStatusBar(this, true);
    }

    /**
     * Changes only the gravity, so the wrap height and dim amount set in the constructor stay as
     * they are.
     */
    public void setGravityTop() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.TOP;
        getWindow().setAttributes(params);
    }

    public void setGravityBottom() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(params);
    }

}
