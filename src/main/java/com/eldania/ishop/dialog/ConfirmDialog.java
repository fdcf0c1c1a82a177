/*
 * Two-button confirmation dialog with a settable message. Both buttons route through one click
 * handler, which reports the pressed button's view id to a single DialogInterface.OnClickListener.
 * The dialog does not dismiss itself on either button, so the listener decides whether to close
 * it.
 */
package com.eldania.ishop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.eldania.ishop.lib.R;
import com.eldania.ishop.status.StatusBarCompat;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

    /**
     * The listener's which argument is one of these view ids, not DialogInterface.BUTTON_POSITIVE
     * or BUTTON_NEGATIVE, so callers should compare against these constants.
     */
    public static final int BUTTON_CANCLE_ID = R.id.bttn_cancle;
    public static final int BUTTON_CONFIRM_ID = R.id.bttnConfirm;

    private DialogInterface.OnClickListener clickListener;

    private TextView textMessage;
    private Button bttn_cancle;
    private Button bttnConfirm;

    public ConfirmDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    public ConfirmDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        // The layout must be inflated before findViewById below, or the lookups return null;
        // window attributes here use a 40% dim instead of the base class's 30%.
        setContentView(R.layout.dialog_confirm);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        params.dimAmount = 0.4f;
        getWindow().setAttributes(params);
        StatusBarCompat.translucentStatusBar(this, true);

        textMessage = (TextView) findViewById(R.id.textMessage);
        bttn_cancle = (Button) findViewById(R.id.bttn_cancle);
        bttnConfirm = (Button) findViewById(R.id.bttnConfirm);

        bttn_cancle.setOnClickListener(this);
        bttnConfirm.setOnClickListener(this);
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setMessageGravity(int gravity) {
        textMessage.setGravity(gravity);
    }

    public void setConfirmText(String text) {
        bttnConfirm.setText(text);
    }

    public void setMessage(String msg) {
        textMessage.setText(msg);
    }

    public void setMessage(int resid) {
        textMessage.setText(resid);
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            // With no listener set, clicks do nothing and the dialog stays open.
            clickListener.onClick(this, v.getId());
        }
    }

}
