/*
 * Search page that lists ringtones. An empty key loads trending keywords through SearchTrendTask.
 * A non-empty key first shows the offline ringtones whose names match, then fetches online results
 * one page at a time through SearchRingtoneTask and appends each page. Reaching the end of the
 * list asks for the next page, at most once a second, until a page comes back empty. Both tasks
 * hold the fragment by WeakReference and check that it is still attached before touching views.
 * Each new search and onDestroyView cancel running tasks.
 */
package com.brinerex.sms_free.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brinerex.sms_free.MainActivity;
import com.brinerex.sms_free.NetChecker;
import com.brinerex.sms_free.R;
import com.brinerex.sms_free.Utils;
import com.brinerex.sms_free.adapter.ListRingtonesAdapter;
import com.brinerex.sms_free.listener.SearchListener;
import com.brinerex.sms_free.model.Ringtone;
import com.brinerex.sms_free.request.DownService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SearchFragment extends ListBaseFragment {

	/**
	 * Trimmed key of the current search. Scroll paging runs only while it is non-empty, so the
	 * trend list never pages.
	 */
	private String keepKeySearch = "";
	/**
	 * Static, so it is shared by all instances and outlives this one. It holds the first visible
	 * row and is restored when the adapter is first created.
	 */
	public static int currentScrollIndex = 0;
	/**
	 * Set when a page comes back empty, which stops scroll loading. Only doSearch clears it.
	 */
	private boolean isLastPage = false;
	/**
	 * Each field holds the latest task of its kind, so a new search and onDestroyView can cancel
	 * it.
	 */
	private SearchTrendTask searchTrendTask;
	private SearchRingtoneTask searchRingtoneTask;
	/**
	 * Counted up on the main thread before each page request, which gets its page number with it.
	 * doSearch resets it to 0, so the first request asks for page 1.
	 */
	private int lastPage = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	protected void afterCreateView() {
		MainActivity mainActivity = getMainActivity();
		
		mainActivity.setSearchListener(getClass().getName(), searchListener);
		// A null key becomes "", which doSearch turns into the trending-keyword list.
		String strkeySearch = mainActivity.getSetSearchKey();
		strkeySearch = strkeySearch == null ? "" : strkeySearch;
		searchListener.doSearch(strkeySearch);
		
	}

	@Override
	public void onDestroyView() {
		
		if (searchTrendTask != null) {
			searchTrendTask.cancel(true);
			searchTrendTask = null;
		}

		if (searchRingtoneTask != null) {
			searchRingtoneTask.cancel(true);
			searchRingtoneTask = null;
		}

		super.onDestroyView();
	}
	
	private void doSearchListener(String strKeySearch) {
		// When offline, no request starts and no progress bar is shown.
		if (NetChecker.isOnline(getContext(), true)) {
			showWaitProgressBar();
			if (Utils.isEmpty(strKeySearch)) {
				// The trend list has no pages, so the counter goes back to zero.
				lastPage = 0;
				searchTrendTask = new SearchTrendTask(this);
				searchTrendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				searchRingtoneTask = new SearchRingtoneTask(this);
				// Example: doSearch sets lastPage to 0, the first call sends "1", and later
				// scroll-end calls send "2", "3" and so on.
				lastPage++;
				searchRingtoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strKeySearch, String.valueOf(lastPage));
			}
		}

	}

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		
		long lastRun = 0;
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			currentScrollIndex = firstVisibleItem;

			// A list that fits on screen never pages. Example: 8 rows, 8 visible gives no request.
			if (visibleItemCount < totalItemCount && totalItemCount != 0) {
				// True when the last row is visible. Example: first 10, visible 10, total 20 gives
				// 20 == 20.
				if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
					long currentTimeMillis = System.currentTimeMillis();
					// onScroll keeps firing while the bottom row stays visible. lastRun lets
					// through only one request per 1000 ms.
					if (!isLastPage && keepKeySearch!= null && keepKeySearch.length() > 0
							&& currentTimeMillis - lastRun > 1000) {
						lastRun = currentTimeMillis;
						doSearchListener(keepKeySearch);
					}
				}
			}
		}
	};
	
	private SearchListener searchListener = new SearchListener() {

		@Override
		public void doSearch(String searchKey) {
			// Results still coming for the previous search must not reach the new list.
			if (searchTrendTask != null) {
				searchTrendTask.cancel(true);
			}
			if (searchRingtoneTask != null) {
				searchRingtoneTask.cancel(true);
			}
			currentScrollIndex = 0;
			lastPage = 0;
			isLastPage = false;
			// searchKey must be non-null; afterCreateView passes "" in place of null.
			searchKey = searchKey.trim();
			keepKeySearch = searchKey;
			
			if (!searchKey.isEmpty()) {
				// Matching ignores case. Example: key "Bell" matches a ringtone named "jingle
				// bells".
				List<Ringtone> defaultRingtone = Utils.loadDefaultOfflineRingtones(getContext());
				List<Ringtone> list = new ArrayList<>();
				for (Ringtone ringtone : defaultRingtone) {
					if (ringtone.getName().toLowerCase().contains(searchKey.toLowerCase())) {
						list.add(ringtone);
					}
				}
				// Replaces the list with the offline matches. Online pages are then appended to
				// it.
				loadData(list, false);
				doSearchListener(searchKey);
			}else{
				doSearchListener(searchKey);
			}
		}
	};

	private static class SearchTrendTask extends AsyncTask<String, Void, List<Ringtone>> {

		private WeakReference<SearchFragment> fragmentRef;

		public SearchTrendTask(SearchFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected List<Ringtone> doInBackground(String... params) {
			// Keywords come back as Ringtone objects and replace the whole list.
			return DownService.getKeywords();
		}

		@Override
		protected void onPostExecute(List<Ringtone> retlist) {
			SearchFragment fragment = fragmentRef.get();
			// A null activity means the fragment has left its activity, so its views must not be
			// touched.
			if (fragment == null || fragment.getActivity() == null || fragment.getActivity().getApplicationContext() == null) {
				return;
			}
			fragment.loadData(retlist, false);
			fragment.hideWaitProgressBar();
		}
	}

	private static class SearchRingtoneTask extends AsyncTask<String, ProgressBar, List<Ringtone>> {
		private WeakReference<SearchFragment> fragmentRef;

		public SearchRingtoneTask(SearchFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		protected List<Ringtone> doInBackground(String... params) {
			List<Ringtone> list = new ArrayList<>();
			SearchFragment fragment = fragmentRef.get();
			if (fragment == null || fragment.getActivity() == null || fragment.getActivity().getApplicationContext() == null) {
				// The fragment is gone before any work starts, so the task stops with an empty
				// list.
				cancel(true);
				return Collections.emptyList();
			}
			
			if (params != null && params.length > 0 && params[0] != null && !params[0].isEmpty()) {
				String strSearch = params[0];
				
				// params[1] is the page number that doSearchListener sends.
				int page = Integer.parseInt(params[1]);
				
				if (strSearch.equalsIgnoreCase(ListRingtonesAdapter.TOPDOWNKEY)) {
					// These two keys return only page 1. Later pages stay empty, which
					// onPostExecute takes as the last page.
					if (page == 1) {
						list = DownService.topdownRingtone();		
					}
				} else if (strSearch.equalsIgnoreCase(ListRingtonesAdapter.TOPNEWKEY)) {
					if (page == 1) {
						list = DownService.topnewRingtone();
					}
				} else {
					list = DownService.searchRingtone(strSearch, page);
				}
			}

			return list;
		}

		@Override
		protected void onPostExecute(List<Ringtone> result) {
			
			SearchFragment fragment = fragmentRef.get();
			if (fragment == null || fragment.getActivity() == null || fragment.getActivity().getApplicationContext() == null) {
				cancel(true);
				return;
			}
			
			// A null or empty page ends paging and shows a "no record" toast.
			if (result != null && result.size() > 0) {
				fragment.isLastPage = false;
				fragment.loadData(result, true);
			} else {
				fragment.isLastPage = true;
				Toast.makeText(fragment.getContext(), R.string.no_record, Toast.LENGTH_SHORT).show();
			}
			fragment.hideWaitProgressBar();
		}
	}

	/**
	 * The first call creates the adapter and attaches the click, scroll and load listeners. Later
	 * calls replace the rows, or add to them when bAppend is true. A null list counts as empty.
	 */
	public synchronized void loadData(final List<Ringtone> list,
			boolean bAppend) {
		
		List<Ringtone> rList = list == null ? new ArrayList<Ringtone>() : list;
		
		if (mListView.getAdapter() == null) {
			ListRingtonesAdapter listRingtonesAdapter = new ListRingtonesAdapter(
					getMainActivity(), rList);
			listRingtonesAdapter.setLoadViewListener(loadListener);
			mListView.setOnItemClickListener(itemClick);
			mListView.setOnScrollListener(scrollListener);
			// Restores the row kept in the static currentScrollIndex.
			mListView.setSelection(currentScrollIndex);
			mListView.setAdapter(listRingtonesAdapter);
			
			
		} else {
			ListRingtonesAdapter listRingtonesAdapter = ((ListRingtonesAdapter) mListView
					.getAdapter());
			if (bAppend) {
				listRingtonesAdapter.updateData(rList);
			} else {
				listRingtonesAdapter.setList(rList);
			}
		}
		if(getActivity() != null){
			if (NetChecker.isOnline(getContext(), true)) {
				// Without data the list only wraps its content
				if(rList.isEmpty()){
					// Height changes are applied only while online.
					mListView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				}else{
					mListView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
				}
			}
		}
		
	}

	@Override
	protected void doOnClickWithURLEmpty(Ringtone currentObj) {
		super.doOnClickWithURLEmpty(currentObj);
		
		MainActivity mainActivity = getMainActivity();
		
		mainActivity.setTextSearch(currentObj.getName(), false);
		mainActivity.doFocusEditSearch(View.GONE);
		searchListener.doSearch(currentObj.getName());
	}

	@Override
	protected BroadcastReceiver getBroadcastReceiver() {
		if (update == null) {
			update = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					List<String> lstNotGetNotify = intent
							.getStringArrayListExtra("keyNotGetBroadCast");
					// A missing or empty list is replaced with one holding this class, so such
					// broadcasts are ignored here.
					lstNotGetNotify = lstNotGetNotify == null
							|| lstNotGetNotify.isEmpty() ? Arrays
							.asList(SearchFragment.class.toString())
							: lstNotGetNotify;
					if (!lstNotGetNotify.contains(SearchFragment.class.toString())) {

						// The broadcast can arrive before the list has an adapter.
						if (mListView == null || mListView.getAdapter() == null) {
							return;
						}
						((ListRingtonesAdapter) mListView.getAdapter())
								.notifyDataRingtoneChanged();

					}
				}
			};
		}
		return update;
	}

}
