package com.ironsource.mediationsdk.integration;

import android.app.Activity;

/**
 * Stand-in for the IronSource SDK: there is no integration to validate.
 */
public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
    }
}
