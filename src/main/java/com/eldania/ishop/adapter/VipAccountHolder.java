/*
 * Bare holder wrapping an item view, with no child views looked up.
 */
package com.eldania.ishop.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class VipAccountHolder extends RecyclerView.ViewHolder {
    public VipAccountHolder(View itemView) {
        super(itemView);
    }
}
