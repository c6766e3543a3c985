/*
 * Shows a list of events, each with its review summary, as fixed-width cards in a RecyclerView.
 * onBindViewHolder fills each card from a ReviewEvent: the title, a "date @ location" subtitle,
 * the average rating as stars, its number and the review count, and up to three single reviews
 * through bindReview. The row and its reviews button both get the adapter's click listener and
 * carry the row position as their tag, so getPosition and getItem can map a clicked view back to
 * its ReviewEvent. The theme in mUI colours all text and stars; setUI replaces it and rebinds
 * every row.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.data.Review;
import com.bravelin.api.data.ReviewEvent;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class EventMainReviewsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final View.OnClickListener listener;

    /**
     * The backing list. clear and addAll change only this list, and getItemCount and getItem read
     * it directly.
     */
    private final ArrayList<ReviewEvent> mData = new ArrayList<>();
    /**
     * Never null after the constructor, because setUI(null) falls back to a default theme.
     * onBindViewHolder reads it without a null check.
     */
    private UITheme mUI;
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Card width used when there is more than one card. It is the single-card width divided by
     * 1.2, with a floor of 400 px.
     */
    private final int itemWidth;
    /**
     * Screen width minus 24 dp on each side, converted to pixels. Used when the list holds exactly
     * one card.
     */
    private final int itemWidthWhenSingle;
    private final int profilePhotoSize;
    /**
     * Half of profilePhotoSize, so the rounded-corner transform turns the 48 dp square photo into
     * a circle.
     */
    private final int profilePhotoCorners;

    public EventMainReviewsRecyclerAdapter(View.OnClickListener listener) {
        this.context = BaseApplication.getAppContext();
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.itemWidthWhenSingle = Tools.dpToPx((int) (Tools.getScreenWidthDp(context) - 24 - 24));
        // Traced: a single-card width of 936 px gives 780 px here. A single-card width of 420 px
        // gives 350 px, so the 400 px floor applies.
        this.itemWidth = (int) Math.max(this.itemWidthWhenSingle / 1.2f, 400);
        this.profilePhotoSize = Tools.dpToPx(48);
        this.profilePhotoCorners = Tools.dpToPx(24);
        // Must run here: it sets mUI, which binding reads, and builds a light or dark default
        // theme from the current mode.
        setUI(null);
    }


    @Override
    public int getItemViewType(int position) {
        // Every position reports the review-event type, 0.
        return ReviewEventViewHolder.TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ReviewEventViewHolder.TYPE) {
            View view = inflater.inflate(R.layout.list_view_row_event_main_review_event, parent, false);
            ViewHelper.setClickListener(view, listener);
            return new ReviewEventViewHolder(view, listener);
        }
        else {
        View view = inflater.inflate(R.layout.list_view_row_empty, parent, false);
        return new EmptyViewHolder(view);
        }
    }

    /**
     * Each bind sets every visible part of the card: width, colours, texts, stars and all three
     * review slots. A recycled holder therefore keeps nothing from the event it showed before.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ReviewEventViewHolder) {
            ReviewEventViewHolder holder1 = (ReviewEventViewHolder) holder;
            ReviewEvent data = mData.get(position);

            // The same position goes on both clickable views, so getPosition resolves a click on
            // the card or on the reviews button to the same item.
            holder1.itemView.setTag(position);
            holder1.mViewReviews.setTag(position);

            // The width is chosen from the current item count. A lone card spans the screen width
            // minus margins, and with two or more cards each is about 1/1.2 of that, leaving part
            // of the next card in view.
            ViewHelper.setWidthPx(holder1.itemView, getItemCount() == 1 ? itemWidthWhenSingle : itemWidth);
            ViewHelper.setBackgroundTintInt(holder1.itemView, mUI.getBackgroundTextColor());


            ViewHelper.setOrHide(holder1.mTitle, data.event == null ? null : data.event.name);
            ViewHelper.setTextColorInt(holder1.mTitle, mUI.getBackgroundTextColor());

            setSubtitle(data, holder1);


            // The recommend rating is halved to fit five stars, with 0 used when it is missing.
            // For example, 8.6 is drawn as 4.3 stars. The returned flag decides whether the rating
            // container is shown.
            boolean anyRating = EventReviewsRecyclerAdapter.setStarRatingMax5(
                    holder1.mStar1,
                    holder1.mStar2,
                    holder1.mStar3,
                    holder1.mStar4,
                    holder1.mStar5,
                    data.getRecommendRating(0f) / 2f);

            ViewHelper.setVisible(holder1.mRatingContainer, anyRating);

            ViewHelper.setTintInt(holder1.mStar1, mUI.getPrimaryColor());
            ViewHelper.setTintInt(holder1.mStar2, mUI.getPrimaryColor());
            ViewHelper.setTintInt(holder1.mStar3, mUI.getPrimaryColor());
            ViewHelper.setTintInt(holder1.mStar4, mUI.getPrimaryColor());
            ViewHelper.setTintInt(holder1.mStar5, mUI.getPrimaryColor());

            // The number shows the unhalved value to one decimal place, so 8.6 appears as "8.6"
            // next to 4.3 stars.
            ViewHelper.setOrHide(holder1.mRating, "%.1f", data.getRecommendRating(0f));
            // Runs after setOrHide, so the container's visibility has the last word. The number
            // appears only when the stars do.
            ViewHelper.setVisible(holder1.mRating, ViewHelper.anyVisible(holder1.mRatingContainer));
            ViewHelper.setTextColorInt(holder1.mRating, mUI.getBackgroundTextColor());

            // The review count in brackets, for example "(12)". Like the rating text, it follows
            // the container's visibility.
            ViewHelper.setOrHide(holder1.mCount, "(%d)", data.getReviewCount());
            ViewHelper.setVisible(holder1.mCount, ViewHelper.anyVisible(holder1.mRatingContainer));
            ViewHelper.setTextColorInt(holder1.mCount, mUI.getBackgroundTextColor());


            // The three fixed slots show reviews 0, 1 and 2 of the event. Slots past the end of
            // the list are hidden inside bindReview.
            bindReview(holder1.mReview1Container,
                    holder1.mReview1Photo,
                    holder1.mReview1Name,
                    holder1.mReview1Star1,
                    holder1.mReview1Star2,
                    holder1.mReview1Star3,
                    holder1.mReview1Star4,
                    holder1.mReview1Star5,
                    holder1.mReview1Text,
                    data,
                    0);

            bindReview(holder1.mReview2Container,
                    holder1.mReview2Photo,
                    holder1.mReview2Name,
                    holder1.mReview2Star1,
                    holder1.mReview2Star2,
                    holder1.mReview2Star3,
                    holder1.mReview2Star4,
                    holder1.mReview2Star5,
                    holder1.mReview2Text,
                    data,
                    1);

            bindReview(holder1.mReview3Container,
                    holder1.mReview3Photo,
                    holder1.mReview3Name,
                    holder1.mReview3Star1,
                    holder1.mReview3Star2,
                    holder1.mReview3Star3,
                    holder1.mReview3Star4,
                    holder1.mReview3Star5,
                    holder1.mReview3Text,
                    data,
                    2);

            ViewHelper.setTextColorInt(holder1.mViewReviews, mUI.getBackgroundTextColor());
        }

        else if (holder instanceof EmptyViewHolder) {
        }
    }

    /**
     * Builds "date @ location". The date comes from the event's getMinDate. The location is the
     * first non-empty value of city, venue_name and address. When the event is null, both parts
     * stay null.
     */
    private void setSubtitle(ReviewEvent data, ReviewEventViewHolder holder1) {
        Calendar date = null;
        String location = null;
        if (data.event != null) {
            date = data.event.getMinDate();
            location = data.event.city;

            if (TextUtils.isEmpty(location))
                location = data.event.venue_name;

            if (TextUtils.isEmpty(location))
                location = data.event.address;
        }

        // Both array entries may be null. How they are dropped or joined is left to Tools.join.
        String subtitle = Tools.join(" @", new String[] {
                date != null ? BaseApplication.PlaneDateFormat.format(date.getTime()) : null,
                location
        });

        ViewHelper.set(holder1.mSubtitle, subtitle);
        ViewHelper.setTextColorInt(holder1.mSubtitle, mUI.getBackgroundTextColor());
    }

    /**
     * Fills one review slot of a card from data.reviews.get(index). It hides the whole slot and
     * returns before touching any child view when there is nothing to show at that index.
     */
    private void bindReview(View itemView,
                            ImageView photo,
                            TextView name,
                            ImageView star1,
                            ImageView star2,
                            ImageView star3,
                            ImageView star4,
                            ImageView star5,
                            TextView text,
                            ReviewEvent data,
                            int index) {

        // A null event, a null or empty review list, or an index outside the list all hide the
        // slot. For example, an event with two reviews hides the slot with index 2.
        boolean hide = data == null || data.reviews == null || data.reviews.isEmpty();
        if (!hide) hide |= index < 0 || index >= data.reviews.size();

        ViewHelper.setVisibleOrInvisible(itemView, !hide);
        if (hide)
            return;

        Review item = data.reviews.get(index);

        // With a profile, its thumbnail is resized to a 250 square, loaded by Picasso at the 48 dp
        // photo size, centre-cropped and rounded into a circle. Without a profile, both photo and
        // name are hidden.
        if (item.hasProfile()) {
            String url = Resizer.resizeSquare250(item.profile.getThumbnail());

            RequestCreator creator = Picasso.get().load(url)
                    .noFade();

            ViewHelper.setPicasso(photo,
                    creator.resize(profilePhotoSize, profilePhotoSize)
                            .centerCrop()
                            .transform(new RoundedCornersTransformation(
                                    profilePhotoCorners,
                                    0,
                                    RoundedCornersTransformation.CornerType.ALL
                            )),
                    false);

            ViewHelper.setOrHide(name, item.profile.getFullName());
            ViewHelper.setTextColorInt(name, mUI.getBackgroundTextColor());
        } else {
            ViewHelper.setVisibleOrInvisible(photo, false);
            ViewHelper.setVisibleOrInvisible(name, false);
        }

        // A missing ratings object, a null recommend value and a value of 0 all pass null, so all
        // three are drawn the same way. Unlike the card's summary rating, this value is passed
        // without halving, and the returned flag is not used.
        EventReviewsRecyclerAdapter.setStarRatingMax5(
                star1,
                star2,
                star3,
                star4,
                star5,
                !item.hasRatings() || item.ratings.recommend == null || item.ratings.recommend == 0 ?
                        null : item.ratings.recommend);

        ViewHelper.setTintInt(star1, mUI.getPrimaryColor());
        ViewHelper.setTintInt(star2, mUI.getPrimaryColor());
        ViewHelper.setTintInt(star3, mUI.getPrimaryColor());
        ViewHelper.setTintInt(star4, mUI.getPrimaryColor());
        ViewHelper.setTintInt(star5, mUI.getPrimaryColor());

        ViewHelper.setOrHide(text, item.comment);
        ViewHelper.setTextColorInt(text, mUI.getBackgroundTextColor());
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Empties the list only. No change notification is sent from here.
     */
    public void clear() {
        mData.clear();
    }

    /**
     * A null or empty collection is ignored. Otherwise the items are appended after the existing
     * ones, and no change notification is sent from here.
     */
    public void addAll(Collection<ReviewEvent> data) {
        if (data == null || data.isEmpty())
            return;

        mData.addAll(data);
    }

    // position getter
    public int getPosition(View view) {
        // Reads the position tag set during binding. It returns -1 for a null view, a view with no
        // tag, or a tag that is not an Integer.
        if (view == null)
            return -1;

        Object pos = view.getTag();
        if (pos == null)
            return -1;

        if (pos instanceof Integer)
            return (int)pos;

        return -1;
    }

    /**
     * Maps a clicked card or reviews button to its event. It returns null when the tag gives no
     * usable position or one at or past the list's current size.
     */
    public ReviewEvent getItem(View view) {
        int position = getPosition(view);
        if (position < 0)
            return null;

        if (position >= mData.size())
            return null;

        return mData.get(position);
    }

    /**
     * A null theme is replaced by the default one for the current light or dark mode.
     * notifyDataSetChanged then rebinds every row so the new colours show.
     */
    public void setUI(UITheme ui) {
        if (ui == null)
            ui = UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));

        this.mUI = ui;
        notifyDataSetChanged();
    }

    /**
     * Holder for an empty row layout, type 1. onBindViewHolder puts nothing into it.
     */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 1;

        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for one event card, type 0. It looks up all views once, including three slots of
     * photo, name, five stars and text. The reviews button receives the same click listener as the
     * whole card.
     */
    public static class ReviewEventViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 0;

        public final TextView mTitle;
        public final TextView mSubtitle;
        public final View mRatingContainer;
        public final ImageView mStar1;
        public final ImageView mStar2;
        public final ImageView mStar3;
        public final ImageView mStar4;
        public final ImageView mStar5;
        public final TextView mRating;
        public final TextView mCount;
        public final View mReview1Container;

        public final ImageView mReview1Photo;
        public final TextView mReview1Name;
        public final ImageView mReview1Star1;
        public final ImageView mReview1Star2;
        public final ImageView mReview1Star3;
        public final ImageView mReview1Star4;
        public final ImageView mReview1Star5;
        public final TextView mReview1Text;
        public final View mReview2Container;

        public final ImageView mReview2Photo;
        public final TextView mReview2Name;
        public final ImageView mReview2Star1;
        public final ImageView mReview2Star2;
        public final ImageView mReview2Star3;
        public final ImageView mReview2Star4;
        public final ImageView mReview2Star5;
        public final TextView mReview2Text;
        public final View mReview3Container;

        public final ImageView mReview3Photo;
        public final TextView mReview3Name;
        public final ImageView mReview3Star1;
        public final ImageView mReview3Star2;
        public final ImageView mReview3Star3;
        public final ImageView mReview3Star4;
        public final ImageView mReview3Star5;
        public final TextView mReview3Text;
        public final TextView mViewReviews;

        public ReviewEventViewHolder(@NonNull View itemView, View.OnClickListener listener) {
            super(itemView);
            FontHelper.setTypeface(itemView);

            mTitle = itemView.findViewById(R.id.title);

            mSubtitle = itemView.findViewById(R.id.subtitle);
            // Called after FontHelper.setTypeface(itemView), so the medium face is the last one
            // applied to the subtitle.
            FontHelper.setTypefaceMedium(mSubtitle);

            mRatingContainer = itemView.findViewById(R.id.rating_container);
            mStar1 = itemView.findViewById(R.id.star_1);
            mStar2 = itemView.findViewById(R.id.star_2);
            mStar3 = itemView.findViewById(R.id.star_3);
            mStar4 = itemView.findViewById(R.id.star_4);
            mStar5 = itemView.findViewById(R.id.star_5);
            mRating = itemView.findViewById(R.id.rating);
            mCount = itemView.findViewById(R.id.count);

            mReview1Container = itemView.findViewById(R.id.review_1);
            mReview1Photo = itemView.findViewById(R.id.photo_1);
            mReview1Name = itemView.findViewById(R.id.name_1);
            mReview1Star1 = itemView.findViewById(R.id.star_1_1);
            mReview1Star2 = itemView.findViewById(R.id.star_1_2);
            mReview1Star3 = itemView.findViewById(R.id.star_1_3);
            mReview1Star4 = itemView.findViewById(R.id.star_1_4);
            mReview1Star5 = itemView.findViewById(R.id.star_1_5);
            mReview1Text = itemView.findViewById(R.id.text_1);

            mReview2Container = itemView.findViewById(R.id.review_2);
            mReview2Photo = itemView.findViewById(R.id.photo_2);
            mReview2Name = itemView.findViewById(R.id.name_2);
            mReview2Star1 = itemView.findViewById(R.id.star_2_1);
            mReview2Star2 = itemView.findViewById(R.id.star_2_2);
            mReview2Star3 = itemView.findViewById(R.id.star_2_3);
            mReview2Star4 = itemView.findViewById(R.id.star_2_4);
            mReview2Star5 = itemView.findViewById(R.id.star_2_5);
            mReview2Text = itemView.findViewById(R.id.text_2);

            mReview3Container = itemView.findViewById(R.id.review_3);
            mReview3Photo = itemView.findViewById(R.id.photo_3);
            mReview3Name = itemView.findViewById(R.id.name_3);
            mReview3Star1 = itemView.findViewById(R.id.star_3_1);
            mReview3Star2 = itemView.findViewById(R.id.star_3_2);
            mReview3Star3 = itemView.findViewById(R.id.star_3_3);
            mReview3Star4 = itemView.findViewById(R.id.star_3_4);
            mReview3Star5 = itemView.findViewById(R.id.star_3_5);
            mReview3Text = itemView.findViewById(R.id.text_3);

            mViewReviews = itemView.findViewById(R.id.reviews_button);

            // The button carries its own position tag from binding, so the shared listener can
            // call getItem on it as well as on the card.
            ViewHelper.setClickListener(mViewReviews, listener);
        }
    }
}
