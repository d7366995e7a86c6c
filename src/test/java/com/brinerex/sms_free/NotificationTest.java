/*
 * Tests the notification job, the boot receiver with its pre-API-23 alarm service, and the
 * periodic origin-storage refresh under Robolectric. The code under test reads the hour of the
 * day, so setHour moves the default time zone to reach a chosen local hour and restoreZone puts
 * the saved zone back after each test. Jobs are read from the scheduler's pending job 0, and
 * notifications from the shadow notification manager.
 */
package com.brinerex.sms_free;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brinerex.sms_free.fragment.SearchFragment;
import com.brinerex.sms_free.request.URLBuilder;
import com.brinerex.sms_free.service.AlarmNotification;
import com.brinerex.sms_free.service.GetOriginStorageManager;
import com.brinerex.sms_free.service.NotificationJobService;
import com.brinerex.sms_free.service.NotificationService;
import com.brinerex.sms_free.service.ServiceManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Notifications, boot, origin storage. The code reads the hour of the day from the time zone. */
public class NotificationTest extends AppTestBase {
    /**
     * Captured when the test instance is built, before any test changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Puts the default time zone where the hour of the day is the given one. */
    private static void setHour(int hour) {
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Folds the offset into 0..23 even when hour is below the UTC hour: UTC 20 and hour 12
        // give ((12-20)%24+24)%24 = 16.
        int offset = ((hour - utc) % 24 + 24) % 24;
        // Offsets above 12 become negative so the id stays in GMT-11..GMT+12; 16 becomes GMT-8,
        // and 20 minus 8 gives hour 12.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private JobInfo job() {
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(0);
    }

    @Test
    public void theJobPostsTheServersNotificationThenSchedulesItselfAndATapSearches() throws Exception {
        setHour(12);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starting the main activity schedules the job 120000 ms (two minutes) ahead.
        assertEquals(new ComponentName(app, NotificationJobService.class), job().getService());
        assertEquals(120_000, job().getMinLatencyMillis());
        main.finish();
        // await_send is read as minutes: after the run the job is rescheduled 45 * 60000 ms ahead.
        RingPreferences.getInstance().putValue("await_send", 45);

        NotificationJobService job = Robolectric.buildService(NotificationJobService.class).create().get();
        // Returning true means the job keeps working off the main thread; the wait checks both the
        // posted notification and that the job reported itself finished.
        assertTrue(job.onStartJob(null));
        await(() -> shadowOf(notifications()).size() == 1 && shadowOf(job).getIsJobFinished());
        Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("SMS Ringtones Free: welcome", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainApplication.NOTIFICATION_CHANNEL_ID, posted.getChannelId());
        assertEquals(45 * 60_000, job().getMinLatencyMillis());

        // The tap intent carries the search key, and opening it lists the matching ringtones and
        // records id 1000 as sent.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("love", tap.getStringExtra("onSearchKey"));
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        SearchFragment search = fragment(opened, SearchFragment.class);
        await(() -> names(search).equals(Arrays.asList("Love Story", "Love Me Tender", "Love Bird")), () -> names(search));
        assertTrue(RingPreferences.getInstance().getStringSet("idSentList").contains("1000"));

        // The next run leaves out what was sent: today's last one and the ids sent.
        Robolectric.buildService(NotificationJobService.class).create().get().onStartJob(null);
        await(() -> shadowOf(notifications()).size() == 2);
        java.util.Set<String> titles = new java.util.HashSet<>();
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        assertEquals(new java.util.HashSet<>(Arrays.asList("SMS Ringtones Free: welcome", "SMS Ringtones Free: rock week")), titles);
        assertEquals(1, getStatic(NotificationJobService.class, "badgeCount"));
    }

    @Test
    public void earlyInTheMorningAnOpenNotifyActsAtOnceWithoutANotification() throws Exception {
        // At hour 4 the job opens the main activity with search key piano and posts nothing.
        setHour(4);
        Robolectric.buildService(NotificationJobService.class).create().get().onStartJob(null);
        // A one-slot array lets the lambda keep the intent it found.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = nextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("piano", started[0].getStringExtra("onSearchKey"));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void belowApi23BootStartsTheServiceWhoseAlarmPostsTheNotification() throws Exception {
        setHour(12);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new ServiceManager().onReceive(app, boot);
        // At the current SDK, boot schedules the job 300000 ms (five minutes) ahead.
        assertEquals(new ComponentName(app, NotificationJobService.class), job().getService());
        assertEquals(300_000, job().getMinLatencyMillis());

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 22 to take the pre-23 path, and restored in finally so later tests see
        // the real value even if the call throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            new ServiceManager().onReceive(app, boot);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());

        Robolectric.buildService(NotificationService.class, service).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The service sets an alarm repeating every hour (3600000 ms) whose broadcast carries
        // ActionType notifies.
        assertEquals(60 * 60_000L, alarm.getIntervalMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("notifies", fired.getStringExtra("ActionType"));

        // Delivering that broadcast to the receiver by hand posts the same welcome notification as
        // the job.
        new AlarmNotification().onReceive(app, fired);
        await(() -> shadowOf(notifications()).size() == 1);
        assertEquals("SMS Ringtones Free: welcome",
                shadowOf(notifications()).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void originStorageIsReadAtOnceThenEveryIntervalWhileAnActivityIsResumed() throws Exception {
        // Sets an empty remote config URL and a storage interval of 5 before the start task runs;
        // each advance(5000) below covers that interval.
        System.setProperty("remoteconfig.url", "");
        RingPreferences.getInstance().putValue("storageInterval", 5);
        awaitStartTask();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        URLBuilder url = URLBuilder.getInstance();
        // The first read happens at once: language and country become en_US, country US is stored,
        // and downloads route to the origin storage.
        await(() -> "en_US".equals(url.getLangCountry()));
        assertEquals("US", RingPreferences.getInstance().getString("setting_country"));
        assertEquals("http://origin-storage.example/ringstorage/ringtones/love-story.mp3",
                url.download().with("ringtones/love-story.mp3").url());
        assertEquals("ByOrigin", url.getStorageStatus());

        // Clearing the origin and moving the clock on shows the refresh while the activity is
        // resumed: the origin URL comes back.
        url.setStorageOrigin("");
        advance(5000);
        await(() -> url.download().with("ringtones/love-story.mp3").url().startsWith("http://origin-storage.example/"));

        // After pause no refresh runs, so the cleared origin stays cleared.
        main.pause();
        url.setStorageOrigin("");
        advance(5000);
        settle();
        assertFalse(url.download().with("ringtones/love-story.mp3").url().startsWith("http://origin-storage.example/"));
        assertTrue(GetOriginStorageManager.getInstance() != null);
    }
}
