/*
 * Bootstraps the app process: onCreate sets up the device id, preferences and analytics, then
 * starts a background task that fetches a JSON configuration, stores it in RingPreferences and
 * downloads the default online ringtone list for the user's country. Configuration is tried from
 * two server URLs, then Firebase Remote Config, then values already held in preferences, so a
 * CommonInfo is returned on every path. Results are shared through statics such as
 * Utils.commonInfo, URLBuilder and the task's isDelay flag. When the task ends, the home list is
 * refreshed by broadcast, either at once or after a ten-minute timer.
 */
package com.brinerex.sms_free;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.brinerex.sms_free.defaultdata.DefaultRingtoneLoader;
import com.brinerex.sms_free.model.CommonInfo;
import com.brinerex.sms_free.model.DefaultRingtone;
import com.brinerex.sms_free.model.JsonSetting;
import com.brinerex.sms_free.model.Ringtone;
import com.brinerex.sms_free.model.Settings;
import com.brinerex.sms_free.request.DownService;
import com.brinerex.sms_free.request.HttpRequest;
import com.brinerex.sms_free.request.URLBuilder;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainApplication extends MultiDexApplication {
    public static String VERSION = "_2.4.4";
    public static final String NOTIFICATION_CHANNEL_ID = "d3smsringtone_notify_channel";
    /**
     * Assigned in onCreate, so getInstance returns null before the application object is created.
     */
    private static MainApplication _instance;
    private static Tracker globalTracker;
    private static GoogleAnalytics sAnalytics;
    /**
     * Overwritten in onCreate with the device's secure id plus an "_sdk" suffix; the initial value
     * only holds until then.
     */
    public static String ANDROID_ID = "08A3885D9463AE365B56C859AF40041A";
    /**
     * Set through setActiveActivity. When true, the background work also refreshes DownService
     * data and home-list broadcasts are sent.
     */
    private boolean isActiveActivity = false;
    /**
     * Entries are language_country pairs. getCountryByLang takes the first entry whose text starts
     * with the device language.
     */
    private static final List<String> langCountryCode = Arrays.asList("ar_SA,az_AZ,bg_BG,cs_CZ,da_DK,de_DE,el_GR,es_ES,fa_IR,fi_FI,fr_FR,hr_HR,hu_HU,in_ID,it_IT,iw_IL," +
            "ja_JP,ko_KR,lt_LT,lv_LV,mr_IN,ms_MY,nl_NL,pl_PL,pt_BR,ro_RO,ru_RU,sk_SK,sr_RS,sv_SE,th_TH,tr_TR,uk_UA,vi_VN,zh_TW,cn_TW,hk_TW".split(","));
    private LoadAppConfigTask loadAppConfigTask;

    public static MainApplication getInstance() {
        return _instance;
    }

    /**
     * Same as the three-argument form with the language fallback switched on.
     */
    private static String getCountryCode(String countryCodeURL, String currentCode) {
        return getCountryCode(countryCodeURL, currentCode, true);
    }

    /**
     * Only an "OT" code (any case) with a non-empty URL triggers a lookup; any other code is
     * returned unchanged. The reply is trimmed and upper-cased. A two-letter reply, such as " vn"
     * becoming "VN", is stored as setting_country. Otherwise, including a null reply, the device
     * language decides when byLang is true. On an exception the code held at that moment is
     * returned.
     */
    private static String getCountryCode(String countryCodeURL, String currentCode, boolean byLang) {
        String code = currentCode;
        if ("OT".equalsIgnoreCase(currentCode) && !countryCodeURL.isEmpty()) {
            try {
                String infoCountry = HttpRequest.sendGetServer(countryCodeURL.concat("?lang=")
                        .concat(Locale.getDefault().getLanguage()));
                if (infoCountry != null) {
                    code = infoCountry.trim().toUpperCase();
                }
                if (infoCountry != null && code.length() == 2) {
                    RingPreferences.getInstance().putValue("setting_country", code);
                } else if (byLang) {
                    code = getCountryByLang();
                }
            } catch (Exception e) {
                Utils.LOG(e, "getCountryCode()");
            }
        }
        return code;
    }

    /**
     * Example: language "de" matches "de_DE"; removing "de_" leaves "DE", which is stored and
     * returned. A language with no entry returns "OT" and stores nothing.
     */
    public static String getCountryByLang() {
        String language = Locale.getDefault().getLanguage().toLowerCase();
        for (String code : langCountryCode) {
            if (code.startsWith(language)) {
                code = code.replace(language+"_", "");
                RingPreferences.getInstance().setCountry(code);
                return code;
            }
        }
        return "OT";
    }

    /**
     * Returns "" for a null, blank or failed response and never null, because loadConfiguration
     * calls isEmpty on the result directly.
     */
    private static String getInfoConfiguration(String urlServerInfo2) {
        String info = "";
        try {
            info = HttpRequest.sendGetUseCache(urlServerInfo2);
            if (info == null || info.trim().isEmpty()) {
                info = "";
            }
        } catch (Exception e) {
            Utils.LOG(e, "MainApplication");
        }
        return info;
    }

    private static CommonInfo loadConfiguration(InputStream inputStream) {
        if (inputStream != null) {
            BufferedReader buffer = new BufferedReader(new InputStreamReader(inputStream));
            try {
                buffer.readLine();
            } catch (IOException e) {
                Utils.LOG(e, "Exception");
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Utils.LOG(e, "Exception");
                }
            }
        }
        // Sources are tried in order: urlServerInfo2, unless its body is empty or contains
        // "firebase"; then urlServerInfo; then the Firebase "configs" key. Any exception falls
        // back to a CommonInfo built from stored preferences.
        CommonInfo commonInfo;
        RingPreferences _preferences = RingPreferences.getInstance();
        try {
            String jsonConfig = MainApplication.getInfoConfiguration(URLBuilder.urlServerInfo2);
            if (!jsonConfig.isEmpty() && !jsonConfig.contains("firebase")) {
                commonInfo = saveConfiguration(jsonConfig);
            } else {
                jsonConfig = MainApplication.getInfoConfiguration(URLBuilder.urlServerInfo);
                if (!jsonConfig.isEmpty()) {
                    commonInfo = saveConfiguration(jsonConfig);
                } else {
                    FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                    String configInfo = firebaseRemoteConfig
                            .getString(Utils.getFirebaseRemoteKey(MainApplication
                                    .getInstance().getApplicationContext(), "configs"));
                    // A value with HTML-escaped quotes is unescaped and parsed only while the
                    // stored server is inactive. Otherwise the stored preferences are used
                    // instead.
                    if (configInfo.contains("&quot;")) {
                        if (!_preferences.isActiveServer())
                            commonInfo = saveConfiguration(configInfo.replace("&quot;", "\""));
                        else
                            commonInfo = CommonInfo.newCommonInfo(_preferences);
                    } else {
                        if (!configInfo.isEmpty())
                            commonInfo = saveConfiguration(configInfo);
                        else {
                            commonInfo = CommonInfo.newCommonInfo(_preferences);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utils.LOG(e, "AbsApplication");
            commonInfo = CommonInfo.newCommonInfo(_preferences);
        }
        return commonInfo;
    }

    /**
     * Parses the JSON and writes it to preferences; there is no stream to drain.
     */
    public static CommonInfo saveConfiguration(String configuration) {
        return saveConfiguration(configuration, null);
    }

    private static CommonInfo saveConfiguration(String configuration, InputStream inputStream) {
        if (inputStream != null) {
            BufferedReader buffer = new BufferedReader(new InputStreamReader(inputStream));
            try {
                buffer.readLine();
            } catch (IOException e) {
                Utils.LOG(e, "Exception");
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Utils.LOG(e, "Exception");
                }
            }
        }
        try {
            // Gson turns the JSON into a JsonSetting. Any parse or access failure drops to the
            // catch, which returns preference-based defaults, so callers never see an exception.
            Type type = JsonSetting.getType();
            Gson gson = new Gson();
            JsonSetting jsonConfig = gson.fromJson(configuration, type);
            CommonInfo commonInfo = jsonConfig.getCommonInfo();

            // The putValue calls chain on the same preferences object. clearKeepValues runs last,
            // after every key is written.
            RingPreferences.getInstance()
                    .putValue("setting_domain", commonInfo.getServer())
                    .putValue("setting_storage", commonInfo.getStorage())
                    .putValue("setting_domain_ntf", commonInfo.getServerNtf())
                    .putValue("await_send", commonInfo.getAwaitSend())
                    .putValue("max_listen", commonInfo.getMaxListen())
                    .putValue("STYLE_ADS_KEY", commonInfo.getTypeAds())
                    .putValue("supportNative", commonInfo.isSupportNative())
                    .putValue("supportInter", commonInfo.isSupportInter())
                    .putValue("waitingShowNextInter", commonInfo.getWaitingShowInter())
                    .putValue("supportIronsrc", commonInfo.isSupportIronsrc())
                    .putValue("log_play", commonInfo.isLogPlay())
                    .putValue("supportOpenWeb", commonInfo.getSupportOpenWeb())
                    .putValue("coordinator", commonInfo.isCoordinator())
                    .clearKeepValues();

            // URLBuilder's static storage pattern and failure URL change only when the config
            // supplies non-empty values; otherwise earlier values stay in place.
            if (!TextUtils.isEmpty(commonInfo.getOriginStoragePattern())) {
                URLBuilder.originStoragePattern = commonInfo.getOriginStoragePattern();
            }
            if (!TextUtils.isEmpty(commonInfo.getUrlStorageFailed())) {
                URLBuilder.STORAGE_FAILED = commonInfo.getUrlStorageFailed();
            }
            return commonInfo;
        } catch (Exception e) {
            Utils.LOG(e, "AbsApplication");
            return CommonInfo.newCommonInfo(RingPreferences.getInstance());
        }
    }

    /**
     * Runs on the background thread after the configuration is loaded. It resolves the country,
     * sets the delay and ad flags, publishes commonInfo globally and rebuilds URLBuilder. It
     * returns true only when a new default ringtone list was saved.
     */
    public static boolean processAfterSaveConfig(MainApplication mApp, CommonInfo commonInfo) {
        RingPreferences _preferences = RingPreferences.getInstance();
        String countryCode = getCountryCode(commonInfo.getCountryCodeURL(),
                _preferences.getCountry());
        String delayCountries = commonInfo.getDelayCountries();
        // The match is a case-insensitive substring test. For example, delay countries "VN,TH"
        // contain "vn". Nothing in this class sets isDelay back to false.
        if (!delayCountries.isEmpty() && delayCountries.toLowerCase().contains(
                countryCode.toLowerCase())) {
            LoadAppConfigTask.isDelay = true;
        }
        if (!LoadAppConfigTask.isDelay) {
            // Full data is requested only on the switch from inactive (stored) to active (new
            // config), and only when the country is not delayed.
            if (!_preferences.isActiveServer() && commonInfo.isActiveServer()) {
                _preferences.putValue("getfulldata", Boolean.TRUE);
            }
        }
        // The same substring test forces the ad style to only_admob for listed countries. This
        // overrides the value saveConfiguration stored.
        if (commonInfo.getIfbCountries().toLowerCase().contains(countryCode.toLowerCase())) {
            _preferences.putValue("STYLE_ADS_KEY", "only_admob");
        }
        _preferences.clearKeepValues();
        // The server is read back from preferences after clearKeepValues, so URLBuilder gets the
        // value preferences now hold.
        commonInfo.setServer(_preferences.getServer());
        Utils.commonInfo = commonInfo;
        URLBuilder.newInstance(commonInfo, Locale.getDefault().getLanguage(), countryCode);
        // Load the default online ringtones from the server
        Long lastUpdate = _preferences.getLong("setting_last_update", 1457836462781L);
        String pageId = _preferences.getString("defaultPageId", "0");
        Set<String> ringtones = _preferences
                .getStringSet("DEFAULT_ONLINE_CACHE_DATA");
        // An absent or empty cache forces a download. An existing cache is refreshed only while an
        // activity is active.
        boolean isReloadData = ringtones == null || ringtones.isEmpty();
        // With cached data and no active activity, the thread waits one second, giving
        // setActiveActivity time to flip the flag before the check below.
        if (!isReloadData && !mApp.isActiveActivity) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (isReloadData || mApp.isActiveActivity) {
            // A lastUpdate of 0 always refetches; otherwise only a value newer than the stored one
            // does.
            if (commonInfo.getLastUpdate() > lastUpdate || commonInfo.getLastUpdate() == 0) {
                try {
                    String infoServerApi = "";
                    // The first source is the config's default-info URL with country, page and
                    // config=true. The fallbacks below are used only when that gives nothing and
                    // the cache is empty.
                    if (!Utils.isEmpty(commonInfo.getUrlDefaultInfo())) {
                        infoServerApi = HttpRequest.sendGetUseCache(commonInfo.getUrlDefaultInfo()
                                .concat("?country=").concat(countryCode).concat("&page=")
                                .concat(pageId).concat("&config=true"));
                    }
                    if (Utils.isEmpty(infoServerApi) && isReloadData) {
                        if (commonInfo.isSupportS3Default()) {
                            infoServerApi = HttpRequest.sendGetUseCache(URLBuilder.urlDefaultInfo);
                        } else {
                            FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                            // The Firebase value is used only after a successful fetch. A miss is
                            // recorded as an analytics event before falling back to the S3 default
                            // URL.
                            if (firebaseRemoteConfig.getInfo().getLastFetchStatus()
                                    == FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS) {
                                infoServerApi = firebaseRemoteConfig.getString(Utils
                                        .getFirebaseRemoteKey(mApp.getApplicationContext(), "default_data"));
                            }
                            if (Utils.isEmpty(infoServerApi)) {
                                mApp.recordEvent("FirebaseRemoteFailed", "default_data", "1");
                                infoServerApi = HttpRequest.sendGetUseCache(URLBuilder.urlDefaultInfo);
                            }
                        }
                    }
                    if (!Utils.isEmpty(infoServerApi)) {
                        Type type = JsonSetting.getType();
                        Gson gson = new Gson();
                        JsonSetting jsonSetting = gson.fromJson(infoServerApi, type);
                        List<Settings> settingsList = jsonSetting.getServerInfo();
                        // Both start as an empty Settings for the country. If neither the country
                        // nor "ot" appears, the ringtone list comes from that empty placeholder.
                        Settings settingByCountryCode = new Settings(countryCode);
                        Settings settingOT = settingByCountryCode;
                        boolean isThere = false;
                        // A later match replaces an earlier one. pageId is the country's page when
                        // the country has an entry, else the last "ot" entry's.
                        for (Settings setting : settingsList) {
                            if (setting.getCountry().equalsIgnoreCase(countryCode)) {
                                pageId = setting.getPageId();
                                settingByCountryCode = setting;
                                isThere = true;
                            }
                            if (setting.getCountry().equalsIgnoreCase("ot")) {
                                if (!isThere) pageId = setting.getPageId();
                                settingOT = setting;
                            }
                        }
                        // The country's entry wins. If its ringtone list is empty, the "ot" list
                        // is used, while pageId keeps the chosen entry's page.
                        Settings settingDefault = isThere ? settingByCountryCode : settingOT;

                        List<DefaultRingtone> list = settingDefault.getRingtones();
                        if (list.isEmpty()) {
                            list = settingOT.getRingtones();
                        }
                        Set<String> dataSaves = new HashSet<>();
                        // Indexes start at 1000 and rise by one per ringtone: the first gets 1000,
                        // the third 1002. The set is a HashSet with no order, so the index carries
                        // the list order.
                        Integer startIndex = 1000;
                        for (DefaultRingtone defaultRingtone : list) {
                            dataSaves.add(Ringtone.newRingtone(defaultRingtone.getId(), defaultRingtone.getName(), defaultRingtone.getPath()).setIndex(startIndex).toString());
                            startIndex++;
                        }
                        // The list, page and timestamp are saved together. The next run compares
                        // against this lastUpdate and starts from this page.
                        _preferences.putStringSet("DEFAULT_ONLINE_CACHE_DATA", dataSaves)
                                .putValue("defaultPageId", pageId)
                                .putValue("setting_last_update", commonInfo.getLastUpdate());
                        return true;
                    }
                } catch (Exception e) {
                    Utils.LOG(e, "MainApplication", "Get info error ");
                }
            }
        }
        return false;
    }

    /**
     * Makes blocking network calls, so it is run from LoadAppConfigTask on a background thread.
     */
    public static boolean initializationApplication(MainApplication mApp) {
        CommonInfo commonInfo = loadConfiguration(null);
        return processAfterSaveConfig(mApp, commonInfo);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
        // The result looks like "<secure id>_sdk26" on API 26.
        ANDROID_ID = android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID) + "_sdk" + Build.VERSION.SDK_INT;
        Utils.initPrivateKey(null);
        // Preferences must exist before the background task starts, since every step of the task
        // reads RingPreferences.getInstance().
        RingPreferences.newInstance(getApplicationContext());
        try {
            sAnalytics = GoogleAnalytics.getInstance(this);
        } catch (Exception e) {
            sAnalytics = null;
        }
        // The notification channel is created on Android O and later, and only while no
        // FirstOpenTime has been stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && RingPreferences.getInstance().getLong("FirstOpenTime", 0L) <= 0)
            Utils.createNotificationChannel(getApplicationContext());
        loadAppConfigTask = new LoadAppConfigTask(this);
        // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead of
        // queueing on the serial executor. The ANDROID_ID argument is not read by doInBackground.
        loadAppConfigTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ANDROID_ID);
        DefaultRingtoneLoader.initializationDataManager(getApplicationContext());
    }

    public void updateUIListHome() {
        // The cached list is cleared even with no active activity, so it is rebuilt on next use.
        // The broadcast and DownService refresh happen only when an activity is active.
        Utils.defaultOnlineRingtones = null;
        if (isActiveActivity) {
            Intent msg = new Intent("UpdateListView");
            msg.putExtra("keyNotGetBroadCast", "HOMELIST");
            getApplicationContext().sendBroadcast(msg);
            //Update cache
            new Thread() {
                @Override
                public void run() {
                    DownService.clearCache();
                    DownService.topnewRingtone();
                    DownService.topdownRingtone();
                }
            }.start();
        }
    }

    public void setActiveActivity(boolean activity) {
        isActiveActivity = activity;
    }

    /**
     * Loads configuration off the main thread. It holds the application weakly, so a cleared
     * reference makes both phases return early.
     */
    private static class LoadAppConfigTask extends AsyncTask<String, Integer, Boolean> {
        private WeakReference<MainApplication> weakReference;
        /**
         * Static and set by processAfterSaveConfig. onPostExecute reads it to decide between an
         * immediate UI refresh and the delayed one.
         */
        public static boolean isDelay = false;

        public LoadAppConfigTask(MainApplication mainApplication) {
            this.weakReference = new WeakReference<>(mainApplication);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            MainApplication mainApplication = weakReference.get();
            if (mainApplication == null) {
                return false;
            }
            // When no new default list was saved, an active activity still gets fresh top-new and
            // top-download data.
            if (initializationApplication(mainApplication))
                return true;
            else if (mainApplication.isActiveActivity) {
                DownService.topnewRingtone();
                DownService.topdownRingtone();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            MainApplication mainApplication = weakReference.get();
            if (mainApplication == null) {
                return;
            }
            try {
                RingPreferences _preferences = RingPreferences.getInstance();
                _preferences.clearKeepValues();
                // Delayed countries and active servers refresh the UI at once, but only when new
                // defaults were saved. Everyone else gets a timer of 600000 ms (ten minutes) with
                // 300000 ms ticks that do nothing.
                if (isDelay || _preferences.isActiveServer()) {
                    if (aBoolean)
                        mainApplication.updateUIListHome();
                } else {
                    new CountDownTimer(600000, 300000) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            // On finish, full data is requested, URLBuilder gets the stored server
                            // and the home list is refreshed.
                            _preferences.putValue("getfulldata", Boolean.TRUE);
                            URLBuilder.getInstance().setServer(_preferences.getServer());
                            mainApplication.updateUIListHome();
                        }
                    }.start();
                }
            } catch (Exception e) {
                Utils.LOG(e, "error on Mainapplication");
            }
            // Runs after either branch and also after an exception in them.
            if (mainApplication.isActiveActivity) {
                Utils.processBestStorage();
            }
        }
    }

    public void sendBroadcastCloseDetail() {
        Intent msg = new Intent("CloseDetailActivity");
        msg.putExtra("SendFrom", "MainApplication");
        getApplicationContext().sendBroadcast(msg);
    }

    /**
     * Synchronized so only one tracker is created. If analytics failed to start, sAnalytics is
     * null, the exception is caught and null is returned.
     */
    public synchronized Tracker getDefaultTracker() {
        try {
            if (globalTracker == null) {
                globalTracker = sAnalytics.newTracker(R.xml.global_tracker);
            }
        } catch (Exception e) {
            return null;
        }
        return globalTracker;
    }

    public synchronized void recordEvent(String key, String action, String value) {
        recordEvent(null, key, action, value);
    }

    /**
     * A non-numeric value falls back to 1: "5" gives 5, "abc" gives 1. The category is "Action"
     * plus VERSION. A screen name, if given, is cleared after the send so it does not stick to
     * later hits.
     */
    public synchronized void recordEvent(String screenName, String key, String action, String value) {
        long dValue = 1;
        try {
            dValue = Long.valueOf(value);
        } catch (Exception ignored) {
        }
        try {
            Tracker t = getDefaultTracker();
            if (t != null) {
                if (screenName != null)
                    t.setScreenName(screenName);
                t.send(new HitBuilders.EventBuilder().setCategory("Action".concat(VERSION))
                        .setAction(key).setLabel(action).setValue(dValue).build());
                if (screenName != null)
                    t.setScreenName(null);
            }
        } catch (Exception e) {
            Utils.LOG(e, "recordEvent");
        }
    }

    /**
     * Appends VERSION to the screen name. A null action throws inside the try and is only logged.
     */
    public synchronized void recordScreen(String action) {
        try {
            Tracker t = getDefaultTracker();
            if (t != null) {
                // Set screen name.
                t.setScreenName(action.concat(VERSION));
                // Send a screen view.
                t.send(new HitBuilders.ScreenViewBuilder().build());
                // Clear the screen name field when we're done.
                t.setScreenName(null);
            }
        } catch (Exception e) {
            Utils.LOG(e, "recordScreen");
        }
    }
}
