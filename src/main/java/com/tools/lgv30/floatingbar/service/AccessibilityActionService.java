/*
 * Accessibility service that watches window-state changes to track the foreground app and performs
 * navigation actions on request. onAccessibilityEvent keeps the current and previous activity
 * pair. On each switch to a new ordinary app it pushes that package to the front of the RECENT
 * slots stored through ShortcutCache, then broadcasts a page change. onStartCommand reads an
 * action code, runs the matching global action or relaunches the previous activity, and stops
 * itself. Action 7 relies on the pair built up by earlier events in the same instance.
 */
package com.tools.lgv30.floatingbar.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import com.tools.lgv30.floatingbar.control.Shortcut;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.util.CommonUtils;
import com.tools.lgv30.floatingbar.util.Constants;

public class AccessibilityActionService extends AccessibilityService {
    /**
     * Static, so the last recorded app is shared by every instance in the process and the same app
     * is never pushed twice in a row.
     */
    private static String lastPackage = "";
    private String previousClass = "";
    private String previousPackage = "";
    private String currentPackage = "";
    private String currentClass = "";
    /**
     * Holds the package of the latest event, including ones filtered out below; action 7 checks it
     * for the home screen.
     */
    private String eventPackage = "";
    private String eventClass = "";

    public AccessibilityActionService() {
    }

    private ActivityInfo findActivityInfo(ComponentName cname) {
        ActivityInfo info = null;
        try {
            // Only components declared as activities resolve; for any other window class the
            // lookup fails and null is returned.
            info = getPackageManager().getActivityInfo(cname, 0);
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return info;
    }


    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        String currentApp;
        if (event == null) {
            return;
        }
        if (event.getPackageName() == null || event.getClassName() == null) {
            return;
        }

        eventPackage = event.getPackageName().toString();
        eventClass = event.getClassName().toString();

        ComponentName componentName = new ComponentName(eventPackage, eventClass);
        ActivityInfo activityInfo = findActivityInfo(componentName);
        // Windows that are not activities, such as dialogs, are ignored, and so is an event from
        // the package already current.
        boolean isActivity = activityInfo != null;
        if (isActivity && !currentPackage.equals(eventPackage)) {
            // Home and system UI are never stored as current, so after passing through home the
            // previous pair still names the last real app.
            if (!CommonUtils.isDefaultHomeApp(this, eventPackage)) {
                if (!eventPackage.equals("com.android.systemui")) {
                    previousPackage = currentPackage;
                    previousClass = currentClass;
                    currentPackage = eventPackage;
                    currentClass = eventClass;
                    // The short flattened form is package/class, so the part before the slash is
                    // the package name.
                    currentApp = componentName.flattenToShortString().split("/")[0];
                    if (!currentApp.equals(lastPackage)) {
                        if (!currentApp.equalsIgnoreCase("com.tools.lgv30.floatingbar")) {
                            if (!currentApp.equalsIgnoreCase("com.android.systemui")) {
                                if (!currentApp.equalsIgnoreCase("com.google.android.packageinstaller")) {
                                    if (!currentApp.equalsIgnoreCase("android")) {
                                        //khong lay incallui
                                        if (!currentApp.equalsIgnoreCase("com.samsung.android.incallui")) {
                                            if (!currentApp.equalsIgnoreCase("com.google.android.googlequicksearchbox")) {
                                                if (!CommonUtils.isDefaultHomeApp(getApplicationContext(), currentApp)) {
                                                    lastPackage = currentApp;
                                                    int oldIndex = -1;
                                                    // Every slot is read first, because the writes below
                                                    // overwrite values the shift still needs.
                                                    String[] listPackage = new String[Constants.LIMIT];
                                                    for (int i = 0; i < Constants.LIMIT; i++) {
                                                        listPackage[i] = ShortcutCache.getValue(getApplicationContext(), Shortcut.Category.RECENT + "_" + i, "");
                                                        if (listPackage[i].equalsIgnoreCase(lastPackage)) {
                                                            oldIndex = i;
                                                        }
                                                    }
                                                    // Slot 0 always gets the new app, and slots 1 to
                                                    // oldIndex take the old values one place up; with
                                                    // slots A,B,C and C opened, oldIndex is 2, giving
                                                    // C,A,B with later slots unchanged.
                                                    ShortcutCache.saveValue(getApplicationContext(), Shortcut.Category.RECENT + "_" + 0, lastPackage);
                                                    if (oldIndex == -1) {
                                                        // For an app not yet listed, slots 1 to 9 shift, so
                                                        // the old value in slot 9 is dropped.
                                                        oldIndex = 9;
                                                    }
                                                    for (int i = 1; i <= oldIndex; i++) {
                                                        ShortcutCache.saveValue(getApplicationContext(), Shortcut.Category.RECENT + "_" + i, listPackage[i - 1]);
                                                    }
                                                    // Tells the RECENT page to reload from the cache.
                                                    CommonUtils.sendPageChangeBroadcast(getApplicationContext(), Shortcut.Category.RECENT, true);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Only window-state changes are delivered, which is the event type onAccessibilityEvent
        // uses to detect app switches.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        setServiceInfo(info);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Codes 0 to 7 select the action; a missing extra falls back to 0, Back, and any other
        // code does nothing.
        int id = intent.getIntExtra("EXTRA_ACTION", 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            switch (id) {
                case 0:
                    performGlobalAction(GLOBAL_ACTION_BACK);
                    break;
                case 1:
                    performGlobalAction(GLOBAL_ACTION_RECENTS);
                    break;
                case 2:
                    performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                    break;
                case 3:
                    // Actions that need a newer API level are skipped silently on older devices.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
                    }
                    break;
                case 4:
                    performGlobalAction(GLOBAL_ACTION_HOME);
                    break;
                case 5:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
                    }
                    break;
                case 6:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
                    }
                    break;
                case 7:
                    // switch back to the previously used app
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (previousPackage != null && previousClass != null) {
                            // When the latest event came from the home app, Recents opens instead
                            // of relaunching the previous pair.
                            if (CommonUtils.isDefaultHomeApp(this, eventPackage)) {
                                performGlobalAction(GLOBAL_ACTION_RECENTS);
                            } else {
                                try {
                                    ComponentName cName = new ComponentName(previousPackage, previousClass);
                                    Intent lastIntent = new Intent();
                                    lastIntent.setComponent(cName);
                                    // NEW_TASK is required to start an activity from a service;
                                    // CLEAR_TOP clears activities above the target if it already
                                    // sits in its task.
                                    lastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(lastIntent);
                                } catch (Exception ex) {
                                    // If the exact activity cannot be started, the package's
                                    // launch intent is tried instead.
                                    Intent intentLastApp = getPackageManager().getLaunchIntentForPackage(previousPackage);
                                    if (intentLastApp != null) {
                                        intentLastApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intentLastApp);
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }
        // stopSelf is called after every command, whichever code was given.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

}
