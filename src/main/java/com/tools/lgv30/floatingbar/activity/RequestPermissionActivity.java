/*
 * Permission screen whose start button appears only while PermissionUtils reports that every
 * permission is granted. Pressing the button opens MainActivity and closes this screen, and the
 * toolbar's up arrow finishes it with a fade.
 */
package com.tools.lgv30.floatingbar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.util.PermissionUtils;

public class RequestPermissionActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private TextView startButton;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_permission);

        startButton = (TextView) findViewById(R.id.btn_welcome_start);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.request_permission));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mainIntent = new Intent(RequestPermissionActivity.this, MainActivity.class);
                // NEW_TASK with SINGLE_TOP reuses a MainActivity already on top instead of
                // stacking another. The finish call then removes this screen from the back stack.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                RequestPermissionActivity.this.startActivity(mainIntent);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Called right after finish so the screen closes with a fade instead of the
                // default transition.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked in onResume rather than onCreate, so the button updates when the user returns
        // after granting permissions elsewhere, such as in system settings.
        if (PermissionUtils.hasAllPermissions(this)) {
            startButton.setVisibility(View.VISIBLE);
        } else {
            startButton.setVisibility(View.GONE);
        }
    }
}
