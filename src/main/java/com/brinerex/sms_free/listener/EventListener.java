/*
 * Callback that receives an Event whose source matches the listener's type parameter.
 */
package com.brinerex.sms_free.listener;

public interface EventListener<T> {
    void onEvent(Event<T> event);
}
