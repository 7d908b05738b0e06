/*
 * Builds the TOOLS tab screen: an enable switch and a "hide bar on screenshot" check box, both
 * stored in ShortcutCache as "true"/"false" strings. onCreateView assigns page to TOOL before
 * bindViews, and setupToggle builds its page + "_ENABLE" key from page. Toggling the switch saves
 * the value and then sends a page-change broadcast. The check box only saves its value.
 */
package com.tools.lgv30.floatingbar.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.control.Shortcut;
import com.tools.lgv30.floatingbar.customview.CustomCheckBox;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.util.CommonUtils;

/**
 * Fragment class containing list of shortcuts for TOOLS tab
 */
public final class ToolsFragment extends BaseBarFragment {
    /**
     * Bound to the chkHideOnScreenshot view. Its state mirrors the HIDE_BAR_ON_SCREENSHOT entry.
     */
    CustomCheckBox screenshotCheck;

    /**
     * Method called for initialization of toggle and related subviews
     */
    @Override
    public final void setupToggle() {
        final String enableKey = page + "_ENABLE";
        // A missing entry defaults to "false", so the tab starts disabled.
        boolean enabled = ShortcutCache.getValue(getContext(), enableKey, "false").equals("true");
        enableSwitch.setText(R.string.enable_tools);
        // Restored before the listener is attached, so loading the state does not trigger a save
        // or broadcast.
        enableSwitch.setChecked(enabled);
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved before the broadcast is sent. Each toggle writes the value, whether it is
                // checking or unchecking.
                ShortcutCache.saveValue(getContext(), enableKey, String.valueOf(isChecked));
                CommonUtils.sendPageChangeBroadcast(getContext(), page, isChecked);
            }
        });
    }

    /**
     * Standard view creation process
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_tools, container, false);
        // Set before bindViews, because the enable key depends on page.
        page = Shortcut.Category.TOOL;
        screenshotCheck = (CustomCheckBox) rootView.findViewById(R.id.chkHideOnScreenshot);
        bindViews(rootView);
        // This value lives in ShortcutCache rather than in CommonUtils prefs, and it is read back
        // with the same key when it is written.
        final boolean enabled = ShortcutCache.getValue(
                getContext(), "HIDE_BAR_ON_SCREENSHOT", "false").equals("true");
        screenshotCheck.setChecked(enabled);
        screenshotCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ShortcutCache.saveValue(getContext(), "HIDE_BAR_ON_SCREENSHOT", String.valueOf(isChecked));
            }
        });
        return rootView;
    }
}
