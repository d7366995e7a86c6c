package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK: the callbacks an ad reports through.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
