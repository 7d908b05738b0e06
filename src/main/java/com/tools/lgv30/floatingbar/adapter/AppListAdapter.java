/*
 * Shows a RecyclerView list of apps to pick from, with one row for each string in packageNames.
 * Each row shows a label and an icon from AppInfoHelper, and the row whose string equals
 * selectedPackage is checked. With showPackage set, each string is a flattened component name that
 * getMediaReceiverPackage maps to a package, and the label and icon come from that package;
 * without it, the string is used as the package itself. A tap reports the row's raw string to
 * AppSelectListener and, in the showPackage mode, also writes the media default preferences.
 */
package com.tools.lgv30.floatingbar.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.control.AppInfoHelper;
import com.tools.lgv30.floatingbar.util.CommonUtils;
import com.tools.lgv30.floatingbar.util.Constants;

import java.util.List;

public final class AppListAdapter extends RecyclerView.Adapter {

    private List<String> packageNames;

    /**
     * Compared with each row's string by equals, so exactly the matching row is checked; an
     * unmatched value leaves every row unchecked.
     */
    private String selectedPackage;

    Context context;

    AppInfoHelper appInfo;

    AppSelectListener listener;

    /**
     * Picks how each row's string is read: as a component name that is resolved to a package, or
     * directly as a package.
     */
    boolean showPackage = false;

    public AppListAdapter(final Context context, final List<String> packNames,
                          final String selectedValue, final AppSelectListener selectListener, final boolean showPackageName) {
        this.context = context;
        showPackage = showPackageName;

        appInfo = new AppInfoHelper(this.context);

        packageNames = packNames;

        selectedPackage = selectedValue;

        // An empty string takes the place of null so that the equals call in onBindViewHolder
        // always has an object to run on.
        if(selectedPackage ==null)
            selectedPackage = "";

        listener = selectListener;
    }

    public static final class AppHolder extends RecyclerView.ViewHolder {

        public View rowView;
        public ImageView iconView;
        public TextView nameView;
        public TextView packageView;
        public AppCompatCheckBox checkBox;

        public AppHolder(View view) {
            super(view);
            rowView = view;
            iconView = (ImageView) view.findViewById(R.id.app_icon);
            nameView = (TextView) view.findViewById(R.id.app_name);
            packageView = (TextView) view.findViewById(R.id.app_pack);
            checkBox = (AppCompatCheckBox) view.findViewById(R.id.check);
        }
    }

    public interface AppSelectListener {
        void onAppSelected(final String packageID);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.list_app_row, viewGroup, false);
        return new AppHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder vHolder, final int i) {
        AppHolder holder = (AppHolder) vHolder;

        // i is always below packageNames.size(), because getItemCount reports that size.
        final String packName = packageNames.get(i);

        String appName;

        Drawable appIcon;

        if (showPackage) {
            holder.packageView.setVisibility(View.VISIBLE);

            // In this mode packName is the form that ComponentName.unflattenFromString parses at
            // click time, and the helper turns it into the package used for the label and icon.
            String appPackage = appInfo.getMediaReceiverPackage(packName);


            appName = appInfo.getAppLabel(appPackage);
            appIcon = appInfo.getAppIcon(appPackage);

            holder.nameView.setText(appName);
            // The second line of the row shows the raw string, not the resolved package.
            holder.packageView.setText(packName);

            // The app icon reaches iconView through Glide's placeholder slot.
            Glide.with(context).load("")
                    .placeholder(appIcon)
                    .into(holder.iconView);

        } else {
            appName = appInfo.getAppLabel(packName);
            appIcon = appInfo.getAppIcon(packName);

            holder.nameView.setText(appName);
            holder.packageView.setText(packName);

            Glide.with(context).load("")
                    .placeholder(appIcon)
                    .into(holder.iconView);

        }

        // Both states are set because holders are recycled, and a row reused from a checked one
        // would otherwise keep its check.
        if (selectedPackage.equals(packName)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        // A new listener is attached on each bind and captures this bind's packName, so a recycled
        // row reports its current string.
        holder.rowView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // With no listener the tap does nothing, and that includes skipping the preference
                // writes below.
                if (listener != null) {
                    listener.onAppSelected(packName);
                    // The listener is notified first. Then the app name, the receiver class and
                    // its package are stored under the media default keys.
                    if (showPackage) {
                        String appPackage = appInfo.getMediaReceiverPackage(packName);
                        String appLabel = appInfo.getAppLabel(appPackage);
                        CommonUtils.putStringPref(context, Constants.MEDIA_APP_NAME_DEFAULT_KEY, appLabel);
                        // Stores the class part of the component name, for example the part after
                        // the slash in "pkg/pkg.Cls".
                        CommonUtils.putStringPref(context, Constants.ACTIVE_MEDIA_COMPONENT_DEFAULT_KEY, ComponentName.unflattenFromString(packName).getClassName());
                        CommonUtils.putStringPref(context, Constants.ACTIVE_MEDIA_PACKET_DEFAULT_KEY,
                                appInfo.getMediaReceiverPackage(packName));
                    }
                }
            }
        });

    }


    @Override
    public int getItemCount() {
        return packageNames.size();
    }
}
