/*
 * Holds app-wide settings: the server, notification-server and storage addresses, a coordinator
 * flag, and many read-only values with preset defaults. newCommonInfo builds an instance from
 * RingPreferences through chained setters, each of which returns this. The three address getters
 * treat a null or empty field as unset and return the matching URLBuilder constant instead. Fields
 * without a setter keep their initial values unless something fills them reflectively, for example
 * Gson, for which JsonSetting supplies a type token.
 */
package com.brinerex.sms_free.model;

import com.brinerex.sms_free.RingPreferences;
import com.brinerex.sms_free.request.URLBuilder;

public class CommonInfo {
    /**
     * Reads setting_storage and setting_domain_ntf with URLBuilder defaults, and coordinator with
     * a default of true; the server comes from pref.getServer(). A stored empty setting_storage is
     * kept as is, and getStorage then substitutes DEFAULT_STORAGE.
     */
    public static CommonInfo newCommonInfo(RingPreferences pref) {

        return new CommonInfo()
                .setServer(pref.getServer())
                .setStorage(pref.getString("setting_storage", URLBuilder.DEFAULT_STORAGE))
                .setServerNtf(pref.getString("setting_domain_ntf", URLBuilder.DEFAULT_SERVER_NTF))
                .setCoordinator(pref.getBoolean("coordinator", true));
    }

    private String typeAds = "random";
    private int awaitSend = 60;
    private int maxListen = 5;

    /**
     * Stored as a primitive long, so it can never be null; the getter boxes it into a Long.
     */
    private long waitingShowInter = 0L;

    //last update in ms
    private Long lastUpdate = 1457836462781L;

    private String serverNtf = "";
    private String server = "";
    private String storage = "";
    private boolean supportInter = false;
    private boolean supportIronsrc = false;
    private boolean supportNative = false;
    private boolean activeServer = false;//true server is ok
    private boolean isCoordinator = true;

    private boolean supportS3Default = false;

    private boolean isLogPlay = false;//true:print logplay

    private String ifbCountries = "";
    private String supportOpenWeb = "";
    private String urlDefaultInfo = "";
    private String countryCodeURL = "";
    private String urlStorageFailed = "";//url about storage failed
    private String delayCountries = "";
    private String originStoragePattern ="";
    private String checkServer = "";
    private String checkStorage = "";

    public String getTypeAds() {
        return typeAds;
    }

    public Long getWaitingShowInter() {
        return waitingShowInter;
    }

    public int getAwaitSend() {
        return awaitSend;
    }

    public Long getLastUpdate() {
        return lastUpdate;
    }

    public String getServerNtf() {
        // Null and empty are both treated as unset, so a blank stored value still routes to
        // DEFAULT_SERVER_NTF.
        if (serverNtf == null || serverNtf.isEmpty()) return URLBuilder.DEFAULT_SERVER_NTF;
        return serverNtf;
    }

    /**
     * Stores the value unchanged, null included, and leaves the fallback to the getter; it returns
     * this so newCommonInfo can chain.
     */
    public CommonInfo setServerNtf(String serverNtf) {
        this.serverNtf = serverNtf;
        return this;
    }

    public String getServer() {
        // Uses the same null-or-empty fallback as getServerNtf, here to URLBuilder.DEFAULT_SERVER.
        if (server == null || server.isEmpty()) return URLBuilder.DEFAULT_SERVER;
        return server;
    }

    public CommonInfo setServer(String server) {
        this.server = server;
        return this;
    }

    public String getStorage() {
        // newCommonInfo also passes DEFAULT_STORAGE as the preference default, so this constant
        // applies both when the key is missing and when it is blank.
        if (storage == null || storage.isEmpty()) return URLBuilder.DEFAULT_STORAGE;
        return storage;
    }

    public CommonInfo setStorage(String storage) {
        this.storage = storage;
        return this;
    }

    public boolean isSupportS3Default() {
        return supportS3Default;
    }

    public boolean isActiveServer() {
        return activeServer;
    }

    public boolean isSupportInter() {
        return supportInter;
    }

    public boolean isSupportIronsrc() {
        return supportIronsrc;
    }

    public boolean isLogPlay() {
        return isLogPlay;
    }

    public boolean isSupportNative() {
        return supportNative;
    }

    /**
     * These plain getters return the raw field with no fallback, so an instance that was never
     * filled yields the empty string.
     */
    public String getSupportOpenWeb() {
        return supportOpenWeb;
    }

    public boolean isCoordinator() {
        return isCoordinator;
    }

    public CommonInfo setCoordinator(boolean coordinator) {
        isCoordinator = coordinator;
        return this;
    }

    public int getMaxListen() {
        return maxListen;
    }

    public String getCountryCodeURL() {
        return countryCodeURL;
    }

    public String getUrlDefaultInfo() {
        return urlDefaultInfo;
    }

    public String getIfbCountries() {
        return ifbCountries;
    }

    public String getUrlStorageFailed() {
        return urlStorageFailed;
    }

    public String getDelayCountries() {
        return delayCountries;
    }

    public String getOriginStoragePattern() {
        return originStoragePattern;
    }

    public String getCheckServer() {
        return checkServer;
    }

    public String getCheckStorage() {
        return checkStorage;
    }
}
