package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Google Analytics: each hit goes to the Android log with the screen name set.
 */
public class Tracker {
    public static final String TAG = "GoogleAnalytics";
    private final String name;
    private String screenName;

    Tracker(String name) {
        this.name = name;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, name + " screen=" + screenName + " " + hit);
    }
}
