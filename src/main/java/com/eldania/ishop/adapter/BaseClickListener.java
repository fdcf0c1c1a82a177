/*
 * Callback an adapter uses to report a clicked item's view and position.
 */
package com.eldania.ishop.adapter;

import android.view.View;

public interface BaseClickListener {

    public void onClickItem(View view,int postion);

}
