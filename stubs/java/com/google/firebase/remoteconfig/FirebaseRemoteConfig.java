/*
 * Unlike the real SDK, no FirebaseApp is needed: the instance binds to the current Application and
 * talks to no Firebase backend.
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config, whose servers cannot be had. fetch() GETs a JSON object of
 * key to string values from the URL named by the system property "remoteconfig.url" (the stub
 * server's, see README). activateFetched() makes those values current and keeps them in the app's
 * private storage, so they stay current when the app starts again. getString gives the current
 * value, else the default from setDefaults, else "".
 */
public class FirebaseRemoteConfig {
    public static final int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    public static final int LAST_FETCH_STATUS_SUCCESS = 1;
    public static final int LAST_FETCH_STATUS_FAILURE = 2;
    public static final String URL_PROPERTY = "remoteconfig.url";
    private static final String TAG = "FirebaseRemoteConfig";
    private static final String STORE = "firebase_remote_config";
    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Map<String, String> defaults = new HashMap<>();
    private volatile Map<String, String> fetched;
    private volatile int lastFetchStatus = LAST_FETCH_STATUS_NO_FETCH_YET;

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(ActivityThread.currentApplication());
        }
        return instance;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        // Only the fetch status is carried; the real info also reports the fetch time and the
        // configuration settings.
        return new FirebaseRemoteConfigInfo(lastFetchStatus);
    }

    /**
     * Reads the entries of an XML resource: defaultsMap > entry > key, value.
     */
    public void setDefaults(int xmlResId) {
        Map<String, String> values = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            String tag = null;
            String key = null;
            String value = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = "";
                    }
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        values.put(key, value);
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setDefaults", e);
        }
        synchronized (defaults) {
            defaults.putAll(values);
        }
    }

    /**
     * Completes once the values have been fetched, on a background thread; fails when no URL is
     * set or the GET fails.
     */
    public Task<Void> fetch() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each call makes a fresh GET; the real fetch() serves cached values until its
                    // default twelve-hour expiration has passed.
                    fetched = get(System.getProperty(URL_PROPERTY));
                    lastFetchStatus = LAST_FETCH_STATUS_SUCCESS;
                    source.setResult(null);
                } catch (Exception e) {
                    lastFetchStatus = LAST_FETCH_STATUS_FAILURE;
                    source.setException(e);
                }
            }
        }, TAG).start();
        return source.getTask();
    }

    private static Map<String, String> get(String url) throws Exception {
        if (url == null || url.isEmpty()) {
            throw new IllegalStateException("No remote config URL: set " + URL_PROPERTY);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("Remote config answered " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.getString(key));
            }
            return values;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns false when nothing was fetched since the last activation.
     */
    public boolean activateFetched() {
        Map<String, String> values = fetched;
        if (values == null) {
            return false;
        }
        fetched = null;
        SharedPreferences.Editor editor = store().edit().clear();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
        return true;
    }

    public String getString(String key) {
        String value = store().getString(key, null);
        if (value == null) {
            synchronized (defaults) {
                value = defaults.get(key);
            }
        }
        return value == null ? "" : value;
    }

    private SharedPreferences store() {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }
}
