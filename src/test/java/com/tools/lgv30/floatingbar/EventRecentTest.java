/*
 * Robolectric tests of the event and recent pages and of the service that fills the recent slots.
 * setUp resets the store and grants all three permissions before each test. openTab starts
 * SplashActivity fresh through Harness.follow and picks a tab by fragment class, so calling it
 * twice rebuilds the page from stored state. The recent-slot test drives
 * AccessibilityActionService with synthetic window events through foreground and reads the four
 * RECENT_ slots back with recentSlots.
 */
package com.tools.lgv30.floatingbar;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tools.lgv30.floatingbar.activity.SplashActivity;
import com.tools.lgv30.floatingbar.control.Shortcut;
import com.tools.lgv30.floatingbar.fragment.EventFragment;
import com.tools.lgv30.floatingbar.fragment.RecentFragment;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.service.AccessibilityActionService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Dice (event) page with its card, and the Recent apps page with the service that fills it. */
@RunWith(RobolectricTestRunner.class)
public class EventRecentTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Resetting first keeps values saved by one test out of the next.
        Harness.resetStore();
        context = Harness.context();
        Harness.grantPermissions(true, true, true);
    }

    /** Opens the app and the given tab; returns the tab's fragment. */
    private static <T extends Fragment> T openTab(Class<T> type) throws Exception {
        ViewPager pager = Harness.follow(Robolectric.buildActivity(SplashActivity.class).setup().get()).findViewById(R.id.container);
        // The loop has no upper bound; it ends only when a tab of the wanted class is found.
        for (int i = 0; ; i++) {
            Fragment tab = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
            if (type.isInstance(tab)) {
                // Switching without animation and then idling the main looper lets the pager
                // create the tab's view before getView is read.
                pager.setCurrentItem(i, false);
                ShadowLooper.idleMainLooper();
                return type.cast(tab);
            }
        }
    }

    private static String dieFace(View card) {
        ImageView die = card.findViewById(R.id.icon_dice);
        // The face is read as the entry name of the drawable resource that Robolectric records the
        // ImageView's drawable was created from.
        return card.getResources().getResourceEntryName(shadowOf(die.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void diceValuesKeptApartAcrossRebuild() throws Exception {
        View card = openTab(EventFragment.class).getView();
        TextView number = card.findViewById(R.id.tv_random_num);
        // thumbnail2 is clicked until the number shown is above 6, so it cannot equal any die
        // face, and a swap of the two stored values would fail the checks below.
        do {
            card.findViewById(R.id.thumbnail2).performClick();
        } while (Integer.parseInt(number.getText().toString()) <= 6);
        card.findViewById(R.id.thumbnail).performClick();
        String face = dieFace(card);
        String rolled = number.getText().toString();

        // The second openTab builds a new activity, so both values must come back from storage.
        View rebuilt = openTab(EventFragment.class).getView();
        assertEquals(face, dieFace(rebuilt));
        assertEquals(rolled, ((TextView) rebuilt.findViewById(R.id.tv_random_num)).getText().toString());
    }

    @Test
    public void recentEnablesOnlyOnceAccessibilityServiceIsOn() throws Exception {
        RecentFragment tab = openTab(RecentFragment.class);
        CompoundButton enable = tab.getView().findViewById(R.id.enable);
        ShadowActivity screen = shadowOf(tab.getActivity());
        // In the first pass the service stays off, so after the return from settings the switch
        // must stay off and "false" be saved. In the second pass the service is listed as enabled
        // before the return, so the switch turns on and "true" is saved.
        for (boolean serviceOn : new boolean[]{false, true}) {
            enable.performClick();
            ShadowLooper.idleMainLooper();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.intent.getAction());
            // A request from a support Fragment carries the fragment's index in the upper 16 bits,
            // so only the low 16 bits hold the page's own code.
            assertEquals(1006, settings.requestCode & 0xffff);
            // The switch stays off while the settings screen is open.
            assertFalse(enable.isChecked());
            if (serviceOn) {
                Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
                Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                        new ComponentName(context, AccessibilityActionService.class).flattenToString());
            }
            screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
            ShadowLooper.idleMainLooper();
            assertEquals(serviceOn, enable.isChecked());
            // "unset" as the default tells a missing key apart from a stored "false".
            assertEquals(String.valueOf(serviceOn), ShortcutCache.getValue(context, "RECENT_ENABLE", "unset"));
        }
    }


    private static void foreground(AccessibilityActionService service, String pkg) {
        // A window state change with class pkg + ".Main" presents that app to the service as
        // coming to the foreground.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(pkg + ".Main");
        service.onAccessibilityEvent(event);
    }

    private List<String> recentSlots() {
        List<String> slots = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // An empty slot reads as the empty string.
            slots.add(ShortcutCache.getValue(context, "RECENT_" + i, ""));
        }
        return slots;
    }

    @Test
    public void threeForegroundAppsBecomeRecentSlotsLauncherSkipped() throws Exception {
        Harness.installApp("com.example.launcher", "Launcher", Intent.ACTION_MAIN, Intent.CATEGORY_HOME);
        for (String app : new String[]{"com.example.mail", "com.example.maps", "com.example.notes"}) {
            Harness.installApp(app, app, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        }
        AccessibilityActionService service = Robolectric.setupService(AccessibilityActionService.class);
        // Trace: mail fills slot 0. The launcher, a HOME app, and com.android.systemui leave the
        // list as it is. maps and then notes each push to the front, giving notes, maps, mail and
        // an empty fourth slot.
        for (String pkg : new String[]{"com.example.mail", "com.example.launcher", "com.example.maps",
                "com.android.systemui", "com.example.notes"}) {
            foreground(service, pkg);
        }
        assertEquals(Arrays.asList("com.example.notes", "com.example.maps", "com.example.mail", ""), recentSlots());
        boolean pageAdded = false;
        // Among all broadcasts sent, at least one must be ADD_PAGE with the RECENT category.
        for (Intent sent : shadowOf((Application) context).getBroadcastIntents()) {
            pageAdded |= "com.tools.lgv30.floatingbar.ADD_PAGE".equals(sent.getAction())
                    && sent.getSerializableExtra("category") == Shortcut.Category.RECENT;
        }
        assertTrue(pageAdded);

        // An app already in the list moves to the front; the others keep their order.
        foreground(service, "com.example.mail");
        assertEquals(Arrays.asList("com.example.mail", "com.example.notes", "com.example.maps", ""), recentSlots());
    }
}
