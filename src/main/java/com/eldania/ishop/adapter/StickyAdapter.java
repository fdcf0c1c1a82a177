/*
 * Places one prebuilt view in a vlayout DelegateAdapter as a sticky section that stays pinned
 * while the list scrolls. Binding does nothing, so the view keeps whatever the caller set on it.
 */
package com.eldania.ishop.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.StickyLayoutHelper;

public class StickyAdapter extends DelegateAdapter.Adapter<SingleHolder> {

    private View itemView;
    private int viewType;

    public StickyAdapter(View itemView, int viewType) {
        this.itemView = itemView;
        this.viewType = viewType;
    }

    @Override
    public LayoutHelper onCreateLayoutHelper() {
        // A fresh helper is made on each call, each one pinned with an offset of 50 from the edge
        // it sticks to.
        StickyLayoutHelper helper = new StickyLayoutHelper();
        helper.setOffset(50);
        return helper;
    }

    @Override
    public SingleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SingleHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SingleHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return 1;
    }
}
