/*
 * Looks up installed-app details through the PackageManager of the context given at construction:
 * icons, labels, a sorted and filtered list of launchable packages, and the package behind a
 * media-button receiver name. Lookups that fail return a fallback, such as the default icon or an
 * empty string, rather than throwing.
 */
package com.tools.lgv30.floatingbar.control;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.tools.lgv30.floatingbar.util.AppEntry;
import com.tools.lgv30.floatingbar.util.AppLabelComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AppInfoHelper {
    private Context context;

    public AppInfoHelper(Context context) {
        this.context = context;
    }

    public final Drawable getAppIcon(String packageName) {
        Drawable drawable;
        try {
            drawable = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            //get default icon otherwise
            drawable = ContextCompat.getDrawable(context, android.R.drawable.sym_def_app_icon);
        }
        return drawable;
    }

    public final List<String> listLaunchableApps(boolean includeSystemApps, String filter) {
        List<String> result = new ArrayList<String>();
        List<AppEntry> appList = new ArrayList<AppEntry>();
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        List<ResolveInfo> availableActivities = context.getPackageManager().queryIntentActivities(i, 0);
        PackageManager pm = context.getPackageManager();
        // A null or blank filter turns filtering off; otherwise the filter is trimmed and
        // lower-cased, then matched with a plain contains against entry.label as AppEntry stores
        // it.
        boolean showAllApps = filter == null || filter.trim().isEmpty();
        if (!showAllApps) {
            filter = filter.trim().toLowerCase();
        }

        for (ResolveInfo res : availableActivities) {
            // System apps are skipped unless includeSystemApps is true; the flag is read from the
            // owning application, not from the activity.
            boolean isSystemApp = (res.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

            if (!includeSystemApps && isSystemApp) {
                continue;
            }
            AppEntry entry = new AppEntry(pm, res);

            if (!showAllApps && !entry.label.contains(filter)) {
                continue;
            }

            appList.add(entry);
        }

        // The sort runs on whole entries so AppLabelComparator sees them. Only package names are
        // returned, one per matching launcher activity, so a package with two launcher activities
        // appears twice.
        Collections.sort(appList, new AppLabelComparator());

        for (AppEntry entry : appList) {
            result.add(entry.resolveInfo.activityInfo.applicationInfo.packageName);
        }
        return result;
    }

    public final String getAppLabel(String packageName) {
        // Returns "" when the package is not installed; the exception is only printed.
        String ret = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInformation = packageManager.getApplicationInfo(packageName, 0);
            if (applicationInformation != null) {
                ret = packageManager.getApplicationLabel(applicationInformation).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the package of the first media-button receiver whose "package/class" equals
     * className exactly, or "" if none matches.
     */
    public final String getMediaReceiverPackage(String className) {
        String result = "";
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // The query covers only broadcast receivers registered for ACTION_MEDIA_BUTTON; a null
        // className throws at the equals call below.
        List<ResolveInfo> resInfos = context.getPackageManager()
                .queryBroadcastReceivers(mediaButtonIntent, PackageManager.GET_INTENT_FILTERS
                        | PackageManager.GET_RESOLVED_FILTER);
        for (int i = 0; i < resInfos.size(); i++) {
            if (className.equals(new ComponentName(resInfos.get(i).activityInfo.packageName, resInfos.get(i).activityInfo.name).flattenToString())) {
                result = resInfos.get(i).activityInfo.packageName;
                break;
            }
        }
        return result;
    }
}
