/*
 * Supplies autocomplete suggestions for ringtone searches. The Filter fetches up to MAX_RESULTS
 * names from the server on Android's filter worker thread and then swaps in the result list on the
 * main thread. lastKeySearch suppresses a fetch when the same text arrives twice in a row.
 * setLastKeySearch lets callers seed it so that already-searched text is not fetched again.
 */
package com.brinerex.sms_free.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.brinerex.sms_free.R;
import com.brinerex.sms_free.model.Ringtone;
import com.brinerex.sms_free.request.DownService;

import java.util.ArrayList;
import java.util.List;

public class RAutoCompleteAdapter extends BaseAdapter implements Filterable {
    /**
     * Caps the number of suggestions requested from the server.
     */
    private static final int MAX_RESULTS = 5;
    private Context mContext;
    private List<Ringtone> resultList = new ArrayList<Ringtone>();
    private String lastKeySearch = "";

    public RAutoCompleteAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public Ringtone getItem(int index) {
        return resultList.get(index);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the item id.
        return position;
    }

    public void setLastKeySearch(String keyword) {
        lastKeySearch = keyword;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.dropdown_item_line, parent, false);
        }
        TextView text = ((TextView) convertView.findViewById(R.id.text_display));
        text.setText(getItem(position).getName());
        // Loads the typeface from assets on every getView call, including for recycled views.
        Typeface tyFace = Typeface.createFromAsset(mContext.getAssets(), "fonts/MyriadPro-BoldSemice.otf");
        text.setTypeface(tyFace);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Fetches only for non-empty text that differs from lastKeySearch. For example:
                // typing "ab" fetches and stores "ab"; "ab" again skips the fetch and resets
                // lastKeySearch to ""; a third "ab" fetches again. Empty text also resets it.
                if (constraint != null && constraint.length() > 0 && !lastKeySearch.equals(constraint.toString())) {
                    lastKeySearch = constraint.toString();
                    // Retrieve the autocomplete results.
                    List<Ringtone> suggestions = findRingtone(mContext, constraint.toString());
                    // Assign the data to the FilterResults
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                } else lastKeySearch = "";
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A fetch with no matches empties the list; no fetch (the same text again) keeps it.
                // Either way an empty result invalidates the data set.
                if (results != null && results.count > 0) {
                    // Unchecked cast: values is only ever set from findRingtone, which returns a
                    // list of Ringtone.
                    resultList = (List<Ringtone>) results.values;
                    notifyDataSetChanged();
                } else {
                    if (results != null && results.values != null) {
                        resultList = (List<Ringtone>) results.values;
                    }
                    notifyDataSetInvalidated();
                }
            }
        };
    }
    /**
     * Blocks on DownService while running inside performFiltering, which keeps the request off the
     * main thread. The context argument is not used.
     */
    private List<Ringtone> findRingtone(Context context, String key) {
        return DownService.getSuggestion(key, MAX_RESULTS);
    }
}
