/*
 * Keeps string settings in the shortcut table through AppProvider, tagging every row with
 * moduleName and serving repeat reads from a static in-memory map. Writes go to the provider
 * first, then update the map and broadcast the change so other components can mirror it with
 * putCached or removeCached. getShortcut assembles one entry from three keys derived from a
 * category and a slot id.
 */
package com.tools.lgv30.floatingbar.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.tools.lgv30.floatingbar.control.Shortcut;
import com.tools.lgv30.floatingbar.util.CommonUtils;

import java.util.HashMap;

public final class ShortcutCache {
    public static String moduleName = "FLOATINGBARV30";
    private static HashMap<String, String> cache  = new HashMap<>();

    public static String getValue(Context context, String key, String defaultValue) {
        Cursor cursor = null;
        try {
            // A cached key is returned without touching the provider, so rows changed by other
            // writers stay unseen until the map is updated.
            if (cache.containsKey(key)) {
                defaultValue = cache.get(key);
            }else{
                // The null sort order makes the provider sort by KEY.
                cursor = context.getContentResolver().query(AppProvider.CONTENT_URI, new String[]{"ID", "KEY", "VALUE"},
                        "MODULE = ? AND KEY = ?", new String[]{moduleName, key}, null, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        // The cursor starts before the first row, so it is advanced before each
                        // read; the first non-empty VALUE wins.
                        while (!cursor.isAfterLast()) {
                            cursor.moveToNext();
                            String value = cursor.getString(cursor.getColumnIndex("VALUE"));
                            if (value != null && !value.equals("")) {
                                defaultValue = value;
                                break;
                            }
                        }
                        // Reached only when rows exist; a key with no rows is queried again on
                        // every call.
                        cache.put(key, defaultValue);
                    }
                }
            }
        } catch (Exception e) {
            // fall back to the default value
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return defaultValue;
    }

    public static void deleteValue(Context context, String key) {
        try {
            String selection = "MODULE = ? AND KEY = ?";
            String[] selectionsArgs = new String[2];
            selectionsArgs[0] = moduleName;
            selectionsArgs[1] = key;
            context.getContentResolver().delete(AppProvider.CONTENT_URI, selection, selectionsArgs);
            cache.remove(key);

            Intent intent = new Intent();
            // Receivers of DEL_CACHE can drop the key from their own copy of the map.
            intent.setAction("com.tools.lgv30.floatingbar.DEL_CACHE");
            intent.putExtra("key", key);
            context.sendBroadcast(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Shortcut getShortcut(Context context, Shortcut.Category category, int id) {
        Shortcut shortcut = null;
        try {
            int color = -1;
            // Keys follow <category>_<id> for the package, <category>_NAME_<id> for the title and
            // <category>_BGCOLOR_<id> for the colour, so slot 3 uses the category followed by _3;
            // an empty package means an empty slot and null is returned.
            String packageName = getValue(context, category + "_" + id, "");
            if (packageName != null && !packageName.equalsIgnoreCase("")) {
                String title = getValue(context, category + "_NAME_" + id, "");
                String storedColor = getValue(context, category + "_BGCOLOR_" + id, "-1");
                try {
                    color = Integer.parseInt(storedColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // -1, whether stored or kept because the stored text did not parse, means no
                // custom colour, so the app's theme colour is used.
                if (color == -1) {
                    color = CommonUtils.getPackageThemeColor(packageName, context);
                }
                shortcut = new Shortcut(CommonUtils.getPageIcon(context, category, id), title, color, id, packageName, category);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shortcut;
    }

    /**
     * Changes only memory and leaves provider rows alone, for mirroring the broadcast changes.
     */
    public static void removeCached(String key) {
        cache.remove(key);
    }

    public static void putCached(String key, String value) {
        cache.put(key, value);
    }

    public static void saveValue(Context context, String key, String value) {
        try {
            ContentValues values = new ContentValues();
            values.put("KEY", key);
            values.put("MODULE", moduleName);
            values.put("VALUE", value);
            // The provider updates an existing MODULE and KEY row in place, so saving a key twice
            // keeps one row.
            context.getContentResolver().insert(AppProvider.CONTENT_URI, values);
            cache.put(key, value);
            // UPD_CACHE carries both key and value so receivers can call putCached.
            Intent intent = new Intent();
            intent.setAction("com.tools.lgv30.floatingbar.UPD_CACHE");
            intent.putExtra("key", key);
            intent.putExtra("valueCache", value);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
