/*
 * Shows a full-screen splash image under a translucent status bar, then opens ActivityMainHost
 * after three seconds and closes itself. The Back key is swallowed while the splash is up, so the
 * timer is the only way forward.
 */
package com.eldania.ishop.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.R;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.status.StatusBarCompat;

public class ActivityLauncher extends AppCompatActivity{

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        StatusBarCompat.translucentStatusBar(this, true);

        SimpleDraweeView imageView = (SimpleDraweeView)findViewById(R.id.splashImage);
        // Passes the image address together with a 1080 by 1920 size to the shared image helper.
        ImageHelper.initImageUri(imageView,"http://img.shop.example/app/open.png",1080,1920);

        //讓程序在指定長度的毫秒數後去執行後續的任務
        Runnable r = new Runnable() {
            @Override
            public void run() {
			//展示了啟動界面後，我們應該進入後續的任務了，比如進入主界面
                Intent intent = new Intent(ActivityLauncher.this,ActivityMainHost.class);
                startActivity(intent);
                // Finishing here takes the splash off the back stack, so pressing Back in the main
                // host cannot return to it.
                finish();
            }
        };
        // The Handler is created on the main thread, so the runnable starts the next activity on
        // the UI thread after 3000 ms.
        new Handler().postDelayed(r, 3000);//3秒
    }

    /**
     * 返回键取消
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming Back keeps the user on the splash until the delayed runnable fires; every
        // other key gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //do nothing
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
