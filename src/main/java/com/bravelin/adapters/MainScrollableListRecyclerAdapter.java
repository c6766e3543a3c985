/*
 * Binds a mixed list of highlighted events, section "see all" cards and missing-venue cards to
 * RecyclerView rows whose sizes derive from the width passed to the constructor. getItemViewType
 * maps each item's class to a type number, and for events it also uses the theme's dark flag.
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it using colours
 * from one UITheme built in the constructor. Every bind records the row view's position in a weak
 * map, and event rows are also registered with a VisibilityTracker, whose callback maps visible
 * views back to positions and reports each visible event to DiscoverFragment.handleInfoSeen.
 * updateCurrentUserMusicStyles reloads the user's styles from the session and rebinds the affected
 * events.
 */
package com.bravelin.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.EventRelated;
import com.bravelin.api.data.HasUuid;
import com.bravelin.api.data.UITheme;
import com.bravelin.session.Session;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.fragment.DiscoverFragment;
import com.bravelin.view.widget.recyclerview.impressions.VisibilityTracker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

/**
 * Items are typed as Object so one data list can mix EventHighlighted, SeeAll and MissingVenue
 * entries; acting as the tracker's listener lets the adapter receive visibility callbacks for the
 * rows it registers itself.
 */
public class MainScrollableListRecyclerAdapter extends BaseRecyclerAdapter<Object> implements VisibilityTracker.VisibilityTrackerListener {

    private final Context context;
    private final View.OnClickListener clickListener;
    /**
     * Set to 80% of the width given, for example 864 px when fullWidth is 1080; event cards and
     * regular see-all cards use it.
     */
    private final int itemWidth;
    private final int itemHeight;
    /**
     * Equal to itemHeight; serves as the event photo height, the Picasso resize height and the
     * value getRecyclerHeight reports.
     */
    private final int mMinHeight;
    /**
     * Corner radius in pixels handed to RoundedCornersTransformation, which rounds only the top
     * corners of event photos.
     */
    private final int eventViewRadius;

    /**
     * lang and variables are passed to getMainCommonMusicStyleTranslated to produce the translated
     * style name shown at the start of each event's address line.
     */
    private final String lang;
    private final VariablesResponse variables;
    /**
     * Only event row views are added to it, so its callback below only ever sees event rows.
     */
    private VisibilityTracker tracker;
    /**
     * Replaced by the constructor argument and later by updateCurrentUserMusicStyles, which is why
     * it is not final; the initial empty set is overwritten before any bind.
     */
    private Set<String> userMusicStyles = new HashSet<>();
    /**
     * Maps each bound row view to the adapter position it was last bound at. Weak keys let views
     * drop out once nothing else references them, and rebinding the same view overwrites its old
     * position.
     */
    private final WeakHashMap<View, Integer> mViewPositionMap = new WeakHashMap<>();

    /**
     * Built once from the darkTheme flag, so the choice between the light and dark event holder is
     * fixed for this adapter's lifetime.
     */
    private final UITheme ui;

    /**
     * Width and right margin of a SeeAll card: full cards span fullWidth with no margin, and
     * regular cards match an event card and keep 24dp on the right.
     */
    private final int seeAllRegularWidth;

    private final int seeAllFullWidth;
    private final int seeAllRegularMargin;
    private final int seeAllFullMargin;

    /**
     * MissingVenue cards: full ones are fullWidth minus 48dp with an 8dp left margin and no right
     * margin, and regular ones match itemWidth with a 24dp right margin. With fullWidth 1080 and
     * dpToPx(48) giving 144, a full card is 936 px wide.
     */
    private final int seeAllVenueRegularWidth;
    private final int seeAllVenueFullWidth;

    private final int seeAllVenueRegularMarginRight;
    private final int seeAllVenueFullMarginRight;

    private final int seeAllVenueRegularMarginLeft;
    private final int seeAllVenueFullMarginLeft;

    public MainScrollableListRecyclerAdapter(Activity context, View.OnClickListener clickListener, LayoutInflater inflater, String lang, int fullWidth, int eventViewRadius, Set<String> userMusicStyles, boolean darkTheme) {
        // The base class gets the inflater's context, while the Activity is kept separately for
        // string lookups and for the tracker.
        super(inflater.getContext());

        this.context = context;

        this.clickListener = clickListener;

        // Read once here and held in a final field, so this adapter keeps using the same variables
        // object for all its binds.
        this.variables = AssetsManager.getVariablesSafe();

        // The tracker must exist and have its listener set before any event row binds, because
        // onBindViewHolder registers views with it.
        tracker = new VisibilityTracker(context);
        tracker.setVisibilityTrackerListener(this);

        this.lang = lang;
        this.itemWidth = (int)(fullWidth * 0.8f);
        // 150dp in pixels; if dpToPx gives 300 here, every event card's photo is 300 px high.
        this.itemHeight = Tools.dpToPx(150);
        this.mMinHeight = itemHeight;
        this.eventViewRadius = eventViewRadius;
        this.userMusicStyles = userMusicStyles;

        this.ui = UITheme.buildDefault(context, darkTheme);

        this.seeAllRegularWidth = itemWidth;
        this.seeAllFullWidth = fullWidth;
        this.seeAllRegularMargin = Tools.dpToPx(24);
        this.seeAllFullMargin = 0;

        this.seeAllVenueRegularWidth = seeAllRegularWidth;
        this.seeAllVenueFullWidth = fullWidth - Tools.dpToPx(48);

        this.seeAllVenueRegularMarginRight = Tools.dpToPx(24);
        this.seeAllVenueFullMarginRight = 0;

        this.seeAllVenueRegularMarginLeft = 0;
        this.seeAllVenueFullMarginLeft = Tools.dpToPx(8);
    }

    @Override
    public int getItemViewType(int position) {
        // Anything not matched by the three checks falls back to the base adapter's type.
        Object item = getItem(position);
        if (item instanceof EventHighlighted) {
            return ui.isDark() ? EventDarkViewHolder.TYPE : EventViewHolder.TYPE;
        }
        if (item instanceof SeeAll) {
            return SeeAllViewHolder.TYPE;
        }
        if (item instanceof MissingVenue) {
            return MissingVenueViewHolder.TYPE;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Each case inflates without attaching (false) so RecyclerView adds the view itself. Event
        // rows attach the shared click listener to the whole row, while the card holders attach it
        // only to their buttons in their constructors.
        switch (viewType) {
            case EventViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_main_highlighted_scrollable_event, parent, false);
                ViewHelper.setClickListener(view, clickListener);
                return new EventViewHolder(view, inflater, clickListener, ui);
            }
            case EventDarkViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_main_highlighted_scrollable_event_dark, parent, false);
                ViewHelper.setClickListener(view, clickListener);
                return new EventDarkViewHolder(view, inflater, clickListener, ui);
            }
            case SeeAllViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_main_highlighted_scrollable_see_all, parent, false);
                return new SeeAllViewHolder(view, clickListener);
            }
            case MissingVenueViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_main_highlighted_scrollable_venue_missing, parent, false);
                return new MissingVenueViewHolder(view, clickListener);
            }
            default: {
                // Types not handled here are built by the base adapter.
                return super.onCreateViewHolder(parent, viewType);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The light and dark event branches differ only in the heart tint and in how the style
        // text colour is passed: a colour resource here, a colour int from the theme in the dark
        // branch.
        if (holder instanceof EventViewHolder) {
            final EventViewHolder viewHolder = (EventViewHolder) holder;

            // The cast relies on getItemViewType having returned an event type for this position,
            // so the list must not change between the two calls without a notify.
            EventHighlighted event = (EventHighlighted) data.get(position);

            // The arguments are the row height and 2.7 times it; with itemHeight 300 they are 300
            // and 810.
            event.ensureWidthInAspect(itemHeight, itemHeight*27/10);

            // The event is stored as the row tag, where the shared click listener can read it, and
            // the position is recorded for onVisibilityChanged.
            viewHolder.itemView.setTag(event);
            mViewPositionMap.put(viewHolder.itemView, position);
            if(tracker != null) {
                // Only event rows are registered, so only they can appear in visibility callbacks.
                tracker.addView(viewHolder.itemView, 99);
            }
            viewHolder.setData(event);
            viewHolder.setPopupUI(this.ui);

            // Width and photo size are set on every bind because holders are recycled. The Picasso
            // resize uses the same width and height as the photo view, so the centre crop fills
            // that box.
            ViewHelper.setWidthPx(viewHolder.itemView, this.itemWidth);
            ViewHelper.setSizePx(viewHolder.mPhoto, this.itemWidth, mMinHeight);
            RequestCreator creator = Picasso.get().load(Resizer.resizeAspect1000(event.getCoverUrl())).noFade().placeholder(R.drawable.bg_placeholder_rounded_top).resize(this.itemWidth, mMinHeight).centerCrop().transform(new RoundedCornersTransformation(eventViewRadius, 0, RoundedCornersTransformation.CornerType.TOP));
            ViewHelper.setPicasso(viewHolder.mPhoto, creator, false);

            viewHolder.setBadge(event, ui);

            ViewHelper.setOrHide(viewHolder.mName, event.name);
            ViewHelper.setOrHide(viewHolder.mHeart, MainRecyclerAdapter.getStatusIcon(event.getId()));

            String musicStylesName = event.getMainCommonMusicStyleTranslated(variables, lang, userMusicStyles);
            // The style name leads, followed by two spaces and then venue and city joined with a
            // comma, and trim removes spaces left at the edges. Passing musicStylesName again
            // marks that part of the line in R.color.appic.
            String address = Tools.join("  ", musicStylesName, Tools.join(", ", event.getVenueName(), event.getCityName())).trim();
            ViewHelper.setTextOccurrences(viewHolder.mAddress, R.color.appic, -1, false, false, address, musicStylesName);

            String date = event.getStartEndString();
            ViewHelper.setOrHide(viewHolder.mDate, date);

            viewHolder.setInfo(event, ui);
        }
        else if (holder instanceof EventDarkViewHolder) {
            EventDarkViewHolder viewHolder = (EventDarkViewHolder) holder;

            EventHighlighted event = (EventHighlighted) data.get(position);

            event.ensureWidthInAspect(itemHeight, itemHeight*27/10);

            viewHolder.itemView.setTag(event);
            mViewPositionMap.put(viewHolder.itemView, position);
            if(tracker != null) {
                tracker.addView(viewHolder.itemView, 99);
            }
            viewHolder.setData(event);
            viewHolder.setPopupUI(this.ui);

            ViewHelper.setWidthPx(viewHolder.itemView, this.itemWidth);
            ViewHelper.setSizePx(viewHolder.mPhoto, this.itemWidth, mMinHeight);
            RequestCreator creator = Picasso.get().load(Resizer.resizeAspect1000(event.getCoverUrl())).noFade().placeholder(R.drawable.bg_placeholder_rounded_top).resize(this.itemWidth, mMinHeight).centerCrop().transform(new RoundedCornersTransformation(eventViewRadius, 0, RoundedCornersTransformation.CornerType.TOP));
            ViewHelper.setPicasso(viewHolder.mPhoto, creator, false);

            viewHolder.setBadge(event, ui);

            ViewHelper.setOrHide(viewHolder.mName, event.name);
            ViewHelper.setOrHide(viewHolder.mHeart, MainRecyclerAdapter.getStatusIcon(event.getId()));
            // Dark rows tint the heart with the theme's primary colour; the light branch makes no
            // tint call here.
            ViewHelper.setTintInt(viewHolder.mHeart, ui.getPrimaryColor());

            String musicStylesName = event.getMainCommonMusicStyleTranslated(variables, lang, userMusicStyles);
            String address = Tools.join("  ", musicStylesName, Tools.join(", ", event.getVenueName(), event.getCityName())).trim();
            // Same address text as the light branch, but the style occurrence is coloured with the
            // theme's primary colour int.
            ViewHelper.setTextOccurrencesColorInt(viewHolder.mAddress, ui.getPrimaryColor(), -1, false, false, address, musicStylesName);

            String date = event.getStartEndString();
            ViewHelper.setOrHide(viewHolder.mDate, date);

            viewHolder.setInfo(event, ui);
        }
        else if (holder instanceof SeeAllViewHolder) {
            SeeAllViewHolder viewHolder = (SeeAllViewHolder) holder;

            // This local named data shadows the adapter's list, which is why the list is read
            // through this.data.
            SeeAll data = (SeeAll) this.data.get(position);

            // The section key becomes the button tag, so the shared click listener can tell which
            // section's see-all button was pressed.
            ViewHelper.setTag(data.key, viewHolder.mButtonSeeAll);
            mViewPositionMap.put(viewHolder.itemView, position);

            // The container id selects which of the four sub-layouts in the row is filled; only
            // the chosen one gets text and colours, and the others are hidden below.
            int container = data.getContainerId();

            switch (container) {
                case R.id.container_see_all: {
                    ViewHelper.setOrHide(viewHolder.mTitleSeeAll, data.getTitle(context));
                    ViewHelper.setOrHide(viewHolder.mSubtitleSeeAll, data.getSubtitle(context));

                    ViewHelper.setTextColorInt(viewHolder.mTitleSeeAll, ui.getBackgroundTextColor());
                    ViewHelper.setTextColorInt(viewHolder.mSubtitleSeeAll, ui.getBackgroundTextColor());

                    ViewHelper.setBackgroundTintInt(viewHolder.mButtonSeeAll, ui.getPrimaryColor());
                    ViewHelper.setTextColorInt(viewHolder.mButtonSeeAll, ui.getPrimaryTextColor());
                    break;
                }
                case R.id.container_music_styles: {
                    ViewHelper.setOrHide(viewHolder.mTitleMusicStyles, data.getTitle(context));
                    ViewHelper.setOrHide(viewHolder.mSubtitleMusicStyles, data.getSubtitle(context));

                    ViewHelper.setTextColorInt(viewHolder.mTitleMusicStyles, ui.getBackgroundTextColor());
                    ViewHelper.setTextColorInt(viewHolder.mSubtitleMusicStyles, ui.getBackgroundTextColor());

                    ViewHelper.setTintInt(viewHolder.mImageMusicStyles1, ui.getPrimaryColor());
                    // The second music-styles image gets a dark or a white gradient drawable,
                    // chosen by the theme.
                    ViewHelper.setImageResource(viewHolder.mImageMusicStyles2, ui.isDark() ? R.drawable.bg_gradient_vertical_transparent_222222 : R.drawable.bg_gradient_vertical_transparent_white);

                    ViewHelper.setBackgroundTintInt(viewHolder.mButtonMusicStyles, ui.getPrimaryColor());
                    ViewHelper.setTextColorInt(viewHolder.mButtonMusicStyles, ui.getPrimaryTextColor());
                    ViewHelper.setDrawableTintInt(viewHolder.mButtonMusicStyles, ui.getPrimaryTextColor());
                    break;
                }
                case R.id.container_artists: {
                    ViewHelper.setOrHide(viewHolder.mTitleArtists, data.getTitle(context));
                    ViewHelper.setOrHide(viewHolder.mSubtitleArtists, data.getSubtitle(context));

                    ViewHelper.setTextColorInt(viewHolder.mTitleArtists, ui.getBackgroundTextColor());
                    ViewHelper.setTextColorInt(viewHolder.mSubtitleArtists, ui.getBackgroundTextColor());

                    ViewHelper.setBackgroundTintInt(viewHolder.mButtonArtists, ui.getPrimaryColor());
                    ViewHelper.setTextColorInt(viewHolder.mButtonArtists, ui.getPrimaryTextColor());
                    ViewHelper.setDrawableTintInt(viewHolder.mButtonArtists, ui.getPrimaryTextColor());
                    break;
                }
                case R.id.container_friends: {
                    ViewHelper.setOrHide(viewHolder.mTitleFriends, data.getTitle(context));
                    ViewHelper.setOrHide(viewHolder.mSubtitleFriends, data.getSubtitle(context));

                    ViewHelper.setTextColorInt(viewHolder.mTitleFriends, ui.getBackgroundTextColor());
                    ViewHelper.setTextColorInt(viewHolder.mSubtitleFriends, ui.getBackgroundTextColor());

                    ViewHelper.setBackgroundTintInt(viewHolder.mButtonFriends, ui.getPrimaryColor());
                    ViewHelper.setTextColorInt(viewHolder.mButtonFriends, ui.getPrimaryTextColor());
                    ViewHelper.setDrawableTintInt(viewHolder.mButtonFriends, ui.getPrimaryTextColor());
                    break;
                }
            }

            // All four visibilities are set on every bind so a recycled holder that showed another
            // section does not keep it visible.
            ViewHelper.setVisible(viewHolder.mContainerSeeAll, container == R.id.container_see_all);
            ViewHelper.setVisible(viewHolder.mContainerMusicStyles, container == R.id.container_music_styles);
            ViewHelper.setVisible(viewHolder.mContainerArtists, container == R.id.container_artists);
            ViewHelper.setVisible(viewHolder.mContainerFriends, container == R.id.container_friends);

            // Full cards take the whole width with no right margin; regular cards are as wide as
            // an event card.
            ViewHelper.setWidthPx(viewHolder.itemView, data.full ? seeAllFullWidth : seeAllRegularWidth);
            ViewHelper.setMarginRight(viewHolder.itemView, data.full ? seeAllFullMargin : seeAllRegularMargin);

            // The card background tint comes from the theme's gradient colour.
            ViewHelper.setBackgroundTintInt(viewHolder.itemView, ui.getBackgroundGradientColor());
        }
        else if (holder instanceof MissingVenueViewHolder) {
            MissingVenueViewHolder viewHolder = (MissingVenueViewHolder) holder;
            MissingVenue data = (MissingVenue) this.data.get(position);

            // The button is tagged with the adapter position rather than the venue.
            ViewHelper.setTag(position, viewHolder.mButton);
            mViewPositionMap.put(viewHolder.itemView, position);

            // icon and title are resource ids taken directly from the MissingVenue item.
            ViewHelper.setOrHide(viewHolder.mPhoto, data.icon);
            ViewHelper.setOrHide(viewHolder.mSubtitle, data.title);

            // Width and both margins are set on every bind so a recycled card does not keep the
            // full or regular layout of its previous item.
            ViewHelper.setWidthPx(viewHolder.itemView, data.full ? seeAllVenueFullWidth : seeAllVenueRegularWidth);

            ViewHelper.setMarginRight(viewHolder.itemView, data.full ? seeAllVenueFullMarginRight : seeAllVenueRegularMarginRight);
            
            ViewHelper.setMarginLeft(viewHolder.itemView, data.full ? seeAllVenueFullMarginLeft : seeAllVenueRegularMarginLeft);

            ViewHelper.setTextColorInt(viewHolder.mButton, ui.getPrimaryColor());
        }
    }

    /**
     * Appends the event of each non-null related entry that reports having one, in list order;
     * null or empty input adds nothing. No notify call is made here.
     */
    public void addAllRelated(ArrayList<EventRelated> arrayList) {
        if (arrayList != null && !arrayList.isEmpty()) {
            for (EventRelated item : arrayList) {
                if (item != null && item.hasEvent()) {
                    data.add(item.event);
                }
            }
        }
    }

    /**
     * Returns the event photo height, the fixed 150dp in pixels used for every event card.
     */
    public int getRecyclerHeight() {
        return mMinHeight;
    }

    /**
     * Reloads the styles from the session singleton. Then, for each item that is an event with
     * music styles, it calls onUserMusicStylesChanged and notifies that one position, so
     * onBindViewHolder rebuilds the address line with the new styles.
     */
    public void updateCurrentUserMusicStyles() {
        this.userMusicStyles = Session.instance().getMusicStyles();

        // Items of other types and events without styles are left untouched, so their rows are not
        // rebound.
        if (data != null) {
            int size = data.size();
            for (int i = 0; i < size; i++) {
                Object item = data.get(i);
                if (item != null && item instanceof EventHighlighted) {
                    EventHighlighted event = (EventHighlighted) item;
                    if (event.isEvent() && event.hasMusicStyles()) {
                        event.onUserMusicStylesChanged();
                        notifyItemChanged(i);
                    }
                }
            }
        }
    }

    //region Visibility Tracker ---------------------------------------------------------------------------------------------

    @Override
    public void onVisibilityChanged(List<View> visibleViews, List<View> invisibleViews) {

        // Nothing can be resolved before any row has been bound, so an empty map ends the call
        // early; invisibleViews is not read.
        if (visibleViews == null || mViewPositionMap == null || mViewPositionMap.isEmpty()) {
            return;
        }

        for (View visible : visibleViews) {
            // Views that were never bound here, or whose entries are gone, give null and are
            // skipped.
            Integer position = mViewPositionMap.get(visible);
            if (position == null) {
                continue;
            }
            // The stored position is the one from the view's last bind; a non-event item at that
            // position is skipped.
            Object data = this.data.get(position);
            if (!(data instanceof EventHighlighted)) {
                continue;
            }
            EventHighlighted event = (EventHighlighted) data;
            // An event is reported once per callback in which its view is in the visible list.
            DiscoverFragment.handleInfoSeen(event);
        }
    }

    //endregion

    //region View holders ---------------------------------------------------------------------------------------------------

    public static class EventViewHolder extends MainRecyclerAdapter.EventViewHolder {
        /**
         * Type numbers 60, 61, 91 and 92 must stay distinct from each other and from the base
         * adapter's types, because getItemViewType and onCreateViewHolder both switch on them.
         */
        public static final int TYPE = 60;

        public EventViewHolder(View commonView, LayoutInflater inflater, View.OnClickListener listener, UITheme ui) {
            super(commonView, inflater, listener, ui);
        }
    }

    /**
     * Same holder behaviour as EventViewHolder; only the type number and the inflated dark layout
     * differ.
     */
    public static class EventDarkViewHolder extends MainRecyclerAdapter.EventViewHolder {
        public static final int TYPE = 61;

        public EventDarkViewHolder(View commonView, LayoutInflater inflater, View.OnClickListener listener, UITheme ui) {
            super(commonView, inflater, listener, ui);
        }
    }

    /**
     * Holds the views of all four section layouts from one inflated row; onBindViewHolder fills
     * and shows one of them and hides the rest.
     */
    public static class SeeAllViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 91;

        private final View mContainerSeeAll;
        private final TextView mTitleSeeAll;
        private final TextView mSubtitleSeeAll;
        private final TextView mButtonSeeAll;

        private final View mContainerMusicStyles;
        private final TextView mTitleMusicStyles;
        private final TextView mSubtitleMusicStyles;
        private final ImageView mImageMusicStyles1;
        private final ImageView mImageMusicStyles2;
        private final TextView mButtonMusicStyles;

        private final View mContainerArtists;
        private final TextView mTitleArtists;
        private final TextView mSubtitleArtists;
        private final TextView mButtonArtists;

        private final View mContainerFriends;
        private final TextView mTitleFriends;
        private final TextView mSubtitleFriends;
        private final TextView mButtonFriends;

        public SeeAllViewHolder(View commonView, View.OnClickListener listener) {
            super(commonView);

            mContainerSeeAll = commonView.findViewById(R.id.container_see_all);
            mTitleSeeAll = commonView.findViewById(R.id.title_1);
            mSubtitleSeeAll = commonView.findViewById(R.id.subtitle_1);
            mButtonSeeAll = commonView.findViewById(R.id.button_see_all);

            mContainerMusicStyles = commonView.findViewById(R.id.container_music_styles);
            mTitleMusicStyles = commonView.findViewById(R.id.title_2);
            mSubtitleMusicStyles = commonView.findViewById(R.id.subtitle_2);
            mImageMusicStyles1 = commonView.findViewById(R.id.image_music_styles_1);
            mImageMusicStyles2 = commonView.findViewById(R.id.image_music_styles_2);
            mButtonMusicStyles = commonView.findViewById(R.id.button_music_styles);

            mContainerArtists = commonView.findViewById(R.id.container_artists);
            mTitleArtists = commonView.findViewById(R.id.title_3);
            mSubtitleArtists = commonView.findViewById(R.id.subtitle_3);
            mButtonArtists = commonView.findViewById(R.id.button_artists);

            mContainerFriends = commonView.findViewById(R.id.container_friends);
            mTitleFriends = commonView.findViewById(R.id.title_4);
            mSubtitleFriends = commonView.findViewById(R.id.subtitle_4);
            mButtonFriends = commonView.findViewById(R.id.button_friends);

            // The listener is set once here for all four buttons, while in onBindViewHolder only
            // the see-all button receives the section key as its tag.
            ViewHelper.setClickListener(listener, mButtonSeeAll, mButtonMusicStyles, mButtonArtists, mButtonFriends);
        }

        /**
         * Tags only the row view with the given int.
         */
        public void setTag(int item) {
            ViewHelper.setTag(item, itemView);
        }
    }

    public static class MissingVenueViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 92;

        private final ImageView mPhoto;
        private final TextView mSubtitle;
        private final TextView mButton;

        public MissingVenueViewHolder(View commonView, View.OnClickListener listener) {
            super(commonView);

            mPhoto = commonView.findViewById(R.id.photo);
            mSubtitle = commonView.findViewById(R.id.subtitle);
            mButton = commonView.findViewById(R.id.report_button);

            ViewHelper.setClickListener(listener, mButton);
        }

        /**
         * Tags both the report button and the row view with the same int.
         */
        public void setTag(int item) {
            ViewHelper.setTag(item, mButton, itemView);
        }
    }

    //endregion

    //region Special items -------------------------------------------------------------------------------------------

    public static class SeeAll implements HasUuid {
        /**
         * full switches the default strings to the highlighted_section_empty_* set, picks a
         * section container in getContainerId and makes the card full width.
         */
        public boolean full;
        public String key;
        public String title;
        public String subtitle;

        @Override
        public String getUuid() {
            // Every SeeAll returns this same uuid, so two SeeAll items cannot be told apart by it.
            return "see-all";
        }

        /**
         * A non-empty title set on the item wins. Otherwise the string is looked up from key and
         * full; for example, key "artists" with full false gives
         * R.string.highlighted_section_all_title_artists.
         */
        public String getTitle(Context context) {
            if (TextUtils.isEmpty(title)) {
                return context.getString(getTitle(key, full));
            } else {
                return title;
            }
        }

        public String getSubtitle(Context context) {
            if (TextUtils.isEmpty(subtitle)) {
                return context.getString(getSubtitle(key, full));
            } else {
                return subtitle;
            }
        }

        /**
         * Unknown or null keys fall through to R.string.empty; TextUtils.equals accepts a null key
         * without throwing.
         */
        public static int getTitle(String key, boolean full) {
            if (full) {
                if (TextUtils.equals("this_week", key)) return R.string.highlighted_section_empty_title_thisweek;
                if (TextUtils.equals("artists", key)) return R.string.highlighted_section_empty_title_artists;
                if (TextUtils.equals("recommendations", key)) return R.string.highlighted_section_empty_title_recommendations;
                if (TextUtils.equals("wingames", key)) return R.string.highlighted_section_empty_title_wingames;
                if (TextUtils.equals("my_friends", key)) return R.string.highlighted_section_empty_title_myfriends;
            } else {
                if (TextUtils.equals("this_week", key)) return R.string.highlighted_section_all_title_thisweek;
                if (TextUtils.equals("artists", key)) return R.string.highlighted_section_all_title_artists;
                if (TextUtils.equals("recommendations", key)) return R.string.highlighted_section_all_title_recommendations;
                if (TextUtils.equals("wingames", key)) return R.string.highlighted_section_all_title_wingames;
                if (TextUtils.equals("my_friends", key)) return R.string.highlighted_section_all_title_myfriends;
            }
            return R.string.empty;
        }

        /**
         * Mirrors getTitle with the subtitle strings and the same R.string.empty fallback.
         */
        public static int getSubtitle(String key, boolean full) {
            if (full) {
                if (TextUtils.equals("this_week", key)) return R.string.highlighted_section_empty_subtitle_thisweek;
                if (TextUtils.equals("artists", key)) return R.string.highlighted_section_empty_subtitle_artists;
                if (TextUtils.equals("recommendations", key)) return R.string.highlighted_section_empty_subtitle_recommendations;
                if (TextUtils.equals("wingames", key)) return R.string.highlighted_section_empty_subtitle_wingames;
                if (TextUtils.equals("my_friends", key)) return R.string.highlighted_section_empty_subtitle_myfriends;
            } else {
                if (TextUtils.equals("this_week", key)) return R.string.highlighted_section_all_subtitle_thisweek;
                if (TextUtils.equals("artists", key)) return R.string.highlighted_section_all_subtitle_artists;
                if (TextUtils.equals("recommendations", key)) return R.string.highlighted_section_all_subtitle_recommendations;
                if (TextUtils.equals("wingames", key)) return R.string.highlighted_section_all_subtitle_wingames;
                if (TextUtils.equals("my_friends", key)) return R.string.highlighted_section_all_subtitle_myfriends;
            }
             return R.string.empty;
        }

        public int getContainerId() {
            return getContainerId(key, full);
        }

        /**
         * Only full cards get a special container: this_week, recommendations and wingames share
         * container_music_styles, artists gets container_artists and my_friends gets
         * container_friends. Any card with full false, and any unknown key, gets
         * container_see_all.
         */
        public static int getContainerId(String key, boolean full) {
            if (full) {
                if (TextUtils.equals("this_week", key)) return R.id.container_music_styles;
                if (TextUtils.equals("artists", key)) return R.id.container_artists;
                if (TextUtils.equals("recommendations", key)) return R.id.container_music_styles;
                if (TextUtils.equals("wingames", key)) return R.id.container_music_styles;
                if (TextUtils.equals("my_friends", key)) return R.id.container_friends;
            }
            return R.id.container_see_all;
        }
    }

    public static class MissingVenue implements HasUuid {
        public boolean full;
        public String venue_uuid;
        /**
         * icon and title are resource ids, passed straight to setOrHide for the photo and subtitle
         * views.
         */
        public int icon;
        public int title;

        @Override
        public String getUuid() {
            // Every MissingVenue returns this same uuid, as with SeeAll.
            return "missing-venue";
        }
    }

    //endregion

}
