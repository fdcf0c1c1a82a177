/*
 * Login prompt dialog with register, login and close buttons. It requires an Activity context,
 * because that context is used to start the login screen.
 */
package com.eldania.ishop.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import com.eldania.ishop.R;
import com.eldania.ishop.activity.user.ActivityUsrLogin;

public class HomeLoginDialog extends BaseWrapDialog implements View.OnClickListener {

    private Activity mActivity;
    private ImageView ivUserRegist;
    private ImageView ivUserLogin;
    private ImageView ivDialogClose;

    public HomeLoginDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    public HomeLoginDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        // The cast throws ClassCastException if a non-Activity context, such as the application
        // context, is passed.
        mActivity = (Activity) context;
        setContentView(R.layout.dialog_homelogin);

        ivUserRegist = (ImageView) findViewById(R.id.ivUserRegist);
        ivUserLogin = (ImageView) findViewById(R.id.ivUserLogin);
        ivDialogClose = (ImageView) findViewById(R.id.ivDialogClose);

        ivUserRegist.setOnClickListener(this);
        ivUserLogin.setOnClickListener(this);
        ivDialogClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // The register and login buttons both open the same login activity, and the dialog is left
        // open behind it in both cases.
        if (vId == R.id.ivUserRegist) {
            Intent intent = new Intent(mActivity, ActivityUsrLogin.class);
            mActivity.startActivity(intent);

        } else if (vId == R.id.ivUserLogin) {
            Intent intent = new Intent(mActivity, ActivityUsrLogin.class);
            mActivity.startActivity(intent);

        } else if (vId == R.id.ivDialogClose) {
            // Only the close button dismisses the dialog.
            dismiss();

        }
    }

}
