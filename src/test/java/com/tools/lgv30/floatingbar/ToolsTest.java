/*
 * Each test stores a bar page in preferences, starts MainService by hand, and runs the main looper
 * so the bar's overlay windows exist. It then finds icons in those windows by the tag "icon" plus
 * the slot number and clicks them, and checks the result through Robolectric shadows of the system
 * services. startBar must come before tap or overlays, because the windows only exist once the
 * service has run. The screenshot tests add two shadows. MirroredDisplay keeps the Surface the app
 * hands to a VirtualDisplay, and GreenFrame gives the image reader real pixels, so posting a
 * canvas to that surface yields a frame the app can save.
 */
package com.tools.lgv30.floatingbar;

import android.accessibilityservice.AccessibilityService;
import android.app.*;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.*;
import android.hardware.display.*;
import android.media.Image;
import android.media.projection.*;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.ImageView;

import com.tools.lgv30.floatingbar.activity.*;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.receiver.AdminReceiver;
import com.tools.lgv30.floatingbar.service.AccessibilityActionService;
import com.tools.lgv30.floatingbar.service.MainService;
import com.tools.lgv30.floatingbar.util.CommonUtils;
import com.tools.lgv30.floatingbar.util.Constants;
import com.woxthebox.draglistview.DragListView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.TimeUnit;

import static android.content.Context.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Robolectric.buildService;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** The Tools page's functions tapped on the running bar, and taps on a locked screen. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    /**
     * Held as Application so shadowOf(app) gives the ShadowApplication that records the activities
     * and services the bar starts.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        Harness.resetStore();
        app = (Application) Harness.context();
    }

    /** Fills the bar's first page with the given items and starts the bar as Android starts it. */
    private void startBar(String page, String... items) {
        // The page type goes under PAGE_0 and its items under "<page>_<i>". For example,
        // startBar("TOOL", "wifi", "", "autorotate") writes TOOL_0=wifi, an empty TOOL_1 and
        // TOOL_2=autorotate.
        CommonUtils.putStringPref(app, "PAGE_0", page);
        ShortcutCache.saveValue(app, page + "_ENABLE", "true");
        for (int i = 0; i < items.length; i++) ShortcutCache.saveValue(app, page + "_" + i, items[i]);
        // create() then onStartCommand with flags 0 and start id 1, as the system would deliver
        // it; the looper idle that follows lets the service's posted work add its windows.
        buildService(MainService.class).create().startCommand(0, 1);
        idleMainLooper();
    }

    /** The views with the given id or tag in the windows drawn over other apps. */
    private List<View> overlays(int id, String tag) {
        // An id of 0 switches the lookup to the tag; only one of the two is ever used per call.
        List<View> found = new ArrayList<>();
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WINDOW_SERVICE))).getViews()) {
            View view = id != 0 ? window.findViewById(id) : window.findViewWithTag(tag);
            // Only windows of type TYPE_APPLICATION_OVERLAY count, so a matching view in any other
            // window is ignored. A hidden bar gives an empty list, which the screenshot tests
            // check with size().
            if (((WindowManager.LayoutParams) window.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY && view != null) found.add(view);
        }
        return found;
    }

    private void tap(int slot) {
        // get(0) throws IndexOutOfBoundsException when no overlay carries that tag, so a slot the
        // bar did not draw fails the test here.
        overlays(0, "icon" + slot).get(0).performClick();
        idleMainLooper();
    }

    @Test
    public void wifiTapTurnsWifiOffAndTheIconFollows() {
        WifiManager wifi = (WifiManager) app.getSystemService(WIFI_SERVICE);
        // Wifi starts on, so a tap that switches it off shows as isWifiEnabled() turning false.
        wifi.setWifiEnabled(true);
        startBar("TOOL", "wifi");

        tap(0);
        assertFalse(wifi.isWifiEnabled());
        // The state-change broadcast is sent by the test itself, and the icon is read only after
        // it, so the icon checked is the one the bar sets in answer to this broadcast.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        idleMainLooper();
        ImageView icon = overlays(0, "icon0").get(0).findViewById(R.id.icon);
        // getCreatedFromResId gives the resource id the drawable was loaded from, so the check is
        // on the chosen icon, not on pixels.
        assertEquals(R.drawable.ic_signal_wifi_off_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aToolAfterAnEmptySlotKeepsItsOwnIconWhenTapped() {
        // Rotation starts at 0, so a working tap on slot 2 shows as 1. The empty slot at 1 must
        // not shift the tool's tag or icon.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        startBar("TOOL", "wifi", "", "autorotate");

        tap(2);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
        ImageView icon = overlays(0, "icon2").get(0).findViewById(R.id.icon);
        assertEquals(R.drawable.ic_screen_rotation_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void homeStartsAndBackAsksForTheServiceThenRunsTheGlobalAction() {
        startBar("TOOL", "back", "home");
        tap(1);
        // Home is checked first and needs no service; back is tapped only afterwards, while the
        // accessibility service is still off.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        tap(0);
        // With the service off, back starts a prompt activity; the test builds it from that
        // started intent so the dialog it shows is the latest one for ok().
        Activity prompt = buildActivity(CustomDialogActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ok();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(prompt).getNextStartedActivity().getAction());
        assertTrue(prompt.isFinishing());

        // Both settings are needed: the enabled flag, and the service's flattened component name
        // in the enabled-services list. After that, the same tap starts the service instead of the
        // prompt.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, AccessibilityActionService.class).flattenToString());
        tap(0);
        // The service is built from the intent the tap started, so its onStartCommand receives
        // whatever that intent carries and performs exactly one global back action.
        AccessibilityActionService service = buildService(AccessibilityActionService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK),
                shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void offscreenAsksForDeviceAdminAndItsTapLocksTheScreen() throws Exception {
        Harness.grantPermissions(true, true, true);
        Activity main = Harness.follow(buildActivity(SplashActivity.class).setup().get());
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(2, false); // the Tools tab
        idleMainLooper();
        // Every tab has a view with id enable, so the Tools page is found as the parent of a view
        // only it holds, and the enable and list lookups below are scoped to it.
        View page = (View) main.findViewById(R.id.chkHideOnScreenshot).getParent();
        page.findViewById(R.id.enable).performClick();
        // The slot list ignores a click within a second of the last one (the clock starts near 0).
        idleMainLooper(2, TimeUnit.SECONDS);
        row(((DragListView) page.findViewById(R.id.drag_list_view)).getRecyclerView(), 0).performClick();
        idleMainLooper();
        // The row picked in the function dialog is the index of "offscreen" in
        // Constants.FUNCTION_IDS, so that list's order decides which row is clicked.
        row(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView), Constants.FUNCTION_IDS.indexOf("offscreen")).performClick();
        ok();
        idleMainLooper();
        shadowOf(main).getNextStartedActivity(); // MainActivity restarts itself on its first resume
        // The device-admin request is the first activity started for result after the restart, and
        // it must name AdminReceiver as the admin to add.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // Marking the admin active in the shadow stands for the user accepting; a fresh
        // MainService is then started so its tap runs with admin rights.
        shadowOf((DevicePolicyManager) app.getSystemService(DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        buildService(MainService.class).create().startCommand(0, 1);
        idleMainLooper();
        tap(0);
        assertTrue(((KeyguardManager) app.getSystemService(KEYGUARD_SERVICE)).isKeyguardLocked());
    }

    /**
     * Throws ClassCastException if the latest dialog is not a support AlertDialog, and
     * NullPointerException if no dialog has been shown.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static View row(RecyclerView list, int position) {
        // RecyclerView binds rows only in layout, which nothing drives here. It is therefore
        // measured and laid out at 720×4000 pixels, tall enough that the wanted row is bound;
        // findViewHolderForAdapterPosition gives null for an unbound row, and itemView then
        // throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Keeps the virtual display's surface, which Android fills with the mirrored screen. */
    @Implements(VirtualDisplay.class)
    public static class MirroredDisplay {
        /**
         * Static, so a test can reach the surface after the app's own code built the display; each
         * new VirtualDisplay overwrites it.
         */
        static Surface surface;
        @RealObject VirtualDisplay real;

        @Implementation
        protected void __constructor__(DisplayManagerGlobal global, Display display, IVirtualDisplayCallback token, Surface surface) {
            // The surface is recorded before the real constructor runs, with the same four
            // arguments, so the display otherwise behaves as usual.
            MirroredDisplay.surface = surface;
            Shadow.invokeConstructor(VirtualDisplay.class, real, from(DisplayManagerGlobal.class, global),
                    from(Display.class, display), from(IVirtualDisplayCallback.class, token), from(Surface.class, surface));
        }
    }

    /**
     * Robolectric's image reader carries no pixels: here every frame is a green screen, laid out
     * as Android lays out RGBA_8888, each row padded by 16 pixels.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class GreenFrame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject Image image;

        @Implementation
        protected Object nativeCreatePlanes(int planes, int format, long usage) throws Exception {
            // Rows are 16 pixels wider than the image at 4 bytes each; a 720-pixel-wide image
            // gives 2944 bytes per row, of which 64 are padding.
            int rowStride = (image.getWidth() + 16) * 4;
            ByteBuffer pixels = ByteBuffer.allocateDirect(rowStride * image.getHeight());
            while (pixels.hasRemaining()) pixels.put(new byte[]{0, (byte) 0xFF, 0, (byte) 0xFF});
            // Rewound so readers start at byte 0 rather than at the end the fill left.
            pixels.rewind();
            // RGBA_8888 has one plane, built by reflection with the image, the row stride, a pixel
            // stride of 4 and the buffer. The array is typed as the plane class, as the native
            // method would return it.
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object[] result = (Object[]) Array.newInstance(plane, 1);
            result[0] = ReflectionHelpers.callConstructor(plane, from(image.getClass(), image),
                    from(int.class, rowStride), from(int.class, 4), from(ByteBuffer.class, pixels));
            return result;
        }
    }

    /** Taps the screenshot tool and answers the capture request as the system's consent screen. */
    private ScreenCaptureActivity capture(boolean allow) {
        tap(0);
        ScreenCaptureActivity capture = buildActivity(ScreenCaptureActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Binder token = new Binder();
        // Every method except asBinder answers null, so the binder holds just enough of an
        // IMediaProjection for the result extra to be wrapped into a projection.
        token.attachInterface((IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? token : null),
                IMediaProjection.class.getName());
        // The result answers the activity's own request intent; allow chooses RESULT_OK or
        // RESULT_CANCELED, and the token extra is sent in both cases.
        shadowOf(capture).receiveResult(shadowOf(capture).getNextStartedActivityForResult().intent,
                allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token));
        idleMainLooper();
        return capture;
    }

    @Test
    @Config(shadows = {MirroredDisplay.class, GreenFrame.class})
    public void screenshotSavesTheScreenOffersDeleteAndBringsTheBarBack() throws Exception {
        // With this preference on, the bar is gone during capture (no overlay) and back once the
        // picture is saved (one overlay).
        ShortcutCache.saveValue(app, "HIDE_BAR_ON_SCREENSHOT", "true");
        startBar("TOOL", "screenshot");
        ScreenCaptureActivity capture = capture(true);
        assertEquals(0, overlays(R.id.lgv30_bar, null).size());
        buildService(ScreenCaptureActivity.CaptureService.class, shadowOf(capture).getNextStartedService())
                .create().startCommand(0, 1);
        idleMainLooper();
        // Posting an empty canvas to the recorded surface is what makes a frame available; its
        // pixels come from GreenFrame.
        MirroredDisplay.surface.unlockCanvasAndPost(MirroredDisplay.surface.lockCanvas(null));
        idleMainLooper();

        // The first file in the app's Pictures folder is taken as the one saved.
        File saved = capture.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0];
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        // The saved width must equal the display's width in pixels.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, picture.getWidth());
        assertEquals(Color.GREEN, picture.getPixel(picture.getWidth() - 1, picture.getHeight() - 1));
        assertTrue(capture.isFinishing());
        assertEquals(ScreenCaptureActivity.CaptureService.class.getName(),
                shadowOf(capture).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, overlays(R.id.lgv30_bar, null).size());

        NotificationManager notifications = (NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);
        // Sending the first action of each notification that has actions is what deletes the file.
        // After that, no notification may still offer an action.
        for (Notification n : shadowOf(notifications).getAllNotifications()) if (n.actions != null) n.actions[0].actionIntent.send();
        idleMainLooper();
        assertFalse(saved.exists());
        for (Notification n : shadowOf(notifications).getAllNotifications()) assertNull(n.actions);
    }

    @Test
    public void refusedCaptureLeavesTheBarThatWasNotHiddenAlone() {
        startBar("TOOL", "screenshot");
        ScreenCaptureActivity capture = capture(false);
        assertTrue(capture.isFinishing());
        // A refused capture starts no capture service; the bar stays because the hide preference
        // was never set.
        assertNull(shadowOf(capture).getNextStartedService());
        assertEquals(1, overlays(R.id.lgv30_bar, null).size());
    }

    @Test
    public void appTapUnderTheKeyguardStartsTheAppOnlyOnceUnlocked() {
        startBar("APPLICATION", app.getPackageName());
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        tap(0);
        // The tap under the keyguard starts an activity that carries the real launch intent in its
        // "action" extra, here the app's own SplashActivity.
        Intent unlockIntent = shadowOf(app).getNextStartedActivity();
        Intent launch = unlockIntent.getParcelableExtra("action");
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        UnlockActivity unlock = buildActivity(UnlockActivity.class, unlockIntent).setup().get();
        assertNull(shadowOf(unlock).getNextStartedActivity());
        // No lifecycle call comes between unlocking and the check, so the launch is triggered by
        // the keyguard change itself, after which the activity finishes.
        shadowOf(keyguard).setKeyguardLocked(false);
        assertEquals(launch, shadowOf(unlock).getNextStartedActivity());
        assertTrue(unlock.isFinishing());

        shadowOf(keyguard).setKeyguardLocked(true);
        // A second run with the keyguard left locked ends with the activity finishing and nothing
        // started.
        UnlockActivity backedOut = buildActivity(UnlockActivity.class, unlockIntent).setup().get();
        shadowOf(keyguard).setKeyguardLocked(true);
        assertNull(shadowOf(backedOut).getNextStartedActivity());
        assertTrue(backedOut.isFinishing());
    }
}
