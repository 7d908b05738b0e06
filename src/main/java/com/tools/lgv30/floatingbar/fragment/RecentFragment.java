/*
 * Builds the RECENT tab screen, whose enable switch counts as on only when the stored flag is
 * "true" and AccessibilityActionService is enabled. When the user checks the switch while the
 * service is off, a dialog offers to open the accessibility settings with request code 1006.
 * onActivityResult then either saves and broadcasts the enabled state or unchecks the switch. A
 * dismiss listener also unchecks the switch if the service is still off when the dialog closes.
 * The shortcut list and its hint are hidden on this tab.
 */
package com.tools.lgv30.floatingbar.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.control.Shortcut;
import com.tools.lgv30.floatingbar.customview.CustomSwitch;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.service.AccessibilityActionService;
import com.tools.lgv30.floatingbar.util.CommonUtils;

/**
 * Fragment class for RECENT tab
 */
public final class RecentFragment extends BaseBarFragment {
    /**
     * The same object as enableSwitch, assigned in setupToggle. The dialog listeners and
     * onActivityResult use it to change the switch state.
     */
    CustomSwitch recentSwitch;

    /**
     * Method called for initialization of toggle and related subviews
     */
    @Override
    public final void setupToggle() {
        final String enableKey = page + "_ENABLE";
        boolean enabled = ShortcutCache.getValue(getContext(), enableKey, "false").equals("true");
        enableSwitch.setText(R.string.enable_recent);
        recentSwitch = enableSwitch;
        // The stored flag alone is not enough. If the accessibility service has been turned off
        // since, the switch shows unchecked.
        recentSwitch.setChecked(enabled && CommonUtils.isAccessibilityServiceEnabled(getActivity(), AccessibilityActionService.class));
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Nothing is saved on this path. Saving waits for onActivityResult once the user
                // comes back from settings.
                if (isChecked && !CommonUtils.isAccessibilityServiceEnabled(getActivity(), AccessibilityActionService.class)) {

                    final RecentFragment fragment = RecentFragment.this;
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(fragment
                            .getActivity(), R.style.DialogStyle);
                    builder.setMessage(fragment.getString(R.string.dialog_accessibility));
                    // Not cancelable, so only the two buttons close it, and both go through
                    // dismiss.
                    builder.setCancelable(false);
                    // The null listeners are replaced in onShow with click listeners that close
                    // the dialog themselves.
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    final android.support.v7.app.AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialogInterface) {
                            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                            positiveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                        // Opens accessibility settings. If this fails, the
                                        // exception is printed and the dialog still closes.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                        // Start the settings screen through the fragment host
                                        if (fragment.getHost() == null) {
                                            throw new IllegalStateException("Fragment " + fragment + " not attached to Activity");
                                        }
                                        // 1006 is the code that onActivityResult checks before
                                        // re-reading the service state.
                                        fragment.startActivityForResult(intent, 1006);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    dialogInterface.dismiss();
                                }
                            });
                            negativeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialogInterface.dismiss();
                                }
                            });
                        }
                    });
                    dialog.show();
                    // Example: after OK the dialog is dismissed while the service is still off, so
                    // the switch is unchecked, which saves "false" through the listener. Later,
                    // onActivityResult finds the service on, saves "true", and checks the switch
                    // again. That second check goes through the else branch and saves and
                    // broadcasts once more.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (!CommonUtils.isAccessibilityServiceEnabled(fragment.getActivity(), AccessibilityActionService.class)) {
                                fragment.recentSwitch.setChecked(false);
                            }
                        }
                    });
                } else {
                    // Reached when unchecking, or when checking while the service is already
                    // enabled. In both cases the value is saved before the broadcast.
                    ShortcutCache.saveValue(getContext(), enableKey, String.valueOf(isChecked));
                    CommonUtils.sendPageChangeBroadcast(getContext(), page, isChecked);
                }
            }
        });
    }

    /**
     * Standard view creation process
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recent, container, false);
        // Set before bindViews, because setupToggle builds the enable key from page.
        page = Shortcut.Category.RECENT;
        bindViews(rootView);

        // The shortcut list and hint from the shared layout are hidden for this tab.
        View recent = rootView.findViewById(R.id.list_shortcut);
        recent.setVisibility(View.GONE);
        View recentDesc = rootView.findViewById(R.id.hint_shortcut);
        recentDesc.setVisibility(View.GONE);
        return rootView;
        
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the accessibility settings round trip is handled. The service state is re-checked
        // instead of relying on resultCode.
        if (requestCode == 1006) {
            if (!CommonUtils.isAccessibilityServiceEnabled(getActivity(), AccessibilityActionService.class)) {
                recentSwitch.setChecked(false);
            } else {
                String enableKey = page + "_ENABLE";
                ShortcutCache.saveValue(getContext(), enableKey, "true");
                CommonUtils.sendPageChangeBroadcast(getContext(), page, true);
                // Checking the switch here runs the listener again. The service is now enabled, so
                // that run takes the save-and-broadcast branch.
                recentSwitch.setChecked(true);
            }
        }
    }
}
