/*
 * Dialog body that lets the user pick one launchable app from a searchable list. The owner assigns
 * dialog, shows the view, and after it closes reads selectedApp and changed. Each search text
 * change or checkbox toggle rebuilds the adapter from AppInfoHelper.listLaunchableApps(checkbox
 * state, query text), passing the current selectedApp. Tapping an app records it, sets changed
 * when it differs from the previous pick, and dismisses the dialog if one is assigned.
 */
package com.tools.lgv30.floatingbar.customview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.adapter.AppListAdapter;
import com.tools.lgv30.floatingbar.control.AppInfoHelper;

/**
 * AppListView.java
 * <p/>
 * App list view
 */
public final class AppListView extends RelativeLayout {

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
     * Dialog
     */
    public android.support.v7.app.AlertDialog dialog;

    /**
     * Track if changed or not
     */
    public boolean changed = false;

    /**
     * String that contains the selected app
     */
    public String selectedApp;

    /**
     * Constructs an app list view using the provided context
     *
     * @param context     needed context object
     * @param currentPref selected app
     */
    public AppListView(final Context context, final String currentPref) {

        // selectedApp is set before the try, so it still holds currentPref if inflation or list
        // loading throws.
        super(context);
        this.selectedApp = currentPref;
        try {

            // Inflation must come first, because every findViewById below looks inside the
            // inflated layout.
            inflate(context, R.layout.view_list_apps, this);

            this.context = context;

            this.recyclerView = (RecyclerView)this.findViewById(R.id.recyclerView);
            this.layoutManager = new LinearLayoutManager(this.getContext());
            this.recyclerView.setLayoutManager(this.layoutManager);
            this.recyclerView.setHasFixedSize(true);

            this.listener = new AppListAdapter.AppSelectListener() {

                @Override
                public final void onAppSelected(final String packageName) {

                    // changed is only ever set to true here, never cleared, so it reports whether
                    // any pick differed from the value held at that moment.
                    if (!packageName.equals(AppListView.this.selectedApp)) {

                        changed = true;

                    }

                    AppListView.this.selectedApp = packageName;
                    // dialog is public and may still be null if the owner never assigned it; then
                    // a tap only records the selection.
                    if (dialog != null) {

                        dialog.dismiss();

                    }

                }

            };

            // The first list uses the same arguments as an unchecked box with an empty query,
            // false and "".
            this.adapter = new AppListAdapter(this.getContext(), new AppInfoHelper(this.getContext())
                    .listLaunchableApps(false, ""), this.selectedApp, this.listener, false);

            // The search box and checkbox listeners each read the other's current state, so
            // toggling keeps the typed query and typing keeps the checkbox filter.
            final SearchView searchView = (SearchView)this.findViewById(R.id.box_search);
            final CustomCheckBox box = (CustomCheckBox)this.findViewById(R.id.chkSystemApp);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public final void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {

                    // The current selectedApp is passed again so the rebuilt list still marks the
                    // app already chosen.
                    adapter = new AppListAdapter(getContext(), new AppInfoHelper(getContext()).listLaunchableApps(isChecked,
                            searchView.getQuery().toString()), selectedApp, listener, false);

                    recyclerView.setAdapter(null);
                    recyclerView.setAdapter(adapter);

                }

            });
            searchView.setInputType(InputType.TYPE_CLASS_TEXT);
            searchView.setOnQueryTextListener(
                    new android.widget.SearchView.OnQueryTextListener() {

                        @Override
                        public final boolean onQueryTextSubmit(final String query) {

                            // Returning false leaves submit to SearchView's default handling; the
                            // list is already filtered on every text change.
                            return false;

                        }

                        @Override
                        public final boolean onQueryTextChange(final String newText) {

                            // Every keystroke builds a fresh AppInfoHelper and a full new list
                            // with the current checkbox state.
                            adapter = new AppListAdapter(getContext(), new AppInfoHelper(getContext()).listLaunchableApps(
                                    box.isChecked(), newText), selectedApp, listener, false);

                            recyclerView.setAdapter(null);
                            recyclerView.setAdapter(adapter);

                            return false;

                        }

                    });

            // The adapter is attached last; if any earlier step throws, the view is shown without
            // a list.
            this.recyclerView.setAdapter(this.adapter);

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

}
