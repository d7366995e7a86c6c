/*
 * Builds the home screen as a ViewPager filled by MainFragmentAdapter, binds an IconPageIndicator
 * to it, and hands the pager to MainActivity. The view is inflated once and then reused: later
 * onCreateView calls return the same rootView after detaching it from its old parent. Page changes
 * reach onPageSelected through the indicator. There the new position goes to MainActivity and is
 * saved in a bundle, the shared player is reset, and the search field and footer are switched for
 * that page.
 */
package com.brinerex.sms_free.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinerex.sms_free.IconPageIndicator;
import com.brinerex.sms_free.MainActivity;
import com.brinerex.sms_free.R;
import com.brinerex.sms_free.ThePlayer;
import com.brinerex.sms_free.Utils;
import com.brinerex.sms_free.adapter.MainFragmentAdapter;

public class MainFragment extends BaseFragment implements ViewPager.OnPageChangeListener{
	private IconPageIndicator mIconIndicator;
	private ViewPager mPager;
	private MainFragmentAdapter mAdapter;
	
	@Override
	protected void registerReceiver() {
		
	}

	@Override
	protected void processCreateView() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Setup runs only while no view is cached. The else branch detaches the cached view first,
		// because a View can have only one parent and the framework attaches the returned view
		// again.
		if (rootView == null) {
			rootView = getRootView(inflater);
			mAdapter = new MainFragmentAdapter(getFragmentManager());
			try {
				mPager = (ViewPager) rootView.findViewById(R.id.pager);
				mIconIndicator = (IconPageIndicator) rootView.findViewById(R.id.iconIndicator);
				
				mPager.setAdapter(mAdapter);
				// Opens on the ringtone list page rather than on page 0.
				mPager.setCurrentItem(Utils.ListRingtoneFrag);
				
				mIconIndicator.setViewPager(mPager);
				// Page-change callbacks are registered on the indicator, so this fragment learns
				// of pages selected by swipe and by tab.
				mIconIndicator.setOnPageChangeListener(this);
				
				getMainActivity().setViewPagerMain(mPager);
			} catch (Exception e) {
				// A failure here is logged, and the partly set-up view is still returned.
				Utils.LOG(getClass().getName(), "Error: .... ", e);
			}
		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}

		return rootView;
	}

	@Override
	protected View getRootView(LayoutInflater inflater) {
		// Also stores the inflated view in rootView, so the field is set as soon as this returns.
		rootView = inflater.inflate(R.layout.fragment_home, null);
		return rootView;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		MainActivity mainActivity = getMainActivity(); 
		
		// Landing on the search page while scrolling from the more-apps page, when the last page
		// was not search, returns to the home list and skips the bookkeeping below.
		if (mainActivity.isScroll() && mainActivity.getCurrentListenerItem() == Utils.MoreAppFrag && Utils.SearchFrag == position && mainActivity.getLastItem() != Utils.SearchFrag) {
			mainActivity.setCurrentItem(Utils.ListRingtoneFrag, false);
			return;
		}
		
		Bundle bundle = new Bundle();
		// Saved under this class's name in MainActivity, so it records the last page reached past
		// the early return above.
		bundle.putInt("keyCurrentIndexFrag", position);
		
		mainActivity.doFragmentListener(position);
		mainActivity.putListBundle(MainFragment.class.toString(), bundle);
		// Runs on every page change that gets past the early return, so leaving a page resets the
		// shared player instance.
		ThePlayer.getInstance().reset();
		
		// The search page shows the search field and hides the footer. Every other page hides the
		// search field and shows the footer.
		if(position == Utils.SearchFrag){
			mainActivity.doFocusEditSearch(View.VISIBLE);
			mainActivity.hiddenFooter(View.GONE);
		}else{
			mainActivity.doFocusEditSearch(View.GONE);	
			mainActivity.hiddenEditerSearch(View.GONE);
			mainActivity.hiddenFooter(View.VISIBLE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}
}
