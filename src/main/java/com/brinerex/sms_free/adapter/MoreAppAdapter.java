/*
 * Shows a list of promoted apps, each with a name and an icon. Both the name and the icon open the
 * app by its url and report the click to the server. getView inflates a new row for every call and
 * starts a new icon download each time. The ViewHolder calls must run in order: first fill both
 * views, then target, then onClick, because each of those two methods throws if a view is missing.
 */
package com.brinerex.sms_free.adapter;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.sms_free.MainActivity;
import com.brinerex.sms_free.R;
import com.brinerex.sms_free.model.App;
import com.brinerex.sms_free.request.DownService;
import com.brinerex.sms_free.request.DownloadImageTask;
import com.brinerex.sms_free.request.LoadImageInfo;
import com.brinerex.sms_free.request.MakeURL;
import com.brinerex.sms_free.request.URLBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ringtone.apprater.AppRater;

/**
 * Adapter: bind data to view
 * Adapter: use get item view layout to View
 */
public class MoreAppAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private MainActivity activity;
    private List<App> mListApp = new ArrayList<App>();
    private Map<String, ViewHolder> imgLoaded = new HashMap<String, ViewHolder>();
    /**
     * One listener is shared by all rows; it gets the App from the clicked view's tag. The store
     * page opens only when the url is non-empty. The click report runs in every case, on a
     * background task, and its response is discarded.
     */
    private OnClickListener onClickApp = new OnClickListener() {

        @Override
        public void onClick(View v) {
            final App mapp = (App) v.getTag();
            if (mapp.getUrl() != null && !mapp.getUrl().isEmpty())
                AppRater.openById(v.getContext(), mapp.getUrl());
            new AsyncTask<MakeURL, Void, Void>() {

                @Override
                protected Void doInBackground(MakeURL... params) {
                    DownService.getSource(params[0], false);
                    return null;
                }
            }.execute(URLBuilder.getInstance().clickAdvertis(mapp.getId()));
        }
    };

    public MoreAppAdapter(MainActivity activity, List<App> mListApp) {
        this.activity = activity;
        this.mListApp = mListApp;

        mInflater = LayoutInflater.from(activity);
    }

    /**
     * Replaces the list and redraws. A null list shows no rows.
     */
    public void setList(List<App> list) {
        mListApp = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mListApp == null) return 0;
        return mListApp.size();
    }

    @Override
    public App getItem(int position) {
        // No bounds check: the position must be within 0 and getCount() - 1, or the list throws.
        return mListApp.get(position);
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // Always inflates a new view and ignores the recycled one.
        v = mInflater.inflate(R.layout.signle_more_app, null);
        App data = getItem(position);
        ViewHolder holder = new ViewHolder();
        if (imgLoaded.get(data.getUrlImg()) != null) {
            holder = imgLoaded.get(data.getUrlImg());
        }
        holder.appName = (TextView) activity.getViewById(v, R.id.title_more_app);
        holder.appIcon = (ImageView) activity.getViewById(v, R.id.icon_more_app);
        // target tags both views with the App and then onClick attaches the shared listener. This
        // order makes the tag available before any click can happen.
        holder.target(data).onClick(onClickApp);
        // Starts a new image download for the icon on every bind, including re-binds of the same
        // row.
        DownloadImageTask.newDownloadImageTask(LoadImageInfo.newLoadImageInfo(activity, holder.appIcon)).execute(data.getUrlImg());
        return v;
    }

    private class ViewHolder {
        public TextView appName;
        public ImageView appIcon;

        private void validateNull() {
            if (appName == null || appIcon == null) {
                throw new NullPointerException("Need set value for title and urlImage");
            }
        }

        /**
         * Sets the name and tags both the icon and the name with the App, so the shared click
         * listener can read it from either one.
         */
        public ViewHolder target(App app) {
            validateNull();
            appName.setText(app.getName());
            appIcon.setTag(app);
            appName.setTag(app);
            return this;
        }

        public ViewHolder onClick(OnClickListener onClickApp) {
            validateNull();
            appIcon.setOnClickListener(onClickApp);
            appName.setOnClickListener(onClickApp);
            return this;
        }
    }
}
