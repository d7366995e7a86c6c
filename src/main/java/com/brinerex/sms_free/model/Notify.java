package com.brinerex.sms_free.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * A notification from the notification server or the bundled data. objectId holds
 * "keysearch:<words>" or "moreapp:<app id>".
 */
public class Notify {
    private String id;
    private String name;
    private String description;
    private String objectId;

    public static Type getType() {
        return new TypeToken<Notify>() {
        }.getType();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getObjectId() {
        return objectId;
    }
}
