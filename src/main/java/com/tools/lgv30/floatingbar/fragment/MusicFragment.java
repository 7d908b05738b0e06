/*
 * Builds the MUSIC tab screen: an enable switch stored in ShortcutCache under page + "_ENABLE",
 * two check boxes stored as "true"/"false" string prefs through CommonUtils, and a row that opens
 * a dialog for choosing a default media app. Turning the switch on needs READ_EXTERNAL_STORAGE.
 * When that permission is missing, saving and broadcasting wait until onRequestPermissionsResult,
 * which reads the enableKey field that setupToggle stored. Each enable or disable runs
 * StartServiceTask, which starts RemoteControllerService on a background thread if it is not
 * already running. onCreateView assigns page before bindViews, and setupToggle builds its key from
 * page.
 */
package com.tools.lgv30.floatingbar.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.control.Shortcut;
import com.tools.lgv30.floatingbar.customview.CustomCheckBox;
import com.tools.lgv30.floatingbar.customview.MusicListView;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.service.RemoteControllerService;
import com.tools.lgv30.floatingbar.util.CommonUtils;
import com.tools.lgv30.floatingbar.util.Constants;

/**
 * Fragment class for MUSIC tab
 */
public final class MusicFragment extends BaseBarFragment {
    private CustomCheckBox alwaysExpandCheck;
    private CustomCheckBox defaultMusicCheck;
    private RelativeLayout defaultMusicContainer;
    TextView defaultMusicName;

    /**
     * Copy of the key built in setupToggle, kept so onRequestPermissionsResult can save under the
     * same key after the listener has returned.
     */
    private String enableKey;
    /**
     * Passed to requestPermissions and compared in onRequestPermissionsResult to tell this request
     * from others.
     */
    private int permissionRequestCode = 1004;

    /**
     * Method called for initialization of toggle and related subviews
     */
    @Override
    public final void setupToggle() {
        // The key is page's string form followed by "_ENABLE". A page that prints as MUSIC gives
        // "MUSIC_ENABLE".
        final String enableKey = page + "_ENABLE";
        this.enableKey = enableKey;
        // The value is stored as a string, so a missing entry or anything other than "true" reads
        // as disabled.
        boolean enabled = ShortcutCache.getValue(getContext(), enableKey,
                "false").equals("true");
        enableSwitch.setText(R.string.enable_music);
        // The saved state is applied before the listener is attached, so restoring it does not
        // save or broadcast again.
        enableSwitch.setChecked(enabled);
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btnView, boolean isChecked) {
                if (isChecked) {
                    // Without storage read permission, the request is made and nothing is saved
                    // here. The switch stays checked until onRequestPermissionsResult decides the
                    // outcome.
                    if (ContextCompat.checkSelfPermission(
                            getActivity(),
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                permissionRequestCode);
                    } else {
                        // The service is started and the value is saved before the page-change
                        // broadcast goes out.
                        new StartServiceTask(getContext()).execute();
                        ShortcutCache.saveValue(getContext(), enableKey, String.valueOf(isChecked));
                        CommonUtils.sendPageChangeBroadcast(getContext(), page, isChecked);
                    }
                } else {
                    // Disabling also runs StartServiceTask. The task only starts the service when
                    // it is not already running, so this does not create a second instance.
                    new StartServiceTask(getContext()).execute();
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
        View rootView = inflater.inflate(R.layout.fragment_music, container, false);
        // Must be set before bindViews, because setupToggle builds the enable key from page.
        page = Shortcut.Category.MUSIC;

        alwaysExpandCheck = (CustomCheckBox) rootView.findViewById(R.id.chkAlwaysExpandOnMusic);
        defaultMusicCheck = (CustomCheckBox) rootView.findViewById(R.id.using_default_music);
        defaultMusicContainer = (RelativeLayout) rootView.findViewById(R.id.tv_default_music_play_contain);
        defaultMusicName = (TextView) rootView.findViewById(R.id.tv_default_music_play_name);

        bindViews(rootView);

        // A missing pref reads as "false", so the box starts unchecked.
        boolean isExpandWhenMusicPlaying = CommonUtils.getStringPref(getContext(), "ALWAYS_EXPAND_MUSIC_PLAYING", "false").equals("true");
        alwaysExpandCheck.setChecked(isExpandWhenMusicPlaying);
        alwaysExpandCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CommonUtils.putStringPref(getContext(), "ALWAYS_EXPAND_MUSIC_PLAYING", String.valueOf(isChecked));
            }
        });

        defaultMusicCheck.setChecked(CommonUtils.getStringPref(getContext(), Constants.USING_MUSIC_DEFAULT_KEY, "false").equals("true"));
        defaultMusicCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The choice is saved first, then FORCE_PLAY_ACTION is broadcast. If getActivity()
                // is null because the fragment is detached, the exception is printed and
                // swallowed, and the saved choice remains.
                CommonUtils.putStringPref(getContext(), Constants.USING_MUSIC_DEFAULT_KEY, String.valueOf(isChecked));

                try {
                    Intent forcePlayMusicIntent = new Intent();
                    forcePlayMusicIntent.setAction(Constants.FORCE_PLAY_ACTION);
                    getActivity().sendBroadcast(forcePlayMusicIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The label shows the stored default app name, or the none_string text when nothing has
        // been chosen.
        String defaultMusicApp = CommonUtils.getStringPref(
                getActivity(), Constants.MEDIA_APP_NAME_DEFAULT_KEY, getString(R.string.none_string));
        defaultMusicName.setText(defaultMusicApp);
        defaultMusicContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = getActivity();
                try {
                    MusicListView customMusicList = new MusicListView(context);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setView(customMusicList);
                    // On dismiss the pref is read again, so the label reflects any app picked in
                    // the list while the dialog was open.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            String defaultMusicApp = CommonUtils.getStringPref(
                                    context, Constants.MEDIA_APP_NAME_DEFAULT_KEY, getString(R.string.none_string));
                            defaultMusicName.setText(defaultMusicApp);
                        }
                    });
                    (customMusicList.dialog = builder.create()).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The shortcut list, its hint and the warning view from the shared layout are hidden on
        // this tab.
        View listShortcuts = rootView.findViewById(R.id.list_shortcut);
        listShortcuts.setVisibility(View.GONE);
        View hintShortcut = rootView.findViewById(R.id.hint_shortcut);
        hintShortcut.setVisibility(View.GONE);
        View warnInfo = rootView.findViewById(R.id.warning_info);
        warnInfo.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A request code that matches is treated as enabling the tab. Any other code unchecks the
        // switch.
        if (requestCode == permissionRequestCode) {
            new StartServiceTask(getContext()).execute();
            ShortcutCache.saveValue(getContext(), enableKey, "true");
            CommonUtils.sendPageChangeBroadcast(getContext(), page, true);
        } else {
            enableSwitch.setChecked(false);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    /**
     * Async task for starting media service
     */
    public final class StartServiceTask extends AsyncTask<Void, Void, Void> {
        /**
         * Context used in doInBackground both for the running-service check and for startService.
         */
        private Context context;

        public StartServiceTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // startService is called only when isServiceClassContained reports that the service is
            // not running.
            if (!CommonUtils.isServiceClassContained(this.context, RemoteControllerService.class)) {
                Intent intent = new Intent(this.context, RemoteControllerService.class);
                this.context.startService(intent);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
