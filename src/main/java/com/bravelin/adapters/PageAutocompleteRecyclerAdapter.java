/*
 * Lists Page results for an autocomplete field, one row per non-null item showing the page name
 * with the current search term marked in it. notifyTermChanged stores the term and rebinds every
 * row, so the marking follows typing without new data. All rows share one click listener, and each
 * row's tag holds its adapter position for that listener to read.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.community.Page;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class PageAutocompleteRecyclerAdapter extends BaseRecyclerAdapter<Page> {

    private final View.OnClickListener listener;

    private String term;

    public PageAutocompleteRecyclerAdapter(Context context, View.OnClickListener listener) {
        super(context);
        this.listener = listener;
    }

    public void notifyTermChanged(String newTerm) {
        term = newTerm;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries fall back to the base adapter's own view types and holders.
        Page item = data.get(position);
        if (item != null) {
            return PageViewHolder.TYPE;
        }
        return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case PageViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_page_autocomplete, parent, false);
                // The listener is attached once, when the row is inflated, so recycled rows keep
                // it.
                ViewHelper.setClickListener(view, listener);
                return new PageViewHolder(view);
            }
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int _position) {
        if (viewHolder instanceof PageViewHolder) {
            PageViewHolder holder = (PageViewHolder) viewHolder;
            Page item = data.get(_position);
            holder.itemView.setTag(_position);
            // Name
            ViewHelper.setOrHide(holder.mName, item.name);
            // The term is wrapped in a one-element array. It stays null until notifyTermChanged is
            // first called.
            ViewHelper.setTextOccurrences(
                    holder.mName,
                    0,
                    0,
                    true,
                    false,
                    item.name,
                    new String[] {term}
            );
        }
    }

    public static class PageViewHolder extends RecyclerView.ViewHolder {

        /**
         * Matched in onCreateViewHolder against the value getItemViewType returns for non-null
         * items.
         */
        public static final int TYPE = 1;

        public final TextView mName;

        public PageViewHolder(View rowView) {
            super(rowView);
            // Widgets
            mName = rowView.findViewById(R.id.name);
            // Fonts
            FontHelper.setTypeface(rowView);
        }
    }
}
