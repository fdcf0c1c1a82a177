/*
 * Callback contract that hands an implementer the root view to bind.
 */
package com.eldania.ishop.adapter;

import android.view.View;

public interface SingleListener {
    void onBindView(View rootView);
}
