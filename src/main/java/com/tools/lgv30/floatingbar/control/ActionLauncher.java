/*
 * Turns bar button presses into system actions. Accessibility-backed actions first check that
 * AccessibilityActionService is enabled and then start it with the action code as an extra.
 * Assistant and voice command launch activities by intent and show an error toast on failure.
 * Recents uses reflection on older releases, and volume only brings up the system volume panel.
 */
package com.tools.lgv30.floatingbar.control;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.activity.CustomDialogActivity;
import com.tools.lgv30.floatingbar.service.AccessibilityActionService;
import com.tools.lgv30.floatingbar.util.CommonUtils;

import java.lang.reflect.Method;

/**
 * Most actions go through AccessibilityActionService with an EXTRA_ACTION code (back 0, recents 1,
 * power dialog 5, split screen 6, last app 7). If that service is disabled, a dialog is shown
 * instead.
 */
public class ActionLauncher {
    private static final String TAG = ActionLauncher.class.getSimpleName();

    public static void toggleRecents(Context context) {
        // Before Android N the status bar service is driven directly by reflection; from N on, the
        // request goes through the accessibility service like the other actions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            try {
                // Fetches the "statusbar" binder from the platform service registry, builds a
                // proxy through the first nested class's asInterface, then calls toggleRecentApps
                // on it; any failure is printed and ignored, so the press then does nothing.
                Class serviceManager = Class.forName("android.os.ServiceManager");
                Method getService = serviceManager.getMethod("getService", String.class);
                IBinder binder = (IBinder) getService.invoke(serviceManager, "statusbar");
                Class<?> statusBarClass = Class.forName(binder.getInterfaceDescriptor());
                Method asInterface = statusBarClass.getClasses()[0].getMethod("asInterface", IBinder.class);
                Object statusbarObj = asInterface.invoke(null, binder);
                Method toggleRecentApps = statusBarClass.getMethod("toggleRecentApps");
                toggleRecentApps.setAccessible(true);
                toggleRecentApps.invoke(statusbarObj);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // The check decides between sending the action and prompting the user; nothing is
            // queued, so the press is lost until the service is enabled.
            if (CommonUtils.isAccessibilityServiceEnabledLogged(context, AccessibilityActionService.class)) {
                Intent accessibilityService = new Intent(context, AccessibilityActionService.class);
                accessibilityService.putExtra("EXTRA_ACTION", 1);
                context.startService(accessibilityService);
            } else {
                showCustomDialog(context);
            }
        }
    }

    public static void goBack(Context context) {
        if (CommonUtils.isAccessibilityServiceEnabledLogged(context, AccessibilityActionService.class)) {
            Intent accessibilityService = new Intent(context, AccessibilityActionService.class);
            accessibilityService.putExtra("EXTRA_ACTION", 0);
            context.startService(accessibilityService);
        } else {
            showCustomDialog(context);
        }
    }

    public static void showPowerDialog(Context context) {
        if (CommonUtils.isAccessibilityServiceEnabledLogged(context, AccessibilityActionService.class)) {
            Intent accessibilityService = new Intent(context, AccessibilityActionService.class);
            accessibilityService.putExtra("EXTRA_ACTION", 5);
            context.startService(accessibilityService);
        } else {
            showCustomDialog(context);
        }
    }

    public static void toggleSplitScreen(Context context) {
        if (CommonUtils.isAccessibilityServiceEnabledLogged(context, AccessibilityActionService.class)) {
            Intent accessibilityService = new Intent(context, AccessibilityActionService.class);
            accessibilityService.putExtra("EXTRA_ACTION", 6);
            context.startService(accessibilityService);
        } else {
            showCustomDialog(context);
        }
    }

    public static void startAssistant(Context context) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity; if no
            // app handles the intent, the exception is caught and an error toast is shown instead.
            Intent assistantIntent = new Intent(Intent.ACTION_ASSIST)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(assistantIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
            CommonUtils.showToast(context, context.getString(R.string.error));
        }
    }

    public static void switchToLastApp(Context context) {
        if (CommonUtils.isAccessibilityServiceEnabledLogged(context, AccessibilityActionService.class)) {
            Intent accessibilityService = new Intent(context, AccessibilityActionService.class);
            accessibilityService.putExtra("EXTRA_ACTION", 7);
            context.startService(accessibilityService);
        } else {
            showCustomDialog(context);
        }
    }

    public static void startVoiceCommand(Context context) {
        try {
            // Same launch pattern and error handling as startAssistant, but for the voice command
            // action.
            Intent actionVoiceCommand = new Intent(Intent.ACTION_VOICE_COMMAND)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(actionVoiceCommand);
        } catch (Exception ex) {
            ex.printStackTrace();
            CommonUtils.showToast(context, context.getString(R.string.error));
        }
    }

    public static void adjustVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // ADJUST_SAME leaves the music volume unchanged, while FLAG_SHOW_UI makes the system show
        // its volume panel so the user can adjust it.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
    }

    private static void showCustomDialog(Context context) {
        // Shown whenever the accessibility service is disabled; NEW_TASK lets it start from a
        // non-Activity context.
        Intent intent = new Intent(context, CustomDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
