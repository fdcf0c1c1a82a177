package com.eldania.ishop.simple;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * A StaggeredGridLayoutManager that survives RecyclerView's "Inconsistency detected" crash, thrown
 * when the data changes under a pending layout: that layout pass is dropped and the next one draws.
 */
public class SecureStaggLayoutManager extends StaggeredGridLayoutManager {

    public SecureStaggLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
