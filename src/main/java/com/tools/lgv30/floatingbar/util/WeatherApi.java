/*
 * Builds weather request URLs from the device's last known location or from a city name, fetches a
 * URL's body as text, and loads a bundled sample JSON. Both URL builders join the base returned by
 * CommonUtils.getStringPref, an API key picked at random, metric units and a language code from
 * getLanguageCode; the resulting string is what httpGet expects. Everything is static, and
 * getWeatherByLocation also records the coordinates it used in static fields.
 * getWeatherByLocation, httpGet and loadTestJson report failures by returning null instead of
 * throwing.
 */
package com.tools.lgv30.floatingbar.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public final class WeatherApi {

    /**
     * Codes accepted as the lang parameter; a device language outside this list goes through the
     * mapping in getLanguageCode.
     */
    public static String[] SUPPORTED_LANGUAGES = {"en", "it", "ru", "es", "uk", "de", "pt",
            "ro", "pl", "fi", "nl", "fr", "bg", "sv", "zh_tw", "zh", "tr", "hr", "ca", "ar",
            "cz", "el", "fa", "gl", "hu", "ja", "kr", "la", "lt", "mk", "sk", "sl", "vi"};
    /**
     * Written by getWeatherByLocation before building its URL and passed straight on in the same
     * call.
     */
    private static double latitude;
    private static double longitude;
    /**
     * Ends with the appid parameter name, so the chosen key is appended directly; it is passed to
     * CommonUtils.getStringPref together with WEATHER_API_URL_KEY.
     */
    private static String baseUrl = "https://api.openweathermap.org/data/2.5/weather?appid=";

    private static String[] apiKeys = {"YOUR_API_KEY_1",
            "YOUR_API_KEY_2",
            "YOUR_API_KEY_3",
            "YOUR_API_KEY_4",
            "YOUR_API_KEY_5",
            "YOUR_API_KEY_6",
            "YOUR_API_KEY_7",
            "YOUR_API_KEY_8",
            "YOUR_API_KEY_9",
            "YOUR_API_KEY_10",
            "YOUR_API_KEY_11",
            "YOUR_API_KEY_12",
            "YOUR_API_KEY_13",
            "YOUR_API_KEY_14",
            "YOUR_API_KEY_15",
            "YOUR_API_KEY_16",
            "YOUR_API_KEY_17",
            "YOUR_API_KEY_18",
            "YOUR_API_KEY_19",
            "YOUR_API_KEY_20",
            "YOUR_API_KEY_21",
            "YOUR_API_KEY_22",
            "YOUR_API_KEY_23",
            "YOUR_API_KEY_24",
            "YOUR_API_KEY_25",
            "YOUR_API_KEY_26",
            "YOUR_API_KEY_27",
            "YOUR_API_KEY_28",
            "YOUR_API_KEY_29",
            "YOUR_API_KEY_30",
            "YOUR_API_KEY_31",
            "YOUR_API_KEY_32",
            "YOUR_API_KEY_33",
            "YOUR_API_KEY_34",
            "YOUR_API_KEY_35",
            "YOUR_API_KEY_36",
            "YOUR_API_KEY_37",
            "YOUR_API_KEY_38",
            "YOUR_API_KEY_39",
            "YOUR_API_KEY_40",
            "YOUR_API_KEY_41",
            "YOUR_API_KEY_42",
            "YOUR_API_KEY_43",
            "YOUR_API_KEY_44",
            "YOUR_API_KEY_45",
            "YOUR_API_KEY_46",
            "YOUR_API_KEY_47",
            "YOUR_API_KEY_48",
            "YOUR_API_KEY_49",
            "YOUR_API_KEY_50",
            "YOUR_API_KEY_51",
            "YOUR_API_KEY_52",
            "YOUR_API_KEY_53",
            "YOUR_API_KEY_54",
            "YOUR_API_KEY_55",
            "YOUR_API_KEY_56",
            "YOUR_API_KEY_57",
            "YOUR_API_KEY_58",
            "YOUR_API_KEY_59",
            "YOUR_API_KEY_60",
            "YOUR_API_KEY_61",
            "YOUR_API_KEY_62",
            "YOUR_API_KEY_63",
            "YOUR_API_KEY_64",
            "YOUR_API_KEY_65",
            "YOUR_API_KEY_66",
            "YOUR_API_KEY_67",
            "YOUR_API_KEY_68",
            "YOUR_API_KEY_69",
            "YOUR_API_KEY_70",
            "YOUR_API_KEY_71",
            "YOUR_API_KEY_72",
            "YOUR_API_KEY_73",
            "YOUR_API_KEY_74",
            "YOUR_API_KEY_75",
            "YOUR_API_KEY_76",
            "YOUR_API_KEY_77",
            "YOUR_API_KEY_78",
            "YOUR_API_KEY_79",
            "YOUR_API_KEY_80",
            "YOUR_API_KEY_81",
            "YOUR_API_KEY_82",
            "YOUR_API_KEY_83",
            "YOUR_API_KEY_84",
            "YOUR_API_KEY_85",
            "YOUR_API_KEY_86",
            "YOUR_API_KEY_87",
            "YOUR_API_KEY_88",
            "YOUR_API_KEY_89",
            "YOUR_API_KEY_90",
            "YOUR_API_KEY_91",
            "YOUR_API_KEY_92",
            "YOUR_API_KEY_93",
            "YOUR_API_KEY_94",
            "YOUR_API_KEY_95",
            "YOUR_API_KEY_96",
            "YOUR_API_KEY_97",
            "YOUR_API_KEY_98",
            "YOUR_API_KEY_99",
            "YOUR_API_KEY_100"};

    /**
     * A fresh Random per call picks a uniform index in [0, apiKeys.length), so successive requests
     * may use different keys.
     */
    private static String randomApiKey() {
        final Random random = new Random();
        return apiKeys[random.nextInt(apiKeys.length)];
    }

    private static String buildCoordinatesUrl(final Context context, final double latitude, final double longitude) {
        final String language = getLanguageCode();
        // Double.toString is locale-independent, so coordinates such as 45.5 always appear with a
        // '.' decimal separator in the query.
        return CommonUtils.getStringPref(context, Constants.WEATHER_API_URL_KEY, baseUrl) + randomApiKey() + "&lat=" + latitude + "&lon=" + longitude
                + "&units=metric&lang=" + language;
    }

    /**
     * Returns the request URL, not weather data; returns null when neither location permission is
     * granted or any exception occurs.
     */
    public static String getWeatherByLocation(final Context context) {
        try {
            if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION")
                    == PackageManager.PERMISSION_GRANTED
                    || ContextCompat
                    .checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION")
                    == PackageManager.PERMISSION_GRANTED) {
                // The passive provider gives the last fix any app obtained without requesting a
                // new one; when no fix exists the call yields null and the getLatitude call
                // throws, which the catch turns into a null result.
                final Location location =
                        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                                .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                return buildCoordinatesUrl(context, latitude, longitude);
            }
        } catch (final Exception e) {
            e.getMessage();
        }
        return null;
    }

    public static String getWeatherByCity(final Context context, final String city) {
        final String language = getLanguageCode();
        String query;
        try {
            // Example: " New York " is trimmed and encoded to "New+York", then becomes
            // "New%20York"; a literal '+' in the name is already encoded as %2B, so the replace
            // only affects spaces.
            query = URLEncoder.encode(city.trim(), "UTF-8").replace("+", "%20");
        } catch (final UnsupportedEncodingException e) {
            query = city.trim().replaceAll(" ", "%20");
        }
        return CommonUtils.getStringPref(context, Constants.WEATHER_API_URL_KEY, baseUrl) + randomApiKey() + "&units=metric&q=" + query
                + "&lang=" + language;
    }

    /**
     * Examples: a device language of "fr" is returned unchanged, "ko" becomes "kr", "cs" becomes
     * "cz", and any other unlisted language falls back to "en".
     */
    private static String getLanguageCode() {
        String language = Locale.getDefault().getLanguage();
        for (final String language_code : SUPPORTED_LANGUAGES) {
            if (language.equals(language_code)) {
                return language;
            }
        }
        if (language.equals("ko")) {
            language = "kr";
        } else if (language.equals("cs")) {
            language = "cz";
        } else {
            language = "en";
        }
        return language;
    }

    /**
     * Returns null for a null url or on any failure, including an HTTP error status, which makes
     * getInputStream throw; otherwise the whole body, decoded with the platform default charset,
     * with every line terminated by CRLF.
     */
    public static String httpGet(final String url) {
        if (url != null) {
            try {
                final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(30000);
                conn.setRequestMethod("GET");
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.connect();
                final StringBuffer sb = new StringBuffer();
                final InputStream is = conn.getInputStream();
                final BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line = null;
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\r\n");
                }
                is.close();
                return sb.toString();
            } catch (final Exception e) {
                e.printStackTrace();
            } catch (final Throwable t) {
                t.getMessage();
            }
        }
        return null;
    }

    /**
     * Reads the asset test.json into a JSONObject; returns null when the asset cannot be read or
     * its text is not valid JSON.
     */
    public static JSONObject loadTestJson(final Context context) {
        JSONObject jsonData = null;
        try {
            final InputStream inStream = context.getAssets().open("test.json");
            final int fileSize = inStream.available();
            final byte[] buffer = new byte[fileSize];
            inStream.read(buffer);
            inStream.close();
            final String text = new String(buffer, "UTF-8");
            jsonData = new JSONObject(text);
        } catch (final IOException ex) {
        } catch (final Exception ex) {
            ex.printStackTrace();
            jsonData = null;
        }

        return jsonData;
    }

}
