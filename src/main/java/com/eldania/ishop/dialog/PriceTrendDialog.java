/*
 * A dialog that charts the price trend for one goods id. show() sends a "pkprice" request. On
 * success, up to two comparison prices are taken from data.others and passed, together with
 * data.prices, to the PostPriceView chart. cancel() and dismiss() destroy the request before
 * closing. The request field is assigned only when show() runs, so both of those methods rely on
 * show() having been called first.
 */
package com.eldania.ishop.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.eldania.ishop.R;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.TrendPrice;
import com.eldania.ishop.widget.PostPriceView;

import java.util.List;

public class PriceTrendDialog extends BaseWrapDialog {
    private PostPriceView trendView;
    private Button closeBttn;
    private String goodId;

    /**
     * Set anew on every show(); cancel and dismiss destroy it.
     */
    private HttpRequest request;

    public PriceTrendDialog(@NonNull Context context, String goodId) {
        this(context, R.style.index_dialog, goodId);
        // Only this constructor lets a tap outside the dialog cancel it. The themed constructor
        // leaves the default behaviour.
        setCanceledOnTouchOutside(true);
    }

    public PriceTrendDialog(@NonNull Context context, int themeResId, String goodId) {
        super(context, themeResId);
        this.goodId = goodId;

        setContentView(R.layout.dialog_price_trend);

        trendView = (PostPriceView) findViewById(R.id.trendView);
        closeBttn = (Button) findViewById(R.id.closeBttn);

        closeBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // The request starts after the window is shown. Each show() sends a new request and
        // overwrites the field.
        requestInfo();
    }

    @Override
    public void cancel() {
        request.destroy();
        super.cancel();
    }

    @Override
    public void dismiss() {
        request.destroy();
        super.dismiss();
    }

    private void requestInfo() {
        BeanCallback<TrendPrice> callback = new BeanCallback<TrendPrice>() {

            @Override
            public TrendPrice create() {
                return new TrendPrice();
            }

            @Override
            public void onFailure(@Nullable TrendPrice data) {
                // The toast text comes from the message on the data object that is passed in.
                ToastHelper.show(data.getMessage());
            }

            @Override
            public void onSuccess(TrendPrice data) {
                List<TrendPrice.OtherPrice> others = data.others;
                // Missing comparison entries leave a null label and a price of 0, and an empty
                // price string also becomes 0. For example, others = [{A, "12.5"}] gives (A, 12.5,
                // null, 0). A price string that is not empty and not numeric makes
                // Float.parseFloat throw NumberFormatException.
                String lable1 = null;
                float price1 = 0;
                if (others.size() > 0) {
                    TrendPrice.OtherPrice op = others.get(0);
                    lable1 = op.name;
                    price1 = TextUtils.isEmpty(op.price) ? 0 : Float.parseFloat(op.price);
                }
                String lable2 = null;
                float price2 = 0;
                if (others.size() > 1) {
                    TrendPrice.OtherPrice op = others.get(1);
                    lable2 = op.name;
                    price2 = TextUtils.isEmpty(op.price) ? 0 : Float.parseFloat(op.price);
                }
                trendView.setDatalist(data.prices, lable1, price1, lable2, price2);
            }
        };

        request = HttpRequest.newInstance()
                .add("goodsid", goodId)
                .add("action", "pkprice")
                .getbean(callback);
    }
}
