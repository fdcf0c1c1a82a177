/*
 * Decides whether a RecyclerView is near enough to its end that more items should be loaded.
 * shouldPreLoad compares the highest attached adapter position with the item count, against a
 * threshold that defaults to six unless given to the constructor.
 */
package com.eldania.ishop.widget.index;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.eldania.ishop.widget.helper.MorePreLoader;

public class RecyclerPreLoader implements MorePreLoader {
    private RecyclerView target;
    private int number = 6;

    public RecyclerPreLoader(RecyclerView target) {
        this.target = target;
    }

    public RecyclerPreLoader(RecyclerView target, int number) {
        this.target = target;
        this.number = number;
    }

    @Override
    public boolean shouldPreLoad() {
        final RecyclerView.LayoutManager layoutManager = target.getLayoutManager();
        final RecyclerView.Adapter adapter = target.getAdapter();
        boolean shouldPreload = true;
        // Without a layout manager or adapter there is nothing to measure, so no load is
        // requested.
        if (layoutManager == null || adapter == null) {
            return false;
        }

        // A list that can no longer scroll down always asks for more
        if (target.canScrollVertically(1)) {
            int lastVisiblePosition = -1;
            int count = layoutManager.getChildCount();
            // Attached children need not be in adapter order, so the loop keeps the maximum; with
            // no children it stays -1.
            for (int index = 0; index < count; index++) {
                View element = layoutManager.getChildAt(index);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) element.getLayoutParams();
                int adapterPosition = layoutParams.getViewAdapterPosition();
                lastVisiblePosition = Math.max(lastVisiblePosition, adapterPosition);
            }
            int number = adapter.getItemCount();
            // Example: with 20 items and last position 15, 20 - 15 = 5 is below 6, so load; at
            // position 13 the result is 7, so no load.
            shouldPreload = number - lastVisiblePosition < this.number;
        }

        return shouldPreload;
    }
}
