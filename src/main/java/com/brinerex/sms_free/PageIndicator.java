/*
 * Interface for a ViewPager page indicator: it listens for page changes, binds to a pager and
 * selects or refreshes pages.
 */
package com.brinerex.sms_free;

import android.support.v4.view.ViewPager;

public interface PageIndicator
  extends ViewPager.OnPageChangeListener
{
  void notifyDataSetChanged();
  
  void setCurrentItem(int item);
  
  void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
  
  void setViewPager(ViewPager view);
  
  void setViewPager(ViewPager view, int initialPosition);
}
