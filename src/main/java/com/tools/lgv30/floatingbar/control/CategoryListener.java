/*
 * Callback that receives a chosen shortcut category along with a package name.
 */
package com.tools.lgv30.floatingbar.control;

public interface CategoryListener {
    public void onCategorySelected(Shortcut.Category category, String packageName);
}
