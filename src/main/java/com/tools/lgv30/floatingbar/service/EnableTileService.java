/*
 * Quick Settings tile that shows and toggles whether MainService is running. onStartListening
 * refreshes icon, label and state whenever the tile becomes visible, and onClick starts or stops
 * the service and sets the state opposite to what it found.
 */
package com.tools.lgv30.floatingbar.service;

import android.annotation.TargetApi;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.util.CommonUtils;

@TargetApi(Build.VERSION_CODES.N)
public class EnableTileService extends TileService {

    @Override
    public void onClick() {
        try {
            boolean isServiceRunning = CommonUtils.isServiceRunning(getApplicationContext(), MainService.class);

            if (isServiceRunning) {
                CommonUtils.stopMainService(getApplicationContext());
            } else {
                CommonUtils.ensureServiceRunning(getApplicationContext());
            }

            Tile tile = getQsTile();
            // The state is the inverse of the value read before toggling, so the tile shows the
            // intended result without checking the service again.
            tile.setState(!isServiceRunning ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.updateTile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStartListening() {
        try {
            Tile tile = getQsTile();

            tile.setIcon(Icon.createWithResource(this, R.drawable.ic_tile));
            tile.setLabel(getString(R.string.app_name));

            // Without overlay permission the tile is marked unavailable instead of reflecting the
            // service state.
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                tile.setState(Tile.STATE_UNAVAILABLE);
            } else {
                boolean isServiceRunning = CommonUtils.isServiceRunning(getApplicationContext(), MainService.class);
                tile.setState(isServiceRunning ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            }

            tile.updateTile();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
    }

}
