/*
 * A one-button message dialog that uses resources from the library module and makes the status bar
 * translucent. A tap on confirm goes to the listener with the button's id as `which`. When no
 * listener is set, the tap just dismisses the dialog. When a listener is set, dismissing the
 * dialog is left to that listener.
 */
package com.eldania.ishop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eldania.ishop.lib.R;
import com.eldania.ishop.status.StatusBarCompat;

public class PromptDialog extends Dialog implements View.OnClickListener {
    /**
     * Exposed so a listener can compare the `which` value it receives against this id.
     */
    public static final int BUTTON_CONFIRM_ID = R.id.bttnConfirm;
    private DialogInterface.OnClickListener clickListener;
    private TextView textMessage;
    private Button bttnConfirm;

    public PromptDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    public PromptDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_prompt);

        StatusBarCompat.translucentStatusBar(this, true);

        textMessage = (TextView) findViewById(R.id.textMessage);
        bttnConfirm = (Button) findViewById(R.id.bttnConfirm);

        bttnConfirm.setOnClickListener(this);
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setMessage(String msg) {
        textMessage.setText(msg);
    }

    /**
     * This overload takes a string resource id rather than literal text.
     */
    public void setMessage(int resid) {
        textMessage.setText(resid);
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onClick(this, v.getId());
        } else {
            dismiss();
        }
    }
}
