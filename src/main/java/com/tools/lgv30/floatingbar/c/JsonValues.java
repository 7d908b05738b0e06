/*
 * Plain holder for values read from JSON, with two lookup helpers that return a fallback instead
 * of throwing.
 */
package com.tools.lgv30.floatingbar.c;

import org.json.JSONObject;

public final class JsonValues {
    public String code;
    public String description;
    public String json;
    public String iconCode;
    public String country;
    public String city;
    public double temperature;

    public static String optString(JSONObject object, String key) {
        // Any exception, such as a missing key, is swallowed and yields "".
        String result = "";
        try {
            result = object.getString(key);
        } catch (Exception ignored) {
        }
        return result;
    }

    public static Double optDouble(JSONObject object, String key) {
        // Returns 0 when the lookup fails, so a failure can't be told apart from a real zero.
        Double result = 0D;
        try {
            result = object.getDouble(key);
        } catch (Exception ignored) {
        }
        return result;
    }
}
