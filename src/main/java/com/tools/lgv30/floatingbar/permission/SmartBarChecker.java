/*
 * Reports whether Build exposes a public hasSmartBar method found by reflection, and returns false
 * on any lookup failure.
 */
package com.tools.lgv30.floatingbar.permission;

import android.os.Build;

import java.lang.reflect.Method;

public final class SmartBarChecker {

    public static boolean hasSmartBar() {
        try {
            Method method = Build.class.getMethod("hasSmartBar");
            return method != null;
        } catch (final Exception ex) {
            return false;
        }
    }

}
