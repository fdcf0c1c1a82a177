/*
 * Plain ViewHolder that wraps the given view, with no lookups or state.
 */
package com.eldania.ishop.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SingleHolder extends RecyclerView.ViewHolder{
    public SingleHolder(View itemView) {
        super(itemView);
    }
}
