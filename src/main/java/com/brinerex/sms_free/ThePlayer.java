/*
 * Plays one ringtone preview at a time through a single shared MediaPlayer, running player calls
 * on a background HandlerThread and posting listener callbacks and view updates to the main
 * looper. play() calls beforePlay() to end any current play and record the ringtone, its views and
 * its source path, then posts an OnPlayRunnable that sets the data source, starts a ten-second
 * prepare timeout and calls prepareAsync. When preparation ends, playMedia() starts playback and a
 * self-reposting runnable advances the progress bar every 600 ms; completion resets everything.
 * Errors and timeouts go through a storage-switching retry task, and destroy() releases the player
 * and clears the singleton.
 */
package com.brinerex.sms_free;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brinerex.sms_free.model.Ringtone;
import com.brinerex.sms_free.request.URLBuilder;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ThePlayer {
    /**
     * Built lazily by getInstance() and cleared by destroy(), so the next getInstance() builds a
     * fresh player with a new thread.
     */
    private static ThePlayer instance = null;
    private Handler uiHandler = null;
    /**
     * Start of playback posted by playMedia() when the isPlayHandler preference is set; reset()
     * removes it if it has not run yet.
     */
    private Runnable startRunnable = null;
    /**
     * Pending prepare task posted by play(); each new play removes the previous one if it is still
     * queued.
     */
    private OnPlayRunnable playRunnable = null;
    /**
     * Numeric ringtone id set by beforePlay(), or -1 when cleared or when the id is not numeric:
     * id "42" gives 42, while "abc" throws in Integer.valueOf and leaves -1.
     */
    private long currentPos = -1;
    /**
     * Session flag: true from beforePlay() until stop(); pause() keeps it true. onPrepared only
     * starts playback while it is set, and stop() only touches the views while it is set.
     */
    private boolean isPlay = false;
    /**
     * On Lollipop and later, isMediaPlaying() returns this flag instead of asking the MediaPlayer.
     * It is set in beforePlay() and pauseResume(), and cleared in pause() and reset().
     */
    private boolean isMediaPlaying = false;
    /**
     * When false, the next play() call is dropped and sets it back to true. OnPlayRunnable's
     * fallback sets it false right after its own nested play() call.
     */
    private boolean isFirstPlay = true;
    /**
     * Set once a play has been retried; a further error of that play is reported, not retried.
     */
    private boolean isRetried = false;
    /**
     * Listeners keyed by string; adding with an existing key replaces that listener. The map is
     * iterated on the main looper in doRingStateListener().
     */
    private Map<String, OnPlayRingStateListener> onPlayRingStateListeners = new HashMap<>();
    /**
     * Bound by play() and kept when a later play passes null. When a new bar is bound, the old one
     * is zeroed first.
     */
    private ProgressBar progressBarTiming;
    private ImageView imgIconStatus;
    private Ringtone ringPlaying;
    /**
     * Progress updater, created once by primarySeekBarProgressUpdater() and reused; reset()
     * removes its pending posts.
     */
    private Runnable runnable;
    /**
     * Source set by beforePlay(): either a local file path or the ringtone's online URL.
     */
    private String path;
    private Handler playHandler;
    private HandlerThread handlerThread;

    public enum Status {
        PLAY,
        PAUSE,
        NORMAL,
        ERROR
    }

    public interface OnPlayRingStateListener {
        public void onBeforePlay(Ringtone ringtone);

        public void onPlay(Ringtone ringtone);

        public void onPause(Ringtone ringtone);

        public void onStop(Ringtone ringtone);

        public void onError(Ringtone ringtone);
    }

    /**
     * Tells listeners onStop, then reset() clears the session, the pending runnables and the
     * views.
     */
    private MediaPlayer.OnCompletionListener playerDoneListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            doRingStateListener(Status.NORMAL);

            reset();
        }
    };
    private MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * The thread is started here so that getPlayHandler() can build a Handler on its looper.
     */
    private ThePlayer() {
        mediaPlayer.setOnCompletionListener(playerDoneListener);
        handlerThread = new HandlerThread("ThePlayerThread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
    }

    /**
     * Synchronized, so concurrent first callers share one instance.
     */
    public synchronized static ThePlayer getInstance() {
        if (instance == null) {
            instance = new ThePlayer();
        }
        return instance;
    }

    /**
     * The flag is set before the task runs, so a later error on this play is reported by the error
     * listener instead of retried again.
     */
    private static void retryPlayAsyncTask() {
        ThePlayer.getInstance().isRetried = true;
        OnRetryAsyncTask onRetryAsyncTask = new OnRetryAsyncTask();
        onRetryAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class OnRetryAsyncTask extends AsyncTask<String, Integer, Boolean> {
        private Exception throwException;
        private String ringPath = "";

        /**
         * Builds the download URL for the current path. If that URL contains the current
         * STORAGE_FAILED value, it flips STORAGE_FAILED between STORAGE_CONF1 and STORAGE_CONF2
         * (equal to CONF1 ignoring case gives CONF2, anything else gives CONF1). It then makes
         * that value the origin and queues a fresh prepare.
         */
        @Override
        protected Boolean doInBackground(String... res) {
            ThePlayer player = ThePlayer.getInstance();
            try {
                if (player.mediaPlayer.isPlaying()) {
                    player.mediaPlayer.stop();
                }
                URLBuilder urlBuilder = URLBuilder.getInstance();
                ringPath = urlBuilder.download().with(player.path).url();
                // Switch storage server
                if (ringPath.contains(URLBuilder.STORAGE_FAILED)) {
                    if (URLBuilder.STORAGE_FAILED.equalsIgnoreCase(URLBuilder.STORAGE_CONF1)) {
                        URLBuilder.STORAGE_FAILED = URLBuilder.STORAGE_CONF2;
                    } else {
                        URLBuilder.STORAGE_FAILED = URLBuilder.STORAGE_CONF1;
                    }
                }
                urlBuilder.setStorageOrigin(URLBuilder.STORAGE_FAILED);

                // The prepare runs on the player thread, like the other MediaPlayer calls, so it
                // cannot interleave with them. Its data source is the switched origin followed by
                // the ringtone URL. Failures inside it are only printed.
                player.getPlayHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            player.mediaPlayer.reset();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            player.mediaPlayer.setDataSource(URLBuilder.STORAGE_FAILED + player.ringPlaying.getUrl());
                            player.mediaPlayer.prepareAsync();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // True means only that the prepare was queued; an exception before this point
                // returns false.
                return true;
            } catch (Exception e) {
                Utils.LOG(e);
                throwException = e;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);

            try {
                if (!isSuccess) {
                    ThePlayer.getInstance().onErrorRingStateListener(ringPath, throwException);
                }
            } catch (Exception e) {
                Utils.LOG(e);
            }
        }
    }

    /**
     * After this, getPlayHandler() returns null because handlerThread is null, and getInstance()
     * creates a new player.
     */
    public synchronized void destroy() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            progressBarTiming = null;
            imgIconStatus = null;
            ringPlaying = null;
            runnable = null;
            if (handlerThread != null) {
                handlerThread.quit();
            }
            handlerThread = null;
            playHandler = null;
            uiHandler = null;
            instance = null;

        } catch (Exception e) {
            Utils.LOG(e);
        }
    }

    /**
     * Creates the Handler on first use, once the thread's looper exists; it returns null after
     * destroy().
     */
    private synchronized Handler getPlayHandler() {
        if (playHandler == null && handlerThread != null) {
            playHandler = new Handler(handlerThread.getLooper());
        }
        return playHandler;
    }

    private synchronized void runOnUIThread(Runnable runnable) {
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        if (uiHandler != null) {
            uiHandler.post(runnable);
        }
    }

    public void addPlayEventListener(final String key, final OnPlayRingStateListener listener) {
        onPlayRingStateListeners.put(key, listener);
    }

    public void removePlayEventListener(final String key) {
        if (onPlayRingStateListeners.containsKey(key)) {
            onPlayRingStateListeners.remove(key);
        }
    }

    /**
     * Reports the session flag, so it stays true while paused.
     */
    public boolean isPlaying() {
        return this.isPlay;
    }

    /**
     * Below Lollipop it asks the MediaPlayer directly. Any exception there, including a null
     * player after destroy(), yields false.
     */
    private boolean isMediaPlaying() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return isMediaPlaying;
            } else {
                return mediaPlayer.isPlaying();
            }
        } catch (Exception e) {
        }

        return false;
    }

    private void setPlay() {
        this.isPlay = true;
    }

    private void setStop() {
        this.isPlay = false;
    }

    /**
     * The flag is cleared before the stop is posted, so checks made before the player thread runs
     * already see playback as stopped. The stop and reset run on the player thread; pending
     * updater, start and prepare tasks are dropped before stop() restores the views.
     */
    public void reset() {
        currentPos = -1;
        // reset() is only posted when something is playing, so resetting an idle player is not
        // queued.
        if (isMediaPlaying()) {
            isMediaPlaying = false;
            getPlayHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    } catch (Exception e) {
                        Utils.LOG(e);
                    }
                }
            });
        }

        if (runnable != null) {
            getPlayHandler().removeCallbacks(runnable);
        }

        if (startRunnable != null) {
            getPlayHandler().removeCallbacks(startRunnable);
            startRunnable = null;
        }
        if (playRunnable != null) {
            getPlayHandler().removeCallbacks(playRunnable);
            playRunnable = null;
        }
        stop();
    }

    /**
     * Acts only during a session, so repeated calls do not hide the bar or reset the icon twice.
     */
    private void stop() {
        if (isPlay) {
            setStop();
            hideProgressBar();
            setImageResource(Status.NORMAL);
        }
    }

    public long getPos() {
        return currentPos;
    }

    public void setCurrentPos(long currentPos) {
        this.currentPos = currentPos;
    }

    /**
     * Ends any current playback, opens a new session, binds the views, resets the retry flag,
     * chooses the source path, and sends onBeforePlay to the listeners (a null status).
     */
    private void beforePlay(final Ringtone ringPlaying, final ProgressBar progressBar, final ImageView imgState) {
        if (isMediaPlaying()) {
            // A playing player is fully reset; otherwise only the session and views are cleared.
            reset();
        } else {
            stop();
        }
        setPlay();
        isMediaPlaying = true;
        if (this.progressBarTiming != null) {
            this.progressBarTiming.setProgress(0);
        }
        if (progressBar != null) {
            this.progressBarTiming = progressBar;
        }
        if (imgState != null) {
            this.imgIconStatus = imgState;
        }

        currentPos = -1;

        try {
            setCurrentPos(Integer.valueOf(ringPlaying.getId()));
        } catch (Exception e) {
            Utils.LOG(e);
        }
        this.ringPlaying = ringPlaying;
        isRetried = false;
        this.path = ringPlaying.getFile();
        // Example: an empty file or an online ringtone plays its URL. A local path like "/x.mp3"
        // stays local only if the file exists; otherwise the file is cleared and the URL is used.
        if (this.path.isEmpty() || ringPlaying.isOnline()) {
            this.path = ringPlaying.online(true).getUrl();
        } else {
            File filePath = new File(this.path);

            if (!filePath.exists()) {
                this.path = ringPlaying.file("").online(true).getUrl();
            }
        }

        doRingStateListener(null);
    }

    /**
     * Synchronized with playMedia() and the singleton getter. The real work happens in
     * OnPlayRunnable on the player thread.
     */
    public synchronized void play(final Ringtone ringPlaying, final BaseActivity activity, final ProgressBar progressBar, final ImageView imgState) {
        if (!isFirstPlay) {
            isFirstPlay = true;
            return;
        }

        beforePlay(ringPlaying, progressBar, imgState);

        if (playRunnable != null) {
            getPlayHandler().removeCallbacks(playRunnable);
        }

        playRunnable = new OnPlayRunnable(activity);
        getPlayHandler().post(playRunnable);
    }

    /**
     * The preference decides whether start() runs as a post on the player thread or directly on
     * the calling thread. doPlaying() is called at once either way, possibly before the posted
     * start has run.
     */
    private synchronized void playMedia() {
        if (RingPreferences.getInstance().isPlayHandler()) {
            if (startRunnable != null) {
                getPlayHandler().removeCallbacks(startRunnable);
            }
            startRunnable = new Runnable() {
                @Override
                public void run() {
                    ThePlayer.getInstance().mediaPlayer.start();
                    showProgressbar();
                }
            };

            getPlayHandler().post(startRunnable);
        } else {
            mediaPlayer.start();
            showProgressbar();
        }
        doPlaying();
    }

    /**
     * Holds the activity weakly so a queued task does not keep it alive; if it is gone, the task
     * does nothing.
     */
    private static class OnPlayRunnable implements Runnable {
        private WeakReference<BaseActivity> weakActivity;

        public OnPlayRunnable(final BaseActivity activity) {
            weakActivity = new WeakReference<>(activity);
        }

        /**
         * Below Lollipop only, an online ringtone with no network is reported as an error.
         * setPlay() comes first so that stop() inside the report restores the views.
         */
        private boolean isErrorInternet(final Activity activity, final ThePlayer player, final Ringtone ringtone) {
            if (ringtone.isOnline() && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (!NetChecker.isOnline(activity, true)) {
                    player.setPlay();
                    player.onErrorRingStateListener("", null);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void run() {
            ThePlayer player = ThePlayer.getInstance();

            // Reads the ringtone at run time, which is the one most recently set by beforePlay().
            final Ringtone ringPlaying = player.ringPlaying;

            final BaseActivity activity = weakActivity.get();

            if (activity == null || ringPlaying == null) {
                return;
            }
            try {
                ThePlayer.getInstance().mediaPlayer.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Timeout for preparing the player
            PlayerCountDownTimer.startCountDown();

            try {
                if (ringPlaying.isOnline()) {
                    // From Android O the legacy music stream is set through AudioAttributes; older
                    // versions use setAudioStreamType.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AudioAttributes attr = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build();
                        player.mediaPlayer.setAudioAttributes(attr);
                    } else {
                        player.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }

                    player.mediaPlayer.setDataSource(URLBuilder.getInstance().download().with(player.path).url());
                } else {
                    player.mediaPlayer.setDataSource(activity, Uri.fromFile(new File(player.path)));
                }

                // Cancels the timeout. Playback only starts if the session is still active, since
                // a reset or stop in between clears isPlay.
                player.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        PlayerCountDownTimer.onCancel();

                        if (player.isPlay) {
                            if (isErrorInternet(activity, player, ringPlaying)) {
                                return;
                            }
                            player.playMedia();
                        }
                    }
                });

                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener. The first error of a play is retried; a later one is
                // reported.
                player.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        PlayerCountDownTimer.onCancel();

                        if (player.isMediaPlaying()) {
                            if (isErrorInternet(activity, player, ringPlaying)) {
                                return true;
                            }
                            if (player.isRetried) {
                                player.onErrorRingStateListener("", null);
                            } else {
                                retryPlayAsyncTask();
                            }
                        }
                        return true;
                    }
                });
                player.mediaPlayer.prepareAsync();

                // On Lollipop and later, the network check runs after prepareAsync. A missing
                // network is reported at once, and the timeout is cancelled so it does not also
                // fire.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ringPlaying.isOnline() && !NetChecker.isOnline(activity, true)) {
                    player.setPlay();
                    PlayerCountDownTimer.onCancel();
                    // As below Lollipop: the listeners hear of the error and the play stops.
                    player.onErrorRingStateListener("", null);
                    NetChecker.isOnline(activity, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                PlayerCountDownTimer.onCancel();
                if (ringPlaying == null) {
                    return;
                }

                // A local file that could not be used is deleted, and the ringtone is switched to
                // online and replayed. An online source goes to the retry task instead.
                if (!ringPlaying.isOnline()) {
                    try {
                        File file = new File(ringPlaying.getFile());
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception ex) {

                    }
                    ringPlaying.setFile("").online(true).getUrl();
                    player.play(ringPlaying, activity, player.progressBarTiming, player.imgIconStatus);
                    // Set after the nested play() so that the next outside play() call is dropped
                    // once.
                    player.isFirstPlay = false;
                } else {
                    try {
                        retryPlayAsyncTask();
                    } catch (Exception exception) {
                        player.onErrorRingStateListener(exception);
                    }
                }
            }
        }
    }

    /**
     * Logs to Crashlytics only when there is an exception, a non-empty path and the isLogPlay
     * preference; calls with "" and null just stop the session and notify listeners.
     */
    private void onErrorRingStateListener(final String ringPath, final Exception exception) {
        stop();
        doRingStateListener(Status.ERROR);
        if (exception != null && !TextUtils.isEmpty(ringPath)) {
            if (RingPreferences.getInstance().isLogPlay()) {
                Crashlytics.logException(new RingtoneException("Play error: " + ringPath + "\n", exception));
            }
        }
    }

    /**
     * Does nothing outside a session. The session stays marked as playing; the pause runs on the
     * player thread, while listeners and the icon are updated at once.
     */
    public void pause() {
        if (!isPlay) {
            return;
        }
        setPlay();
        getPlayHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isMediaPlaying()) {
                    isMediaPlaying = false;
                    mediaPlayer.pause();
                }
            }
        });
        doRingStateListener(Status.PAUSE);
        setImageResource(Status.PAUSE);
    }

    /**
     * Unlike the other overload, this one calls onError on the current thread rather than through
     * the main looper.
     */
    private void onErrorRingStateListener(final Exception exception) {
        stop();
        for (OnPlayRingStateListener listener : onPlayRingStateListeners.values()) {
            listener.onError(ringPlaying);
        }
        if (exception != null) {
            Utils.LOG(exception, "play error");
        }
    }

    /**
     * Captures the ringtone now, so listeners get the one for this event even if another play
     * changes the field before the post runs. A null status means onBeforePlay. An exception from
     * one listener skips the remaining ones for that event.
     */
    private void doRingStateListener(final Status status) {
        final Ringtone ringPlaying = this.ringPlaying;
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (OnPlayRingStateListener listener : onPlayRingStateListeners.values()) {
                        if (status == null) {
                            listener.onBeforePlay(ringPlaying);
                        }
                        if (status == Status.PLAY) {
                            listener.onPlay(ringPlaying);
                        }
                        if (status == Status.PAUSE) {
                            listener.onPause(ringPlaying);
                        }
                        if (status == Status.NORMAL) {
                            listener.onStop(ringPlaying);
                        }
                        if (status == Status.ERROR) {
                            listener.onError(ringPlaying);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * setPlay() comes first so that pause() does not return early and a later stop() still
     * restores the views. If nothing is playing, it resumes on the player thread.
     */
    public void pauseResume() {
        setPlay();
        if (isMediaPlaying()) {
            pause();
        } else {
            isMediaPlaying = false;
            getPlayHandler().post(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.start();
                    isMediaPlaying = true;

                    doPlaying();
                    showProgressbar();
                }
            });
        }
    }

    private void doPlaying() {
        showProgressbar();
        setImageResource(Status.PLAY);
        doRingStateListener(Status.PLAY);
    }

    /**
     * MediaPlayer gives milliseconds; dividing by 100 gives tenths of a second, the same unit as
     * getCurrentTime(). Example: 25,000 ms gives a maximum of 250. Any exception gives 0.
     */
    private int getDuration() {
        try {
            return mediaPlayer.getDuration() / 100;
        } catch (Exception e) {
            return 0;
        }
    }

    public int getCurrentTime() {
        try {
            return mediaPlayer.getCurrentPosition() / 100;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Rebinds the status icon and shows the progress bar if a session is active.
     */
    public void setChangeView(final ImageView imageView) {
        imgIconStatus = imageView;
        if (isPlay) {
            progressBarTiming.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reposts the updater every 600 ms while media is playing; the chain ends once
     * isMediaPlaying() turns false or the thread is gone.
     */
    private void primarySeekBarProgressUpdater() {
        if (isMediaPlaying()) {
            if (runnable == null) {
                runnable = new RunnableRingTone(this);
            }

            setImageResource(Status.PLAY);

            if (handlerThread != null) {
                getPlayHandler().postDelayed(runnable, 600L);
            }
        }
    }

    /**
     * Holds the player weakly. Each run sets the progress and schedules the next run.
     */
    private static class RunnableRingTone implements Runnable {
        private WeakReference<ThePlayer> weakReference;

        public RunnableRingTone(ThePlayer player) {
            weakReference = new WeakReference<>(player);
        }

        @Override
        public void run() {
            ThePlayer player = weakReference.get();

            if (player != null) {
                if (player.progressBarTiming != null) {
                    player.progressBarTiming.setProgress(player.getCurrentTime());
                }
                player.primarySeekBarProgressUpdater();
            }
        }
    }

    /**
     * The bar's maximum is the duration in tenths of a second; progress starts at 1 and the
     * updater chain begins. Exceptions are ignored.
     */
    private void showProgressbar() {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressBarTiming != null) {
                        progressBarTiming.setVisibility(View.VISIBLE);
                        progressBarTiming.setIndeterminate(false);
                        progressBarTiming.setMax(getDuration());
                        progressBarTiming.setProgress(1);
                        primarySeekBarProgressUpdater();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Captures the bar now, so the later post hides this bar even if play() binds another one
     * first.
     */
    private void hideProgressBar() {
        final ProgressBar progressBarUpdate = progressBarTiming;
        if (progressBarUpdate != null) {
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    progressBarUpdate.setProgress(0);
                    progressBarUpdate.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * For the list icon: PAUSE shows the pause icon, PLAY the playing icon, and anything else the
     * normal icon. For other views: PLAY shows the big pause icon and anything else the playing
     * icon. Nothing changes unless both a view and a ringtone are set.
     */
    private void setImageResource(final Status state) {
        if (imgIconStatus != null && ringPlaying != null) {
            int source = R.drawable.icon_normal;

            if (imgIconStatus.getId() == R.id.icon_list_ringtone_status) {
                if (Status.PAUSE.equals(state)) {
                    source = R.drawable.icon_pause;
                } else if (Status.PLAY.equals(state)) {
                    source = R.drawable.icon_playing;
                }
            } else {
                source = R.drawable.icon_playing;
                if (Status.PLAY.equals(state)) {
                    source = R.drawable.icon_big_pause;
                }
            }

            final int sourceUpdate = source;
            final ImageView imgIconStatusUpdate = imgIconStatus;
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    imgIconStatusUpdate.setImageResource(sourceUpdate);
                }
            });
        }
    }

    /**
     * A ten-second prepare timeout ticking each second. The static field holds the timer started
     * most recently, and onCancel() cancels that one.
     */
    private static class PlayerCountDownTimer extends CountDownTimer {
        private static PlayerCountDownTimer countDownTimer;

        public PlayerCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public static void startCountDown() {
            countDownTimer = new PlayerCountDownTimer(10000, 1000);
            countDownTimer.start();
        }

        public static void onCancel() {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Utils.LOG("PlayerCountDownTimer.onTick() " + millisUntilFinished + " " + Thread.currentThread().getName());
        }

        @Override
        public void onFinish() {
            ThePlayer player = ThePlayer.getInstance();
            try {
                player.onErrorRingStateListener("", null);
                if (player.ringPlaying != null) {
                    // The retry runs only while a ringtone is still set; after destroy() the field
                    // is null. The play is marked again, so the retried prepare starts playback.
                    player.setPlay();
                    retryPlayAsyncTask();
                }
            } catch (Exception exception) {
                player.doRingStateListener(Status.NORMAL);
                Utils.LOG(exception, "PlayerCountDownTimer.onFinish()");
            }
        }
    }
}
