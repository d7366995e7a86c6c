/*
 * Feeds a list view with three kinds of rows, chosen by item id: "native" rows, "loading"
 * placeholder rows, and real rows that are either ringtones or keyword headers. getItem never
 * fails on a bad position: it clamps the position or returns a loading placeholder. Every change
 * to the list goes through notifyDataRingtoneChanged, which resets the shared player's current
 * position to -1 before the list redraws. Each real row view gets a ViewHolder tag and is handed
 * to the optional LoadListener.
 */
package com.brinerex.sms_free.adapter;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinerex.sms_free.MainActivity;
import com.brinerex.sms_free.R;
import com.brinerex.sms_free.ThePlayer;
import com.brinerex.sms_free.listener.LoadListener;
import com.brinerex.sms_free.model.Ringtone;

import java.util.ArrayList;
import java.util.List;

public class ListRingtonesAdapter extends BaseAdapter {
    /**
     * Static and mutable, so every adapter instance shares these. getView overwrites them when it
     * draws keyword rows at positions 1 and 2.
     */
    public static String TOPNEWKEY = "topnew";
    public static String TOPDOWNKEY = "topdown";
    private LayoutInflater mInflater;
    private List<Ringtone> mRingtones = new ArrayList<Ringtone>();
    private MainActivity mainActivity;
    private LoadListener loadViewListener;

    public ListRingtonesAdapter(MainActivity mainActivity, List<Ringtone> ringtones) {
        mInflater = LayoutInflater.from(mainActivity);
        this.mainActivity = mainActivity;
        mRingtones = ringtones;
        // Starts with the player position at -1, the same reset that notifyDataRingtoneChanged
        // applies on every list change.
        ThePlayer.getInstance().setCurrentPos(-1);
    }

    @Override
    public int getCount() {
        if (mRingtones == null) return 0;
        return mRingtones.size();

    }

    @Override
    public Ringtone getItem(int pos) {
        // A null or empty list, or a negative position, yields a fresh placeholder with id
        // "loading", which getView draws as the loading row.
        if (getCount() <= 0 || mRingtones == null || mRingtones.isEmpty() || pos < 0)
            return Ringtone.newRingtone("loading");
        // Clamps an overlong position to the last item. For example, with 3 items, pos 5 steps
        // down to 2. The loop ends because the guard above ensures getCount() > 0.
        while (pos >= getCount()) {
            pos--;
        }
        return mRingtones.get(pos);
    }


    /**
     * Replaces the list reference outright. A null list is allowed, since getCount then reports 0.
     */
    public void setList(List<Ringtone> ringtones) {
        mRingtones = ringtones;
        notifyDataRingtoneChanged();
    }

    /**
     * Appends a page of results. With no current rows it adopts the given list reference.
     * Otherwise addAll adds into the current list object, which is the same list passed to the
     * constructor or to setList, so `list` must be non-null in that case.
     */
    public void updateData(List<Ringtone> list) {
        if (mRingtones == null || mRingtones.isEmpty()) {
            mRingtones = list;
        } else {
            mRingtones.addAll(list);
        }
        notifyDataRingtoneChanged();
    }

    public void notifyDataRingtoneChanged() {
        ThePlayer.getInstance().setCurrentPos(-1);
        notifyDataSetChanged();
    }

    /**
     * The listener receives each real row view after its holder tag is set. Native and loading
     * rows are not passed to it.
     */
    public void setLoadViewListener(LoadListener loadViewListener) {
        this.loadViewListener = loadViewListener;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int pos, View v, ViewGroup parent) {

        final Ringtone data = getItem(pos);
        // Native rows return the view passed in unchanged, or an empty view when there is none.
        if ("native".equals(data.getId())) {
            if (v == null) {
                v = new View(mainActivity);
            }
        } else if ("loading".equals(data.getId())) {
            // Loading rows are inflated fresh on every call, and the recycled view v is ignored.
            v = mInflater.inflate(R.layout.layout_loading_item, null);
        } else {
            ViewHolder holder = new ViewHolder();
            // Real rows are also inflated fresh on every call instead of reusing v, so holder
            // fields always point at this new view.
            v = mInflater.inflate(R.layout.listview_ringtones, null);
            holder.layout = (RelativeLayout) v.findViewById(R.id.list_ringtone_layout);
            holder.imgStatus = (ImageView) v.findViewById(R.id.icon_list_ringtone_status);
            holder.tvRingtoneName = (TextView) mainActivity.getViewById(v, R.id.ringtone_list_name);
            holder.btnClick = (ImageButton) v.findViewById(R.id.btn_click);
            // Tags the row layout with its Ringtone so that click handling can recover the item
            // from the view.
            holder.layout.setTag(data);
            // Non-ringtone rows are keyword rows. They hide the left icon and the action button,
            // centre the text and add bottom padding.
            if (!data.isRingtone()) {
                v.findViewById(R.id.layout_icon_left).setVisibility(View.GONE);
                holder.btnClick.setVisibility(View.GONE);

                holder.tvRingtoneName.setGravity(Gravity.CENTER);
                int paddingBottom = mainActivity.getResources().getDimensionPixelOffset(R.dimen.keyword_padding_bottom);
                holder.layout.setPadding(0, 0, 0, paddingBottom);

            } else {
                v.findViewById(R.id.layout_icon_left).setVisibility(View.VISIBLE);
                // If the id is not numeric, parsing fails silently and idPlaying stays 0. Such a
                // row then shows the pause icon only when the player position is 0.
                long idPlaying = 0;
                try {
                    idPlaying = Long.valueOf(data.getId());
                } catch (Exception e) {
                }
                // Icon choice: pause when the player position equals this row's numeric id;
                // otherwise the normal icon for online items; otherwise the download icon.
                if (data != null && ThePlayer.getInstance().getPos() == (idPlaying)) {
                    holder.imgStatus.setImageResource(R.drawable.icon_pause);
                } else if (data.isOnline()) {
                    holder.imgStatus.setImageResource(R.drawable.icon_normal);
                } else {
                    holder.imgStatus.setImageResource(R.drawable.download_icon);
                }
                holder.btnClick.setVisibility(View.VISIBLE);
            }

            String rName = data.getName();
            if (!data.isRingtone()) {
                // Among keyword rows, positions 0 to 2 get fixed header texts. Drawing positions 1
                // and 2 also stores their names in TOPNEWKEY and TOPDOWNKEY, which start as the
                // keys that links pass until those rows are drawn.
                if (pos == 0) {
                    holder.tvRingtoneName.setText(R.string.search_trends);
                    holder.tvRingtoneName.setAllCaps(true);
                } else if (pos == 1) {
                    TOPNEWKEY = rName;
                    holder.tvRingtoneName.setText(R.string.top_new);
                } else if (pos == 2) {
                    TOPDOWNKEY = rName;
                    holder.tvRingtoneName.setText(R.string.top_downloads);
                } else {
                    // Only the position-0 header sets all-caps, so other keyword rows turn it off
                    // explicitly.
                    holder.tvRingtoneName.setAllCaps(false);
                    holder.tvRingtoneName.setText(rName);
                }
            } else {
                holder.tvRingtoneName.setText(rName);
            }
            // Stores the holder on the row view so the load listener can reach the row's widgets.
            v.setTag(holder);
            if (loadViewListener != null)
                loadViewListener.setListener(v);

        }

        return v;
    }

    public class ViewHolder {
        public RelativeLayout layout;
        public ImageButton btnClick;
        public TextView tvRingtoneName;
        public ImageView imgStatus;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}
