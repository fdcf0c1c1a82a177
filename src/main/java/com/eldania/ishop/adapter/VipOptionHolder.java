/*
 * Holds the label TextView and the Fresco SimpleDraweeView image of an item_vip_option row, so
 * VipOptionAdapter can set the styled price text and the discount image on each bind.
 */
package com.eldania.ishop.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.R;

public class VipOptionHolder extends RecyclerView.ViewHolder {
    public final TextView lable;
    public final SimpleDraweeView image;

    public VipOptionHolder(View itemView) {
        super(itemView);
        lable = (TextView) itemView.findViewById(R.id.lable);
        image = (SimpleDraweeView) itemView.findViewById(R.id.image);
    }
}
