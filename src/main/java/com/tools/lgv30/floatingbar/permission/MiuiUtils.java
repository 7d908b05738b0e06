/*
 * isMiui checks the version property that getMiuiVersion reads. getPermissionManagerIntent builds
 * an Intent for MIUI's permission editor only when some activity handles it. canDrawOverlays reads
 * the overlay app op by reflection. None of them throws: each failure turns into an empty string,
 * null or false.
 */
package com.tools.lgv30.floatingbar.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * MIUI detection and its own permission editor. Below API 23 MIUI keeps the overlay right as an
 * app op that the user can switch off in that editor.
 */
public final class MiuiUtils {

    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String ACTION_PERMISSION_EDITOR = "miui.intent.action.APP_PERM_EDITOR";
    private static final String EXTRA_PACKAGE_NAME = "extra_pkgname";
    /**
     * AppOpsManager.OP_SYSTEM_ALERT_WINDOW, hidden from the public API.
     */
    private static final int OP_SYSTEM_ALERT_WINDOW = 24;

    public static boolean isMiui() {
        // Any non-empty version name counts as MIUI; a missing property and an unreadable
        // build.prop both give false.
        return !TextUtils.isEmpty(getMiuiVersion());
    }

    /**
     * The MIUI version name from build.prop, e.g. "V5". An empty string when it is not MIUI or
     * build.prop cannot be read.
     */
    public static String getMiuiVersion() {
        try {
            String version = new BuildProperties().getProperty(KEY_MIUI_VERSION_NAME);
            return version == null ? "" : version;
        } catch (final IOException ex) {
            return "";
        }
    }

    /**
     * Returns null when no activity answers the MIUI permission editor action.
     */
    public static Intent getPermissionManagerIntent(Context context, String packageName) {
        Intent intent = new Intent(ACTION_PERMISSION_EDITOR);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        // MATCH_DEFAULT_ONLY limits the check to activities that accept CATEGORY_DEFAULT, which
        // startActivity needs for an implicit Intent.
        if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            return null;
        }
        return intent;
    }

    /**
     * Reads the overlay app op for this app through the hidden checkOp(int, int, String).
     */
    public static boolean canDrawOverlays(Context context) {
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Any reflection failure, such as a missing method or an exception thrown by it, ends
            // in the catch and gives false.
            Method method = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
            int mode = (Integer) method.invoke(manager, OP_SYSTEM_ALERT_WINDOW, context.getApplicationInfo().uid, context.getPackageName());
            // Only MODE_ALLOWED counts; the ignored, errored and default modes all read as not
            // allowed.
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (final Exception ex) {
            return false;
        }
    }

}
