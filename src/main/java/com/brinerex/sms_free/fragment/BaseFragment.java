/*
 * Base for the app's fragments that fixes the order of view creation. The old root view is
 * detached, a subclass inflates a new one, fills it in processCreateView, and then registers its
 * receiver. The base also gives subclasses a non-null context and a MainActivity fallback. It
 * opens the detail screen for a ringtone and pauses the shared player when the fragment pauses.
 */
package com.brinerex.sms_free.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinerex.sms_free.DetailActivity;
import com.brinerex.sms_free.MainActivity;
import com.brinerex.sms_free.MainApplication;
import com.brinerex.sms_free.ThePlayer;
import com.brinerex.sms_free.Utils;
import com.brinerex.sms_free.model.Ringtone;
import com.google.gson.Gson;

public abstract class BaseFragment extends Fragment {
    protected View rootView = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A root view kept from an earlier creation may still sit in its old parent. Removing it
        // avoids a view with two parents if a subclass returns it again.
        if (rootView != null) {
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null) {
                    parent.removeView(rootView);
                }
            } catch (Exception ex) {
                Utils.LOG(ex);
            }
        }

        rootView = getRootView(inflater);

        // A failure while filling the view is only logged, so the view is still returned and the
        // receiver still registered.
        try {
            processCreateView();
        } catch (Exception ex) {
            Utils.LOG(ex, "Error: ");
        }
        registerReceiver();

        return rootView;
    }

    /**
     * Resets the shared player, then passes the ringtone as Gson JSON under "keysendring" and the
     * autoplay flag under "isPlay".
     */
    protected void goToDetailActivity(Ringtone ringtone, boolean isPlay) {
        ThePlayer.getInstance().reset();
        Intent intent = new Intent(getContext(), DetailActivity.class);
        intent.putExtra("keysendring", new Gson().toJson(ringtone));
        intent.putExtra("isPlay", isPlay);
        getContext().startActivity(intent);
    }

    /**
     * Falls back to MainActivity's static instance when detached. The cast assumes the host
     * activity is a MainActivity.
     */
    protected MainActivity getMainActivity() {
        FragmentActivity context = getActivity();
        if (context == null) {
            return MainActivity.getInstance();
        }
        return (MainActivity) context;
    }

    /**
     * Returns the application context when detached, so callers can still register receivers or
     * start activities.
     */
    @Override
    public Context getContext() {
        Context context = super.getContext();
        if (context == null) {
            return MainApplication.getInstance().getApplicationContext();
        }
        return context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        ThePlayer.getInstance().pause();
    }

    protected void showWaitProgressBar() {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.showWaitProgressBar();
        }
    }

    protected void hideWaitProgressBar() {
        MainActivity activity = getMainActivity();
        if (activity != null) {
            activity.hideWaitProgressBar();
        }
    }

    protected abstract View getRootView(LayoutInflater inflater);

    protected abstract void processCreateView();

    protected abstract void registerReceiver();
}
