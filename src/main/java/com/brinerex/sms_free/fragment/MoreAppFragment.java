/*
 * Shows a grid of other apps that DownService fetches. processCreateView attaches an empty
 * adapter. Then, on each resume while the device is online, a background fetch starts only if the
 * grid is still empty, so a filled grid is not reloaded on later resumes.
 */
package com.brinerex.sms_free.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import com.brinerex.sms_free.MainActivity;
import com.brinerex.sms_free.NetChecker;
import com.brinerex.sms_free.R;
import com.brinerex.sms_free.adapter.MoreAppAdapter;
import com.brinerex.sms_free.model.App;
import com.brinerex.sms_free.request.DownService;

import java.util.ArrayList;
import java.util.List;

public class MoreAppFragment extends BaseFragment{

	private GridView grMoreApps;
	
	@Override
	protected void registerReceiver() {
		
	}

	@SuppressLint("InflateParams")
	@Override
	protected View getRootView(LayoutInflater inflater) {
		return inflater.inflate(R.layout.fragment_more_apps, null);
	}

	@Override
	protected void processCreateView() {
		grMoreApps = (GridView) rootView.findViewById(R.id.layout_more_apps).findViewById(R.id.gridView);
		grMoreApps.setAdapter(new MoreAppAdapter(getMainActivity(), new ArrayList<App>()));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (NetChecker.isOnline(getContext(), true)) {
			// A count of zero means no earlier fetch has filled the adapter.
			if (grMoreApps.getAdapter().getCount() == 0) {
				reloadApps();
			}
		}
	}

	private void reloadApps() {
		final MainActivity mainActivity = getMainActivity();
		// The progress bar shown here is hidden in onPostExecute once the list has arrived.
		mainActivity.showWaitProgressBar();
		new AsyncTask<String, Integer, List<App>>() {

			@Override
			protected List<App> doInBackground(String... params) {
				// Runs on a worker thread. The result reaches the adapter in onPostExecute on the
				// main thread.
				return DownService.getMoreApps();
			}

			@Override
			protected void onPostExecute(List<App> apps) {
				super.onPostExecute(apps);
				((MoreAppAdapter)grMoreApps.getAdapter()).setList(apps);
				if(mainActivity != null){
					mainActivity.hideWaitProgressBar();	
				}
			}
		}.execute("");
	}
}
