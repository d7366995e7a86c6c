/*
 * Describes each way a ringtone can be applied or saved: an "is_" key, a media type number, a
 * folder name, a short name, and the success and error messages from TOAST_SMS.
 */
package com.brinerex.sms_free.enums;

public enum SET_TYPE {
    RINGTONE("is_ringtone", 1, "Ringtones", TOAST_SMS.RINGTONE, "SetRingtone"),
    NOTIFICATION("is_notification", 2, "notifications", TOAST_SMS.NOTIFICATION, "SetSMSRing"),
    ALARM("is_alarm", 4, "alarms", TOAST_SMS.ALARM, "SetAlarmRing"),
    /**
     * DOWNLOAD reuses the "is_ringtone" key of RINGTONE, so only its media type, folder, short
     * name and messages tell the two apart.
     */
    DOWNLOAD("is_ringtone", 10000, "Download", TOAST_SMS.DOWNLOAD, "DownloadRing");

    private String type;
    private String folder;
    private int media_type = 0;
    private TOAST_SMS toast_sms;
    private String shortName;

    private SET_TYPE(String type, int media_type, String folder, TOAST_SMS toast_sms, String shortName) {
        this.type = type;
        this.media_type = media_type;
        this.toast_sms = toast_sms;
        this.folder = folder;
        this.shortName = shortName;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Drops the "is_" prefix, so "is_alarm" becomes "alarm".
     */
    public String getValueType() {
        return this.type.replace("is_", "");
    }

    public int getMediaType() {
        return this.media_type;
    }

    /**
     * The message ids come from the paired TOAST_SMS constant.
     */
    public int getNok() {
        return this.toast_sms.getNok();
    }

    public int getOk() {
        return this.toast_sms.getOk();
    }

    public String getFolder() {
        return this.folder;
    }

    public String shortName() {
        return this.shortName;
    }
}
