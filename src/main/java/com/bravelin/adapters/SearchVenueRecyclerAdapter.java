/*
 * Shows venue search results in a RecyclerView as one flat list in which some entries are section
 * headers, marked by isHeader on the VenueNewLight itself. Venue rows show photo, name, translated
 * category and address, distance, and either a bar-deal badge or a follow or following marker.
 * Header rows show only the entry's name as a title. Category translation uses a VariablesResponse
 * read once in the constructor. Clicks on the row and its follow views go to one shared listener,
 * which maps the view back to its item through the position tag, getPosition and getItem; clear
 * and addAll change the list without notifying.
 */
package com.bravelin.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.VenueNewLight;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

import java.util.ArrayList;

public class SearchVenueRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final View.OnClickListener listener;

    private final ArrayList<VenueNewLight> mData = new ArrayList<>();
    /**
     * Read once at construction from the application context and reused for every bind instead of
     * being fetched per row.
     */
    private final VariablesResponse variables;

    public SearchVenueRecyclerAdapter(View.OnClickListener listener) {
        this.listener = listener;
        variables = AssetsManager.getVariablesSafe(BaseApplication.getAppContext());
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own flag picks the row type, so headers and venues share one list and
        // positions count both kinds.
        boolean isHeader = mData.get(position).isHeader;
        return isHeader ? HeaderViewHolder.TYPE : VenueViewHolder.TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case EmptyViewHolder.TYPE: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_row_empty, parent, false);
                return new EmptyViewHolder(v);
            }
            case VenueViewHolder.TYPE: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_row_main_venues_venue, parent, false);
                // Only venue rows get the row-level listener; header rows are inflated without
                // one.
                ViewHelper.setClickListener(v, listener);
                return new VenueViewHolder(v, listener);
            }
            case HeaderViewHolder.TYPE: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_row_main_venues_header, parent, false);
                return new HeaderViewHolder(v);
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FontHelper.setTypeface(holder.itemView);

        if (holder instanceof VenueViewHolder) {
            VenueViewHolder inHolder = (VenueViewHolder) holder;
            VenueNewLight item = mData.get(position);
            // Only venue rows are tagged here; the photo gets no tag, so a click routed through it
            // has no position of its own.
            inHolder.itemView.setTag(position);
            inHolder.mFollow.setTag(position);
            inHolder.mFollowing.setTag(position);

            ViewHelper.set(inHolder.mPhoto, item.thumbnail, false);
            ViewHelper.setOrHide(inHolder.mName, item.name);
            ViewHelper.setOrHide(inHolder.mAddress, Tools.join(", ", item.getCategoryTranslated(variables), item.getFullAddress()));
            // A positive distance is formatted with distance_with_label_format; a distance of 0 or
            // below hides the field.
            if (item.getDistance() > 0D) {
                ViewHelper.setOrHide(inHolder.mDistance, R.string.distance_with_label_format, item.getDistance());
            } else {
                // The cast selects the String overload of setOrHide for a null value, which hides
                // the view.
                ViewHelper.setOrHide(inHolder.mDistance, (String) null);
            }
            // A bar deal takes precedence: with a deal only the badge shows; without one,
            // following shows if followed and follow shows otherwise.
            ViewHelper.setVisible(inHolder.mBarDeal, item.hasBarDeal());
            ViewHelper.setVisible(inHolder.mFollowing, !item.hasBarDeal() && item.isFollowed());
            ViewHelper.setVisible(inHolder.mFollow, !item.hasBarDeal() && !item.isFollowed());

        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder inHolder = (HeaderViewHolder) holder;
            VenueNewLight item = mData.get(position);

            // Header entries reuse the name field as their section title.
            ViewHelper.setOrHide(inHolder.mTitle, item.name);
        } else if (holder instanceof EmptyViewHolder) {

        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public int getPosition(View view) {
        Integer pos = (Integer) view.getTag();
        if (pos == null) return -1;
        // Auto-unboxes the Integer tag; the null case is handled above.
        return pos;
    }

    public VenueNewLight getItem(View view) {
        return getItem(getPosition(view));
    }

    public VenueNewLight getItem(int position) {
        // Out-of-range positions, including -1 from an untagged view, return null.
        if (position >= 0 && mData.size() > position) {
            return mData.get(position);
        }
        return null;
    }

    public void clear() {
        mData.clear();
    }

    public void addAll(ArrayList<VenueNewLight> items) {
        // Appends to the current list; a null or empty list and null entries are skipped.
        if (items != null && !items.isEmpty()) {
            for (VenueNewLight item : items) {
                if (item == null) continue;
                mData.add(item);
            }
        }
    }

    public static class VenueViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 1;
        public final ImageView mPhoto;
        public final TextView mName;
        public final TextView mAddress;
        public final TextView mDistance;
        public final View mFollowing;
        public final View mFollow;
        public final View mBarDeal;

        public VenueViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            mPhoto = itemView.findViewById(R.id.photo);
            mName = itemView.findViewById(R.id.name);
            mAddress = itemView.findViewById(R.id.address);
            mDistance = itemView.findViewById(R.id.distance);
            mFollowing = itemView.findViewById(R.id.following);
            mFollow = itemView.findViewById(R.id.follow);
            mBarDeal = itemView.findViewById(R.id.bar_deal);

            // Only follow and following get their own listener here; the photo has none.
            ViewHelper.setClickListener(listener, mFollow, mFollowing);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 0;
        public final TextView mTitle;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 3;

        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
