/*
 * Orders AppEntry objects by their lowercased labels using String.compareTo, so entries with empty
 * labels come first.
 */
package com.tools.lgv30.floatingbar.util;

import java.util.Comparator;

public final class AppLabelComparator implements Comparator<AppEntry> {
    @Override
    public final int compare(AppEntry a, AppEntry b) {
        return a.label.compareTo(b.label);
    }
}
