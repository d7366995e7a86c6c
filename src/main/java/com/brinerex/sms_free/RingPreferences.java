/*
 * Wraps one private SharedPreferences file in a lazily created singleton, with typed getters, a
 * generic putValue writer and in-memory caches for flags that are read often. Each cached field
 * starts as null, is filled from prefs on its first read, and keeps that value until
 * clearKeepValues resets it. So writing a key with putValue does not change what a cached getter
 * returns until then. Downloaded ids are kept as one comma-terminated string. ReferenceKey holds
 * the key names.
 */
package com.brinerex.sms_free;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinerex.sms_free.request.URLBuilder;

import java.util.HashSet;
import java.util.Set;

public class RingPreferences {
    private final static String NAME = "smsringtonefree_pref";
    /**
     * Public and not volatile; each newInstance call replaces it.
     */
    public static RingPreferences mInstance;
    private boolean isShowAdmob = false;
    private String adsType = null;
    /**
     * "OT" marks the country as not yet resolved, and getCountry reloads it while it holds this
     * value.
     */
    private String country = "OT";
    /**
     * For each cached Boolean, null means the key has not been read yet.
     */
    private Boolean isSupportInter = null;
    private Boolean isLogPlay = null;
    private Boolean isPlayHandler = null;
    private Boolean isActiveServer = null;
    private Boolean supportIronsrc = null;
    private SharedPreferences prefs;
    private Boolean isKeepScreenOn = null;

    private RingPreferences(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static RingPreferences newInstance(Context context) {
        mInstance = new RingPreferences(context);
        return mInstance;
    }

    /**
     * Double-checked creation from the application context. It returns null while MainApplication
     * has no instance and tries again on the next call.
     */
    public static RingPreferences getInstance() {
        if (mInstance == null)
            synchronized (RingPreferences.class) {
                if (mInstance == null && MainApplication.getInstance() != null)
                    mInstance = RingPreferences.newInstance(MainApplication.getInstance().getApplicationContext());
            }
        return mInstance;
    }

    public SharedPreferences getSharedPreferences() {
        return prefs;
    }

    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultVal) {
        return prefs.getBoolean(key, defaultVal);
    }

    public String getString(String key, String defaultVal) {
        return prefs.getString(key, defaultVal);
    }

    public String getString(String key) {
        return getString(key, "");
    }

    /**
     * The Long default is unboxed, so passing null throws a NullPointerException.
     */
    public long getLong(String key, Long defaultVal) {
        return prefs.getLong(key, defaultVal);
    }

    public int getInteger(String key, int defaultVal) {
        return prefs.getInt(key, defaultVal);
    }

    public Set<String> getStringSet(String key) {
        return getStringSet(key, new HashSet<String>());
    }

    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        // Returns a copy, so callers can change the set without touching the one held by
        // SharedPreferences.
        return new HashSet<>(prefs.getStringSet(key, defaultValue));
    }

    /**
     * The stored server overrides DEFAULT_SERVER only while the active-server flag is on. With the
     * flag on but no server stored, the default is still returned.
     */
    public String getServer() {
        //Controled server
        if (isActiveServer())
            return getString(ReferenceKey.SERVER_KEY, URLBuilder.DEFAULT_SERVER);
        return URLBuilder.DEFAULT_SERVER;
    }

    public boolean isActiveServer() {
        if (isActiveServer == null)
            isActiveServer = getBoolean(ReferenceKey.ACTIVE_SERVER_KEY);
        return isActiveServer;
    }

    public boolean isSupportInter() {
        if (isSupportInter == null)
            isSupportInter = getBoolean(ReferenceKey.SUPPORT_INTER);
        return isSupportInter;
    }


    public boolean supportIronsrc() {
        if (supportIronsrc == null)
            supportIronsrc = getBoolean(ReferenceKey.SUPPORT_IRONSRC);
        return supportIronsrc;
    }

    public boolean isPlayHandler() {
        // Unlike the other cached flags, this one defaults to true when the key is absent.
        if (isPlayHandler == null)
            isPlayHandler = getBoolean(ReferenceKey.PLAY_HANDLER, Boolean.TRUE);
        return isPlayHandler;
    }

    public synchronized boolean isKeepScreenOn() {
        if (isKeepScreenOn == null)
            isKeepScreenOn = getBoolean(ReferenceKey.KEEP_SCREEN_ON);
        return isKeepScreenOn;
    }

    public String getAdsType() {
        if (adsType == null)
            adsType = getString(ReferenceKey.STYLE_ADS_KEY, "random");
        return adsType;
    }

    /**
     * With "random", the field starts false, so the first call returns true, the second false, and
     * so on. Any other type returns true only for "only_admob" or "admob_validate", and stores
     * that result as well.
     */
    public boolean isShowAdmob() {
        // "random" alternates between ad networks on every call
        if (getAdsType().equals("random"))
            return isShowAdmob = !isShowAdmob;

        return isShowAdmob = adsType.equals("only_admob") || adsType.equals("admob_validate");
    }

    public synchronized boolean isLogPlay() {
        if (isLogPlay == null)
            isLogPlay = getBoolean(ReferenceKey.LOG_PLAY);
        return isLogPlay;
    }

    /**
     * isPlayHandler, isKeepScreenOn, country and the isShowAdmob toggle are not reset here.
     */
    public void clearKeepValues() {
        isSupportInter = null;
        isLogPlay = null;
        supportIronsrc = null;
        isActiveServer = null;
        adsType = null;
    }

    /**
     * The value is written as given; null removes the key through putValue.
     */
    public void putBoolean(String key, Boolean defaultVal) {
        putValue(key, defaultVal);
    }

    /**
     * A null value removes the key. A value of any type other than the five handled adds no
     * change, yet commit still runs. commit writes synchronously on the calling thread.
     */
    public RingPreferences putValue(String key, Object value) {
        SharedPreferences.Editor editor = edit();
        if (value == null)
            editor.remove(key);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof String)
            editor.putString(key, String.valueOf(value));
        else if (value instanceof Float)
            editor.putFloat(key, (Float) value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        editor.commit();
        return this;
    }

    public String getCountry() {
        // When nothing is stored, the fallback is MainApplication.getCountryByLang. If the result
        // is still "OT", storage is read again on every call. setCountry changes only the
        // in-memory value.
        if ("OT".equalsIgnoreCase(country))
            country = getString(ReferenceKey.COUNTRY_KEY, MainApplication.getCountryByLang());
        return country;
    }

    public void setCountry(final String country) {
        this.country = country;
    }

    public RingPreferences putStringSet(String key, Set<String> value) {
        edit().putStringSet(key, value).commit();
        return this;
    }

    /**
     * Downloads are stored as one string of comma-terminated ids. After adding "12" and "34" it
     * holds "12,34,". An id matches only as a whole entry, so "2" is not found in "12,".
     */
    public boolean hasDownloaded(int id) {
        return ("," + getDownloaded()).contains("," + id + ",");
    }

    public String getDownloaded() {
        return getString(ReferenceKey.DOWNLOADED);
    }

    /**
     * An empty item leaves storage unchanged and returns the current string. Duplicates are not
     * checked, so adding "12" twice gives "12,12,".
     */
    public String putDownloaded(final String item) {
        final String old = getDownloaded();
        if (!item.isEmpty()) {
            String result = old + item + ",";
            putValue(ReferenceKey.DOWNLOADED, result);
            return result;
        }
        return old;
    }

    /**
     * Replaces the whole string, so the value must keep the comma-terminated form for
     * hasDownloaded to find its ids.
     */
    public void putAllDownloaded(final String value) {
        putValue(ReferenceKey.DOWNLOADED, value);
    }

    public class ReferenceKey {
        public final static String PLAY_HANDLER = "play_handler";
        public final static String LOG_PLAY = "log_play";
        public final static String SUPPORT_INTER = "supportInter";
        public final static String SUPPORT_IRONSRC = "supportIronsrc";
        public final static String DOWNLOADED = "DOWNLOADED";
        public final static String SERVER_KEY = "setting_domain";
        public final static String ACTIVE_SERVER_KEY = "getfulldata";
        public final static String STYLE_ADS_KEY = "STYLE_ADS_KEY";
        public final static String MAX_LISTEN = "max_listen";
        public final static String ORIGIN_STORAGE_INTERVAL = "storageInterval";
        public final static String WAITING_SHOW_INTER = "waitingShowNextInter";
        public final static String COORDINATOR = "coordinator";
        public final static String COUNTRY_KEY = "setting_country";
        public final static String SUPPORT_NATIVE = "supportNative";
        public final static String SUPPORT_OPENWEB = "supportOpenWeb";
        public final static String KEEP_SCREEN_ON = "keep_screen_on";
        public static final String FIRST_OPEN = "FirstOpen";
        public static final String FIRST_OPEN_TIME = "FirstOpenTime";
        public static final String LAST_OPEN_TIME = "LastOpenTime";
        public static final String LAST_SENT_NOTIFY = "LastSentNotify";


        public static final String DEFAULT_RINGTONE_URI = "defaultRingtoneURI";
        public static final String DEFAULT_ALARM_URI = "defaultAlarmURI";
        public static final String DEFAULT_NOTIFICATION_URI = "defaultNotificationURI";
        public static final String AWAIT_SEND = "await_send";


        public static final String DEFAULT_ONLINE_PAGE_ID = "defaultPageId";
        public static final String DEFAULT_ONLINE_CACHE_DATA = "DEFAULT_ONLINE_CACHE_DATA";
        public static final String RINGTONE_CACHE_DATA = "RINGTONE_CACHE_DATA";

        public static final String KEY_SAVE_DONT_SHOW_AGAIN = "dontshowagain";
        public static final String SERVER_NTF = "setting_domain_ntf";

        public final static String STORAGE_KEY = "setting_storage";
        public final static String UPDATE_TIME = "setting_last_update";

    }
}
