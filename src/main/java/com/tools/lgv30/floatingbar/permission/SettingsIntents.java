/*
 * Picks one SettingsProvider when the class is first loaded and routes both static calls to it:
 * the intent to open for granting overlay permission, and whether that permission is held. On API
 * 23 and above the system overlay screen and Settings.canDrawOverlays are used. Below that, a
 * device with hasSmartBar gets the app details screen, MIUI gets its permission-manager intent,
 * and other devices get no intent. The non-MIUI providers below API 23 check SYSTEM_ALERT_WINDOW
 * through checkSelfPermission.
 */
package com.tools.lgv30.floatingbar.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

public final class SettingsIntents {

    /**
     * Assigned exactly once by the static block below, so it is non-null whenever either static
     * method runs.
     */
    static SettingsProvider impl;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            impl = new OverlaySettings();
        } else if (SmartBarChecker.hasSmartBar()) {
            impl = new DefaultSettings();
        } else if (MiuiUtils.isMiui()) {
            impl = new MiuiSettings();
        } else {
            impl = new FallbackSettings();
        }
    }

    static final class MiuiSettings
            extends BaseSettings {

        @Override
        public final Intent getSettingsIntent(Context context, String packageName) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // MIUI "V5" always gets the app details screen; other versions try the
            // permission-manager intent and fall back to app details when that returns null.
            if (!MiuiUtils.getMiuiVersion().equals("V5")) {
                final Intent miuiIntent = MiuiUtils.getPermissionManagerIntent(context, packageName);
                if (miuiIntent != null) {
                    return miuiIntent;
                }
            }

            return intent;
        }

        @Override
        public final boolean hasOverlayPermission(Context context) {
            return MiuiUtils.canDrawOverlays(context);
        }
    }

    public static Intent getSettingsIntent(Context context, String packageName) {
        return impl.getSettingsIntent(context, packageName);
    }

    public static boolean hasOverlayPermission(Context context) {
        return impl.hasOverlayPermission(context);
    }

    static class FallbackSettings implements SettingsProvider {

        @Override
        public Intent getSettingsIntent(Context context, String packageName) {
            // Callers of getSettingsIntent must handle this null result.
            return null;
        }

        @Override
        public boolean hasOverlayPermission(Context context) {
            final int result = ContextCompat.checkSelfPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW);
            return result == PackageManager.PERMISSION_GRANTED;
        }

    }

    /**
     * Adds nothing, so DefaultSettings inherits the checkSelfPermission test from
     * FallbackSettings.
     */
    static class BaseSettings extends FallbackSettings {
    }

    static final class DefaultSettings
            extends BaseSettings {

        @Override
        public final Intent getSettingsIntent(Context context, String packageName) {
            // Opens this package's app details page.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            return intent;
        }
    }

    interface SettingsProvider {

        Intent getSettingsIntent(Context context, String packageName);

        boolean hasOverlayPermission(Context context);

    }

    @TargetApi(Build.VERSION_CODES.M)
    static final class OverlaySettings extends FallbackSettings {

        @Override
        public final Intent getSettingsIntent(Context context, String packageName) {
            return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
        }

        @Override
        public final boolean hasOverlayPermission(Context context) {
            return Settings.canDrawOverlays(context);
        }

    }

}
