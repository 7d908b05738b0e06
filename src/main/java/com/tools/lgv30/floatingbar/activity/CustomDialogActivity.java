/*
 * Shows an alert dialog that asks the user to open the system accessibility settings, and ends the
 * activity however the dialog closes. OK opens the settings screen in a new, cleared task that is
 * kept out of recents. Cancel or any other dismissal just finishes.
 */
package com.tools.lgv30.floatingbar.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.tools.lgv30.floatingbar.R;

public class CustomDialogActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogStyle);
        builder.setMessage(getString(R.string.dialog_accessibility));
        // The null listeners are placeholders. The real handlers are attached in onShow, because
        // getButton only returns the buttons once the dialog is shown. A click listener set on the
        // button itself replaces the dialog's built-in handler, so these clicks no longer dismiss
        // the dialog, and each handler calls finish instead.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btnPositive = dialog.getButton(Dialog.BUTTON_POSITIVE);
                Button btnNegative = dialog.getButton(Dialog.BUTTON_NEGATIVE);

                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = null;
                        // If no activity handles the settings action, startActivity throws. The
                        // exception is logged and the activity still finishes.
                        try {
                            intent = new Intent();
                            intent.setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            finish();
                        }
                        finish();
                    }
                });

                btnNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }
        });

        dialog.show();
        // Registered after show, this covers dismissals that do not come from the two buttons,
        // such as back, so the activity does not stay open once its dialog is gone.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }
}
