/*
 * Main screen of the floating bar app: it builds a tabbed pager of shortcut-category pages from
 * stored page-order preferences, hosts an action-bar switch that starts or stops MainService once
 * overlay permission is held, and sets up in-app billing to mark the user as premium. onCreate
 * first writes first-launch defaults (page order and default app shortcuts), then setupPages reads
 * them, then billing setup starts and its callback queries the inventory. A nested receiver turns
 * Wi-Fi, ringer and Bluetooth changes into page-key broadcasts and applies cache update and delete
 * requests. serviceRunning is shared by the switch listener, toggleService and onActivityResult.
 * The REDRAW_SETTING flag, cleared by setupPages, makes onResume relaunch the activity while it
 * reads true.
 */
package com.tools.lgv30.floatingbar.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.billing.BillingHelper;
import com.tools.lgv30.floatingbar.billing.BillingReceiver;
import com.tools.lgv30.floatingbar.billing.BillingResult;
import com.tools.lgv30.floatingbar.billing.Inventory;
import com.tools.lgv30.floatingbar.billing.Purchase;
import com.tools.lgv30.floatingbar.control.Shortcut;
import com.tools.lgv30.floatingbar.permission.SettingsIntents;
import com.tools.lgv30.floatingbar.fragment.ApplicationsFragment;
import com.tools.lgv30.floatingbar.fragment.ChromeFragment;
import com.tools.lgv30.floatingbar.fragment.ContactsFragment;
import com.tools.lgv30.floatingbar.fragment.EventFragment;
import com.tools.lgv30.floatingbar.fragment.MusicFragment;
import com.tools.lgv30.floatingbar.fragment.RecentFragment;
import com.tools.lgv30.floatingbar.fragment.ToolsFragment;
import com.tools.lgv30.floatingbar.fragment.WeatherFragment;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.service.MainService;
import com.tools.lgv30.floatingbar.util.CommonUtils;
import com.tools.lgv30.floatingbar.util.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements PurchaseListener so the BillingReceiver registered after billing setup can call back
 * into queryPurchases; onTouch is only a pass-through for the four menu buttons.
 */
public class MainActivity extends AppCompatActivity implements View.OnTouchListener, BillingReceiver.PurchaseListener {
    /**
     * Compared against the running package name in onCreate; the first-launch defaults and
     * setupPages run only when the two match.
     */
    public static String packageName = "com.tools.lgv30.floatingbar";
    private SwitchCompat overlaySwitch;
    private ViewPager viewPager;
    private PageAdapter pageAdapter;
    /**
     * Believed state of the overlay service: seeded in onCreateOptionsMenu from the real service
     * state plus overlay permission, and flipped afterwards only by toggleService, which does not
     * re-check the service.
     */
    private boolean serviceRunning;
    private SystemEventReceiver systemEventReceiver;
    private RelativeLayout upgradeButton,
							settingsButton,
							appearanceButton,
							rearrangeButton;
    /**
     * Once true it stays true until onActivityResult sees the permission denied; together with
     * serviceRunning it decides whether a switch change toggles the service.
     */
    boolean overlayGranted = false;
    Context context;
    BillingHelper billingHelper;
    BillingReceiver purchaseReceiver;
    
    /**
     * setChecked notifies the switch listener only when the state actually changes, so calling
     * this from toggleService after serviceRunning has flipped leaves the listener with nothing
     * new to do.
     */
    private void setSwitchChecked(final boolean checked) {
        if (checked) {
            try {
                overlaySwitch.setChecked(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            overlaySwitch.setChecked(false);
        }
    }

    // InventoryListener
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        // Runs after queryInventory, either from billing setup or from queryPurchases.
        @Override
        public void onInventoryFinished(BillingResult result,
                                        Inventory inventory) {
            // onDestroy sets billingHelper to null, so a query result arriving after the activity
            // is gone is dropped here.
            if (billingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                return;
            }

            // A non-null purchase for this SKU is the only premium signal; when it is absent
            // nothing is written, so a flag stored earlier stays at 1.
            Purchase purchase = inventory.getPurchase("floating_bar_premium");
            boolean isPremium = (purchase != null);

            StringBuilder sb = new StringBuilder();
            sb.append("User is ");
            sb.append(isPremium ? "PREMIUM" : "NOT PREMIUM");

            if (purchase != null) {
                CommonUtils.putIntPref(context, Constants.PREMIUM_VERSION_KEY, 1);
                showProTitle();
            }

      
    }
    };

    // PurchaseFinishedListener
    BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        // Called when the flow started by the upgrade button ends, after onActivityResult has
        // handed the result to handleActivityResult.
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            StringBuilder sb = new StringBuilder();
            sb.append("Purchase finished: ");
            sb.append(result);
            sb.append(", purchase: ");
            sb.append(purchase);

            if (billingHelper == null) return;

            if (result.isFailure()) {
                return;
            }

            // Only reached on success, where a purchase object is expected; any other SKU leaves
            // the premium flag untouched.
            if (purchase.sku.equals("floating_bar_premium")) {
                CommonUtils.putIntPref(context, Constants.PREMIUM_VERSION_KEY, 1);
                showProTitle();
            } else {
                return;
            }
        }
    };

    /**
     * Setup pages for fragment displays from the saved page order.
     */
    private void setupPages() {
        // PAGE_0 up to PAGE_(n-1) are read, where n is the number of Category values, and each
        // name is mapped to a fragment and a title id in two parallel lists so that one index
        // selects both. Empty entries are skipped, so later pages move up: PAGE_0=APPLICATION,
        // PAGE_1 empty, PAGE_2=TOOL gives the pages Applications and Tools at positions 0 and 1. A
        // stored name that is not a Category makes valueOf throw, and the outer catch then leaves
        // the pager without a new adapter.
        try {
            ArrayList<Fragment> pages = new ArrayList<Fragment>();
            ArrayList<Integer> titles = new ArrayList<Integer>();
            for (int i = 0; i < Shortcut.Category.values().length; i++) {
                String category = CommonUtils.getStringPref(this, "PAGE_" + i, "");

                if (!category.equalsIgnoreCase("")) {
                    switch (Shortcut.Category.valueOf(category)) {
                        case APPLICATION:
                            pages.add(new ApplicationsFragment());
                            titles.add(R.string.section_apps);
                            break;
                        case TOOL:
                            pages.add(new ToolsFragment());
                            titles.add(R.string.section_tools);
                            break;
                        case WEATHER:
                            pages.add(new WeatherFragment());
                            titles.add(R.string.section_weather);
                            break;
                        case CONTACT:
                            pages.add(new ContactsFragment());
                            titles.add(R.string.section_contacts);
                            break;
                        case CHROME:
                            pages.add(new ChromeFragment());
                            titles.add(R.string.section_chrome);
                            break;
                        case EVENT:
                            pages.add(new EventFragment());
                            titles.add(R.string.section_lucky);
                            break;
                        case MUSIC:
                            pages.add(new MusicFragment());
                            titles.add(R.string.section_music);
                            break;
                        case RECENT:
                            pages.add(new RecentFragment());
                            titles.add(R.string.section_recent);
                            break;
                    }
                }
            }
            pageAdapter = new PageAdapter(getSupportFragmentManager(), pages, titles);
            // The pager is emptied before the new adapter is attached, so a rebuild starts from no
            // pages.
            viewPager.setAdapter(null);
            viewPager.destroyDrawingCache();
            viewPager.setAdapter(pageAdapter);
            pageAdapter.notifyDataSetChanged();

            TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
            // Until this is stored, onResume reads its default of true and relaunches the
            // activity, so this write ends the relaunch cycle.
            ShortcutCache.saveValue(this, "REDRAW_SETTING", "false");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses start or stop from the believed state and not from a fresh service check, then flips
     * that state and brings the switch in line with it.
     */
    private void toggleService() {
        if (serviceRunning) {
            CommonUtils.stopMainService(getApplicationContext());
        } else {
            CommonUtils.startMainService(getApplicationContext());
        }
        serviceRunning = !serviceRunning;
        setSwitchChecked(serviceRunning);
    }

    // local adapter
    public final class PageAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;
        private List<Integer> titles;

        public PageAdapter(FragmentManager fm, ArrayList<Fragment> fragments, ArrayList<Integer> titles) {
            super(fm);
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The titles list holds string resource ids, which the outer activity's getString
            // resolves.
            return getString(this.titles.get(position));
        }

    }

    /**
     * Registered in onCreate for five actions. The cache actions update ShortcutCache entries
     * named by the "key" extra, and a missing "valueCache" is stored as an empty string. Wi-Fi
     * enabled or disabled, Bluetooth on or off, and any ringer mode change each send a TOOL
     * page-key broadcast ("wifi", "bluetooth", "silentmode"), while in-between states send
     * nothing. Missing extras cause a NullPointerException, which the catch absorbs.
     */
    public final class SystemEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                // The literal is on the left, so a null action passes these checks, but it reaches
                // action.equals below, which throws into the catch.
                if ("com.tools.lgv30.floatingbar.UPD_CACHE".equalsIgnoreCase(action)) {
                    ShortcutCache.putCached(intent.getExtras().get("key").toString(), intent.getExtras().get("valueCache") == null ? "" : intent.getExtras().get("valueCache").toString());
                } else if ("com.tools.lgv30.floatingbar.DEL_CACHE".equalsIgnoreCase(action)) {
                    ShortcutCache.removeCached(intent.getExtras().get("key").toString());
                } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    // An intent without the extra yields WIFI_STATE_UNKNOWN and falls into
                    // default, sending nothing.
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

                    switch (wifiState) {
                        case WifiManager.WIFI_STATE_ENABLING:
                            // WIFI state is enabling..
                            break;
                        case WifiManager.WIFI_STATE_ENABLED:
                            CommonUtils.sendPageKeyBroadcast(getApplicationContext(), Shortcut.Category.TOOL, "wifi");
                            break;
                        case WifiManager.WIFI_STATE_DISABLING:
                            // WIFI state is disabling..
                            break;
                        case WifiManager.WIFI_STATE_DISABLED:
                            // WIFI state is disabled..
                            CommonUtils.sendPageKeyBroadcast(getApplicationContext(), Shortcut.Category.TOOL, "wifi");
                            break;
                        default:
                            break;
                    }
                } else if (action.equalsIgnoreCase(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                    CommonUtils.sendPageKeyBroadcast(getApplicationContext(), Shortcut.Category.TOOL, "silentmode");
                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing extra gives ERROR, which matches no case.
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            // Bluetooth is now Off
                            CommonUtils.sendPageKeyBroadcast(getApplicationContext(), Shortcut.Category.TOOL, "bluetooth");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            // Bluetooth is now On
                            CommonUtils.sendPageKeyBroadcast(getApplicationContext(), Shortcut.Category.TOOL, "bluetooth");
                            break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Get the menu item.
        final MenuItem menuItem = menu.findItem(R.id.myswitch);
        // Get the root view.
        final View rootView = MenuItemCompat.getActionView(menuItem);
        // Get the switch on which we need to perform action.
        overlaySwitch = (SwitchCompat) rootView.findViewById(R.id.switchForActionBar);
        // A running service only counts as on while the overlay permission is still held, so with
        // the permission revoked the switch starts unchecked.
        serviceRunning = CommonUtils.isServiceRunning(this, MainService.class) && SettingsIntents.hasOverlayPermission(getApplicationContext());
        setSwitchChecked(serviceRunning);
        // Turning on while stopped either toggles right away (permission held) or shows a toast
        // and opens the overlay settings under request code 1112. In that case the switch stays
        // checked and toggling waits for onActivityResult. While the service is running, any
        // change toggles it off.
        overlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @SuppressLint("NewApi")
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (!serviceRunning && checked) {
                    if (SettingsIntents.hasOverlayPermission(getApplicationContext())) {
                        overlayGranted = true;
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.draw_over_others_alert, Toast.LENGTH_LONG).show();
                        startActivityForResult(SettingsIntents.getSettingsIntent(getApplicationContext(), getPackageName()), 1112);
                    }
                }

                if (overlayGranted || serviceRunning) {
                    toggleService();
                }
            }
        });

        return true;
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The billing helper sees every result first and consumes its own, such as the purchase
        // flow's 10088. With the helper null after destroy, every result, including the overlay
        // one, is ignored.
        if (billingHelper == null || billingHelper.handleActivityResult(requestCode, resultCode, intent)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, intent);
        try {
            if (requestCode == 1112) {
                // The permission is checked again on return from the settings screen: granted
                // toggles the service on, because serviceRunning is still false here; denied
                // unchecks the switch the user had turned on.
                if (Settings.canDrawOverlays(this)) {
                    overlayGranted = true;
                    toggleService();
                } else {
                    overlayGranted = false;
                    setSwitchChecked(false);
                }
            } else if (requestCode == 2015 && resultCode == RESULT_OK) {
                Uri uriContact = intent.getData();

                ContentResolver cr = getContentResolver();
                Cursor cursor = cr.query(uriContact, null, null, null, null);
                cursor.moveToFirst();

                int phoneIdx = cursor.getColumnIndex(Phone.NUMBER);
                int nameIdx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                String number = cursor.getString(phoneIdx);
                String name = cursor.getString(nameIdx);
                cursor.close();

                Intent sendIntent = new Intent();
                sendIntent.setAction("com.tools.lgv30.floatingbar.intent.custom");
                sendIntent.putExtra("KEY", number);
                sendIntent.putExtra("NAME", name);
                sendBroadcast(sendIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, and context must be assigned
        // before billing setup, whose callback and the billing listeners use it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        systemEventReceiver = new SystemEventReceiver();
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction("com.tools.lgv30.floatingbar.UPD_CACHE");
            filter.addAction("com.tools.lgv30.floatingbar.DEL_CACHE");
            // A failed registration is only printed; onDestroy then unregisters in its own try.
            registerReceiver(systemEventReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

       
        viewPager = (ViewPager) findViewById(R.id.container);

        context = this;

        if (context.getPackageName().equals(packageName)) {
            // Runs on every matching launch and fills EVENT_0 with "-1" only while it is empty.
            if (ShortcutCache.getValue(getApplicationContext(), Shortcut.Category.EVENT + "_" + "0", "").equalsIgnoreCase("")) {
                ShortcutCache.saveValue(getApplicationContext(), Shortcut.Category.EVENT + "_" + "0", "-1");
            }

            // PAGE_6 is set to EVENT whenever it is empty, independent of the first-launch block
            // below.
            if (CommonUtils.getStringPref(getApplicationContext(), "PAGE_6", "").equalsIgnoreCase("")) {
                CommonUtils.putStringPref(getApplicationContext(), "PAGE_6", Shortcut.Category.EVENT.toString());
            }

            // SETUP_SCREEN defaults to true, so this block runs only on the first launch and
            // stores false at once.
            if (ShortcutCache.getValue(getApplicationContext(), "SETUP_SCREEN", "true").equalsIgnoreCase("true")) {
                ShortcutCache.saveValue(getApplicationContext(), "SETUP_SCREEN", "false");
                // Counts the application shortcut slots filled so far; an installed package takes
                // the next slot and a missing one leaves no gap. For example, if only the first
                // and third packages exist, they land in slots 0 and 1.
                int index = 0;

                // put defaults if it's a first time launch
                CommonUtils.putStringPref(getApplicationContext(), "PAGE_0", Shortcut.Category.APPLICATION.toString());

                CommonUtils.putStringPref(getApplicationContext(), "PAGE_1", Shortcut.Category.MUSIC.toString());

                CommonUtils.putStringPref(getApplicationContext(), "PAGE_2", Shortcut.Category.TOOL.toString());

                CommonUtils.putStringPref(getApplicationContext(), "PAGE_3", Shortcut.Category.WEATHER.toString());

                CommonUtils.putStringPref(getApplicationContext(), "PAGE_4", Shortcut.Category.CONTACT.toString());

                CommonUtils.putStringPref(getApplicationContext(), "PAGE_5", Shortcut.Category.CHROME.toString());

                CommonUtils.putStringPref(getApplicationContext(), "PAGE_6", Shortcut.Category.EVENT.toString());

                CommonUtils.putStringPref(getApplicationContext(), "PAGE_7", Shortcut.Category.RECENT.toString());

                // Seeds the first MUSIC and WEATHER entries with "1" on first launch.
                ShortcutCache.saveValue(getApplicationContext(), Shortcut.Category.MUSIC + "_" + "0", "1");

                ShortcutCache.saveValue(
                        getApplicationContext(),
                        Shortcut.Category.WEATHER + "_" + "0",
                        "1"
                );

                // first install..
                if (ShortcutCache.getValue(
                        getApplicationContext(),
                        "FIRST_INSTALL",
                        "true"
                ).equalsIgnoreCase("true")) {
                    // Nested inside the setup block and guarded by its own flag, so the app
                    // shortcuts are seeded at most once.
                    ShortcutCache.saveValue(getApplicationContext(), "FIRST_INSTALL", "false");

                    try {
                        PackageManager pm = getApplicationContext().getPackageManager();
                        // getPackageInfo throws when the package is not installed, and the catch
                        // skips the slot without advancing index.
                        PackageInfo appsInfo = pm.getPackageInfo("com.android.settings", PackageManager.GET_ACTIVITIES);

                        if (null != appsInfo) {
                            // Each slot stores the package under APPLICATION_<index> and its
                            // loaded label under APPLICATION_NAME_<index>.
                            ShortcutCache.saveValue(
                                    getApplicationContext(),
                                    Shortcut.Category.APPLICATION + "_" + String.valueOf(index),
                                    "com.android.settings"
                            );

                            ShortcutCache.saveValue(
                                    getApplicationContext(),
                                    Shortcut.Category.APPLICATION + "_NAME_" + String.valueOf(index),
                                    appsInfo.applicationInfo.loadLabel(getApplicationContext().getPackageManager()).toString()
                            );

                            index++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        PackageManager pm = getApplicationContext().getPackageManager();
                        PackageInfo appsInfo = pm.getPackageInfo("com.google.android.gm", PackageManager.GET_ACTIVITIES);

                        if (null != appsInfo) {
                            ShortcutCache.saveValue(getApplicationContext(),
                                    Shortcut.Category.APPLICATION + "_" + String.valueOf(index),
                                    "com.google.android.gm"
                            );

                            ShortcutCache.saveValue(getApplicationContext(),
                                    Shortcut.Category.APPLICATION + "_NAME_" + String.valueOf(index),
                                    appsInfo.applicationInfo.loadLabel(getApplicationContext().getPackageManager()).toString());

                            index++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
          
                    try {
                        PackageManager pm = getApplicationContext().getPackageManager();
                        PackageInfo appsInfo = pm.getPackageInfo("com.google.android.youtube", PackageManager.GET_ACTIVITIES);

                        if (null != appsInfo) {
                            ShortcutCache.saveValue(getApplicationContext(),
                                    Shortcut.Category.APPLICATION + "_" + String.valueOf(index),
                                    "com.google.android.youtube"
                            );

                            ShortcutCache.saveValue(getApplicationContext(),
                                    Shortcut.Category.APPLICATION + "_NAME_" + String.valueOf(index),
                                    appsInfo.applicationInfo.loadLabel(getApplicationContext().getPackageManager()).toString());

                            index++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
               
                    try {
                        PackageManager pm = getApplicationContext().getPackageManager();
                        PackageInfo appsInfo = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);

                        if (null != appsInfo) {
                            ShortcutCache.saveValue(getApplicationContext(),
                                    Shortcut.Category.APPLICATION + "_" + String.valueOf(index),
                                    "com.android.vending"
                            );

                            ShortcutCache.saveValue(getApplicationContext(),
                                    Shortcut.Category.APPLICATION + "_NAME_" + String.valueOf(index),
                                    appsInfo.applicationInfo.loadLabel(getApplicationContext().getPackageManager()).toString());

                            index++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        PackageManager pm = getApplicationContext().getPackageManager();
                        PackageInfo appsInfo = pm.getPackageInfo("com.android.chrome", PackageManager.GET_ACTIVITIES);

                        if (null != appsInfo) {
                            ShortcutCache.saveValue(getApplicationContext(),
                                    Shortcut.Category.APPLICATION + "_" + String.valueOf(index),
                                    "com.android.chrome"
                            );

                            // Last package in the list, so index is not advanced after it.
                            ShortcutCache.saveValue(getApplicationContext(),
                                    Shortcut.Category.APPLICATION + "_NAME_" + String.valueOf(index),
                                    appsInfo.applicationInfo.loadLabel(getApplicationContext().getPackageManager()).toString());

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Runs after the defaults so that a first launch already has all eight PAGE_ keys.
            setupPages();
        } 

        
        rearrangeButton = (RelativeLayout) findViewById(R.id.button_rearange_tab);
        appearanceButton = (RelativeLayout) findViewById(R.id.button_appearance);
        settingsButton = (RelativeLayout) findViewById(R.id.button_settings);
        upgradeButton = (RelativeLayout) findViewById(R.id.button_upgrade_pro);

        // The shared onTouch returns false, so these registrations do not block the click
        // listeners below.
        rearrangeButton.setOnTouchListener(this);
        appearanceButton.setOnTouchListener(this);
        settingsButton.setOnTouchListener(this);
        upgradeButton.setOnTouchListener(this);


        // OnClick
        rearrangeButton.setOnClickListener(
            new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(MainActivity.this, RearrangePageActivity.class);
                    startActivity(i);
                }
            }
        );

        settingsButton.setOnClickListener(
            new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(MainActivity.this, SettingActivity.class);
                    startActivity(i);
                }
            }
        );

        appearanceButton.setOnClickListener(
            new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(MainActivity.this, CustomThemeActivity.class);
                    startActivity(i);
                }
            }
        );


        // billingHelper is read when the click happens, not at wiring time, so the helper created
        // below is the one used.
        upgradeButton.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      // buy action
                        MainActivity activity = MainActivity.this;
                        try {
                            // Starts the purchase for the premium SKU under request code 10088;
                            // the result reaches purchaseListener through onActivityResult, and a
                            // BillingException leaves the screen unchanged.
                            activity.billingHelper.launchPurchaseFlow(activity, "floating_bar_premium", 10088, activity.purchaseListener, "");
                        } catch (BillingHelper.BillingException e) {
                        
                        }
                    }
                }
            );

        // Billing
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        billingHelper = new BillingHelper(MainActivity.this, base64EncodedPublicKey);

        // Setup runs asynchronously, and the listener fires once it completes.
        billingHelper.enableDebugLogging();

        // Start setup; the listener is called once setup completes.
        billingHelper.startSetup(
            new BillingHelper.SetupFinishedListener() {
                public void onSetupFinished(BillingResult result) {
                    // Stops when setup failed or when onDestroy has already cleared the helper.
                    if (!result.isSuccess() || billingHelper == null) return;

                    // The purchases-updated receiver exists only after a successful setup, which
                    // is why onDestroy checks it for null.
                    purchaseReceiver = new BillingReceiver(MainActivity.this);
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    context.registerReceiver(purchaseReceiver, broadcastFilter);

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    try {
                        // Queries only when setup is done and no other async billing operation is
                        // running, so two operations never overlap.
                        if (billingHelper.setupDone && !billingHelper.asyncInProgress)
                            billingHelper.queryInventory(inventoryListener);
                    } catch (BillingHelper.BillingException e) {
                        e.printStackTrace();
                    }
                }
            }
        );

    }

    // from Receiver
    @Override
    public void queryPurchases() {
        try {
            billingHelper.queryInventory(inventoryListener);
        } catch (BillingHelper.BillingException e) {
            e.printStackTrace();
        }
    }

    public void showProTitle() {
        try {
            // Appends " (PRO)" to the app name; a missing action bar throws into the catch.
            getSupportActionBar().setTitle(getString(R.string.app_name) + " (PRO)");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

   

    @Override
    public void onBackPressed() {
        // 0 means the review prompt is still due; either dialog button stores 1 when the skip box
        // is ticked, and from then on back behaves normally.
        int skip = CommonUtils.getIntPref(this, "com.tools.lgv30.floatingbar.REVIEW", 0);
        if (skip == 0) {
            // Ask for a review unless the user chose to skip it
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            View checkboxLayout = LayoutInflater.from(this).inflate(R.layout.checkbox, null);
            final CheckBox checkBox = (CheckBox) checkboxLayout.findViewById(R.id.skip);
            ((TextView) checkboxLayout.findViewById(R.id.content)).setText(getString(R.string.review_sum));
            dialogBuilder.setView(checkboxLayout);
            dialogBuilder.setTitle(getString(R.string.review));
            dialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (checkBox.isChecked()) {
                        CommonUtils.putIntPref(getApplicationContext(), "com.tools.lgv30.floatingbar.REVIEW", 1);
                    }
                    dialog.dismiss();
                    // OK opens the store and keeps this activity open, while No below finishes it.
                    CommonUtils.openPlayStore(getApplicationContext());
                }
            });
            dialogBuilder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (checkBox.isChecked()) {
                        CommonUtils.putIntPref(getApplicationContext(), "com.tools.lgv30.floatingbar.REVIEW", 1);
                    }
                    dialog.dismiss();
                    finish();
                }
            });
            dialogBuilder.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The key defaults to true, so a missing or true value starts a fresh MainActivity and
        // finishes this one, and onCreate then rebuilds the pages; setupPages stores false to stop
        // it repeating.
        if (ShortcutCache.getValue(this, "REDRAW_SETTING", "true").equalsIgnoreCase("true")) {
            final Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Wrapped because registration in onCreate could have failed, and unregistering a
            // receiver that was never registered throws.
            unregisterReceiver(systemEventReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Receiver
        if (null != purchaseReceiver) {
            // Unregistered through the same context field that registered it in the setup
            // callback.
            context.unregisterReceiver(purchaseReceiver);
        }

        if (null != billingHelper) {
            try {
                billingHelper.dispose();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                // Cleared even when dispose throws, so billing callbacks and onActivityResult that
                // run later return early.
                billingHelper = null;
            }
        }
    }
}
