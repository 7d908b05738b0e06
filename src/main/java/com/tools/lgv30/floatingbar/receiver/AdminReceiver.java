/*
 * Device-admin receiver that relays the enabled and disabled callbacks as the local broadcasts
 * device_admin_enabled and device_admin_disabled after the base class handles them.
 * getAdminComponent builds the component name that refers to this receiver.
 */
package com.tools.lgv30.floatingbar.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class AdminReceiver extends DeviceAdminReceiver {
    public AdminReceiver() {
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("device_admin_disabled"));
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("device_admin_enabled"));
    }

    public static ComponentName getAdminComponent(Context context) {
        return new ComponentName(context, AdminReceiver.class);
    }
}
