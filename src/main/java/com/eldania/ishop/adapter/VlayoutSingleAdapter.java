/*
 * Wraps one prebuilt view as a single-item vlayout section, so a fixed view can sit among other
 * DelegateAdapter sections. The item reports the view type given to the constructor. The holder
 * simply wraps the supplied view, so nothing is inflated or bound.
 */
package com.eldania.ishop.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.SingleLayoutHelper;

public class VlayoutSingleAdapter extends DelegateAdapter.Adapter<VlayoutSingleHolder> {
    private LayoutHelper layHelper = new SingleLayoutHelper();
    private int viewType;
    private View mContent;

    public VlayoutSingleAdapter(View content, int viewType) {
        this.viewType = viewType;
        this.mContent = content;
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    @Override
    public LayoutHelper onCreateLayoutHelper() {
        return layHelper;
    }

    @Override
    public VlayoutSingleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The viewType argument is ignored, and every holder created here wraps the same view
        // instance that was passed in.
        return new VlayoutSingleHolder(mContent);
    }

    @Override
    public void onBindViewHolder(VlayoutSingleHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 1;
    }
}
