/*
 * Callback receiving a view along with its horizontal and vertical scroll positions.
 */
package com.eldania.ishop.widget;

import android.view.View;

public interface OnScrollListener {

    void onScrollChange(View view, int scrollX, int scrollY);
}
