package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the AdMob SDK, which no registry serves: no ad is ever loaded or shown.
 */
public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
