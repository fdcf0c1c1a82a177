/*
 * Holds the SimpleDraweeView of an item_vip_privilage row, into which VipPrivilageAdapter loads
 * each icon image at 180 by 180.
 */
package com.eldania.ishop.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.R;

public class VipPrivilageHolder extends RecyclerView.ViewHolder {
    public final SimpleDraweeView image;

    public VipPrivilageHolder(View itemView) {
        super(itemView);
        image = (SimpleDraweeView) itemView.findViewById(R.id.image);
    }
}
