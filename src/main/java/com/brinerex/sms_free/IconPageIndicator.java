/*
 * Draws one equal-width icon per page of the bound pager's adapter, keeps exactly the icon of
 * mSelectedIndex selected, and sits between the pager and an outside listener. setViewPager must
 * run first, because notifyDataSetChanged and setCurrentItem both use mViewPager. Selection can
 * come from three directions: a tap on an icon moves the pager, the pager's onPageSelected moves
 * the icons, and setCurrentItem moves both. Scroll and state callbacks are only passed on to
 * mListener.
 */
package com.brinerex.sms_free;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of page icons bound to a ViewPager. The icon of the current page is selected, tapping an
 * icon shows its page, and the pager's page changes are passed on to the listener that was set.
 */
public class IconPageIndicator extends LinearLayout implements PageIndicator {
    /**
     * Null until setViewPager; its adapter must implement IconPagerAdapter, or the cast in
     * notifyDataSetChanged throws ClassCastException.
     */
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    /**
     * Survives rebuilds of the icon row, so a refresh keeps the same page selected where it still
     * exists.
     */
    private int mSelectedIndex;

    public IconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    @Override
    public void notifyDataSetChanged() {
        removeAllViews();
        IconPagerAdapter iconAdapter = (IconPagerAdapter) mViewPager.getAdapter();
        for (int i = 0; i < iconAdapter.getCount(); i++) {
            // A final copy is needed because the anonymous listener cannot capture the changing
            // loop variable.
            final int index = i;
            ImageView view = new ImageView(getContext());
            view.setImageResource(iconAdapter.getIconResId(i));
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(index);
                }
            });
            // Width 0 with weight 1 splits the row evenly: three pages give each icon a third of
            // the width.
            addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Clamps after the adapter shrinks: index 2 with two pages becomes 1; with no pages it
        // becomes -1 and no icon is selected.
        if (mSelectedIndex >= iconAdapter.getCount()) {
            mSelectedIndex = iconAdapter.getCount() - 1;
        }
        setCurrentItem(mSelectedIndex);
    }

    @Override
    public void setCurrentItem(int item) {
        mSelectedIndex = item;
        // Moves the pager as well, so icons and page stay in step whichever side started the
        // change.
        mViewPager.setCurrentItem(item);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == item);
        }
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Binding the same pager again returns early, so this is never registered twice on it.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            // Detaches from the old pager so its page changes stop reaching this indicator.
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        view.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        // Runs after the rebuild so the requested page overrides the stored or clamped index.
        setCurrentItem(initialPosition);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Icons are updated before the outside listener hears of the new page.
        setCurrentItem(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
