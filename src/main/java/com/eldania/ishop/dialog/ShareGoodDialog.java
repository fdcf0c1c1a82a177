/*
 * A share sheet for one goods item. setShareInfo stores the label and URL that the share and copy
 * buttons use. It fetches the item's share-reward config only when the goods id differs from the
 * last one loaded successfully. A successful load fills two prize texts and rebuilds a row of
 * equal-width milestone columns from the prize rules. Failures with the network-failure code are
 * retried after one second, and other failures show the server message. Dismissing or cancelling
 * destroys the pending request.
 */
package com.eldania.ishop.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.Constants;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.ShareConfig;
import com.eldania.ishop.widget.TabBarLayout;
import com.eldania.ishop.wxapi.ShareFunction;

public class ShareGoodDialog extends BaseWrapDialog implements View.OnClickListener{

    /**
     * The context given to the constructor, used for the share calls and the clipboard service.
     */
    private Context ownerContext;
    /**
     * The id of the last successful load; it is updated only on success, so a failed load is
     * retried on the next setShareInfo call with the same id.
     */
    private String savedGoodsId = "";
    private HttpRequest httpRequest;
    private TextView tvGoodsPrize;
    private TextView tvTodayPrize;
    private TabBarLayout tabBarLayout;

    public ShareGoodDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    /**
     * Both are null until setShareInfo runs, and the button handlers pass them on as they are.
     */
    private String shareUrl, tipLable;

    public ShareGoodDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        ownerContext = context;
        setContentView(R.layout.dialog_sharegood);

        TextView shareZone = (TextView) findViewById(R.id.shareZone);
        TextView shareCopy = (TextView) findViewById(R.id.shareCopy);
        TextView shareChat = (TextView) findViewById(R.id.shareChat);
        Button cancleBttn = (Button) findViewById(R.id.cancleBttn);

        shareZone.setOnClickListener(this);
        shareCopy.setOnClickListener(this);
        shareChat.setOnClickListener(this);
        cancleBttn.setOnClickListener(this);

        tvGoodsPrize = (TextView) findViewById(R.id.tvGoodsPrize);
        tvTodayPrize = (TextView) findViewById(R.id.tvTodayPrize);

        tabBarLayout = (TabBarLayout) findViewById(R.id.tabBarLayout);

        setGravityBottom();
    }

    public void setShareInfo(String goodsid, String lable, String share) {

        this.tipLable = lable;
        this.shareUrl = share;

        // Label and URL are replaced on every call; only the network fetch is skipped for an
        // unchanged id.
        if (!savedGoodsId.equals(goodsid)) {
            reqShareInfo(goodsid, 0);
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.cancleBttn) {
            dismiss();
        } else if (id == R.id.shareZone) {
            ShareFunction.shareH52Zone(ownerContext, tipLable, shareUrl);
        } else if (id == R.id.shareChat) {
            ShareFunction.shareH52Chat(ownerContext, tipLable, shareUrl);
        } else if (id == R.id.shareCopy) {

            // Copies only the share URL as plain text under a fixed clip label, then confirms with
            // a toast.
            ClipboardManager cm = (ClipboardManager) ownerContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData mClipData = ClipData.newPlainText("分享", shareUrl);
            cm.setPrimaryClip(mClipData);

            ToastHelper.show("链接已复制到剪切板");
        }
    }

    @Override
    public void dismiss() {

        // Destroys and clears the pending request; cancel does the same, so a later close does
        // nothing extra.
        if (httpRequest != null) {
            httpRequest.destroy();
            httpRequest = null;
        }
        super.dismiss();
    }

    @Override
    public void cancel() {

        if (httpRequest != null) {
            httpRequest.destroy();
            httpRequest = null;
        }
        super.cancel();
    }

    /**
     * The first call passes delay 0. Each network failure calls this again with 1000 and no retry
     * limit, replacing httpRequest so that closing the dialog destroys the newest attempt.
     */
    private void reqShareInfo(final String goodsId, int delay) {

        BeanCallback<ShareConfig> callback = new BeanCallback<ShareConfig>() {
            @Override
            public ShareConfig create() {
                return new ShareConfig();
            }

            @Override
            public void onFailure(@Nullable ShareConfig data) {
                if (data.getCode() == Constants.NETWORK_FAILE) {
                    reqShareInfo(goodsId, 1000);
                } else {
                    ToastHelper.show(data.getMessage());
                }
            }

            @Override
            public void onSuccess(final ShareConfig data) {

                savedGoodsId = goodsId;

                Context context = getContext();
                // string07 is formatted with the goods prize, and string08 with the prize count
                // and prize money.
                String yuanText = context.getString(R.string.string07);
                yuanText = String.format(yuanText, data.goodsPrize);
                tvGoodsPrize.setText(yuanText);

                String todayText = context.getString(R.string.string08);
                todayText = String.format(todayText, data.prizeCount, data.prizeMoney);
                tvTodayPrize.setText(todayText);

                showTaskInfo(data.rules, data.finishCount);
            }
        };

        httpRequest = HttpRequest.newInstance()
                        .setDelayTime(delay)
                        .add("goodsid", goodsId).add("action", "sharegoods").getbean(callback);
    }

    /**
     * Builds one column per rule. The first loop records the last rule, in array order, whose
     * count finishCount meets. For example, counts 1, 3, 5 with finishCount 3 give index 1 and
     * weights "1:1:1", while finishCount 0 gives -1, so no column is marked.
     */
    private void showTaskInfo(ShareConfig.PrizeRule[] rules, int finishCount) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        int length = rules.length;

        // index of the last rule already reached, equal weights for every column
        int index = -1;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (finishCount >= rules[i].count) {
                index = i;
            }
            if (i > 0) {
                sb.append(":");
            }
            sb.append("1");
        }
        // Clears the old columns so a repeated load does not stack a second set.
        tabBarLayout.removeAllViews();
        tabBarLayout.setSpaceWeight(sb.toString());


        for (int i = 0; i < length; i++) {
            // spaceIndex i places this column in the i-th weight slot set above.
            TabBarLayout.LayoutParams lp = new TabBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            View view = inflater.inflate(R.layout.item_share_good, tabBarLayout, false);
            lp.spaceIndex = i;
            tabBarLayout.addView(view, lp);

            ImageView taskImage = (ImageView) view.findViewById(R.id.taskImageView);
            TextView countText = (TextView) view.findViewById(R.id.countTextView);
            ImageView dotImage = (ImageView) view.findViewById(R.id.axisImageView);
            TextView tipText = (TextView) view.findViewById(R.id.lableTextView);
            TextView rateText = (TextView) view.findViewById(R.id.moneyTextView);
            ShareConfig.PrizeRule rule = rules[i];
            // The reached column shows the task image instead of its count; every other column
            // shows the count followed by 单.
            if (i == index) {
                taskImage.setVisibility(View.VISIBLE);
            } else {
                String countString = rule.count + "单";
                countText.setText(countString);
            }
            dotImage.setImageResource(i == index ? R.drawable.share_good_ic02 : R.drawable.share_good_ic03);
            tipText.setVisibility(i == length - 1 ? View.VISIBLE : View.GONE);
            // The last column always shows its prize in white on share_good_bg01, and only it
            // shows the tip text. Other columns are coloured e15f4b if reached and 1e1e1e
            // otherwise, and every column after the first prefixes its prize with 再奖.
            if (i == length - 1) {
                int color = getContext().getResources().getColor(R.color.color_ffffff);
                rateText.setTextColor(color);
                rateText.setBackgroundResource(R.drawable.share_good_bg01);
                rateText.setText(rule.prize + "元");
            } else {
                if (i == index) {
                    int color = getContext().getResources().getColor(R.color.color_e15f4b);
                    rateText.setTextColor(color);
                    rateText.setText(i > 0 ? "再奖" + rule.prize + "元" : rule.prize + "元");
                } else {
                    int color = getContext().getResources().getColor(R.color.color_1e1e1e);
                    rateText.setTextColor(color);
                    rateText.setText(i > 0 ? "再奖" + rule.prize + "元" : rule.prize + "元");
                }
            }
        }
    }
}
