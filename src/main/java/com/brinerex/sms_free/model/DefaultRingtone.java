package com.brinerex.sms_free.model;

/**
 * A ringtone of a country's default list; path is the storage path.
 */
public class DefaultRingtone {
    private String id;
    private String name;
    private String path;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
