/*
 * Robolectric tests of the app's start, its configuration and its ringtone lists, driven through
 * the real activities with the helpers inherited from AppTestBase. A test that sets
 * "remoteconfig.url" to an empty string makes the stub configuration fetch fail at once, so the
 * home list is built from cached and offline data. The other tests fetch from the stub server and
 * see its lists. The app saves configuration into RingPreferences, which the tests read back
 * through prefs(). Tests that tap footer buttons first wait with awaitConfigured, because a
 * configuration run that finishes later would refresh the home list over what the tap loaded.
 */
package com.brinerex.sms_free;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;

import com.brinerex.sms_free.adapter.ListRingtonesAdapter;
import com.brinerex.sms_free.fragment.ListFragment;
import com.brinerex.sms_free.fragment.MoreAppFragment;
import com.brinerex.sms_free.fragment.SearchFragment;
import com.brinerex.sms_free.model.CommonInfo;
import com.brinerex.sms_free.model.Ringtone;
import com.brinerex.sms_free.request.DownService;
import com.brinerex.sms_free.request.HttpRequest;
import com.brinerex.sms_free.request.URLBuilder;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start, configuration, home and top lists, playing from a list. */
public class StartAndListsTest extends AppTestBase {

    /**
     * setup() takes the activity through create, start and resume, so the fragments and the pager
     * exist when this returns.
     */
    private MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private RingPreferences prefs() {
        return RingPreferences.getInstance();
    }

    @Test
    public void splashOpensMainWhoseHomeListShowsDownloadedThenOfflineRingtones() throws Exception {
        // An empty URL makes the stub fetch throw before any connection is made, so only the
        // seeded download and the bundled offline ringtones can reach the home list.
        System.setProperty("remoteconfig.url", "");
        File mp3 = new File(app.getCacheDir(), "mine.mp3");
        Files.write(mp3.toPath(), new byte[]{1, 2, 3});
        // One download is seeded as the string form of a Ringtone that points at a real three-byte
        // file, so the list can find it on disk; the assertion below expects it first, ahead of
        // the four offline ringtones.
        prefs().putStringSet("RINGTONE_CACHE_DATA", Collections.singleton(
                Ringtone.newRingtone("7", "My Download", "ringtones/mine.mp3").file(mp3.getPath()).setIndex(1).toString()));
        // The test requires the bundled top-new data to be in the cache already, before any
        // activity runs.
        assertTrue(new File(app.getCacheDir(), "files/topnew.d").exists());

        Robolectric.buildActivity(SPlashActivity.class).setup();
        // Nothing starts while the splash timer runs; only after 1000 ms of advanced time is
        // MainActivity launched.
        assertNull(nextStartedActivity());
        advance(1000);
        Intent next = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Back before the timer ends (finish, as back does it) opens MainActivity once; the timer
        // opens nothing more.
        Robolectric.buildActivity(SPlashActivity.class).setup().get().finish();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        advance(1000);
        assertNull(nextStartedActivity());

        // MainActivity is built from the intent the splash sent, so it starts as the splash would
        // start it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListFragment home = fragment(main, ListFragment.class);
        assertEquals(Arrays.asList("My Download", "Classic Ring", "Digital Beep", "Soft Chime", "Message Pop"), names(home));
        ListView list = home.getView().findViewById(R.id.list_ringtone);
        // A row for a ringtone named "native" must still give a view, through the adapter's own
        // path for it.
        ListRingtonesAdapter withNative = new ListRingtonesAdapter(main, Arrays.asList(Ringtone.newRingtone("native")));
        assertNotNull(withNative.getView(0, null, list));
        ViewPager pager = main.getViewPagerMain();
        // The pager holds three pages, and moving to page 2 must create the MoreAppFragment.
        assertEquals(3, pager.getAdapter().getCount());
        fragment(main, SearchFragment.class);
        pager.setCurrentItem(2);
        fragment(main, MoreAppFragment.class);
    }

    @Test
    public void remoteConfigurationIsSavedAndTheHomeListShowsTheServersDefaultList() throws Exception {
        MainActivity main = startMain();
        ListFragment home = fragment(main, ListFragment.class);
        // The wait is on one server name, so the assertion does not run while the offline list
        // still shows.
        await(() -> names(home).contains("Love Me Tender"));

        assertEquals(Arrays.asList("Love Me Tender", "Pop Rain", "Rock Steady", "Winter Snow", "Night Drive", "Happy Days"), names(home));
        // Each configuration value is saved to preferences under these keys, and the last update
        // is stored as a long.
        assertTrue(prefs().getBoolean("getfulldata"));
        assertEquals("US", prefs().getString("setting_country"));
        assertEquals("http://api-server.example/minringtone/rest/", prefs().getString("setting_domain"));
        assertEquals("2", prefs().getString("defaultPageId"));
        assertEquals(1765000000000L, prefs().getLong("setting_last_update", 0L));
    }

    @Test
    public void aLaterStartReadsTheActivatedConfigurationAtOnceAndPicksTheFastestServers() throws Exception {
        MainActivity main = startMain();
        // The stored last-update value appears only once the first configuration run has saved its
        // values.
        await(() -> prefs().getLong("setting_last_update", 0L) == 1765000000000L);
        // A new start: nothing fetched in this run, the default list not cached yet.
        setStatic(FirebaseRemoteConfig.class, "instance", null);
        System.setProperty("remoteconfig.url", "");
        prefs().putStringSet("DEFAULT_ONLINE_CACHE_DATA", Collections.<String>emptySet()).putValue("setting_last_update", null);

        // Initialization must succeed from those stored values alone and refill the cleared
        // default-list cache with the server's six entries.
        assertTrue(MainApplication.initializationApplication((MainApplication) app));
        assertEquals(6, prefs().getStringSet("DEFAULT_ONLINE_CACHE_DATA").size());

        // processBestStorage finishes in the background, so the test waits until both URLs name a
        // stub host and then checks that each is one of the two candidates.
        Utils.processBestStorage();
        await(() -> URLBuilder.STORAGE_CONF1.contains("storage-") && URLBuilder.SERVER_FAILED.contains("server-"));
        assertTrue(URLBuilder.STORAGE_CONF1.matches("http://storage-[ab]\\.example/ringstorage/"));
        assertTrue(URLBuilder.SERVER_FAILED.matches("http://server-[ab]\\.example/ringtonegz/rest/"));
    }

    @Test
    public void aMalformedConfigurationKeepsTheValuesFromPreferences() {
        prefs().putValue("getfulldata", true).putValue("setting_domain", "http://kept.example/rest/").clearKeepValues();
        // Unparseable JSON must not wipe stored settings: the returned CommonInfo takes its server
        // from preferences, and the preference is left as it was.
        CommonInfo info = MainApplication.saveConfiguration("{\"commonInfo\": [not json");
        assertEquals("http://kept.example/rest/", info.getServer());
        assertEquals("http://kept.example/rest/", prefs().getString("setting_domain"));
    }

    @Test
    public void footerButtonsShowTheServersTopListsAndMarkTheSelectedButton() throws Exception {
        MainActivity main = startMain();
        ListFragment home = fragment(main, ListFragment.class);
        // The configuration runs refresh the home list when done: they are over before the taps.
        awaitConfigured();
        // The expected orders come from the same stub responses the app receives, so the test
        // follows whatever the stub server returns.
        List<String> topNew = namesOf(stubGet("http://api-server.example/minringtone/rest/ringtopnew?lang=en"));
        List<String> topDown = namesOf(stubGet("http://api-server.example/minringtone/rest/ringtopdown?lang=en"));

        main.findViewById(R.id.new_ring_action).performClick();
        await(() -> names(home).equals(topNew));
        // The selected button's background becomes white, and home's is cleared to color 0, which
        // is fully transparent.
        assertEquals(app.getResources().getColor(R.color.white), ((ColorDrawable) main.findViewById(R.id.new_ring_action_sl).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) main.findViewById(R.id.home_action_sl).getBackground()).getColor());

        // The selector area is tapped here; the other test taps down_action itself, and both must
        // load the top-downloads list.
        main.findViewById(R.id.down_action_sl).performClick();
        await(() -> names(home).equals(topDown));

        main.findViewById(R.id.home_action).performClick();
        // The check accepts the offline list or the server default list.
        await(() -> names(home).contains("Classic Ring") || names(home).contains("Love Me Tender"));

        // A top list still loading when home is asked for does not replace the home list.
        List<String> homeNames = names(home);
        main.findViewById(R.id.new_ring_action).performClick();
        main.findViewById(R.id.home_action).performClick();
        // settle lets the pending top-list load finish before the comparison, so a late result
        // that replaced the list would be caught.
        settle();
        assertEquals(homeNames, names(home));
    }

    @Test
    public void withTheServerFailingTheBundledTopListsOfTheCountryShow() throws Exception {
        MainActivity main = startMain();
        ListFragment home = fragment(main, ListFragment.class);
        awaitConfigured();
        // An unreachable server and two cleared request caches make every top-list request fail
        // instead of being served from cache, which leaves only the bundled lists.
        URLBuilder.getInstance().setServer("http://down.example/nothing/");
        DownService.clearCache();
        HttpRequest.clearCache();

        main.findViewById(R.id.new_ring_action).performClick();
        await(() -> names(home).equals(Arrays.asList("Rock River", "Pop Bubble", "Love Bird")));
        main.findViewById(R.id.down_action).performClick();
        await(() -> names(home).equals(Arrays.asList("Happy Birthday", "Happy Days", "Sad Piano")));

        // The stored country setting and setCountry are both changed before the next tap, which
        // must then show another bundled list.
        prefs().putValue("setting_country", "FR");
        prefs().setCountry("OT");
        main.findViewById(R.id.new_ring_action).performClick();
        await(() -> names(home).equals(Arrays.asList("Jazz Cafe", "Soft Wind", "Soft Rain")));
    }

    /**
     * Collects each "name":"…" string value, in the order it appears and at any depth, with a
     * regex rather than a JSON parser.
     */
    private static List<String> namesOf(String json) {
        List<String> names = new java.util.ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"name\":\"([^\"]*)\"").matcher(json);
        while (m.find()) {
            names.add(m.group(1));
        }
        return names;
    }

    @Test
    public void tappingRowsPlaysPausesResumesAndAnotherRowStopsTheFirst() throws Exception {
        System.setProperty("remoteconfig.url", "");
        MainActivity main = startMain();
        ListFragment home = fragment(main, ListFragment.class);
        // With the fetch failing and no download seeded, the home list holds only the four offline
        // rows.
        await(() -> names(home).size() == 4);
        ListView list = home.getView().findViewById(R.id.list_ringtone);
        ThePlayer player = ThePlayer.getInstance();

        // Three taps on one row play, pause and then resume it; each wait checks the player and
        // the icon, because the icon is read from a freshly built row.
        rowIcon(list, 0).performClick();
        await(() -> player.isPlaying() && player.getPos() == 101 && iconOf(list, 0) == R.drawable.icon_playing);
        assertEquals(View.VISIBLE, main.getPlayerProgressBar().getVisibility());
        rowIcon(list, 0).performClick();
        await(() -> iconOf(list, 0) == R.drawable.icon_pause && mediaPaused());
        rowIcon(list, 0).performClick();
        await(() -> iconOf(list, 0) == R.drawable.icon_playing);

        // Tapping another row moves the player to that row and returns the first row's icon to
        // normal.
        rowIcon(list, 1).performClick();
        await(() -> player.getPos() == 102 && iconOf(list, 1) == R.drawable.icon_playing && iconOf(list, 0) == R.drawable.icon_normal);
    }

    @Test
    public void pastMaxListenPlaysANewRowOpensTheDetailScreenWithAutoplay() throws Exception {
        System.setProperty("remoteconfig.url", "");
        // With max_listen at 1 and supportInter on, the first row plays in the list; a second,
        // different row opens DetailActivity with autoplay and leaves the player stopped.
        prefs().putValue("max_listen", 1).putValue("supportInter", true).clearKeepValues();
        MainActivity main = startMain();
        ListFragment home = fragment(main, ListFragment.class);
        await(() -> names(home).size() == 4);
        ListView list = home.getView().findViewById(R.id.list_ringtone);

        rowIcon(list, 0).performClick();
        await(() -> ThePlayer.getInstance().getPos() == 101);
        // The first play stays in the list, so no activity is started.
        assertNull(nextStartedActivity());
        rowIcon(list, 1).performClick();
        Intent detail = nextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("isPlay", false));
        // The extra that carries the ringtone must include the tapped row's name.
        assertTrue(detail.getStringExtra("keysendring").contains("Digital Beep"));
        assertFalse(ThePlayer.getInstance().isPlaying());
    }

    /** The status icon of a row as the list shows it now; rows are made anew on each layout. */
    static ImageView rowIcon(ListView list, int position) {
        // Advancing 20 ms lets pending layout run so the rows are current; getChildAt counts only
        // visible rows, hence the offset by the first visible position.
        advance(20);
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.icon_list_ringtone_status);
    }

    /**
     * The icon is identified by the resource id its drawable was made from, which Robolectric's
     * shadow records.
     */
    static int iconOf(ListView list, int position) {
        return shadowOf(rowIcon(list, position).getDrawable()).getCreatedFromResId();
    }
}
