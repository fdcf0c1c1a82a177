/*
 * Runs the membership purchase screen. onCreate binds the views and requests the "buyvip" config.
 * When it succeeds, the config fills the privilege grid, the banner, the option grid and the
 * bound-account grid, and preselects the first option and first card. The open button posts
 * "buyvipsave" with the chosen option and card. A returned success of 1 shows the server message
 * and then the vip center; any other value opens a WeChat/Alipay choice. Payment results come back
 * through the EventBus handler onPayResult or through PayThread posting to the UI thread, and
 * success on either path leads to ActivityVipCenter. mVipConfig must be loaded before any
 * selection-dependent action runs.
 */
package com.eldania.ishop.activity.vip;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.ActivityWebView;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.activity.user.ActivityUsrLogin;
import com.eldania.ishop.adapter.BaseClickListener;
import com.eldania.ishop.adapter.VipAccountAdapter;
import com.eldania.ishop.adapter.VipBannerAdapter;
import com.eldania.ishop.adapter.VipDetailsAdapter;
import com.eldania.ishop.adapter.VipIntrosAdapter;
import com.eldania.ishop.adapter.VipOptionAdapter;
import com.eldania.ishop.adapter.VipPrivilageAdapter;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.dialog.PayOptionDialog;
import com.eldania.ishop.dialog.PromptDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.BuyVipResult;
import com.eldania.ishop.parser.VipCardNo;
import com.eldania.ishop.parser.VipConfig;
import com.eldania.ishop.parser.VipOption;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.EasyPagerView;
import com.eldania.ishop.widget.PageMarkView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 开通会员
 */
public class ActivityVipOpen extends AppBaseActivity implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    private ImageView ivReturnIcon;
    private EasyPagerView bannerPager;
    private PageMarkView bannerMarker;
    private RecyclerView rlPrivilage;
    /**
     * Null until showPrivilage runs; onGlobalLayout pushes each newly measured grid height into
     * it.
     */
    private VipPrivilageAdapter privAdapter;
    private RecyclerView rlVipOption;
    private RecyclerView rlIntroView;
    private RecyclerView rlAccountNo;
    private ImageView ivNoRefresh;
    private TextView tvNoRefresh;
    private CheckBox ckArgeement;
    private TextView tvArgeement;
    private FrameLayout frOptionView;
    private TextView tvOptionName;
    private TextView tvTotalPrice;
    private TextView tvShowDetail;
    private RecyclerView rlBottomView;
    private TextView tvPayTotal;
    private TextView tvTimeYear;
    private Button btOpenVipNow;
    private VipConfig mVipConfig;               //会员开通配置
    private VipOption mVipOption;               //当前选中的开通选项
    private VipCardNo mVipCardNo;               //当前选中的绑定帐号
    private LoadingDialog loadingDialog;
    private PromptDialog promptDialog;
    private PayOptionDialog paymemtDialog;
    /**
     * Set only when buyvipsave returns a success other than 1; both payment paths read it, and
     * onPayResult compares its prepay id against incoming responses.
     */
    private BuyVipResult buyVipResult;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_open);
        View frHeaderBar = findViewById(R.id.frHeaderBar);
        StatusBarCompat.translucentStatusBar(this, true);//设置状态栏透明
        StatusBarCompat.fitSystemWithMargin(this, frHeaderBar);//自动适配系统窗口

        promptDialog = new PromptDialog(this);
        loadingDialog = new LoadingDialog(this);
        paymemtDialog = new PayOptionDialog(this);
        // Tapping outside or pressing back closes the payment choice without paying; no order
        // state changes.
        paymemtDialog.setCanceledOnTouchOutside(true);
        paymemtDialog.setCancelable(true);

        ivReturnIcon = (ImageView) findViewById(R.id.ivReturnIcon);
        bannerPager = (EasyPagerView) findViewById(R.id.bannerPager);
        bannerMarker = (PageMarkView) findViewById(R.id.bannerMarker);
        rlPrivilage = (RecyclerView) findViewById(R.id.rlPrivilage);
        rlVipOption = (RecyclerView) findViewById(R.id.rlVipOption);
        rlIntroView = (RecyclerView) findViewById(R.id.rlIntroView);
        rlAccountNo = (RecyclerView) findViewById(R.id.rlAccountNo);
        ivNoRefresh = (ImageView) findViewById(R.id.ivNoRefresh);
        tvNoRefresh = (TextView) findViewById(R.id.tvNoRefresh);
        ckArgeement = (CheckBox) findViewById(R.id.ckArgeement);
        tvArgeement = (TextView) findViewById(R.id.tvArgeement);
        frOptionView = (FrameLayout) findViewById(R.id.frOptionView);
        tvOptionName = (TextView) findViewById(R.id.tvOptionName);
        tvTotalPrice = (TextView) findViewById(R.id.tvTotalPrice);
        tvShowDetail = (TextView) findViewById(R.id.tvShowDetail);
        tvPayTotal = (TextView) findViewById(R.id.tvPayTotal);
        tvTimeYear = (TextView) findViewById(R.id.tvTimeYear);
        rlBottomView = (RecyclerView) findViewById(R.id.rlBottomView);
        btOpenVipNow = (Button) findViewById(R.id.btOpenVipNow);
        // showPrivilage may run before rlPrivilage has a height, so every layout pass re-measures
        // it and updates the adapter in onGlobalLayout.
        rlPrivilage.getViewTreeObserver().addOnGlobalLayoutListener(this);
        final int space = getResources().getDimensionPixelSize(R.dimen.item_default_space);
        GridLayoutManager gridManager = new GridLayoutManager(this, 2);
        rlAccountNo.setLayoutManager(gridManager);
        // Two-column spacing: positions 0 and 1 get no top gap and later rows get one; even
        // positions are left cells. With space 16, position 3 gets top 16, left 8, right 16, so
        // outer edges get 16 and the gap between columns is 8+8=16.
        rlAccountNo.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                if (position >= 2) {
                    outRect.top = space;
                } else {
                    outRect.top = 0;
                }
                if (position % 2 == 0) {
                    outRect.left = space;
                    outRect.right = space / 2;
                } else {
                    outRect.left = space / 2;
                    outRect.right = space;
                }
            }
        });
        ivReturnIcon.setOnClickListener(this);
        ivNoRefresh.setOnClickListener(this);
        tvNoRefresh.setOnClickListener(this);
        tvArgeement.setOnClickListener(this);
        tvShowDetail.setOnClickListener(this);
        btOpenVipNow.setOnClickListener(this);
        // A failure only toasts when a parsed body exists; nothing retries, and the screen stays
        // empty until reopened.
        BeanCallback<VipConfig> callback = new BeanCallback<VipConfig>() {

            @Override
            public VipConfig create() {
                return new VipConfig();
            }

            @Override
            public void onFailure(@Nullable VipConfig data) {
                if (data != null) {
                    ToastHelper.show(data.getMessage());
                }
            }

            @Override
            public void onSuccess(VipConfig data) {
                // mVipConfig is assigned first because all four show methods read it;
                // showVipOption also sets mVipOption through showVipIntros(0).
                mVipConfig = data;
                showPrivilage();
                showVipBanner();
                showVipOption();
                showVipCardNo();
            }
        };
        // The handle is kept so onDestroy can cancel the request; it is always set here, which is
        // why onDestroy destroys it without a null check.
        httpRequest = HttpRequest.newInstance().add("action", "buyvip").getbean(callback, 3);
    }

    private HttpRequest httpRequest;
    private HttpRequest openRequest;

    @Override
    protected void onDestroy() {
        rlPrivilage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // cardRequest and openRequest exist only after a refresh or an open click, hence the null
        // checks.
        if (cardRequest != null) {
            cardRequest.destroy();
        }
        if (openRequest != null) {
            openRequest.destroy();
        }
        httpRequest.destroy();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ivReturnIcon) {
            finish();
        } else if (id == R.id.ivNoRefresh) {
            // The refresh icon and its label both trigger the same account-list request.
            reqCardRefresh();
        } else if (id == R.id.tvNoRefresh) {
            reqCardRefresh();
        } else if (id == R.id.tvArgeement) {
            // The agreement link lives in the config, so before it loads this click does nothing.
            if (mVipConfig != null) {
                ActivityWebView.open(this, "超级会员服务协议", mVipConfig.argeement);
            }
        } else if (id == R.id.tvShowDetail) {
            // Toggles the price breakdown: frOptionView and rlBottomView always share one
            // visibility, and tvShowDetail's selected state marks the expanded case.
            int visibility = frOptionView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
            tvShowDetail.setSelected(visibility == View.VISIBLE);
            frOptionView.setVisibility(visibility);
            rlBottomView.setVisibility(visibility);
        } else if (id == R.id.btOpenVipNow) {
            reqOpenRequest();
        }
    }

    //显示Vip特权
    public void showPrivilage() {
        final List<VipConfig.Icon> icons = mVipConfig.icons;
        // Seven or more icons use four columns, fewer use three; 8 icons give two rows of 4 and 6
        // icons two rows of 3.
        int spanCount = icons.size() >= 7 ? 4 : 3;
        GridLayoutManager gridManager = new GridLayoutManager(this, spanCount);
        rlPrivilage.setLayoutManager(gridManager);
        BaseClickListener listener = new BaseClickListener() {
            @Override
            public void onClickItem(View target, int position) {
                // icons is captured from this config load, so a click indexes the same list the
                // adapter shows.
                VipConfig.Icon icon = icons.get(position);
                ActivityWebView.open(ActivityVipOpen.this, "VIP特权", icon.href);
            }
        };
        // This height may still be 0 if the grid has not been laid out yet; onGlobalLayout
        // corrects it later.
        int parentHeight = rlPrivilage.getMeasuredHeight();
        privAdapter = new VipPrivilageAdapter(listener, icons);
        privAdapter.setParentHeight(parentHeight);
        rlPrivilage.setAdapter(privAdapter);
    }

    //显示Vip轮播图
    public void showVipBanner() {
        bannerPager.setOnTurnListener(new EasyPagerView.OnTurnListener() {
            @Override
            public void onTurnPage(int position, int pageSize) {
                // Each turn resends both page count and index, so the marker follows the adapter's
                // current size.
                bannerMarker.setPageCount(pageSize).setPageIndex(position);
            }
        });
        VipBannerAdapter adapter = new VipBannerAdapter(mVipConfig.banners);
        bannerPager.setAdapter(adapter);
    }

    public void showVipOption() {
        int space = getResources().getDimensionPixelSize(R.dimen.item_default_space);
        // One column per option puts every option in a single row; the list must not be empty,
        // because index 0 is selected below.
        int spanCount = mVipConfig.options.size();
        GridLayoutManager gridManager = new GridLayoutManager(this, spanCount);
        rlVipOption.setLayoutManager(gridManager);
        rlVipOption.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Half the space on each side of each cell gives neighbouring options a full space
                // between them.
                outRect.left = space / 2;
                outRect.right = space / 2;
            }
        });
        BaseClickListener calllback = new BaseClickListener() {
            @Override
            public void onClickItem(View target, int position) {
                // Clicking an option changes the selected option and rebuilds both the intro list
                // and the price breakdown.
                showVipIntros(position);
                showVipBottom(position);
            }
        };
        VipOptionAdapter adapter = new VipOptionAdapter(mVipConfig.options, calllback);
        rlVipOption.setAdapter(adapter);
        showVipIntros(0);
        showVipBottom(0);
    }

    public void showVipIntros(int which) {
        // The only place mVipOption is assigned; reqOpenRequest sends its id.
        mVipOption = mVipConfig.options.get(which);
        tvPayTotal.setText("总计：￥" + mVipOption.price);
        tvOptionName.setText(mVipOption.name);
        tvTotalPrice.setText("￥" + mVipOption.price);
        // times is in years: 2.0 gives value 2, equal, so "2年期会员"; 0.5 gives value 0, unequal, so
        // the half-year text; 1.5 truncates to "1年期会员".
        float times = mVipOption.times;
        int value = (int) times;
        if (value == times) {
            tvTimeYear.setText(value + "年期会员");
        } else if (times == 0.5) {
            tvTimeYear.setText("半年期会员");
        } else {
            tvTimeYear.setText(value + "年期会员");
        }
        LinearLayoutManager linear = new LinearLayoutManager(this);
        rlIntroView.setLayoutManager(linear);
        VipIntrosAdapter adapter = new VipIntrosAdapter(mVipOption.intros);
        rlIntroView.setAdapter(adapter);
    }

    public void showVipBottom(int which) {
        VipOption option = mVipConfig.options.get(which);
        List<VipOption.Intro> list = new ArrayList<>();
        for (VipOption.Intro io : option.intros) {
            // Only priced intros reach the breakdown; price must parse as a float, so "0" or
            // "0.00" is dropped and "12.5" kept.
            if (Float.parseFloat(io.price) > 0) {
                list.add(io);
            }
        }
        LinearLayoutManager linear = new LinearLayoutManager(this);
        rlBottomView.setLayoutManager(linear);
        VipDetailsAdapter adapter = new VipDetailsAdapter(list);
        rlBottomView.setAdapter(adapter);
    }

    public void showVipCardNo() {
        BaseClickListener callback = new BaseClickListener() {
            @Override
            public void onClickItem(View target, int position) {
                // Tapping a card replaces the selection that reqOpenRequest sends as cardno.
                mVipCardNo = mVipConfig.cards.get(position);
            }
        };
        // The first card is preselected; with no cards the selection is null and the purchase
        // request omits cardno.
        if (mVipConfig.cards.size() > 0) {
            mVipCardNo = mVipConfig.cards.get(0);
        } else {
            mVipCardNo = null;
        }
        VipAccountAdapter adapter = new VipAccountAdapter(mVipConfig.cards, callback);
        rlAccountNo.setAdapter(adapter);
    }

    /**
     * finish removes this screen, so back from the vip center does not return to the purchase
     * form.
     */
    public void openVipCenter() {
        Intent intent = new Intent(this, ActivityVipCenter.class);
        startActivity(intent);
        finish();
    }

    public void showPayDialog() {
        //显示支付窗口
        paymemtDialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == R.id.tvWechat) {
                    callWeiXinPay();
                } else {
                    new PayThread(buyVipResult.alipayparam).start();
                }
            }
        });
        paymemtDialog.show();
    }

    public void callWeiXinPay() {
        // Every PayReq field is copied from the server's order result; the outcome arrives later
        // as a PayResp event handled by onPayResult.
        BuyVipResult.WechatPay pay = buyVipResult.wechatPay;
        IWXAPI api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp("YOUR_WECHAT_APP_ID");
        PayReq request = new PayReq();
        request.appId = pay.appid;
        request.partnerId = pay.mch_id;
        request.prepayId = pay.prepay_id;
        request.packageValue = pay.packageValue;
        request.nonceStr = pay.nonce_str;
        request.timeStamp = pay.timeStamp;
        request.sign = pay.sign;
        api.sendReq(request);
    }


    /**
     * Drops every response before an order exists and any response whose prepay id differs from
     * the current order's, so only this order's result shows a dialog.
     */
    @Subscribe
    public void onPayResult(PayResp pay) {
        if (buyVipResult==null||!buyVipResult.wechatPay.prepay_id.equals(pay.prepayId)){
            return ;
        }
        // Only success sets a dismiss listener that opens the vip center; the other branches clear
        // it so an earlier success listener cannot navigate.
        if (pay.errCode == 0) {//成功
            promptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    openVipCenter();
                }
            });
            promptDialog.setMessage(R.string.pay_success);
            promptDialog.show();
            // Member info is requested again so the app reflects the new membership.
            App.getInstance().reqMemeberInfo();
        } else if (pay.errCode == -2) {//取消
            promptDialog.setOnDismissListener(null);
            promptDialog.setMessage(R.string.pay_cancled);
            promptDialog.show();
        } else {
            promptDialog.setOnDismissListener(null);
            promptDialog.setMessage(R.string.pay_failure);
            promptDialog.show();
        }
    }

    /**
     * Runs on the UI thread via PayThread; 9000 and 8000 take the success branch, 6001 the cancel
     * branch, any other status the failure branch, and the dialog is shown once at the end.
     */
    public void onAlipayRes(int status) {
        if (status == 9000 || status == 8000) {//支付成功
            promptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    openVipCenter();
                }
            });
            promptDialog.setMessage(R.string.pay_success);
            App.getInstance().reqMemeberInfo();
        } else if (status == 6001) {//取消
            promptDialog.setOnDismissListener(null);
            promptDialog.setMessage(R.string.pay_cancled);
        } else {
            promptDialog.setOnDismissListener(null);
            promptDialog.setMessage(R.string.pay_failure);
        }
        promptDialog.show();
    }

    /**
     * Carries the server's Alipay order string to the background thread that calls the Alipay SDK.
     */
    private class PayThread extends Thread {
        private String orderInfo;

        public PayThread(String orderInfo) {
            this.orderInfo = orderInfo;
        }

        @Override
        public void run() {
            PayTask alipay = new PayTask(ActivityVipOpen.this);
            Map<String, String> resultMap = alipay.payV2(orderInfo, true);
            Object obj = resultMap.get("resultStatus");
            // resultStatus comes back as a string and is parsed to an int, then handed to the UI
            // thread because onAlipayRes updates dialogs.
            final int status = Integer.parseInt((String) obj);
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    onAlipayRes(status);
                }
            };
            runOnUiThread(action);
        }
    }

    //开通会员
    public void reqOpenRequest() {
        // Checks run in order (login, config loaded, agreement ticked), and the loading dialog
        // appears only after all three pass.
        if (App.getInstance().getLoginUser() == null) {//登录
            Intent intent = new Intent(this, ActivityUsrLogin.class);
            startActivity(intent);
            return;
        }
        // Once mVipConfig is set, showVipOption has already selected option 0, so mVipOption is
        // non-null past this point.
        if (mVipConfig == null) {
            return;//数据未加载
        }
        if (!ckArgeement.isChecked()) {
            ToastHelper.show("请阅读会员服务协议并勾选");
            return;
        }
        loadingDialog.show();
        HttpRequest request = HttpRequest.newInstance();
        // Kept so onDestroy can cancel an order request that is still running.
        openRequest = request;
        request.add("vipid", mVipOption.id);
        if (mVipCardNo != null) {
            request.add("cardno", mVipCardNo.cardno);
        }
        request.add("action", "buyvipsave");
        BeanCallback callback = new BeanCallback<BuyVipResult>() {

            @Override
            public BuyVipResult create() {
                return new BuyVipResult();
            }

            @Override
            public void onFailure(@Nullable BuyVipResult data) {
                if (data != null) {
                    ToastHelper.show(data.getMessage());
                }
                // The loading dialog is dismissed on both callback paths so it cannot stay open
                // after a reply.
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(BuyVipResult data) {
                loadingDialog.dismiss();
                // A success of 1 shows the server message, then the vip center, with no payment
                // step; any other value keeps the order and opens the payment choice.
                if (data.success == 1) {
                    App.getInstance().reqMemeberInfo();
                    promptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            openVipCenter();
                        }
                    });
                    promptDialog.setMessage(data.getMessage());
                    promptDialog.show();
                } else {
                    buyVipResult = data;
                    showPayDialog();
                }
            }
        };
        request.getbean(callback);
    }

    private HttpRequest cardRequest;
    /**
     * Blocks overlapping account refreshes; both callbacks reset it so the next tap can start a
     * new request.
     */
    private boolean isRefreshing;

    public void reqCardRefresh() {
        if (isRefreshing || mVipConfig == null) {
            return;
        }
        isRefreshing = true;
        // Switches to the refresh drawable and starts it, which relies on that resource being an
        // AnimationDrawable; both callbacks restore the static icon.
        ivNoRefresh.setImageResource(R.drawable.ic_data_refresh);
        AnimationDrawable drawable = (AnimationDrawable) ivNoRefresh.getDrawable();
        drawable.start();
        ListCallback callback = new ListCallback<VipCardNo>() {

            @Override
            public JSONArray array(JSONObject rq) throws Exception {
                return rq.getJSONArray("datas");
            }

            @Override
            public VipCardNo create() {
                return new VipCardNo();
            }

            @Override
            public void onFailure(int errorCode, String err) {
                ivNoRefresh.setImageResource(R.drawable.vip_open_ic07);
                ToastHelper.show(err);
                isRefreshing = false;
            }

            @Override
            public void onSuccess(List<VipCardNo> list) {
                ivNoRefresh.setImageResource(R.drawable.vip_open_ic07);
                isRefreshing = false;
                // The fresh list replaces the config's cards, and showVipCardNo reselects its
                // first entry or clears the selection.
                mVipConfig.cards = list;
                showVipCardNo();//绑定帐号
            }
        };
        cardRequest = HttpRequest.newInstance().add("action", "getvipno").getlist(callback);
    }


    @Override
    public void onGlobalLayout() {
        // Layout passes before the config arrives are ignored because the adapter does not exist
        // yet.
        if (privAdapter != null) {
            int parentHeight = rlPrivilage.getMeasuredHeight();
            privAdapter.setParentHeight(parentHeight);
        }
    }

}
