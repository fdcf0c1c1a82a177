/*
 * Shows the signed-in user's super VIP center. onCreate binds the views, sends every tap to
 * onClick and requests the "vipcenter" action. Its success callback passes the bean to
 * refreshContent, which fills the texts, progress bar, welfare images and ad banner, and stores
 * the bean in vipCenter. The help, invite and exchange buttons do nothing until vipCenter is set.
 * switchBalance sends "vipgetcash" behind a loading dialog and zeroes the cached balance on
 * success; onDestroy destroys both outstanding requests.
 */
package com.eldania.ishop.activity.vip;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.ActivityWebView;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.activity.score.ActivityFeedback;
import com.eldania.ishop.activity.score.ActivityUserSign;
import com.eldania.ishop.activity.score.ActivityWeekJoy;
import com.eldania.ishop.activity.score.UsrRecommend;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.VipCenter;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.TurnControler;
import com.eldania.ishop.widget.VipCenterBar;

import java.util.List;

public class ActivityVipCenter extends AppBaseActivity implements View.OnClickListener {

    private VipCenterBar vipCenterBar;

    private TextView tvTelephone;
    private TextView tvInviteCode;
    private TextView tvVipTarget;
    private TextView tvVipCodeNo;
    private TextView tvReturnAll;
    private TextView tvReturnPot;
    private TurnControler turnControler;

    private ImageView returnImage;
    private TextView tvVipHelper;
    private Button inviteBttn;
    private Button switchButton;

    private SimpleDraweeView vipSpecial1;
    private SimpleDraweeView vipSpecial2;
    private SimpleDraweeView vipSpecial3;
    private SimpleDraweeView vipSpecial4;

    private HttpRequest httpRequest;
    /**
     * Before switchBalance stores a new exchange request here, it destroys the one already held.
     */
    private HttpRequest cashRequest;
    /**
     * Holds the latest vipcenter payload. It stays null until the first successful response, so
     * every handler that reads it checks for null first.
     */
    private VipCenter vipCenter;
    /**
     * Created on the first exchange and then reused by later exchanges.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vipcenter);

        //沉浸式状态栏
        StatusBarCompat.translucentStatusBar(this, true);

        //margin top status height
        View headerBar = findViewById(R.id.headerBar);
        StatusBarCompat.fitSystemWithMargin(this, headerBar);

        vipCenterBar = (VipCenterBar) findViewById(R.id.vipCenterBar);
        tvTelephone = (TextView) findViewById(R.id.tvTelephone);
        tvInviteCode = (TextView) findViewById(R.id.tvInviteCode);
        tvVipTarget = (TextView) findViewById(R.id.tvVipTarget);
        tvVipCodeNo = (TextView) findViewById(R.id.tvVipCodeNo);
        tvReturnAll = (TextView) findViewById(R.id.tvReturnAll);
        tvReturnPot = (TextView) findViewById(R.id.tvReturnPot);
        turnControler = (TurnControler) findViewById(R.id.turnControler);

        returnImage = (ImageView) findViewById(R.id.returnImage);
        tvVipHelper = (TextView) findViewById(R.id.tvVipHelper);
        inviteBttn = (Button) findViewById(R.id.inviteBttn);
        switchButton = (Button) findViewById(R.id.switchButton);

        vipSpecial1 = (SimpleDraweeView) findViewById(R.id.vipSpecial1);
        vipSpecial2 = (SimpleDraweeView) findViewById(R.id.vipSpecial2);
        vipSpecial3 = (SimpleDraweeView) findViewById(R.id.vipSpecial3);
        vipSpecial4 = (SimpleDraweeView) findViewById(R.id.vipSpecial4);

        // All clickable views share this activity as their listener, and onClick tells them apart
        // by view id.
        tvVipHelper.setOnClickListener(this);
        returnImage.setOnClickListener(this);
        inviteBttn.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        vipSpecial1.setOnClickListener(this);
        vipSpecial2.setOnClickListener(this);
        vipSpecial3.setOnClickListener(this);
        vipSpecial4.setOnClickListener(this);

        // The request is sent last, so every view field is already assigned when refreshContent
        // runs in the callback.
        reqVipCenter();
    }

    @Override
    protected void onDestroy() {
        // The page request is stored in httpRequest and the vipgetcash request from
        // switchBalance in cashRequest; both are destroyed here.
        if (httpRequest != null)
            httpRequest.destroy();
        if (cashRequest != null)
            cashRequest.destroy();
        super.onDestroy();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.returnImage:
                finish();
                break;
            case R.id.tvVipHelper: //特权手册
                // Before the page data arrives, vipCenter is null and the tap is ignored.
                if (vipCenter != null) {
                    ActivityWebView.open(this, "特权手册", vipCenter.helpurl);
                }
                break;
            case R.id.inviteBttn: //邀请好友
                if (vipCenter != null)
                    ActivityWebView.open(this, "", vipCenter.inviteurl);
                break;
            case R.id.switchButton: //兑换余额
                if (vipCenter != null) {
                    switchBalance();
                }
                break;
            // The four welfare tiles open fixed screens that need none of the loaded data, so they
            // respond even before the request returns.
            case R.id.vipSpecial1:
                Intent intent = new Intent(this, ActivityUserSign.class);
                startActivity(intent);
                break;
            case R.id.vipSpecial2:
                intent = new Intent(this, ActivityWeekJoy.class);
                startActivity(intent);
                break;
            case R.id.vipSpecial3:
                intent = new Intent(this, UsrRecommend.class);
                startActivity(intent);
                break;
            case R.id.vipSpecial4:
                intent = new Intent(this, ActivityFeedback.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * 获取超级VIP首页
     */
    public void reqVipCenter() {
        // create supplies the empty bean that the request fills in. Only onSuccess changes the
        // screen, by passing the bean to refreshContent.
        BeanCallback<VipCenter> callback = new BeanCallback<VipCenter>() {
            @Override
            public VipCenter create() {
                return new VipCenter();
            }

            @Override
            public void onFailure(@Nullable final VipCenter data) {
                ToastHelper.show(data.getMessage());
            }

            @Override
            public void onSuccess(final VipCenter data) {
                refreshContent(data);
            }
        };
        // The handle is kept so that onDestroy can destroy the request if the screen closes first.
        httpRequest = HttpRequest.newInstance().add("action", "vipcenter")
                .getbean(callback);
    }

    /**
     * Feeds ad titles to the TurnControler banner. getItem and getItemId return fixed values, so
     * the items reach the banner only through getCount and getView.
     */
    private class BannerAdapter extends BaseAdapter {
        private List<VipCenter.Ad> datalist;

        public BannerAdapter(List<VipCenter.Ad> list) {
            datalist = list;
        }

        @Override
        public int getCount() {
            return datalist.size();
        }

        @Override
        public Object getItem(final int position) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View v, final ViewGroup parent) {
            // A recycled view is reused as it is. Its click listener is replaced on every bind, so
            // a tap opens the ad at the current position, not at the position the view first
            // showed.
            if (v == null) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_vipcenter_ad, parent, false);
            }
            final VipCenter.Ad ad = datalist.get(position);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    openWebActivity(ad.url);
                }
            });

            // The cast assumes the root of item_vipcenter_ad is a TextView.
            TextView lable = (TextView) v;
            lable.setText(ad.title);

            return v;
        }
    }

    /**
     * 刷新UI界面
     *
     * @param data 超级VIP中心数据
     */
    public void refreshContent(final VipCenter data) {
        // The bean is stored before the views are filled, which enables the help, invite and
        // exchange buttons from here on.
        vipCenter = data;
        VipCenter.User user = data.user;
        // This string is shown on tvInviteCode further down. After that, the same variable is
        // reused for the progress bar label.
        String text = "我的邀请码：" + data.user.vipcode +
                " 超级VIP将于" +
                CommonUtil.timestamp2date(data.user.vipendtime, "yyyy-MM-dd") +
                "到期";

        // When saved money equals the needed price, this first branch is chosen, so the "still
        // short" wording appears rather than the "saved" one.
        if (user.savedmoney <= user.vipneedprice) {
            String content = "还差￥" + CommonUtil.getIntString(user.vipneedprice - user.savedmoney) + "达成";
            int len = content.length();
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(content);
            //设置颜色
            ForegroundColorSpan foregroundColorSpan;
            foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#f0c365"));
            // The span skips the two leading characters and the two trailing ones. For a gap of 30
            // the content is "还差￥30达成", length 7, so the span runs from index 2 to 5 and colors
            // only "￥30".
            stringBuilder.setSpan(foregroundColorSpan, 2, len - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvVipTarget.setText(stringBuilder);
        } else {
            String content = "为您节省" + CommonUtil.getIntString(user.savedmoney - user.vipneedprice) + "元";
            int len = content.length();
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(content);
            //设置颜色
            ForegroundColorSpan foregroundColorSpan;
            foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#f0c365"));
            // The span skips the four-character prefix and the one-character suffix. For
            // "为您节省25元", length 7, it runs from index 4 to 6 and colors only "25".
            stringBuilder.setSpan(foregroundColorSpan, 4, len - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvVipTarget.setText(stringBuilder);
        }

        tvTelephone.setText(user.tel);

        tvInviteCode.setText(text);

        tvVipCodeNo.setText("NO. " + user.vipno);

        // Both cash fields are shown as the raw strings from the server. A successful exchange
        // later rewrites tvReturnPot as "0元".
        tvReturnAll.setText(user.allcash);
        tvReturnPot.setText(user.mycash);

        // 进度条
        float progress = user.vipneedprice > 0 ? (user.savedmoney / user.vipneedprice) : 0;
        progress = Math.min(1, progress);
        text = "已省" + user.savedmoney + "元";
        vipCenterBar.showProgress(text, progress);

        // 福利专区
        ImageHelper.initImageUri(vipSpecial1, data.attendUrl, 540, 200);
        ImageHelper.initImageUri(vipSpecial2, data.weekprizeUrl, 540, 200);
        ImageHelper.initImageUri(vipSpecial3, data.recommonUrl, 540, 200);
        ImageHelper.initImageUri(vipSpecial4, data.feedbackUrl, 540, 200);

        // ad
        BannerAdapter adapter = new BannerAdapter(data.adList);
        turnControler.setAdapter(adapter);
    }

    /**
     * Opens the URL with an empty title. The banner items use this when tapped.
     */
    public void openWebActivity(final String url) {
        ActivityWebView.open(this, "", url);
    }

    /**
     * 兑换余额
     */
    public void switchBalance() {
        // The exchange request is sent only when the cached balance parses to a value that is not
        // negative. A balance of exactly zero still sends it.
        if (Float.parseFloat(vipCenter.user.mycash) < 0)
            ToastHelper.show("余额不足");
        else {
            // The dialog is created lazily and shown before the request starts. Both callbacks
            // dismiss it.
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
            }
            loadingDialog.show();
            BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
                @Override
                public IndexParser create() {
                    return new IndexParser();
                }

                @Override
                public void onFailure(@Nullable final IndexParser data) {
                    ToastHelper.show(data.getMessage());
                    loadingDialog.dismiss();
                }

                @Override
                public void onSuccess(final IndexParser data) {
                    // On success only the cached balance and its label are set to zero. The rest
                    // of the center data is not fetched again.
                    vipCenter.user.mycash = "0";
                    tvReturnPot.setText(vipCenter.user.mycash + "元");
                    ToastHelper.show(data.getMessage());
                    loadingDialog.dismiss();
                }
            };
            // Destroying the earlier exchange request first means only one vipgetcash request is
            // held at a time.
            if (cashRequest != null)
                cashRequest.destroy();
            cashRequest = HttpRequest.newInstance().add("action", "vipgetcash")
                    .getbean(callback);
        }
    }
}
