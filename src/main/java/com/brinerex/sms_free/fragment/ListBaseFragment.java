/*
 * Shared ringtone list screen. It inflates the list layout, reads play limits from
 * RingPreferences, and wires row clicks so one tap plays, pauses or resumes a ringtone through the
 * shared ThePlayer. Once the play counter passes maxListen and isSupportInter is set, a tap on a
 * new ringtone opens the detail screen instead of playing in the list. Subclasses supply the
 * broadcast receiver for "UpdateListView" and fill the list in afterCreateView; onDestroy removes
 * the receiver.
 */
package com.brinerex.sms_free.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brinerex.sms_free.R;
import com.brinerex.sms_free.RingPreferences;
import com.brinerex.sms_free.ThePlayer;
import com.brinerex.sms_free.Utils;
import com.brinerex.sms_free.adapter.ListRingtonesAdapter;
import com.brinerex.sms_free.listener.Event;
import com.brinerex.sms_free.listener.EventListener;
import com.brinerex.sms_free.listener.LoadListener;
import com.brinerex.sms_free.model.Ringtone;

public abstract class ListBaseFragment extends BaseFragment {
    protected BroadcastReceiver update;
    protected ListView mListView;
    /**
     * Hides the wait bar, which playRingtone shows for online ringtones, when an event arrives.
     */
    protected EventListener<Ringtone> playRingtone = new EventListener<Ringtone>() {
        @Override
        public void onEvent(Event<Ringtone> event) {
            hideWaitProgressBar();
        }
    };

    /**
     * Used until processCreateView reads "max_listen" from preferences, which also defaults to 5.
     */
    private int maxListen = 5;
    private boolean isSupportInter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @Override
    protected View getRootView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_ringtones, null);
    }

    /**
     * Listens for "UpdateListView"; a null receiver skips registration. onDestroy calls
     * getBroadcastReceiver again, so it must return the same instance. A view made again drops
     * the earlier registration first, so the receiver is registered once.
     */
    @Override
    protected void registerReceiver() {
        BroadcastReceiver broadcast = getBroadcastReceiver();
        if (broadcast != null) {
            try {
                getContext().unregisterReceiver(broadcast);
            } catch (IllegalArgumentException notRegisteredYet) {
            }
            IntentFilter intentFilter = new IntentFilter("UpdateListView");
            getContext().registerReceiver(broadcast, intentFilter);
        }
    }

    @Override
    protected void processCreateView() {
        mListView = (ListView) rootView.findViewById(R.id.list_ringtone);
        mListView.setVisibility(View.VISIBLE);
        RingPreferences preferences = RingPreferences.getInstance();
        maxListen = preferences.getInteger("max_listen", 5);
        isSupportInter = preferences.isSupportInter();
        // Runs last, after mListView and the limits are set, so subclasses can fill the list.
        afterCreateView();
    }

    /**
     * Only rows whose layout tag is a Ringtone with isRingtone true react. The row's status icon
     * is passed so the player can update it.
     */
    protected AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long id) {
            RelativeLayout layoutRingTone = (RelativeLayout) view.findViewById(R.id.list_ringtone_layout);
            view.setSelected(true);

            Object tag = layoutRingTone.getTag();
            if (tag instanceof Ringtone) {
                Ringtone ringtone = (Ringtone) layoutRingTone.getTag();

                if (ringtone.isRingtone()) {
                    ImageView imgPlay = (ImageView) layoutRingTone.findViewById(R.id.icon_list_ringtone_status);
                    playRingtone(getMainActivity().getPlayerProgressBar(), imgPlay, ringtone);
                }
            }
        }
    };

    /**
     * Keys each ringtone by its id parsed as a long; a non-numeric id throws, is logged, and
     * nothing plays. Tapping the ringtone already loaded toggles pause and resume, while any other
     * ringtone counts as a new play.
     */
    protected void playRingtone(ProgressBar progressBar, ImageView imageView, Ringtone ringtone) {
        try {
            long id = Long.valueOf(ringtone.getId());
            ThePlayer player = ThePlayer.getInstance();
            if (player.getPos() != id) {
                // The test is strictly greater: with maxListen 5, a counter of 5 still plays here,
                // while 6 with isSupportInter opens the detail screen with autoplay.
                if (Utils.getPlayCounter() > maxListen && isSupportInter) {
                    goToDetailActivity(ringtone, true);
                } else {
                    if (ringtone.isOnline()) {
                        showWaitProgressBar();
                    }
                    // The position is set before play, so that getPos identifies this ringtone to
                    // later taps and to rows being redrawn.
                    player.setCurrentPos(id);
                    player.play(ringtone, getMainActivity(), progressBar, imageView);
                    Utils.upPlayCounter();
                }
            } else {
                player.pauseResume();
            }
        } catch (Exception ex) {
            Utils.LOG(ex);
        }
    }

    /**
     * Called for each row view, with the holder taken from the view's tag. One click listener
     * serves the status icon, the name and the button.
     */
    protected LoadListener loadListener = new LoadListener() {

        @Override
        public void setListener(View view) {
            final ListRingtonesAdapter.ViewHolder holder = (ListRingtonesAdapter.ViewHolder) view.getTag();
            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Ringtone ringtone = (Ringtone) holder.layout.getTag();
                    if (ringtone.isRingtone()) {
                        // The button opens the detail screen without playing. The status icon
                        // plays with itself as the icon to update, and the name text uses the
                        // row's status icon.
                        if (view.getId() == R.id.btn_click) {
                            goToDetailActivity(ringtone, false);
                        } else if (view instanceof ImageView) {
                            playRingtone(getMainActivity().getPlayerProgressBar(), (ImageView) view, ringtone);
                        } else {
                            playRingtone(getMainActivity().getPlayerProgressBar(), holder.imgStatus, ringtone);
                        }
                    } else {
                        // Rows that are not ringtones go to doOnClickWithURLEmpty only when they
                        // have a URL; the default hook does nothing.
                        if (ringtone.getUrl() != null) {
                            doOnClickWithURLEmpty(ringtone);
                        }
                    }
                }
            };
            holder.imgStatus.setOnClickListener(onClick);
            holder.tvRingtoneName.setOnClickListener(onClick);
            holder.btnClick.setOnClickListener(onClick);

            Ringtone dataTag = (Ringtone) holder.layout.getTag();

            // If the id cannot be parsed, favoriteId stays 0, and the row shows as playing only
            // when the player position is also 0. A null tag also lands in the catch, and then no
            // icon is set.
            long favoriteId = 0L;
            try {
                favoriteId = Long.valueOf(dataTag.getId());
            } catch (Exception ex) {
            }
            if (dataTag != null && ThePlayer.getInstance().getPos() == favoriteId) {
                holder.imgStatus.setImageResource(R.drawable.icon_playing);
                // Hands this row's icon to the player as its current view.
                ThePlayer.getInstance().setChangeView(holder.imgStatus);
            } else if (dataTag != null) {
                // Rows that are not playing show the normal icon when online and the download icon
                // otherwise.
                if (dataTag.isOnline()) {
                    holder.imgStatus.setImageResource(R.drawable.icon_normal);
                } else {
                    holder.imgStatus.setImageResource(R.drawable.download_icon);
                }
            }
        }
    };

    protected void afterCreateView() {

    }

    protected void doOnClickWithURLEmpty(Ringtone ringtone) {

    }

    @Override
    public void onDestroy() {
        try {
            // Must be the same receiver registered earlier. An unregister failure is only logged.
            BroadcastReceiver broadcast = getBroadcastReceiver();
            if (broadcast != null) {
                getContext().unregisterReceiver(broadcast);
            }
        } catch (Exception ex) {
            Utils.LOG(ex);
        }
        super.onDestroy();
        // Clearing rootView keeps a later onCreateView from trying to detach the destroyed
        // fragment's view.
        rootView = null;
    }

    protected abstract BroadcastReceiver getBroadcastReceiver();
}
