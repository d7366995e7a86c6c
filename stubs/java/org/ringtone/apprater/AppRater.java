package org.ringtone.apprater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ArrayAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ringtone.apprater.model.RaterModel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the org.ringtone.apprater library, which no registry serves. openById opens a web
 * page or a store page; showPopupExit asks before the app closes and lists other apps.
 */
public class AppRater {
    private static final String TAG = "AppRater";
    private final RaterModel model;

    private AppRater(RaterModel model) {
        this.model = model;
    }

    public static AppRater newAppRate(RaterModel model) {
        return new AppRater(model);
    }

    /**
     * An http(s) id opens as a web page, any other as the store page of that package id. Callers
     * pass the application context, so the activity starts in a new task.
     */
    public static void openById(Context context, String id) {
        String link = id.trim();
        Uri uri = link.startsWith("http") ? Uri.parse(link) : Uri.parse("market://details?id=" + link);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "openById " + link, e);
        }
    }

    /**
     * Lists the apps of the model's moreAppUrl (fetched off the main thread) in a dialog. Tapping
     * one opens it and reports it; Exit finishes the activity; any other close sends "CLOSE_WAIT".
     */
    public void showPopupExit() {
        final Context context = model.getContext();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String[]> apps = loadApps(model.getMoreAppUrl());
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(context, apps);
                    }
                });
            }
        }, TAG).start();
    }

    private void showDialog(final Context context, final List<String[]> apps) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        List<String> names = new ArrayList<>();
        for (String[] app : apps) {
            names.add(app[1]);
        }
        final boolean[] exit = {false};
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Leave the app?")
                .setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final String[] app = apps.get(which);
                                openById(context.getApplicationContext(), app[2]);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        get(String.format(model.getRequestAppUrl(), app[0]));
                                    }
                                }, TAG).start();
                            }
                        })
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exit[0] = true;
                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }
                })
                .setNegativeButton("Stay", null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!exit[0]) {
                    context.sendBroadcast(new Intent("CLOSE_WAIT").putExtra("showRater", true));
                }
            }
        });
        dialog.show();
    }

    /**
     * Each app as {id, name, url}; an unreachable or malformed list gives none.
     */
    private static List<String[]> loadApps(String url) {
        List<String[]> apps = new ArrayList<>();
        try {
            JSONArray data = new JSONObject(get(url)).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject app = data.getJSONObject(i);
                apps.add(new String[]{app.optString("id"), app.optString("name"), app.optString("url")});
            }
        } catch (Exception e) {
            Log.e(TAG, "loadApps " + url, e);
        }
        return apps;
    }

    private static String get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "get " + url, e);
            return "";
        }
    }
}
