/*
 * Opens DetailActivity for one ringtone, passed as JSON in the keysendring extra with an isPlay
 * flag, and checks what its buttons do. Playback is observed through the ThePlayer singleton, the
 * shadow MediaPlayer state and the resource id of the play icon. Setting defaults is observed
 * through RingtoneManager and the latest toast. Server effects are observed through the stub
 * server's download count. Asynchronous work is waited on with await, advance and settle from
 * AppTestBase, whose reset after each test lets every test start with fresh singletons.
 */
package com.brinerex.sms_free;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.brinerex.sms_free.fragment.ListFragment;
import com.brinerex.sms_free.model.Ringtone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The ringtone's detail screen. */
public class DetailTest extends AppTestBase {
    /**
     * The url is a path that the stub server serves, so copies and downloads of this ringtone
     * succeed.
     */
    private static final String LOVE_STORY = "{\"id\":\"1\",\"name\":\"Love Story\",\"url\":\"ringtones/love-story.mp3\"}";

    /**
     * setup takes the activity through create, start and resume; play asks it to start playback by
     * itself.
     */
    private DetailActivity open(String json, boolean play) {
        Intent intent = new Intent(app, DetailActivity.class).putExtra("keysendring", json).putExtra("isPlay", play);
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    /**
     * With these granted, setting a default skips the confirmation dialog that the permissions
     * test goes through.
     */
    private void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECEIVE_BOOT_COMPLETED);
    }

    /** The server's download count of a ringtone; asking for it counts one more. */
    private static int downloads(String id) throws Exception {
        // Takes the first "downloads" number in the reply; assertTrue fails the test if the reply
        // has none.
        Matcher m = Pattern.compile("\"downloads\":(\\d+)").matcher(
                stubGet("http://api-server.example/minringtone/rest/download/" + id + "?lang=en_US"));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    private static int icon(ImageView view) {
        // The resource the shown drawable came from, which is compared against the R.drawable
        // icons to tell play from pause.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void thePlayIconPlaysPausesAndResumesWithItsProgressBar() throws Exception {
        DetailActivity detail = open(LOVE_STORY, false);
        ImageView play = detail.findViewById(R.id.icon_playing_status);
        play.performClick();
        // Playback starts after asynchronous preparation, so both the player and the icon are
        // awaited.
        await(() -> ThePlayer.getInstance().isPlaying() && icon(play) == R.drawable.icon_big_pause);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.progressBarTimeRingDetail).getVisibility());
        play.performClick();
        // mediaPaused checks the player thread as well as the icon, since the icon can change
        // before the media actually stops.
        await(() -> icon(play) == R.drawable.icon_playing && mediaPaused());
        play.performClick();
        await(() -> icon(play) == R.drawable.icon_big_pause);
    }

    @Test
    public void aStreamThatKeepsFailingIsRetriedOnceThenStops() throws Exception {
        // A negative preparation delay means the shadow player never finishes preparing by itself,
        // so the stream stays in PREPARING until the test injects an error.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, -1));
        DetailActivity detail = open(LOVE_STORY, false);
        detail.findViewById(R.id.icon_playing_status).performClick();
        ThePlayer player = ThePlayer.getInstance();
        MediaPlayer media = ReflectionHelpers.getField(player, "mediaPlayer");
        await(() -> player.isPlaying() && shadowOf(media).getState() == ShadowMediaPlayer.State.PREPARING);
        // The first error makes the player prepare again, so the state returns to PREPARING while
        // isPlaying stays true.
        shadowOf(media).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        await(() -> shadowOf(media).getState() == ShadowMediaPlayer.State.PREPARING);
        assertTrue(player.isPlaying());
        // A second error is not retried, and playback stops.
        shadowOf(media).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        await(() -> !player.isPlaying());
    }

    @Test
    public void offlineAStreamStopsAtOnce() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means offline, so a stream is stopped instead of being prepared.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        DetailActivity detail = open(LOVE_STORY, false);
        detail.findViewById(R.id.icon_playing_status).performClick();
        await(() -> !ThePlayer.getInstance().isPlaying());
        // Lets half a second of late work land, so the final assertion would catch playback that
        // restarted afterwards.
        settle();
        assertFalse(ThePlayer.getInstance().isPlaying());
    }

    @Test
    public void withIsPlayPlayingStartsAfterTheTimer() throws Exception {
        DetailActivity detail = open(LOVE_STORY, true);
        ImageView play = detail.findViewById(R.id.icon_playing_status);
        // With isPlay set, nothing plays at once; playback waits for a timer.
        assertFalse(ThePlayer.getInstance().isPlaying());
        // Moving the looper clock 1500 ms on fires that timer.
        advance(1500);
        await(() -> ThePlayer.getInstance().getPos() == 1 && icon(play) == R.drawable.icon_big_pause);
    }

    @Test
    public void withoutPermissionsSettingAsksFirstYesRequestsThemAndNoRejects() throws Exception {
        DetailActivity detail = open(LOVE_STORY, false);
        detail.findViewById(R.id.icon_set_call).performClick();
        // Without storage permissions, setting a ringtone opens DialogPermissionConfirm instead of
        // setting anything.
        Intent confirm = nextStartedActivity();
        assertEquals(DialogPermissionConfirm.class.getName(), confirm.getComponent().getClassName());

        // The same confirm intent builds two dialog instances, one for each answer.
        Activity yes = Robolectric.buildActivity(DialogPermissionConfirm.class, confirm).setup().get();
        yes.findViewById(R.id.btn_yes).performClick();
        // The answer's posted work runs once the clock moves on, even by only 10 ms.
        advance(10);
        assertTrue(yes.isFinishing());
        // Yes makes the detail screen request exactly its PERMISSIONS array.
        assertArrayEquals(detail.PERMISSIONS, shadowOf(detail).getLastRequestedPermission().requestedPermissions);

        Activity no = Robolectric.buildActivity(DialogPermissionConfirm.class, confirm).setup().get();
        no.findViewById(R.id.btn_no).performClick();
        advance(10);
        assertEquals("Permission rejected", ShadowToast.getTextOfLatestToast());
        // No leaves the default ringtone unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void settingCopiesTheMp3AndMakesItTheDefaultThenCloses() throws Exception {
        grantPermissions();
        int before = downloads("1");
        // Each row holds a view id name, the RingtoneManager type it should set (1 ringtone, 2
        // notification, 4 alarm) and the expected toast.
        String[][] actions = {{"icon_set_call", "1", "Set as ringtone"}, {"text_set_sms", "2", "Set as SMS sound"},
                {"icon_set_alarm", "4", "Set as alarm"}};
        for (String[] action : actions) {
            DetailActivity detail = open(LOVE_STORY, false);
            // getIdentifier resolves the id name from the row to the view id at run time.
            detail.findViewById(app.getResources().getIdentifier(action[0], "id", app.getPackageName())).performClick();
            // A successful set closes the screen, which is what marks it as done.
            await(detail::isFinishing);
            int type = Integer.parseInt(action[1]);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            assertNotNull(uri);
            assertEquals(action[2], ShadowToast.getTextOfLatestToast());
        }
        // Gives the background report to the server time to arrive before counting.
        Thread.sleep(500);
        // Reading the count adds one and the three sets of the same id add one in all: a first
        // read of 10 gives 12 here.
        assertEquals(before + 2, downloads("1"));
    }

    @Test
    public void aFailedCopyChangesNoDefaultAndSendsNoCallback() throws Exception {
        grantPermissions();
        int before = downloads("5");
        // This file is not on the stub server, so the copy fails.
        DetailActivity detail = open("{\"id\":\"5\",\"name\":\"Rock Anthem\",\"url\":\"ringtones/missing.mp3\"}", false);
        detail.findViewById(R.id.text_set_call).performClick();
        // The loading spinner hiding marks the end of the failed attempt.
        await(() -> detail.findViewById(R.id.progress_loading).getVisibility() != View.VISIBLE);
        Thread.sleep(500);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertFalse(detail.isFinishing());
        // Only the read itself adds one, so the failed set reported nothing to the server.
        assertEquals(before + 1, downloads("5"));
        // The failure toast is posted, so it appears once the clock moves on.
        advance(10);
        assertEquals("Could not set the ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, detail.findViewById(R.id.text_set_online).getVisibility());

        // A download that fails is not recorded.
        detail.findViewById(R.id.text_download).performClick();
        // The failure is reported by a toast; it is awaited because the download runs in the
        // background.
        await(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
        // Neither the downloaded-hash record nor the ringtone cache gains an entry.
        assertFalse(RingPreferences.getInstance().hasDownloaded(
                Ringtone.newRingtone("5", "Rock Anthem", "ringtones/missing.mp3").getHash()));
        assertTrue(RingPreferences.getInstance().getStringSet("RINGTONE_CACHE_DATA").isEmpty());
    }

    @Test
    public void downloadSavesTheMp3AndTheHomeListShowsItFirst() throws Exception {
        int before = downloads("1");
        DetailActivity detail = open(LOVE_STORY, false);
        // Downloading opens no permission dialog, even though no permission was granted in this
        // test.
        detail.findViewById(R.id.icon_download).performClick();
        assertNull(nextStartedActivity());
        await(detail::isFinishing);
        assertEquals("Downloaded", ShadowToast.getTextOfLatestToast());

        Ringtone ringtone = Ringtone.newRingtone("1", "Love Story", "ringtones/love-story.mp3");
        assertTrue(RingPreferences.getInstance().hasDownloaded(ringtone.getHash()));
        Set<String> cache = RingPreferences.getInstance().getStringSet("RINGTONE_CACHE_DATA");
        assertEquals(1, cache.size());
        assertEquals("Love Story", Utils.dataDownloaded().get(0).getName());
        // The saved copy is listed as a local ringtone, not an online one.
        assertFalse(Utils.dataDownloaded().get(0).isOnline());
        Thread.sleep(500);
        // One count for the download and one for the earlier read: a first read of 10 gives 12.
        assertEquals(before + 2, downloads("1"));

        DetailActivity again = open(LOVE_STORY, false);
        // An already downloaded ringtone hides both download controls.
        assertEquals(View.GONE, again.findViewById(R.id.icon_download).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.text_download).getVisibility());

        // Applies to this MainActivity only; resetProcess puts the previous value back after the
        // test.
        System.setProperty("remoteconfig.url", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListFragment home = fragment(main, ListFragment.class);
        // The downloaded ringtone is awaited at the top of the home list.
        await(() -> names(home).get(0).equals("Love Story"));
        assertFalse(((Ringtone) ((android.widget.ListView) home.getView().findViewById(R.id.list_ringtone)).getAdapter().getItem(0)).isOnline());
    }

    @Test
    public void backClosesAtOnceWithoutInterstitialsAndOnTheCloseBroadcastWithThem() throws Exception {
        DetailActivity detail = open(LOVE_STORY, false);
        // Without interstitial support, back closes the screen at once.
        detail.onBackPressed();
        assertTrue(detail.isFinishing());

        RingPreferences.getInstance().putValue("supportInter", true).clearKeepValues();
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class,
                new Intent(app, DetailActivity.class).putExtra("keysendring", LOVE_STORY)).setup();
        controller.get().onBackPressed();
        // With supportInter set, back does not close the screen at once; it is finished within
        // 3000 ms of looper time.
        assertFalse(controller.get().isFinishing());
        advance(3000);
        assertTrue(controller.get().isFinishing());
        Intent close = new Intent("CloseDetailActivity");
        // Counted before destroy: destroying the activity unregisters its close receiver, so one
        // fewer receiver remains.
        int receivers = shadowOf(app).getReceiversForIntent(close).size();
        controller.pause().stop().destroy();
        assertEquals(receivers - 1, shadowOf(app).getReceiversForIntent(close).size());

        // After an interstitial was shown, a later back with none ready still closes.
        RingPreferences.getInstance().putValue("STYLE_ADS_KEY", "ironsrc").clearKeepValues();
        // Reports an interstitial as opened through the manager's own ironSource listener, as if
        // an ad had just been shown.
        com.ironsource.mediationsdk.sdk.InterstitialListener shown =
                ReflectionHelpers.getField(com.brinerex.sms_free.ads.InterstitialManager.getInstance(), "interstitialListener");
        shown.onInterstitialAdOpened();
        DetailActivity later = open(LOVE_STORY, false);
        later.onBackPressed();
        advance(3000);
        // Even with no ad ready after one was shown, back still finishes the screen within 3000
        // ms.
        assertTrue(later.isFinishing());
    }
}
