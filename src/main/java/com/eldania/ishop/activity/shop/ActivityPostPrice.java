/*
 * Shows one goods task's price-offer screen: the task and goods ids and an auto-open flag come in
 * through the Intent, and onCreate binds the views and fires three independent requests (task
 * info, the post list, and the logged-in user's favorite and post state). Their responses fill the
 * shared fields mPostGoods, postRecord and postExtras, which the click handlers read and which
 * stay null until the matching response arrives. socketPostExt applies pushed post events to those
 * same fields, updating the user's own price label, the participant count and the finished
 * overlay. Every retry loop reschedules itself through HttpRequest's delay.
 */
package com.eldania.ishop.activity.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.dialog.PostUsrListDialog;
import com.eldania.ishop.dialog.PriceTrendDialog;
import com.eldania.ishop.dialog.PromptDialog;
import com.eldania.ishop.dialog.SeekPriceDialog;
import com.eldania.ishop.dialog.ShareGoodDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.SocketPost;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.GoodsPost;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.PostExtras;
import com.eldania.ishop.parser.PostPerson;
import com.eldania.ishop.parser.PostRecord;
import com.eldania.ishop.parser.SystemBoot;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.PostUsrView;

public class ActivityPostPrice extends AppBaseActivity implements View.OnClickListener {
    private ImageView trendImage;
    private ImageView ivFavorite;
    private ImageView large_circle, closeIcon;
    private SimpleDraweeView goodsImage;
    private TextView tvGoodsName, textTaskNo;
    private TextView tvGoodsPrice, circle_lable;
    private TextView tvTimerTask, shareImage;
    /**
     * When true, the offer dialog opens by itself as soon as the task info loads.
     */
    private boolean openDialog;
    private String postTaskId;
    private String postGoodId;
    /**
     * Null until gettaskinfo succeeds, so the favorite, share, trend, count and offer taps do
     * nothing or show a wait toast before then.
     */
    private GoodsPost mPostGoods;
    private LoadingDialog loadDialog;
    private CountDownTimer mCountTimer;
    private PostUsrListDialog postDialog;
    private ShareGoodDialog shareDialog;
    private SeekPriceDialog priceDialog;
    private PostUsrView usrLayout;
    /**
     * Replaced on each getpostinfo success and also changed in place by socketPostExt when a new
     * poster arrives.
     */
    private PostRecord postRecord;
    /**
     * Stays null when no user is logged in, because initFavorite then sends no request.
     */
    private PostExtras postExtras;
    private FrameLayout finishView;
    /**
     * httpRequest is reassigned on every task-info retry, and listRequest holds the latest
     * post-list request so reqPostList can destroy it before starting another.
     */
    private HttpRequest httpRequest, listRequest, favoRequest;

    /**
     * Same as the four-argument form with the offer dialog not opened automatically.
     */
    public static void open(Activity caller, String taskid, String goodid) {
        open(caller, taskid, goodid, false);
    }

    /**
     * The three extra keys must match the ones onCreate reads back.
     */
    public static void open(Activity caller, String taskid, String goodid, boolean openPrice) {
        Intent intent = new Intent(caller, ActivityPostPrice.class);
        intent.putExtra("taskid", taskid);
        intent.putExtra("goodid", goodid);
        intent.putExtra("openPrice", openPrice);
        caller.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras() is used without a null check, so callers must start this screen through open
        // or supply the same extras.
        postTaskId = getIntent().getExtras().getString("taskid");
        postGoodId = getIntent().getExtras().getString("goodid");
        openDialog = getIntent().getExtras().getBoolean("openPrice", false);
        setContentView(R.layout.activity_postprice);
        usrLayout = (PostUsrView) findViewById(R.id.usrLayout);
        StatusBarCompat.translucentStatusBar(this, true);
        StatusBarCompat.fitSystemWithMargin(this, usrLayout);
        closeIcon = (ImageView) findViewById(R.id.closeIcon);
        goodsImage = (SimpleDraweeView) findViewById(R.id.goodsImage);
        tvGoodsName = (TextView) findViewById(R.id.tvGoodsName);
        tvGoodsPrice = (TextView) findViewById(R.id.tvGoodsPrice);
        tvTimerTask = (TextView) findViewById(R.id.tvTimerTask);
        trendImage = (ImageView) findViewById(R.id.trendImage);
        ivFavorite = (ImageView) findViewById(R.id.ivFavorite);
        shareImage = (TextView) findViewById(R.id.shareImage);
        finishView = (FrameLayout) findViewById(R.id.finishView);
        textTaskNo = (TextView) findViewById(R.id.textTaskNo);
        large_circle = (ImageView) findViewById(R.id.large_circle);
        circle_lable = (TextView) findViewById(R.id.circle_lable);
        large_circle = (ImageView) findViewById(R.id.large_circle);
        loadDialog = new LoadingDialog(this);
        postDialog = new PostUsrListDialog(this);
        priceDialog = new SeekPriceDialog(this);
        usrLayout.setCountListener(this);
        closeIcon.setOnClickListener(this);
        ivFavorite.setOnClickListener(this);
        shareImage.setOnClickListener(this);
        large_circle.setOnClickListener(this);
        trendImage.setOnClickListener(this);
        tvTimerTask.setOnClickListener(this);
        // The three requests run in parallel and may finish in any order, which is why each
        // handler checks the other fields for null.
        initTaskData(0);
        initFavorite(0);
        reqPostList(postTaskId, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // At first launch onCreate and onResume both call this, but reqPostList destroys the
        // earlier listRequest before issuing the new one.
        reqPostList(postTaskId, 0);
    }

    @Override
    public void onDestroy() {
        if (mCountTimer != null) {
            mCountTimer.cancel();
        }
        if (listRequest != null) {
            listRequest.destroy();
        }
        if (favoRequest != null) {
            favoRequest.destroy();
        }
        // Not null-checked because onCreate always assigns it through initTaskData.
        httpRequest.destroy();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.post_count) {
            if (mPostGoods != null) {
                postDialog.setTaskId(mPostGoods.id);
                postDialog.show();
            }
        } else if (id == R.id.closeIcon) {
            finish();
        } else if (id == R.id.large_circle) {
            // The already-posted check comes first, so a user who has posted gets the toast even
            // when the goods data is loaded.
            if (postExtras != null && postExtras.havepost) {
                ToastHelper.show("您已经出过价了");
            } else if (mPostGoods != null) {
                priceDialog.setGoodsTask(mPostGoods);
                priceDialog.show();
            } else {
                ToastHelper.show("正在获取数据请稍后");
            }
        } else if (id == R.id.ivFavorite) {
            if (mPostGoods != null) {
                addFavorite(mPostGoods);
            }
        } else if (id == R.id.shareImage) {
            // Created on the first share tap and reused afterwards.
            if (shareDialog == null) {
                shareDialog = new ShareGoodDialog(this);
            }
            if (mPostGoods != null) {
                shareDialog.setShareInfo(mPostGoods.goodsid, mPostGoods.sharetitle, mPostGoods.shareUrl);
                shareDialog.show();
            }
        } else if (id == R.id.trendImage) {
            if (mPostGoods != null) {
                PriceTrendDialog dialog = new PriceTrendDialog(this, mPostGoods.goodsid);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        } else if (id == R.id.tvTimerTask) {
            // Shows the time remark from the app's boot config; the tap does nothing if that
            // config is not loaded.
            SystemBoot boot = App.getInstance().getSystemBoot();
            if (boot != null) {
                PromptDialog dialog = new PromptDialog(this);
                dialog.setMessage(boot.timeremark);
                dialog.show();
            }
        }
    }

    @Override
    public void socketPostExt(SocketPost data) {
        LoginUser usr = App.getInstance().getLoginUser();
        if (usr != null && postExtras != null) {
            // Only an event from this user for this task updates the label; the cast truncates, so
            // a price of 12.9 shows as "12".
            if (usr.userid.equals(data.userid) && postExtras.taskid.equals(data.taskid)) {
                postExtras.havepost = true;
                postExtras.postPrice = data.price;
                int value = (int) postExtras.postPrice;
                circle_lable.setText(value + "");
            }
        }
        if (postRecord != null && postRecord.taskid.equals(data.taskid)) {
            PostPerson person = new PostPerson(data.userid, data.photo, data.usernick);
            // The count is raised only for a person not already in the layout, so a repeat post
            // from the same user keeps the count but still plays the animation.
            if (!usrLayout.contains(person)) {
                postRecord.postuser++;
            }
            usrLayout.showPartAnim(person);
            usrLayout.setPostCount(postRecord.postuser, postRecord.needuser);
            // The overlay appears once posters reach the needed number, for example 5 of 5, and is
            // hidden below it.
            finishView.setVisibility(postRecord.postuser >= postRecord.needuser ? View.VISIBLE : View.GONE);
        }
    }

    public void initTaskData(int delay) {
        BeanCallback<GoodsPost> callback = new BeanCallback<GoodsPost>() {

            @Override
            public GoodsPost create() {
                return new GoodsPost();
            }

            @Override
            public void onFailure(@Nullable GoodsPost data) {
                // Response code 0 retries after 666 ms with no limit; any other code only shows
                // the server message.
                if (data.getResponse() == 0) {
                    initTaskData(666);
                } else {
                    ToastHelper.show(data.getMessage());
                }
            }

            @Override
            public void onSuccess(GoodsPost data) {
                mPostGoods = data;
                // Opens the offer dialog with the fresh goods data when the screen was started
                // with openPrice set.
                if (openDialog) {
                    priceDialog.setGoodsTask(mPostGoods);
                    priceDialog.show();
                }
                ImageHelper.initImageUri(goodsImage, mPostGoods.listimage, 1080, 1920);
                tvGoodsName.setText("宝   贝: " + mPostGoods.title);
                // 商品成交价
                String text = "全网参考价:" + mPostGoods.marketprice + "元";
                // length marks the end of the market-price part so the colour span starts there;
                // with marketprice 99 the first part has 9 characters, and the span covers index 9
                // to the end, the average-price part including its leading space.
                int length = text.length();
                text = text + " 平均成交价:" + mPostGoods.avgdealprice + "元";
                SpannableString spannableString = new SpannableString(text);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xFFF3D322);
                // 17 is the value of Spanned.SPAN_INCLUSIVE_EXCLUSIVE.
                spannableString.setSpan(colorSpan, length, spannableString.length(), 17);
                tvGoodsPrice.setText(spannableString);
            }
        };
        httpRequest = HttpRequest.newInstance().add("taskid", postTaskId).add("action", "gettaskinfo");
        // Only retries pass a delay; the first call from onCreate sends at once.
        if (delay > 0) {
            httpRequest.setDelayTime(delay);
        }
        httpRequest.getbean(callback);
    }

    public void startTimeCounter(int seconds) {
        // Cancelling first keeps repeated post-list refreshes from leaving several timers writing
        // to the same view.
        if (mCountTimer != null) {
            mCountTimer.cancel();
        }
        // seconds is the time left in seconds, converted to milliseconds, with one tick per
        // second.
        mCountTimer = new CountDownTimer(seconds * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // For 3725 seconds left: hours 1, minutes 2, seconds 5, shown as "1: 02: 05";
                // hours are never zero-padded.
                long totalSeconds = millisUntilFinished / 1000;
                int hours = (int) (totalSeconds / 3600);
                int minite = (int) (totalSeconds % 3600 / 60);
                int second = (int) (totalSeconds % 3600 % 60);
                StringBuilder sb = new StringBuilder();
                sb.append(hours).append(": ");
                if (minite < 10) {
                    sb.append("0");
                }
                sb.append(minite).append(": ");
                if (second < 10) {
                    sb.append("0");
                }
                sb.append(second);
                tvTimerTask.setText(sb.toString());
            }

            @Override
            public void onFinish() {
                // Replaces the clock text with the deadline-reached message when the countdown
                // runs out.
                tvTimerTask.setText("已经到了截止时间");
            }
        };
        mCountTimer.start();
    }

    public void reqPostList(final String taskid, int delayed) {
        if (listRequest != null) {
            listRequest.destroy();
        }
        BeanCallback<PostRecord> callback = new BeanCallback<PostRecord>() {

            @Override
            public PostRecord create() {
                return new PostRecord(taskid);
            }

            @Override
            public void onFailure(@Nullable PostRecord data) {
                // Every failure retries after 200 ms with no cap, each retry going through the
                // destroy-and-replace step above.
                reqPostList(taskid, 200);
            }

            @Override
            public void onSuccess(PostRecord data) {
                postRecord = data;
                // endtime is taken as seconds remaining, so each refresh restarts the countdown
                // from the server's value.
                startTimeCounter(data.endtime);
                // The layout's user list and count are both reset from the server record,
                // replacing any increments made by socketPostExt.
                usrLayout.setArrayList(postRecord.users);
                usrLayout.setPostCount(postRecord.postuser, postRecord.needuser);
                finishView.setVisibility(postRecord.postuser >= postRecord.needuser ? View.VISIBLE : View.GONE);
            }
        };
        HttpRequest request = HttpRequest.newInstance().add("taskid", taskid).add("action", "getpostinfo");
        if (delayed > 0) {
            request.setDelayTime(delayed);
        }
        listRequest = request.getbean(callback, -1);
    }

    /**
     * Sends nothing when no user is logged in, leaving postExtras null and the offer label at its
     * layout default.
     */
    public void initFavorite(int delay) {
        LoginUser usr = App.getInstance().getLoginUser();
        if (usr != null) {
            BeanCallback<PostExtras> callback = new BeanCallback<PostExtras>() {

                @Override
                public PostExtras create() {
                    return new PostExtras(postGoodId, postTaskId);
                }

                @Override
                public void onFailure(@Nullable PostExtras data) {
                    // Only response code 0 retries, after 666 ms; other failures leave the
                    // favorite icon and offer label unchanged.
                    if (data.getResponse() == 0) {
                        initFavorite(666);
                    }
                }

                @Override
                public void onSuccess(PostExtras data) {
                    ivFavorite.setSelected(data.favorite);
                    postExtras = data;
                    // A user who has already posted sees their own price truncated to an integer,
                    // otherwise the counter-offer prompt.
                    if ((postExtras.havepost)) {
                        int value = (int) postExtras.postPrice;
                        circle_lable.setText(value + "");
                    } else {
                        circle_lable.setText("还价");
                    }
                }
            };
            favoRequest = HttpRequest.newInstance().add("userid", usr.userid).add("goodsid", postGoodId)
                    .add("taskid", postTaskId).add("action", "getgoodsisfavandpost");
            if (delay > 0) {
                favoRequest.setDelayTime(delay);
            }
            favoRequest.getbean(callback);
        }
    }

    /**
     * The loading dialog is shown here and dismissed in both callbacks, so it stays up for the
     * 1000 ms delay plus the request.
     */
    public void addFavorite(final GoodsPost post) {
        loadDialog.show();
        App.getInstance().getLoginUser();
        BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {

            @Override
            public IndexParser create() {
                return new IndexParser();
            }

            @Override
            public void onFailure(@Nullable IndexParser data) {
                ToastHelper.show(data.getMessage());
                loadDialog.dismiss();
            }

            @Override
            public void onSuccess(IndexParser data) {
                loadDialog.dismiss();
                ToastHelper.show(data.getMessage());
                if (postExtras != null) {
                    // On success the local flag is flipped rather than re-fetched; when postExtras
                    // is null the icon does not change.
                    postExtras.favorite = !postExtras.favorite;
                    ivFavorite.setSelected(postExtras.favorite);
                }
            }
        };
        // This request is not kept in a field, so onDestroy does not destroy it.
        HttpRequest.newInstance().setDelayTime(1000L).add("goodsid", post.goodsid).add("action", "addtofavorite")
                .getbean(callback);
    }
}
