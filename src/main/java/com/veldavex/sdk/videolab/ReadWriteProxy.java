/*
 * Stores and reads string values by key in one named preferences file.
 */
package com.veldavex.sdk.videolab;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the dates of the last click and the last conversion across runs of the app, in the app's
 * private preferences.
 */
public class ReadWriteProxy
{
    private static final String PREFS = "videolab_dates";

    private final SharedPreferences preferences;

    public ReadWriteProxy(Context context)
    {
        // The application context is used so the proxy does not keep an activity alive.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void write(String key, String value)
    {
        // apply saves to disk in the background; a read right after already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Gives "" for a key never written.
     */
    public String read(String key)
    {
        return preferences.getString(key, "");
    }
}
