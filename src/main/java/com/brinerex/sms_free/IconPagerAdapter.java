package com.brinerex.sms_free;

/**
 * Interface for a PagerAdapter to supply an icon resource with each page.
 */
public interface IconPagerAdapter {

    int getCount();

    /**
     * The icon resource for the page at index, from 0 to getCount() minus one.
     */
    int getIconResId(int index);
}
