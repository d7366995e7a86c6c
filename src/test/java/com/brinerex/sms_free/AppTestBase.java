package com.brinerex.sms_free;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.provider.MediaStore;

import com.brinerex.sms_free.ads.InterstitialManager;
import com.brinerex.sms_free.adapter.ListRingtonesAdapter;
import com.brinerex.sms_free.fragment.ListFragment;
import com.brinerex.sms_free.fragment.SearchFragment;
import com.brinerex.sms_free.request.DownService;
import com.brinerex.sms_free.request.HttpRequest;
import com.brinerex.sms_free.service.GetOriginStorageManager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.brinerex.sms_free.model.Ringtone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.net.Socket;
import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric with its own MainApplication and manifest. Maven starts the stub
 * server before the tests; every test waits for it. A test process is one app process, so the
 * app's singletons are put back after each test, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final int STUB_PORT = Integer.getInteger("http.proxyPort", 8765);

    protected Application app;
    private static final List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final String remoteConfigUrl = System.getProperty("remoteconfig.url");

    @Before
    public void setUpApp() throws Exception {
        waitForStubServer();
        // An uncaught exception would end the test process (RingUncaughtExceptionHandler): it is
        // kept here, and the test fails with it.
        crashes.clear();
        Thread.setDefaultUncaughtExceptionHandler(new RingUncaughtExceptionHandler(null) {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                throwable.printStackTrace();
                crashes.add(throwable);
            }
        });
        app = RuntimeEnvironment.getApplication();
        // A device reads the length of any mp3 it is given; under Robolectric it is supplied.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // and keeps a MediaStore.
        ProviderInfo mediaStore = new ProviderInfo();
        mediaStore.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(HostMediaStore.class).create(mediaStore);
    }

    @After
    public void resetProcess() throws Exception {
        System.setProperty("remoteconfig.url", remoteConfigUrl);
        ThePlayer.getInstance().reset();
        setStatic(ThePlayer.class, "instance", null);
        GetOriginStorageManager.getInstance().cancelProcess();
        setStatic(GetOriginStorageManager.class, "instance", null);
        if (InterstitialManager.getInstance() != null) {
            InterstitialManager.getInstance().removeInterstitialAd();
        }
        Utils.clearCache();
        Utils.resetPlayCounter();
        DownService.clearCache();
        HttpRequest.clearCache();
        ListRingtonesAdapter.TOPNEWKEY = "topnew";
        ListRingtonesAdapter.TOPDOWNKEY = "topdown";
        ListFragment.currentScrollIndex = 0;
        SearchFragment.currentScrollIndex = 0;
        MainActivity.setIsShowRater(true);
        setStatic(MainActivity.class, "instance", null);
        setStatic(Class.forName("com.brinerex.sms_free.request.URLBuilder"), "instance", null);
        setStatic(Class.forName("com.brinerex.sms_free.MainApplication$LoadAppConfigTask"), "isDelay", false);
        setStatic(com.google.firebase.remoteconfig.FirebaseRemoteConfig.class, "instance", null);
        setStatic(NetChecker.class, "mIsShowToast", 0);
        setStatic(DetailActivity.class, "currentType", null);
        ((Collection<?>) getStatic(DetailActivity.class, "downloadedIds")).clear();
        setStatic(com.brinerex.sms_free.service.AlarmNotification.class, "idLastSent", "");
        setStatic(com.brinerex.sms_free.service.AlarmNotification.class, "badgeCount", 0);
        ((Collection<?>) getStatic(com.brinerex.sms_free.service.AlarmNotification.class, "idSentOpenList")).clear();
        setStatic(com.brinerex.sms_free.service.NotificationJobService.class, "badgeCount", 0);
        if (!crashes.isEmpty()) {
            throw new AssertionError("Uncaught exception in a thread of the app", crashes.get(0));
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void waitForStubServer() throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            try (Socket ignored = new Socket("127.0.0.1", STUB_PORT)) {
                return;
            } catch (Exception e) {
                Thread.sleep(200);
            }
        }
        fail("No stub server on port " + STUB_PORT + ": start it with java stubs/server/StubServer.java");
    }

    /** Runs the main looper's due work until the condition holds, at most 20 s of real time. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        await(condition, () -> "");
    }

    /** As await, with what the test saw when the condition never held. */
    protected static void await(Callable<Boolean> condition, Callable<Object> seen) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Condition not met in time; seen: " + seen.call());
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits until both configuration runs are done: the one MainApplication starts and the one the
     * remote-config fetch starts, with the lists they refresh afterwards.
     */
    protected void awaitConfigured() throws Exception {
        awaitStartTask();
        await(() -> RingPreferences.getInstance().getLong("setting_last_update", 0L) == 1765000000000L
                && Utils.loadDefaultOnlineRingtones().size() > 0);
        settle();
    }

    /** Lets the app's background work of the last half second land on the main looper. */
    protected static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits for the configuration task that MainApplication.onCreate starts. */
    protected void awaitStartTask() throws Exception {
        Field task = MainApplication.class.getDeclaredField("loadAppConfigTask");
        task.setAccessible(true);
        await(() -> ((android.os.AsyncTask<?, ?, ?>) task.get(app)).getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    /** True once the player's thread has paused the media player, not just the icon. */
    protected static boolean mediaPaused() throws Exception {
        Field playing = ThePlayer.class.getDeclaredField("isMediaPlaying");
        playing.setAccessible(true);
        return !playing.getBoolean(ThePlayer.getInstance());
    }

    /** Moves the main looper's clock on, running the timers that fall due. */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The fragment of that class in the activity's pager, once it is there. */
    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) throws Exception {
        Object[] found = new Object[1];
        await(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.getView() != null) {
                    found[0] = fragment;
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The names of the ringtones (or keywords) the fragment's list holds. */
    protected static List<String> names(Fragment fragment) {
        ListView list = fragment.getView().findViewById(R.id.list_ringtone);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((Ringtone) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** A GET through the stub server, as the app sends it. */
    protected static String stubGet(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }
}
