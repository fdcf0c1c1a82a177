/*
 * Holds the name, remark and price TextViews of an item_vipopen_intros row. They are looked up
 * once when VipIntrosAdapter creates the holder, so each bind only sets text.
 */
package com.eldania.ishop.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.eldania.ishop.R;

public class VipIntrosHolder extends RecyclerView.ViewHolder {
    public final TextView lable;
    public final TextView remark;
    public final TextView price;

    public VipIntrosHolder(View itemView) {
        super(itemView);
        lable = (TextView) itemView.findViewById(R.id.lable);
        remark = (TextView) itemView.findViewById(R.id.remark);
        price = (TextView) itemView.findViewById(R.id.price);
    }
}
