/*
 * Never loads: loadAd reports no fill inside the call, where the real SDK requests an ad from the
 * network.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the AdMob interstitial: it never loads, so it is never shown.
 */
public class InterstitialAd {
    private AdListener adListener;
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        if (adListener != null) {
            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return false;
    }

    public void show() {
        throw new IllegalStateException("No interstitial is loaded for " + adUnitId);
    }
}
