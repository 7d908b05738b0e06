/*
 * Dialog body that lists the tool ids in Constants.FUNCTION_IDS so the user can pick one. A pick
 * records selectedTool and changed, then for some tools starts what they need. For "offscreen"
 * that is a device-admin confirmation; for "flashlight" and "screenshot" a camera or storage
 * permission; for "autobrightness", "autorotate" and "hotspot" settings-write access. Finally the
 * owner's dialog is dismissed if assigned. The permission paths cast the context to Activity, so
 * the view must be built with one.
 */
package com.tools.lgv30.floatingbar.customview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.RelativeLayout;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.adapter.ToolListAdapter;
import com.tools.lgv30.floatingbar.util.Constants;

import java.util.List;

/**
 * ToolsView.java
 * <p/>
 * Tool selection view
 */
public final class ToolsView extends RelativeLayout {

    /**
     * Needed context object
     */
    private Context context;

    /**
     * Tool select listener
     */
    private ToolListAdapter.ToolSelectListener listener;

    /**
     * Recycler view
     */
    private RecyclerView recyclerView;

    /**
     * Layout manager
     */
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Dialog
     */
    public android.support.v7.app.AlertDialog dialog;

    /**
     * Track if changed or not
     */
    public boolean changed = false;

    /**
     * String that contains the selected tool
     */
    public String selectedTool;

    /**
     * Constructs a tool selection view using the provided context
     *
     * @param context     needed context object
     * @param currentPref selected tool
     */
    public ToolsView(final Context context, final String currentPref) {

        super(context);
        this.selectedTool = currentPref;

        this.context = context;

        // Unlike AppListView there is no try here, so an inflation failure propagates to the
        // caller.
        inflate(context, R.layout.view_list_tools, this);

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recyclerView);
        this.layoutManager = new LinearLayoutManager(this.getContext());
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setHasFixedSize(true);

        // toolList refers to the same list object as Constants.FUNCTION_IDS. Removing "screenshot"
        // therefore changes that shared list, and the adapter and the listener's position lookups
        // all see the shorter list.
        List<String> toolList = Constants.FUNCTION_IDS;
        // On API levels below 21 the "screenshot" entry is dropped from the list.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && toolList.contains("screenshot")){
            toolList.remove("screenshot");
        }

        this.listener = new ToolListAdapter.ToolSelectListener() {

            @Override
            public final void onToolSelected(final int position) {

                // position indexes FUNCTION_IDS, the same list given to the adapter below, so rows
                // and ids line up.
                if (!Constants.FUNCTION_IDS.get(position).equals(selectedTool)) {

                    changed = true;

                }

                selectedTool = Constants.FUNCTION_IDS.get(position);

                // The selection is recorded before this confirmation appears, so cancelling it
                // still leaves "offscreen" selected.
                if (Constants.FUNCTION_IDS.get(position).equals("offscreen")) {

                    try {

                        // OK starts the admin request through AdminRequestListener; Cancel only
                        // closes through DismissListener.
                        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getContext());
                        dialogBuilder.setMessage(R.string.enable_admin_instructions);
                        dialogBuilder.setNegativeButton(android.R.string.cancel, new DismissListener(ToolsView.this));
                        dialogBuilder.setPositiveButton(android.R.string.ok, new AdminRequestListener(ToolsView.this));
                        dialogBuilder.create();
                        dialogBuilder.show();

                    } catch (Exception e) {

                        e.printStackTrace();

                    }

                } else if (Constants.FUNCTION_IDS.get(position).equals("flashlight")) {
                    // Runtime permission requests exist only from API 23, so older devices skip
                    // them. The request codes (1001 here, 1008 and 1002 below) let the activity
                    // tell the results apart.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                            ((Activity) getContext()).requestPermissions(new String[]{Manifest.permission.CAMERA}, 1001);

                        }
                    }
                } else if (Constants.FUNCTION_IDS.get(position).equals("screenshot")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                            ((Activity) getContext()).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1008);

                        }
                    }
                } else if (Constants.FUNCTION_IDS.get(position).equals("autobrightness") || Constants.FUNCTION_IDS.get(position).equals("autorotate")
                        || Constants.FUNCTION_IDS.get(position).equals("hotspot")) {

                    // This is requested by its string name; the request and the settings screen
                    // below both run only when the check fails and no rationale is to be shown.
                    final String[] permissions = {"android.permission.WRITE_SETTINGS"};

                    if (android.support.v4.content.ContextCompat.checkSelfPermission(getContext(), "android.permission.WRITE_SETTINGS") != PackageManager.PERMISSION_GRANTED &&
                            !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale((Activity)getContext(), "android.permission.WRITE_SETTINGS")) {

                        android.support.v4.app.ActivityCompat.requestPermissions((Activity) getContext(), permissions, 1002);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            // From API 23, settings-write access follows Settings.System.canWrite;
                            // when it is false, this package's system settings screen opens with
                            // request code 1002.
                            if (!Settings.System.canWrite(getContext())) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getContext().getPackageName()));
                                ((Activity) getContext()).startActivityForResult(intent, 1002);
                            }

                        }

                    }

                }

                // The dialog is dismissed for every pick, after any permission or admin request
                // has been started.
                if (dialog != null) {

                    dialog.dismiss();

                }

            }

        };

        // The current selectedTool is passed so the adapter can mark the tool already chosen.
        ToolListAdapter adapter = new ToolListAdapter(this.context, Constants.FUNCTION_IDS,
                this.selectedTool, this.listener);

        this.recyclerView.setAdapter(adapter);

    }

}
