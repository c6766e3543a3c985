/*
 * Feeds an autocomplete dropdown with people whose full name contains the typed text. The
 * constructor copies the given people into a source list, while the displayed list starts empty
 * and is filled only when a filter pass publishes at least one match. getView renders rows from
 * the displayed list and marks the text set through setHighlightText inside each name. Filtering
 * always scans the full source list, so each query is matched against every person rather than
 * against the previous results.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.api.data.PersonBase;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

import java.util.ArrayList;
import java.util.List;

public class PersonBaseAutocompleteAdapter extends BaseAdapter implements Filterable
{
    /**
     * Rows currently shown. It stays empty until a filter pass publishes matches and is left
     * unchanged when a pass finds none.
     */
    private List<PersonBase> mData;
    /**
     * Full candidate list copied at construction. Filtering reads only this list, never mData.
     */
    private List<PersonBase> mSource;
    private final LayoutInflater mInflater;
    /**
     * Null when no highlight is set. Kept non-empty by setHighlightText.
     */
    private String mHighlightText;

    public PersonBaseAutocompleteAdapter(Context context, ArrayList<PersonBase> data)
    {
        super();
        mData = new ArrayList<>();
        mSource = new ArrayList<>();

        mInflater = LayoutInflater.from(context);
        mSource.addAll(data);
    }

    @Override
    public int getCount()
    {
        return mData.size();
    }

    @Override
    public PersonBase getItem(int position)
    {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        // A recycled row already has its typeface applied, so the font is set up only when a row
        // is inflated.
        if (view == null) {
            view = mInflater.inflate(R.layout.list_view_row_autocomplete_person, viewGroup, false);
            FontHelper.setTypeface(view);
        }

        final TextView nameView = view.findViewById(R.id.name);
        final ImageView thumbnailView = view.findViewById(R.id.photo);

        PersonBase person = getItem(i);
        // With a highlight, its occurrences in the name are marked. Otherwise the plain name is
        // shown, with "-" as the fallback.
        if(!TextUtils.isEmpty(mHighlightText)) {
            ViewHelper.setTextOccurrences(nameView, 0, 0, true, false, person.getFullName(), new String[]{mHighlightText});
        } else {
            ViewHelper.set(nameView, person.getFullName(), "-");
        }
        ViewHelper.set(thumbnailView, person.thumbnail, false);

        return view;
    }

    @Override
    public Filter getFilter()
    {
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence)
            {
                FilterResults results = new FilterResults();

                // A null or empty query leaves the results with no values and a count of 0, which
                // publishResults treats as no matches.
                if(charSequence != null) {
                    final String searchQuery = charSequence.toString();

                    if (!TextUtils.isEmpty(searchQuery)) {
                        List<PersonBase> filteredList = new ArrayList<>();

                        for (PersonBase p : mSource) {
                            // This is a case-insensitive substring match, so the query "ann"
                            // matches "Joanna Smith".
                            if(Tools.containsIgnoreCase(p.getFullName(), searchQuery)) {
                                filteredList.add(p);
                            }
                        }

                        results.values = filteredList;
                        results.count = filteredList.size();
                    }
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults)
            {
                // Zero matches do not clear mData. The previous rows are kept and observers are
                // told the data is invalidated instead.
                if (filterResults != null && filterResults.count > 0) {
                    mData.clear();
                    //noinspection unchecked
                    mData.addAll((List<PersonBase>) filterResults.values);
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    public void setHighlightText(CharSequence text)
    {
        // Empty text is stored as null, so getView's emptiness check skips highlighting.
        mHighlightText = TextUtils.isEmpty(text) ? null : text.toString();
    }
}
