package com.eldania.ishop.simple;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.eldania.ishop.R;

/**
 * Puts the default item gap under every item of a list.
 */
public class DefaultLinearDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.bottom = parent.getContext().getResources().getDimensionPixelSize(R.dimen.item_default_space);
    }
}
