package com.eldania.ishop.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The design-size layout under the name its callers use: a ScaledLayout, so DesignerLayout.LayoutParams
 * is ScaledLayout.LayoutParams and the XML attributes are ScaledLayout's (see res/values/widgets.xml).
 */
public class DesignerLayout extends ScaledLayout {

    public DesignerLayout(Context context) {
        super(context);
    }

    public DesignerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DesignerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
