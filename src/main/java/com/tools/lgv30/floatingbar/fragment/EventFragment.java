/*
 * Shows the EVENT bar page. The enable switch saves "<page>_ENABLE" and broadcasts the change on
 * every toggle, with no readiness or permission check. After bindViews has built the shortcut list
 * and registered the receiver, the list and its hint are hidden, so only the switch and the bar
 * preview show.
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

public final class EventFragment extends BaseBarFragment {
    @Override
    public final void setupToggle() {
        final String key = page + "_ENABLE";
        boolean eventEnabled = ShortcutCache.getValue(getContext(), key, "false").equals("true");
        enableSwitch.setText(R.string.enable_event);
        enableSwitch.setChecked(eventEnabled);
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each toggle is saved as "true" or "false" text and broadcast at once.
                ShortcutCache.saveValue(getContext(), key, String.valueOf(isChecked));
                CommonUtils.sendPageChangeBroadcast(getContext(), page, isChecked);
            }
        });
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event, container, false);
        page = Shortcut.Category.EVENT;
        bindViews(view);

        // Hiding happens after bindViews, so the list is still filled and its listeners attached;
        // only its visibility changes.
        View listShortcuts = view.findViewById(R.id.list_shortcut);
        listShortcuts.setVisibility(View.GONE);

        View hintShortcut = view.findViewById(R.id.hint_shortcut);
        hintShortcut.setVisibility(View.GONE);

        return view;
    }
}
