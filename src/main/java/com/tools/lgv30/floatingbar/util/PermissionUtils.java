/*
 * Checks special app permissions through platform APIs. Before Android M, every check except the
 * notification listener check returns true without asking.
 */
package com.tools.lgv30.floatingbar.util;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.tools.lgv30.floatingbar.service.RemoteControllerService;

public final class PermissionUtils {

    public static boolean hasDndAccess(Context c) {
        // The || short-circuits, so isNotificationPolicyAccessGranted, which exists only from M
        // on, is never called on older versions.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ((NotificationManager) c.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted();
    }

    public static boolean isNotificationListenerEnabled(Context c) {
        ComponentName cn = new ComponentName(c, RemoteControllerService.class);
        // The secure setting lists the flattened names of enabled listener components. A substring
        // match on this service's package/class name finds it, and an unset (null) setting gives
        // false.
        String flat = Settings.Secure.getString(c.getContentResolver(), "enabled_notification_listeners");
        return flat != null && flat.contains(cn.flattenToString());
    }

    public static boolean hasAllPermissions(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (isNotificationListenerEnabled(context) && Settings.canDrawOverlays(context) && Settings.System.canWrite(context));
    }

}
