/*
 * Shows section headers as single text rows in a RecyclerView, taking the popup entries from
 * MainRecyclerAdapter.SectionHeader items kept in mData. Each row is tagged with its position when
 * bound, so the shared click listener can turn the clicked view back into its header through
 * getItem(View). The list is filled by clear and addAll, and neither one notifies the adapter, so
 * the caller has to notify for the RecyclerView to see changes.
 */
package com.bravelin.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

import java.util.ArrayList;

public class MainPopupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final LayoutInflater inflater;
    private final View.OnClickListener clickListener;
    /**
     * Section headers in display order. addAll skips null entries, so none are stored.
     */
    private final ArrayList<MainRecyclerAdapter.SectionHeader> mData = new ArrayList<>();
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * View type for text rows, where the row view itself is the TextView.
         */
        public static final int TYPE = 0;
        public final TextView mText;

        public ItemViewHolder(View view) {
            super(view);
            // The inflated row layout's root is cast directly, so it has to be a TextView.
            mText = (TextView) view;
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 1;

        public EmptyViewHolder(View view) {
            super(view);
        }
    }

    public MainPopupAdapter(final View.OnClickListener clickListener) {
        super();
        this.clickListener = clickListener;
        inflater = LayoutInflater.from(BaseApplication.getAppContext());
        hasStableIds();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        switch (viewType) {
            case ItemViewHolder.TYPE:
                final View itemView = inflater.inflate(R.layout.list_view_row_main_popup_item, parent, false);
                // One listener serves all rows, and the row's position tag identifies the item.
                ViewHelper.setClickListener(itemView, clickListener);

                return new ItemViewHolder(itemView);
            default:
                final View emptyView = inflater.inflate(R.layout.list_view_row_empty, parent, false);
                return new EmptyViewHolder(emptyView);
        }
    }


    @Override
    public long getItemId(int position) {
        // The header's id serves as the item id.
        return getItem(position).id;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Applies the app typeface to the row each time it is bound.
        FontHelper.setTypeface(holder.itemView);
        if (holder instanceof MainPopupAdapter.ItemViewHolder) {
            final MainPopupAdapter.ItemViewHolder item = (MainPopupAdapter.ItemViewHolder) holder;
            final MainRecyclerAdapter.SectionHeader data = mData.get(position);
            // Position tag that getPosition reads back when a row is clicked.
            item.itemView.setTag(position);
            ViewHelper.set(item.mText, data.title);
        } else if (holder instanceof EmptyViewHolder) {

        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        return ItemViewHolder.TYPE;
    }

    /**
     * Returns -1 for a view without a tag, which getItem then maps to null.
     */
    public int getPosition(final View view) {
        final Integer position = (Integer) view.getTag();
        if (position == null) {
            return -1;
        }
        return position;
    }

    public MainRecyclerAdapter.SectionHeader getItem(final View view) {
        return getItem(getPosition(view));
    }

    /**
     * Returns null for negative positions and positions past the end.
     */
    public MainRecyclerAdapter.SectionHeader getItem(int position) {
        if (position < 0 || mData.size() <= position) {
            return null;
        }

        return mData.get(position);
    }

    public void clear() {
        mData.clear();
    }

    /**
     * Appends the non-null headers. A null or empty list changes nothing.
     */
    public void addAll(final ArrayList<MainRecyclerAdapter.SectionHeader> data) {
        if (data == null || data.isEmpty()) {
            return;
        }

        for (MainRecyclerAdapter.SectionHeader item : data) {
            if (item == null) {
                continue;
            }
            mData.add(item);
        }
    }
}
