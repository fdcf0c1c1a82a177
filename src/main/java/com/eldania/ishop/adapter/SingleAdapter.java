/*
 * Supplies one prebuilt view to a vlayout DelegateAdapter as a single-item section laid out by a
 * SingleLayoutHelper. The caller inflates and fills the view, and onBindViewHolder does nothing,
 * so whatever content the view holds when it is added stays as it is.
 */
package com.eldania.ishop.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.LayoutHelper;
import com.alibaba.android.vlayout.layout.SingleLayoutHelper;

public class SingleAdapter extends DelegateAdapter.Adapter<SingleHolder> {
    private LayoutHelper layHelper;
    private View mContent;

    private int viewType;

    public SingleAdapter(View content, int viewType) {
        // One helper is built here and returned on every onCreateLayoutHelper call.
        layHelper = new SingleLayoutHelper();
        this.viewType = viewType;
        mContent = content;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the type given to the constructor.
        return viewType;
    }

    @Override
    public LayoutHelper onCreateLayoutHelper() {
        return layHelper;
    }

    @Override
    public SingleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Wraps the same view instance every time; with a count of 1 only one holder is needed.
        return new SingleHolder(mContent);
    }

    @Override
    public void onBindViewHolder(SingleHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return 1;
    }
}
