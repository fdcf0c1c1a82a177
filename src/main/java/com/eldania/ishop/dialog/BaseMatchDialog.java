/*
 * Full-screen base dialog that applies the shared dialog theme and makes the status bar
 * translucent over the dialog window.
 */
package com.eldania.ishop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;

import com.eldania.ishop.R;
import com.eldania.ishop.status.StatusBarCompat;

public class BaseMatchDialog extends Dialog {

    public BaseMatchDialog(@NonNull Context context) {
        // Without an explicit theme, the dialog falls back to the app's shared dialog style.
        this(context, R.style.index_dialog);
    }

    public BaseMatchDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        StatusBarCompat.translucentStatusBar(this, true);
    }

}
