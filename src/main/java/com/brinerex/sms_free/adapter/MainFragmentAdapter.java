/*
 * Supplies the main pager both its fragments and, through IconPagerAdapter, the icon for each
 * page, so the pager and IconPageIndicator agree on page order. The page count is the length of
 * ICONS, three, and getItem maps a position through the Utils page constants.
 */
package com.brinerex.sms_free.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.brinerex.sms_free.IconPagerAdapter;
import com.brinerex.sms_free.R;
import com.brinerex.sms_free.Utils;
import com.brinerex.sms_free.fragment.ListFragment;
import com.brinerex.sms_free.fragment.MoreAppFragment;
import com.brinerex.sms_free.fragment.SearchFragment;

/**
 * The main pager's pages: the home list, search and more apps, at the Utils page indexes.
 */
public class MainFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
    /**
     * Order here is page order, and the length sets getCount.
     */
    private static final int[] ICONS = {
            R.drawable.page_home_icon, R.drawable.page_search_icon, R.drawable.page_more_icon
    };

    public MainFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment; any position other than the two named constants, the
        // home page included, gets a ListFragment.
        switch (position) {
            case Utils.SearchFrag:
                return new SearchFragment();
            case Utils.MoreAppFrag:
                return new MoreAppFragment();
            default:
                return new ListFragment();
        }
    }

    @Override
    public int getCount() {
        return ICONS.length;
    }

    @Override
    public int getIconResId(int index) {
        // An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return ICONS[index];
    }
}
