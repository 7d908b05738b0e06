package com.tools.lgv30.floatingbar.customview;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.adapter.AppListAdapter;
import com.tools.lgv30.floatingbar.util.CommonUtils;
import com.tools.lgv30.floatingbar.util.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * MusicListView.java
 * <p/>
 * This class shows the music players installed in user's device to him in a list view.
 */
public final class MusicListView extends LinearLayout {

    /**
     * Needed context object
     */
    private Context context;

    /**
     * App select listener
     */
    private AppListAdapter.AppSelectListener listener;

    /**
     * Recycler view
     */
    private RecyclerView recyclerView;

    /**
     * Layout manager
     */
    private RecyclerView.LayoutManager layoutManager;

    /**
     * App list adapter
     */
    private RecyclerView.Adapter adapter;

    /**
     * Alert Dialog
     */
    public AlertDialog dialog;

    /**
     * Track if changed or not
     */
    public boolean changed = false;

    /**
     * String that contains the selected app
     */
    public String selectedReceiver;

    /**
     * Constructs a music player list view using the provided context
     *
     * @param context needed context object
     */
    public MusicListView(final Context context) {

        super(context);

        // The stored selection is read before inflation, so it is set even if the try below fails.
        // Entries are "package/class", as several players may share one receiver class.
        selectedReceiver = new ComponentName(CommonUtils.getStringPref(context, Constants.ACTIVE_MEDIA_PACKET_DEFAULT_KEY, ""),
                CommonUtils.getStringPref(context, Constants.ACTIVE_MEDIA_COMPONENT_DEFAULT_KEY, "")).flattenToString();

        try {

            inflate(context, R.layout.view_list_music_default, this);

            this.context = context;

            this.recyclerView = (RecyclerView)this.findViewById(R.id.recyclerView);
            this.layoutManager = new LinearLayoutManager(this.getContext());
            this.recyclerView.setLayoutManager(this.layoutManager);
            this.recyclerView.setHasFixedSize(true);

            this.listener = new AppListAdapter.AppSelectListener() {

                @Override
                public final void onAppSelected(final String packageName) {

                    // The value compared here is a receiver component from the list below, not a
                    // package name. changed never goes back to false.
                    if (!packageName.equals(MusicListView.this.selectedReceiver)) {

                        changed = true;

                    }

                    MusicListView.this.selectedReceiver = packageName;
                    if (dialog != null) {

                        dialog.dismiss();

                    }

                }

            };

            // Each entry is the "package/class" of a broadcast receiver for media buttons; if none
            // are installed, the list is empty.
            List<String> receivers = findMediaButtonReceivers(context);

            // The last argument is true here, while AppListView passes false.
            this.adapter = new AppListAdapter(this.getContext(), receivers,
                    this.selectedReceiver, this.listener, true);

            this.recyclerView.setAdapter(this.adapter);

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Finds all components that can handle the {@link Intent#ACTION_MEDIA_BUTTON} action in the given context.
     *
     * @param context needed context object
     */
    private static List<String> findMediaButtonReceivers(final Context context) {

        List<String> eligibleComponents = new ArrayList<>();
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // This queries broadcast receivers, not activities; entries keep PackageManager's order,
        // one per matching component.
        List<ResolveInfo> mediaButtonReceivers = context.getPackageManager().queryBroadcastReceivers(mediaButtonIntent,
                PackageManager.GET_INTENT_FILTERS | PackageManager.GET_RESOLVED_FILTER);
        for (int i = 0; i < mediaButtonReceivers.size(); i++) {

            eligibleComponents.add(new ComponentName(mediaButtonReceivers.get(i).activityInfo.packageName,
                    mediaButtonReceivers.get(i).activityInfo.name).flattenToString());

        }
        return eligibleComponents;

    }

}
