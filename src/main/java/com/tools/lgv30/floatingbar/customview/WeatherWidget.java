/*
 * Shows a weather card (city, temperature, description, icon and last-update label) inside a
 * RelativeLayout, drawn either from a network fetch or from a record cached in preferences.
 * refresh chooses between the two: it starts a fetch when at least ten minutes have passed since
 * the last cached fetch, and otherwise calls loadFromCache to redraw from the stored record.
 * FetchWeatherTask hides the content behind a spinner and downloads and parses the reply off the
 * main thread. It then either draws the result and stores a six-field record plus a timestamp, or
 * defers to the cache. A broadcast receiver, registered in the constructor and removed on detach,
 * lets other components ask for a throttled refresh or a forced fetch.
 */
package com.tools.lgv30.floatingbar.customview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.c.BarStyle;
import com.tools.lgv30.floatingbar.c.JsonValues;
import com.tools.lgv30.floatingbar.util.CommonUtils;
import com.tools.lgv30.floatingbar.util.Constants;
import com.tools.lgv30.floatingbar.util.WeatherApi;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WeatherWidget extends RelativeLayout implements View.OnTouchListener {

    /**
     * Used for preference reads and writes, string resources, Glide and receiver registration, so
     * registering and unregistering both go through this same context.
     */
    private Context context;
    private View rootView;
    private TextView cityText;
    private TextView temperatureText;
    private TextView weatherTypeText;
    private TextView timeText;
    private TextView loadingText;
    private ImageView icon;
    private ProgressBar progressBar;

    /**
     * UPDATE_WEATHER_VIEW_ACTION goes through refresh and so obeys the ten-minute throttle, while
     * FORCE_LOAD_DYNAMIC_LOCATION_ACTION starts a fetch whatever the stored timestamp is; other
     * actions are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals(Constants.UPDATE_WEATHER_VIEW_ACTION)) {
                    refresh();
                } else if (action.equals(Constants.FORCE_LOAD_DYNAMIC_LOCATION_ACTION)) {
                    new FetchWeatherTask().execute();
                }
            }
        }
    };

    public WeatherWidget(Context context) {
        super(context, null);
        this.context = context;
        // Any exception while inflating, finding views or registering is printed and swallowed, so
        // construction always completes.
        try {
            rootView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.shortcut_lgv30_weather, null);
            addView(rootView);
            icon = (ImageView) rootView.findViewById(R.id.img_weather);
            icon.setOnTouchListener(this);
            cityText = (TextView) rootView.findViewById(R.id.txt_city);
            temperatureText = (TextView) rootView
                    .findViewById(R.id.txt_temperature);
            weatherTypeText = (TextView) rootView
                    .findViewById(R.id.txt_weather_type);
            timeText = (TextView) rootView.findViewById(R.id.txt_time);
            loadingText = (TextView) rootView.findViewById(R.id.txt_loading);
            progressBar = (ProgressBar) rootView.findViewById(R.id.process_load_weather);

            IntentFilter filter = new IntentFilter();
            filter.addAction(Constants.UPDATE_WEATHER_VIEW_ACTION);
            filter.addAction(Constants.FORCE_LOAD_DYNAMIC_LOCATION_ACTION);
            // The matching unregister happens in onDetachedFromWindow.
            context.registerReceiver(receiver, filter);
            refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //convert C to F
    public static double toFahrenheit(double cel) {
        // Scales by 9/5, adds 32, then rounds to two decimals by multiplying by 100, rounding and
        // dividing; e.g. 21.37 gives 70.466, round(7046.6)=7047, so 70.47.
        double fahr = ((9.00/5.00)*cel) + 32;
        fahr = Math.round(fahr*100.0) / 100.0;
        return fahr;
    }


    //Convert the time to friendly String representation
    public static String getCurrTime() {
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        // The Date getters use the default time zone, and getMonth is zero-based, hence the +1;
        // day and month are zero-padded and printed day first.
        int month = date.getMonth()+1;
        int day = date.getDate();
        String d;
        if (day < 10) d = "0"+String.valueOf(day);
        else d = String.valueOf(day);
        String m;
        if (month < 10) m = "0" + String.valueOf(month);
        else m = String.valueOf(month);
        int hours = date.getHours();
        String tod = "AM";
        // Converts to a 12-hour clock: hours above 12 drop by 12 and become PM, 12 stays 12 PM,
        // and 0 becomes 12 AM through the check below, so 00:05 ends in "12:05 AM" and 13:07 in
        // "01:07 PM".
        if (hours >= 12) {
            if (hours > 12) hours = hours - 12;
            tod = "PM";
        }
        if (hours == 0) hours = 12;
        String h;
        if (hours < 10) h = "0" + hours;
        else h = String.valueOf(hours);
        int minutes = date.getMinutes();
        String min;
        if (minutes < 10) min = "0" + minutes;
        else min = String.valueOf(minutes);
        return "Updated "+d+"/"+m+" "+h+":"+min+" "+tod;
    }

    public final void refresh() {
        //10 mins refresh
        boolean shouldUpdate = System.currentTimeMillis() - CommonUtils.getLongPref(context, Constants.TIME_UPDATE_WEATHER_KEY) >= 1000*60*10;
        // Ten minutes is 600000 ms; the timestamp is written only after a fetch whose result is
        // cached, so fallback results never reset this throttle.
        if (shouldUpdate) {
            new FetchWeatherTask().execute();
        } else {
            loadFromCache();
        }
    }

    public final void applyTheme(BarStyle barStyle) {
        if (barStyle != null) {
            cityText.setTextColor(barStyle.primaryTextColor);
            temperatureText.setTextColor(barStyle.primaryTextColor);
            weatherTypeText.setTextColor(barStyle.secondaryTextColor);
            timeText.setTextColor(barStyle.secondaryTextColor);
        }
    }

    public final void setContentVisible(boolean visible) {
        if (visible) {
            icon.setVisibility(VISIBLE);
            cityText.setVisibility(VISIBLE);
            temperatureText.setVisibility(VISIBLE);
            weatherTypeText.setVisibility(VISIBLE);
            timeText.setVisibility(VISIBLE);
            loadingText.setVisibility(GONE);
            progressBar.setVisibility(GONE);
        } else {
            icon.setVisibility(GONE);
            cityText.setVisibility(GONE);
            temperatureText.setVisibility(GONE);
            weatherTypeText.setVisibility(GONE);
            timeText.setVisibility(GONE);
            loadingText.setVisibility(VISIBLE);
            progressBar.setVisibility(VISIBLE);
        }
    }

    /**
     * The record holds six fields joined by "&&&", in the order onPostExecute writes them: city,
     * Fahrenheit text, Celsius text, description, icon URL and update label. An empty record
     * starts a fetch instead, and a record with too few fields throws and is only logged.
     */
    public final void loadFromCache() {
        try {
            String info = CommonUtils.getStringPref(context, Constants.LAZY_LOAD_WEATHER_KEY, "");
            String tempSelector = CommonUtils.getStringPref(context, Constants.UNIT_WEATHER_KEY, context.getString(R.string.temp_C));
            if (!info.equals("")) {
                setContentVisible(true);
                String[] args = info.split("&&&");
                cityText.setText(args[0]);
                // The unit preference defaults to the Celsius label, so only an exact match with
                // the Fahrenheit label selects index 1.
                if (tempSelector.equals(context.getString(R.string.temp_F))) {
                    temperatureText.setText(args[1]);
                } else {
                    temperatureText.setText(args[2]);
                }
                weatherTypeText.setText(args[3]);
                timeText.setText(args[5]);
                Glide.with(context).load(args[4]).dontAnimate().into(icon);
            } else {
                // This cannot loop, because a fetch that gets no usable reply defers to
                // loadFromCache only when the cache is non-empty.
                new FetchWeatherTask().execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, for example
     * after a failed constructor or a second detach, so it is caught here.
     */
    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning false leaves the touch unconsumed, so click handling and other listeners still
     * receive it.
     */
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        CommonUtils.startBounceAnimation(v, context);
        return false;
    }

    /**
     * Each instance executes once, so every fetch site creates a new one; fields written in
     * doInBackground are read in onPostExecute after it finishes.
     */
    public final class FetchWeatherTask extends AsyncTask<Void, Void, Void> {
        JsonValues data;
        String updatedText;
        /**
         * Both flags start true and are cleared only when the reply is unusable: fallback data is
         * then never stored, and it is shown only when no cached record exists.
         */
        boolean shouldCache = true;
        boolean displayFresh = true;

        @Override
        protected final Void doInBackground(Void... params) {
            // Value 2 marks dynamic location, which looks weather up by the city last stored under
            // DYNAMIC_LOCATION_KEY; otherwise the location-based URL is used.
            int typeLoc = CommonUtils.isUsingDynamicLocation(context) ? 2 : 1;
            final String weatherUrl;
            if (typeLoc == 1) {
                weatherUrl = WeatherApi.getWeatherByLocation(context);
            } else {
                String cachedCity = CommonUtils.getStringPref(context, Constants.DYNAMIC_LOCATION_KEY, "");
                weatherUrl = WeatherApi.getWeatherByCity(context, cachedCity);
            }
            try {
                String jsonResult = WeatherApi.httpGet(weatherUrl);
                // A reply that holds no weather, such as a network's sign-in page, counts as none.
                try {
                    new JSONObject(jsonResult).getJSONArray("weather").getJSONObject(0);
                } catch (Exception e) {
                    jsonResult = null;
                }

                // On an unusable reply the JSON from WeatherApi.loadTestJson is parsed instead,
                // with a fixed update label, so the parsing below always has input.
                if (jsonResult == null) {
                    String cached = CommonUtils.getStringPref(context, Constants.LAZY_LOAD_WEATHER_KEY, "");
                    if (!cached.equals("")) displayFresh = false;
                    shouldCache = false;
                    jsonResult = WeatherApi.loadTestJson(context).toString();
                    updatedText = "Updated 12/6 11:52 AM";
                } else {
                    updatedText = getCurrTime();
                }

                JsonValues jsonValues = new JsonValues();
                jsonValues.json = jsonResult;
                JSONObject object = new JSONObject(jsonResult);
                JSONArray weatherArr = object.getJSONArray("weather");
                JSONObject weather = weatherArr.getJSONObject(0);

                jsonValues.description = JsonValues.optString(weather, "description");
                jsonValues.iconCode = JsonValues.optString(weather, "icon");

                // main and sys are read as strings and parsed again as objects; temp is treated as
                // Celsius, the unit toFahrenheit converts from.
                JSONObject main = new JSONObject(JsonValues.optString(object, "main"));
                jsonValues.temperature = JsonValues.optDouble(main, "temp");

                JSONObject sys = new JSONObject(JsonValues.optString(object, "sys"));
                jsonValues.country = JsonValues.optString(sys, "country");

                jsonValues.city = JsonValues.optString(object, "name");
                jsonValues.code = JsonValues.optString(object, "cod");

                // data is assigned only after every field has been read, so an exception partway
                // through leaves it null rather than half-filled.
                data = jsonValues;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected final void onPostExecute(Void result) {
            super.onPostExecute(result);
            // When displayFresh is false the view is redrawn from the existing cache rather than
            // from the fallback data.
            if (displayFresh) {
                try {
                    String tempSelector = CommonUtils.getStringPref(context, Constants.UNIT_WEATHER_KEY, context.getString(R.string.temp_C));

                    cityText.setText(data.city + " , " + data.country);
                    // Both unit strings are built every time because the cache stores both, which
                    // lets loadFromCache switch units without fetching again.
                    String tempInF = toFahrenheit(data.temperature) + " " + context.getString(R.string.temp_F);
                    String tempInC = data.temperature + " " + context.getString(R.string.temp_C);
                    if (tempSelector.equals(context.getString(R.string.temp_F))) {
                        temperatureText.setText(tempInF);
                    } else {
                        temperatureText.setText(tempInC);
                    }
                    weatherTypeText.setText(data.description);
                    timeText.setText("" + updatedText);
                    // The full icon URL is a base held in preferences plus the icon code and
                    // ".png"; the whole URL is cached, so cache reads do not need the base.
                    String iconUrl = CommonUtils.getStringPref(context, Constants.WEATHER_ICON_URL_KEY, "https://weather-icons.example/weather/") + data.iconCode + ".png";
                    Glide.with(context).load(iconUrl).dontAnimate().into(icon);
                    setContentVisible(true);
                    if (shouldCache) {
                        String info =
                                cityText.getText() + "&&&" +
                                        tempInF + "&&&" +
                                        tempInC + "&&&" +
                                        weatherTypeText.getText() + "&&&" +
                                        iconUrl + "&&&" +
                                        updatedText;
                        CommonUtils.putStringPref(context, Constants.LAZY_LOAD_WEATHER_KEY, info);
                        // refresh compares against this timestamp.
                        CommonUtils.putLongPref(context, Constants.TIME_UPDATE_WEATHER_KEY, System.currentTimeMillis());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                loadFromCache();
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Swaps the content for the spinner and loading label on the main thread;
            // setContentVisible(true) in onPostExecute swaps them back.
            setContentVisible(false);
            if (Build.VERSION.SDK_INT > 9) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
        }
    }

}
