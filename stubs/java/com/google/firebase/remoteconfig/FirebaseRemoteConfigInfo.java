package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config: how the last fetch ended.
 */
public class FirebaseRemoteConfigInfo {
    private final int lastFetchStatus;

    FirebaseRemoteConfigInfo(int lastFetchStatus) {
        this.lastFetchStatus = lastFetchStatus;
    }

    public int getLastFetchStatus() {
        return lastFetchStatus;
    }
}
