/*
 * Holds the four text fields of a user request and returns each one percent-encoded with
 * Uri.encode, ready to place in a URL.
 */
package com.brinerex.sms_free.model;

import android.net.Uri;

public class ModelRequest {
    private String requestType = "";
    private String title = "";
    private String singer = "";
    private String email = "";

    /**
     * Every argument must be non-null because toString is called on it; the strings are stored raw
     * and encoded only when read, so "a b" comes back as "a%20b".
     */
    public ModelRequest(CharSequence requestType, CharSequence title, CharSequence singer, CharSequence email) {
        this.requestType = requestType.toString();
        this.title = title.toString();
        this.singer = singer.toString();
        this.email = email.toString();
    }

    public String getRequestType() {
        return Uri.encode(requestType);
    }

    public String getTitle() {
        return Uri.encode(title);
    }

    public String getSinger() {
        return Uri.encode(singer);
    }

    public String getEmail() {
        return Uri.encode(email);
    }
}
