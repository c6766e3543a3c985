/*
 * Builds the pages of a ViewPager that summarises reviews per event, one page per ReviewEvent held
 * in a private copy of the given list. instantiateItem picks one of three layouts. An item marked
 * current with no overview ratings gets a placeholder, either for a past or ongoing event or for
 * an upcoming one with a notification button. Every other item gets an overview page with title,
 * date and place, stars, a numeric score, a review count and one bar per rating category. Every
 * page is tinted from the UITheme held in mUI, which setUI replaces. Each call inflates a fresh
 * view, which destroyItem removes again.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.data.EventNew;
import com.bravelin.api.data.Review;
import com.bravelin.api.data.ReviewEvent;
import com.bravelin.api.data.UITheme;
import com.bravelin.status.StatusManager;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.view.activity.EventMainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ReviewsPagerAdapter extends PagerAdapter {

    /**
     * Private copy of the caller's list; a null or empty argument leaves it empty, so getCount
     * returns 0.
     */
    private List<ReviewEvent> list = new ArrayList<>();
    private LayoutInflater inflater;
    private final int heightRating;
    private final View.OnClickListener listener;
    private UITheme mUI;

    public ReviewsPagerAdapter(final List<ReviewEvent> list, final Context context, final View.OnClickListener listener) {
        if (list != null && list.size() > 0)
            this.list.addAll(list);
        inflater = LayoutInflater.from(context);
        // Height of each category rating bar, 24dp converted to pixels once for all pages.
        heightRating = Tools.dpToPx(24);
        this.listener = listener;
        // Fills mUI with the default theme before any page can be built, because every instantiate
        // method reads mUI without a null check.
        setUI(null);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ReviewEvent item = list.get(position);
        // The placeholder pages are only for the current event when it has no overview ratings; a
        // past or ongoing event gets the empty layout, any other gets the upcoming one.
        if (item != null && item.event != null && item.is_current && (item.overview == null || item.overview.isEmpty())) {
            if (item.event.isPast() || item.event.isOngoing())
                return instantiateEmpty(container, position, item);
            return instantiateUpcoming(container, position, item);
        }
        return instantiateOverview(container, position, item);
    }

    private View instantiateEmpty(ViewGroup container, int position, ReviewEvent item) {
        View view = inflater.inflate(R.layout.list_view_row_review_overview_empty_past, container, false);
        FontHelper.setTypeface(view);
        ReviewsPagerAdapter.EmptyViewHolder holder = new ReviewsPagerAdapter.EmptyViewHolder(view, listener);

        holder.mBackgroundBack.setColorFilter(mUI.getPrimaryColorDesaturated());
        holder.mBackgroundFront.setColorFilter(mUI.getPrimaryColor());

        ViewHelper.setTextColorInt(holder.mTitle, mUI.getPrimaryTextColor());
        ViewHelper.setBackgroundTintInt(holder.mButton, mUI.getPrimaryTextColor());
        ViewHelper.setTextColorInt(holder.mButtonText, mUI.getPrimaryColor());
        FontHelper.setTypefaceMedium(holder.mButtonText);

        container.addView(view);
        return view;
    }

    private View instantiateUpcoming(ViewGroup container, int position, ReviewEvent item) {
        View view = inflater.inflate(R.layout.list_view_row_review_overview_empty_upcoming, container, false);
        FontHelper.setTypeface(view);
        ReviewsPagerAdapter.UpcomingViewHolder holder = new ReviewsPagerAdapter.UpcomingViewHolder(view, listener);

        holder.mBackgroundBack.setColorFilter(mUI.getPrimaryColorDesaturated());
        holder.mBackgroundFront.setColorFilter(mUI.getPrimaryColor());

        ViewHelper.setTextColorInt(holder.mTitle, mUI.getPrimaryTextColor());
        ViewHelper.setTextColorInt(holder.mSubtitle, mUI.getPrimaryTextColor());
        ViewHelper.setTextColorInt(holder.mDescription, mUI.getPrimaryTextColor());
        ViewHelper.setBackgroundTintInt(holder.mButton, mUI.getPrimaryTextColor());
        EventMainActivity.Helper helper = new EventMainActivity.Helper();
        // The button text reflects the current follow state, so the same button reads as remove or
        // receive notification depending on isFollowed.
        boolean followed = helper.isFollowed(item.event);
        ViewHelper.setOrHide(holder.mButtonText, followed ? R.string.remove_notification : R.string.receive_notification);
        ViewHelper.setTextColorInt(holder.mButtonText, mUI.getPrimaryColor());
        FontHelper.setTypefaceMedium(holder.mButtonText);


        // An event without an id is looked up as -1. When the event is marked attending,
        // description and button container are turned off through setVisibleOrInvisible.
        boolean attending = StatusManager.isEventAttending(item.event != null ? item.event.getId() : -1);
        ViewHelper.setVisibleOrInvisible(holder.mDescription, !attending);
        ViewHelper.setVisibleOrInvisible(holder.mButtonContainer, !attending);

        container.addView(view);
        return view;
    }

    private View instantiateOverview(ViewGroup container, int position, ReviewEvent item) {
        View view = inflater.inflate(R.layout.list_view_row_review_overview_item, container, false);
        ReviewsPagerAdapter.OverviewViewHolder holder = new ReviewsPagerAdapter.OverviewViewHolder(view, listener);
        // The page position is stored on the title, the clickable view here, so the shared click
        // listener can find which page was tapped.
        holder.mTitle.setTag(position);

        holder.mBackgroundBack.setColorFilter(mUI.getPrimaryColorDesaturated());
        holder.mBackgroundFront.setColorFilter(mUI.getPrimaryColor());

        ViewHelper.setTextColorInt(holder.mTitle, mUI.getPrimaryTextColor());
        ViewHelper.setOrHide(holder.mTitle, item.event == null ? null : item.event.name);

        setSubtitle(item, holder);

        // The recommend rating is on a 0 to 10 scale and the stars show five, so it is halved: 7.0
        // becomes 3.5 stars. The boolean returned by setStarRatingMax5 decides whether the rating
        // row is visible.
        ViewHelper.setVisible(holder.mRatingContainer, EventReviewsRecyclerAdapter.setStarRatingMax5(
                holder.mStar1, holder.mStar2, holder.mStar3, holder.mStar4, holder.mStar5,
                item.getRecommendRating(0f) / 2f));

        ViewHelper.setTintInt(holder.mStar1, mUI.getPrimaryTextColor());
        ViewHelper.setTintInt(holder.mStar2, mUI.getPrimaryTextColor());
        ViewHelper.setTintInt(holder.mStar3, mUI.getPrimaryTextColor());
        ViewHelper.setTintInt(holder.mStar4, mUI.getPrimaryTextColor());
        ViewHelper.setTintInt(holder.mStar5, mUI.getPrimaryTextColor());

        Float rating = item.getRecommendRating(0f);
        float ten = 10f;
        // Only an exact 10 drops the decimal, giving "10/10"; any other value keeps one place, so
        // 7.45 shows as "7.5/10" and 0 shows as "0.0/10".
        ViewHelper.setOrHide(holder.mRating, rating == ten ? "%.0f/10" : "%.1f/10", rating);
        ViewHelper.setTextColorInt(holder.mRating, mUI.getPrimaryTextColor());
        ViewHelper.setOrHide(holder.mCount, "(%d)", item.getReviewCount());
        // The count, for example "(12)", is shown only when the star row is visible and the item
        // reports a review count.
        ViewHelper.setVisible(holder.mCount, ViewHelper.anyVisible(holder.mRatingContainer) && item.hasReviewCount());
        ViewHelper.setTextColorInt(holder.mCount, mUI.getPrimaryTextColor());

        setRatings(item.overview, 10, inflater, holder.mRatings, heightRating);

        container.addView(view);
        return view;
    }

    private void setSubtitle(ReviewEvent item, OverviewViewHolder holder) {
        Calendar min = null;
        String city = null;
        if (item.event != null) {
            min = item.event.getMinDate();
            city = item.event.city;
            if (TextUtils.isEmpty(city)) {
                city = item.event.venue_name;
            }
            if (TextUtils.isEmpty(city)) {
                city = item.event.address;
            }
        }

        ViewHelper.set(holder.mSubtitle, Tools.join(" @",
                min != null ? BaseApplication.PlaneDateFormat.format(min.getTime()) : null,
                city));
        ViewHelper.setTextColorInt(holder.mTitle, mUI.getPrimaryTextColor());
        ViewHelper.setTextColorInt(holder.mSubtitle, mUI.getPrimaryTextColor());
    }



    @Override
    public int getCount() {
        return list.size();
    }

    @Nullable
    public ReviewEvent getItem(int position) {
        if (position < 0 || list.size() <= position)
            return null;
        return list.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key object, so a page matches only
        // its own view.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pages are not reused; the removed view is dropped and a later instantiateItem inflates a
        // new one.
        container.removeView((View) object);
    }



    public static class OverviewViewHolder {
        public final ImageView mBackgroundBack;
        public final ImageView mBackgroundFront;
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
        public final ViewGroup mRatings;

        public OverviewViewHolder(View view, View.OnClickListener listener) {
            mBackgroundBack = view.findViewById(R.id.bg_back);
            mBackgroundFront = view.findViewById(R.id.bg_forward);
            mTitle = view.findViewById(R.id.previous_title);
            ViewHelper.setClickListener(mTitle, listener);
            FontHelper.setTypeface(mTitle);
            mSubtitle = view.findViewById(R.id.previous_subtitle);
            FontHelper.setTypefaceMedium(mSubtitle);

            mRatingContainer = view.findViewById(R.id.rating_container);
            mStar1 = view.findViewById(R.id.star_1);
            mStar2 = view.findViewById(R.id.star_2);
            mStar3 = view.findViewById(R.id.star_3);
            mStar4 = view.findViewById(R.id.star_4);
            mStar5 = view.findViewById(R.id.star_5);
            mRating = view.findViewById(R.id.rating);
            mCount = view.findViewById(R.id.count);
            mRatings = view.findViewById(R.id.ratings_container);
        }
    }

    /**
     * Clears the container and adds one row per category in a fixed order of eight, each scaled
     * against max. A null ratings object returns false and leaves the container untouched. The
     * non-short-circuit |= makes sure every row is added; the result is true when at least one
     * category is above zero.
     */
    public boolean setRatings(Review.Ratings ratings, int max, final LayoutInflater inflater, ViewGroup parent, int height) {
        if (ratings == null)
            return false;
        parent.removeAllViews();
        boolean result = false;
        result |= setRating(parent, inflater, ratings.line_up, max, parent.getContext().getString(R.string.reviews_rating_line_up), height);
        result |= setRating(parent, inflater, ratings.atmosphere, max, parent.getContext().getString(R.string.reviews_rating_atmosphere), height);
        result |= setRating(parent, inflater, ratings.facilities, max, parent.getContext().getString(R.string.reviews_rating_facilities), height);
        result |= setRating(parent, inflater, ratings.location, max, parent.getContext().getString(R.string.reviews_rating_location), height);
        result |= setRating(parent, inflater, ratings.logistics, max, parent.getContext().getString(R.string.reviews_rating_logistics), height);

        result |= setRating(parent, inflater, ratings.decoration, max, parent.getContext().getString(R.string.reviews_rating_decoration), height);
        result |= setRating(parent, inflater, ratings.price_ticket, max, parent.getContext().getString(R.string.reviews_rating_ticket_price), height);
        result |= setRating(parent, inflater, ratings.sound_quality, max, parent.getContext().getString(R.string.reviews_rating_sound_quality), height);
        return result;
    }

    private boolean setRating(ViewGroup parent, final LayoutInflater inflater, Float value, int max, String title, int height) {
        if (parent == null)
            return false;
        // A missing or negative score is drawn as 0, so every category still gets a row.
        if (value == null || value < 0f) value = 0f;
        // The filled bar takes the rounded score as its layout weight and the empty bar the
        // unrounded remainder: a score of 7.4 with max 10 gives weights 7 and 2.6.
        int valueInt = Math.round(value);
        float valueEmpty = max - (float)value;

        View view = inflater.inflate(R.layout.list_view_row_review_overview_item_rating, parent, false);
        TextView titleView = view.findViewById(R.id.rating_name);
        FontHelper.setTypefaceMedium(titleView);
        ViewHelper.setTextColorInt(titleView, mUI.getPrimaryTextColor());
        ViewHelper.setOrHide(titleView, title);

        view.findViewById(R.id.rating_progress).setLayoutParams(new LinearLayout.LayoutParams(0, height, valueInt));
        ViewHelper.setBackgroundTintInt(view.findViewById(R.id.rating_progress_bg_a), mUI.getPrimaryTextColor());
        ViewHelper.setBackgroundTintInt(view.findViewById(R.id.rating_progress_bg_b), mUI.getPrimaryTextColor());
        view.findViewById(R.id.rating_progress_empty).setLayoutParams(new LinearLayout.LayoutParams(0, height, valueEmpty));
        TextView valueView = view.findViewById(R.id.rating_value);
        ViewHelper.setTextColorInt(valueView, mUI.getPrimaryTextColor());
        // The value is formatted with the default locale, so 7.4 may show as "7,4" where a comma
        // is the decimal separator.
        ViewHelper.set(valueView, String.format(Locale.getDefault(), "%.1f", value), "");
        parent.addView(view);
        // The score as drawn after clamping decides the result, so a missing score counts the same
        // as 0.
        return value != 0f;
    }

    /**
     * Views of the past or ongoing placeholder page; only the button container gets the click
     * listener.
     */
    public static class EmptyViewHolder {
        public final ImageView mBackgroundBack;
        public final ImageView mBackgroundFront;
        public final ImageView mBackgroundStars;
        public final TextView mTitle;
        public final View mButton;
        public final TextView mButtonText;

        public EmptyViewHolder(View view, View.OnClickListener listener) {
            mBackgroundBack = view.findViewById(R.id.bg_back);
            mBackgroundFront = view.findViewById(R.id.bg_forward);
            mBackgroundStars = view.findViewById(R.id.bg_stars);
            mTitle = view.findViewById(R.id.review_empty_first_title);
            mButton = view.findViewById(R.id.review_empty_first_button_container);
            mButtonText = view.findViewById(R.id.review_empty_first_button);
            ViewHelper.setClickListener(mButton, listener);
        }
    }

    /**
     * Views of the upcoming placeholder page; the click listener goes on the inner button, while
     * the container is what gets hidden for attended events.
     */
    public static class UpcomingViewHolder {
        public final ImageView mBackgroundBack;
        public final ImageView mBackgroundFront;
        public final TextView mTitle;
        public final TextView mSubtitle;
        public final TextView mDescription;
        public final View mButtonContainer;
        public final View mButton;
        public final TextView mButtonText;

        public UpcomingViewHolder(View view, View.OnClickListener listener) {
            mBackgroundBack = view.findViewById(R.id.bg_back);
            mBackgroundFront = view.findViewById(R.id.bg_forward);
            
            mTitle = view.findViewById(R.id.review_empty_upcoming_title);
            mSubtitle = view.findViewById(R.id.review_empty_upcoming_subtitle);
            mDescription = view.findViewById(R.id.review_empty_upcoming_desc);
            mButtonContainer = view.findViewById(R.id.review_empty_upcoming_button_container);
            mButton = view.findViewById(R.id.review_empty_upcoming_button);
            mButtonText = view.findViewById(R.id.review_empty_upcoming_button_text);
            ViewHelper.setClickListener(mButton, listener);
        }
    }

    public void setUI(UITheme mUI) {
        // A null theme means the default one, built for the app context in light or dark mode as
        // ViewHelper reports. notifyDataSetChanged asks the pager to refresh, since the theme is
        // read only while a page is built.
        this.mUI = mUI == null ? UITheme.buildDefault(BaseApplication.getAppContext(), ViewHelper.isDarkMode(BaseApplication.getAppContext(), false)) : mUI;
        notifyDataSetChanged();
    }
}
