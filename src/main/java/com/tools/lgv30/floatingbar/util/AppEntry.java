/*
 * Pairs a resolved activity with its app label, lowercased so that sorting by label ignores letter
 * case.
 */
package com.tools.lgv30.floatingbar.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public final class AppEntry {
    public ResolveInfo resolveInfo;
    public String label;

    public AppEntry(PackageManager pm, ResolveInfo info) {
        this.resolveInfo = info;
        ApplicationInfo appInfo = info.activityInfo.applicationInfo;
        // When there is no ApplicationInfo the label is empty, and an empty label sorts before
        // every other label.
        String label = appInfo != null ? pm.getApplicationLabel(appInfo).toString() : "";
        this.label =  label.toLowerCase();
    }
}
