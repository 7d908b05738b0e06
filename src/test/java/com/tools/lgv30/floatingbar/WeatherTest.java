/*
 * Points the app's weather requests at a local HTTP server by writing its API and icon base
 * addresses, with the server's port, into preferences. It then opens the Weather tab and adds
 * cities or changes settings, and polls the main looper until the card shows the expected city.
 * The fetch runs off the main thread and posts back, so assertions must wait on awaitCard rather
 * than one looper idle. openWeatherTab must run before addCity, awaitCard or text, since it sets
 * page. tearDown stops whichever server the field holds last, so tests that start a new server
 * assign it to the field.
 */
package com.tools.lgv30.floatingbar;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tools.lgv30.floatingbar.activity.SplashActivity;
import com.tools.lgv30.floatingbar.fragment.WeatherFragment;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.util.CommonUtils;
import com.tools.lgv30.floatingbar.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.nio.file.Paths;

import weather.WeatherServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The weather page and its card against the stand-in server in stubs/weather on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    private Context context;
    private WeatherServer server;
    /**
     * Set only by openWeatherTab; it is null until then.
     */
    private View page;

    @Before
    public void setUp() throws Exception {
        Harness.resetStore();
        context = Harness.context();
        // Port 0 lets the server take any free port, which pointAt reads back for the addresses;
        // the data folder path is relative to the working directory.
        server = pointAt(new WeatherServer(0, Paths.get("stubs/weather")));
        Harness.grantPermissions(true, true, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private WeatherServer pointAt(WeatherServer server) {
        CommonUtils.putStringPref(context, Constants.WEATHER_API_URL_KEY, "http://127.0.0.1:" + server.port() + "/data/2.5/weather?appid=");
        CommonUtils.putStringPref(context, Constants.WEATHER_ICON_URL_KEY, "http://127.0.0.1:" + server.port() + "/weather/");
        return server;
    }

    /** Opens the app and its Weather tab; the card is the one in the tab's preview bar. */
    private WeatherFragment openWeatherTab() throws Exception {
        ViewPager pager = Harness.follow(Robolectric.buildActivity(SplashActivity.class).setup().get()).findViewById(R.id.container);
        // The loop has no bound and returns only once a WeatherFragment is found.
        for (int i = 0; ; i++) {
            Fragment tab = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
            if (tab instanceof WeatherFragment) {
                // Jumping without animation and idling makes the fragment create its view, so
                // getView() is not null.
                pager.setCurrentItem(i, false);
                ShadowLooper.idleMainLooper();
                page = tab.getView();
                return (WeatherFragment) tab;
            }
        }
    }

    private void addCity(String city) {
        ((EditText) page.findViewById(R.id.txt_add_city)).setText(city);
        page.findViewById(R.id.btn_add_city).performClick();
    }

    /** FetchWeatherTask runs on AsyncTask's own thread and posts its result to the main looper. */
    private String awaitCard(String city) throws InterruptedException {
        TextView shown = page.findViewById(R.id.txt_city);
        View loading = page.findViewById(R.id.process_load_weather);
        // At most 200 rounds of 50 ms, about 10 seconds. It stops once the spinner is not visible
        // and the city text matches, and otherwise returns the card as it stands so the assertion
        // shows what was there.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (loading.getVisibility() != View.VISIBLE && city.contentEquals(shown.getText())) break;
            Thread.sleep(50);
        }
        // The result has the form "city | temperature | type", for example "Paris , FR | 13.5 °C |
        // few clouds".
        return shown.getText() + " | " + text(R.id.txt_temperature) + " | " + text(R.id.txt_weather_type);
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void cardFetchesTypedCityInChosenUnit() throws Exception {
        openWeatherTab();
        // Every test that types a city clicks this first, before addCity.
        page.findViewById(R.id.chkStaticLocation).performClick();
        addCity("Paris");
        assertEquals("Paris , FR | 13.5 °C | few clouds", awaitCard("Paris , FR"));

        AutoCompleteTextView unit = page.findViewById(R.id.cbTemperatureUnit);
        long now = SystemClock.uptimeMillis();
        // A down and an up at (1,1) with the same time make a tap, which opens the unit list.
        unit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        unit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Harness.settle();
        // The tap opened the unfiltered list; its second row is delivered as a tap would.
        unit.getOnItemClickListener().onItemClick(null, null, 1, 1);
        // The same fetch in the second unit: 13.5 °C × 9/5 + 32 = 56.3 °F.
        assertEquals("Paris , FR | 56.3 °F | few clouds", awaitCard("Paris , FR"));
    }

    @Test
    public void unreachableServerShowsBundledSampleThenLastCache() throws Exception {
        // The server is stopped before the tab opens, so the first fetch fails and the card falls
        // back to the bundled London sample.
        server.stop();
        openWeatherTab();
        page.findViewById(R.id.chkStaticLocation).performClick();
        addCity("Paris");
        assertEquals("London , GB | 7.17 °C | light intensity drizzle", awaitCard("London , GB"));
        // The failed fetch leaves LAZY_LOAD_WEATHER_KEY empty.
        assertEquals("", CommonUtils.getStringPref(context, Constants.LAZY_LOAD_WEATHER_KEY, ""));

        // A new server on a new port is pointed at and stored in the field, so tearDown stops this
        // one.
        server = pointAt(new WeatherServer(0, Paths.get("stubs/weather")));
        addCity("Madrid");
        awaitCard("Madrid , ES");
        // Madrid succeeded first; with the server gone, Berlin fails and the card keeps the cached
        // Madrid reply instead of the sample.
        server.stop();
        addCity("Berlin");
        assertEquals("Madrid , ES | 21.3 °C | clear sky", awaitCard("Madrid , ES"));
    }

    @Test
    public void replyWithoutWeatherShowsBundledSample() throws Exception {
        // The reply is a 200 with an HTML body and no weather in it; only the API address is
        // changed, and the icon address still names the main server.
        HttpServer signIn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        signIn.createContext("/", exchange -> {
            byte[] body = "<html>Sign in to this network</html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        signIn.start();
        try {
            CommonUtils.putStringPref(context, Constants.WEATHER_API_URL_KEY, "http://127.0.0.1:" + signIn.getAddress().getPort() + "/?appid=");
            openWeatherTab();
            page.findViewById(R.id.chkStaticLocation).performClick();
            addCity("Paris");
            assertEquals("London , GB | 7.17 °C | light intensity drizzle", awaitCard("London , GB"));
            // The spinner must be GONE, not just hidden, after the unusable reply.
            assertEquals(View.GONE, page.findViewById(R.id.process_load_weather).getVisibility());
        } finally {
            signIn.stop(0);
        }
    }

    @Test
    public void tenMinuteCacheDecidesBetweenStoredAndFreshWeather() throws Exception {
        openWeatherTab();
        page.findViewById(R.id.chkStaticLocation).performClick();
        addCity("Tokyo");
        awaitCard("Tokyo , JP");
        Harness.settle(); // adding the city fetches twice; the later one must not land after the clock is set back

        // A new city is stored, but the broadcast that follows still shows Tokyo, because the last
        // fetch is less than ten minutes old.
        CommonUtils.putStringPref(context, Constants.DYNAMIC_LOCATION_KEY, "Oslo");
        context.sendBroadcast(new Intent(Constants.UPDATE_WEATHER_VIEW_ACTION));
        assertEquals("Tokyo , JP | 19.4 °C | scattered clouds", awaitCard("Tokyo , JP"));

        long stored = CommonUtils.getLongPref(context, Constants.TIME_UPDATE_WEATHER_KEY);
        // Moving the stored time back by exactly 600000 ms makes the next broadcast fetch Oslo, so
        // an age of exactly ten minutes counts as stale.
        CommonUtils.putLongPref(context, Constants.TIME_UPDATE_WEATHER_KEY, stored - 10 * 60 * 1000);
        context.sendBroadcast(new Intent(Constants.UPDATE_WEATHER_VIEW_ACTION));
        assertEquals("Oslo , NO | -2.5 °C | snow", awaitCard("Oslo , NO"));
    }

    @Test
    public void enablingAsksLocationThenShowsNearestCity() throws Exception {
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location starts switched off, with a last known passive fix near Paris (48.80, 2.30) for
        // later.
        shadowOf(locations).setLocationEnabled(false);
        Location near = new Location(LocationManager.PASSIVE_PROVIDER);
        near.setLatitude(48.80);
        near.setLongitude(2.30);
        shadowOf(locations).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, near);
        WeatherFragment tab = openWeatherTab();
        ShadowActivity screen = shadowOf(tab.getActivity());

        page.findViewById(R.id.enable).performClick();
        ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        // Support-library fragments pack their index into the upper bits of the request code, so
        // only the low 16 bits hold the fragment's own code, 1003.
        assertEquals(1003, asked.requestCode & 0xffff);
        // The grant is delivered by hand, because the permission request shows nothing and calls
        // nothing back here.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        tab.getActivity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // With permission granted but location off, the location settings screen is opened and
        // WEATHER_ENABLE stays "false".
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, screen.getNextStartedActivity().getAction());
        assertEquals("false", ShortcutCache.getValue(context, "WEATHER_ENABLE", "unset"));

        shadowOf(locations).setLocationEnabled(true);
        // Once location is on, the same click enables weather, and the card shows the city nearest
        // the stored fix.
        page.findViewById(R.id.enable).performClick();
        assertEquals("true", ShortcutCache.getValue(context, "WEATHER_ENABLE", "unset"));
        assertEquals("Paris , FR | 13.5 °C | few clouds", awaitCard("Paris , FR"));
    }

    @Test
    public void deniedLocationLeavesTheTabOff() throws Exception {
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        WeatherFragment tab = openWeatherTab();
        page.findViewById(R.id.enable).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(tab.getActivity()).getLastRequestedPermission();
        // A denied answer leaves both the stored flag and the switch off.
        tab.getActivity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("false", ShortcutCache.getValue(context, "WEATHER_ENABLE", "unset"));
        assertFalse(((CompoundButton) page.findViewById(R.id.enable)).isChecked());
    }
}
