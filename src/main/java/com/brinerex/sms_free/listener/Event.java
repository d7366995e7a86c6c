/*
 * Generic event that carries a type string and a source object, and is handed to
 * EventListener.onEvent.
 */
package com.brinerex.sms_free.listener;

public class Event<T> {

    private T source;
    private String eventType;


    public Event(String eventType, T source) {
        this.eventType = eventType;
        this.source = source;
    }

    public String getEventType() {
        return eventType;
    }

    public T getSource() {
        return source;
    }
}
