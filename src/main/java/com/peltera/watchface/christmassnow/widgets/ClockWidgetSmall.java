/*
 * Tracks whether the small clock widget is placed and drives the shared services from that state,
 * mirroring the large widget but with the isSmallWidgetActive flag. On enabling it starts the
 * refresh service and, with isWeatherSwitch on, the weather service. On disabling it updates the
 * refresh service and stops weather and its alarm only when Utils.isFaceActive returns false.
 * Updates re-mark it active and redraw the widgets.
 */
package com.peltera.watchface.christmassnow.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.christmassnow.utils.PelteraData;
import com.peltera.watchface.christmassnow.utils.Utils;

public class ClockWidgetSmall extends AppWidgetProvider {
    private final String TAG = "ClockWidgetSmall";
    static final String UPDATE_TIME = "com.peltera.watchface.christmassnow.WIDGET_UPDATE";
    private final String SHARED_PREF_NAME = "ChristmasSnow_Prefs";
    private PelteraData pelteraData;
    /**
     * Static and shared by all instances; every callback reassigns both before use.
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
        // The flag is committed synchronously so the Utils calls below see the widget as active.
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();

        //Set alarm to refresh service
        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
        // The refresh service always starts here, while weather starts only if isWeatherSwitch is
        // set, which defaults to false.
        Utils.refreshServiceAction(context, "Start");
        //Start weather service
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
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
        prefEditor.putBoolean("isSmallWidgetActive", false).commit();

        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");

        //Update refresh service
        Utils.refreshServiceAction(context.getApplicationContext(), "");
        // Runs after isSmallWidgetActive was committed false, so this widget is not counted as
        // active.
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
        // Re-marks the widget active on each update, keeping the flag true while widgets are
        // refreshed.
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();
        //Update widget to match its  theme
        Utils.updateWidgets(context, sharedPrefs);
    }

}
