/*
 * Shows the CHROME bar page: onCreateView inflates its layout, sets `page` before bindViews
 * because the base class needs it, and setupToggle ties the enable switch to the "<page>_ENABLE"
 * cache value, which is saved and broadcast only when CommonUtils.isReady allows it.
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

public final class ChromeFragment extends BaseBarFragment {
    @Override
    public final void setupToggle() {
        final String key = page + "_ENABLE";
        // The flag is stored as the text "true" or "false", and any other stored text reads as
        // off.
        boolean chromeEnabled = ShortcutCache.getValue(getContext(), key, "false").equals("true");
        enableSwitch.setText(R.string.enable_chromes);
        enableSwitch.setChecked(chromeEnabled);
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(CommonUtils.isReady(getActivity())) {
                    ShortcutCache.saveValue(getContext(), key, String.valueOf(isChecked));
                    CommonUtils.sendPageChangeBroadcast(getContext(), page, isChecked);
                } else {
                    enableSwitch.setChecked(false);
                    CommonUtils.showToast(getActivity(), getString(R.string.pro_request));
                }
            }
        });
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chrome, container, false);
        // This must come before bindViews, which builds cache keys and broadcast filters from
        // `page`.
        page = Shortcut.Category.CHROME;
        bindViews(view);
        return view;
    }
}
