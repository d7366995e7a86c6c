/*
 * On an uncaught exception, reports the throwable to Crashlytics and relaunches the splash screen
 * with a "restart" extra. The relaunch happens at once and again through an alarm 800 ms later,
 * set to run after the process has exited. The process then exits with code 2 in every case.
 */
package com.brinerex.sms_free;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

public class RingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler defaultUncaught;

    public RingUncaughtExceptionHandler(Thread.UncaughtExceptionHandler handler) {
        defaultUncaught = handler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            Crashlytics.logException(throwable);
            MainApplication mainApplication = MainApplication.getInstance();
            if (mainApplication != null) {
                final Context context = mainApplication.getApplicationContext();
                final Intent intent = new Intent(context, SPlashActivity.class);
                // NEW_TASK is needed to start from the application context; CLEAR_TASK and
                // CLEAR_TOP make the relaunch start from an empty task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("restart", "true");
                mainApplication.getApplicationContext().startActivity(intent);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 800, pendingIntent);
            }
        } catch (Exception e) {
            Utils.LOG(e, "uncaughtException");
        } finally {
            // Running in finally makes the process exit even if reporting or relaunching throws.
            System.exit(2);
        }
    }
}
