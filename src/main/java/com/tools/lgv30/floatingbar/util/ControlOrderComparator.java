/*
 * Sorts shortcuts by ascending order field, returning -1, 0 or 1, so ties keep their input order
 * under a stable sort.
 */
package com.tools.lgv30.floatingbar.util;

import com.tools.lgv30.floatingbar.control.Shortcut;

import java.util.Comparator;

public final class ControlOrderComparator implements Comparator<Shortcut> {
    @Override
    public final int compare(Shortcut a, Shortcut b) {
        return a.order > b.order ? 1 : a.order == b.order ? 0 : -1;
    }
}
