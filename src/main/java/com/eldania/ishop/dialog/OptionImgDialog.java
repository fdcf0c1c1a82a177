/*
 * Dialog offering two image-source buttons. Each button forwards its click to the
 * DialogInterface.OnClickListener set through setListener and passes the button's view id as the
 * which argument, so the caller compares it with CAMERA_CLICK_ID or ALBUMS_CLICK_ID. With no
 * listener set, a click does nothing, and the dialog never dismisses itself.
 */
package com.eldania.ishop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.eldania.ishop.R;
import com.eldania.ishop.status.StatusBarCompat;

public class OptionImgDialog extends Dialog {
    /**
     * Equal to the button's resource id, so callers match against these constants rather than a
     * list index.
     */
    public static final int CAMERA_CLICK_ID = R.id.cameraBttn;
    public static final int ALBUMS_CLICK_ID = R.id.albumsBttn;

    private DialogInterface.OnClickListener mListener;

    public OptionImgDialog(@NonNull Context context) {
        this(context, R.style.ishop_dialog);
    }

    /**
     * Delegates to the themed constructor, then applies the cancel listener and the cancelable
     * flag.
     */
    protected OptionImgDialog(@NonNull Context context, boolean cancelable,
                              @Nullable DialogInterface.OnCancelListener cancelListener) {
        this(context, R.style.ishop_dialog);
        setOnCancelListener(cancelListener);
        setCancelable(cancelable);
    }

    public OptionImgDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.optionimg_dialog);

        StatusBarCompat.translucentStatusBar(this, true);

        Button cameraBttn = (Button) findViewById(R.id.cameraBttn);
        Button albumsBttn = (Button) findViewById(R.id.albumsBttn);

        cameraBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so setListener may be called at any point
                // after construction.
                if (mListener != null) {
                    mListener.onClick(OptionImgDialog.this, CAMERA_CLICK_ID);
                }
            }
        });

        albumsBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(OptionImgDialog.this, ALBUMS_CLICK_ID);
                }
            }
        });
    }

    public void setListener(DialogInterface.OnClickListener listener) {
        mListener = listener;
    }
}
