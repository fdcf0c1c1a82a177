/*
 * Caches the name and price TextViews of an item_vip_details row, so VipDetailsAdapter can set
 * them on each bind without repeating the findViewById lookups.
 */
package com.eldania.ishop.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.eldania.ishop.R;

public class VipDetailsHolder extends RecyclerView.ViewHolder {
    public final TextView lable;
    public final TextView price;

    public VipDetailsHolder(View itemView) {
        super(itemView);
        lable = (TextView) itemView.findViewById(R.id.lable);
        price = (TextView) itemView.findViewById(R.id.price);
    }
}
