/*
 * Runs the daily sign-in lottery screen. onCreate binds the views and calls reqUserSign, whose
 * "myprize" response fills in the background image, the remaining draws, the streak image, up to
 * seven recent prize icons and a scrolling message list. Tapping the wheel, when draws remain and
 * no spin is running, starts the wheel effect, sets lock_prize and calls requestPrize. The
 * "getprize" response gives the wheel a stop angle, or 0 on failure, and five seconds later the
 * screen shows the result and reloads the sign data. lock_prize is cleared only by the wheel's
 * onTurnFinish callback, and onDestroy drops any queued delayed work.
 */
package com.eldania.ishop.activity.score;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.ActivityWebView;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.PrizeResult;
import com.eldania.ishop.parser.SignDetail;
import com.eldania.ishop.parser.SystemBoot;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.SginTurnView;
import com.eldania.ishop.widget.TurnControler;

import java.util.List;

public class ActivityUserSign extends AppBaseActivity implements View.OnClickListener, SginTurnView.OnTurnListener {

    private SimpleDraweeView largeImage;
    private SginTurnView turnImage;
    private SimpleDraweeView[] prizeLogs;
    private View[] lineViews;
    private ImageView backImage;
    private ImageView signCount;        //显示签到侧数的图像
    private TextView signTimes;
    private TurnControler controler;

    private ImageView ivQuestion;
    private ImageView turnLable;        //轮盘上层图标
    /**
     * True from the moment a draw request is sent until the wheel reports onTurnFinish; while it
     * is set, further taps on the wheel do nothing.
     */
    private boolean lock_prize;
    /**
     * Posts the delayed post-draw update; it is created in onCreate and cleared in onDestroy, so a
     * queued update cannot touch the views after the activity is gone.
     */
    private Handler mHandler;
    /**
     * Set from prizetime on each sign load and from prizetimes after each draw; the wheel click
     * refuses to draw when this is zero or below.
     */
    private int prizetimes;             //抽奖次数

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        setContentView(R.layout.activity_usersign);
        StatusBarCompat.translucentStatusBar(this, true);

        largeImage = (SimpleDraweeView) findViewById(R.id.largeImage);
        backImage = (ImageView) findViewById(R.id.backImage);
        signCount = (ImageView) findViewById(R.id.signCount);
        ivQuestion = (ImageView) findViewById(R.id.ivQuestion);
        turnLable = (ImageView) findViewById(R.id.turnLable);
        turnImage = (SginTurnView) findViewById(R.id.turnImage);
        signTimes = (TextView) findViewById(R.id.signTimes);
        controler = (TurnControler) findViewById(R.id.controler);

        // Fixed at seven slots; onSuccess fills at most this many from the records, so longer
        // lists are cut off.
        prizeLogs = new SimpleDraweeView[7];
        prizeLogs[0] = (SimpleDraweeView) findViewById(R.id.prizeLog0);
        prizeLogs[1] = (SimpleDraweeView) findViewById(R.id.prizeLog1);
        prizeLogs[2] = (SimpleDraweeView) findViewById(R.id.prizeLog2);
        prizeLogs[3] = (SimpleDraweeView) findViewById(R.id.prizeLog3);
        prizeLogs[4] = (SimpleDraweeView) findViewById(R.id.prizeLog4);
        prizeLogs[5] = (SimpleDraweeView) findViewById(R.id.prizeLog5);
        prizeLogs[6] = (SimpleDraweeView) findViewById(R.id.prizeLog6);

        // Six connectors for seven slots: connector i is shown only when at least i+2 records
        // exist.
        lineViews = new View[6];
        lineViews[0] = findViewById(R.id.lineView0);
        lineViews[1] = findViewById(R.id.lineView1);
        lineViews[2] = findViewById(R.id.lineView2);
        lineViews[3] = findViewById(R.id.lineView3);
        lineViews[4] = findViewById(R.id.lineView4);
        lineViews[5] = findViewById(R.id.lineView5);

        //适配顶部状态栏
        View headerBar = findViewById(R.id.headerBar);
        StatusBarCompat.fitSystemWithMargin(this, headerBar);
        //添加事件控制
        backImage.setOnClickListener(this);
        turnImage.setOnClickListener(this);
        turnImage.setOnTurnListener(this);
        ivQuestion.setOnClickListener(this);
        // The load runs last, after every view reference and listener is set, because its callback
        // writes straight into these views.
        reqUserSign();
    }

    @Override
    protected void onDestroy() {
        // Drops the five-second post-draw runnable if it is still queued, so it cannot update
        // views or start another request after destroy.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backImage:
                finish();
                break;
            case R.id.turnImage:     //点击抽奖的转盘事件
                if (prizetimes <= 0) {
                    ToastHelper.show("今天没有抽奖机会了");
                } else if (lock_prize == false) {
                    // The wheel effect starts before the request is sent; requestPrize's callback
                    // then hands it a target angle, or 0 on failure.
                    turnImage.startEffect();
                    lock_prize = true;
                    requestPrize();
                }
                break;
            case R.id.ivQuestion:
                SystemBoot systemBoot = App.getInstance().getSystemBoot();
                if (systemBoot != null) {
                    ActivityWebView.open(this, "每日签到规则", systemBoot.dailyhelp);
                }
                break;
        }
    }

    @Override
    public void onTurnFinish() {
        // This is the only place the lock is released, so a wheel that never reports finishing
        // keeps further draws blocked.
        lock_prize = false;
    }

    /**
     * Fetches the "myprize" data and redraws the whole screen from it; it is also called after
     * each draw to refresh the records and counts.
     */
    public void reqUserSign() {
        BeanCallback<SignDetail> callback = new BeanCallback<SignDetail>() {
            @Override
            public SignDetail create() {
                return new SignDetail();
            }

            @Override
            public void onFailure(@Nullable SignDetail data) {
                ToastHelper.show(data.getMessage());
            }

            @Override
            public void onSuccess(SignDetail data) {
                ImageHelper.initImageUri(largeImage, data.bigImage, 720, 1080);
                turnImage.setVisibility(View.VISIBLE);
                turnLable.setVisibility(View.VISIBLE);
                signTimes.setVisibility(View.VISIBLE);

                //签到信息框
                prizetimes = data.prizetime;
                int white = Color.parseColor("#ffffff");
                String text = "剩余抽奖次数：" + prizetimes + "次";
                SpannableString sp = new SpannableString(text);
                int cnt = text.length();
                int tcnt = String.valueOf(prizetimes).length();
                // Colours only the digits white: the span runs from cnt - tcnt - 1 to cnt - 1,
                // which skips the trailing 次. With prizetimes 3 the text has 9 characters and tcnt
                // is 1, so the span covers index 7 to 8, the digit 3.
                sp.setSpan(new ForegroundColorSpan(white), cnt - tcnt - 1, cnt - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                signTimes.setText(sp);
                // The streak image is shown only when prizedays is below 8. The value picks an
                // entry by index from the sign_continue_array resource, so prizedays 3 uses its
                // fourth entry; at 8 or more the view keeps its previous state.
                if (data.prizedays < 8) {
                    TypedArray tarray = getResources().obtainTypedArray(R.array.sign_continue_array);
                    int len = tarray.length();
                    int[] signcount = new int[len];
                    for (int i = 0; i < len; ++i) {
                        signcount[i] = tarray.getResourceId(i, 0);
                    }
                    tarray.recycle();
                    int resId = signcount[data.prizedays];
                    signCount.setVisibility(View.VISIBLE);
                    signCount.setImageResource(resId);
                }
                //打开的最新7条记录
                List<SignDetail.Record> dataList = data.records;
                int cnts = Math.min(dataList.size(), 7);
                for (int i = 0; i < cnts; ++i) {
                    SignDetail.Record bean = dataList.get(i);
                    ImageHelper.initImageUri(prizeLogs[i], bean.prizeimage, 120, 120);
                }
                int datasize = dataList.size();
                // Connector k appears once record k+1 exists, so with 3 records connectors 0 and 1
                // show and the rest are gone.
                lineViews[0].setVisibility(datasize >= 2 ? View.VISIBLE : View.GONE);
                lineViews[1].setVisibility(datasize >= 3 ? View.VISIBLE : View.GONE);
                lineViews[2].setVisibility(datasize >= 4 ? View.VISIBLE : View.GONE);
                lineViews[3].setVisibility(datasize >= 5 ? View.VISIBLE : View.GONE);
                lineViews[4].setVisibility(datasize >= 6 ? View.VISIBLE : View.GONE);
                lineViews[5].setVisibility(datasize >= 7 ? View.VISIBLE : View.GONE);


                // A fresh adapter is set on every load, replacing the previous message list.
                TurnAdapter adapter = new TurnAdapter(data.messages);
                controler.setAdapter(adapter);
            }
        };
        App.getInstance().getLoginUser();
        HttpRequest.newInstance().add("action", "myprize").getbean(callback);
    }

    public void requestPrize() {
        BeanCallback<PrizeResult> callback = new BeanCallback<PrizeResult>() {
            @Override
            public PrizeResult create() {
                return new PrizeResult();
            }

            @Override
            public void onFailure(@Nullable PrizeResult data) {
                ToastHelper.show(data.getMessage());
                // Passing 0 lets the wheel end its spin with no prize angle.
                turnImage.startEffect(0);
            }

            @Override
            public void onSuccess(PrizeResult data) {
                // The wheel gets the server's stop angle at once, while the toast, the new count
                // and the reload wait 5000 ms on mHandler.
                turnImage.startEffect(data.degree);
                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.show(data.msg);

                        prizetimes = data.prizetimes;
                        int white = Color.parseColor("#ffffff");
                        String text = "剩余抽奖次数：" + prizetimes + "次";
                        SpannableString sp = new SpannableString(text);
                        int cnt = text.length();
                        int tcnt = String.valueOf(prizetimes).length();
                        sp.setSpan(new ForegroundColorSpan(white), cnt - tcnt - 1, cnt - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                        signTimes.setText(sp);
                        // Reloads the prize records and messages after the draw; that callback
                        // sets prizetimes and the label again from the sign data.
                        reqUserSign();
                    }
                };
                mHandler.postDelayed(action, 5000);
            }
        };
        HttpRequest.newInstance()
                .add("action", "getprize")
                .getbean(callback);
    }

    /**
     * Feeds the scrolling message strip. getItem returns null and getItemId returns 0 for every
     * position, so only the count and the views carry data.
     */
    static class TurnAdapter extends BaseAdapter {
        private List<SignDetail.Message> datalist;

        public TurnAdapter(List<SignDetail.Message> dataList) {
            this.datalist = dataList;
        }

        @Override
        public int getCount() {
            return datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                // Inflates a row only when no recycled view is given; otherwise the passed view is
                // rebound.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sign_turner, parent, false);
            }
            SimpleDraweeView usrImage = (SimpleDraweeView) convertView.findViewById(R.id.usrImage);
            TextView usrScore = (TextView) convertView.findViewById(R.id.usrScore);
            TextView datetime = (TextView) convertView.findViewById(R.id.datetime);

            SignDetail.Message bean = datalist.get(position);
            ImageHelper.initImageUri(usrImage, bean.photo, 90, 90);

            String message = bean.usernick + " 获得" + bean.remark;
            usrScore.setText(message);

            //时间戳为秒,转为毫秒
            String times = CommonUtil.timestamp2date(bean.addtime * 1000L, "MM-dd");
            datetime.setText(times);
            return convertView;
        }
    }
}
