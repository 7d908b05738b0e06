/*
 * Checks start-up and the main screen through Robolectric. The splash routes to the main screen or
 * to the permission screen according to the three grants. The permission screen shows its start
 * button only once all three are granted. The first run stores the page order and the app slots,
 * and the main screen's buttons, upgrade and back-press review prompt behave as the tests expect.
 * startFromLauncher grants everything and follows the splash's recorded start to get a running
 * MainActivity; answer drives the review dialog and checks the stored answer.
 */
package com.tools.lgv30.floatingbar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import com.tools.lgv30.floatingbar.activity.CustomThemeActivity;
import com.tools.lgv30.floatingbar.activity.MainActivity;
import com.tools.lgv30.floatingbar.activity.RearrangePageActivity;
import com.tools.lgv30.floatingbar.activity.RequestPermissionActivity;
import com.tools.lgv30.floatingbar.activity.SettingActivity;
import com.tools.lgv30.floatingbar.activity.SplashActivity;
import com.tools.lgv30.floatingbar.billing.BillingHelper;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.util.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Context context = Harness.context();

    @Before
    public void setUp() throws Exception {
        // The store is static, so it is cleared before each test.
        Harness.resetStore();
    }

    @Test
    public void grantedUserReachesMainScreenWithFirstRunTabs() throws Exception {
        Harness.grantPermissions(true, true, true);
        // setup runs the splash's lifecycle; the splash records the next screen and finishes
        // instead of showing one itself.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity screen = Harness.follow(splash);

        assertTrue(screen instanceof MainActivity);
        assertTrue(splash.isFinishing());
        // First-run tab titles, in the stored page order.
        assertEquals(Arrays.asList("Apps", "Music", "Tools", "Weather", "Contacts", "Links", "Dice", "Recent"), Harness.tabs(screen));
    }

    @Test
    public void anyMissingGrantRoutesToPermissionScreen() {
        for (int missing = 0; missing < 3; missing++) {
            // Each round leaves exactly one grant off: round 0 the notification listener, round 1
            // overlays, round 2 write settings. All three are set every round, so nothing carries
            // over between rounds.
            Harness.grantPermissions(missing != 0, missing != 1, missing != 2);
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertEquals(RequestPermissionActivity.class.getName(),
                    shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            assertTrue(splash.isFinishing());
        }
    }

    @Test
    public void startShowsOnResumeOnlyOnceAllThreeAreGrantedAndOpensMainScreen() throws Exception {
        Harness.grantPermissions(false, false, false);
        ActivityController<RequestPermissionActivity> screen =
                Robolectric.buildActivity(RequestPermissionActivity.class).setup();
        View start = screen.get().findViewById(R.id.btn_welcome_start);
        // With no grants the start button is hidden.
        assertEquals(View.GONE, start.getVisibility());
        boolean[][] grants = {{true, false, false}, {true, true, false}, {true, true, true}};
        for (boolean[] g : grants) {
            // Pausing and stopping, granting, then restarting and resuming is what returning from
            // Settings does; the button is checked again on resume.
            screen.pause().stop();
            Harness.grantPermissions(g[0], g[1], g[2]);
            screen.restart().start().resume();
            // Only the last row, with all three granted, shows the button.
            assertEquals(g[2] ? View.VISIBLE : View.GONE, start.getVisibility());
        }

        // The start button opens the main screen and finishes the permission screen.
        start.performClick();
        assertTrue(Harness.follow(screen.get()) instanceof MainActivity);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void firstRunFillsAppSlotsOnlyWithInstalledAppsAndDoesNotRestart() throws Exception {
        // Three installed launcher apps, which the first run should place in the app slots.
        Harness.installApp("com.android.settings", "Settings", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        Harness.installApp("com.google.android.youtube", "YouTube", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        Harness.installApp("com.android.chrome", "Chrome", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        MainActivity main = startFromLauncher();

        List<String> order = new ArrayList<>();
        // Page order is stored as PAGE_0 to PAGE_7 in preferences, one category name each.
        for (int i = 0; i < 8; i++) order.add(CommonUtils.getStringPref(context, "PAGE_" + i, ""));
        assertEquals(Arrays.asList("APPLICATION", "MUSIC", "TOOL", "WEATHER", "CONTACT", "CHROME", "EVENT", "RECENT"), order);
        // Slots 0 to 2 get the installed apps with their labels. Slot 3 stays empty rather than
        // naming an app that is not installed.
        String[][] slots = {{"com.android.settings", "Settings"}, {"com.google.android.youtube", "YouTube"},
                {"com.android.chrome", "Chrome"}, {"", ""}};
        for (int i = 0; i < slots.length; i++) {
            assertEquals(slots[i][0], ShortcutCache.getValue(context, "APPLICATION_" + i, ""));
            assertEquals(slots[i][1], ShortcutCache.getValue(context, "APPLICATION_NAME_" + i, ""));
        }
        // The first-run setup starts no further activity, and the screen keeps running.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        MainActivity main = startFromLauncher();
        // Buttons and screens pair up by index.
        int[] buttons = {R.id.button_rearange_tab, R.id.button_settings, R.id.button_appearance};
        Class<?>[] screens = {RearrangePageActivity.class, SettingActivity.class, CustomThemeActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void upgradeStaysUnpaidUntilATestRecordsThePurchase() throws Exception {
        MainActivity main = startFromLauncher();
        String plain = main.getString(R.string.app_name);

        // Tapping upgrade alone buys nothing: the title is unchanged and the premium preference is
        // still unwritten, returning the -1 default passed in.
        main.findViewById(R.id.button_upgrade_pro).performClick();
        assertEquals(plain, main.getSupportActionBar().getTitle().toString());
        assertEquals(-1, (int) CommonUtils.getIntPref(context, "@premium_version", -1));

        // recordPurchase stores the purchase, and the broadcast tells the screen to read purchases
        // again; idling delivers it.
        BillingHelper.recordPurchase(context, "floating_bar_premium");
        context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        ShadowLooper.idleMainLooper();
        assertEquals(plain + " (PRO)", main.getSupportActionBar().getTitle().toString());
        assertEquals(1, (int) CommonUtils.getIntPref(context, "@premium_version", -1));
    }

    @Test
    public void reviewPromptNoClosesOkOpensStoreAndSkipBoxStopsIt() throws Exception {
        MainActivity main = startFromLauncher();
        // The first back press shows the review prompt; No with the box clear closes the screen.
        pressBack(main);
        answer(false, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());

        main = startFromLauncher();
        // A new screen shows the prompt again. OK with the box checked opens the store and keeps
        // the screen open.
        pressBack(main);
        AlertDialog prompt = answer(true, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.tools.lgv30.floatingbar", store.getDataString());
        assertFalse(main.isFinishing());

        // With skip stored, the next back press shows no new dialog, since the latest is still the
        // old one, and it closes the screen.
        pressBack(main);
        assertSame(prompt, ShadowDialog.getLatestDialog());
        assertTrue(main.isFinishing());
    }

    private MainActivity startFromLauncher() throws Exception {
        // All grants are on, so the splash leads to MainActivity.
        Harness.grantPermissions(true, true, true);
        return Harness.follow(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }



    private static void pressBack(Activity activity) {
        // A full press, DOWN then UP, as the framework sends back presses.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Answers the review prompt now showing, with its skip box as given. */
    private static AlertDialog answer(boolean skip, int button) {
        // The review prompt is the most recent dialog and must be showing.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        ((CheckBox) prompt.findViewById(R.id.skip)).setChecked(skip);
        prompt.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prompt.isShowing());
        // The REVIEW preference records the skip box: 1 when checked, 0 otherwise.
        assertEquals(skip ? 1 : 0, (int) CommonUtils.getIntPref(Harness.context(), "com.tools.lgv30.floatingbar.REVIEW", 0));
        return prompt;
    }

}
