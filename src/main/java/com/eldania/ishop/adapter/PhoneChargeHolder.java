/*
 * Caches the three text views of one item_phone_fee tile: the option name, the sale price and the
 * member price, all filled by PhoneChargeAdapter.
 */
package com.eldania.ishop.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.eldania.ishop.R;

public class PhoneChargeHolder extends RecyclerView.ViewHolder{

    public final TextView tvGoodPrice;
    public final TextView tvSalePrice;
    public final TextView tvVipPrice;

    public PhoneChargeHolder(View itemView) {
        super(itemView);
        tvGoodPrice = (TextView) itemView.findViewById(R.id.tvGoodPrice);
        tvSalePrice = (TextView) itemView.findViewById(R.id.tvSalePrice);
        tvVipPrice = (TextView) itemView.findViewById(R.id.tvVipPrice);
    }
}
