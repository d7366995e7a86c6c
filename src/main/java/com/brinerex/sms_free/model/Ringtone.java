/*
 * Model for one ringtone, either online with a url or local with a file, read from and written to
 * JSON through Gson type tokens. Factories and fluent setters build instances, and setting a
 * non-empty file marks the item offline. Equality rests on a lazily cached hash of the url, with a
 * fallback match on id or url.
 */
package com.brinerex.sms_free.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Random;

public class Ringtone {

    public static Type getType() {
        return new TypeToken<Ringtone>() {
        }.getType();
    }

    public static Type getListType() {
        return new TypeToken<List<Ringtone>>() {
        }.getType();
    }

    public static Ringtone newRingtone(String id) {
        return newRingtone(id, "", "");
    }

    /**
     * Forces online to true and status to stop, so every item made by a factory starts online and
     * stopped.
     */
    public static Ringtone newRingtone(String id, String name, String url) {
        Ringtone ringtone = new Ringtone(id, name, url);
        ringtone.setOnline(true);
        ringtone.status = "stop";
        return ringtone;
    }

    private String id = "0";
    private String name = "";
    private String url = "";
    private String file = "";

    private String status = "stop";
    private boolean online = true;
    private int hash = 0;
    private Integer index = 0;

    public Ringtone() {
    }

    public Ringtone(String id, String name, String url) {
        this.id = id;
        this.url = url;
        this.name = name;
    }

    public Ringtone id(String id) {
        this.id = id;
        return this;
    }

    public Ringtone name(String name) {
        this.name = name;
        return this;
    }

    public Ringtone online(boolean online) {
        this.online = online;
        return this;
    }

    public Ringtone file(String file) {
        setFile(file);
        return this;
    }


    public Integer getIndex() {
        return index;
    }

    public Ringtone setIndex(int index) {
        this.index = index;
        return this;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        if (name == null) name = "";
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String url() {
        return getUrl();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFile() {
        // Null reads as empty and surrounding whitespace is trimmed, whereas isRingtone checks the
        // untrimmed field.
        return file == null ? "" : file.trim();
    }

    public Ringtone setFile(String file) {
        this.file = file;
        // Only a non-empty file switches the item offline; null or empty leaves online unchanged,
        // and nothing here sets it back to true.
        if (file != null && !file.isEmpty()) {
            online = false;
        }
        return this;
    }

    public boolean isRingtone() {
        return (url != null && !url.isEmpty()) || (file != null && !file.isEmpty());
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    private static final Random random = new Random(System.currentTimeMillis());

    @Override
    public String toString() {
        // Fills the cached hash first, so the serialized hash field reflects the url instead of
        // its initial 0.
        getHash();
        return new Gson().toJson(this, getType());
    }

    /**
     * Two ringtones match when they are the same object, share the url hash, share the id, or have
     * equal urls, checked in that order.
     */
    public boolean equals(Object other) {
        if (super.equals(other)) return true;
        if (other instanceof Ringtone) {
            int otherHash = ((Ringtone) other).getHash();
            if (getHash() == otherHash) return true;
            if (getId().equals(((Ringtone) other).getId())) return true;

            return url.equals(((Ringtone) other).url);
        }

        return false;
    }

    public int getHash() {
        // Zero doubles as "not yet computed", so a url whose hashCode is 0 is rehashed on every
        // call; once set, the hash is kept even if setUrl changes the url.
        if (hash == 0) {
            hash = getUrl().hashCode();
        }
        return hash;
    }

    public Ringtone clone() {
        // online(online) restores this item's flag after the factory set it to true, then
        // file(file) runs last so a non-empty file still forces offline; index stays 0 and status
        // comes back as stop.
        Ringtone ringtone = newRingtone(id, name, url)
                .online(online)
                .file(file);
        ringtone.hash = getHash();
        return ringtone;
    }
}
