/*
 * Shows a scrolling list of highlighted events with ad rows mixed in, choosing among five row
 * layouts per item. getItemViewType sends highlighted items to a photo or video ad row, or to an
 * empty row once they are no longer upcoming, and sends plain events to a light or dark row based
 * on the current theme. setAds and zipWithAds insert an ad at every fourth slot, using counters
 * that persist across calls so later pages keep the same spacing.
 * fillDataWithRemainingAdsAndNotify appends any ads that were never placed. Each bound row stores
 * its position in its tag so the shared click listener can resolve it through getPosition and
 * getItem.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.UITheme;
import com.bravelin.session.Session;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.view.widget.media3.Vid;
import com.bravelin.view.widget.media3.VideoViewHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class CuratedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds mixed objects; only EventHighlighted entries get a real row, and anything else falls
     * to the empty type.
     */
    private final ArrayList<Object> mData = new ArrayList<Object>();
    private final VariablesResponse variables;
    private final String lang;

    private final View.OnClickListener clickListener;
    private final LayoutInflater inflater;
    /**
     * Theme read on every event bind and type lookup, so setUI must run before the first event
     * item is measured or bound.
     */
    private UITheme ui;
    /**
     * Row width in pixels: screen width minus 32dp, used both as the view width and as the Picasso
     * resize width.
     */
    private final int availableWidth;
    /**
     * 30dp corner radius shared by the photo ad transformation, the event cover transformation and
     * the video corner radius.
     */
    private final int eventViewRadius;

    public CuratedAdapter(View.OnClickListener clickListener) {
        super();
        Context context = BaseApplication.getAppContext();
        this.clickListener = clickListener;
        variables = AssetsManager.getVariablesSafe();
        inflater = LayoutInflater.from(context);
        lang = AppLanguage.getTwoLetter();
        availableWidth = ViewHelper.getScreenWidthPx(context) - Tools.dpToPx(32);
        eventViewRadius = Tools.dpToPx(30);
    }

    public void setUI(UITheme ui) {
        this.ui = ui;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = mData.get(position);
        if (item instanceof EventHighlighted) {
            EventHighlighted event = (EventHighlighted) item;
            if (event.isHighlighted()) {
                // A highlighted item that is no longer upcoming stays in the list but renders as
                // an empty row.
                if (!event.isUpcoming()) {
                    return EmptyViewHolder.TYPE;
                }
                if (event.hasVideo()) {
                    return AdVideoViewHolder.TYPE;
                }
                return AdPhotoViewHolder.TYPE;
            } else {
                // The theme picks the layout by type, so light and dark holders are never reused
                // for each other.
                return ui.isDark() ? EventDarkViewHolder.TYPE : EventViewHolder.TYPE;
            }
        }
        return EmptyViewHolder.TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every non-empty row gets the shared click listener on its root; event holders also
        // receive it as their popup listener, together with the theme as it is at creation.
        View view;
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case AdPhotoViewHolder.TYPE:
                view = inflater.inflate(R.layout.list_view_row_main_highlighted_ad_photo, parent, false);
                ViewHelper.setClickListener(view, clickListener);
                viewHolder = new AdPhotoViewHolder(view);
                break;

            case AdVideoViewHolder.TYPE:
                view = inflater.inflate(R.layout.list_view_row_main_highlighted_ad_video, parent, false);
                ViewHelper.setClickListener(view, clickListener);
                viewHolder = new AdVideoViewHolder(view, eventViewRadius);
                break;

            case EventViewHolder.TYPE:
                view = inflater.inflate(R.layout.list_view_row_main_highlighted_event, parent, false);
                ViewHelper.setClickListener(view, clickListener);
                viewHolder = new EventViewHolder(view, inflater, clickListener, ui);
                break;

            case EventDarkViewHolder.TYPE:
                view = inflater.inflate(R.layout.list_view_row_main_highlighted_event_dark, parent, false);
                ViewHelper.setClickListener(view, clickListener);
                viewHolder = new EventDarkViewHolder(view, inflater, clickListener, ui);
                break;

            // EmptyViewHolder.TYPE:
            default:
                view = inflater.inflate(R.layout.list_view_row_empty, parent, false);
                viewHolder = new EmptyViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Applies the app typeface to the whole row on each bind, including empty rows.
        FontHelper.setTypeface(viewHolder.itemView); // font

        if (viewHolder instanceof AdPhotoViewHolder) {
            AdPhotoViewHolder holder = (AdPhotoViewHolder) viewHolder;
            EventHighlighted event = (EventHighlighted) mData.get(position);
            // The position tag on both the row and the image lets a click on either be mapped back
            // through getPosition.
            holder.itemView.setTag(position);
            holder.mPhoto.setTag(position);

            // Ads with a known size pass 0 as the fallback height; ads without one pass 10/27 of
            // the width. For example, a width of 1000 px gives 10*1000/27 = 370 px, because
            // multiplying first keeps the integer division accurate.
            if (event.hasSize()) {
                event.ensureHeightInAspect(availableWidth, 0);
            } else {
                event.ensureHeightInAspect(availableWidth, 10 * availableWidth / 27);
            }

            // heightInAspect is read after ensureHeightInAspect, and the same value sizes both the
            // view and the Picasso resize, so the placeholder and the image share one box.
            ViewHelper.setHeightPx(holder.mPhoto, event.heightInAspect);
            // Resizing to the exact view size with centerCrop fills the box, and the radius rounds
            // every corner with no margin.
            RequestCreator requestCreator = Picasso.get().load(Resizer.resizeAspect1000(event.standard))
                    .noFade()
                    .placeholder(R.drawable.bg_placeholder_rounded_top_bottom_right)
                    .resize(availableWidth, event.heightInAspect)
                    .centerCrop()
                    .transform(new RoundedCornersTransformation(eventViewRadius, 0));
            ViewHelper.setPicasso(holder.mPhoto, requestCreator, false);

        } else if (viewHolder instanceof AdVideoViewHolder) {
            AdVideoViewHolder holder = (AdVideoViewHolder) viewHolder;
            EventHighlighted event = (EventHighlighted) mData.get(position);
            holder.itemView.setTag(position);
            holder.mVideo.setTag(position);

            if (event.hasSize()) {
                event.ensureHeightInAspect(availableWidth, 0);
            } else {
                event.ensureHeightInAspect(availableWidth, 10 * availableWidth / 27);
            }

            ViewHelper.setHeightPx(holder.mVideo, event.heightInAspect);
            // Sets the source and starts playback on every bind, so a recycled holder switches to
            // the new ad's video.
            holder.mVideo.setVideoUri(event.getVideoUrl());
            holder.mVideo.startPlaying();

        } else if (viewHolder instanceof EventViewHolder) {
            EventViewHolder holder = (EventViewHolder) viewHolder;
            EventHighlighted event = (EventHighlighted) mData.get(position);
            holder.itemView.setTag(position);
            holder.setData(event);
            holder.setPopupUI(ui);

            // Event rows always pass the 10/27 fallback, whatever size data the event carries.
            event.ensureHeightInAspect(availableWidth, 10 * availableWidth / 27);
            ViewHelper.setHeightPx(holder.mPhoto, event.heightInAspect);
            // Same sizing as the photo ad, but only the top corners are rounded.
            RequestCreator requestCreator = Picasso.get().load(Resizer.resizeAspect1000(event.getCoverUrl()))
                    .noFade()
                    .placeholder(R.drawable.bg_placeholder_rounded_top)
                    .resize(availableWidth, event.heightInAspect)
                    .centerCrop()
                    .transform(new RoundedCornersTransformation(
                            eventViewRadius, 0, RoundedCornersTransformation.CornerType.TOP));
            ViewHelper.setPicasso(holder.mPhoto, requestCreator, false);
            holder.setBadge(event, ui);
            ViewHelper.setOrHide(holder.mName, event.name);
            // The heart icon comes from MainRecyclerAdapter's status lookup by event id; setOrHide
            // covers the case where there is no icon.
            ViewHelper.setOrHide(holder.mHeart, MainRecyclerAdapter.getStatusIcon(event.getId()));

            // Uses the current userMusicStyles set, so updateCurrentUserMusicStyles changes this
            // text on the next bind.
            String musicStylesMainTranslated = event.getMainCommonMusicStyleTranslated(variables, lang, userMusicStyles);
            // Builds "style  venue, city", joining with two spaces and then a comma, and trims the
            // result; the translated style is passed as the occurrence to colour with the primary
            // colour or white.
            String subtitle = Tools.join("  ", new String[]{musicStylesMainTranslated,
                    Tools.join(", ", new String[]{event.getVenueName(), event.getCityName()})}).trim();
            ViewHelper.setTextOccurrencesColorInt(holder.mAddress, ui.getPrimaryColor(), Color.WHITE, false, false, subtitle, musicStylesMainTranslated);

            String dateTime = event.getStartEndString();
            ViewHelper.setOrHide(holder.mDate, dateTime);
            holder.setInfo(event, ui);

        } else if (viewHolder instanceof EventDarkViewHolder) {
            EventDarkViewHolder holder = (EventDarkViewHolder) viewHolder;
            EventHighlighted event = (EventHighlighted) mData.get(position);
            holder.itemView.setTag(position);
            holder.setData(event);
            holder.setPopupUI(ui);

            event.ensureHeightInAspect(availableWidth, 10 * availableWidth / 27);
            ViewHelper.setHeightPx(holder.mPhoto, event.heightInAspect);
            RequestCreator requestCreator = Picasso.get().load(Resizer.resizeAspect1000(event.getCoverUrl()))
                    .noFade()
                    .placeholder(R.drawable.bg_placeholder_rounded_top)
                    .resize(availableWidth, event.heightInAspect)
                    .centerCrop()
                    .transform(new RoundedCornersTransformation(
                            eventViewRadius, 0, RoundedCornersTransformation.CornerType.TOP));
            ViewHelper.setPicasso(holder.mPhoto, requestCreator, false);
            holder.setBadge(event, ui);
            ViewHelper.setOrHide(holder.mName, event.name);

            ViewHelper.setOrHide(holder.mHeart, MainRecyclerAdapter.getStatusIcon(event.getId()));
            // Only the dark row tints the heart with the theme's primary colour.
            ViewHelper.setTintInt(holder.mHeart, ui.getPrimaryColor());

            String musicStylesMainTranslated = event.getMainCommonMusicStyleTranslated(variables, lang, userMusicStyles);
            String subtitle = Tools.join("  ", new String[]{musicStylesMainTranslated,
                    Tools.join(", ", new String[]{event.getVenueName(), event.getCityName()})}).trim();
            ViewHelper.setTextOccurrencesColorInt(holder.mAddress, ui.getPrimaryColor(), Color.WHITE, false, false, subtitle, musicStylesMainTranslated);

            String dateTime = event.getStartEndString();
            ViewHelper.setOrHide(holder.mDate, dateTime);
            holder.setInfo(event, ui);

        } else if (viewHolder instanceof EmptyViewHolder) {
            ;
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public int getPosition(View view) {
        // Views bound by this adapter carry an Integer tag; an untagged view yields -1.
        Integer position = (Integer) view.getTag();
        if (position == null) return -1;
        return position;
    }

    public Object getItem(View view) {
        // Combined with the range check below, a click on an untagged view resolves to null rather
        // than throwing.
        return getItem(getPosition(view));
    }

    public Object getItem(int position) {
        if (position >= 0 && mData.size() > position) {
            return mData.get(position);
        }
        return null;
    }

    /**
     * Neither clear nor addAll notifies the adapter or inserts ads; the caller must call notify
     * and zipWithAds itself.
     */
    public void clear() {
        mData.clear();
    }

    public void addAll(ArrayList<?> items) {
        if (items == null || items.isEmpty()) return;
        for (Object item : items) {
            if (item == null) continue;
            mData.add(item);
        }
    }

    /**
     * Matches by id only among EventHighlighted entries, so ads count as well as plain events.
     */
    public boolean contains(int itemId) {
        for (Object item : mData) {
            if (item == null) continue;
            if (!(item instanceof EventHighlighted)) continue;
            if (((EventHighlighted) item).getId() == itemId) {
                return true;
            }
        }
        return false;
    }

    // ADs
    private static final int mAdEvery = 4;
    /**
     * Ad pool filled by setAds; the three fields below are the cursor that persists between
     * zipWithAds calls.
     */
    private ArrayList<EventHighlighted> mAds = new ArrayList<EventHighlighted>();
    /**
     * True once every ad has been placed; it stops both zipWithAds and
     * fillDataWithRemainingAdsAndNotify from adding ads again.
     */
    private boolean mLastUsedAdFilled;
    /**
     * Index of the next ad to insert from mAds.
     */
    private int mLastUsedAdIndex;
    /**
     * Counts items since the last ad slot; it wraps at mAdEvery and carries over to the next page.
     */
    private int mAdsShuffleCounter;

    public void setAds(ArrayList<EventHighlighted> ads) {
        // A null or empty list is ignored, so the previous ads and cursor are kept.
        if (ads == null || ads.isEmpty()) return;
        this.mAds.clear();
        this.mAds.addAll(ads);
        this.mLastUsedAdIndex = 0;
        this.mLastUsedAdFilled = false;
        this.mAdsShuffleCounter = 0;
        // Removes the highlighted entries already in the list, resets the cursor, and then
        // re-interleaves the new ads starting after the headers.
        clearAds();
        zipWithAds(mData, getHeadersCount());
    }

    private void clearAds() {
        // Walks backwards so each removal leaves the indices still to be visited unchanged, and
        // notifyItemRemoved receives the current position.
        for (int i = mData.size() - 1; i >= 0; i--) {
            Object item = mData.get(i);
            if (item instanceof EventHighlighted) {
                EventHighlighted event = (EventHighlighted) item;
                if (event.isHighlighted()) {
                    mData.remove(i);
                    notifyItemRemoved(i);
                }
            }
        }
    }

    /**
     * Inserts ads into the given list in place, without notifying. Starting from a zero counter
     * with six items, counts run 1 to 4 at indices 0 to 3, so the first ad goes in at 3 and max
     * grows to 7. The shifted item restarts the count, which places the next ad at 7. Result:
     * every fourth row is an ad.
     */
    public void zipWithAds(ArrayList<? super EventHighlighted> items, int fromIndex) {
        if (items == null || items.isEmpty()) return;
        if (mAds == null || mAds.isEmpty()) return;

        int max = items.size();
        int adsMax = mAds.size();
        for (int i = fromIndex; i < max; i++) {
            mAdsShuffleCounter++;
            if (mAdsShuffleCounter == mAdEvery) {
                mAdsShuffleCounter = 0;
                // When the pool runs out, the flag stops any further insertion, so ads are never
                // repeated.
                if (mLastUsedAdIndex >= adsMax) {
                    mLastUsedAdIndex = 0;
                    mLastUsedAdFilled = true;
                }
                if (!mLastUsedAdFilled) {
                    EventHighlighted ad = mAds.get(mLastUsedAdIndex);
                    if (ad != null) {
                        items.add(i, ad);
                        mLastUsedAdIndex++;
                        // Extends the loop bound so the items pushed right by the insertion are
                        // still visited.
                        max++;
                    }
                }
            }
        }
    }

    /**
     * Appends every ad from the cursor to the end. For example, with 5 ads, 2 already placed and
     * 10 rows, ads 2 to 4 land at rows 10 to 12 and notifyItemRangeInserted(10, 3) fires. Null ads
     * are skipped.
     */
    public void fillDataWithRemainingAdsAndNotify() {
        if (mData == null || mAds == null || mAds.isEmpty() || mLastUsedAdFilled) return;

        int itemsSizeBefore = mData.size();
        int adsMax = mAds.size();
        for (int i = mLastUsedAdIndex; i < adsMax; i++) {
            Object ad = mAds.get(i);
            if (ad == null) continue;
            mData.add(ad);
        }
        // Set even if nothing was added, so later calls and later zipWithAds passes place no more
        // ads.
        mLastUsedAdFilled = true;

        int itemsSizeAfter = mData.size();
        if (itemsSizeBefore < itemsSizeAfter) {
            notifyItemRangeInserted(itemsSizeBefore, itemsSizeAfter - itemsSizeBefore);
        }
    }

    // MUSIC STYLES
    private Set<String> userMusicStyles = new HashSet<String>();

    /**
     * Reloads the user's music styles from the session, then lets each event that has music styles
     * refresh its cached data; rows are redrawn only when requested.
     */
    public void updateCurrentUserMusicStyles(boolean notifyDataSetChanged) {
        userMusicStyles = Session.instance().getMusicStyles();

        if (mData == null) return;
        int itemsSize = mData.size();
        for (int i = 0; i < itemsSize; i++) {
            Object item = mData.get(i);
            if (item == null) continue;
            if (!(item instanceof EventHighlighted)) continue;
            EventHighlighted event = (EventHighlighted) item;
            if (!event.isEvent()) continue;
            if (!event.hasMusicStyles()) continue;

            event.onUserMusicStylesChanged();
            if (notifyDataSetChanged) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Offset from which setAds starts interleaving; it is zero here, so ads are counted from the
     * first row.
     */
    public int getHeadersCount() {
        return 0;
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = -1;

        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class AdPhotoViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 0;
        public final ImageView mPhoto;

        public AdPhotoViewHolder(View itemView) {
            super(itemView);
            mPhoto = itemView.findViewById(R.id.photo);
        }
    }

    public static class AdVideoViewHolder extends VideoViewHolder  {
        public static final int TYPE = 1;
        public final Vid mVideo;

        /**
         * The radius is applied once at creation, since holders of this type always come from this
         * adapter with the same value.
         */
        public AdVideoViewHolder(View itemView, float cornerRadius) {
            super(itemView);
            mVideo = itemView.findViewById(R.id.video);
            mVideo.setCornerRadius(cornerRadius);
        }

        @Override
        public Vid getVid() {
            return mVideo;
        }
    }

    public static class EventViewHolder extends MainRecyclerAdapter.EventViewHolder {
        public static final int TYPE = 2;

        public EventViewHolder(@NonNull View itemView, @NonNull LayoutInflater inflater, @NonNull View.OnClickListener popupClickListener, @NonNull UITheme initialUI) {
            super(itemView, inflater, popupClickListener, initialUI);
        }
    }

    public static class EventDarkViewHolder extends MainRecyclerAdapter.EventViewHolder {
        public static final int TYPE = 3;

        public EventDarkViewHolder(@NonNull View itemView, @NonNull LayoutInflater inflater, @NonNull View.OnClickListener popupClickListener, @NonNull UITheme initialUI) {
            super(itemView, inflater, popupClickListener, initialUI);
        }
    }
}
