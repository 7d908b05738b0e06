/*
 * Builds the floating bar's settings screen and keeps every control tied to a stored preference.
 * onCreate finds the views, then for each setting reads the stored value, shows it, and only after
 * that attaches a listener that writes changes back. Most settings are stored as "true"/"false"
 * strings or numbers in ShortcutCache; start at boot, lock position and strength use CommonUtils
 * int prefs. Changes to lock screen, opacity, theme, icon pack and the holiday ornament also send
 * a broadcast or page update so the running bar can react. loadIconPacks fills three parallel
 * lists that the icon pack spinner indexes by position.
 */
package com.tools.lgv30.floatingbar.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.adapter.IconSpinnerAdapter;
import com.tools.lgv30.floatingbar.adapter.TextSpinnerAdapter;
import com.tools.lgv30.floatingbar.control.Shortcut;
import com.tools.lgv30.floatingbar.customview.CustomCheckBox;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.util.CommonUtils;
import com.tools.lgv30.floatingbar.util.Constants;
import com.tools.lgv30.floatingbar.util.IconPackHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SettingActivity extends AppCompatActivity {
    private CustomCheckBox collapseClickOutsideCheckBox;
    private CustomCheckBox noelOrnamentCheckBox;
    private CustomCheckBox startAtBootCheckBox;
    private CustomCheckBox vibrationOnExpandCheckBox;
    private CustomCheckBox lockPositionCheckBox;
    TextView opacityText;
    TextView strengthText;
    private Spinner themeSpinner;
    private LinearLayout customThemeLayout;
    private Spinner iconPackSpinner;
    private SeekBar opacitySeekBar;
    private SeekBar strengthSeekBar;
    private CustomCheckBox hideOnLandscapeCheckBox;
    private CustomCheckBox showOnLockCheckBox;
    /**
     * Filled by loadIconPacks: iconPackPackages holds package names, iconPackLabels and
     * iconDrawables hold what the spinner shows, so a spinner position is looked up in
     * iconPackPackages by the same index.
     */
    private ArrayList<String> iconPackPackages;
    private ArrayList<String> iconPackLabels;
    private ArrayList<Drawable> iconDrawables;
    /**
     * Linear search of theme_values for the stored theme; an unknown or missing value gives 0, the
     * first theme. The theme spinner lists theme_names, so a position here is used as an index
     * into both arrays.
     */
    private int findThemeIndex(String theme) {
        String[] themeValues = SettingActivity.this.getResources().getStringArray(R.array.theme_values);

        for (int i = 0; i < themeValues.length; i++) {
            if (themeValues[i].equals(theme))
                return i;
        }

        return 0;
    }

    /**
     * Returns the spinner position of a stored icon pack package; a package no longer in the list,
     * such as an uninstalled pack, falls back to 0, the "DEFAULT" System entry.
     */
    private int findIconPackIndex(String iconPackPackage) {
        try {
            if (iconPackPackages.contains(iconPackPackage)) {
                return iconPackPackages.indexOf(iconPackPackage);
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Asks IconPackHelper for the installed icon packs, builds the label and icon lists, sets the
     * spinner adapter and selection from the stored "BAR_ICON_PACK", then attaches the selection
     * listener. It uses iconPackSpinner, so it must run after onCreate has found that view.
     */
    private void loadIconPacks() {
        IconPackHelper iconPackHelper = new IconPackHelper();
        iconPackHelper.context = getApplicationContext();
        HashMap<String, IconPackHelper.IconPackLoader> availableIconPacks = iconPackHelper.getIconPacks();

        iconPackPackages = new ArrayList<>();
        iconPackLabels = new ArrayList<>();
        iconDrawables = new ArrayList<>();
        PackageManager packageManager = getApplicationContext().getPackageManager();

        // The first entry stands for the system icons
        iconPackPackages.add("DEFAULT");
        iconPackLabels.add("System");
        iconDrawables.add(AppCompatResources.getDrawable(getApplicationContext(), android.R.drawable.sym_def_app_icon));


        // The keys come from a HashMap, so the packs after the System entry appear in hash
        // iteration order, not sorted by label. The contains check keeps a key equal to "DEFAULT"
        // or one already added from being listed twice.
        for (String iconPackPackage : availableIconPacks.keySet()) {
            if (!iconPackPackages.contains(iconPackPackage)) {
                iconPackPackages.add(iconPackPackage);
                ApplicationInfo applicationInfo = null;
                try {
                    // A package that cannot be found leaves applicationInfo null, so its label
                    // becomes "(unknown)".
                    applicationInfo = packageManager.getApplicationInfo(iconPackPackage, 0);
                } catch (PackageManager.NameNotFoundException e) {
                }
                String label = null;
                if (applicationInfo != null) {
                    try {
                        label = packageManager.getApplicationLabel(applicationInfo).toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                iconPackLabels.add(label != null ? label : "(unknown)");
                Drawable icon;
                try {
                    // When the package is not found the platform's default activity icon is used
                    // in its place.
                    icon = packageManager.getApplicationIcon(iconPackPackage);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    icon = packageManager.getDefaultActivityIcon();
                }

                if (icon != null) {
                    iconDrawables.add(icon);
                }
            }
        }

        IconSpinnerAdapter iconPackAdapter = new IconSpinnerAdapter(getApplicationContext(), iconPackLabels, iconDrawables);
        iconPackSpinner.setAdapter(iconPackAdapter);

        // The selection is set before the listener is attached; if the spinner still reports it,
        // the compare in onItemSelected finds old and new equal and does nothing.
        iconPackSpinner.setSelection(findIconPackIndex(ShortcutCache.getValue(this, "BAR_ICON_PACK", "DEFAULT")));

        iconPackSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter was built from iconPackLabels in the same order as iconPackPackages,
                // so the position picks the matching package.
                String newIconPack = iconPackPackages.get(position);
                String oldIconPack = ShortcutCache.getValue(getApplicationContext(), "BAR_ICON_PACK", "DEFAULT");

                // Runs only for a real change, compared case-insensitively. The cached-icon delete
                // broadcast goes out before the new pack is saved, then the APPLICATION and RECENT
                // pages are told to update and "REDRAW_SETTING" is set to "true".
                if (!oldIconPack.equalsIgnoreCase(newIconPack)) {
                    CommonUtils.sendActionBroadcast(getApplicationContext(), "com.tools.lgv30.floatingbar.DEL_CACHE_ICON_PACK");
                    ShortcutCache.saveValue(getApplicationContext(), "BAR_ICON_PACK", newIconPack);
                    CommonUtils.sendPageUpdateBroadcast(getApplicationContext(), Shortcut.Category.APPLICATION);
                    CommonUtils.sendPageUpdateBroadcast(getApplicationContext(), Shortcut.Category.RECENT);
                    ShortcutCache.saveValue(getApplicationContext(), "REDRAW_SETTING", "true");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception that reaches this outer catch is printed and stops the remaining setup, so
        // later controls keep their layout defaults with no listener. The inner try blocks keep
        // one failing setting from reaching this point.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.setting_activity);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            showOnLockCheckBox = (CustomCheckBox) findViewById(R.id.chkShowOnLock);
            lockPositionCheckBox = (CustomCheckBox) findViewById(R.id.chkLockPostion);
            hideOnLandscapeCheckBox = (CustomCheckBox) findViewById(R.id.chkHideOnLandscape);
            vibrationOnExpandCheckBox = (CustomCheckBox) findViewById(R.id.chkVibrationOnExpand);
            opacitySeekBar = (SeekBar) findViewById(R.id.opacity);
            strengthSeekBar = (SeekBar) findViewById(R.id.strenth);
            opacityText = (TextView) findViewById(R.id.opacity_process);
            strengthText = (TextView) findViewById(R.id.strength_process);

            collapseClickOutsideCheckBox = (CustomCheckBox) findViewById(R.id.chkCollapseClickOutside);
            noelOrnamentCheckBox = (CustomCheckBox) findViewById(R.id.chkNoelOrnament);
            startAtBootCheckBox = (CustomCheckBox) findViewById(R.id.ckStartAtboot);
            themeSpinner = (Spinner) findViewById(R.id.spTheme);
            iconPackSpinner = (Spinner) findViewById(R.id.spIconPack);
            customThemeLayout = (LinearLayout) findViewById(R.id.custom_theme);
            try {
                // With nothing stored, the default "true" means the bar shows on the lock screen.
                boolean showOnLockScreen = ShortcutCache.getValue(SettingActivity.this, "SHOW_ON_LOCK", "true").equals("true");
                // The lock screen option is hidden from Android O on
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    showOnLockCheckBox.setChecked(false);
                    showOnLockCheckBox.setVisibility(View.GONE);
                }
                showOnLockCheckBox.setChecked(showOnLockScreen);
                showOnLockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Saves and sends the redraw broadcast only when the new state differs
                        // from the stored one.
                        if (ShortcutCache.getValue(getApplicationContext(), "SHOW_ON_LOCK", "true").equals("true") != isChecked) {
                            ShortcutCache.saveValue(getApplicationContext(), "SHOW_ON_LOCK", String.valueOf(isChecked));
                            CommonUtils.sendRedrawBarBroadcast(getApplicationContext());
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Opacity runs from 0 to 100. The stored string is parsed with Integer.parseInt, so a
            // value that is not a number throws and ends up in the outer catch.
            opacitySeekBar.setMax(100);

            int opacityProgress = Integer.parseInt(ShortcutCache.getValue(SettingActivity.this, "KEY_OPACITY", "95"));
            opacitySeekBar.setProgress(opacityProgress);
            opacityText.setText(String.valueOf(opacityProgress));
            opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only the label follows the drag; the value is stored when the touch ends.
                    opacityText.setText(String.valueOf(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Saves and sends CHANGE_OPACITY only if the released value differs from the
                    // stored one; for example, dragging from 95 to 60 and back to 95 before
                    // letting go writes nothing.
                    int currentValue = Integer.parseInt(ShortcutCache.getValue(getApplicationContext(), "KEY_OPACITY", "95"));
                    if (currentValue != seekBar.getProgress()) {
                        ShortcutCache.saveValue(getApplicationContext(), "KEY_OPACITY", String.valueOf(seekBar.getProgress()));
                        Intent intent = new Intent();
                        intent.setAction("com.tools.lgv30.floatingbar.CHANGE_OPACITY");
                        sendBroadcast(intent);
                    }
                }
            });
            try {
                // Each setting has its own try block, so a failure in one leaves the others
                // working.
                boolean vibrationOnExpand = ShortcutCache.getValue(SettingActivity.this, "VIBRATION_ON_EXPAND", "false").equals("true");
                vibrationOnExpandCheckBox.setChecked(vibrationOnExpand);
                vibrationOnExpandCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Stored every time the box changes, with no broadcast.
                        ShortcutCache.saveValue(getApplicationContext(), "VIBRATION_ON_EXPAND", String.valueOf(isChecked));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Missing value defaults to "true", so outside clicks collapse the bar until the
                // user turns it off.
                boolean collapseClickOutside = ShortcutCache.getValue(SettingActivity.this, "KEY_COLLAPSE_CLICK_OUTSIDE", "true").equals("true");
                collapseClickOutsideCheckBox.setChecked(collapseClickOutside);
                collapseClickOutsideCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Stored every time the box changes, with no broadcast.
                        ShortcutCache.saveValue(getApplicationContext(), "KEY_COLLAPSE_CLICK_OUTSIDE", String.valueOf(isChecked));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                boolean noelOrnament = ShortcutCache.getValue(SettingActivity.this, "KEY_HOLIDAY_DECORATOR", "false").equals("true");
                // Made visible here whatever the layout declares.
                noelOrnamentCheckBox.setVisibility(View.VISIBLE);
                noelOrnamentCheckBox.setChecked(noelOrnament);
                noelOrnamentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Saves only on a real change, then sends CHANGE_NOEL_ORNAMENT with the
                        // new state in the "enable" extra.
                        if (ShortcutCache.getValue(getApplicationContext(), "KEY_HOLIDAY_DECORATOR", "false").equals("true") != isChecked) {
                            ShortcutCache.saveValue(getApplicationContext(), "KEY_HOLIDAY_DECORATOR", String.valueOf(isChecked));
                            Intent i = new Intent();
                            i.setAction("com.tools.lgv30.floatingbar.CHANGE_NOEL_ORNAMENT");
                            i.putExtra("enable", isChecked);
                            sendBroadcast(i);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                boolean hideOnLandscape = ShortcutCache.getValue(SettingActivity.this, "HIDE_ON_LANDSCAPE", "false").equals("true");
                hideOnLandscapeCheckBox.setChecked(hideOnLandscape);
                hideOnLandscapeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Stored every time the box changes, with no broadcast.
                        ShortcutCache.saveValue(getApplicationContext(), "HIDE_ON_LANDSCAPE", String.valueOf(isChecked));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The spinner shows theme_names, while the value saved for a position is taken
                // from theme_values at the same index.
                TextSpinnerAdapter themeAdapter = new TextSpinnerAdapter(getApplicationContext(), new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.theme_names))));
                themeSpinner.setAdapter(themeAdapter);

                themeSpinner.setSelection(findThemeIndex(ShortcutCache.getValue(SettingActivity.this, "BAR_THEME", "LIGHT")));
                themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String[] themeValues = SettingActivity.this.getResources().getStringArray(R.array.theme_values);
                        // Guards against a position past the end of theme_values, which leaves
                        // newTheme null.
                        String newTheme = themeValues.length > position ? themeValues[position] : null;
                        String oldTheme = ShortcutCache.getValue(getApplicationContext(), "BAR_THEME", "LIGHT");
                        // Saves and broadcasts only when the chosen value differs from the stored
                        // one, ignoring case; the CHANGE_THEME broadcast carries the new value in
                        // "new_theme".
                        if (!oldTheme.equalsIgnoreCase(newTheme)) {
                            ShortcutCache.saveValue(getApplicationContext(), "BAR_THEME", newTheme);
                            Intent intent = new Intent();
                            intent.setAction("com.tools.lgv30.floatingbar.CHANGE_THEME");
                            intent.putExtra("new_theme", newTheme);
                            sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Called here, after iconPackSpinner has been found.
            loadIconPacks();
            customThemeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The custom theme row opens CustomThemeActivity; nothing is saved from this
                    // screen.
                    startActivity(new Intent(SettingActivity.this, CustomThemeActivity.class));
                }
            });
            try {
                // Stored as an int, 1 for on and 0 for off; with nothing stored the default 1
                // means starting at boot is on.
                boolean startAtBoot = CommonUtils.getIntPref(SettingActivity.this, "com.tools.lgv30.floatingbar.SERVICE_ACTIVE", 1) == 1;
                startAtBootCheckBox.setChecked(startAtBoot);
                startAtBootCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            CommonUtils.putIntPref(SettingActivity.this, "com.tools.lgv30.floatingbar.SERVICE_ACTIVE", 1);
                        } else {
                            CommonUtils.putIntPref(SettingActivity.this, "com.tools.lgv30.floatingbar.SERVICE_ACTIVE", 0);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Same 1/0 int scheme, but the default 0 leaves the position unlocked until the
                // user checks the box.
                boolean lockPosition = CommonUtils.getIntPref(SettingActivity.this, "LOCK_POSITION", 0) == 1;
                lockPositionCheckBox.setChecked(lockPosition);
                lockPositionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            CommonUtils.putIntPref(SettingActivity.this, "LOCK_POSITION", 1);
                        } else {
                            CommonUtils.putIntPref(SettingActivity.this, "LOCK_POSITION", 0);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Strength is an int pref defaulting to 10, shown on a bar ranging from 0 to 80.
            int strengthProgress = CommonUtils.getIntPref(SettingActivity.this, Constants.STRENGTH_VALUE_KEY, 10);
            strengthSeekBar.setMax(80);
            strengthSeekBar.setProgress(strengthProgress);
            strengthText.setText(String.valueOf(strengthProgress));
            strengthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    strengthText.setText(String.valueOf(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Unlike opacity, the released value is saved on every touch end without
                    // comparing to the stored one and without a broadcast.
                    CommonUtils.putIntPref(SettingActivity.this, Constants.STRENGTH_VALUE_KEY, seekBar.getProgress());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
