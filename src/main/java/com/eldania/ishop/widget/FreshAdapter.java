package com.eldania.ishop.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * Minimal adapter contract: the item count, a view for each position with optional reuse, and a
 * view type.
 */
public abstract class FreshAdapter {
	
    /**
     * How many items are in the adapter.
     * @return The adapter item count.
     */
    public abstract int getCount();

    /**
     * Get a View that displays the data at the specified position
     * in the data set.
     *
     * @param position   position of the item whose data we want within the adapter's
     *                   data set
     * @param convertView The old view to reuse, if possible. Note: You should check
     *                   that this view is non-null and of an appropriate type before
     *                   using. If it is not possible to convert this view to display
     *                   the correct data,this method can create a new view.
     * @param parent     The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    public abstract View getView(int position, View convertView, ViewGroup parent);
    
    /**
     * Main adapter Item type method.
     * @param position
     * @return
     */
    public int getViewType(int position) {
		// By default every position shares type 0, so any view may be reused for any position.
		return 0;
	}
    
}
