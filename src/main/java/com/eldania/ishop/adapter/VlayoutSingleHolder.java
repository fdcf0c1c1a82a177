/*
 * Plain holder around the prebuilt view that VlayoutSingleAdapter supplies; no child views are
 * looked up.
 */
package com.eldania.ishop.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class VlayoutSingleHolder extends RecyclerView.ViewHolder {
    public VlayoutSingleHolder(View itemView) {
        super(itemView);
    }
}
