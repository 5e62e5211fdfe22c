/*
 * Tracks whether the large clock widget is placed and drives the shared services from that state.
 * Each callback reopens the ChristmasSnow_Prefs preferences and commits isLargeWidgetActive before
 * calling Utils. Enabling starts the refresh service and, if isWeatherSwitch is set, the weather
 * service. Disabling updates the refresh service and stops weather only when Utils.isFaceActive
 * returns false. Updates re-mark the widget active and redraw the widgets.
 */
package com.peltera.watchface.christmassnow.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.christmassnow.utils.PelteraData;
import com.peltera.watchface.christmassnow.utils.Utils;

public class ClockWidgetLarge extends AppWidgetProvider {
    private final String TAG = "ClockWidgetLarge";

    static final String UPDATE_TIME = "com.peltera.watchface.christmassnow.WIDGET_UPDATE";
    private final String SHARED_PREF_NAME = "ChristmasSnow_Prefs";
    private PelteraData pelteraData;
    /**
     * Static, so every instance shares them; each callback reassigns them before use.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;


    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled()");
        super.onEnabled(context);
        //Save preferences for widget
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, 0);
        prefEditor = sharedPrefs.edit();
        // commit() stores the flag synchronously, before the service and widget calls below read
        // the preferences.
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();

        //Set alarm to refresh service
        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
        // The refresh service starts unconditionally, while weather below starts only if
        // isWeatherSwitch is set, which defaults to false when unset.
        Utils.refreshServiceAction(context, "Start");
        //Start weather service
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            Log.d(TAG, "isWeatherSwitch");
            Utils.weatherServiceAction(context, "Start",
                    Utils.timeToCheck(pelteraData, "weatherLastChecked", 2700000L));
        }
        //Update widget to match its  theme
        Utils.updateWidgets(context, sharedPrefs);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled()");
        super.onDisabled(context);
        //Save state
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, 0);
        prefEditor = sharedPrefs.edit();
        prefEditor.putBoolean("isLargeWidgetActive", false).commit();

        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");

        //Update refresh service
        Utils.refreshServiceAction(context.getApplicationContext(), "");
        // The flag was committed false above, so this widget no longer counts as active in this
        // check.
        if (!Utils.isFaceActive(sharedPrefs)) {//If no watch face is active
            //Cancel weather update
            Utils.weatherServiceAction(context.getApplicationContext(), "Stop",
                    Utils.timeToCheck(pelteraData, "weatherLastChecked", 2700000L));
            Utils.cancelWeatherAlarm(context.getApplicationContext());
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] oldWidgetIds) {
        Log.d(TAG, "onUpdate()");
        //Save active state for the widget
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, 0);
        prefEditor = sharedPrefs.edit();
        // Written on every update, not only in onEnabled, so the flag is true whenever widgets are
        // being refreshed.
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();
        //Update widget to match its  theme
        Utils.updateWidgets(context, sharedPrefs);
    }

}
