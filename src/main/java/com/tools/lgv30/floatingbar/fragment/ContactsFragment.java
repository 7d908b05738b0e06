/*
 * Shows the CONTACT bar page, whose enable switch needs both READ_CONTACTS and CALL_PHONE, plus a
 * checkbox stored as "CALL_DIRECT". Switching on without both permissions starts a permission
 * request and sets the switch back off. onRequestPermissionsResult turns the page on only when
 * every requested permission is granted. Switching off, or on with both permissions held, saves
 * "<page>_ENABLE" and broadcasts the change, but only when CommonUtils.isReady allows it.
 */
package com.tools.lgv30.floatingbar.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.control.Shortcut;
import com.tools.lgv30.floatingbar.customview.CustomCheckBox;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.util.CommonUtils;

public final class ContactsFragment extends BaseBarFragment {
    /**
     * Mirrors the "CALL_DIRECT" cache value; it is looked up in onCreateView before bindViews.
     */
    CustomCheckBox contactDetailBox;
    /**
     * Matched in onRequestPermissionsResult to pick out this fragment's own permission result.
     */
    int requestCode = 1000;

    @Override
    public final void setupToggle() {
        final String key = page + "_ENABLE";
        boolean contactsEnabled = ShortcutCache.getValue(getContext(), key, "false").equals("true");
        enableSwitch.setText(R.string.enable_contacts);
        enableSwitch.setChecked(contactsEnabled);
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(CommonUtils.isReady(getActivity())) {
                    // Permissions are checked only when switching on; switching off goes straight
                    // to saving.
                    if(isChecked && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)!=PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE)!=PackageManager.PERMISSION_GRANTED)) {
                        String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE};
                        requestPermissions(permissions, requestCode);
                        // This setChecked(false) runs the listener again with false, which takes
                        // the save branch and stores and broadcasts "off" while the request is
                        // pending.
                        enableSwitch.setChecked(false);
                    } else {
                        ShortcutCache.saveValue(getContext(), page + "_ENABLE", String.valueOf(isChecked));
                        CommonUtils.sendPageChangeBroadcast(getContext(), page, isChecked);
                    }
                } else {
                    enableSwitch.setChecked(false);
                    CommonUtils.showToast(getActivity(), getString(R.string.pro_request));
                }
            }
        });
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contacts, container, false);
        // Set before bindViews, which reads it.
        page = Shortcut.Category.CONTACT;
        contactDetailBox = (CustomCheckBox) v.findViewById(R.id.chkOpenContactDetail);
        bindViews(v);
        // Defaults to unchecked when nothing is stored; each toggle is saved at once, with no
        // readiness check and no broadcast.
        contactDetailBox.setChecked(ShortcutCache.getValue(getContext(), "CALL_DIRECT", "false").equals("true"));
        contactDetailBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ShortcutCache.saveValue(getContext(), "CALL_DIRECT", String.valueOf(isChecked));
            }
        });

        return v;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults) ;
        // An empty result array, as when the request is interrupted, is ignored.
        if(requestCode == this.requestCode && grantResults.length > 0) {
            int count = 0;
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    count++;
                }
            }
            // Every requested permission must be granted; with a partial grant the switch stays
            // off. When isReady holds, setChecked(true) already runs the listener's save and
            // broadcast, and the next two lines write them again.
            if (count == grantResults.length) {
                enableSwitch.setChecked(true);
                ShortcutCache.saveValue(getContext(), page + "_ENABLE", "true");
                CommonUtils.sendPageChangeBroadcast(getContext(), page, true);
            }
        }
    }
}
