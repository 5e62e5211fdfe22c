/*
 * Places and removes the two clock widgets through the Faces broadcast helpers, then checks the
 * drawn images, stored preferences and the alarms they schedule. Fired alarms are turned into real
 * service runs by fireAlarmOf, which finds the alarm for a service, fires it and starts the
 * service Robolectric recorded. The weather tests point the app's weather URL at a local
 * OpenWeatherStub fed from a temporary CSV, and set a GPS fix, so the stored temperature and
 * condition follow from the nearest CSV row.
 */
package com.peltera.watchface.christmassnow;

import static com.peltera.watchface.christmassnow.Faces.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.peltera.watchface.christmassnow.utils.PelteraData;
import com.peltera.watchface.christmassnow.utils.RefreshService;
import com.peltera.watchface.christmassnow.weather.WeatherService;
import com.peltera.watchface.christmassnow.widgets.ClockWidgetLarge;
import com.peltera.watchface.christmassnow.widgets.ClockWidgetSmall;
import com.sun.net.httpserver.HttpServer;

import openweather.OpenWeatherStub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ShadowAlarmManager alarms = shadowOf(context().getSystemService(AlarmManager.class));
    /**
     * Reads the app's stored data under the same name and key the app uses, so the weather values
     * it wrote can be checked.
     */
    private final PelteraData data = new PelteraData(context(), "data", "DATA_KEY_PLACEHOLDER");

    /**
     * Collects the short class name of each alarm's target service; the TreeSet drops repeats and
     * sorts them, so equality with Set.of ignores order and duplicates.
     */
    private Set<String> alarmedServices() {
        Set<String> services = new TreeSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            services.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
        }
        return services;
    }

    /**
     * The first alarm whose PendingIntent targets the service's full class name; orElseThrow fails
     * the test when there is none.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmStarting(Class<? extends Service> service) {
        return alarms.getScheduledAlarms().stream()
                .filter(alarm -> shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(service.getName()))
                .findFirst().orElseThrow();
    }

    /** Fires the alarm that starts the given service, and runs the service it starts. */
    private void fireAlarmOf(Class<? extends Service> service) {
        alarms.fireAlarm(alarmStarting(service));
        // Firing the alarm only records the start; the recorded intent is checked and then passed
        // to a service built and run by hand.
        Intent started = shadowOf(context()).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        Robolectric.buildService(service, started).create().startCommand(0, 1);
    }

    @Test
    public void placingAndRemovingWidgets() {
        // Weather on, so placing a widget must schedule the weather alarm as well as the refresh
        // one.
        prefs().edit().putBoolean("isWeatherSwitch", true).commit();
        // A one-element array, because the lambda below can only capture effectively final locals,
        // yet must hand the new widget id back out.
        int[] large = new int[1];
        assertShowsTimeNow(TimeZone.getDefault(), false, () -> readWidgetTime(widgetImage(large[0] = place(ClockWidgetLarge.class))));
        assertTrue(prefs().getBoolean("isLargeWidgetActive", false));
        assertEquals(Set.of(".utils.RefreshService", ".weather.WeatherService"), alarmedServices());

        Bitmap shown = widgetImage(large[0]);
        // The face is 1/1.4 of the widget width, so y −0.12 of the face lies above it, on the
        // frame.
        assertTrue(shows(shown, 0.5f, -0.12f, 0.01f, frameColor()));
        assertTrue(shows(shown, 0.1349f - 0.07f, 0.4738f, 0.01f, color(R.color.glow)));
        assertTrue(shows(shown, 0.1349f, 0.4738f, 0.03f, Color.WHITE));

        // The small widget is smaller than the large one. Removing the large one keeps both
        // alarms, since the small one is still placed.
        int small = place(ClockWidgetSmall.class);
        assertTrue(prefs().getBoolean("isSmallWidgetActive", false));
        assertTrue(widgetImage(small).getWidth() < widgetImage(large[0]).getWidth());
        removeLast(ClockWidgetLarge.class);
        assertFalse(prefs().getBoolean("isLargeWidgetActive", true));
        assertTrue(prefs().getBoolean("isSmallWidgetActive", false));
        assertEquals(Set.of(".utils.RefreshService", ".weather.WeatherService"), alarmedServices());

        removeLast(ClockWidgetSmall.class);
        assertFalse(prefs().getBoolean("isSmallWidgetActive", true));
        // Only when the last kind of widget is gone are both alarms cancelled.
        assertEquals(Set.of(), alarmedServices());
    }

    @Test
    public void refreshAlarmStoresPhoneBatteryAndRedraws() {
        // Sticky so that a later registration for battery changes still receives it; level 21 of
        // scale 50 is 42%.
        context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        int widget = place(ClockWidgetSmall.class);
        Bitmap first = widgetImage(widget);
        fireAlarmOf(RefreshService.class);
        assertEquals("42%", prefs().getString("phoneBattery", null));
        // After the refresh the widget holds a different bitmap object, showing it was redrawn.
        assertNotSame(first, widgetImage(widget));
    }

    /**
     * Writes a CSV with the header and the given rows, starts the stub on a free port (0), and
     * points the app's weather URL at it.
     */
    private HttpServer weatherStandIn(String... observations) throws Exception {
        Path csv = folder.newFile().toPath();
        Files.write(csv, ("name,lat,lon,temp_c,condition,description\n" + String.join("\n", observations)).getBytes());
        HttpServer server = OpenWeatherStub.start(0, csv);
        prefs().edit().putBoolean("isWeatherSwitch", true)
                .putString("openWeatherUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/weather").commit();
        return server;
    }

    private static void setLocation(double lat, double lon) {
        // Permissions and an enabled GPS provider come first, so the last known fix is one the app
        // is allowed to read.
        shadowOf(context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = context().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void weatherAlarmStoresNearestObservationAndRedraws() throws Exception {
        // From 48.1, 2.9 Paris is about 0.71 away in squared corrected degrees, Oslo over 100, so
        // Paris answers with 10 °C and 803.
        HttpServer server = weatherStandIn("Paris,48.86,2.35,10,803,broken clouds", "Oslo,59.91,10.75,-3,600,light snow");
        try {
            setLocation(48.1, 2.9);
            int widget = place(ClockWidgetLarge.class);
            fireAlarmOf(WeatherService.class);
            // The service stores the weather on its own thread, then posts the redraw to the main one.
            for (int wait = 0; wait < 100 && !"10\u00b0".equals(prefs().getString("temp", null)); wait++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // 50 is 10 °C in Fahrenheit (10 × 9 / 5 + 32), which is the value stored here.
            assertEquals(50, data.getInt("currentTemp", 0));
            assertEquals(803, data.getInt("weatherCondition", -1));
            assertEquals("10\u00b0", prefs().getString("temp", null));
            // Condition 803 maps to glyph 44, so the middle colour of weather_44 art must show
            // near that point of the face.
            assertTrue(shows(widgetImage(widget), 0.4843f, 0.3936f - 0.045f, 0.01f, artColor(R.drawable.weather_44)));

            // Placed again, the widget sets the next weather check 45 minutes after the last one.
            removeLast(ClockWidgetLarge.class);
            place(ClockWidgetLarge.class);
            // 2,700,000 ms is 45 minutes; the alarm may differ from that by up to one second.
            assertEquals(data.getLong("weatherLastChecked", 0) + 2700000L, alarmStarting(WeatherService.class).triggerAtTime, 1000);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void weatherServiceStoresNothingWithoutLocationOrAnswer() throws Exception {
        // With no rows the stub answers 404 for any location.
        HttpServer server = weatherStandIn();
        try {
            // The first run has no location permission; the second has a fix but only the 404.
            // Neither may store a check time or a condition.
            Robolectric.buildService(WeatherService.class).create().startCommand(0, 1);
            setLocation(48.1, 2.9);
            Robolectric.buildService(WeatherService.class).create().startCommand(0, 2);
            // The service works off the main thread, so the test waits before checking nothing was
            // written.
            Thread.sleep(1500);
            assertEquals(0, data.getLong("weatherLastChecked", 0));
            assertEquals(-1, data.getInt("weatherCondition", -1));
        } finally {
            server.stop(0);
        }
    }
}
