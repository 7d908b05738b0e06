/*
 * onCreate reads the Intent to run and asks for the keyguard to go away. From O on,
 * requestDismissKeyguard reports the outcome through its callback. Older versions rely on
 * FLAG_DISMISS_KEYGUARD and notice the unlock in onWindowFocusChanged. Both routes meet in
 * startAction, the only place the Intent is started.
 */
package com.tools.lgv30.floatingbar.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Shows over the keyguard, asks to dismiss it, and once it is gone starts the Intent handed over in
 * the "action" extra. It finishes in every case, so nothing is left on top of the lock screen.
 */
public class UnlockActivity extends Activity {

    /**
     * Intent to run after the unlock, taken from the launching Intent's extras.
     */
    private Intent action;
    private KeyguardManager keyguardManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        action = getIntent().getParcelableExtra("action");
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Lets the window appear over the lock screen so that the dismissal can be asked for from
        // there.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            keyguardManager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override
                public void onDismissSucceeded() {
                    startAction();
                }

                @Override
                public void onDismissError() {
                    // An error or a cancel leaves the device locked, so the Intent is dropped and
                    // the activity just closes.
                    finish();
                }

                @Override
                public void onDismissCancelled() {
                    finish();
                }
            });
        } else {
            // Below O the window flag asks for the dismissal; the window gets focus once the
            // keyguard is gone.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // From O on, the callback starts the Intent, so this route is limited to older versions.
        // Focus alone is not enough, because the window can be focused while it is still shown
        // over the keyguard.
        if (hasFocus && Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !keyguardManager.isKeyguardLocked()) {
            startAction();
        }
    }

    private void startAction() {
        try {
            // A failed start is only logged; finish still runs.
            startActivity(action);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
