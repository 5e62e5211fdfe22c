package com.peltera.watchface.christmassnow.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.peltera.watchface.christmassnow.R;
import com.peltera.watchface.christmassnow.watchface.DrawWatchFace;
import com.peltera.watchface.christmassnow.weather.WeatherService;
import com.peltera.watchface.christmassnow.widgets.ClockWidgetLarge;
import com.peltera.watchface.christmassnow.widgets.ClockWidgetSmall;

public class Utils {
    /**
     * This is the preferences file the services and widgets all read.
     */
    private static final String SHARED_PREF_NAME = "ChristmasSnow_Prefs";
    /**
     * 60 000 ms is one minute.
     */
    private static final long REFRESH_INTERVAL = 60000L;
    /**
     * 2 700 000 ms is 45 minutes.
     */
    private static final long WEATHER_INTERVAL = 2700000L;
    // Face sizes in pixels; the widget image is 1.4 times the face.
    private static final int LARGE_WIDGET_SIZE = 300;
    private static final int SMALL_WIDGET_SIZE = 150;

    /**
     * "Start" sets a repeating alarm that starts the refresh service each minute. Any other action
     * cancels it and stops the service, but only once no watch face is active.
     */
    public static void refreshServiceAction(Context context, String action) {
        Intent intent = new Intent(context, RefreshService.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same intent and request code give the same PendingIntent each call, so cancel
        // matches the alarm that "Start" set.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        if (action.equals("Start")) {
            // An RTC alarm does not wake the device. The first run is at once.
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), REFRESH_INTERVAL, pendingIntent);
        } else if (!isFaceActive(context.getSharedPreferences(SHARED_PREF_NAME, 0))) {
            alarmManager.cancel(pendingIntent);
            context.stopService(intent);
        }
    }

    /**
     * "Start" sets the weather alarm, first after delay and then every 45 minutes; "Stop" stops the
     * weather service.
     */
    public static void weatherServiceAction(Context context, String action, long delay) {
        if (action.equals("Start")) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // A delay of 0 runs the first check at once.
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + delay, WEATHER_INTERVAL,
                    weatherPendingIntent(context));
        } else if (action.equals("Stop")) {
            // This leaves the alarm set; cancelWeatherAlarm is what removes it.
            context.stopService(new Intent(context, WeatherService.class));
        }
    }

    public static void cancelWeatherAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(weatherPendingIntent(context));
    }

    private static PendingIntent weatherPendingIntent(Context context) {
        // Must match the PendingIntent given to setRepeating so that cancel finds it.
        return PendingIntent.getService(context, 0, new Intent(context, WeatherService.class), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Milliseconds until the time stored under key plus interval; 0 when that is past or nothing
     * is stored.
     */
    public static long timeToCheck(PelteraData pelteraData, String key, long interval) {
        // 0 stands both for the default and for "never checked", so it means check now.
        long lastChecked = pelteraData.getLong(key, 0);
        if (lastChecked == 0) {
            return 0;
        }
        // Example: checked 10 minutes ago with a 45-minute interval gives 35 minutes, 2 100 000
        // ms. A time already past gives 0.
        return Math.max(0, lastChecked + interval - System.currentTimeMillis());
    }

    public static boolean isFaceActive(SharedPreferences sharedPrefs) {
        // Only the two widget flags count; a missing flag counts as off.
        return sharedPrefs.getBoolean("isLargeWidgetActive", false) || sharedPrefs.getBoolean("isSmallWidgetActive", false);
    }

    /**
     * Draws the face anew into every placed widget of each kind that is active.
     */
    public static void updateWidgets(Context context, SharedPreferences sharedPrefs) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (sharedPrefs.getBoolean("isLargeWidgetActive", false)) {
            updateWidget(context, appWidgetManager, ClockWidgetLarge.class, LARGE_WIDGET_SIZE);
        }
        if (sharedPrefs.getBoolean("isSmallWidgetActive", false)) {
            updateWidget(context, appWidgetManager, ClockWidgetSmall.class, SMALL_WIDGET_SIZE);
        }
    }

    /**
     * Draws the face once per kind and sends that one image to every placed widget of the kind.
     */
    private static void updateWidget(Context context, AppWidgetManager appWidgetManager, Class<?> provider, int size) {
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, provider));
        // With none of this kind placed, nothing is drawn.
        if (widgetIds.length == 0) {
            return;
        }
        DrawWatchFace drawWatchFace = new DrawWatchFace(context, null, true, size);
        drawWatchFace.createWatchWidget();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        remoteViews.setImageViewBitmap(R.id.widget_image, drawWatchFace.getWidgetBitmap());
        // All ids get the same RemoteViews, so every widget of a kind shows the same image.
        appWidgetManager.updateAppWidget(widgetIds, remoteViews);
    }

    /**
     * The drawable scaled to fit a size by size square, keeping its aspect.
     */
    public static Bitmap getBitmapFromResource(Resources resources, int resId, float size) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
        // The smaller ratio keeps the aspect: a 600×300 image fitted to 150 gets scale 0.25 and
        // becomes 150×75.
        float scale = Math.min(size / bitmap.getWidth(), size / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }
}
