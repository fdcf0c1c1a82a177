/*
 * A counter-offer dialog for a goods task, in which a seek bar and a text box stay in sync and
 * both express the offer as a share of the task's market price. setGoodsTask must run before the
 * dialog is used. It seeds the offer, wires the listeners and fetches the latest deal data. Once
 * that data arrives, the label above the thumb also shows an estimated success rate and a marker
 * is placed at the average deal price. Submitting posts the price to the server. On success the
 * dialog publishes a balance-changed event and closes, and one failure code opens a recharge
 * dialog instead.
 */
package com.eldania.ishop.dialog;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.Msg;
import com.eldania.ishop.R;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.GoodsPost;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LastedPrice;
import com.eldania.ishop.parser.SystemBoot;
import com.eldania.ishop.simple.DefaultSeekListener;
import com.eldania.ishop.simple.DefaultTextWatcher;
import com.eldania.ishop.widget.TabBarLayout;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;

public class SeekPriceDialog extends BaseWrapDialog {

    /**
     * Set by setGoodsTask; every price calculation below reads its marketprice, so none of the
     * helpers may run before it is assigned.
     */
    private GoodsPost goodsTask;
    /**
     * The pending last-deal request, destroyed before a new one is made and when the dialog
     * closes.
     */
    private HttpRequest lastRequest;
    private LoadingDialog loadingDialog;
    private RechargeDialog rechargeDialog;
    /**
     * Stays null until the last-deal request succeeds; the success rate and the average-price
     * marker are drawn only once it is set.
     */
    private LastedPrice lastedPrice;

    private TextView priceBar;
    private EditText inputBox;
    private SeekBar seek_bar;
    private TabBarLayout lableBar;
    private SimpleDraweeView tradeLogo;
    private TextView tradeName;
    private TextView tradeTime;
    private TextView tradePrice;
    private TextView tvPrompt;
    private ImageView ivCiricle;
    private Button helpButton;
    private Button enterButton;
    private Button closeButton;

    public SeekPriceDialog(@NonNull final Context context) {
        this(context, R.style.index_dialog);
    }

    public SeekPriceDialog(@NonNull final Context context, int themeResId) {
        super(context, themeResId);

        loadingDialog = new LoadingDialog(context);
        // The cast means this dialog must be built with an Activity context; a plain Context
        // throws ClassCastException here.
        rechargeDialog = new RechargeDialog((Activity) context);
        setContentView(R.layout.dialog_seek_price);

        priceBar = (TextView) findViewById(R.id.priceBar);
        inputBox = (EditText) findViewById(R.id.inputBox);
        seek_bar = (SeekBar) findViewById(R.id.seek_bar);
        lableBar = (TabBarLayout) findViewById(R.id.lableBar);
        tradeLogo = (SimpleDraweeView) findViewById(R.id.tradeLogo);
        tradeName = (TextView) findViewById(R.id.tradeName);
        tradeTime = (TextView) findViewById(R.id.tradeTime);
        tradePrice = (TextView) findViewById(R.id.tradePrice);
        tvPrompt = (TextView) findViewById(R.id.tvPrompt);
        ivCiricle = (ImageView) findViewById(R.id.ivCiricle);
        helpButton = (Button) findViewById(R.id.helpButton);
        enterButton = (Button) findViewById(R.id.enterButton);
        closeButton = (Button) findViewById(R.id.closeButton);

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help text comes from the app's boot config; if that is not loaded yet,
                // tapping does nothing.
                SystemBoot systemBoot = App.getInstance().getSystemBoot();
                if (systemBoot != null) {
                    PromptDialog promptDialog = new PromptDialog(context);
                    promptDialog.setMessage(systemBoot.postremark);
                    promptDialog.show();
                }
            }
        });
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPost();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Seeds the offer at 95% of market price. For example, marketprice 200 gives text "190.00"
     * and, with a bar max of 100, progress 95. It runs before any listener is attached, so neither
     * change triggers the other.
     */
    private void freshInputBox() {

        DecimalFormat decimalFormat = new DecimalFormat("0.00");

        float percent = 0.95f;
        float priceNum = goodsTask.marketprice * percent;

        String priceText = decimalFormat.format(priceNum);
        int progress = (int) (seek_bar.getMax() * percent);

        seek_bar.setProgress(progress);
        inputBox.setText(percent > 0 ? priceText : "");
        // Puts the cursor after the last character so typing continues at the end.
        inputBox.setSelection(inputBox.getText().length());
    }

    /**
     * Converts the thumb position back to a price. For example, progress 50 of 100 with
     * marketprice 80 gives "40.00". Setting the text fires the text watcher, which recomputes the
     * progress from this value.
     */
    private void updateInputBox() {

        DecimalFormat decimalFormat = new DecimalFormat("0.00");

        float percent = (float) seek_bar.getProgress() / seek_bar.getMax();
        float priceNum = goodsTask.marketprice * percent;

        String priceText = decimalFormat.format(priceNum);

        // Zero progress empties the box, so the watcher fails to parse it and leaves the value at
        // 0.
        inputBox.setText(percent > 0 ? priceText : "");
        inputBox.setSelection(inputBox.getText().length());
    }

    /**
     * Shows the price under the thumb and, when deal data exists, a success rate. For example,
     * price 90, saleprice 100 and avgdealprice 80: 90 is below saleprice but not below the
     * average, so the egtavgdealprice bonus applies. With a bonus of 5 that gives 0.9 + 0.05 =
     * 0.95, shown as 95%.
     */
    private void updateSuccRate() {

        float percent = (float) seek_bar.getProgress() / seek_bar.getMax();
        float priceNum = goodsTask.marketprice * percent;

        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        String priceText = decimalFormat.format(priceNum);

        if (lastedPrice != null
                && lastedPrice.rate.saleprice > 0) {

            // base rate is the price ratio, plus a bonus depending on which price range it falls into
            float succrate = priceNum / lastedPrice.rate.saleprice;
            if (priceNum >= lastedPrice.rate.saleprice) {
                succrate += lastedPrice.rate.eqsaleprice / 100f;
            } else if (priceNum < lastedPrice.rate.avgdealprice) {
                succrate += lastedPrice.rate.ltavgdealprice / 100f;
            } else {
                succrate += lastedPrice.rate.egtavgdealprice / 100f;
            }

            // The value is truncated toward zero and negatives are clamped to 0; there is no upper
            // clamp, so the figure can exceed 100.
            int percent_n = Math.max((int) (succrate * 100), 0);
            priceText += " 成功率" + percent_n + "%";
        }
        priceBar.setText(priceText);
    }

    /**
     * Listeners are added on each call rather than replaced, and the last-deal request is fired at
     * the end, so everything is wired before its data can arrive.
     */
    public void setGoodsTask(GoodsPost data) {

        this.goodsTask = data;

        freshInputBox();

        float density = getContext().getResources().getDisplayMetrics().density;
        // Converts a 20dp thumb width to pixels, with +0.5 rounding; for example, density 3 gives
        // 60px.
        final int bar_width = (int) (20 * density + 0.5f);

        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // Fills six tick labels at 0%, 20%, … 100% of market price; marketprice 300 gives 0, 60,
        // 120, 180, 240, 300. Values of 1 or less keep two decimals, so marketprice 2 yields
        // "0.40" and "0.80", then "1", "1", "2" after truncation.
        for (int i = 0; i < 6; i++) {
            TextView label = (TextView) lableBar.getChildAt(i);
            if (i == 0) {
                label.setText("0");
                continue;
            }
            float textNum = (float) i / 5 * goodsTask.marketprice;
            if (textNum > 1) {
                int textInt = (int) textNum;
                label.setText(textInt + "");
            } else {
                label.setText(decimalFormat.format(textNum));
            }
        }
        {
            // Runs after every layout pass, including those caused by new price text, so the label
            // keeps following the thumb.
            priceBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // keep the price label centered above the seek thumb, clamped to the bar bounds
                    float percent = (float) seek_bar.getProgress() / seek_bar.getMax();
                    // The thumb's left edge within the track minus the thumb width. For example,
                    // seek width 600, bar_width 60 and progress 50% give 270; a 100px label then
                    // gets textx = 270 + 30 - 50 = 250.
                    float circlex = (seek_bar.getMeasuredWidth() - bar_width) * percent;
                    float priceWidth = priceBar.getMeasuredWidth();
                    float textx = circlex + bar_width / 2 - priceWidth / 2;
                    float maxx = seek_bar.getMeasuredWidth() - priceWidth;

                    if (textx < priceBar.getLeft()) {
                        textx = priceBar.getLeft();
                    }

                    if (textx > maxx) {
                        textx = maxx;
                    }

                    // Translation is relative to the label's laid-out left, so the clamped
                    // absolute x is converted back into an offset.
                    float xo = textx - priceBar.getLeft();
                    priceBar.setTranslationX(xo);
                }
            });
        }

        // Re-places the average-price marker after each layout, but only once deal data exists.
        seek_bar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (lastedPrice != null) {
                    moveCircleX();
                }
            }
        });

        // Only user drags rewrite the text box; progress set by the text watcher arrives with
        // fromUser false, which avoids a text-to-progress-to-text loop. The success rate is
        // refreshed either way.
        seek_bar.setOnSeekBarChangeListener(new DefaultSeekListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    updateInputBox();
                }
                updateSuccRate();
            }
        });

        inputBox.addTextChangedListener(new DefaultTextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                // Text that cannot be parsed leaves value at 0, which moves the thumb to 0. If the
                // truncated value differs, for example "12.345" becoming 12.34, the text is
                // rewritten and the watcher runs again with the shorter string.
                String valueStr = s.toString().trim();

                float value = 0;
                try {
                    value = Float.parseFloat(valueStr);
                    // truncate the input to two decimal places
                    int value2 = (int) new BigDecimal(valueStr).movePointRight(2).doubleValue();
                    float value3 = value2 / 100f;
                    if (value != value3) {
                        valueStr = String.valueOf(value3);
                        inputBox.setText(valueStr);
                        inputBox.setSelection(valueStr.length());
                    }
                } catch (Exception e) {e.printStackTrace();}

                // Maps the typed price to a 0..1 share of market price. For example, 150 of 200
                // gives progress 75 with max 100, and anything above market price pins the thumb
                // to the maximum.
                value /= goodsTask.marketprice;
                value = Math.min(value, 1);
                value = Math.max(value, 0);

                int progress = Math.round(seek_bar.getMax() * value);
                seek_bar.setProgress(progress);
            }
        });

        reqLastPrice();
    }

    @Override
    public void cancel() {
        // Destroys the pending last-deal request before the dialog closes; dismiss does the same.
        if (lastRequest != null) {
            lastRequest.destroy();
        }
        super.cancel();
    }

    @Override
    public void dismiss() {
        if (lastRequest != null) {
            lastRequest.destroy();
        }
        super.dismiss();
    }

    /**
     * Positions the marker at avgdealprice / saleprice along the seek bar's width, centred on that
     * point. For example, width 600, marker 40, average 80 and sale price 100 give 480 - 20 = 460.
     * When avgdealprice is 0 or below, the marker's visibility is left unchanged.
     */
    private void moveCircleX() {

        if (lastedPrice.rate.avgdealprice <= 0) {
            return;
        }
        if (ivCiricle.getVisibility() != View.VISIBLE) {
            ivCiricle.setVisibility(View.VISIBLE);
        }

        int lineWidth = seek_bar.getWidth();
        int ciricleWidth = ivCiricle.getMeasuredWidth();

        float percent = lastedPrice.rate.avgdealprice / lastedPrice.rate.saleprice;

        int tox = (int) (lineWidth * percent - ciricleWidth / 2);
        int xo = tox - ivCiricle.getLeft();
        ivCiricle.setTranslationX(xo);
    }

    /**
     * Validates the typed offer before posting it. Unparsable text leaves price at 0 and is
     * rejected by the first check, and offers above market price are refused.
     */
    private void requestPost() {

        float price = 0;
        try {
            String priceText = inputBox.getText().toString().trim();
            price = Float.parseFloat(priceText);
        } catch (Exception e) {}

        if (price <= 0) {
            ToastHelper.show("金额不能小于0");
            return;
        }
        if (price > goodsTask.marketprice) {
            ToastHelper.show("你的还价不能超过" + goodsTask.marketprice);
            return;
        }

        loadingDialog.show();

        // A final copy so the callback can preset the recharge dialog with the offered amount.
        final float savedPrice = price;
        BeanCallback callback = new BeanCallback<IndexParser>() {

            @Override
            public IndexParser   create() {
                return new IndexParser();
            }

            @Override
            public void onFailure(@Nullable IndexParser data) {

                SeekPriceDialog.this.loadingDialog.dismiss();
                // For failure code 4009 the recharge dialog opens preloaded with the offered
                // price; any other failure shows the server's message.
                if (data.getCode() == 4009) {
                    rechargeDialog.setDefaultPrice(savedPrice);
                    rechargeDialog.show();
                } else {
                    ToastHelper.show(data.getMessage());
                }
            }

            @Override
            public void onSuccess(IndexParser data) {

                // Publishes BALANCE_CHANGED on the default EventBus before closing the loading
                // indicator and this dialog.
                EventBus.getDefault().post(Msg.BALANCE_CHANGED);

                loadingDialog.dismiss();
                dismiss();
            }
        };

        HttpRequest.newInstance().add("taskid", goodsTask.id).add("price", "" + price).add("action", "postprice").getbean(callback);
    }

    /**
     * Destroys any previous last-deal request first, so only one is outstanding and lastRequest
     * always refers to the newest.
     */
    private void reqLastPrice() {

        if (lastRequest != null) {
            lastRequest.destroy();
        }

        BeanCallback<LastedPrice> callback = new BeanCallback<LastedPrice>() {


            @Override
            public LastedPrice create() {
                return new LastedPrice();
            }

            @Override
            public void onFailure(@Nullable LastedPrice data) {
                ToastHelper.show("获取最新还价信息失败");
            }

            @Override
            public void onSuccess(LastedPrice data) {

                lastedPrice = data;
                updateSuccRate();

                // Moves the marker now only if the seek bar already has a width; otherwise the
                // seek bar's layout listener places it later.
                if (seek_bar.getWidth() > 0) {
                    moveCircleX();
                }

                String tips = "平均成交价格(" + data.rate.avgdealprice + ")，低于有极低概率成为得主！";

                SpannableString ss = new SpannableString(tips);
                // The span runs from "(" through ")": indexOf(")") + 1 is needed because the span
                // end is exclusive.
                int start = tips.indexOf("(");
                int end = tips.indexOf(")");
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xfff2d321);
                ss.setSpan(colorSpan, start, end + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                tvPrompt.setText(ss);

                // The last winning trade is shown only when hasTrade is 1. dealtime is in seconds,
                // so it is multiplied by 1000L to get milliseconds, and substring(2) trims the
                // four-digit year to two digits.
                if (data.hasTrade == 1) {
                    String dateTime = CommonUtil.timestamp2date(data.dealtime * 1000L, "yyyy-MM-dd HH:mm:ss");
                    ImageHelper.initImageUri(tradeLogo, data.photo, 72, 72);
                    tradeName.setText(data.usernick);
                    tradeTime.setText(dateTime.substring(2));
                    tradePrice.setText("￥" + data.price);
                }
            }
        };

        // Kept in lastRequest so dismiss, cancel or a later call can destroy it.
        lastRequest = HttpRequest.newInstance().add("goodsid", goodsTask.goodsid).add("action", "getlastdeal").getbean(callback);
    }

}
