/*
 * Runs each time the refresh alarm starts it. It reads the phone's battery level from the sticky
 * battery broadcast, stores it in the shared preferences as a percentage string for the face, and
 * then redraws whichever widgets are active.
 */
package com.peltera.watchface.christmassnow.utils;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;

/**
 * Started each minute by the refresh alarm: stores the phone's battery level for the face and
 * redraws the widgets.
 */
public class RefreshService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences sharedPrefs = getSharedPreferences("ChristmasSnow_Prefs", 0);
        // A null receiver registers nothing, and the call just returns the last sticky
        // ACTION_BATTERY_CHANGED intent. If no such intent exists yet it returns null, and the
        // stored value is left as it was.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Integer percentage: level 45 on a scale of 50 gives 4500 / 50, stored as "90%". A
            // missing extra falls back to 100.
            sharedPrefs.edit().putString("phoneBattery", (level * 100 / scale) + "%").commit();
        }
        Utils.updateWidgets(this, sharedPrefs);
        // Not restarted if killed; the repeating alarm starts it again on the next minute.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
