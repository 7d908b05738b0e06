/*
 * onCreateView inflates the Applications layout, fixes page to the application category and hands
 * the view to bindViews from BaseBarFragment. setupToggle ties the enable switch to the
 * "<page>_ENABLE" value in ShortcutCache.
 */
package com.tools.lgv30.floatingbar.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.control.Shortcut;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.util.CommonUtils;

/**
 * Applications page. Unlike the other pages, its enable flag defaults to "true", matching
 * MainService, which shows this page unless "<page>_ENABLE" says otherwise.
 */
public final class ApplicationsFragment extends BaseBarFragment {
    @Override
    public final void setupToggle() {
        final String key = page + "_ENABLE";
        // Any stored value other than "true" reads as off, while a missing key reads as on.
        boolean appsEnabled = ShortcutCache.getValue(getContext(), key, "true").equals("true");
        enableSwitch.setText(R.string.enable_apps);
        // The switch is checked before the listener is attached, so showing the saved state
        // neither saves it again nor sends a broadcast.
        enableSwitch.setChecked(appsEnabled);
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Every change is saved and broadcast immediately.
                ShortcutCache.saveValue(getContext(), key, String.valueOf(isChecked));
                // The page and its new state go out together right after the value is stored.
                CommonUtils.sendPageChangeBroadcast(getContext(), page, isChecked);
            }
        });
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_applications, container, false);
        // Set before bindViews, which builds its cache keys from `page`.
        page = Shortcut.Category.APPLICATION;
        bindViews(view);
        return view;
    }
}
