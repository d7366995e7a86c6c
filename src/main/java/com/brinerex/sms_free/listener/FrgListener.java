/*
 * Callback that takes one boxed Integer index, so the index may be null.
 */
package com.brinerex.sms_free.listener;

public interface FrgListener {
    void onListener(Integer index);
}
