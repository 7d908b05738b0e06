/*
 * Drives the overlay service through Robolectric and checks the windows it adds to the window
 * manager. Each test clears the store and sets the three grants, then starts MainService either
 * through the main screen's switch or directly through startBar. With the switch, the test takes
 * the recorded start intent and runs the service's create and start itself. The overlays, handle
 * and bar helpers find the app's windows by window type and by the view ids inside them. idle
 * advances the main looper so posted work and delays, such as collapse animations, finish before
 * assertions.
 */
package com.tools.lgv30.floatingbar;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tools.lgv30.floatingbar.activity.MainActivity;
import com.tools.lgv30.floatingbar.control.Shortcut;
import com.tools.lgv30.floatingbar.control.TrashView;
import com.tools.lgv30.floatingbar.customview.Lgv30BarView;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.service.EnableTileService;
import com.tools.lgv30.floatingbar.service.MainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The floating bar: the toolbar switch, the handle (tap, drag, trash), collapse rules, the tile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // a 720 x 1280 px screen, the trash at (296, 1056)
public class FloatingBarTest {
    /**
     * The one application context shared with Harness; stored values, broadcasts and system
     * services all go through it.
     */
    private final Context context = Harness.context();

    @Before
    public void setUp() throws Exception {
        // Clears ShortcutCache's static map so a value saved by one test, such as
        // KEY_COLLAPSE_CLICK_OUTSIDE, cannot reach the next.
        Harness.resetStore();
    }

    @Test
    public void switchShowsHandleAndBarWithEnabledPagesAndOffRemovesThem() throws Exception {
        // All three grants are on, so the switch starts the service at once instead of asking for
        // a permission as in the next test.
        Harness.grantPermissions(true, true, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Values are saved before the service starts, so the bar reads them when it is built.
        ShortcutCache.saveValue(context, "APPLICATION_0", "com.example.mail");
        ShortcutCache.saveValue(context, "TOOL_ENABLE", "true");
        ShortcutCache.saveValue(context, "TOOL_0", "wifi");
        ShortcutCache.saveValue(context, "TOOL_1", "flashlight");
        ShortcutCache.saveValue(context, "RECENT_0", "com.example.mail"); // stored, page not enabled
        SwitchCompat overlaySwitch = main.findViewById(R.id.switchForActionBar);

        // Robolectric only records the start request; the test takes that intent and runs the
        // service's create and start itself.
        overlaySwitch.performClick();
        Intent started = shadowOf(main.getApplication()).getNextStartedService();
        ServiceController<MainService> service = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);

        // Three overlay windows: the handle, the bar and the trash view. The bar starts collapsed,
        // with only the handle showing.
        assertEquals(3, overlays().size());
        assertEquals(View.VISIBLE, handle().getVisibility());
        assertEquals(View.GONE, bar().getVisibility());
        Lgv30BarView barView = bar().findViewById(R.id.lgv30_bar);
        // Only categories whose page is enabled get a shortcut list, so RECENT is absent although
        // RECENT_0 is stored.
        assertEquals(EnumSet.of(Shortcut.Category.APPLICATION, Shortcut.Category.TOOL), barView.shortcutsByCategory.keySet());
        assertEquals(Arrays.asList("wifi", "flashlight"), packages(barView.shortcutsByCategory.get(Shortcut.Category.TOOL)));

        // A second start, as from a quick off and on, leaves one bar that takes each change once.
        service.startCommand(0, 2);
        // Still three windows: the repeated start adds no second handle, bar or trash.
        assertEquals(3, overlays().size());
        ShortcutCache.saveValue(context, "TOOL_2", "bluetooth");
        // The ADD broadcast names the category and slot, and the bar reads TOOL_2 from the store.
        // If both starts had registered a receiver, bluetooth would appear twice.
        context.sendBroadcast(new Intent("com.tools.lgv30.floatingbar.ADD").putExtra("category", Shortcut.Category.TOOL).putExtra("position", 2));
        // idle(0) runs the pending broadcast delivery without moving the clock.
        idle(0);
        // The bar view is looked up again because handling the change may have rebuilt it.
        barView = bar().findViewById(R.id.lgv30_bar);
        assertEquals(Arrays.asList("wifi", "flashlight", "bluetooth"), packages(barView.shortcutsByCategory.get(Shortcut.Category.TOOL)));

        overlaySwitch.performClick();
        // 600 ms lets any delayed work from the switch run before the stop request is checked.
        idle(600);
        assertEquals(MainService.class.getName(), shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Robolectric records stopService but does not destroy the controller's service, so the
        // test calls destroy, which must remove every overlay window.
        service.destroy();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void switchWithoutOverlayPermissionAsksAndStartsOnlyWhenGranted() throws Exception {
        // Overlay permission is missing; listener and write-settings access are granted.
        Harness.grantPermissions(true, false, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        SwitchCompat overlaySwitch = main.findViewById(R.id.switchForActionBar);

        overlaySwitch.performClick();
        // The switch sends the user to the overlay permission screen and waits for a result.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1112, asked.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        // A cancelled result while the permission is still off leaves the switch unchecked and
        // starts no service.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertFalse(overlaySwitch.isChecked());
        assertNull(shadowOf(main.getApplication()).getNextStartedService());

        overlaySwitch.performClick();
        asked = shadowOf(main).getNextStartedActivityForResult();
        // This time the permission is turned on before the result arrives. The result code is
        // still RESULT_CANCELED, so the switch goes on because the activity checks the permission
        // itself rather than the result code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(overlaySwitch.isChecked());
        assertEquals(MainService.class.getName(), shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void handleTapExpandsTheBarAndCollapseButtonHidesIt() throws Exception {
        ShortcutCache.saveValue(context, "VIBRATION_ON_EXPAND", "true");
        startBar();

        // tapHandle repeats a slow tap and idles 400 ms, so the expand has finished by the next
        // line.
        Harness.tapHandle(handle());
        Lgv30BarView barView = bar().findViewById(R.id.lgv30_bar);
        assertTrue(barView.getExpanded());
        assertEquals(View.VISIBLE, bar().getVisibility());
        assertEquals(View.GONE, handle().getVisibility());
        // A translation of 0 means the card has slid fully into place.
        assertEquals(0f, barView.cardView.getTranslationX(), 0f);
        // With VIBRATION_ON_EXPAND on, the expand vibrates once for 10 ms.
        assertEquals(10, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        boolean musicCardTold = false;
        // Expanding also broadcasts ACTION_UPDATE_MUSIC_VIEW so the music card refreshes; any such
        // broadcast since the test began counts.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            musicCardTold |= "ACTION_UPDATE_MUSIC_VIEW".equals(sent.getAction());
        }
        assertTrue(musicCardTold);

        barView.findViewById(R.id.btn_collapse).performClick();
        // The collapse is not immediate; 400 ms lets it finish before visibility is checked.
        idle(400);
        assertFalse(barView.getExpanded());
        assertEquals(View.GONE, bar().getVisibility());
        assertEquals(View.VISIBLE, handle().getVisibility());
    }

    @Test
    public void outsideTouchCollapsesOnlyWhenItsSettingIsOn() throws Exception {
        startBar();
        Harness.tapHandle(handle());
        // The setting changes while the bar is already open, so the service must read it when the
        // touch arrives, not when the bar opened.
        ShortcutCache.saveValue(context, "KEY_COLLAPSE_CLICK_OUTSIDE", "false");
        Harness.touch(bar(), MotionEvent.ACTION_OUTSIDE, 5, 5);
        idle(400);
        assertEquals(View.VISIBLE, bar().getVisibility());

        // The same touch with the setting on collapses the bar and brings the handle back.
        ShortcutCache.saveValue(context, "KEY_COLLAPSE_CLICK_OUTSIDE", "true");
        Harness.touch(bar(), MotionEvent.ACTION_OUTSIDE, 5, 5);
        idle(400);
        assertEquals(View.GONE, bar().getVisibility());
        assertEquals(View.VISIBLE, handle().getVisibility());
    }

    @Test
    public void landscapeCollapsesTheBarAndKeepsTheHandleHiddenUntilPortrait() throws Exception {
        ShortcutCache.saveValue(context, "HIDE_ON_LANDSCAPE", "true");
        startBar();
        Harness.tapHandle(handle());

        // Landscape hides the handle as well as collapsing the open bar.
        rotate(Surface.ROTATION_90);
        assertEquals(View.GONE, bar().getVisibility());
        assertEquals(View.GONE, handle().getVisibility());
        rotate(Surface.ROTATION_0);
        assertEquals(View.VISIBLE, handle().getVisibility());
    }

    @Test
    public void draggingHandleAcrossSnapsLeftStoresItAndReplacesTheBarWindow() throws Exception {
        startBar();
        View oldBar = bar();
        View handle = handle();
        // The handle window's y before the drag, to compare with the stored value.
        int y = ((WindowManager.LayoutParams) handle.getLayoutParams()).y;

        // The press starts at x 700 on a 720 px wide screen, on the right side.
        Harness.touch(handle, MotionEvent.ACTION_DOWN, 700, 300);
        // A real 200 ms pause makes the gesture too long to count as a tap (see
        // Harness.tapHandle).
        Thread.sleep(200);
        // The finger moves 100 px down, from y 300 to 400.
        Harness.touch(handle, MotionEvent.ACTION_MOVE, 300, 400);
        // It lifts at x 50, in the left half of the screen, so the handle snaps left.
        Harness.touch(handle, MotionEvent.ACTION_UP, 50, 400);
        idle(0);

        assertEquals("LEFT", ShortcutCache.getValue(context, "FLOAT_BTN_SIDE", ""));
        // The stored y is the start y plus the 100 px moved: a handle at y 500 would store "600".
        assertEquals(String.valueOf(y + 100), ShortcutCache.getValue(context, "FLOAT_BTN_Y", ""));
        assertEquals(Gravity.START | Gravity.TOP, ((WindowManager.LayoutParams) handle.getLayoutParams()).gravity);
        // Changing side swaps the bar window for a new one laid out from the left. There are still
        // three overlays, and none of them is the old bar.
        assertEquals(3, overlays().size());
        assertFalse(overlays().contains(oldBar));
        assertEquals(Gravity.START | Gravity.TOP, ((WindowManager.LayoutParams) bar().getLayoutParams()).gravity);
        View barView = bar().findViewById(R.id.lgv30_bar);
        assertEquals(Gravity.START, ((FrameLayout.LayoutParams) barView.getLayoutParams()).gravity);
    }

    @Test
    public void draggingHandleOntoTheTrashStopsTheService() throws Exception {
        ServiceController<MainService> service = startBar();
        View handle = handle();
        // The trash window is found among the overlays by its class; it stays hidden until a drag
        // is under way.
        TrashView trash = null;
        for (View window : overlays()) {
            if (window instanceof TrashView) trash = (TrashView) window;
        }

        Harness.touch(handle, MotionEvent.ACTION_DOWN, 700, 300);
        Thread.sleep(200);
        // After the 200 ms hold, moving to (650, 600) starts a drag, which shows the trash;
        // nothing is stopped yet.
        Harness.touch(handle, MotionEvent.ACTION_MOVE, 650, 600);
        idle(0);
        assertEquals(View.VISIBLE, trash.getVisibility());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // (360, 1150) is bottom centre, over the trash; lifting there ends the service.
        Harness.touch(handle, MotionEvent.ACTION_MOVE, 360, 1150);
        Harness.touch(handle, MotionEvent.ACTION_UP, 360, 1150);

        // The service stops itself, hides the trash and stores START_SERVICE_MANUALLY as "false".
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(View.GONE, trash.getVisibility());
        assertEquals("false", ShortcutCache.getValue(context, "START_SERVICE_MANUALLY", ""));
    }

    @Test
    public void tileIsUnavailableWithoutPermissionThenFollowsAndTogglesTheService() throws Exception {
        Harness.grantPermissions(true, false, true);
        EnableTileService tileService = Robolectric.buildService(EnableTileService.class).create().get();
        Tile tile = tileService.getQsTile();
        tileService.onStartListening();
        // Without overlay permission the tile cannot be used.
        assertEquals(Tile.STATE_UNAVAILABLE, tile.getState());

        ShadowSettings.setCanDrawOverlays(true);
        tileService.onStartListening();
        // With permission but no running MainService the tile is off.
        assertEquals(Tile.STATE_INACTIVE, tile.getState());

        tileService.onClick();
        // Robolectric records the start but reports no running services, so the test adds
        // MainService to ActivityManager's running list itself.
        Intent started = shadowOf(tileService.getApplication()).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = started.getComponent();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        tileService.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());

        tileService.onClick();
        // The second click stops the service, and 600 ms lets any delayed work run. The tile reads
        // inactive although ActivityManager still lists the service, so the click itself sets the
        // state.
        idle(600);
        assertEquals(MainService.class.getName(), shadowOf(tileService.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
    }

    /**
     * Starts the service directly with all grants, skipping the activity, and returns the
     * controller so a test can check stopSelf.
     */
    private ServiceController<MainService> startBar() {
        Harness.grantPermissions(true, true, true);
        return Robolectric.buildService(MainService.class, new Intent(context, MainService.class)).create().startCommand(0, 1);
    }

    /** The windows the app added over other apps. */
    private List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        // Robolectric's window manager keeps every view added to it, whatever its window type.
        ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        for (View window : windows.getViews()) {
            // Only TYPE_APPLICATION_OVERLAY windows count, so an activity's window is skipped.
            if (((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(window);
            }
        }
        return overlays;
    }

    /**
     * The handle is the overlay holding btn_right; the result is null when no such window exists,
     * as after destroy.
     */
    private View handle() {
        for (View window : overlays()) {
            if (window.findViewById(R.id.btn_right) != null) return window;
        }
        return null;
    }

    /**
     * The bar is the overlay holding lgv30_bar, looked up afresh each time because a side change
     * replaces it.
     */
    private View bar() {
        for (View window : overlays()) {
            if (window.findViewById(R.id.lgv30_bar) != null) return window;
        }
        return null;
    }

    private static List<String> packages(List<Shortcut> shortcuts) {
        List<String> names = new ArrayList<>();
        // Package names in list order, to compare with the values saved in the slots.
        for (Shortcut shortcut : shortcuts) names.add(shortcut.packageName);
        return names;
    }

    private void rotate(int rotation) {
        // Setting the rotation alone tells the app nothing. The configuration broadcast makes it
        // react, and 400 ms lets a collapse finish.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
        context.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle(400);
    }

    private static void idle(long millis) {
        // Runs main-looper tasks due within the given time, advancing the clock; 0 runs only what
        // is due now.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
