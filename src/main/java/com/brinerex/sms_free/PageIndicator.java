package com.brinerex.sms_free;

import android.support.v4.view.ViewPager;

/**
 * An indicator bound to a ViewPager. It extends the page listener so it receives page changes.
 */
public abstract interface PageIndicator
  extends ViewPager.OnPageChangeListener
{
  public abstract void notifyDataSetChanged();
  
  public abstract void setCurrentItem(int item);
  
  public abstract void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
  
  public abstract void setViewPager(ViewPager view);
  
  public abstract void setViewPager(ViewPager view, int initialPosition);
}
