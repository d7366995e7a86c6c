/*
 * Adds an AdMob banner to BaseActivity screens. onResume calls onAds, which looks up the ad
 * layouts once. When offline, onAds hides the container; when online, it keeps the container
 * invisible while an ad loads and reveals it in onAdLoaded. offAds, run from onDestroy, destroys
 * the AdView and clears the listener flag. Layouts must contain R.id.layout_ad, since onAds uses
 * it without a null check.
 */
package com.brinerex.sms_free;

import android.view.View;

import com.brinerex.sms_free.ads.InterstitialManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

public abstract class BaseAdsActivity
        extends BaseActivity {

    protected AdView mAdView = null;
    protected View mLayoutAdmob = null;
    protected View mLayoutAd = null;
    /**
     * Set once the AdListener is attached, so repeated onResume calls reload the ad without adding
     * another listener; offAds resets it.
     */
    protected boolean isAddAdmob = false;


    protected void initAds() {
        mLayoutAd = findViewById(R.id.layout_ad);
        mLayoutAdmob = findViewById(R.id.layout_gms_ads);
    }

    /**
     * Init ad admob
     */
    synchronized private void initAdViewAdmob() {
        // Create an ad.
        if (mLayoutAdmob != null) {
            mAdView = (AdView) mLayoutAdmob.findViewById(R.id.ad_detail);

            if (!isAddAdmob) {
                isAddAdmob = true;
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                    }

                    @Override
                    public void onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        mLayoutAd.setVisibility(View.VISIBLE);
                        mLayoutAdmob.setVisibility(View.VISIBLE);

                        super.onAdLoaded();
                    }
                });
            }
            mAdView.loadAd(InterstitialManager.buildAdRequest());
        }
    }


    /**
     * Startup ad layout
     */
    public void onAds() {
        if (mLayoutAd == null) {
            initAds();
        }
        if (NetChecker.isOnline(this)) {
            mLayoutAd.setVisibility(View.INVISIBLE);
            initAdViewAdmob();

        } else {
            // GONE collapses the banner's space when offline, unlike the INVISIBLE used while
            // loading.
            mLayoutAd.setVisibility(View.GONE);

        }
    }

    /**
     * Disable ads
     */
    public void offAds() {
        isAddAdmob = false;
        if (mLayoutAd != null) {
            mLayoutAd.setVisibility(View.INVISIBLE);
        }
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume mAdView is still null; afterwards it is resumed before onAds issues
        // a fresh loadAd.
        if (mAdView != null) {
            mAdView.resume();
        }
        onAds();
    }

    @Override
    public void onDestroy() {
        offAds();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

}
