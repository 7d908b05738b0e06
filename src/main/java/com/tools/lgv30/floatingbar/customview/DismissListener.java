/*
 * Negative-button handler for ToolsView's device-admin dialog; it only closes the dialog.
 */
package com.tools.lgv30.floatingbar.customview;

import android.content.DialogInterface;

/**
 * DismissListener.java and AdminRequestListener.java
 * <p/>
 * Dialog button listeners.
 */
final class DismissListener implements DialogInterface.OnClickListener {

    final ToolsView toolsView;

    DismissListener(ToolsView toolsView) {

        this.toolsView = toolsView;

    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {

        // Closing does not undo anything: selectedTool and changed were already set when
        // "offscreen" was picked.
        dialogInterface.dismiss();

    }

}
