/*
 * SwitchCompat subclass that supplies the three standard view constructors, so it can be inflated
 * from layouts. Each constructor also stores the given context in a package-visible field for
 * later use.
 */
package com.tools.lgv30.floatingbar.customview;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * CustomSwitch.java
 *
 * Custom switch class
 */
public class CustomSwitch extends SwitchCompat {

    /**
     * Needed context object
     */
    Context context;

    public CustomSwitch(Context context) {
        super(context);
        this.context = context;
    }

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CustomSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

}
