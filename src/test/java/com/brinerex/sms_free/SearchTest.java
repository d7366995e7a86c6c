/*
 * Robolectric tests for the search page: keywords from the server or bundled for a country, paged
 * search results, keyword and top rows, typed suggestions, and links that open a search.
 * openSearch starts the main activity and presses the search button; list, tapRowName and
 * searchFor reach into the search fragment's list or the main activity, and names(search) is the
 * list the tests compare.
 */
package com.brinerex.sms_free;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.brinerex.sms_free.fragment.SearchFragment;
import com.brinerex.sms_free.model.Ringtone;
import com.brinerex.sms_free.request.DownService;
import com.brinerex.sms_free.request.HttpRequest;
import com.brinerex.sms_free.request.URLBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** Search, keywords, suggestions and links. */
public class SearchTest extends AppTestBase {
    /**
     * The keyword rows the stub server returns, in order; several tests wait for this list before
     * acting.
     */
    private static final List<String> KEYWORDS = Arrays.asList(
            "search_trends", "topnew", "topdown", "love", "pop", "rock", "piano", "happy", "funny");
    private MainActivity main;
    private SearchFragment search;

    private void openSearch() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        search = fragment(main, SearchFragment.class);
        main.findViewById(R.id.button_search_top).performClick();
        // The fragment and the button each ask for the keywords; both answers land first.
        settle();
    }

    private ListView list() {
        return search.getView().findViewById(R.id.list_ringtone);
    }

    private void tapRowName(int position) {
        // advance(20) lets the list lay out; the child index is the adapter position minus the
        // first visible position, since getChildAt counts only shown rows.
        advance(20);
        list().getChildAt(position - list().getFirstVisiblePosition()).findViewById(R.id.ringtone_list_name).performClick();
    }

    private void searchFor(String key) {
        // Puts the key in the search field, then presses the search button to run it.
        main.setTextSearch(key, true);
        main.findViewById(R.id.button_search_top).performClick();
    }

    @Test
    public void theSearchButtonOpensTheSearchPageWithTheServersKeywords() throws Exception {
        openSearch();
        assertEquals(1, main.getViewPagerMain().getCurrentItem());
        AutoCompleteTextView field = main.findViewById(R.id.edt_search);
        assertEquals(View.VISIBLE, field.getVisibility());
        assertEquals("", field.getText().toString());
        await(() -> names(search).equals(KEYWORDS), () -> names(search));
    }

    @Test
    public void withoutTheServerTheBundledKeywordsOfTheCountryShow() throws Exception {
        System.setProperty("remoteconfig.url", "");
        // With no remote config and country US kept, and the server pointed at a path with no
        // answer, the page falls back to the bundled keywords.
        RingPreferences.getInstance().putValue("getfulldata", true).putValue("setting_country", "US").clearKeepValues();
        awaitStartTask();
        URLBuilder.getInstance().setServer("http://down.example/nothing/");
        openSearch();
        await(() -> names(search).equals(Arrays.asList("search_trends", "topnew", "topdown", "happy", "piano", "guitar")),
                () -> names(search));
    }

    @Test
    public void aSearchListsMatchingOfflineDefaultsThenServerPagesUntilAnEmptyPage() throws Exception {
        openSearch();
        await(() -> names(search).equals(KEYWORDS));
        // A search made while another is loading shows only its own results.
        searchFor("love");
        searchFor("o");
        // Only the second search's 22 results show, the first three being bundled offline
        // ringtones that match o.
        await(() -> names(search).size() == 22, () -> names(search));
        settle();
        assertEquals(Arrays.asList("Soft Chime", "Message Pop", "Love Story"), names(search).subList(0, 3));

        scrollToEnd();
        await(() -> names(search).size() == 23, () -> names(search));
        // Sleeps over one second of real time between the two scrolls before the next page load.
        Thread.sleep(1100);
        scrollToEnd();
        // The next page is empty, so a toast says there are no more and the count stays 23.
        await(() -> "No more ringtones".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(23, names(search).size());
    }

    private void scrollToEnd() throws Exception {
        // The scroll listener is a private field of AbsListView; reading it by reflection lets the
        // test call onScroll as if the last 5 of total rows were shown.
        Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
        field.setAccessible(true);
        int total = list().getAdapter().getCount();
        ((AbsListView.OnScrollListener) field.get(list())).onScroll(list(), total - 5, 5, total);
    }

    @Test
    public void keywordAndTopRowsSearchAndBackClearsTheSearch() throws Exception {
        openSearch();
        await(() -> names(search).equals(KEYWORDS));
        // Row 3 is love in KEYWORDS; tapping its name searches it and fills the field.
        tapRowName(3);
        await(() -> names(search).equals(Arrays.asList("Love Story", "Love Me Tender", "Love Bird")), () -> names(search));
        assertEquals("love", ((AutoCompleteTextView) main.findViewById(R.id.edt_search)).getText().toString());

        // Back empties the field and brings the keyword rows back.
        main.onBackPressed();
        assertEquals("", ((AutoCompleteTextView) main.findViewById(R.id.edt_search)).getText().toString());
        await(() -> names(search).equals(KEYWORDS));

        List<String> topNewNames = namesOf(DownService.topnewRingtone());
        // Row 1 is topnew and lists DownService's top-new ringtones.
        tapRowName(1);
        await(() -> names(search).equals(topNewNames), () -> names(search));
    }

    private static List<String> namesOf(List<Ringtone> ringtones) {
        List<String> names = new ArrayList<>();
        for (Ringtone ringtone : ringtones) {
            names.add(ringtone.getName());
        }
        return names;
    }

    @Test
    public void typingTwoCharactersSuggestsFromTheServerAndPickingOneSearchesIt() throws Exception {
        openSearch();
        AutoCompleteTextView field = main.findViewById(R.id.edt_search);
        field.setText("lo");
        // advance(800) steps over the typing delay; two characters bring five server suggestions.
        advance(800);
        await(() -> field.getAdapter().getCount() == 5);
        assertEquals("Love Story", ((Ringtone) field.getAdapter().getItem(0)).getName());

        // A throwaway ListView gives onItemClick a parent whose adapter holds the suggestions;
        // picking item 0 fills the field and searches it.
        ListView dropDown = new ListView(main);
        dropDown.setAdapter(field.getAdapter());
        field.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        assertEquals("Love Story", field.getText().toString());
        await(() -> names(search).equals(Arrays.asList("Love Story")), () -> names(search));
    }

    @Test
    public void linksOpenTheSearchWithTheWordsOfTheirPath() throws Exception {
        // Each path's last part becomes the key: hyphens and underscores turn into spaces and
        // .html is dropped, while top-news and top-downloads map to topnew and topdown.
        String[][] links = {
                {"http://brinerex.example/bai-hat/love-story.html", "love story"},
                {"http://brinerex.example/tim-kiem/pop_rain", "pop rain"},
                {"http://brinerex.example/danh-muc/rock", "rock"},
                {"http://brinerex.example/top-news", "topnew"},
                {"http://brinerex.example/top-downloads", "topdown"},
        };
        for (String[] link : links) {
            // The splash activity is opened with a VIEW intent for the link; after advance(1000)
            // the activity it starts carries the key.
            Robolectric.buildActivity(SPlashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link[0]))).setup();
            advance(1000);
            Intent started = nextStartedActivity();
            assertEquals(link[1], started.getStringExtra("onSearchKey"));
            if (link[0].contains("/top-")) {
                // On a fresh start no keyword row has been drawn; the page still shows the top list.
                List<String> top = namesOf(link[1].equals("topnew") ? DownService.topnewRingtone() : DownService.topdownRingtone());
                search = fragment(Robolectric.buildActivity(MainActivity.class, started).setup().get(), SearchFragment.class);
                await(() -> names(search).equals(top), () -> names(search));
            }
        }

        // A main activity intent with onSearchKey opens page 1 with the key in the field and its
        // results listed.
        Intent intent = new Intent(app, MainActivity.class).putExtra("onSearchKey", "love story");
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        search = fragment(main, SearchFragment.class);
        await(() -> names(search).equals(Arrays.asList("Love Story")), () -> names(search));
        assertEquals(1, main.getViewPagerMain().getCurrentItem());
        assertEquals("love story", ((AutoCompleteTextView) main.findViewById(R.id.edt_search)).getText().toString());
    }
}
