/*
 * Shows a settings screen with a back button and a switch image bound to App's notice flag. The
 * flag is read on creation to set the image's selected state.
 */
package com.eldania.ishop.activity.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.status.StatusBarCompat;

public class ActivitySettings extends AppCompatActivity implements View.OnClickListener {

    private ImageView switchImage;
    private ImageView returnImage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        StatusBarCompat.translucentStatusBar(this, true);
        StatusBarCompat.fistSystemWidthPadding(this, findViewById(R.id.headerView));
        switchImage = (ImageView) findViewById(R.id.switchImage);
        returnImage = (ImageView) findViewById(R.id.returnImage);
        switchImage.setOnClickListener(this);
        returnImage.setOnClickListener(this);

        // A selected image stands for notices being on.
        boolean isNoticeOpen = App.getInstance().isNoticeOpen();
        switchImage.setSelected(isNoticeOpen);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.returnImage:
                finish();
                break;
            case R.id.switchImage:
                // Reads the current flag from App rather than the image state, writes the inverse
                // back and mirrors it on the image, so the two stay in step across repeated taps.
                boolean isNoticeOpen = App.getInstance().isNoticeOpen();
                App.getInstance().setNoticeOpen(!isNoticeOpen);
                switchImage.setSelected(!isNoticeOpen);
                break;
        }
    }
}
