/*
 * Shows one map-screen row per person: a rounded thumbnail, a name, a relative "last updated"
 * time, a coloured status dot and an update button. The row list grows through addAll and
 * updateStatus, which also keeps the friend map that the status and date lookups read. Status
 * colour and update time come from the static helpers of EventMapInfoWindowAdapter, using the
 * Friend stored under the row's id. setUI must be called before any row binds, because binding
 * reads the theme colours without a null check.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.PersonBase;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.data.map.Friend;
import com.bravelin.session.Session;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.ocpsoft.prettytime.PrettyTime;

public class EventMapFriendsRecyclerAdapter extends BaseRecyclerAdapter<PersonBase> {

    private final LayoutInflater inflater;
    private final View.OnClickListener listener;
    /**
     * Session user's id, read once at construction; addAll drops this id, and a row with this id
     * is coloured turquoise instead of by update age.
     */
    private final int userId;
    /**
     * Thumbnail side of 48dp and corner radius of 16dp, both converted to pixels once here and
     * reused by every bind.
     */
    private final int width;
    private final int radius;
    private final PrettyTime time;
    private UITheme mUI;

    /**
     * Last map passed to updateStatus, keyed by person id; while it is null, every row other than
     * the user's own gets a transparent status and no date.
     */
    private ConcurrentHashMap<Integer, Friend> friends;

    public EventMapFriendsRecyclerAdapter(Context context, View.OnClickListener listener) {
        super(context);
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.userId = Session.instance().getId();
        this.width = Tools.dpToPx(48);
        this.radius = Tools.dpToPx(16);
        this.time = new PrettyTime(Locale.getDefault());
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry yields -1, which onCreateViewHolder passes on to the base adapter instead
        // of inflating a profile row.
        PersonBase item = data.get(position);
        return item != null ? ProfileViewHolder.TYPE : -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ProfileViewHolder.TYPE) {
            View view = inflater.inflate(R.layout.list_view_row_event_map_friend, parent, false);
            // One listener serves the whole row here and the update button in the holder; the
            // position tags set during binding tell them apart by row.
            ViewHelper.setClickListener(view, listener);
            return new ProfileViewHolder(view, listener);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ProfileViewHolder) {
            ProfileViewHolder profileViewHolder = (ProfileViewHolder) holder;
            PersonBase item = data.get(position);

            // Holders are recycled, so the position tags are rewritten on every bind; the shared
            // click listener reads them to find the clicked row.
            profileViewHolder.itemView.setTag(position);
            profileViewHolder.mPhoto.setTag(position);
            profileViewHolder.mUpdate.setTag(position);

            RequestCreator requestCreator = Picasso.get()
                    .load(Resizer.resizeSquare250(item.getThumbnail()))
                    .noFade()
                    .resize(width, width)
                    .centerCrop()
                    .transform(
                            new SquareRoundedCornersTransformation(
                                    radius,
                                    0,
                                    width,
                                    SquareRoundedCornersTransformation.CornerType.ALL
                            )
                    );

            ViewHelper.setPicasso(profileViewHolder.mPhoto, requestCreator, false);

            // Computed once so the status dot and the update button decide from the same colour.
            int statusColor = getStatusColor(item);
            setStatusIndicator(profileViewHolder, statusColor);

            ViewHelper.setOrHide(profileViewHolder.mName, item.getFullName());
            ViewHelper.setTextColorInt(profileViewHolder.mName, mUI.getBackgroundTextColor());
            setDate(profileViewHolder, item);
            ViewHelper.setTextColorInt(profileViewHolder.mDate, mUI.getBackgroundTextColor());

            setStatusButton(profileViewHolder, item, statusColor);
            ViewHelper.setTintInt(profileViewHolder.mUpdateIcon, mUI.getPrimaryColor());
            ViewHelper.setTextColorInt(profileViewHolder.mUpdateText, mUI.getBackgroundTextColor());
        }
    }

    private void setStatusIndicator(ProfileViewHolder holder, int color) {
        ViewHelper.setBackgroundTint(holder.mStatusColor, color);
        ViewHelper.setVisible(holder.mStatus, color != android.R.color.transparent);
    }

    private void setStatusButton(ProfileViewHolder profileViewHolder, PersonBase item, int statusColor) {
        // A row marked as updating is cleared once its friend shows green, meaning updated within
        // five minutes, so the label switches back from "updating" to "update".
        if (item.isUpdating() && statusColor == R.color.green) {
            item.is_updating = false;
        }
        ViewHelper.setOrHide(profileViewHolder.mUpdateText, item.isUpdating() ? R.string.updating : R.string.update);
        // The button shows only for orange or stale rows and for the turquoise own row; it is
        // hidden for green and for rows with no friend data.
        ViewHelper.setVisible(profileViewHolder.mUpdate, statusColor != R.color.green && statusColor != android.R.color.transparent);
    }

    private void setDate(ProfileViewHolder profileViewHolder, PersonBase item) {
        // Missing map or missing friend gives a null calendar, which hides the date; otherwise
        // PrettyTime renders it relative to now.
        Calendar cal = EventMapInfoWindowAdapter.getLastUpdate(friends == null ? null : friends.get(item.getId()));
        ViewHelper.setOrHide(profileViewHolder.mDate, cal == null ? null : time.format(cal));
    }

    private int getStatusColor(PersonBase item) {
        if (item.getId() == userId) {
            return R.color.turquoise;
        } else {
            if (friends != null) {
                return EventMapInfoWindowAdapter.getColorRes(friends.get(item.getId()));
            }
        }
        return android.R.color.transparent;
    }

    @Override
    public void addAll(Collection<? extends PersonBase> newData) {
        // Null or empty input adds nothing; the list is not refreshed here, so callers notify the
        // RecyclerView themselves, as updateStatus does.
        if (newData != null && !newData.isEmpty()) {
            for (PersonBase entry : newData) {
                if (entry == null || entry.getId() == userId) {
                    continue;
                }
                data.add(entry);
            }
        }
    }

    /**
     * The map must be non-null. Friends already present, matched by id, are not replaced; their
     * rows re-read the new map when notifyDataSetChanged re-binds them. New friends are appended
     * in map iteration order.
     */
    public void updateStatus(ConcurrentHashMap<Integer, Friend> friends) {
        this.friends = friends;
        final List<PersonBase> items = new ArrayList<>();
        final Set<Map.Entry<Integer, Friend>> entries = friends.entrySet();
        boolean added;
        for (Map.Entry<Integer, Friend> entry : entries) {
            added = false;
            // Linear scan per friend, so this costs friends times rows comparisons.
            for (PersonBase param : data) {
                if (param.getId() == entry.getValue().getId()) {
                    added = true;
                    break;
                }
            }
            if (!added) items.add(entry.getValue());
        }
        addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Marks every participant whose id is in entries, then moves the marked ones ahead of the
     * rest. Index 0 is left out of the sort and keeps its place. Collections.sort is stable, so
     * order within each group is kept: [A,B,C,D] with entries {B,D} becomes [A,B,D,C].
     */
    public void sortByIds(final Collection<Integer> entries) {
        if (data.size() < 2) return;
        for (PersonBase participant : data) {
            if (participant == null) continue;
            participant.last = entries.contains(participant.getId());
        }
        final Comparator<PersonBase> comparator = new Comparator<PersonBase>() {
            public int compare(PersonBase param1, PersonBase param2) {
                if (param2.last == param1.last) return 0;
                if (param1.last) return -1;
                return 1;
            }
        };
        // subList is a live view, so sorting it reorders data in place.
        List<PersonBase> copy = data.subList(1, data.size());
        Collections.sort(copy, comparator);
        notifyDataSetChanged();
    }

    public void setUI(UITheme mUI) {
        this.mUI = mUI;
    }

    /**
     * Looks up every child view once per inflated row so binding does no findViewById calls.
     */
    public static class ProfileViewHolder extends RecyclerView.ViewHolder {

        public final static int TYPE = 1;

        public final ImageView mPhoto;

        public final TextView mName;
        public final TextView mDate;

        public final View mStatus;
        public final View mStatusColor;

        public final View mUpdate;
        public final TextView mUpdateText;
        public final ImageView mUpdateIcon;

        public ProfileViewHolder(@NonNull View itemView, View.OnClickListener listener) {
            super(itemView);

            mPhoto = itemView.findViewById(R.id.photo);
            mStatus = itemView.findViewById(R.id.status);
            mStatusColor = itemView.findViewById(R.id.status_color);

            mName = itemView.findViewById(R.id.name);
            mDate = itemView.findViewById(R.id.date);
            mUpdate = itemView.findViewById(R.id.action_update);
            mUpdateIcon = itemView.findViewById(R.id.action_update_icon);
            mUpdateText = itemView.findViewById(R.id.action_update_text);

            // The update button gets the same listener as the row; its position tag is set during
            // binding.
            ViewHelper.setClickListener(mUpdate, listener);
        }
    }

}
