/*
 * Fetches the current weather on a background thread each time the weather alarm starts the
 * service. It uses the phone's last known location, sends the request to OpenWeather, and stores
 * the rounded Fahrenheit temperature, the condition id and the time of the check in the "data"
 * store. Only after a successful store does it post a widget redraw back to the main thread. Any
 * failure is logged and ends the run with nothing stored and no redraw.
 */
package com.peltera.watchface.christmassnow.weather;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.peltera.watchface.christmassnow.R;
import com.peltera.watchface.christmassnow.utils.PelteraData;
import com.peltera.watchface.christmassnow.utils.Utils;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Scanner;

/**
 * Started by the weather alarm: asks OpenWeather for the current weather where the phone last
 * was, stores the temperature (°F) and condition code for the face, and redraws the widgets.
 */
public class WeatherService extends Service {
    private static final String TAG = "WeatherService";
    private static final String OPEN_WEATHER_URL = "https://api.openweathermap.org/data/2.5/weather";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Network calls are not allowed on Android's main thread, so all the work runs on a new
        // thread.
        new Thread(this::checkWeather).start();
        // Not restarted if killed; the next alarm starts another check.
        return START_NOT_STICKY;
    }

    private void checkWeather() {
        SharedPreferences sharedPrefs = getSharedPreferences("ChristmasSnow_Prefs", 0);
        try {
            Location location = lastKnownLocation();
            if (location == null) {
                Log.d(TAG, "no location");
                return;
            }
            // Locale.US keeps the decimal point in %f, for example lat=51.500000 rather than
            // 51,500000. The units=imperial setting makes the temperature Fahrenheit. A base
            // address stored under "openWeatherUrl" replaces the default.
            String url = String.format(Locale.US, "%s?lat=%f&lon=%f&units=imperial&appid=%s",
                    sharedPrefs.getString("openWeatherUrl", OPEN_WEATHER_URL),
                    location.getLatitude(), location.getLongitude(), getString(R.string.open_weather_key));
            // Reading the response code sends the request. Any code other than 200 ends the check.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "answer " + connection.getResponseCode());
                return;
            }
            // The \A delimiter makes the whole body a single token, so the entire JSON text is
            // read in one call to next().
            JSONObject weather = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
            PelteraData pelteraData = new PelteraData(this, "data", "DATA_KEY_PLACEHOLDER");
            // The temperature is rounded to a whole degree, so 49.6 is stored as 50.
            pelteraData.putInt("currentTemp", (int) Math.round(weather.getJSONObject("main").getDouble("temp")));
            // Only the first entry of the "weather" array supplies the condition id.
            pelteraData.putInt("weatherCondition", weather.getJSONArray("weather").getJSONObject(0).getInt("id"));
            // This timestamp is what Utils.timeToCheck measures from when deciding the next check.
            pelteraData.putLong("weatherLastChecked", System.currentTimeMillis());
        } catch (Exception e) {
            Log.d(TAG, "weather check failed", e);
            return;
        }
        // Widget updates are posted to the main looper rather than made on this worker thread.
        new Handler(Looper.getMainLooper()).post(() -> Utils.updateWidgets(this, sharedPrefs));
    }

    private Location lastKnownLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only enabled providers are tried, in the order returned, and the first non-null fix wins
        // even if another provider's fix is newer.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
