/*
 * AppCompatCheckBox subclass that supplies the three standard view constructors, so it can be
 * inflated from layouts. Each constructor also keeps the given context in a package-visible field.
 */
package com.tools.lgv30.floatingbar.customview;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

/**
 * CustomCheckBox.java
 *
 * Custom check box class.
 */
public class CustomCheckBox extends AppCompatCheckBox {

    /**
     * Needed context object
     */
    Context context;

    public CustomCheckBox(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * This two-argument form is the one layout inflation calls, as for the checkbox AppListView
     * looks up by id.
     */
    public CustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CustomCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

}
