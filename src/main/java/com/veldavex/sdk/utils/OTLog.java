/*
 * Sends SDK messages to logcat under one fixed tag; every method checks BuildConfig.DEBUG first,
 * so release builds log nothing.
 */
package com.veldavex.sdk.utils;

import android.util.Log;

import com.veldavex.sdk.BuildConfig;

/**
 * SDK logging under one tag, written only in debug builds. A null message is logged as "null"
 * instead of making android.util.Log throw.
 */
public class OTLog {
    private static final String TAG = "VeldaVexSdk";

    public static void d(String message) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void e(String message) {
        if (BuildConfig.DEBUG) {
            Log.e(TAG, String.valueOf(message));
        }
    }

    public static void e(Throwable throwable) {
        if (BuildConfig.DEBUG) {
            // Passing the throwable as the third argument makes logcat print its stack trace after
            // the message.
            Log.e(TAG, throwable != null ? String.valueOf(throwable.getMessage()) : "null", throwable);
        }
    }
}
