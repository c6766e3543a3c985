/*
 * Displays a list of currency code strings, each bound to one text row that shares a single click
 * listener. Empty strings get a blank row. Each currency row stores its position in its tag, so
 * getItem(View) can return the tapped code.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

import java.util.ArrayList;
import java.util.Collection;

public class CurrenciesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ArrayList<String> data = new ArrayList<>();

    private final View.OnClickListener listener;
    private final LayoutInflater inflater;

    public CurrenciesRecyclerAdapter(@NonNull Context context, @NonNull View.OnClickListener listener) {
        super();
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        String item = getItem(position);
        // TextUtils.isEmpty covers both a null result from an out-of-range position and an empty
        // string.
        if (TextUtils.isEmpty(item)) return EmptyViewHolder.TYPE;
        else return CurrencyViewHolder.TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case CurrencyViewHolder.TYPE:
                view = inflater.inflate(R.layout.list_view_row_currency, parent, false);
                // Only currency rows are clickable; blank rows get no listener.
                ViewHelper.setClickListener(view, listener);
                viewHolder = new CurrencyViewHolder(view);
                break;

            default:
                view = inflater.inflate(R.layout.list_view_row_empty, parent, false);
                viewHolder = new EmptyViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof CurrencyViewHolder) {
            CurrencyViewHolder holder = (CurrencyViewHolder) viewHolder;
            String code = data.get(position);
            // The position tag is what getPosition reads back when the listener fires.
            holder.itemView.setTag(position);
            ViewHelper.setOrHide(holder.mName, code);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public int getPosition(View view) {
        Integer position = (Integer) view.getTag();
        if (position == null) return -1;
        return position;
    }

    public String getItem(View view) {
        return getItem(getPosition(view));
    }

    /**
     * Returns null instead of throwing for -1 or a stale position past the end.
     */
    public String getItem(int position) {
        if (position >= 0 && data.size() > position) {
            return data.get(position);
        }
        return null;
    }

    /**
     * Neither clear nor addAll notifies the adapter; the caller has to call a notify method
     * afterwards.
     */
    public void clear() {
        data.clear();
    }

    public void addAll(Collection<String> items) {
        if (items == null || items.isEmpty()) return;
        for (String item : items) {
            // Nulls are dropped, but empty strings are kept and render as blank rows.
            if (item == null) continue;
            data.add(item);
        }
    }

    public static class CurrencyViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 1;

        public final TextView mName;

        public CurrencyViewHolder(View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.name);
            // The typeface is set once at creation, not on every bind.
            FontHelper.setTypeface(mName);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 2;

        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
