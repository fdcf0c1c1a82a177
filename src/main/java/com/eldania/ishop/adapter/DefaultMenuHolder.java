/*
 * Caches the image and label views of one item_category row so binding needs no repeated
 * findViewById lookups.
 */
package com.eldania.ishop.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.R;

public class DefaultMenuHolder extends RecyclerView.ViewHolder {
    public SimpleDraweeView image;
    public TextView lable;

    public DefaultMenuHolder(View itemView) {
        super(itemView);
        image = (SimpleDraweeView) itemView.findViewById(R.id.image);
        lable = (TextView) itemView.findViewById(R.id.lable);
    }
}
