/*
 * Polls the server with action getexpcash a limited number of times, spacing request starts about
 * five seconds apart. Each call stamps lasttime and sends a request with the given delay. The
 * callback does the same thing on success or failure: it increments reqcount and calls
 * requestTasteReturn again with whatever remains of 5000 ms.
 */
package com.eldania.ishop.activity.vip.helper;

import android.support.annotation.Nullable;
import android.view.animation.AnimationUtils;

import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.parser.IndexParser;

// 会员体验timer
public class VipTasteTimer {

    /**
     * Counts responses received. Once it reaches 7, further calls send nothing, which ends the
     * chain.
     */
    private int reqcount = 0;
    private long lasttime = 0;

    public void requestTasteReturn(long delay){
        if(reqcount < 7){
            lasttime = AnimationUtils.currentAnimationTimeMillis();
            BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
                @Override
                public IndexParser create() {
                    return new IndexParser();
                }

                @Override
                public void onFailure(@Nullable IndexParser data) {
                    // lasttime was stamped before the delay, so passtime includes that delay. For
                    // example, delay 0 and a reply after 1200 ms give a next delay of 3800, while
                    // a reply after 6000 ms gives 0.
                    long passtime = AnimationUtils.currentAnimationTimeMillis() - lasttime;
                    reqcount++;
                    if(passtime < 5000){
                        requestTasteReturn(5000 - passtime);
                    } else {
                        requestTasteReturn(0);
                    }
                }

                @Override
                public void onSuccess(IndexParser data) {
                    long passtime = AnimationUtils.currentAnimationTimeMillis() - lasttime;
                    reqcount++;
                    if(passtime < 5000){
                        requestTasteReturn(5000 - passtime);
                    } else {
                        requestTasteReturn(0);
                    }
                }
            };
            HttpRequest.newInstance().add("action","getexpcash")
                    .setDelayTime(delay)
                    .getbean(callback);
        }
    }
}
