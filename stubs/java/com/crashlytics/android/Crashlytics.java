package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics, whose servers cannot be had: each reported exception goes to the
 * Android log.
 */
public class Crashlytics {
    public static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
