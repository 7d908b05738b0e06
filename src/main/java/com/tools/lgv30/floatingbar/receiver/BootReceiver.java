/*
 * onReceive reacts only to ACTION_BOOT_COMPLETED and starts the bar through CommonUtils when the
 * stored start-at-boot value is 1; any other action is ignored.
 */
package com.tools.lgv30.floatingbar.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tools.lgv30.floatingbar.util.CommonUtils;

/**
 * Starts the bar after boot when "start at boot" is on in the settings (SERVICE_ACTIVE = 1, the
 * same default the settings screen shows).
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && CommonUtils.getIntPref(context, "com.tools.lgv30.floatingbar.SERVICE_ACTIVE", 1) == 1) {
            CommonUtils.startMainService(context);
        }
    }
}
