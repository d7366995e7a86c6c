/*
 * Gson model for a storage description made of a language, a folder value and two storage
 * addresses; toString writes it back to JSON using the same type token.
 */
package com.brinerex.sms_free.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class OriginStorage {

    public static Type getType() {
        return new TypeToken<OriginStorage>() {
        }.getType();
    }

    private String lang;

    private String folderSupport;

    private String storageOrigin;

    private String storageNCVN;

    public String getLang() {
        // TextUtils.isEmpty covers both null and empty, so a lang missing from the JSON reads as
        // en_OT; the other getters can return null.
        return TextUtils.isEmpty(lang) ? "en_OT" : lang;
    }

    public String getFolderSupport() {
        return folderSupport;
    }

    public String getStorageOrigin() {
        return storageOrigin;
    }

    public String getStorageNCVN() {
        return storageNCVN;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this, getType());
    }
}
