/*
 * Plain rule tests: how URLBuilder routes a download path to the country, origin or NCVN storage,
 * how downloaded ids are matched, which bundled notifications a country gets, and what the
 * suggestion filter returns for repeated text.
 */
package com.brinerex.sms_free;

import android.widget.Filter;

import com.brinerex.sms_free.adapter.RAutoCompleteAdapter;
import com.brinerex.sms_free.defaultdata.DefaultRingtoneLoader;
import com.brinerex.sms_free.model.CommonInfo;
import com.brinerex.sms_free.request.URLBuilder;

import org.junit.Test;

import static org.junit.Assert.*;

/** Rules the jobs rest on: storage routing, the bundled notifications, suggestions. */
public class RulesTest extends AppTestBase {

    @Test
    public void downloadsGoToTheNcvnTheOriginOrTheCountrysStorage() {
        // With coordinator on, the country code sits before ringstorage: cdn + US/ringstorage/ +
        // path.
        CommonInfo info = new CommonInfo().setServer("http://api.example/rest/").setStorage("http://cdn.example/")
                .setCoordinator(true);
        URLBuilder url = URLBuilder.newInstance(info, "en", "US");
        assertEquals("http://cdn.example/US/ringstorage/a/b.mp3", url.download().with("a/b.mp3").url());
        assertEquals("ByNormal", url.getStorageStatus());

        url.setStorageOrigin("http://origin.example/ringstorage/").setStorageNCVN("http://ncvn.example/ringstorage/");
        // Paths whose first folder is in the support list go to origin, other folders stay on the
        // country storage, and nhacchuongvn paths go to the NCVN storage.
        url.setFolderSupport("ringtones,sounds");
        assertEquals("http://origin.example/ringstorage/sounds/b.mp3", url.download().with("sounds/b.mp3").url());
        assertEquals("http://cdn.example/US/ringstorage/other/b.mp3", url.download().with("other/b.mp3").url());
        assertEquals("http://ncvn.example/ringstorage/nhacchuongvn/b.mp3", url.download().with("nhacchuongvn/b.mp3").url());

        info.setCoordinator(false);
        // With coordinator off the country segment is empty, leaving a double slash.
        assertEquals("http://cdn.example//ringstorage/x.mp3", URLBuilder.newInstance(info, "en", "US").download().with("x.mp3").url());
    }

    @Test
    public void aDownloadedIdMatchesOnlyAsAWholeEntry() {
        RingPreferences prefs = RingPreferences.getInstance();
        // Ids match whole entries only: 12 and -34 are stored, while 2 and 34, parts of them, do
        // not match.
        prefs.putDownloaded("12");
        prefs.putDownloaded("-34");
        assertTrue(prefs.hasDownloaded(12));
        assertTrue(prefs.hasDownloaded(-34));
        assertFalse(prefs.hasDownloaded(2));
        assertFalse(prefs.hasDownloaded(34));
    }

    @Test
    public void bundledNotificationsAreTheCountrysElseTheSharedCountrysElseOt() {
        RingPreferences prefs = RingPreferences.getInstance();
        // US gets bundled notification 9002 first and MX gets 9001; the collection notification
        // for MX is 9101.
        prefs.setCountry("US");
        assertEquals("9002", DefaultRingtoneLoader.loadDefaultNotifications(app).get(0).getId());
        prefs.setCountry("MX");
        assertEquals("9001", DefaultRingtoneLoader.loadDefaultNotifications(app).get(0).getId());
        assertEquals("9101", DefaultRingtoneLoader.loadCollectionNotification(app).getId());
    }

    @Test
    public void theSameSuggestionTextTwiceInARowFetchesNothingTheSecondTime() throws Exception {
        RAutoCompleteAdapter adapter = new RAutoCompleteAdapter(app);
        Filter filter = adapter.getFilter();
        // Each slot starts at -1 so the wait can tell a finished filter, whose count is 0 or more,
        // from one still running; the second identical text gives 0, the third 4 again.
        int[] counts = new int[3];
        for (int i = 0; i < 3; i++) {
            final int run = i;
            counts[run] = -1;
            filter.filter("pop", count -> counts[run] = count);
            await(() -> counts[run] >= 0);
        }
        assertEquals(4, counts[0]);
        assertEquals(0, counts[1]);
        assertEquals(4, counts[2]);
    }
}
