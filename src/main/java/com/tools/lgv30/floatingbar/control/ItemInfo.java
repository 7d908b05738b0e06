/*
 * Mutable holder for one selectable list row; checked is a Boolean object, so it may be null.
 */
package com.tools.lgv30.floatingbar.control;

import android.graphics.drawable.Drawable;

public final class ItemInfo {
    public int order;
    public String title;
    public String subtitle;
    public Shortcut.Category category;
    public Boolean checked;
    public Drawable icon;
}
