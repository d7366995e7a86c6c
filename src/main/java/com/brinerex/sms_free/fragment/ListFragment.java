/*
 * Fills the ringtone list. The home list merges downloaded ringtones with the default online ones,
 * or with the offline defaults when there are no online ones, skipping duplicates. A
 * "ReloadRingtones" event from MainActivity switches to the home list or to a top list fetched
 * through DownService on a background task. When the server preference is active, the bundled top
 * list shows at once and the fetched one replaces it on arrival. Every load goes through
 * loadData(List), which restores the scroll position kept in currentScrollIndex, and a broadcast
 * whose "keyNotGetBroadCast" extra is "HOMELIST" reloads the home list.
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

import com.brinerex.sms_free.MainActivity;
import com.brinerex.sms_free.NetChecker;
import com.brinerex.sms_free.RingPreferences;
import com.brinerex.sms_free.Utils;
import com.brinerex.sms_free.adapter.ListRingtonesAdapter;
import com.brinerex.sms_free.defaultdata.DefaultRingtoneLoader;
import com.brinerex.sms_free.listener.Event;
import com.brinerex.sms_free.listener.EventListener;
import com.brinerex.sms_free.model.Ringtone;
import com.brinerex.sms_free.request.DownService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ListFragment extends ListBaseFragment {
    /**
     * Static, so the position is shared by all instances and survives fragment recreation.
     * onScroll updates it and each load restores it.
     */
    public static int currentScrollIndex = 0;
    private LoadTopRingtone loadTopRingtone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void afterCreateView() {
        // Shows the home list before any reload event arrives.
        loadData();
        EventListener<MainActivity.LISTTYPE> eventListener = new EventListener<MainActivity.LISTTYPE>() {
            @Override
            public void onEvent(Event<MainActivity.LISTTYPE> event) {
                if (event.getEventType().equals("ReloadRingtones")) {
                    // A top list still being fetched must not replace the list asked for now.
                    if (loadTopRingtone != null) {
                        loadTopRingtone.cancel(true);
                    }
                    MainActivity.LISTTYPE listtype = event.getSource();
                    if (listtype == MainActivity.LISTTYPE.HOMELIST) {
                        loadData();
                    } else if (listtype == MainActivity.LISTTYPE.TOPNEW || listtype == MainActivity.LISTTYPE.TOPDOWN) {
                        loadTopRingtone = new LoadTopRingtone(ListFragment.this);
                        // The task runs on the thread pool. The bundled list below is shown
                        // synchronously and is replaced when the task finishes, unless the task is
                        // cancelled first.
                        loadTopRingtone.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listtype);

                        boolean isActiveServer = RingPreferences.getInstance().isActiveServer();
                        if (isActiveServer) {
                            if (listtype == MainActivity.LISTTYPE.TOPNEW) {
                                loadData(DefaultRingtoneLoader.loadDefaultRingtonesTopnew(getContext()));
                            } else {
                                loadData(DefaultRingtoneLoader.loadDefaultRingtonesTopDown(getContext()));
                            }
                        }
                    }
                }
            }
        };
        getMainActivity().setEventListener(eventListener);
    }

    @Override
    public void onDestroyView() {
        // Cancelling keeps onPostExecute from filling a list whose view is gone; AsyncTask then
        // calls onCancelled instead.
        if (loadTopRingtone != null) {
            loadTopRingtone.cancel(true);
            loadTopRingtone = null;
        }
        super.onDestroyView();
    }

    /**
     * Static and holding only a weak reference, so a pending fetch does not keep the fragment in
     * memory.
     */
    private static class LoadTopRingtone extends AsyncTask<MainActivity.LISTTYPE, Void, List<Ringtone>> {
        private WeakReference<ListFragment> weakReference;

        public LoadTopRingtone(ListFragment listFragment) {
            weakReference = new WeakReference<ListFragment>(listFragment);
        }

        @Override
        protected List<Ringtone> doInBackground(MainActivity.LISTTYPE... listtypes) {
            List<Ringtone> list = null;
            // Any list type other than TOPNEW fetches the top-downloaded list.
            if (listtypes[0] == MainActivity.LISTTYPE.TOPNEW) {
                list = DownService.topnewRingtone();
            } else {
                list = DownService.topdownRingtone();
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<Ringtone> newRingtones) {
            ListFragment listFragment = weakReference.get();
            // Loads the result only while the fragment is still attached to an activity. A null
            // result becomes an empty list in loadData.
            if (listFragment != null && listFragment.getActivity() != null && listFragment.getActivity().getApplicationContext() != null) {
                listFragment.loadData(newRingtones);
            } else {
                cancel(true);
            }
        }
    }

    /**
     * Downloaded ringtones go first, so they keep their place, and defaults equal to them are
     * skipped.
     */
    private synchronized void loadData() {
        List<Ringtone> allRingtones = new ArrayList<>();
        allRingtones.addAll(Utils.dataDownloaded());
        List<Ringtone> list = Utils.loadDefaultOnlineRingtones();
        // An empty online default list falls back to the offline defaults read with this
        // fragment's context.
        if (list.isEmpty()) {
            list = Utils.loadDefaultOfflineRingtones(getContext());
        }
        addList(allRingtones, list);
        loadData(allRingtones);
    }

    private void addList(List<Ringtone> allRingtones, List<Ringtone> list) {
        for (Ringtone ringtone : list) {
            // contains relies on Ringtone.equals and scans the whole list, so the cost grows with
            // the product of the two sizes.
            if (!allRingtones.contains(ringtone) ) {
                allRingtones.add(ringtone);
            }
        }
    }

    /**
     * The first call creates the adapter and attaches the click, scroll and row listeners; later
     * calls only swap the adapter's list.
     */
    private synchronized void loadData(List<Ringtone> list) {
        if (list == null) {
            list = new ArrayList();
        }
        ListRingtonesAdapter adapter = null;
        if (mListView.getAdapter() == null) {
            adapter = new ListRingtonesAdapter(getMainActivity(), list);
            adapter.setLoadViewListener(loadListener);
            mListView.setOnItemClickListener(itemClick);
            mListView.setOnScrollListener(scrollListener);
            mListView.setAdapter(adapter);
        } else {
            adapter = (ListRingtonesAdapter) mListView.getAdapter();
            adapter.setList(list);
        }
        // Restores the first visible row saved by the scroll listener.
        mListView.setSelection(currentScrollIndex);
        if (getActivity() != null) {
            NetChecker.isOnline(getContext(), true);
        }
        // A non-empty list fills its parent, and an empty one shrinks to its content.
        if (list.size() > 0) {
            mListView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            mListView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Records the first visible row on every scroll callback.
            currentScrollIndex = firstVisibleItem;
        }
    };

    @Override
    protected BroadcastReceiver getBroadcastReceiver() {
        // Created once and reused, because registerReceiver and onDestroy must get the same
        // instance to unregister it.
        if (update == null) {
            update = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String notGetBroadCast = intent.getStringExtra("keyNotGetBroadCast");
                    // Any other value of the extra, or no extra at all, is ignored.
                    if ("HOMELIST".equals(notGetBroadCast)) {
                        loadData();
                    }
                }
            };
        }
        return update;
    }
}
