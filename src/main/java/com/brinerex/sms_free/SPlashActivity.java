/*
 * Shows a splash screen, then opens MainActivity and finishes. onCreate reads any deep-link URL
 * into keySearch, logs an analytics event, marks the app active and starts loading the remote
 * config. onResume starts a single 1000 ms timer, and its onFinish calls finish. The overridden
 * finish starts MainActivity, adding keySearch as the "onSearchKey" extra when it is non-empty.
 */
package com.brinerex.sms_free;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Window;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.List;

public class SPlashActivity extends Activity {
    private String keySearch = "";
    private MyCountDownTimer countDownTimer;

    /**
     * The null check under the lock creates the timer once, so later onResume calls do not restart
     * the countdown.
     */
    private synchronized void doWaitingToFinish() {
        if (countDownTimer == null) {
            countDownTimer = new MyCountDownTimer(1000, 200);
            countDownTimer.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        Intent intent = getIntent();
        if (intent != null && intent.getData() != null) {
            String originUrl = String.valueOf(intent.getData());
            // The prefixes are tried in this order and only the first match is used. Because index
            // must be above 0, a URL that begins with a prefix is ignored.
            List<String> prefixs = Arrays.asList("/tim-kiem/", "/bai-hat/", "/danh-muc/", "/top-news", "/top-downloads");
            for (String prefix : prefixs) {
                int index = originUrl.indexOf(prefix);
                if (index > 0) {
                    // Top-news and top-downloads links map to fixed keys instead of text taken
                    // from the path.
                    if (prefix.equals(prefixs.get(3))) {
                        keySearch = "topnew";
                    } else if (prefix.equals(prefixs.get(4))) {
                        keySearch = "topdown";
                    } else {
                        keySearch = originUrl.substring(index + prefix.length());
                        // Example: ".../bai-hat/my-song_name.html" leaves "my-song_name.html".
                        // Removing ".html" and turning "_" and "-" into spaces gives "my song
                        // name".
                        keySearch = keySearch.replace(".html", "").replace("_", " ").replace("-", " ").replace("%20", " ").replace("+", " ").replace(".", " ");
                        // Repeated replacement collapses runs of spaces, so "a - b" becomes "a b".
                        while (keySearch.contains("  "))
                            keySearch = keySearch.replace("  ", " ");
                    }
                    break;
                }
            }
        }

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, getClass().getSimpleName());
        params.putString(FirebaseAnalytics.Param.VALUE, "1");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, params);

        getMainApplication().setActiveActivity(true);

        Utils.loadFirebaseRemoteConfig(this);
    }

    @Override
    protected void onResume() {
        doWaitingToFinish();
        super.onResume();
    }

    @Override
    public void finish() {
        // Back before the timer ends finishes first; the timer's later call opens nothing more.
        if (isFinishing()) {
            return;
        }
        openMainActivity();
        super.finish();
    }

    /**
     * The first attempt starts MainActivity with a custom animation. If that throws, it retries
     * with a plain start that clears the task. Both starts go through the application context,
     * which is why NEW_TASK is set.
     */
    private void openMainActivity() {
        Intent intent;
        try {
            intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final Bundle bundle = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.show_main_activity, R.anim.hide_start_activity).toBundle();
            if (!TextUtils.isEmpty(keySearch))
                intent.putExtra("onSearchKey", keySearch);
            getApplicationContext().startActivity(intent, bundle);
        } catch (Exception e) {
            Utils.LOG(e);
            intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (!TextUtils.isEmpty(keySearch))
                intent.putExtra("onSearchKey", keySearch);
            getApplicationContext().startActivity(intent);
        }
    }

    private class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long startTime, long interval) {
            super(startTime, interval);
        }

        @Override
        public void onFinish() {
            // This goes through the overridden finish, which opens MainActivity.
            SPlashActivity.this.finish();
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    public MainApplication getMainApplication() {
        // Falls back to the static instance when getApplication returns null.
        MainApplication retval = (MainApplication) getApplication();
        if (retval == null)
            return MainApplication.getInstance();
        return retval;
    }
}
