/*
 * Shows a list of profiles in a RecyclerView, one row per profile with photo, name, an
 * age/city/country line and, when showFollow is set, a follow or following marker. Callers fill
 * the list with clear and addAll; neither calls a notify method, so refreshing the view is left to
 * the caller. One shared click listener is attached to each row and to its photo, follow and
 * following views. Each of those views is tagged with its adapter position on bind, so the
 * listener can map a clicked view back to its Profile through getPosition and getItem.
 */
package com.bravelin.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.Profile;
import com.bravelin.db.FavouritesHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

import java.util.ArrayList;

public class SearchResultsPeopleRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared by every row: it receives clicks on the row itself and on its photo, follow and
     * following views.
     */
    private final View.OnClickListener listener;

    private final ArrayList<Profile> mData = new ArrayList<>();
    /**
     * When false, the follow and following views are never touched on bind and keep whatever
     * visibility the layout gives them.
     */
    private final boolean showFollow;

    public SearchResultsPeopleRecyclerAdapter(View.OnClickListener listener, boolean showFollow) {
        this.listener = listener;
        this.showFollow = showFollow;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the profile type, so each row is inflated from the person layout.
        return ProfileViewHolder.TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case EmptyViewHolder.TYPE: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_row_empty, parent, false);
                return new EmptyViewHolder(v);
            }
            case ProfileViewHolder.TYPE: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_row_search_results_person, parent, false);
                // The row root gets the listener here; its child views get it in the
                // ProfileViewHolder constructor.
                ViewHelper.setClickListener(v, listener);
                return new ProfileViewHolder(v, listener);
            }
        }
        // Any view type without a case above, including HeaderViewHolder.TYPE, reaches this
        // return.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Applied on every bind because holders are recycled between positions.
        FontHelper.setTypeface(holder.itemView);

        if (holder instanceof ProfileViewHolder) {
            ProfileViewHolder inHolder = (ProfileViewHolder) holder;
            Profile item = mData.get(position);
            // Tags are rewritten on every bind because a recycled holder still carries its
            // previous position; for row 3 all four views are tagged 3, so a click on follow
            // resolves to mData.get(3).
            inHolder.itemView.setTag(position);
            inHolder.mPhoto.setTag(position);
            inHolder.mFollowing.setTag(position);
            inHolder.mFollow.setTag(position);
            Integer age = item.getAge();

            ViewHelper.set(inHolder.mPhoto, item.thumbnail, false);

            ViewHelper.setOrHide(inHolder.mName, item.getFullName());
            // Age is passed only when it is non-null and above zero; for example, age 27, city
            // Oslo and country Norway are joined with ", ", while an age of null or 0 passes null
            // in its place.
            ViewHelper.setOrHide(inHolder.mAddress, Tools.join(", ", age != null && age > 0 ? String.valueOf(age) : null, item.city, item.getCountryName()));


            if (showFollow) {
                // Overwrites the profile's is_followed with the locally stored favourites state on
                // each bind, so the markers follow local changes.
                item.is_followed = FavouritesHelper.isProfile(item.getId());
                // Exactly one of the two markers is visible: following when followed, follow
                // otherwise.
                ViewHelper.setVisible(inHolder.mFollowing, item.isFollowed());
                ViewHelper.setVisible(inHolder.mFollow, !item.isFollowed());
            }
        } else if (holder instanceof EmptyViewHolder) {

        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public int getPosition(View view) {
        // Reads the position tag set in onBindViewHolder; a view that was never tagged yields -1.
        Integer pos = (Integer) view.getTag();
        if (pos == null) return -1;
        return pos.intValue();
    }

    public Profile getItem(View view) {
        // A -1 position from an untagged view falls through to the null result of getItem(int).
        return getItem(getPosition(view));
    }

    public Profile getItem(int position) {
        // Out-of-range positions, including -1 and positions left over after clear, return null
        // rather than throwing.
        if (position >= 0 && mData.size() > position) {
            return mData.get(position);
        }
        return null;
    }

    public void clear() {
        mData.clear();
    }

    public void addAll(ArrayList<Profile> items) {
        // Items are appended to the current list rather than replacing it; a null or empty list
        // and null entries are skipped.
        if (items != null && !items.isEmpty()) {
            for (Profile item : items) {
                if (item == null) continue;
                mData.add(item);
            }
        }
    }

    public static class ProfileViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 1;
        public final ImageView mPhoto;
        public final TextView mName;
        public final TextView mAddress;
        public final View mFollowing;
        public final View mFollow;

        public ProfileViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            mPhoto = itemView.findViewById(R.id.photo);
            mName = itemView.findViewById(R.id.name);
            mAddress = itemView.findViewById(R.id.address);
            mFollowing = itemView.findViewById(R.id.following);
            mFollow = itemView.findViewById(R.id.follow);

            // All three children report to the same listener, and each carries the position tag,
            // so getItem(view) works for any of them.
            ViewHelper.setClickListener(listener, mFollow, mFollowing, mPhoto);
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
