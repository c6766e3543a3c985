/*
 * Shows an event map's performances and sponsor blocks in one RecyclerView list whose items are
 * plain Objects, and picks a row layout from each item's runtime type. getItemViewType maps each
 * item to a type. onCreateViewHolder inflates the matching layout and wires the one shared click
 * listener. onBindViewHolder fills the row with colours from the current UITheme and tags each
 * clickable view with its adapter position, so the listener can tell rows apart. A static helper
 * sorts a performance list by time, in place.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.HasSponsor;
import com.bravelin.api.data.Performances;
import com.bravelin.api.data.Profile;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EventMapPerformancesRecyclerAdapter extends BaseRecyclerAdapter<Object> {
    private final View.OnClickListener listener;
    /**
     * Side of the square artist photo in px (48 dp); the rounded-corner transform also uses it.
     */
    private final int width;
    private final int radius;
    private final int sponsorBannerWidth;
    private final String sponsorButtonDefault;

    public EventMapPerformancesRecyclerAdapter(@NonNull Context context, @Nullable View.OnClickListener listener) {
        super(context);
        this.listener = listener;
        this.width = Tools.dpToPx(48);
        this.radius = Tools.dpToPx(16);
        // Target width of the sponsor banner: the full screen width in px, less 48 dp converted to
        // px.
        this.sponsorBannerWidth = Tools.getScreenWidthPx(context) - Tools.dpToPx(48);
        this.sponsorButtonDefault = context.getString(R.string.event_sponsor_button_text);
        // Gives the adapter a default theme, so binding has colours before setUI is ever called.
        mUI = UITheme.buildDefault(context);
    }

    @Override
    public int getItemViewType(int position) {
        Object o = getItem(position);
        if (o instanceof Performances.Performance) {
            // hidden performances get a view type of -1
            return ((Performances.Performance) o).hidden ? -1 : PerformanceViewHolder.TYPE;
        } else if (o instanceof HasSponsor) {
            return SponsorViewHolder.TYPE;
        }
        // Items that are neither a performance nor a sponsor keep the base adapter's view type.
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case PerformanceViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_event_map_performance, parent, false);
                // The shared listener goes on the whole row here; the holder constructor also puts
                // it on the follow and following buttons.
                ViewHelper.setClickListener(view, listener);
                return new PerformanceViewHolder(view, listener);
            }
            case SponsorViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_event_map_performances_dialog_sponsor, parent, false);
                // In sponsor rows only the button gets the listener, inside the holder.
                return new SponsorViewHolder(view, listener);
            }
        }
        // The -1 type of a hidden performance matches no case, so it falls through to the base
        // adapter, as do other unmatched types.
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PerformanceViewHolder) {
            PerformanceViewHolder holderP = (PerformanceViewHolder) holder;
            // The cast holds because RecyclerView binds this holder only at positions whose type
            // is PerformanceViewHolder.TYPE, which getItemViewType returns only for Performance
            // items.
            Performances.Performance item = (Performances.Performance) data.get(position);

            // The row, follow and following views carry the adapter position as tag, so the single
            // listener can find the clicked item.
            holderP.itemView.setTag(position);
            holderP.mFollow.setTag(position);
            holderP.mFollowing.setTag(position);

            Profile artist = item.getFirstArtist();
            boolean itemNow = item.isNow();
            ViewHelper.setOrHide(holderP.mName, item.name);
            ViewHelper.setTextColorInt(holderP.mName, mUI.getBackgroundTextColor());
            // The info text shows only while the performance is running now.
            ViewHelper.setVisible(holderP.mInfoText, itemNow);
            ViewHelper.setTextColorInt(holderP.mInfoText, mUI.getPrimaryColor());

            // With no first artist, null is loaded. Otherwise the photo is cropped to a
            // width-by-width square with all corners rounded by radius.
            RequestCreator creator = Picasso.get()
                    .load(artist == null ? null : Resizer.resizeSquare250(artist.photo))
                    .noFade()
                    .resize(width, width)
                    .centerCrop()
                    .transform(new SquareRoundedCornersTransformation(radius, 0, width, SquareRoundedCornersTransformation.CornerType.ALL));
            ViewHelper.setPicasso(holderP.mPhoto, creator, false);

            String date = item.getHoursRange();
            ViewHelper.setOrHide(holderP.mDate, date);
            ViewHelper.setTextColorInt(holderP.mDate, mUI.getBackgroundTextColor());

            // Follow and following never show together, and both are hidden for a live or
            // non-selectable performance. For example, with isNow false and isSelectable true,
            // isSelected true shows only following and isSelected false shows only follow. Each
            // icon is tinted only in the branch taken on setVisible's result.
            if (ViewHelper.setVisible(holderP.mFollowing, !itemNow && item.isSelected && item.isSelectable)) {
                ViewHelper.setTintInt(holderP.mFollowingIcon, mUI.getPrimaryColor());
            }
            if (ViewHelper.setVisible(holderP.mFollow, !itemNow && !item.isSelected && item.isSelectable)) {
                ViewHelper.setTintInt(holderP.mFollowIcon, mUI.getPrimaryColor());
            }
        } else if (holder instanceof SponsorViewHolder) {
            SponsorViewHolder holderS = (SponsorViewHolder) holder;
            // The button is the only clickable view in a sponsor row, so only it gets the position
            // tag.
            HasSponsor item = (HasSponsor) data.get(position);

            ViewHelper.setTag(position, holderS.mButton);

            String photo = item.getSponsorBanner();
            // A null or empty banner URL hides the image view, and nothing is loaded.
            if (TextUtils.isEmpty(photo)) {
                ViewHelper.setVisible(holderS.mPhoto, false);
            } else {
                ViewHelper.setVisible(holderS.mPhoto, true);

                RequestCreator creator = Picasso.get()
                        .load(photo)
                        .resize(sponsorBannerWidth, 0)
                        .centerCrop()
                        .noFade();
                ViewHelper.setPicasso(holderS.mPhoto, creator, false);
            }

            ViewHelper.setOrHide(holderS.mName, item.getSponsorName());
            ViewHelper.setTextColorInt(holderS.mName, mUI.getBackgroundTextColor());

            ViewHelper.setOrHide(holderS.mDescription, item.getSponsorDescription());
            ViewHelper.setTextColorInt(holderS.mDescription, mUI.getBackgroundTextColor());

            // The button shows only when the URL is non-empty. Its label is the sponsor's button
            // text, with the default string resource passed as the fallback.
            if (ViewHelper.setVisible(holderS.mButton, !TextUtils.isEmpty(item.getSponsorButtonUrl()))) {
                ViewHelper.set(holderS.mButton, item.getSponsorButtonText(), sponsorButtonDefault);
                ViewHelper.setTextColorInt(holderS.mButton, mUI.getPrimaryTextColor());
                ViewHelper.setBackgroundTintInt(holderS.mButton, mUI.getPrimaryColor());
            }
        }
    }

    /**
     * Holder for one performance row. Its TYPE is what getItemViewType returns for visible
     * performances.
     */
    public static class PerformanceViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 1;
        public final ImageView mPhoto;
        public final TextView mName;
        public final TextView mDate;
        public final TextView mInfoText;
        public final View mFollowing;
        public final ImageView mFollowingIcon;
        public final View mFollow;
        public final ImageView mFollowIcon;

        public PerformanceViewHolder(@NonNull View view, @Nullable View.OnClickListener listener) {
            super(view);
            mPhoto = view.findViewById(R.id.photo);
            mName = view.findViewById(R.id.name);
            mDate = view.findViewById(R.id.date);
            mInfoText = view.findViewById(R.id.info_text);
            mFollowing = view.findViewById(R.id.following);
            mFollowingIcon = view.findViewById(R.id.following_icon);
            mFollow = view.findViewById(R.id.follow);
            mFollowIcon = view.findViewById(R.id.follow_icon);

            ViewHelper.setClickListener(listener, mFollow, mFollowing);
        }
    }

    /**
     * Holder for a sponsor block. TYPE 2 keeps it apart from performance rows in the same list.
     */
    public static class SponsorViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 2;
        public final ImageView mPhoto;
        public final TextView mName;
        public final TextView mDescription;
        public final TextView mButton;

        public SponsorViewHolder(@NonNull View view, @Nullable View.OnClickListener listener) {
            super(view);
            mPhoto = view.findViewById(R.id.photo);
            mName = view.findViewById(R.id.name);
            mDescription = view.findViewById(R.id.description);
            mButton = view.findViewById(R.id.sponsor_button);

            ViewHelper.setClickListener(mButton, listener);
        }
    }

    /**
     * Replaces the theme for later binds. Nothing is notified here, so rows already bound keep
     * their old colours until they are bound again.
     */
    public void setUI(@NonNull UITheme UI) {
        mUI = UI;
    }

    private UITheme mUI;

    /**
     * The only sort key that sort() recognises.
     */
    public final static int SORT_BY_TIME = 0;

    /**
     * Sorts data in place; any key other than SORT_BY_TIME leaves the list untouched. The lambda
     * captures sortAsc and hands it to compareByDate, which decides the direction.
     * Collections.sort is stable, so performances that compare equal keep their relative order.
     */
    public static void sort(int sort, boolean sortAsc, @NonNull ArrayList<Performances.Performance> data) {
        Comparator<Performances.Performance> sorter = null;
        switch (sort) {
            case SORT_BY_TIME:
                sorter = (o1, o2) -> Performances.Performance.compareByDate(sortAsc, o1, o2);
                break;
        }

        if (sorter != null) {
            Collections.sort(data, sorter);
        }
    }
}
