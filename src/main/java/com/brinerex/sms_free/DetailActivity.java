/*
 * Shows one ringtone received as JSON in the intent and plays or pauses it through the shared
 * ThePlayer. It can apply the ring as the call, notification or alarm sound, or save it as a
 * download. Each action view carries its SET_TYPE as a tag. A tap goes through clickSetRingtone,
 * an optional permission confirmation, postRequestPermission and setRingtone, which either
 * registers a local copy with MediaStore at once or hands the work to SetRingtoneTask on the
 * thread pool. processSetRingtone then applies the result; on success it sets isFinish and shows
 * an interstitial, so a later "CloseDetailActivity" broadcast from the application can finish the
 * screen. The same broadcast action, sent by the permission dialog, resumes or rejects a pending
 * set, and the static currentType, status and downloadedIds are shared by every instance.
 */
package com.brinerex.sms_free;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brinerex.sms_free.ads.InterstitialManager;
import com.brinerex.sms_free.enums.SET_TYPE;
import com.brinerex.sms_free.model.Ringtone;
import com.brinerex.sms_free.request.DownService;
import com.brinerex.sms_free.request.URLBuilder;
import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DetailActivity extends BaseAdsActivity  {

    private TextView waitText;

    private ThePlayer mPlayer;
    private ImageView imgPlay;
    private ProgressBar progressBarPlayer;
    /**
     * Static flag set true before each background copy and false when that copy throws;
     * onPostExecute requires it before recording a finished download. Being static, it is shared
     * by all instances.
     */
    private static boolean status = true;
    /**
     * Set when an interstitial is shown, either on back or after a successful set; the receiver
     * finishes the screen on the application's broadcast only while this is true.
     */
    private boolean isFinish;

    private CloseActionReceiver closeReceiver;
    /**
     * Maps both the icon and the text view of each action to the same SET_TYPE, so tapping either
     * runs the same action; registerAction stores the type as the view's tag.
     */
    private static final SparseArray<SET_TYPE> allAction = new SparseArray<SET_TYPE>() {{
        put(R.id.icon_set_call, SET_TYPE.RINGTONE);
        put(R.id.icon_set_sms, SET_TYPE.NOTIFICATION);
        put(R.id.icon_set_alarm, SET_TYPE.ALARM);
        put(R.id.icon_download, SET_TYPE.DOWNLOAD);

        put(R.id.text_set_call, SET_TYPE.RINGTONE);
        put(R.id.text_set_sms, SET_TYPE.NOTIFICATION);
        put(R.id.text_set_alarm, SET_TYPE.ALARM);
        put(R.id.text_download, SET_TYPE.DOWNLOAD);
    }};

    private SetRingtoneTask setRingtoneTask;
    private CountDownTimer autoPlayTimer;
    /**
     * Ids already reported to the server as downloaded, shared across instances; addIfAbsent on
     * this thread-safe list keeps each id to one report per process.
     */
    private static CopyOnWriteArrayList<Integer> downloadedIds = new CopyOnWriteArrayList<>();

    /**
     * Set on an action tap and cleared in postRequestPermission; together with currentType it
     * tells onResume that a set is still waiting for permission.
     */
    private boolean isRequestSetRingtone = false;
    /**
     * Type waiting on the permission dialog or on system settings; null means nothing is pending.
     */
    private static SET_TYPE currentType;
    /**
     * Written by SetRingtoneTask on a background thread and read in its onPostExecute on the main
     * thread.
     */
    private Uri ringUri = null;
    private Ringtone ringtone;
    private static String TAG = DetailActivity.class.getSimpleName();

    /**
     * Any parse failure yields 0, so "12a" becomes 0 and sendRequestDone skips it, while "42"
     * gives 42.
     */
    private static Integer getIntegerRingId(String rid) {
        try {
            return Integer.valueOf(rid);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_detail);
        keepScreenOn();

        Intent i = getIntent();
        // The ring arrives as Gson JSON under "keysendring", so the intent must carry extras.
        String strjson = i.getExtras().getString("keysendring");
        ringtone = new Gson().fromJson(strjson, Ringtone.class);

        mPlayer = ThePlayer.getInstance();

        imgPlay = (ImageView) findViewById(R.id.icon_playing_status);
        imgPlay.setOnClickListener(playRingtone);

        waitText = (TextView) findViewById(R.id.text_set_online);
        waitText.setVisibility(View.GONE);

        TextView txtName = getViewById(R.id.text_name);
        txtName.setText(ringtone.getName());

        progressBarPlayer = (ProgressBar) findViewById(R.id.progressBarTimeRingDetail);
        // The download action is hidden for a ring that is already local or whose hash is recorded
        // as downloaded.
        if (!ringtone.isOnline() || RingPreferences.getInstance().hasDownloaded(ringtone.getHash())) {
            findViewById(R.id.text_download).setVisibility(View.GONE);
            findViewById(R.id.icon_download).setVisibility(View.GONE);
        }
        registerAction((RelativeLayout) findViewById(R.id.layout_detail_action));
        findViewById(R.id.back_btn).setOnClickListener(backListener);

        isFinish = false;

        closeReceiver = new CloseActionReceiver();
        // One receiver serves both the permission dialog and the application; it is unregistered
        // in onDestroy.
        registerReceiver(closeReceiver, new IntentFilter("CloseDetailActivity"));
        // With the "isPlay" extra, playback starts after 1.5 seconds by simulating a tap on the
        // play icon; the 500 ms ticks do nothing.
        if (getIntent().getBooleanExtra("isPlay", false)) {
            autoPlayTimer = new CountDownTimer(1500, 500) { // adjust the milli seconds here

                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    playRingtone.onClick(imgPlay);
                }
            }.start();

        }
        // Prepares the interstitial early so it can be shown on back or after a successful set.
        InterstitialManager.getInstance().initInterstitialAd();
    }

    @Override
    public void onDestroy() {
        Utils.resetPlayCounter();
        unregisterReceiver(closeReceiver);
        // A screen closed before the autoplay timer ends plays nothing.
        if (autoPlayTimer != null) {
            autoPlayTimer.cancel();
        }
        // A cancelled AsyncTask skips onPostExecute, so no result toast or ad follows once the
        // screen is gone.
        if (setRingtoneTask != null) {
            setRingtoneTask.cancel(true);
            setRingtoneTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
         Utils.resetPlayCounter();
        // On API 23 and later, a set that was waiting when the user left the screen resumes here,
        // once Settings.System.canWrite and the base class's hasPermissions both pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isRequestSetRingtone && currentType != null) {
            if (Settings.System.canWrite(this) && hasPermissions(getApplicationContext())) {
                postRequestPermission(currentType);
            }
        }
    }

    private View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DetailActivity.this.onBackPressed();
        }
    };

    @Override
    public void onBackPressed() {
        // When online and interstitials are supported, back shows an ad instead of leaving;
        // isFinish lets the application's later broadcast finish the screen.
        if (NetChecker.isOnline(this) && RingPreferences.getInstance().isSupportInter()) {
            isFinish = true;
            InterstitialManager.getInstance().showInterstitialAd();
        } else {
            hideWaitProgressBar();
            super.onBackPressed();
        }
    }

    private class CloseActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are told apart by "SendFrom"; a missing or unknown value is ignored.
            String sendFrom = intent.getStringExtra("SendFrom");
            if (sendFrom != null && sendFrom.equalsIgnoreCase("MainApplication")) {
                if (isFinish) {
                    finish();
                }
            } else if (sendFrom != null && sendFrom.equalsIgnoreCase("Dialog")) {
                boolean isApproved = intent.getBooleanExtra("isApproved", false);
                if (isApproved) {
                    // Approval from DialogPermissionConfirm continues through the base class's
                    // checkPermission; a rejection only shows a toast and leaves currentType set.
                    checkPermission();
                } else {
                    showToast(R.string.permission_reject, Toast.LENGTH_LONG);
                }
            }
        }
    }

    private void registerAction(RelativeLayout layout) {
        for (int index = 0; index < allAction.size(); index++) {
            registerAction(layout, allAction.keyAt(index), allAction.valueAt(index));
        }
    }

    /**
     * The view must exist in the layout; its tag is what clickSetRingtone reads to choose the
     * action.
     */
    private void registerAction(RelativeLayout layout, int viewId, SET_TYPE type) {
        View v = layout.findViewById(viewId);
        v.setTag(type);
        v.setOnClickListener(clickSetRingtone);
    }

    private View.OnClickListener playRingtone = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (ringtone == null) {
                return;
            }

            int idRing = Integer.valueOf(ringtone.getId());

            try {
                // ThePlayer tracks the playing ring by id. A different id starts playback, showing
                // the wait bar while an online ring loads, and the same id toggles pause and
                // resume.
                if (mPlayer.getPos() != idRing) {
                    mPlayer.play(ringtone, DetailActivity.this, progressBarPlayer, (ImageView) v);
                    if (ringtone.isOnline()) {
                        showWaitProgressBar();
                    }
                } else {
                    mPlayer.pauseResume();
                }
            } catch (Exception ex) {
                Utils.LOG(ex, "Ringtones", "error item click at ringtone:" + idRing);
            }
        }
    };

    private View.OnClickListener clickSetRingtone = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // An untagged view falls back to RINGTONE.
                SET_TYPE type = (SET_TYPE) view.getTag();
                if (type == null) {
                    type = SET_TYPE.RINGTONE;
                }
                if (ringtone == null) {
                    ((MainApplication) getApplication()).recordEvent("SetRingtoneError", "set_" + type.getFolder().toLowerCase(), "error_ring_null", "1");
                    return;
                }
                {
                    // Marking the request pending lets onResume or onRequestPermissionsResult
                    // finish it if the confirmation leads away from the screen.
                    isRequestSetRingtone = true;
                    currentType = type;
                    // downloads need no confirmation; other types wait for the permission dialog if it is shown
                    if (currentType == SET_TYPE.DOWNLOAD) {
                        currentType = null;
                        postRequestPermission(type);
                    } else if (!showPermissionConfirm()) {
                        currentType = null;
                        postRequestPermission(type);
                    }
                }

            } catch (Exception ex) {
                Utils.LOG(ex);
            }
        }
    };

    /**
     * Clears the pending flag, then shows a wait text before the copy, but only for an online
     * ring. Downloads use the downloading string, and other types use set_online formatted with
     * the type's value.
     */
    private void postRequestPermission(SET_TYPE type) {
        isRequestSetRingtone = false;
        String waitInfo = getString(R.string.downloading);
        if (ringtone.isOnline()) {

            try {
                if (type != SET_TYPE.DOWNLOAD)
                    waitInfo = getString(R.string.set_online, type.getValueType());
            } catch (Exception e) {
                // If the set_online lookup throws, the downloading string is formatted with the
                // type's value instead.
                waitInfo = String.format(waitInfo, type.getValueType());
            }
            waitText.setText(waitInfo);
            waitText.setVisibility(View.VISIBLE);
            showWaitProgressBar();
        }
        setRingtone(ringtone, type);
        // Cleared after the call, and together with the flag cleared above, so onResume does not
        // start this set a second time.
        currentType = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only REQUEST_PERMISSION_READ_WRITE is handled here. A pending type is needed to continue.
        if (requestCode == REQUEST_PERMISSION_READ_WRITE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A denied first result shows a toast; an empty result array falls through to the
            // write-settings check.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showToast(R.string.permission_denied, Toast.LENGTH_LONG);
            } else if (currentType != null && Settings.System.canWrite(this)) {
                postRequestPermission(currentType);
            } else {
                showToast(R.string.permission_denied, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Builds MediaStore values with the mime type, IS_MUSIC false, and one boolean column per
     * SET_TYPE that is true only for the chosen type; choosing ALARM sets its column true and
     * every other type's false. It then copies the file with Utils.copyRing, and a failed copy
     * returns null.
     */
    private Uri getRingtoneUri(Ringtone ring, SET_TYPE type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        for (SET_TYPE value : SET_TYPE.values()) {
            values.put(value.getType(), value.getType().equals(type.getType()));
        }
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        File dest = Utils.copyRing(getApplicationContext(), ring, type);
        if (dest == null) {
            return null;
        }
        // Points the passed ring at the copy and marks it offline; callers rely on isOnline()
        // being false afterwards to recognise a finished copy.
        ring.setFile(dest.getPath()).online(false).getHash();
        // Downloads end here with a null uri and no MediaStore row.
        if (type == SET_TYPE.DOWNLOAD) {
            return null;
        }
        try {
            values.put(MediaStore.Audio.Media.ARTIST, "funringring.com");
            values.put(MediaStore.MediaColumns.DATA, dest.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, dest.getName());
            values.put(MediaStore.MediaColumns.SIZE, dest.length());
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(dest.getAbsolutePath());
            // Any existing row for the same file path is deleted before the insert, so repeated
            // sets of one ring leave a single entry.
            getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{dest.getAbsolutePath()});
            if (uri != null) {
                // The inserted row's uri is what processSetRingtone installs as the default sound;
                // a null uri or an exception gives null.
                return getContentResolver().insert(uri, values);
            }
        } catch (Exception ex) {
            Utils.LOG(ex, TAG, "Exception");
        }
        return null;
    }

    private void showToast(int toast) {
        showToast(toast, Toast.LENGTH_SHORT);
    }

    private void showToast(final int toast, final int length) {

        // Posted to the UI thread so callers on any thread can use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toast, length).show();
            }
        });
    }

    private void processSetRingtone(Uri ringUri, SET_TYPE type, Ringtone ringtone) {

        // Success means either a MediaStore uri exists or the ring is a download that
        // getRingtoneUri has marked offline.
        if (ringUri != null || (type == SET_TYPE.DOWNLOAD && !ringtone.isOnline())) {
            if (type != SET_TYPE.DOWNLOAD) {
                try {
                    // type.getMediaType() selects which system default is replaced. On failure the
                    // type's failure toast is shown, a permission toast is added for
                    // SecurityException, and the method ends without an ad.
                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), type.getMediaType(), ringUri);
                } catch (Exception ex) {
                    showToast(type.getNok());
                    if (ex instanceof SecurityException) {
                        Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
            }
            // On success the event is recorded and isFinish is set before the interstitial, so the
            // screen can close after the ad.
            showToast(type.getOk());
            ((MainApplication) getApplication()).recordEvent(type.shortName(), ringtone.getId(), "1");
            isFinish = true;
            InterstitialManager.getInstance().showInterstitialAd();
        } else {
            // On failure the wait text is hidden and the type's failure toast is shown.
            waitText.setVisibility(View.GONE);
            showToast(type.getNok());
        }
    }

    private void sendRequestDone(String rid) {
        Integer integerId = getIntegerRingId(rid);
        // Ids of 0 or less, including unparsable ones, are never reported, and addIfAbsent returns
        // false for an id that was already reported.
        if (integerId <= 0 || !downloadedIds.addIfAbsent(integerId)) {
            return;
        }
        new SendRequestRingtoneTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rid);
    }

    private void setRingtone(Ringtone ringtone, SET_TYPE type) {
        // A local ring is registered synchronously on the main thread; if that yields a uri, the
        // set completes here.
        if (!ringtone.isOnline()) {
            try {
                Uri ringtoneUri = getRingtoneUri(ringtone, type);
                if (ringtoneUri != null) {
                    processSetRingtone(ringtoneUri, type, ringtone);
                    return;
                }
            } catch (Exception ex) {
                Utils.LOG(ex, "setRingtone");
            }
        }
        // Online rings, downloads and failed local attempts reset the shared result fields and run
        // the copy on the thread pool.
        ringUri = null;
        status = true;
        showWaitProgressBar();
        setRingtoneTask = new SetRingtoneTask(this);
        setRingtoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ObjectInput(ringtone, type));
    }

    private static class SetRingtoneTask extends AsyncTask<ObjectInput, Integer, Ringtone> {
        /**
         * Weak reference, so a running task does not keep a destroyed screen alive; each callback
         * returns early when the activity is gone.
         */
        WeakReference<DetailActivity> weakActivity;
        /**
         * Saved in doInBackground for onPostExecute, which receives only the ring.
         */
        private SET_TYPE type;

        public SetRingtoneTask(DetailActivity activity) {
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        protected Ringtone doInBackground(ObjectInput... params) {
            DetailActivity activity = weakActivity.get();
            if (activity == null || activity.getApplicationContext() == null) {
                cancel(true);
                return null;
            }
            try {
                ObjectInput inputData = params[0];
                Ringtone ringtone = inputData.ringtone;
                type = inputData.type;
                // The uri is stored on the activity rather than returned, because the task's
                // result is the ring.
                activity.ringUri = activity.getRingtoneUri(ringtone, inputData.type);
                return ringtone;
            } catch (Exception e) {
                Utils.LOG(e);
                // Returning null makes onPostExecute report the failure.
                status = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Ringtone ring) {
            DetailActivity activity = weakActivity.get();
            if (activity == null || activity.getApplicationContext() == null) {
                cancel(true);
                return;
            }
            try {
                activity.hideWaitProgressBar();
                // A copy that threw reports the failure for the screen's ring.
                if (ring == null) {
                    ring = activity.ringtone;
                }
                // A completed download (the ring now local) records the hash and appends the ring
                // to the cached set. Its index is size plus one: with 3 entries, the new one gets
                // 4. It then clears Utils.downloadRingtones and tells the list views to refresh.
                if (type == SET_TYPE.DOWNLOAD && status && !ring.isOnline()) {
                    RingPreferences preferences = RingPreferences.getInstance();
                    preferences.putDownloaded(String.valueOf(ring.getHash()));
                    Set<String> ringdata = preferences.getStringSet("RINGTONE_CACHE_DATA", new HashSet<String>());
                    ringdata.add(ring.clone().online(false).setIndex(ringdata.size() + 1).toString());
                    preferences.putStringSet("RINGTONE_CACHE_DATA", ringdata);
                    Utils.downloadRingtones = null;
                    Intent intentSend = new Intent("UpdateListView");
                    intentSend.putExtra("keyNotGetBroadCast", "HOMELIST");
                    activity.sendBroadcast(intentSend);
                }
                // processSetRingtone shows the failure too. getRingtoneUri marked the ring offline,
                // so a successful download passes the check below even though ringUri is null.
                activity.processSetRingtone(activity.ringUri, type, ring);
                // Reports to the server under the same success test processSetRingtone uses;
                // sendRequestDone limits it to once per id.
                if (activity.ringUri != null || (type == SET_TYPE.DOWNLOAD && !ring.isOnline())) {
                    activity.sendRequestDone(ring.getId());
                }
            } catch (Exception ex) {
                Utils.LOG(ex, DetailActivity.TAG, "Process set ringtone error: ");
            }
        }
    }

    /**
     * Notifies the server by fetching the download callback URL for the ring id, uncached, on the
     * thread pool; nothing is sent once the activity is gone.
     */
    private static class SendRequestRingtoneTask extends AsyncTask<String, Void, Void> {
        private WeakReference<DetailActivity> weakReference;

        public SendRequestRingtoneTask(DetailActivity activity) {
            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(String... params) {
            DetailActivity activity = weakReference.get();
            if (activity != null && activity.getApplicationContext() != null) {
                DownService.getSourceNonCache(URLBuilder.getInstance().download()
                        .callbackWith(params[0]), false);
            }
            return null;
        }
    }

    /**
     * Packs the ring and type into the single parameter SetRingtoneTask takes.
     */
    private static class ObjectInput {
        public Ringtone ringtone;
        public SET_TYPE type;

        public ObjectInput(Ringtone ringtone, SET_TYPE type) {
            this.ringtone = ringtone;
            this.type = type;
        }
    }
}
