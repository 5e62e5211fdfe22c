package com.peltera.watchface.christmassnow.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The face's data (weather readings and when they were taken), kept in a private preferences
 * file of its own.
 */
public class PelteraData {
    private final SharedPreferences preferences;

    public PelteraData(Context context, String name, String key) {
        // Instances built with the same name share one file, so a reading written by one instance
        // is seen by all the others.
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        // commit() writes before it returns, and each put is a separate write.
        preferences.edit().putInt(key, value).commit();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }
}
