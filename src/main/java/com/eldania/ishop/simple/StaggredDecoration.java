/*
 * Gives every list item the item_default_space dimension on its left and right, and a bottom gap
 * of the same size except for the last two adapter positions, which use header_spaceSize.
 */
package com.eldania.ishop.simple;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.eldania.ishop.R;

public class StaggredDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int index = parent.getChildAdapterPosition(view);
        int index_space = parent.getContext().getResources().getDimensionPixelSize(R.dimen.item_default_space);
        int footer_size = parent.getContext().getResources().getDimensionPixelSize(R.dimen.header_spaceSize);
        outRect.left = index_space;
        outRect.right = index_space;
        int count = parent.getAdapter().getItemCount();
        // Two positions get the footer gap: with 10 items, positions 8 and 9 use footer_size.
        if (index == count - 1 || index == count - 2) {
            outRect.bottom = footer_size;
        } else {
            outRect.bottom = index_space;
        }
    }
}
