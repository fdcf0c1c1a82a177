/*
 * Bottom-anchored payment-method picker. Taps on the WeChat and Alipay options are forwarded to
 * one DialogInterface.OnClickListener, with the tapped view's id as which. The dialog does not
 * close itself.
 */
package com.eldania.ishop.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;

import com.eldania.ishop.R;

public class PayOptionDialog extends BaseWrapDialog {

    /**
     * These public ids let a listener tell which option was chosen by comparing them with its
     * which argument.
     */
    public static final int tvAlipay = R.id.tvAlipay;
    public static final int tvWechat = R.id.tvWechat;
    private DialogInterface.OnClickListener clickListener;

    public PayOptionDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    public PayOptionDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_payment);
        // Overrides the centred gravity from BaseWrapDialog so the sheet sits at the bottom edge.
        setGravityBottom();

        findViewById(R.id.tvWechat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap is ignored and the dialog stays open.
                if (clickListener != null) {
                    clickListener.onClick(PayOptionDialog.this, v.getId());
                }
            }
        });
        findViewById(R.id.tvAlipay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(PayOptionDialog.this, v.getId());
                }
            }
        });
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        this.clickListener = listener;
    }

}
