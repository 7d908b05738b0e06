/*
 * Stand-in for Tray's AppPreferences (net.grandcentrix.tray), which no registry serves here.
 * A persistent key-value store of the app, kept in one SharedPreferences file; like Tray it keeps
 * every value as text and converts it on read. Only the members the app calls.
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private final SharedPreferences store;

    public AppPreferences(Context context) {
        // All values live in one SharedPreferences file, which each process caches on its own, so
        // a value written in one process may not be seen in another; Tray keeps its data in a
        // ContentProvider so that all processes share it.
        store = context.getApplicationContext().getSharedPreferences("tray", Context.MODE_PRIVATE);
    }

    public boolean put(String key, String value) {
        return store.edit().putString(key, value).commit();
    }

    public boolean put(String key, int value) {
        return put(key, String.valueOf(value));
    }

    public boolean put(String key, long value) {
        return put(key, String.valueOf(value));
    }

    public String getString(String key, String defaultValue) {
        return store.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        String value = store.getString(key, null);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public long getLong(String key, long defaultValue) {
        String value = store.getString(key, null);
        return value == null ? defaultValue : Long.parseLong(value);
    }
}
