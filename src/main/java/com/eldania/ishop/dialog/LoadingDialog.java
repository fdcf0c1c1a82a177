/*
 * Spinner dialog that starts a frame animation from its layout and can show a text label. Its
 * single-argument form cannot be dismissed by the user, so whoever shows it must dismiss it when
 * the work finishes.
 */
package com.eldania.ishop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldania.ishop.lib.R;
import com.eldania.ishop.status.StatusBarCompat;

public class LoadingDialog extends Dialog {

    public LoadingDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
        // Back presses and outside touches are ignored, so the owner must call dismiss(), as the
        // request callbacks elsewhere do on both success and failure.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    protected LoadingDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        this(context, R.style.index_dialog);
        setOnCancelListener(cancelListener);
        setCancelable(cancelable);
    }

    public LoadingDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_loading);
        StatusBarCompat.translucentStatusBar(this, true);

        ImageView image = (ImageView) findViewById(R.id.image);
        // The image's drawable must be an AnimationDrawable, or this cast throws; the animation
        // starts at construction rather than on show.
        AnimationDrawable frameAnim = (AnimationDrawable) image.getDrawable();
        frameAnim.start();
    }

    public void setMessage(String msg) {
        // The label is looked up again on each call instead of being cached in a field.
        TextView lable = (TextView) findViewById(R.id.lable);
        lable.setText(msg);
    }

}
