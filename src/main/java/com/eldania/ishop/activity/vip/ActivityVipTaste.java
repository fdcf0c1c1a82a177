/*
 * Shows a VIP trial screen. onCreate sets up a back icon that finishes the activity, starts a
 * countdown from the logged-in user's vipendtime, and requests trial details with action tryvip.
 * On success it fills the greeting, avatar and profile text; on failure it shows the returned
 * message as a toast. The timer and the request handle are kept in fields so onDestroy can stop
 * both. onDestroy calls mCountTimer.cancel() with no null check, so startTimeCounter must have run
 * in onCreate before the activity is destroyed.
 */
package com.eldania.ishop.activity.vip;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.VipTaste;
import com.eldania.ishop.status.StatusBarCompat;

public class ActivityVipTaste extends AppBaseActivity {
    private HttpRequest httpRequest;
    private CountDownTimer mCountTimer;
    private ImageView ivReturnIcon;
    private TextView tvUserLable;
    private TextView tvCountTime;
    private SimpleDraweeView svUserImage;
    private TextView ivVipProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viptaste);
        StatusBarCompat.translucentStatusBar(this, true);

        ivReturnIcon = (ImageView) findViewById(R.id.ivReturnIcon);
        StatusBarCompat.fitSystemWithMargin(this, ivReturnIcon);

        tvUserLable = (TextView) findViewById(R.id.tvUserLable);
        tvCountTime = (TextView) findViewById(R.id.tvCountTime);
        svUserImage = (SimpleDraweeView) findViewById(R.id.svUserImage);
        ivVipProfile = (TextView) findViewById(R.id.ivVipProfile);

        ivReturnIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        LoginUser usr = App.getInstance().getLoginUser();
        // vipendtime is treated as a count of seconds remaining, and startTimeCounter multiplies
        // it by 1000 to get milliseconds.
        startTimeCounter(usr.vipendtime);

        BeanCallback<VipTaste> callback = new BeanCallback<VipTaste>() {
            @Override
            public VipTaste create() {
                return new VipTaste();
            }

            @Override
            public void onFailure(@Nullable VipTaste data) {
                ToastHelper.show(data.getMessage());
            }

            @Override
            public void onSuccess(VipTaste data) {
                // A null or empty nickname falls back to a fixed greeting, so name always has text
                // for the spans below to cover.
                String name = TextUtils.isEmpty(data.mUser.nickname)? "尊敬的用户" : data.mUser.nickname;
                String content = name + "。"+ data.mUser.remark;
                SpannableStringBuilder spannableString = new SpannableStringBuilder(content);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xFF333333);
                // Both spans cover only indices 0 to name.length(), so the name is coloured and
                // bold while the separator and remark stay plain; for example, the nickname Amy
                // gives a span of 0–3.
                spannableString.setSpan(colorSpan, 0, name.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvUserLable.setText(spannableString);

                ImageHelper.initImageUri(svUserImage, data.mUser.photo, 180, 180);

                ivVipProfile.setText(data.mRemark.content);
            }
        };
        // The handle is stored so that onDestroy can call destroy on it.
        httpRequest = HttpRequest.newInstance().add("action","tryvip")
                .getbean(callback, 3);
    }

    @Override
    protected void onDestroy() {
        if(httpRequest != null) {
            httpRequest.destroy();
        }
        mCountTimer.cancel();
        super.onDestroy();
    }

    /**
     * Builds and starts a CountDownTimer of second seconds that ticks every 1000 ms. Each tick
     * writes the remaining time, and onFinish writes an end message. The new timer replaces
     * whatever mCountTimer held before.
     */
    public void startTimeCounter(final int second) {
        mCountTimer = new CountDownTimer(second *1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Splits the remaining whole seconds into hours, minutes and seconds; for example,
                // 3725 s gives hour 1, last1 125, minute 2 and second 5, shown as "1: 02: 05".
                long sec = millisUntilFinished/1000;
                int hour = (int)(sec / (60*60));
                long last1 =  sec%(60*60);
                int minite = (int)(last1/60);
                int second = (int)(last1%60);
                StringBuilder sb = new StringBuilder();
                sb.append(hour).append(": ");
                // Only minutes and seconds are zero-padded to two digits; hours print as they are,
                // so 10 or more hours just widen the text.
                if(minite < 10){
                    sb.append("0");
                }
                sb.append(minite).append(": ");
                if(second < 10){
                    sb.append("0");
                }
                sb.append(second);
                tvCountTime.setText("剩余时间："+sb.toString());
            }

            @Override
            public void onFinish() {
                tvCountTime.setText("vip体验已结束,请自行开通vip");
            }
        };
        mCountTimer.start();
    }
}
