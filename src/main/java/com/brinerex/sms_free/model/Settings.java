package com.brinerex.sms_free.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the ServerInfo list: a country's default page and ringtones.
 */
public class Settings {
    private String country;
    private String pageId = "0";
    private List<DefaultRingtone> ringtones = new ArrayList<>();

    private Settings() {
    }

    public Settings(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public String getPageId() {
        return pageId;
    }

    /**
     * Never null: an entry without ringtones gives an empty list.
     */
    public List<DefaultRingtone> getRingtones() {
        return ringtones == null ? new ArrayList<DefaultRingtone>() : ringtones;
    }
}
