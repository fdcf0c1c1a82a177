package com.eldania.ishop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;

import com.eldania.ishop.R;

/**
 * Sets no content view; it only applies alpha_dialog as the default style.
 */
public class CommentDialog extends Dialog {

    public CommentDialog(@NonNull Context context) {
        this(context, R.style.alpha_dialog);
    }

    public CommentDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }
}
