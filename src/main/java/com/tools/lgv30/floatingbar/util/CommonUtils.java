/*
 * Static helpers for a floating shortcut bar: they build icons for shortcuts, store settings, send
 * broadcasts to the bar, flip system toggles and launch apps, contacts and URLs. Icons are chosen
 * by category and take different routes. App icons can be swapped for icon-pack entries, Chrome
 * shortcuts read saved image files, contacts use their photo or a round letter, and tool icons
 * reflect the live state of the setting they toggle. The icon-pack loader is shared static state:
 * getShortcutIcon creates it lazily, and sendPageUpdateBroadcast or clearIconCache drops it, so a
 * newly chosen pack is only picked up after one of those runs. Helpers that launch apps, contacts
 * or URLs check the keyguard first and, when it is locked, wrap their intent in an UnlockActivity
 * launch under the extra "action".
 */
package com.tools.lgv30.floatingbar.util;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.activity.ScreenCaptureActivity;
import com.tools.lgv30.floatingbar.activity.UnlockActivity;
import com.tools.lgv30.floatingbar.control.Shortcut;
import com.tools.lgv30.floatingbar.customview.DampedSpringInterpolator;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.service.MainService;
import com.tools.lgv30.floatingbar.service.RemoteControllerService;
import com.amulyakhare.textdrawable.TextDrawable;

import net.grandcentrix.tray.AppPreferences;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class CommonUtils {
    private static String TAG = "CommonUtils";

    /**
     * Holds the result of the last isKeyguardLocked call; every call overwrites it before
     * returning it.
     */
    private static boolean keyguardLocked = false;

    /**
     * Icon-pack loader shared by all getShortcutIcon calls. It is bound to the pack name that was
     * saved when it was created, and it stays in use until sendPageUpdateBroadcast (for app
     * categories) or clearIconCache sets it back to null.
     */
    private static IconPackHelper.IconPackLoader iconPackCache = null;

    /**
     * Returns a value from 1 to max inclusive, because nextInt(max) yields 0 to max-1 and one is
     * added; for max 6 the results are 1 through 6. Random.nextInt throws IllegalArgumentException
     * when max is zero or negative.
     */
    public static int randomUpTo(int max) {
        Random rand = new Random();
        return rand.nextInt((max - 1) + 1) + 1;
    }

    /**
     * Looks for artwork in a fixed order: the ART bitmap, then the ALBUM_ART bitmap, then the
     * album-art URI string, then the art URI string. Returns null for null metadata, or when none
     * of these yields an image.
     */
    public static Bitmap getMediaArtwork(Context context, MediaMetadata mediaMetadata) throws FileNotFoundException {
        if (mediaMetadata == null) {
            return null;
        }

        Bitmap art = mediaMetadata.getBitmap(MediaMetadata.METADATA_KEY_ART);
        if (art == null) {
            art = mediaMetadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        }

        if (art == null) {
            String artPath = mediaMetadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI);
            if (TextUtils.isEmpty(artPath)) {
                artPath = mediaMetadata.getString(MediaMetadata.METADATA_KEY_ART_URI);
            }
            if (!TextUtils.isEmpty(artPath)) {
                Uri uri = Uri.parse(artPath);
                // Opens the URI through the content resolver, so a missing target throws
                // FileNotFoundException to the caller. BitmapFactory.decodeStream returns null for
                // data it can't decode, and in that case the method returns null.
                InputStream artStream = context.getContentResolver().openInputStream(uri);
                art = BitmapFactory.decodeStream(artStream);
                try { artStream.close(); } catch (IOException ignored) { }
            }
        }

        return art;
    }

    /**
     * The running check and the start happen under the class lock, so two callers in this process
     * can't both see the service as stopped and start it between each other's check and start.
     */
    public static void ensureServiceRunning(Context context) {
        synchronized (CommonUtils.class) {
            if (!isServiceRunning(context, MainService.class)) {
                context.startService(new Intent(context, MainService.class));
                // Records that the service was started on request, matching startMainService;
                // stopMainService writes "false" to the same key.
                ShortcutCache.saveValue(context, Constants.START_SERVICE_MANUALLY_KEY, "true");
            }
        }
    }

    // The premium flag is read but not enforced; always ready.
    public static boolean isReady(Context context) {
        boolean premium = CommonUtils.getIntPref(context, Constants.PREMIUM_VERSION_KEY, 0) == 1;
        return true;
    }

    /**
     * Only the stored string "1" counts as on. A missing key falls back to "0", and so does any
     * other value.
     */
    public static boolean isUsingDynamicLocation(Context context) {
        return CommonUtils.getStringPref(context, Constants.IS_USING_DYNAMIC_LOCATION_KEY, "0").equals("1");
    }

    public static void startBounceAnimation(View view, Context context) {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.bounce);
        // The animation comes from the bounce resource, but its interpolator is replaced here, so
        // any interpolator declared in that resource is not used.
        anim.setInterpolator(new DampedSpringInterpolator());
        view.startAnimation(anim);
    }


    /**
     * Crops a bitmap to a circle on a transparent ARGB_8888 canvas. A white disc is painted first,
     * and the SRC_IN transfer mode then keeps bitmap pixels only where the disc is, so the corners
     * stay transparent.
     */
    private static Bitmap toCircleBitmap(Bitmap bitmap) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // Only a non-square bitmap passes this test, because the first comparison is always equal.
        // Such a bitmap is scaled to width x width; a 120x80 image becomes 120x120 and the circle
        // has radius 60.1.
        if (bitmap.getWidth() != bitmapWidth || bitmap.getHeight() != bitmapWidth) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapWidth, false);
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        // The extra 0.1 on the radius widens the disc slightly so its edge reaches the bitmap
        // border after anti-aliasing.
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, (bitmap.getWidth() / 2) + 0.1f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Reads shortcut data from ShortcutCache under keys of the form category_index,
     * category_NAME_index and category_BGCOLOR_index. For page 2 of CONTACT, for example, that is
     * CONTACT_2, CONTACT_NAME_2 and CONTACT_BGCOLOR_2. Contacts and weather are handled here;
     * every other category goes to getShortcutIcon with the stored key.
     */
    public static Drawable getPageIcon(Context context, Shortcut.Category category, int index) {
        Drawable result = null;
        String key = ShortcutCache.getValue(context, category + "_" + index, "");
        if (category == Shortcut.Category.CONTACT) {
            if (key == null || key.equalsIgnoreCase("")) {
                return result;
            }
            Bitmap bitmap = loadContactPhotoByName(context, key);
            if (bitmap != null) {
                result = new BitmapDrawable(context.getResources(), toCircleBitmap(bitmap));
            } else {
                String name = ShortcutCache.getValue(context, category + "_" + "NAME" + "_" + index, "");

                // With no photo, draws the first character of the stored name on a round badge
                // whose color is parsed from the BGCOLOR entry. The stored name must be non-empty
                // for substring(0, 1), and the color entry must be an integer string; the default
                // "-1" is used when it is absent.
                result = TextDrawable.builder().buildRound(name.substring(0, 1), Integer.parseInt(ShortcutCache.getValue(context, category + "_" + "BGCOLOR" + "_" + index, "-1")));
            }
        } else if (category == Shortcut.Category.WEATHER) {
            try {
                // Resolves a drawable named "d" followed by the stored value; a stored "12" looks
                // up "d12". getIdentifier returns 0 when there is no such drawable, and
                // getDrawable then throws, so control falls through to the "na" icon.
                int icon = context.getResources().getIdentifier("d" + ShortcutCache.getValue(context, category + "_" + "BGCOLOR" + "_" + index, "-1"), "drawable", context.getPackageName());
                result = ContextCompat.getDrawable(context, icon);
            } catch (Exception e) {
                result = ContextCompat.getDrawable(context, R.drawable.na);
            }
        } else {
            result = getShortcutIcon(context, category, key);
        }
        return result;
    }

    /**
     * Returns null for an empty key, an unknown category or any swallowed exception, so callers
     * must handle a null drawable.
     */
    public static Drawable getShortcutIcon(Context context, Shortcut.Category category, String key) {
        Drawable result = null;
        try {
            PackageManager pm = context.getPackageManager();

            if (category == Shortcut.Category.APPLICATION || category == Shortcut.Category.RECENT) {

                if (key == null || key.equalsIgnoreCase("")) {
                    return result;
                }

                try {
                    Drawable drawable = pm.getApplicationIcon(key);

                    // "DEFAULT" means no icon pack, so the plain app icon from PackageManager is
                    // returned without creating or touching the shared loader.
                    String savedIconPack = ShortcutCache.getValue(context, "BAR_ICON_PACK", "DEFAULT");

                    if (savedIconPack.equalsIgnoreCase("DEFAULT")) {
                        result = drawable;
                        return result;
                    }

                    // The loader is created once with the pack name read now. Later changes to
                    // BAR_ICON_PACK are only seen after iconPackCache is cleared.
                    if (iconPackCache == null) {
                        IconPackHelper helper = new IconPackHelper();
                        helper.context = context;
                        IconPackHelper.IconPackLoader newLoader = helper.new IconPackLoader();
                        newLoader.packageName = savedIconPack;
                        iconPackCache = newLoader;
                    }

                    if (iconPackCache != null) {
                        // init
                        IconPackHelper.IconPackLoader loader = iconPackCache;
                        // load() runs at most once per loader, because the loaded flag stays set
                        // until the loader is dropped.
                        if (!loader.loaded) {
                            loader.load();
                        }

                        // check icon
                        String componentName = null;
                        if (pm.getLaunchIntentForPackage(key) != null) {
                            // ComponentName.toString() has the form ComponentInfo{package/class},
                            // and this full string is the lookup key for the loader's cache. It
                            // stays null when the app has no launch intent.
                            componentName = pm.getLaunchIntentForPackage(key).getComponent().toString();
                        }

                        String iconName = loader.cache.get(componentName);

                        if (iconName != null) {
                            result = loader.loadIcon(iconName);
                            return result;
                        }

                        // When the cache has no mapping, the code derives a drawable name from the
                        // text between the braces. The text is lower-cased and dots and slashes
                        // become underscores, so
                        // ComponentInfo{com.example.app/com.example.app.Main} gives
                        // com_example_app_com_example_app_main. The pack's icon is used only if
                        // the pack's resources contain a drawable with that name.
                        if (componentName != null) {
                            // extract icon name
                            String iconPrefix = "{";
                            int start = componentName.indexOf(iconPrefix) + iconPrefix.length();
                            int end = componentName.indexOf("}", start);
                            if (end > start) {
                                iconName = componentName.substring(start, end);
                                iconName = iconName.toLowerCase(Locale.getDefault());
                                iconName = iconName.replace(".", "_").replace("/", "_");

                                if (loader.resources.getIdentifier(iconName, "drawable", loader.packageName) > 0) {
                                    result = loader.loadIcon(iconName);
                                    return result;
                                }
                            }
                        }
                        // The original app icon is the fallback whenever the pack has no matching
                        // entry.
                        result = drawable;
                    } else {
                        result = drawable;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (category == Shortcut.Category.CHROME) {
                if (key == null || key.equalsIgnoreCase("")) {
                    return result;
                }
                try {
                    // The cached image file is named by the category's string form followed by the
                    // key, inside the app's files directory. If that file is missing or
                    // undecodable, Chrome's own app icon is used. Any exception leaves the result
                    // null.
                    File file = new File(context.getFilesDir(), category + key);
                    Bitmap bitmap = null;
                    if (file.exists() && !file.isDirectory()) {
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    }
                    if (bitmap == null) {
                        result = pm.getApplicationIcon("com.android.chrome");
                    } else {
                        result = new BitmapDrawable(bitmap);
                    }
                } catch (Exception e) {
                }
            } else if (category == Shortcut.Category.CONTACT) {
                if (key == null || key.equalsIgnoreCase("")) {
                    return result;
                }

                Bitmap bitmap = loadContactPhotoByName(context, key);
                if (bitmap != null) {
                    result = new BitmapDrawable(context.getResources(), toCircleBitmap(bitmap));
                } else {
                    // When no photo is found, a fixed round "A" badge on red is used instead.
                    // getPageIcon uses the stored initial and color for the same case.
                    result = TextDrawable.builder().buildRound("A", Color.RED);
                }
            } else if (category == Shortcut.Category.TOOL) {

                int icon = -1;

                // Starts from the static icon mapped to the tool key. The branches below override
                // it only for toggles whose icon reflects current system state.
                icon = Constants.FUNCTION_ICONS.get(key);
                if (key.equalsIgnoreCase("wifi")) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (!wifiManager.isWifiEnabled()) {
                        icon = R.drawable.ic_signal_wifi_off_black_24dp;
                    }
                } else if (key.equalsIgnoreCase("bluetooth")) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (!bluetoothAdapter.isEnabled()) {
                        icon = R.drawable.ic_bluetooth_disabled_black_24dp;
                    }
                } else if (key.equalsIgnoreCase("silentmode")) {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // Any mode other than normal, whether vibrate or silent, shows the muted icon.
                    // This matches toggleRingerMode, which treats every non-normal mode alike.
                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                        icon = R.drawable.ic_volume_off_black_24dp;
                    }
                } else if (key.equalsIgnoreCase("autorotate")) {
                    if (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
                        icon = R.drawable.ic_stay_current_portrait_black_24dp;
                    else
                        icon = R.drawable.ic_screen_rotation_black_24dp;
                } else if (key.equalsIgnoreCase("autobrightness")) {
                    // getInt without a default throws SettingNotFoundException when the setting is
                    // absent. The outer catch then returns null, not a fallback icon.
                    if (Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                        icon = R.drawable.ic_brightness_auto_black_24dp;
                    else
                        icon = R.drawable.ic_brightness_7_black_24dp;
                } else if (key.equalsIgnoreCase("hotspot")) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiHotspotManager manager = WifiHotspotManager.create(wifiManager);
                    // When the hotspot manager can't be created, the mapped default icon is kept
                    // unchanged.
                    if (manager == null) {
                    } else {
                        if (manager.isWifiApEnabled()) {
                            icon = R.drawable.ic_wifi_tethering_black_24dp;
                        } else {
                            icon = R.drawable.ic_portable_wifi_off_black_24dp;
                        }
                    }
                }

                // -1 marks that no drawable was chosen, and returning early avoids passing it to
                // getDrawable.
                if (icon == -1)
                    return result;

                result = ContextCompat.getDrawable(context, icon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Each preference helper creates a new AppPreferences instance per call and reads or writes
     * one key immediately. No instance is kept between calls.
     */
    public static void putLongPref(Context context, String key, long value) {
        AppPreferences sPreferences = new AppPreferences(context);
        sPreferences.put(key, value);
    }

    public static Long getLongPref(Context context, String key) {
        AppPreferences sPreferences = new AppPreferences(context);
        // A missing key reads as 0, so callers can't tell an absent value from a stored zero.
        Long result = sPreferences.getLong(key, 0L);
        return result;
    }

    public static void putStringPref(Context context, String key, String value) {
        AppPreferences sPreferences = new AppPreferences(context);
        sPreferences.put(key, value);
    }

    public static String getStringPref(Context context, String key, String def) {
        AppPreferences sPreferences = new AppPreferences(context);
        String result = sPreferences.getString(key, def);
        return result;
    }

    public static void putIntPref(Context context, String key, int value) {
        AppPreferences sPreferences = new AppPreferences(context);
        sPreferences.put(key, value);
    }

    public static Integer getIntPref(Context context, String key, int def) {
        AppPreferences sPreferences = new AppPreferences(context);
        Integer result = sPreferences.getInt(key, def);
        return result;
    }

    /**
     * Drops the shared icon-pack loader before notifying the bar for app categories. The redraw
     * that follows then rebuilds app icons with the currently saved pack. The category travels as
     * the "page" extra.
     */
    public static void sendPageUpdateBroadcast(Context context, Shortcut.Category category) {
        if (category.equals(Shortcut.Category.APPLICATION) || category.equals(Shortcut.Category.RECENT)) {
            iconPackCache = null;
        }

        Intent intent = new Intent();
        intent.setAction("com.tools.lgv30.floatingbar.UPD_PAGER");
        intent.putExtra("page", category);
        context.sendBroadcast(intent);
    }

    public static void sendRedrawBarBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.tools.lgv30.floatingbar.REDRAW_BAR");
        context.sendBroadcast(intent);
    }

    /**
     * Rebuilds the user's page order from the preferences PAGE_0 to PAGE_n-1, where n is the
     * number of categories, then keeps only the selected categories. The result is the entry at
     * index, or null when index is past the end. An unknown stored name makes Category.valueOf
     * throw IllegalArgumentException, which is not caught here.
     */
    public static Shortcut.Category getPageByIndex(Context context, Set<Shortcut.Category> selectedCategories, int index) {

        List<Shortcut.Category> categoriesRevised = new ArrayList<>();
        for (int i = 0; i < Shortcut.Category.values().length; i++) {
            String item = CommonUtils.getStringPref(context, "PAGE_" + i, "");
            if (!item.equalsIgnoreCase("")) {
                categoriesRevised.add(Shortcut.Category.valueOf(item));
            }
        }

        for (int j = 0; j < categoriesRevised.size(); j++) {
            if (!selectedCategories.contains(categoriesRevised.get(j))) {
                // Decrementing j after a removal re-checks the element that shifted into slot j.
                // For example, [A, B, C] with selected {A, C} becomes [A, C], and index 1 returns
                // C.
                categoriesRevised.remove(j);
                j--;
            }
        }

        if (categoriesRevised.size() > index) {
            return categoriesRevised.get(index);
        }

        return null;
    }

    /**
     * A single extra, "category", names the page; the boolean only chooses between the add and
     * delete actions.
     */
    public static void sendPageChangeBroadcast(Context context, Shortcut.Category category, boolean visible) {
        Intent intent = new Intent();
        if (visible)
            intent.setAction("com.tools.lgv30.floatingbar.ADD_PAGE");
        else
            intent.setAction("com.tools.lgv30.floatingbar.DEL_PAGE");
        intent.putExtra("category", category);
        context.sendBroadcast(intent);
    }

    public static void sendPageKeyBroadcast(Context context, Shortcut.Category category, String key) {
        Intent intent = new Intent();
        intent.setAction("com.tools.lgv30.floatingbar.UPD");
        intent.putExtra("category", category);
        intent.putExtra("key", key);
        context.sendBroadcast(intent);
    }

    public static void sendActionBroadcast(Context context, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

    /**
     * If the setting asks for it, a hide broadcast goes out before the capture activity starts. A
     * failure in that step is logged and the capture still runs.
     */
    public static void captureScreenshot(Context context) {
        try {
            if (ShortcutCache.getValue(context, "HIDE_BAR_ON_SCREENSHOT", "false").equals("true")) {
                Intent i = new Intent("com.tools.lgv30.floatingbar.TEMP_HIDE_BAR");
                context.sendBroadcast(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(context, ScreenCaptureActivity.class);
        // NEW_TASK is needed because the context may be a service or another non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void clearIconCache() {
        iconPackCache = null;
    }

    /**
     * Maps a numeric theme choice to its name in the theme_values array, returning null when value
     * is past the end.
     */
    private static String getThemeName(Context context, int value) {
        String[] list = context.getResources().getStringArray(R.array.theme_values);
        if (list.length > value) {
            return list[value];
        }
        return null;
    }

    /**
     * Any unknown or null name falls back to BarLight, since the equals calls are made on the
     * literals.
     */
    public static int getThemeStyle(String key) {
        if ("DARK".equals(key)) {
            return R.style.BarDark;
        } else if ("LIGHT".equals(key)) {
            return R.style.BarLight;
        } else if ("DEEP_PURPLE".equals(key)) {
            return R.style.BarDeepPurple;
        } else if ("INDIGO".equals(key)) {
            return R.style.BarIndigo;
        } else if ("GREEN".equals(key)) {
            return R.style.BarGreen;
        } else if ("GREY".equals(key)) {
            return R.style.BarGrey;
        } else if ("RED".equals(key)) {
            return R.style.BarRed;
        } else if ("PINK".equals(key)) {
            return R.style.BarPink;
        } else if ("PURPLE".equals(key)) {
            return R.style.BarPurple;
        } else if ("BLUE".equals(key)) {
            return R.style.BarBlue;
        } else if ("LIGHT_BLUE".equals(key)) {
            return R.style.BarLightBlue;
        } else if ("CYAN".equals(key)) {
            return R.style.BarCyan;
        } else if ("TEAL".equals(key)) {
            return R.style.BarTeal;
        } else if ("LIGHT_GREEN".equals(key)) {
            return R.style.BarLightGreen;
        } else if ("LIME".equals(key)) {
            return R.style.BarLime;
        } else if ("YELLOW".equals(key)) {
            return R.style.BarYellow;
        } else if ("AMBER".equals(key)) {
            return R.style.BarAmber;
        } else if ("ORANGE".equals(key)) {
            return R.style.BarOrange;
        } else if ("DEEP_ORANGE".equals(key)) {
            return R.style.BarDeepOrange;
        } else if ("BLUE_GREY".equals(key)) {
            return R.style.BarBlueGrey;
        } else if ("BROWN".equals(key)) {
            return R.style.BarBrown;
        }
        return R.style.BarLight;
    }

    /**
     * Resolves the theme name from its index, then its style, and reads the first attribute of the
     * requested array, which is barBgColor. If the style doesn't define it, bar_def_bg_color is
     * used. -1 is returned only when the lookup throws.
     */
    public static int getBarBgColor(Context context, int theme) {

        int result = -1;
        try {
            String themeName = getThemeName(context, theme);

            TypedArray a = context.obtainStyledAttributes(getThemeStyle(themeName), new int[]{R.attr.barBgColor, R.attr.barStrokeColor, R.attr.barTextColorPrimary, R.attr.barTextColorSecondary});

            result = a.getColor(0, ContextCompat.getColor(context, R.color.bar_def_bg_color));

            a.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int getBarTextPrimaryColor(Context context, int theme) {
        int result = -1;
        try {
            String themeName = getThemeName(context, theme);
            TypedArray a = context.obtainStyledAttributes(getThemeStyle(themeName), new int[]{R.attr.barBgColor, R.attr.barStrokeColor, R.attr.barTextColorPrimary, R.attr.barTextColorSecondary});
            // Index 2 of the requested attribute array is barTextColorPrimary; bar_def_pri_text is
            // the fallback.
            result = a.getColor(2, ContextCompat.getColor(context, R.color.bar_def_pri_text));
            a.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds "package/canonical class name" and compares it without regard to case with each
     * colon-separated entry of ENABLED_ACCESSIBILITY_SERVICES. This is checked only when the
     * global ACCESSIBILITY_ENABLED flag reads 1; an unreadable flag counts as 0, giving false.
     */
    public static boolean isAccessibilityServiceEnabled(Context context, Class<?> sClass) {
        String accessibilityService = context.getApplicationContext().getPackageName() + "/" + sClass.getCanonicalName();

        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Exception e) {
        }

        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

            if (settingValue != null) {
                splitter.setString(settingValue);
                while (splitter.hasNext()) {
                    String next = splitter.next();
                    if (next.equalsIgnoreCase(accessibilityService)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same matching as isAccessibilityServiceEnabled, except that the package comes from the given
     * context rather than the application context. Only SettingNotFoundException is swallowed when
     * reading the flag.
     */
    public static boolean isAccessibilityServiceEnabledLogged(Context context, Class sClass) {
        String accessibilityService = context.getPackageName() + "/" + sClass.getCanonicalName();

        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
        }

        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

            if (settingValue != null) {
                splitter.setString(settingValue);
                while (splitter.hasNext()) {
                    String next = splitter.next();
                    if (next.equalsIgnoreCase(accessibilityService)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isServiceClassContained(Context context, final Class<?> service) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Both service checks scan at most 1000 running services. On recent Android versions
        // getRunningServices reports only the caller's own services, which still covers
        // MainService.
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(1000)) {
            // A substring match, so any running service whose class name contains the given name
            // counts. isServiceRunning requires an exact name.
            if (serviceInfo.service.getClassName().contains(service.getName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isServiceRunning(Context context, final Class<?> service) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(1000)) {
            if (service.getName().equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static int dipToPx(Context context, float dpValue) {
        // Multiplies by the display density and truncates. With density 2.625, 10dp gives 26.25,
        // which becomes 26.
        float scaledPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
        return (int) scaledPx;
    }

    public static void launchApp(Context context, String packageName) {
        try {
            // A package without a launch intent gives null here. The resulting
            // NullPointerException is caught and only logged.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (isKeyguardLocked(context)) {
                // When the screen is locked, UnlockActivity receives the real intent in the
                // "action" extra instead of the app being started directly.
                context.startActivity(new Intent(context, UnlockActivity.class).putExtra("action", launchIntent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                context.startActivity(launchIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String normalizeUrl(String url) {
        try {
            String address = url;
            String prefix = "";
            if (address.startsWith("http:/")) {
                address = address.contains("http://") ? address : address.replaceAll("http:/", "http://");
                prefix = "http://";
            } else if (address.startsWith("https:/")) {
                // The https branch doesn't repair a single slash, so "https:/a.com" parses without
                // a host and ends in the "" result.
                prefix = "https://";
            } else {
                address = "http://" + address;
                prefix = "http://";
            }

            java.net.URI uri = new java.net.URI(address);
            String hostNative = uri.getHost();
            String host = hostNative.startsWith("www.") ? hostNative.substring(4) : hostNative;

            return prefix + host + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void openPlayStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static boolean isDefaultHomeApp(Context context, String currentPackageName) {
        // Returns false below Lollipop. Otherwise it compares, without regard to case, against the
        // package of the activity that resolves a HOME intent with MATCH_DEFAULT_ONLY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            String defaultHomePackage = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
            if (currentPackageName.equalsIgnoreCase(defaultHomePackage)) {
                return true;
            }
        }
        return false;
    }

    public static void openChromeUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Chrome is targeted explicitly first. If starting it throws, the catch clears the package
        // so any browser can take the URL. That fallback starts the intent directly, without the
        // unlock wrapper, and any exception from it reaches the caller.
        intent.setPackage("com.android.chrome");
        try {
            if (isKeyguardLocked(context)) {
                context.startActivity(new Intent(context, UnlockActivity.class).putExtra("action", intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                context.startActivity(intent);
            }
        } catch (Exception e) {
            intent.setPackage(null);
            context.startActivity(intent);
        }
    }

    public static void dial(Context context, String number) {
        try {
            // ACTION_CALL places the call without a confirmation screen. Without the CALL_PHONE
            // permission the SecurityException is caught and only logged.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callIntent.setData(Uri.parse("tel:" + number));
            context.startActivity(callIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void toggleWifi(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(!wifiManager.isWifiEnabled());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void toggleHotspot(Context context) {
        try {
            WifiHotspotManager manager = WifiHotspotManager.create((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
            if (manager != null) {
                if (manager.isWifiApEnabled()) {
                    // Turning the hotspot off reuses its current configuration, so its saved
                    // settings stay as they are.
                    manager.setWifiApEnabled(manager.getWifiApConfiguration(), false);
                } else {
                    // Wi-Fi has to be off before the hotspot can be enabled
                    try {
                        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    manager.setWifiApEnabled(manager.getWifiApConfiguration(), true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void toggleBluetooth() {
        try {
            // getDefaultAdapter returns null on devices without Bluetooth. The resulting exception
            // is caught, so the call does nothing there.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.disable();
            } else {
                bluetoothAdapter.enable();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void toggleRingerMode(Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Normal goes to vibrate, and every other mode goes back to normal. Silent therefore
            // toggles to normal, never to vibrate.
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                setRingerMode(context, AudioManager.RINGER_MODE_VIBRATE);
            } else {
                setRingerMode(context, AudioManager.RINGER_MODE_NORMAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void toggleAutoRotate(Context context) {
        try {
            // Only a stored 1 counts as on; 0, a missing value or any other number switches
            // rotation on. Writing system settings needs the write-settings permission, and the
            // exception from lacking it is caught.
            if (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            } else {
                Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void toggleAutoBrightness(Context context) {
        try {
            // getInt without a default throws when the mode is absent, so then nothing changes.
            if (Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) != Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            } else {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void vibrate(Context context, long duration) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // duration is in milliseconds and goes straight to Vibrator.vibrate.
        vibrator.vibrate(duration);
    }

    private static void setRingerMode(Context context, int ringerMode) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(ringerMode);
    }

    public static void goHome(Context context) {
        try {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(homeIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopMainService(Context context) {
        // The manual-start flag is cleared immediately, while the service is stopped 500 ms later.
        // new Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one, such as the main thread.
        ShortcutCache.saveValue(context, Constants.START_SERVICE_MANUALLY_KEY, "false");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                context.stopService(new Intent(context, MainService.class));
            }
        }, 500);
    }

    public static void startMainService(Context context) {
        context.startService(new Intent(context, MainService.class));
        ShortcutCache.saveValue(context, Constants.START_SERVICE_MANUALLY_KEY, "true");
    }

    public static void showToast(Context context, String value) {
        Toast.makeText(context, value, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns null when the name has no contact id or when the lookup or decoding throws.
     */
    private static Bitmap loadContactPhotoByName(Context context, String name) {
        Bitmap result = null;
        try {
            long contactId = lookupContactId(name, context);
            if (contactId != -1) {
                result = loadContactPhoto(contactId, context);
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static void lockScreen(Context context) {
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // lockNow works only while the app is an active device admin; otherwise the
            // SecurityException is caught and only logged.
            devicePolicyManager.lockNow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openContactByPhone(Context context, String phone) {
        try {
            // Looks up the number through PhoneLookup and opens the first matching contact's
            // detail screen. When nothing matches, nothing is launched.
            Cursor cur = context.getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(phone)), new String[]{ContactsContract.PhoneLookup._ID},
                    null, null, null);
            if (cur != null) {
                if (cur.moveToNext()) {
                    Long id = cur.getLong(0);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id)));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (isKeyguardLocked(context)) {
                        context.startActivity(new Intent(context, UnlockActivity.class).putExtra("action", intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } else {
                        context.startActivity(intent);
                    }
                }
                cur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when no color can be found. Below Lollipop the color comes from ColorPalette
     * keyed by package name.
     */
    public static int getPackageThemeColor(String packageName, Context context) {
        int color = -1;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                color = ColorPalette.ACCENT_PALETTE.colorFor(packageName);
            } else {
                PackageManager pm = context.getPackageManager();

                // Two attributes are requested: the app's own colorPrimary, if its resources
                // define one, and the platform's android:colorPrimary. The reading below prefers
                // the first and falls back to the second, then to -1.
                int[] attrs = new int[]{pm.getResourcesForApplication(packageName).getIdentifier("colorPrimary", "attr", packageName), android.R.attr.colorPrimary};

                Resources.Theme th = pm.getResourcesForApplication(packageName).newTheme();
                // Applies the theme of the app's launcher activity to a fresh theme built from the
                // app's resources. A package with no launch intent throws here and ends with -1.
                th.applyStyle(pm.getActivityInfo(pm.getLaunchIntentForPackage(packageName).getComponent(), 0).theme, false);
                TypedArray ta = th.obtainStyledAttributes(attrs);
                color = ta.getColor(0, ta.getColor(1, -1));
                ta.recycle();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return color;
    }

    public static boolean isNotificationListenerEnabled(Context context) {
        ComponentName cn = new ComponentName(context, RemoteControllerService.class);
        String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        // A plain substring test of this app's flattened component name against the secure
        // setting's list. A null setting means disabled.
        final boolean enabled = flat != null && flat.contains(cn.flattenToString());
        return enabled;
    }

    private static boolean isKeyguardLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Uses isKeyguardLocked from Jelly Bean on and inKeyguardRestrictedInputMode before it.
        // The answer is also stored in the static field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            keyguardLocked = km.isKeyguardLocked();
        } else {
            keyguardLocked = km.inKeyguardRestrictedInputMode();
        }
        return keyguardLocked;
    }

    /**
     * Returns -1 for a null or empty name, no match, or any exception, including a null cursor.
     * When several rows match, the loop keeps overwriting the result, so the last row's _ID is
     * returned.
     */
    private static long lookupContactId(String name, Context context) {
        if (name == null || name.equalsIgnoreCase("")) {
            return -1;
        }
        long result = -1;
        try {
            String filter = Uri.encode(name);
            Cursor cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(
                            ContactsContract.PhoneLookup.CONTENT_FILTER_URI, filter),
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                            ContactsContract.PhoneLookup._ID}, null, null, null);

            while (cursor.moveToNext()) {
                result = cursor.getLong(cursor
                        .getColumnIndexOrThrow(android.provider.BaseColumns._ID));
            }
            cursor.close();
        } catch (Exception e) {
            result = -1;
        }
        return result;
    }

    private static Bitmap loadContactPhoto(long contactId, Context context) {
        Bitmap result = null;
        // Reads the photo blob from the contact's photo subdirectory. A null cursor, no row or a
        // null blob gives null, and the cursor is closed in finally even if reading fails.
        Uri contactUri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri,
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null,
                null);
        if (cursor == null) {
            return result;
        }
        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    result = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
