package com.brinerex.sms_free.model;

/**
 * An app of the more-apps list: url is what AppRater opens, urlImg its icon.
 */
public class App {
    private String id;
    private String name;
    private String url;
    private String urlImg;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlImg() {
        return urlImg;
    }
}
