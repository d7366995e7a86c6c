/*
 * Callback interface whose single method receives an Android View.
 */
package com.brinerex.sms_free.listener;

import android.view.View;

public interface LoadListener {
    void setListener(View swipe);
}
