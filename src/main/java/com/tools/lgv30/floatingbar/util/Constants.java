/*
 * Gathers the app's shared string keys and a registry of function ids with their icons, labels and
 * colors. A static block runs once, when the class is first used. It fills FUNCTION_IDS in a fixed
 * order and fills three maps keyed by those same ids, plus a list of raw theme resources. Colors
 * come from MATERIAL_PALETTE at random, so they stay fixed for the life of the process but usually
 * change between launches. Adding a function means adding its id to the list and to every map.
 */
package com.tools.lgv30.floatingbar.util;

import com.tools.lgv30.floatingbar.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static com.tools.lgv30.floatingbar.util.ColorPalette.MATERIAL_PALETTE;

public final class Constants {

    /**
     * None of these String fields are final, so they are ordinary static fields read at run time.
     * Assigning a new value changes it for every reader in the process. All the string values in
     * this class are distinct, so no two keys collide.
     */
    public static String ACTIVE_MEDIA_PACKET_KEY = "PACKET_ACTIVE_MEDIA";
    public static String ACTIVE_MEDIA_COMPONENT_KEY = "COMPONENT_ACTIVE_MEDIA";
    public static String ACTIVE_MEDIA_PACKET_DEFAULT_KEY = "PACKET_ACTIVE_MEDIA_DEFAULT";
    public static String ACTIVE_MEDIA_COMPONENT_DEFAULT_KEY = "COMPONENT_ACTIVE_MEDIA_DEFAULT";
    public static String MEDIA_APP_NAME_DEFAULT_KEY = "MEDIA_APP_NAME_DEFAULT";
    public static String MUSIC_PLAYBACK_STATE_KEY = "MUSIC_PLAYBACK_STATE";

    /**
     * Like the key fields above, these values are plain strings that other code matches by value,
     * so changing one changes every sender and receiver at once.
     */
    public static String UPDATE_MUSIC_VIEW_ACTION = "ACTION_UPDATE_MUSIC_VIEW";
    public static String FORCE_PLAY_ACTION = "ACTION_FORCE_PLAY";
    public static String STRING_SIGNATURE_KEY = "STRING_SIGNATURE";

    //Music tools
    public static String UPDATE_SONG_NAME_ACTION = "ACTION_UPDATE_SONG_NAME";
    public static String TRACK_NAME_KEY = "TRACK_NAME";
    public static String ARTIST_NAME_KEY = "ARTIST_NAME";
    public static String ALBUM_ARTIST_NAME_KEY = "ALBUM_ARTIST_NAME";
    public static String ALBUM_NAME_KEY = "ALBUM_NAME";
    public static String ALBUM_ART_URI_KEY = "ALBUM_ART_URI";
    public static String USE_MUSIC_DEFAULT_ACTION = "ACTION_USE_MUSIC_DEFAULT";
    public static String USING_MUSIC_DEFAULT_KEY = "USING_MUSIC_DEFAULT";

    //Weather tools
    public static String UNIT_WEATHER_KEY = "UNIT_WEATHER";
    /**
     * The weather group follows the same pattern: each name maps to a distinct upper-case value.
     */
    public static String TIME_UPDATE_WEATHER_KEY = "TIME_UPDATE_WEATHER";
    public static String DYNAMIC_LOCATION_KEY = "DYNAMIC_LOCATION";
    public static String IS_USING_DYNAMIC_LOCATION_KEY = "IS_USING_DYNAMIC_LOCATION";
    public static String LAZY_LOAD_WEATHER_KEY = "LAZY_LOAD_WEATHER";
    public static String WEATHER_API_URL_KEY = "WEATHER_API_URL";
    public static String WEATHER_ICON_URL_KEY = "WEATHER_ICON_URL";
    public static String UPDATE_WEATHER_VIEW_ACTION = "ACTION_UPDATE_WEATHER_VIEW";

    public static String FORCE_LOAD_DYNAMIC_LOCATION_ACTION = "ACTION_FORCE_LOAD_DYNAMIC_LOCATION";


    public static String DICE_VALUE_KEY = "DICE_VALUE";
    public static String DICE_VALUE_ALT_KEY = "DICE_VALUE_ALT";

    public static String CUSTOM_THEME_KEY = "CUSTOM_THEME";
    public static String CUSTOM_COLOR_KEY = "CUSTOM_COLOR";

    /**
     * Unlike the other values, this one starts with @ and is lower case, so it cannot equal any
     * other key here.
     */
    public static String PREMIUM_VERSION_KEY = "@premium_version";

    /**
     * LIMIT is not final either, so a write anywhere changes the value seen by all later readers.
     */
    public static int LIMIT = 20;
    public static String START_SERVICE_MANUALLY_KEY = "START_SERVICE_MANUALLY";


    /**
     * The references are final but the contents can change. FUNCTION_IDS and the three maps start
     * empty and are filled only by the static block below.
     */
    public static final List<String> FUNCTION_IDS = new ArrayList<String>();
    public static final HashMap<String, Integer> FUNCTION_COLORS = new HashMap<String, Integer>();
    public static final HashMap<String, Integer> FUNCTION_ICONS = new HashMap<String, Integer>();
    public static final HashMap<String, Integer> FUNCTION_LABELS = new HashMap<String, Integer>();
    /**
     * Nothing in this class adds to PENDING_IDS, so it stays empty unless other code fills it.
     */
    public static final ArrayList<Integer> PENDING_IDS = new ArrayList<Integer>();
    public static final ArrayList<Integer> THEME_RAW_IDS = new ArrayList<Integer>();



    static {

        // Appending theme_1 through theme_8 in order gives 8 entries, where index n holds
        // theme_(n+1), so index 0 is theme_1.
        THEME_RAW_IDS.add(R.raw.theme_1);
        THEME_RAW_IDS.add(R.raw.theme_2);
        THEME_RAW_IDS.add(R.raw.theme_3);
        THEME_RAW_IDS.add(R.raw.theme_4);
        THEME_RAW_IDS.add(R.raw.theme_5);
        THEME_RAW_IDS.add(R.raw.theme_6);
        THEME_RAW_IDS.add(R.raw.theme_7);
        THEME_RAW_IDS.add(R.raw.theme_8);

        // This list fixes the order of the 18 functions. Every id must also be a key in
        // FUNCTION_ICONS, FUNCTION_COLORS and FUNCTION_LABELS. Otherwise get returns null, and
        // unboxing that null into an int throws NullPointerException.
        FUNCTION_IDS.add("home");
        FUNCTION_IDS.add("back");
        FUNCTION_IDS.add("recent");
        FUNCTION_IDS.add("power_menu");
        FUNCTION_IDS.add("show_volume");
        FUNCTION_IDS.add("split_screen");
        FUNCTION_IDS.add("google_now");
        FUNCTION_IDS.add("google_assistant");
        FUNCTION_IDS.add("last_app_switch");
        FUNCTION_IDS.add("wifi");
        FUNCTION_IDS.add("flashlight");
        FUNCTION_IDS.add("offscreen");
        FUNCTION_IDS.add("silentmode");
        FUNCTION_IDS.add("bluetooth");
        FUNCTION_IDS.add("autobrightness");
        FUNCTION_IDS.add("autorotate");
        FUNCTION_IDS.add("hotspot");
        FUNCTION_IDS.add("screenshot");

        // HashMap keeps no order, so code that lists functions in sequence has to walk
        // FUNCTION_IDS and look each id up here.
        FUNCTION_ICONS.put("home", R.drawable.ic_home_black_24dp);
        FUNCTION_ICONS.put("back", R.drawable.ic_back_tools);
        FUNCTION_ICONS.put("recent", R.drawable.ic_recent);
        FUNCTION_ICONS.put("power_menu", R.drawable.ic_power_menu);
        FUNCTION_ICONS.put("show_volume", R.drawable.ic_volume_adjust);
        FUNCTION_ICONS.put("split_screen", R.drawable.ic_split_screen);
        FUNCTION_ICONS.put("google_now", R.drawable.ic_google_now);
        FUNCTION_ICONS.put("google_assistant", R.drawable.ic_google_assistant);
        FUNCTION_ICONS.put("last_app_switch", R.drawable.ic_last_app);
        FUNCTION_ICONS.put("wifi", R.drawable.ic_wifi_black_24dp);
        FUNCTION_ICONS.put("flashlight", R.drawable.ic_flash_on_black_24dp);
        FUNCTION_ICONS.put("offscreen", R.drawable.ic_power_settings_new_black_24dp);
        FUNCTION_ICONS.put("silentmode", R.drawable.ic_volume_up_black_24dp);
        FUNCTION_ICONS.put("bluetooth", R.drawable.ic_bluetooth_black_24dp);
        FUNCTION_ICONS.put("autobrightness", R.drawable.ic_brightness_auto_black_24dp);
        FUNCTION_ICONS.put("autorotate", R.drawable.ic_screen_rotation_black_24dp);
        FUNCTION_ICONS.put("hotspot", R.drawable.ic_wifi_tethering_black_24dp);
        FUNCTION_ICONS.put("screenshot", R.drawable.ic_photo_camera_black_24dp);

        FUNCTION_ICONS.put("home", R.drawable.ic_home_black_24dp);

        // Reading MATERIAL_PALETTE first runs ColorPalette's static setup, so the palette exists
        // before these calls. Each call draws on its own from its 21 entries, so two functions can
        // end up with the same color.
        FUNCTION_COLORS.put("home", MATERIAL_PALETTE.randomColor());
        FUNCTION_COLORS.put("back", MATERIAL_PALETTE.randomColor());
        FUNCTION_COLORS.put("recent", MATERIAL_PALETTE.randomColor());
        FUNCTION_COLORS.put("power_menu", MATERIAL_PALETTE.randomColor());
        FUNCTION_COLORS.put("show_volume", MATERIAL_PALETTE.randomColor());
        FUNCTION_COLORS.put("split_screen", MATERIAL_PALETTE.randomColor());
        FUNCTION_COLORS.put("google_now", MATERIAL_PALETTE.randomColor());
        FUNCTION_COLORS.put("google_assistant", MATERIAL_PALETTE.randomColor());
        FUNCTION_COLORS.put("last_app_switch", MATERIAL_PALETTE.randomColor());
        FUNCTION_COLORS.put("wifi", MATERIAL_PALETTE.randomColor());
        FUNCTION_COLORS.put("flashlight", MATERIAL_PALETTE.randomColor());
        FUNCTION_COLORS.put("offscreen", MATERIAL_PALETTE.randomColor());
        FUNCTION_COLORS.put("silentmode", MATERIAL_PALETTE.randomColor());
        FUNCTION_COLORS.put("bluetooth", MATERIAL_PALETTE.randomColor());
        FUNCTION_COLORS.put("autobrightness", MATERIAL_PALETTE.randomColor());
        FUNCTION_COLORS.put("autorotate", MATERIAL_PALETTE.randomColor());
        FUNCTION_COLORS.put("hotspot", MATERIAL_PALETTE.randomColor());
        FUNCTION_COLORS.put("screenshot", MATERIAL_PALETTE.randomColor());


        // The values are string resource ids, not text, so they must be resolved through a Context
        // or Resources before display.
        FUNCTION_LABELS.put("home", R.string.home);
        FUNCTION_LABELS.put("back", R.string.back);
        FUNCTION_LABELS.put("recent", R.string.recent);
        FUNCTION_LABELS.put("power_menu", R.string.power_menu);
        FUNCTION_LABELS.put("show_volume", R.string.show_volume);
        FUNCTION_LABELS.put("split_screen", R.string.split_screen);
        FUNCTION_LABELS.put("google_now", R.string.gooogle_now);
        FUNCTION_LABELS.put("google_assistant", R.string.gooogle_asist);
        FUNCTION_LABELS.put("last_app_switch", R.string.last_app);
        FUNCTION_LABELS.put("wifi", R.string.wifi);
        FUNCTION_LABELS.put("flashlight", R.string.flash);
        FUNCTION_LABELS.put("offscreen", R.string.offscreen);
        FUNCTION_LABELS.put("silentmode", R.string.silent_mode);
        FUNCTION_LABELS.put("bluetooth", R.string.bluetooth);
        FUNCTION_LABELS.put("autobrightness", R.string.autobrightness);
        FUNCTION_LABELS.put("autorotate", R.string.auto_rotate);
        FUNCTION_LABELS.put("hotspot", R.string.hotspot);
        FUNCTION_LABELS.put("screenshot", R.string.screenshot);

        FUNCTION_LABELS.put("home", R.string.home);

    }

    /**
     * This field is declared after the static block, and Java runs static initializers in textual
     * order, so it is assigned only after the block finishes. The block must not read it.
     */
    public static String STRENGTH_VALUE_KEY = "STRENGTH_VALUE";


}
