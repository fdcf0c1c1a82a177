/*
 * Shows a weekly draw screen. onCreate binds the views, bolds two labels and calls reqWeekData,
 * which posts the "weekprize" action with the logged-in user's id and session code. On success,
 * requestSuccess fills the four drawn digits, the banner, the stake count and the record list. It
 * also starts a countdown of data.nexttime seconds whose onFinish calls reqWeekData again, so the
 * screen reloads itself when each period ends. The request handle and the timer are kept in fields
 * so onDestroy can release them.
 */
package com.eldania.ishop.activity;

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
import com.eldania.ishop.adapter.WeekAdapter;
import com.eldania.ishop.dialog.WeekEarlyDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.SystemBoot;
import com.eldania.ishop.parser.WeekHappy;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.CalendarView;
import com.eldania.ishop.widget.TurnControler;

import java.util.List;

public class ActivityWeekJoy extends AppBaseActivity implements View.OnClickListener {

    private ImageView backImage, ivQuestion;
    private TextView textWeekNo, noNumber1, noNumber2, noNumber3, noNumber4, textStakes, textLookup;
    private TurnControler mControler;
    private RecyclerView recordList;

    private HttpRequest myRequest;
    /**
     * Null until the first successful response, which is why onDestroy checks it before
     * cancelling.
     */
    private CountDownTimer countTimer;

    /**
     * Filled by the countdown: calendar1 shows whole hours, calendar2 minutes and calendar3
     * seconds.
     */
    private CalendarView calendar1, calendar2, calendar3;

    private WeekEarlyDialog earlyDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_weekjoy);
        StatusBarCompat.translucentStatusBar(this, true);

        View headerBar = findViewById(R.id.headerBar);
        StatusBarCompat.fitSystemWithMargin(this, headerBar);

        TextView lable1 = findViewById(R.id.textLable1);
        SpannableString spannable = CommonUtil.getSpnanable(lable1.getText().toString(), "#333333");
        // Bolds the first three characters of the layout-supplied text; setSpan throws
        // IndexOutOfBoundsException if that text is shorter than three characters.
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        lable1.setText(spannable);

        TextView lable2 = findViewById(R.id.textLable2);
        spannable = CommonUtil.getSpnanable(lable2.getText().toString(), "#333333");
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        lable2.setText(spannable);


        backImage = findViewById(R.id.backImage);
        ivQuestion = findViewById(R.id.ivQuestion);
        textWeekNo = findViewById(R.id.textWeekNo);

        noNumber1 = findViewById(R.id.noNumber1);
        noNumber2 = findViewById(R.id.noNumber2);
        noNumber3 = findViewById(R.id.noNumber3);
        noNumber4 = findViewById(R.id.noNumber4);

        mControler = findViewById(R.id.mControler);

        textStakes = findViewById(R.id.textStakes);
        calendar1 = findViewById(R.id.calendar1);
        calendar2 = findViewById(R.id.calendar2);
        calendar3 = findViewById(R.id.calendar3);

        textLookup = findViewById(R.id.textLookup);

        recordList = findViewById(R.id.recordList);
        // Without a layout manager the RecyclerView lays out no rows once the adapter is set in
        // requestSuccess.
        recordList.setLayoutManager(new LinearLayoutManager(this));

        textLookup.setOnClickListener(this);

        backImage.setOnClickListener(this);
        ivQuestion.setOnClickListener(this);

        // Built once and reused by every textLookup click.
        earlyDialog = new WeekEarlyDialog(this);

        // Until this response arrives, the views keep their layout defaults and textLookup stays
        // as the layout declares it.
        reqWeekData();
    }

    @Override
    public void onDestroy() {
        // Releases the most recent request, then stops the countdown so onFinish cannot trigger
        // reqWeekData after the activity is gone.
        myRequest.destroy();
        if (countTimer != null) {
            countTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backImage:
                this.finish();
                break;
            case R.id.textLookup:
                earlyDialog.show();
                break;
            case R.id.ivQuestion:
                // The explanation page URL comes from the boot config's weekprice field; if the
                // config is not loaded yet, the tap does nothing.
                SystemBoot boot = App.getInstance().getSystemBoot();
                if (boot != null) {
                    ActivityWebView.open(this, "周周乐说明", boot.weekprice);
                }
                break;
        }
    }

    /**
     * Expects a logged-in user, because usr.userid is read without a null check. The failure
     * callback shows the server message, and success hands the parsed WeekHappy to requestSuccess.
     */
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

        LoginUser usr = App.getInstance().getLoginUser();
        // Kept in myRequest so onDestroy can reach it; each call replaces the previous reference.
        myRequest = HttpRequest.newInstance()
                .postParams("userid", usr.userid)
                .postParams("sessioncode", usr.sessioncode)
                .postParams("action", "weekprize")
                .getbean(callback);
    }

    public void requestSuccess(WeekHappy data) {

        // nexttime is in seconds; multiplying by 1000L does the math in long milliseconds, and the
        // timer ticks once per second.
        countTimer = new CountDownTimer(data.nexttime * 1000L, 1000L) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Example: millisUntilFinished 3725000 gives time 3725, seconds 3725 % 60 = 5,
                // then time 62, minutes 62 % 60 = 2, hours 62 / 60 = 1, so the display is 1:02:05.
                // Hours are not wrapped at 24.
                long second, time = millisUntilFinished / 1000;

                second = time % 60;
                calendar3.setNewNumber((int) second);

                time /= 60;
                second = time % 60;
                calendar2.setNewNumber((int) second);

                second = time / 60;
                calendar1.setNewNumber((int) second);
            }

            @Override
            public void onFinish() {
                // A finished countdown fetches the next period; requestSuccess then starts a fresh
                // timer.
                reqWeekData();
            }
        }.start();

        textWeekNo.setText("本期开奖结果" + data.weekno + "期");
        // data.number must have at least four characters, one per digit view, or substring throws
        // StringIndexOutOfBoundsException.
        noNumber1.setText(data.number.substring(0, 1));
        noNumber2.setText(data.number.substring(1, 2));
        noNumber3.setText(data.number.substring(2, 3));
        noNumber4.setText(data.number.substring(3, 4));

        // Shown only after data arrives, so the early-results dialog cannot be opened before the
        // first response.
        textLookup.setVisibility(View.VISIBLE);

        // A new adapter is built from data.banners on every response.
        mControler.setAdapter(new BannerAdapter(data.banners));

        SpannableString s1 = CommonUtil.getSpnanable("本期我共有", "#666666");
        // Pads the record count with two spaces on each side and colours it between two grey
        // pieces; for example, 3 records becomes "  3  ".
        SpannableString s2 = CommonUtil.getSpnanable("  " + data.records.size() + "  ", "#ffc600");
        SpannableString s3 = CommonUtil.getSpnanable("注疯狂周周乐", "#666666");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(s1).append(s2).append(s3);
        textStakes.setText(builder);

        WeekAdapter adapter = new WeekAdapter(data.records);
        recordList.setAdapter(adapter);
    }

    /**
     * Feeds the TurnControler from the banner list. getItem returns null and getItemId returns 0,
     * so only getCount and getView carry data. Being static, it holds no reference to the
     * activity.
     */
    static class BannerAdapter extends BaseAdapter {

        private List<WeekHappy.WeekLucky> datalist;

        public BannerAdapter(List<WeekHappy.WeekLucky> datalist) {
            this.datalist = datalist;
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

            // Reuses a recycled row when one is given; otherwise it inflates with attachToRoot
            // false, because the parent adds the returned view itself.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_week_lucky, parent, false);
            }
            TextView textLable = convertView.findViewById(R.id.textLable);
            TextView textScore = convertView.findViewById(R.id.textScore);

            WeekHappy.WeekLucky data = datalist.get(position);
            textLable.setText(data.nickname);
            textScore.setText("获得" + data.scoreget + "积分");

            return convertView;
        }
    }
}
