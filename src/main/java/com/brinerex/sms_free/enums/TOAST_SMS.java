/*
 * Pairs each action with the string resource ids shown on success (ok) and on failure (nok).
 */
package com.brinerex.sms_free.enums;

import com.brinerex.sms_free.R;

public enum TOAST_SMS {
    RINGTONE(R.string.default_ringtone_success, R.string.default_ringtone_error),
    NOTIFICATION(R.string.default_notification_success, R.string.default_notification_error),
    ALARM(R.string.default_alarm_success, R.string.default_alarm_error),
    DOWNLOAD(R.string.download_success, R.string.download_error);

    private int ok;
    private int nok;

    private TOAST_SMS(int ok, int nok) {
        this.ok = ok;
        this.nok = nok;
    }

    public int getNok() {
        return this.nok;
    }

    public int getOk() {
        return this.ok;
    }
}
