/*
 * Shows phone region codes in a RecyclerView, with each row holding the code, its international
 * dialling prefix and a flag emoji. Callers fill the list through clear and addAll, which do not
 * notify the adapter, so callers must trigger a refresh afterwards. Every region row shares one
 * click listener. Binding stores the row position as the view's tag so that getItem(View) can map
 * a clicked view back to its region. Empty region strings get a separate blank row type.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.phone.PhoneNumberUtilProvider;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collection;

public class PhoneRegionsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Region codes in display order. The list may hold empty strings, which render as blank rows,
     * but it never holds null because addAll drops nulls.
     */
    private final ArrayList<String> data;
    private final LayoutInflater inflater;
    private final View.OnClickListener listener;
    /**
     * Shared phone number utility used to look up the dialling code for each region.
     */
    private final PhoneNumberUtil util;

    public PhoneRegionsRecyclerAdapter(Context context, View.OnClickListener listener) {
        data = new ArrayList<>();
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.util = PhoneNumberUtilProvider.instance();
    }

    @Override
    public int getItemViewType(int position)
    {
        final String countryCode = getItem(position);
        // getItem also returns null for an out-of-range position, which maps to the empty row type
        // as well.
        if(TextUtils.isEmpty(countryCode)) {
            return EmptyViewHolder.TYPE;
        }

        return PhoneRegionViewHolder.TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view;

        if (viewType == PhoneRegionViewHolder.TYPE) {
            view = inflater.inflate(R.layout.list_view_row_phone_region, parent, false);
            // The same listener is attached to every region row. It can pass the clicked view to
            // getItem(View) to learn which region was chosen.
            ViewHelper.setClickListener(view, listener);
            return new PhoneRegionViewHolder(view);
        } else {
            view = inflater.inflate(R.layout.list_view_row_empty, parent, false);
            return new EmptyViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        if(holder instanceof PhoneRegionViewHolder) {
            PhoneRegionViewHolder h = (PhoneRegionViewHolder) holder;

            String item = data.get(position);
            // The position is stored as a tag so getPosition can resolve clicks. Rebinding a
            // reused view overwrites the tag.
            h.itemView.setTag(position);
            // For region "DE" this builds "DE +49 " followed by that region's flag emoji.
            String name = item
                    + " +"
                    + util.getCountryCodeForRegion(item)
                    + " " + PhoneNumberUtilProvider.regionCodeToEmoji(item);
            ViewHelper.setOrHide(h.mName, name);
        }
    }

    @Override
    public int getItemCount()
    {
        return data.size();
    }

    public int getPosition(View view)
    {
        // A view that was never bound as a region row, such as an empty row, has no tag and yields
        // -1.
        final Integer position = (Integer) view.getTag();
        if (position == null) {
            return -1;
        }
        return position;
    }

    public String getItem(View view)
    {
        return getItem(getPosition(view));
    }

    public String getItem(int position)
    {
        // This bounds check turns the -1 from getPosition into a null result.
        if(position >= 0 && data.size() > position) {
            return data.get(position);
        }

        return null;
    }

    public void clear()
    {
        data.clear();
    }

    public void addAll(@Nullable Collection<String> collection)
    {
        // Null or empty input leaves the list untouched.
        if(collection == null || collection.isEmpty()) {
            return;
        }

        for (String c : collection) {
            if (c == null) {
                continue;
            }
            data.add(c);
        }
    }

    public static class PhoneRegionViewHolder extends RecyclerView.ViewHolder
    {
        public static final int TYPE = 1;

        public final TextView mName;

        public PhoneRegionViewHolder(@NonNull View itemView)
        {
            super(itemView);

            mName = itemView.findViewById(R.id.name);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder
    {
        public static final int TYPE = 2;

        public EmptyViewHolder(@NonNull View itemView)
        {
            super(itemView);
        }
    }
}
