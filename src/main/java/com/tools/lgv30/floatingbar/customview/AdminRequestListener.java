/*
 * Positive-button handler for the dialog ToolsView shows when the "offscreen" tool is picked. It
 * asks the system to make AdminReceiver a device administrator, then closes the dialog.
 */
package com.tools.lgv30.floatingbar.customview;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import com.tools.lgv30.floatingbar.receiver.AdminReceiver;

final class AdminRequestListener implements DialogInterface.OnClickListener {

    final ToolsView toolsView;

    AdminRequestListener(ToolsView toolsView) {

        this.toolsView = toolsView;

    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {

        try {

            // The intent names AdminReceiver as the component to activate. The view's context must
            // be an Activity for the cast below; if it is not, the exception is caught and
            // printed.
            Intent adminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            ComponentName cn = new ComponentName(toolsView.getContext(), AdminReceiver.class);
            adminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, cn);
            ((Activity) toolsView.getContext()).startActivityForResult(adminIntent, 200);

        } catch (Exception e) {

            e.printStackTrace();

        }

        // This runs after the try, so the dialog closes even when the admin request could not be
        // started.
        dialogInterface.dismiss();

    }

}
