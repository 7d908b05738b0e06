/*
 * One bar shortcut: icon, label, background colour, order, owning package and a category.
 */
package com.tools.lgv30.floatingbar.control;

import android.graphics.drawable.Drawable;

public final class Shortcut {
    public Drawable icon;
    public String label;
    public int bgColor;
    public int order;
    public Category category;
    public String packageName;

    /**
     * The parameter order puts packageName before category, unlike the field order.
     */
    public Shortcut(Drawable icon, String label, int bgColor, int order, String packageName, Category category) {
        this.icon = icon;
        this.label = label;
        this.bgColor = bgColor;
        this.order = order;
        this.category = category;
        this.packageName = packageName;
    }

    public enum Category {
        APPLICATION,
        CONTACT,
        TOOL,
        CHROME,
        WEATHER,
        MUSIC,
        EVENT,
        RECENT,
    }
}
