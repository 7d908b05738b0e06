/*
 * Thin subclass of MaterialBetterSpinner that only forwards the three standard view constructors,
 * so layouts can use it under this package's name.
 */
package com.tools.lgv30.floatingbar.customview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * CustomSpinner
 *
 * Custom spinner class
 */
public class CustomSpinner extends com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner {

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
