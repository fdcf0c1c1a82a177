/*
 * Caches the image and label views of one menu row, so binding doesn't search the view tree on
 * every bind; MenuAdapter writes into the public fields directly.
 */
package com.eldania.ishop.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.R;

public class MenuHolder extends RecyclerView.ViewHolder {

    public SimpleDraweeView image;
    public TextView lable;

    public MenuHolder(View itemView) {
        super(itemView);
        image = (SimpleDraweeView) itemView.findViewById(R.id.image);
        lable = (TextView) itemView.findViewById(R.id.lable);
    }
}
