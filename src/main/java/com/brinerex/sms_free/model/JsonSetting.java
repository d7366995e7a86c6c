/*
 * Gson target for a settings document that pairs a list of Settings with one CommonInfo; getType
 * supplies the token for fromJson.
 */
package com.brinerex.sms_free.model;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class JsonSetting {
    public static Type getType() {
        return new TypeToken<JsonSetting>() {
        }.getType();
    }

    /**
     * Under Gson's default naming this field maps to the capitalized JSON key ServerInfo, so
     * renaming it changes the expected key.
     */
    private List<Settings> ServerInfo;

    private CommonInfo commonInfo;

    public List<Settings> getServerInfo() {
        return ServerInfo;
    }

    public void setServerInfo(List<Settings> serverInfo) {
        ServerInfo = serverInfo;
    }

    public CommonInfo getCommonInfo() {
        return commonInfo;
    }

    public void setCommonInfo(CommonInfo commonInfo) {
        this.commonInfo = commonInfo;
    }
}
