package com.brinerex.sms_free;

public class RingtoneException extends Exception {
    public RingtoneException(String message, Throwable detailedException) {
        super("Country: " + RingPreferences.getInstance().getString(RingPreferences.ReferenceKey.COUNTRY_KEY, "OT") + " msg: " + message.replace("http://", "") + " :: " + detailedException.getMessage(), detailedException);
    }
}
