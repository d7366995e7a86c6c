package com.brinerex.sms_free.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Below API 23 the notifications come from AlarmNotification's repeating alarm. This service sets
 * it while it runs and cancels it when it is destroyed.
 */
public class NotificationService extends Service {
    private final AlarmNotification alarm = new AlarmNotification();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        alarm.setAlarm(this);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        alarm.cancelAlarm(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
