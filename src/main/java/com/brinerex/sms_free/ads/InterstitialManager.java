/*
 * Decides whether to show a full-screen ad, picks between IronSource and AdMob in the order the
 * class comment gives, and keeps an AdMob ad preloaded. Call initInterstitialAd before
 * showInterstitialAd so the AdMob ad and the IronSource listener exist. Ad callbacks set two
 * shared flags. isInterShowed stops CheckInterAdTimer, which otherwise sends the close-detail
 * broadcast after MAX_WAIT_TIMER. isWaitingToNextInter blocks new shows while the cooldown timer
 * runs. Every refusal, failure or close path ends in sendBroadcastCloseDetail.
 */
package com.brinerex.sms_free.ads;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;

import com.brinerex.sms_free.MainApplication;
import com.brinerex.sms_free.NetChecker;
import com.brinerex.sms_free.R;
import com.brinerex.sms_free.RingPreferences;
import com.brinerex.sms_free.ThePlayer;
import com.brinerex.sms_free.Utils;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

/**
 * Controller for showing Interstitial
 *           if(ironsrc preferred and Inter is available) -> show
 *      else if(admob is enabled) -> show admob, falling back to ironsrc
 *      else if(ironsrc Inter is available) -> show
 * waiting (MAX_WAIT_TIMER) and check did show successful or not!
 * if(not show successful)->send Broadcast CLOSE_DETAIL_SCREEN
 */
public class InterstitialManager {
    public static final String RANDOM = "random";
    public static final String ONLY_ADMOB = "only_admob";
    /**
     * When the ads type preference equals this value (case-insensitive), initInterstitialAd skips
     * loading IronSource.
     */
    public static final String ADMOB_VALIDATE = "admob_validate";
    private static InterstitialManager instance;
    /**
     * Set true when an ad opens: by IronSource's open callback, or by showInterAdmob when AdMob's
     * show() returns normally. Reset to false at the start of each attempt.
     */
    private boolean isInterShowed = false;
    /**
     * True while CountDownToWaitingNextInter runs. Meanwhile showInterstitialAd refuses
     * immediately.
     */
    private boolean isWaitingToNextInter = false;
    private Context context;
    private InterstitialAd admInterstitialAd;
    private Handler mainHandler;
    /**
     * With a 500 ms interval, a 3000 ms wait gives the check timer about six chances to see
     * isInterShowed before it falls back to the close broadcast.
     */
    private long MAX_WAIT_TIMER = 3000;
    private long TIMER_INTERVAL = 500;
    private InterstitialListener interstitialListener = null;

    private InterstitialManager(Context context) {
        this.context = context;
        try {
            // Initialization errors are swallowed, so the manager is still built when the SDK
            // setup fails.
            MobileAds.initialize(context, context.getString(R.string.admob_app_id));
        } catch (Exception e) {
        }
        // Bound to the main looper so that show calls and CountDownTimers created inside posted
        // runnables run on the UI thread.
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Creates a separate manager that is not stored as the singleton.
     */
    public static InterstitialManager newInstance(Context from) {
        return new InterstitialManager(from);
    }

    /**
     * Lazily builds the singleton from the application context. It returns null, without caching
     * anything, while MainApplication has no instance yet.
     */
    public static InterstitialManager getInstance() {
        if (instance == null) {
            synchronized (InterstitialManager.class) {
                if (instance == null) {
                    if (MainApplication.getInstance() == null) {
                        return null;
                    }
                    instance = InterstitialManager.newInstance(MainApplication.getInstance().getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * build adrequest with setting restrict adult
     */
    public static AdRequest buildAdRequest() {
        Bundle extras = new Bundle();
        // Content rating extra for the AdMob network: "MA" when interstitials are supported in
        // preferences, otherwise "G".
        if (RingPreferences.getInstance().isSupportInter()) {
            extras.putString("max_ad_content_rating", "MA");
        } else {
            extras.putString("max_ad_content_rating", "G");
        }
        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }

    /**
     * show interstitial ads depend on the configs status or limited from showing
     *
     * @return true if show successful, not yet or false if can not show
     */
    public synchronized boolean showInterstitialAd() {
        // Refuses during cooldown, when interstitials are disabled, or when offline. It still
        // sends the close broadcast so the waiting screen is not left open.
        if (isWaitingToNextInter || !RingPreferences.getInstance().isSupportInter() || !NetChecker.isOnline(context)) {
            sendBroadcastCloseDetail();
            return false;
        }

        // Returning true only means an attempt was scheduled on the main thread, not that an ad
        // appeared.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    ThePlayer.getInstance().pause();
                    // The timer starts before any show attempt, so a show that never happens still
                    // ends in the close broadcast after MAX_WAIT_TIMER. An earlier ad shown no
                    // longer counts for this attempt.
                    isInterShowed = false;
                    new CheckInterAdTimer(MAX_WAIT_TIMER, TIMER_INTERVAL).start();
                    RingPreferences settings = RingPreferences.getInstance();
                    // IronSource goes first only when it is preferred and already loaded.
                    // Otherwise AdMob is tried when enabled. Otherwise IronSource is tried if
                    // ready. When nothing shows, the check timer sends the close broadcast.
                    if (settings.supportIronsrc() && IronSource.isInterstitialReady()) {
                        IronSource.showInterstitial();
                    } else if (settings.isShowAdmob()) {
                        showInterAdmob();
                    } else {
                        if (IronSource.isInterstitialReady()) {
                            IronSource.showInterstitial();
                        }
                    }

                } catch (Exception e) {
                    Utils.LOG(e, "error: ");
                }
            }
        });
        return true;

    }

    /**
     * init interstitial requests depending on the ads type setting
     */
    public void initInterstitialAd() {
        RingPreferences settings = RingPreferences.getInstance();
        String type = settings.getAdsType();
        // The first call creates the AdMob ad through initInterAdmob, and later calls reload it if
        // it is neither loaded nor loading.
        requestAdmobInterstitialAd();
        // The IronSource listener is created and registered at most once per manager, so repeated
        // init calls do not stack listeners.
        if (interstitialListener == null) {
            interstitialListener = new InterstitialListener() {

                @Override
                public void onInterstitialAdShowSucceeded() {
                    // Success and failure both send the close broadcast. The open callback below
                    // is what marks the ad as shown and starts the cooldown.
                    sendBroadcastCloseDetail();
                }

                @Override
                public void onInterstitialAdShowFailed(IronSourceError error) {
                    sendBroadcastCloseDetail();
                }

                @Override
                public void onInterstitialAdReady() {
                }

                @Override
                public void onInterstitialAdOpened() {
                    isInterShowed = true;
                    countDownToWaitingNextInter();
                }

                @Override
                public void onInterstitialAdLoadFailed(IronSourceError error) {
                }

                @Override
                public void onInterstitialAdClosed() {
                    // Preloads the next IronSource ad as soon as the current one closes.
                    IronSource.loadInterstitial();
                }

                @Override
                public void onInterstitialAdClicked() {
                }
            };
            IronSource.setInterstitialListener(interstitialListener);
        }
        if (!ADMOB_VALIDATE.equalsIgnoreCase(type) && !IronSource.isInterstitialReady())
            IronSource.loadInterstitial();

    }

    private void initInterAdmob() {
        try {
            // Creating the ad assigns the field before requestAdmobInterstitialAd runs again
            // below. That call therefore takes its load branch and does not come back here.
            this.admInterstitialAd = new InterstitialAd(context);
            this.admInterstitialAd.setAdUnitId(context.getString(R.string.admod_ad_inter_unit_id));
            this.admInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // On close, the detail screen is released and the next AdMob ad is requested
                    // right away.
                    sendBroadcastCloseDetail();
                    requestAdmobInterstitialAd();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    // AdMob's open starts the cooldown but does not set isInterShowed;
                    // showInterAdmob sets that from displayAdmobInter instead.
                    countDownToWaitingNextInter();
                }
            });
            requestAdmobInterstitialAd();
        } catch (Exception e) {
            Utils.LOG(e, "error: ");
        }
    }

    private void requestAdmobInterstitialAd() {
        try {
            if (admInterstitialAd == null) {
                initInterAdmob();
            } else if (!isAdmobLoaded() && !admInterstitialAd.isLoading()) {
                admInterstitialAd.loadAd(buildAdRequest());
            }
        } catch (Exception ignored) {
            // Any failure drops the ad, so the next request rebuilds it from scratch through
            // initInterAdmob.
            admInterstitialAd = null;
        }
    }

    private synchronized void showInterAdmob() {
        // If AdMob has no loaded ad or show() throws, the attempt falls back to IronSource, and to
        // the close broadcast when that is not ready either.
        this.isInterShowed = displayAdmobInter();
        if (!this.isInterShowed) {//show admob inter fail - show IronSource
            if (IronSource.isInterstitialReady()) {
                IronSource.showInterstitial();
            } else {//miss all
                sendBroadcastCloseDetail();
            }
        }

    }

    private boolean displayAdmobInter() {
        if (isAdmobLoaded()) {
            try {
                admInterstitialAd.show();
                return true;
            } catch (Exception ignored) {
                // A show() that throws discards the ad instance, so the next request creates a new
                // one.
                admInterstitialAd = null;
            }
        }
        return false;
    }

    private boolean isAdmobLoaded() {
        return admInterstitialAd != null && admInterstitialAd.isLoaded();
    }

    public void removeInterstitialAd() {
        removeInterstitialAd(false);
    }

    /**
     * With false, this clears the singleton, context and handler, so getInstance builds a fresh
     * manager next time. With true it does nothing.
     */
    protected void removeInterstitialAd(boolean isViewpagerAdapter) {
        if (!isViewpagerAdapter) {
            admInterstitialAd = null;
            mainHandler = null;
            context = null;
            instance = null;
        }
    }

    private void sendBroadcastCloseDetail() {
        try {
            // Errors are swallowed, including the case where MainApplication has no instance.
            MainApplication.getInstance().sendBroadcastCloseDetail();
        } catch (Exception e) {
        }
    }

    /**
     * count down to request next Inter!
     */
    public void countDownToWaitingNextInter() {
        // The preference is in seconds. For example, 30 gives a 30000 ms cooldown with a 3000 ms
        // tick, and the tick does nothing. A value of 0 or less starts no cooldown.
        long waitingTime = RingPreferences.getInstance().getLong("waitingShowNextInter", 0L);
        if (waitingTime > 0)
            new CountDownToWaitingNextInter(1000 * waitingTime, 100 * waitingTime).start();
    }
    private class CheckInterAdTimer extends CountDownTimer {

        public CheckInterAdTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Utils.LOG("CheckInterAdTimer.onTick()");
            // Once an ad is seen as shown, the timer is cancelled before onFinish, so no close
            // broadcast comes from it. The ad's own close callbacks take over.
            if (isInterShowed) cancel();
        }

        @Override
        public void onFinish() {
            sendBroadcastCloseDetail();
        }

    }

    private class CountDownToWaitingNextInter extends CountDownTimer {

        public CountDownToWaitingNextInter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // The flag is set when the timer is constructed, before start(), and cleared only when
            // it finishes.
            InterstitialManager.this.isWaitingToNextInter = true;
        }

        @Override
        public void onFinish() {
            InterstitialManager.this.isWaitingToNextInter = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }
}
