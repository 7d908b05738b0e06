/*
 * Sends the launch straight on: to MainActivity when PermissionUtils reports all permissions
 * granted, otherwise to RequestPermissionActivity, then finishes itself so it does not remain on
 * the back stack.
 */
package com.tools.lgv30.floatingbar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.tools.lgv30.floatingbar.util.PermissionUtils;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PermissionUtils.hasAllPermissions(this))
            startActivity(new Intent(this, MainActivity.class));
        else
            startActivity(new Intent(this, RequestPermissionActivity.class));

        finish();
    }
}
