package org.ringtone.apprater.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the org.ringtone.apprater library, which no registry serves: what the exit popup
 * needs, set by chained calls.
 */
public class RaterModel {
    private Context context;
    private String moreAppUrl;
    private String requestAppUrl;

    public static RaterModel newRaterModel() {
        return new RaterModel();
    }

    public RaterModel context(Context context) {
        this.context = context;
        return this;
    }

    /** The URL of the apps to list: {"data": [{"id", "name", "url", "urlImg"}]}. */
    public RaterModel moreAppUrl(String moreAppUrl) {
        this.moreAppUrl = moreAppUrl;
        return this;
    }

    /** The URL that a tapped app is reported to, with the app's id for %s. */
    public RaterModel requestAppUrl(String requestAppUrl) {
        this.requestAppUrl = requestAppUrl;
        return this;
    }

    /** The popup keeps no state of its own, so it needs neither the preferences nor the storage. */
    public RaterModel sharedPreferences(SharedPreferences sharedPreferences) {
        return this;
    }

    public RaterModel storeData(String storeData) {
        return this;
    }

    public Context getContext() {
        return context;
    }

    public String getMoreAppUrl() {
        return moreAppUrl;
    }

    public String getRequestAppUrl() {
        return requestAppUrl;
    }
}
