/*
 * Static helpers that put the app and the simulated device in a known state and act as the user.
 * resetStore and grantPermissions are called before any screen or service is built, since those
 * read the store and the grants when they start. installApp registers apps with the shadow package
 * manager before the code that lists apps runs. touch, tapHandle and drag build MotionEvents by
 * hand and dispatch them, idling the main looper so posted work runs, and follow turns a recorded
 * activity start into a running activity.
 */
package com.tools.lgv30.floatingbar;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;

import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.service.RemoteControllerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: a fresh store, the user's grants, installed apps, touches, started activities, pictures. */
public final class Harness {

    /** ShortcutCache keeps its values in a static map, which outlives one test's database. */
    public static void resetStore() throws Exception {
        // The field is private and static, so it is read by reflection with a null owner.
        Field cache = ShortcutCache.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The three grants PermissionUtils.hasAllPermissions checks, as the user gives them in Settings. */
    public static void grantPermissions(boolean listener, boolean overlay, boolean writeSettings) {
        Context context = context();
        // A component is an enabled notification listener when its flattened name is in this
        // secure setting; an empty string leaves none enabled.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                listener ? new ComponentName(context, RemoteControllerService.class).flattenToString() : "");
        // Sets what Settings.canDrawOverlays returns.
        ShadowSettings.setCanDrawOverlays(overlay);
        // Write-settings access is an app op for this uid and package; MODE_ERRORED denies it.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
                writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Starts the activity the given one started, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) throws Exception {
        // Robolectric records started activities instead of launching them; this takes the next
        // one, so it throws a NullPointerException if nothing was started.
        Intent next = shadowOf(from).getNextStartedActivity();
        // The class named in the intent is loaded; the cast to T is unchecked, so a wrong T fails
        // only where the caller uses the result.
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        // The new activity receives the recorded intent, as it would from Android.
        return Robolectric.buildActivity(type, next).setup().visible().get();
    }

    /** A launchable app whose activity pkg.Main answers the action and category, as if installed. */
    public static ComponentName installApp(String pkg, CharSequence label, String action, String category) {
        ShadowPackageManager packages = shadowOf(context().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // nonLocalizedLabel is the label the package manager returns for this app.
        info.applicationInfo.nonLocalizedLabel = label;
        packages.installPackage(info);
        // A plain blue icon, so code that loads app icons finds one.
        packages.setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
        // The activity is always named pkg + ".Main": com.example.player gets
        // com.example.player.Main.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(action);
        if (category != null) {
            filter.addCategory(category);
        }
        // Android matches implicit intents passed to startActivity only against filters with
        // CATEGORY_DEFAULT, so it is always added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(main, filter);
        return main;
    }

    /**
     * A quick tap on the bar's handle. MainService takes it only when lifted within 150 ms of
     * wall-clock time, so a tap slowed down (by class loading, say) is repeated, as a user would.
     */
    public static void tapHandle(View handle) {
        // At most three tries; if all are slow, the last one stands.
        for (int i = 0; i < 3; i++) {
            long start = System.currentTimeMillis();
            touch(handle, MotionEvent.ACTION_DOWN, 5, 5);
            touch(handle, MotionEvent.ACTION_UP, 5, 5);
            // Wall-clock time is measured here, not Robolectric's clock. A try that takes 180 ms
            // is repeated; one that takes 40 ms ends the loop.
            if (System.currentTimeMillis() - start < 150) {
                break;
            }
        }
        // 400 ms of looper time lets the expand or collapse finish before the caller looks.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    public static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same uptime, and Robolectric's clock does not move
        // between calls.
        long now = SystemClock.uptimeMillis();
        // Coordinates are in the view's own space, with meta state 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A finger's press on from, moves to the middle of target and lift, in their window. */
    public static void drag(View from, View target) {
        // The clock moves on 2 s first, so this gesture's times lie apart from any earlier touch.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        int[] fromLocation = new int[2];
        int[] targetLocation = new int[2];
        from.getLocationInWindow(fromLocation);
        target.getLocationInWindow(targetLocation);
        // x and y are the centre of from, and to is the centre y of target. x stays fixed, so the
        // drag goes straight up or down.
        float x = fromLocation[0] + from.getWidth() / 2f, y = fromLocation[1] + from.getHeight() / 2f, to = targetLocation[1] + target.getHeight() / 2f;
        View window = from.getRootView();
        long t = SystemClock.uptimeMillis();
        // Twelve events: DOWN at i 0, MOVE for 1 to 10, UP at 11. Each step covers a tenth of the
        // distance, and min keeps the UP on the target: from y 100 to 300, i 5 gives 200 and i 11
        // gives 300. Event times step 20 ms.
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, x, y + (to - y) * Math.min(i, 10) / 10, 0));
            // Idling after each event lets work posted by that event run before the next one.
            ShadowLooper.idleMainLooper();
        }
        // Two more seconds let any drop animation end.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** The titles of the main screen's page tabs, in order. */
    public static List<String> tabs(Activity main) {
        TabLayout tabs = main.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        return titles;
    }

    /** Lets background work, such as Glide's image loads, post its results to the main thread. */
    public static void settle() throws InterruptedException {
        // Twenty rounds of a real 50 ms sleep followed by a looper drain give other threads about
        // one second to post back.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    public static void savePicture(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out: a zero width or height makes createBitmap
        // throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
