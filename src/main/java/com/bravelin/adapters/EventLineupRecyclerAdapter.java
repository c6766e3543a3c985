/*
 * Shows an event lineup in which each visible performance row carries a rounded photo, name, hour
 * range, MC label, live-stream badge and a follow/following pair, all colored from a UI theme.
 * Performances flagged hidden get view type -1, which has no case in the switch, so the base class
 * creates their holder, as it does for every non-performance item. The row and both follow buttons
 * report clicks to one listener, and each carries its position in its tag. The static sort orders
 * a performance list in place by area, time or liked state. getItemNotHiddenPerformance maps an
 * index counted over non-hidden performances back to its item.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.Performances;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EventLineupRecyclerAdapter extends BaseRecyclerAdapter<Object> {
    /**
     * Values for sort's sortType; any other value leaves the list unchanged.
     */
    public static final int SORT_BY_TIME = 0x0;
    public static final int SORT_BY_AREA = 0x1;
    public static final int SORT_BY_FAV = 0x2;

    /**
     * Never null after construction, because setUI replaces null with a default theme.
     */
    private UITheme mUI;
    private final View.OnClickListener listener;
    private final int width;
    private final int radius;

    public EventLineupRecyclerAdapter(Context context, final View.OnClickListener listener) {
        super(context);
        this.listener = listener;

        // The photo is a square this many pixels wide; the corner radius is half of it.
        width = Tools.dpToPx(32);
        radius = Tools.dpToPx(16);
        // In the header subclass this call dispatches to that subclass's setUI override.
        setUI(null);

        // With stable ids, RecyclerView expects getItemId to return a fixed id for each item.
        super.setHasStableIds(true);
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if(item instanceof Performances.Performance) {
            if(((Performances.Performance) item).hidden) {
                // -1 matches no case in onCreateViewHolder, so the base class builds the holder
                // for hidden rows.
                return -1;
            }
            return PerformanceViewHolder.TYPE;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case PerformanceViewHolder.TYPE:
                View view = inflater.inflate(R.layout.list_view_row_event_performance, parent, false);
                ViewHelper.setClickListener(view, listener);
                return new PerformanceViewHolder(view, listener);
            default:
                return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof PerformanceViewHolder) {
            PerformanceViewHolder o = (PerformanceViewHolder) holder;
            Performances.Performance item = (Performances.Performance) data.get(position);

            // The row and both follow buttons carry the position, so the shared listener can tell
            // which performance was tapped.
            o.itemView.setTag(Integer.valueOf(position));
            o.itemView.setTag(Integer.valueOf(position));
            o.mFollow.setTag(Integer.valueOf(position));
            o.mFollowing.setTag(Integer.valueOf(position));

            // The MC label is shown only for MC performances and uses the theme's primary colors.
            ViewHelper.setVisible(o.mMc, item.isMc());
            ViewHelper.setTextColorInt(o.mMc, mUI.getPrimaryTextColor());
            ViewHelper.setBackgroundTintInt(o.mMc, mUI.getPrimaryColor());

            ViewHelper.setOrHide(o.mName, item.name);
            ViewHelper.setTextColorInt(o.mName, mUI.getBackgroundTextColor());

            // photo as a square with rounded corners
            RequestCreator creator = Picasso.get().load(Resizer.resizeSquare400(item.getPhoto()))
                    .noFade();
            // Center-crops to a width-by-width square, then rounds all four corners. For example,
            // at two pixels per dp this gives a 64 px square with 32 px corners.
            creator = creator.resize(width, width).centerCrop()
                    .transform(new SquareRoundedCornersTransformation(radius, 0, width, SquareRoundedCornersTransformation.CornerType.ALL));
            ViewHelper.setPicasso(o.mPhoto, creator, false);

            ViewHelper.setVisible(o.mBadgeCamera, item.hasLiveStream());
            ViewHelper.setBackgroundTintInt(o.mBadgeCamera, mUI.getPrimaryTextColor());
            ViewHelper.setBackgroundTintInt(o.mBadgeCameraBackground, mUI.getPrimaryColor());
            ViewHelper.setTintInt(o.mBadgeCameraIcon, mUI.getPrimaryTextColor());

            ViewHelper.setOrHide(o.mDate, item.getHoursRange());
            ViewHelper.setTextColorInt(o.mDate, mUI.getBackgroundTextColor());

            // When the performance is selectable, exactly one of Following and Follow is shown
            // according to isSelected; when it is not, neither is shown.
            ViewHelper.setVisible(o.mFollowing, item.isSelected && item.isSelectable);
            ViewHelper.setVisible(o.mFollow, !item.isSelected && item.isSelectable);
            ViewHelper.setTintInt(o.mFollowingIcon, mUI.getBackgroundTextColor());
            ViewHelper.setTintInt(o.mFollowIcon, mUI.getBackgroundTextColor());
        }
    }

    public Performances.Performance getPerformance(int position) {
        Object item = getItem(position);
        // Returns null for null items and for any non-performance item.
        if (item == null) return null;
        if (!(item instanceof Object && item instanceof Performances.Performance)) return null;
        return (Performances.Performance) item;
    }

    /**
     * Sorts the given list in place, and desc is passed through to the compare helper chosen. An
     * unknown sortType leaves the list as it is.
     */
    public static void sort(int sortType, final boolean desc, ArrayList<Performances.Performance> data) {
        Comparator<Performances.Performance> comparator;
        switch (sortType) {
            case SORT_BY_AREA:
                comparator = new Comparator<Performances.Performance>() {
                    @Override
                    public int compare(Performances.Performance lhs, Performances.Performance rhs) {
                        return Performances.Performance.compareByArea(desc, lhs, rhs);
                    }
                };
                break;
            case SORT_BY_TIME:
                comparator = new Comparator<Performances.Performance>() {
                    @Override
                    public int compare(Performances.Performance lhs, Performances.Performance rhs) {
                        return Performances.Performance.compareByDate(desc, lhs, rhs);
                    }
                };
                break;
            case SORT_BY_FAV:
                comparator = new Comparator<Performances.Performance>() {
                    @Override
                    public int compare(Performances.Performance lhs, Performances.Performance rhs) {
                        return Performances.Performance.compareByLiked(desc, lhs, rhs);
                    }
                };
                break;
            default:
                comparator = null;
                break;
        }
        if(comparator != null) {
            Collections.sort(data, comparator);
        }
    }

    /**
     * Holds a header's text, its collapsed state and one of the HEADER_TYPE constants.
     */
    public static class Header  {
        private final String text;
        private final int color;
        private boolean collapsed;
        private final int type;

        public static final int HEADER_TYPE_UNKNOWN = 0x0;
        public static final int HEADER_TYPE_UPCOMING = 0x1;
        public static final int HEADER_TYPE_PAST = 0x2;

        public Header(String text, int color, boolean collapsed, int type) {
            this.text = text;
            this.color = color;
            this.collapsed = collapsed;
            this.type = type;
        }

        public String getText() {
            return text;
        }

        public boolean isCollapsed() {
            return collapsed;
        }

        public void setCollapsed(boolean collapsed) {
            this.collapsed = collapsed;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * A null theme is replaced by the default one for the current dark-mode setting.
     * notifyDataSetChanged then rebinds every row with the new colors.
     */
    protected void setUI(UITheme ui) {
        mUI = ui == null ? UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false)) : ui;
        notifyDataSetChanged();
    }

    /**
     * Counts only non-null performances that are not hidden and returns the one at hiddenPosition,
     * or null when there are fewer. For example, with data [hidden P0, header, P1, P2] and
     * hiddenPosition 1, P0 and the header are skipped, P1 takes index 0, and P2 is returned.
     */
    public Performances.Performance getItemNotHiddenPerformance(int hiddenPosition) {
        int count = data.size();
        int visibleItemIndex = 0;
        for (int i = 0; i < count; i++) {
            Object item = data.get(i);
            if(item == null) continue;
            if(!(item instanceof Object && item instanceof Performances.Performance)) continue;
            Performances.Performance itemP = (Performances.Performance) item;
            if(itemP.hidden) continue;
            // get the n-th item not hidden
            if(visibleItemIndex == hiddenPosition) return itemP;
            visibleItemIndex++;
        }
        return null;
    }

    /**
     * Returns true at the first non-hidden performance; it returns false for an empty list or one
     * holding only hidden or non-performance items.
     */
    public boolean isAnyVisible() {
        int count = data.size();
        for (int i = 0; i < count; i++) {
            Object item = data.get(i);
            if(item == null) continue;
            if(!(item instanceof Object && item instanceof Performances.Performance)) continue;
            Performances.Performance itemP = (Performances.Performance) item;
            if(!itemP.hidden) return true;
        }
        return false;
    }

    public static class PerformanceViewHolder extends RecyclerView.ViewHolder {
        /**
         * Same value as EnumViewHolder.TYPE, but each adapter compares view types only against its
         * own constant.
         */
        public static final int TYPE = 1;
        public final View mFollow;
        public final View mFollowing;
        public final ImageView mPhoto;
        public final TextView mMc;
        public final TextView mDate;
        public final TextView mName;
        public final View mBadgeCamera;
        public final View mBadgeCameraBackground;
        public final ImageView mBadgeCameraIcon;
        public final ImageView mFollowingIcon;
        public final ImageView mFollowIcon;

        public PerformanceViewHolder(View view, View.OnClickListener listener) {
            super(view);
            mFollowing = view.findViewById(R.id.following);
            mFollow = view.findViewById(R.id.follow);
            mPhoto = view.findViewById(R.id.photo);
            mMc = view.findViewById(R.id.mc);
            mName = view.findViewById(R.id.name);
            mDate = view.findViewById(R.id.date);
            mBadgeCamera = view.findViewById(R.id.badge_camera);
            mBadgeCameraBackground = view.findViewById(R.id.badge_camera_background);
            mBadgeCameraIcon = view.findViewById(R.id.badge_camera_icon);
            mFollowingIcon = view.findViewById(R.id.following_icon);
            mFollowIcon = view.findViewById(R.id.follow_icon);

            // The follow buttons get the listener here, while the whole row gets it in
            // onCreateViewHolder.
            ViewHelper.setClickListener(listener, mFollow, mFollowing);
            FontHelper.setTypeface(view);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * Header holders are created by the sticky-header subclass, not through onCreateViewHolder
         * here.
         */
        public static final int TYPE = 0;
        public final TextView mTitle;

        public HeaderViewHolder(View view) {
            super(view);
            mTitle = view.findViewById(R.id.title);
        }
    }
}
