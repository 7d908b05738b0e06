/*
 * Builds the WEATHER tab screen: an enable switch, a temperature unit spinner, a check box for a
 * user-entered location, and a city input row. Enabling the tab requires three things in order:
 * CommonUtils.isReady, coarse location permission (requested with code 1003 and finished in
 * onRequestPermissionsResult), and location services turned on. When location services are off,
 * checkLocationEnabled opens the location settings screen. Changes reach the bar through two
 * broadcasts: UPDATE_WEATHER_VIEW_ACTION after an enable or unit change, and
 * FORCE_LOAD_DYNAMIC_LOCATION_ACTION after a city or location-mode change. The fragment is also
 * the touch listener for the add-city button and plays a bounce animation on touch.
 */
package com.tools.lgv30.floatingbar.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.control.Shortcut;
import com.tools.lgv30.floatingbar.customview.CustomCheckBox;
import com.tools.lgv30.floatingbar.customview.CustomSpinner;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.util.CommonUtils;
import com.tools.lgv30.floatingbar.util.Constants;

/**
 * Fragment class for WEATHER tab
 */
public final class WeatherFragment extends BaseBarFragment implements View.OnTouchListener {
    private CustomSpinner unitSpinner;
    private CustomCheckBox staticLocationCheck;

    private TextView cityNameView;
    private TextView addCityButton;
    /**
     * The row holding the city input and the add button. It is visible only while
     * staticLocationCheck is checked.
     */
    private LinearLayout addCityLayout;
    private EditText cityInput;

    /**
     * Method called for initialization of toggle and related subviews
     */
    @Override
    public final void setupToggle() {
        final String enableKey = page + "_ENABLE";
        boolean enabled = ShortcutCache.getValue(getContext(), enableKey, "false").equals("true");
        enableSwitch.setText(R.string.enable_weather);
        enableSwitch.setChecked(enabled);
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When isReady is false, the switch is forced off and the pro_request toast is
                // shown, so the tab is not enabled.
                if (CommonUtils.isReady(getActivity())) {
                    if (isChecked) {
                        // If the permission is missing, the request is made and the method returns
                        // without saving. The result is handled in onRequestPermissionsResult.
                        if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED)) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                    1003);
                            return;
                        } else {
                            // If location services are off, unchecking the switch runs this
                            // listener again with isChecked false, and that run saves "false" and
                            // broadcasts.
                            if (!checkLocationEnabled()) {
                                enableSwitch.setChecked(false);
                                return;
                            } else {
                                // The weather view is refreshed before the enabled state is saved
                                // and broadcast.
                                updateWeatherView();
                            }
                        }
                    }
                    // Reached when unchecking, and when checking once both the permission and
                    // location services are available.
                    ShortcutCache.saveValue(getContext(), enableKey, String.valueOf(isChecked));
                    CommonUtils.sendPageChangeBroadcast(getContext(), page, isChecked);
                } else {
                    enableSwitch.setChecked(false);
                    CommonUtils.showToast(getActivity(), getString(R.string.pro_request));
                }
            }
        });

    }

    /**
     * Sends the weather refresh broadcast. getContext() is dereferenced, so the fragment must be
     * attached.
     */
    public void updateWeatherView() {
        Intent updateWeatherIntent = new Intent();
        updateWeatherIntent.setAction(Constants.UPDATE_WEATHER_VIEW_ACTION);
        getContext().sendBroadcast(updateWeatherIntent);
    }

    /**
     * Sends the broadcast that makes the bar reload the city-based location. Like
     * updateWeatherView, it needs an attached fragment.
     */
    public void refreshBar() {
        Intent refreshBarIntent = new Intent();
        refreshBarIntent.setAction(Constants.FORCE_LOAD_DYNAMIC_LOCATION_ACTION);
        getContext().sendBroadcast(refreshBarIntent);
    }

    /**
     * Standard view creation process
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_weather, container, false);
        page = Shortcut.Category.WEATHER;
        unitSpinner = (CustomSpinner) rootView.findViewById(R.id.cbTemperatureUnit);
        staticLocationCheck = (CustomCheckBox) rootView.findViewById(R.id.chkStaticLocation);
        cityNameView = (TextView) rootView.findViewById(R.id.txtCityName);


        addCityButton = (TextView) rootView.findViewById(R.id.btn_add_city);
        addCityLayout = (LinearLayout) rootView.findViewById(R.id.ll_add_city);
        cityInput = (EditText) rootView.findViewById(R.id.txt_add_city);
        // Runs after the views are found and page is set, because setupToggle reads page.
        bindViews(rootView);
        try {
            final ArrayAdapter adapter =
                    ArrayAdapter.createFromResource(
                            getContext(), R.array.unit_names, android.R.layout.simple_spinner_dropdown_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            unitSpinner.setAdapter(adapter);
            // The item's text itself is stored as the unit pref, and the weather view is then
            // refreshed.
            unitSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    CommonUtils.putStringPref(getContext(), Constants.UNIT_WEATHER_KEY, adapter.getItem(position).toString());
                    updateWeatherView();
                }
            });
            // Only an exact match with temp_F shows F. Any other value, including the temp_C
            // default for an unset pref, shows C.
            String persistedUnit = CommonUtils.getStringPref(getContext(), Constants.UNIT_WEATHER_KEY, getString(R.string.temp_C));
            if (persistedUnit.equals(getString(R.string.temp_F))) {
                unitSpinner.setText(getString(R.string.temp_F));
            } else {
                unitSpinner.setText(getString(R.string.temp_C));
            }
        } catch (Exception e) {
            // If the spinner setup fails, the error is printed and the rest of the screen is still
            // built.
            e.printStackTrace();
        }

        // The shortcut list, hint and warning views from the shared layout are hidden for this
        // tab.
        View listShortcuts = rootView.findViewById(R.id.list_shortcut);
        listShortcuts.setVisibility(View.GONE);
        View hintShortcut = rootView.findViewById(R.id.hint_shortcut);
        hintShortcut.setVisibility(View.GONE);
        View warnInfo = rootView.findViewById(R.id.warning_info);
        warnInfo.setVisibility(View.GONE);

        // onTouch returns false, so the click listener below still runs after the bounce
        // animation.
        addCityButton.setOnTouchListener(WeatherFragment.this);
        addCityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Empty input shows the add_field toast and changes nothing. Otherwise the text is
                // stored, shown, and the bar is told to reload.
                if (!TextUtils.isEmpty(cityInput.getText())) {
                    CommonUtils.putStringPref(getActivity(), Constants.DYNAMIC_LOCATION_KEY, cityInput.getText().toString());
                    // The label is filled from the stored value, not straight from the input
                    // field.
                    cityNameView.setText(CommonUtils.getStringPref(getContext(), Constants.DYNAMIC_LOCATION_KEY, getString(R.string.hint_city_input)));
                    refreshBar();
                } else {
                    Toast.makeText(getContext(), getString(R.string.add_field), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The box and the visibility of the city input row both follow isUsingDynamicLocation at
        // view creation. Later changes are stored under IS_USING_DYNAMIC_LOCATION_KEY as "1" or "0".
        boolean isNeededDynamicLocation = CommonUtils.isUsingDynamicLocation(getActivity());
        staticLocationCheck.setChecked(isNeededDynamicLocation);
        if (isNeededDynamicLocation) {
            addCityLayout.setVisibility(View.VISIBLE);
        } else {
            addCityLayout.setVisibility(View.GONE);
        }
        staticLocationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    CommonUtils.putStringPref(getContext(), Constants.IS_USING_DYNAMIC_LOCATION_KEY, "1");
                    addCityLayout.setVisibility(View.VISIBLE);
                } else {
                    CommonUtils.putStringPref(getContext(), Constants.IS_USING_DYNAMIC_LOCATION_KEY, "0");
                    addCityLayout.setVisibility(View.GONE);
                }

                // The bar is refreshed only when location services are on. If they are off,
                // checkLocationEnabled has already shown a toast and opened settings, but the "1"
                // or "0" choice is still saved.
                if (checkLocationEnabled()) {
                    refreshBar();
                }
            }
        });
        // When no city has been stored, the label shows the hint_city_input text.
        String recentCity = CommonUtils.getStringPref(getContext(), Constants.DYNAMIC_LOCATION_KEY, getString(R.string.hint_city_input));
        cityNameView.setText(recentCity);
        return rootView;
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request 1003 granted, the tab is enabled only if location services are also on. A
        // denial or any other code unchecks the switch.
        if (requestCode == 1003 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Rebuilt from page here, because onRequestPermissionsResult runs outside the switch
            // listener that holds the original key.
            final String enableKey = page + "_ENABLE";
            if (checkLocationEnabled()) {
                updateWeatherView();
                ShortcutCache.saveValue(getContext(), enableKey, "true");
                CommonUtils.sendPageChangeBroadcast(getContext(), page, true);
            } else {
                // Unchecking runs the switch listener, which saves "false" and broadcasts when
                // isReady holds.
                enableSwitch.setChecked(false);
            }
        } else {
            enableSwitch.setChecked(false);
        }
    }

    /**
     * Returns true when location services are on. Otherwise it shows a toast, opens the location
     * settings screen, and returns false. It throws IllegalStateException if the fragment has no
     * host.
     */
    private boolean checkLocationEnabled() {
        boolean enabled = true;
        if (!WeatherFragment.isLocationEnabled(getActivity())) {
            enabled = false;
            Toast.makeText(getActivity(), R.string.alert_enable_location, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Start the location settings screen through the fragment host
            if (getHost() == null) {
                throw new IllegalStateException("Fragment " + this + " not attached to Activity");
            }
            startActivity(intent);
        }
        return enabled;
    }

    /**
     * From KitKat on, any LOCATION_MODE other than LOCATION_MODE_OFF, such as
     * LOCATION_MODE_HIGH_ACCURACY, counts as enabled, and a missing setting leaves the mode OFF.
     * On older versions, a non-empty LOCATION_PROVIDERS_ALLOWED list counts as enabled.
     */
    private static boolean isLocationEnabled(Context context) {
        boolean isEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(
                        context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            isEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            isEnabled = !TextUtils.isEmpty(locationProviders);
        }
        return isEnabled;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        CommonUtils.startBounceAnimation(v, getActivity());
        return false;
    }
}
