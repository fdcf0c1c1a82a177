/*
 * Shows the weekly number lottery. onCreate styles the two labels, binds the views and calls
 * reqWeekData, which sends a "weekprize" request and keeps it in myRequest. On success,
 * requestSuccess starts a countdown to the next draw and shows the period, the four winning
 * digits, a scrolling list of lucky users, the user's stake count and the stake records. When the
 * countdown ends it calls reqWeekData again, so the screen refreshes itself each round. onDestroy
 * destroys the latest request and cancels the current timer.
 */
package com.eldania.ishop.activity.score;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.ActivityWebView;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.adapter.WeekPrizeAdapter;
import com.eldania.ishop.dialog.WeekEarlyDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.SystemBoot;
import com.eldania.ishop.parser.WeekHappy;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.CalendarView;
import com.eldania.ishop.widget.TurnControler;

import java.util.List;

public class ActivityWeekJoy extends AppBaseActivity implements View.OnClickListener {

    private TextView textWeekNo;
    private TextView noNumber1, noNumber2, noNumber3, noNumber4;
    private TextView textStakes;
    private TextView textLookup;
    private TurnControler mControler;
    private ImageView ivQuestion;
    private RecyclerView recordList;  //本期所有获奖用户数据组件

    private WeekEarlyDialog earlyDialog;
    private ImageView backImage;

    private CalendarView calendar1, calendar2, calendar3;
    /**
     * Holds the most recently started timer; each successful load replaces it, and only this one
     * is cancelled in onDestroy.
     */
    private CountDownTimer countTimer;
    /**
     * Replaced on every reqWeekData call; onDestroy uses it without a null check, so it must
     * already be set by the request issued in onCreate.
     */
    private HttpRequest myRequest;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weekjoy);
        StatusBarCompat.translucentStatusBar(this, true);

        //适配标题栏
        View headerBar = findViewById(R.id.headerBar);
        StatusBarCompat.fitSystemWithMargin(this, headerBar);
        //说明文字前三个字标粗
        TextView lable1 = (TextView) findViewById(R.id.textLable1);
        // getSpnanable colours the whole text #333333, and the bold span is then laid over
        // characters 0 to 3, so the label text needs at least three characters.
        SpannableString spannable = CommonUtil.getSpnanable(lable1.getText().toString(), "#333333");
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        lable1.setText(spannable);

        TextView lable2 = (TextView) findViewById(R.id.textLable2);
        spannable = CommonUtil.getSpnanable(lable2.getText().toString(), "#333333");
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        lable2.setText(spannable);
        backImage = (ImageView) findViewById(R.id.backImage);
        ivQuestion = (ImageView) findViewById(R.id.ivQuestion);

        //本期中奖号码显示
        textWeekNo = (TextView) findViewById(R.id.textWeekNo);
        noNumber1 = (TextView) findViewById(R.id.noNumber1);
        noNumber2 = (TextView) findViewById(R.id.noNumber2);
        noNumber3 = (TextView) findViewById(R.id.noNumber3);
        noNumber4 = (TextView) findViewById(R.id.noNumber4);

        //幸运用户滚动显示
        mControler = (TurnControler) findViewById(R.id.mControler);

        //本期我的投注数
        textStakes = (TextView) findViewById(R.id.textStakes);

        //倒计时显示
        calendar1 = (CalendarView) findViewById(R.id.calendar1);
        calendar2 = (CalendarView) findViewById(R.id.calendar2);
        calendar3 = (CalendarView) findViewById(R.id.calendar3);

        //查看按钮及获奖记录列表
        textLookup = (TextView) findViewById(R.id.textLookup);
        recordList = (RecyclerView) findViewById(R.id.recordList);
        recordList.setLayoutManager(new LinearLayoutManager(this));

        textLookup.setOnClickListener(this);
        backImage.setOnClickListener(this);
        ivQuestion.setOnClickListener(this);
        // Created once here and reused on every textLookup tap.
        earlyDialog = new WeekEarlyDialog(this);
        reqWeekData();    //请求网络数据
    }

    @Override
    public void onDestroy() {
        myRequest.destroy();    //销毁请求对象
        if (countTimer != null) {
            countTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backImage:
                finish();
                break;
            case R.id.textLookup:
                earlyDialog.show();
                break;
            case R.id.ivQuestion:
                SystemBoot systemBoot = App.getInstance().getSystemBoot();
                if (systemBoot != null) {
                    ActivityWebView.open(this, "周周乐说明", systemBoot.weekprice);
                }
                break;
        }
    }

    public void reqWeekData() {
        BeanCallback<WeekHappy> callback = new BeanCallback<WeekHappy>() {
            @Override
            public WeekHappy create() {
                return new WeekHappy();
            }

            @Override
            public void onFailure(@Nullable WeekHappy data) {
                ToastHelper.show(data.getMessage());
            }

            @Override
            public void onSuccess(WeekHappy data) {
                requestSuccess(data);
            }
        };

        // Each call stores its new request, so onDestroy destroys only the latest one.
        myRequest = HttpRequest.newInstance()
                .add("action", "weekprize")
                .getbean(callback);
    }

    public void requestSuccess(WeekHappy data) {
        // nexttime is taken as seconds until the next draw and converted to milliseconds; the
        // timer ticks once per second.
        countTimer = new CountDownTimer(data.nexttime * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into hours, minutes and seconds for the three digit
                // views. For 3,725,000 ms, time is 3725 and second is 5; 62 minutes mod 60 gives
                // minute 2, and hour is 1. Hours are not wrapped, so they can exceed 24.
                long time = millisUntilFinished / 1000;
                int second = (int) (time % 60);
                calendar3.setNewNumber(second);
                time /= 60;
                int minute = (int) (time % 60);
                calendar2.setNewNumber(minute);
                time /= 60;
                int hour = (int) (time);
                calendar1.setNewNumber(hour);
            }

            @Override
            public void onFinish() {
                // Refetches when the countdown ends; the new response starts the next countdown.
                reqWeekData();
            }
        }.start();

        String text1 = "本期开奖结果" + data.weekno + "期";
        textWeekNo.setText(text1);
        // Each digit view takes one character, so number must have at least four characters.
        noNumber1.setText(data.number.substring(0, 1));
        noNumber2.setText(data.number.substring(1, 2));
        noNumber3.setText(data.number.substring(2, 3));
        noNumber4.setText(data.number.substring(3, 4));

        textLookup.setVisibility(View.VISIBLE);
        BannerAdapter adapter = new BannerAdapter(data.banners);
        mControler.setAdapter(adapter);

        SpannableString s1 = CommonUtil.getSpnanable("本期我共有", "#666666");
        // Spaces pad the highlighted count. The count is the size of records, the same list the
        // stake list below shows.
        SpannableString s2 = CommonUtil.getSpnanable("  " + data.records.size() + "  ", "#ffc600");
        SpannableString s3 = CommonUtil.getSpnanable("注疯狂周周乐", "#666666");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(s1).append(s2).append(s3);
        textStakes.setText(builder);

        // The same records list drives both the count above and this list.
        WeekPrizeAdapter prizeAdapter = new WeekPrizeAdapter(data.records);
        recordList.setAdapter(prizeAdapter);

    }


    //滚动显示的信息
    static class BannerAdapter extends BaseAdapter {
        /**
         * Holds WeekLucky entries, each shown as a nickname and a score; getItem returns null and
         * getItemId returns 0, so rows are told apart only by position.
         */
        private List<WeekHappy.WeekLucky> datalist;

        public BannerAdapter(List<WeekHappy.WeekLucky> dataList) {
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
                // A row is inflated only when none is recycled.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_week_lucky, parent, false);
            }
            TextView textLable = (TextView) convertView.findViewById(R.id.textLable);
            TextView textScore = (TextView) convertView.findViewById(R.id.textScore);
            WeekHappy.WeekLucky data = datalist.get(position);
            textLable.setText(data.nickname);
            textScore.setText("获得"+data.scoreget+"蜂蜜");
            return convertView;
        }
    }
}
