/*
 * Shows an event's reviews in a RecyclerView from one mixed list, mData, whose element classes
 * decide the row type. The helper methods expect an optional ReviewsPreviousResponse overview at
 * index 0, then an optional review by userId, then an optional ReviewsSort row, and then the other
 * reviews. getItemViewType maps each element to a holder TYPE, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills it with colors from the current UITheme. Each bind
 * stores the row position as a view tag, so the shared click listener can turn a clicked view back
 * into its item through getPosition and getItem. The overview pager's page is saved per position
 * when its row is recycled and restored on the next bind, and the review holders share one
 * expanded position through the adapter.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.contracts.ReviewsPreviousResponse;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.Review;
import com.bravelin.api.data.ReviewEvent;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ExpandableView;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.view.fragment.EventReviewsFragment;
import com.bravelin.view.widget.viewpagerindicator.CirclePageIndicatorFull;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.HashMap;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class EventReviewsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Mixed rows in display order: overview, current user's review, sort row, then reviews.
     * Entries of any other class, and null entries, bind as empty rows.
     */
    private final ArrayList<Object> mData = new ArrayList<>();
    /**
     * Maps an overview row's adapter position to the pager page it showed when it was recycled.
     * setState reads it back on bind, and clear() empties it.
     */
    private HashMap<Integer, Integer> mViewPageStates = new HashMap<>();
    /**
     * Holder bound most recently for the overview row. getOverviewCurrentlySelected reads its
     * pager's current page.
     */
    private OverviewViewHolder mOverviewViewHolder;
    /**
     * Pager adapter built on the last overview bind, and null until then. getPrevious and
     * getOverviewCurrentlySelected index into it.
     */
    private ReviewsPagerAdapter mPreviousAdapter;
    /**
     * Position of the review whose is_expanded flag was last set, or NO_POSITION for none.
     * toggleExpanded writes it, and the holders' onClick reads it.
     */
    private int mExpandedPosition = RecyclerView.NO_POSITION;

    private final Context context;
    private final LayoutInflater inflater;

    private final View.OnClickListener listener;
    private final ViewPager.OnPageChangeListener listenerPage;

    private final int userId;
    private final int eventIdCurrent;
    /**
     * Event id whose page the overview pager opens on the first bind of a new overview holder.
     */
    private final int eventIdView;

    private final int profilePhotoSize;
    private final int profilePhotoCorners;
    /**
     * Shared by the photo size, the adapter's collapsed text height and each review holder's
     * mExpandedHeight, so all of them change together.
     */
    public static final int EXPANDED_HEIGHT_DP = 62;
    /**
     * Pixel height of a collapsed review that has a comment. A collapsed review without one is set
     * to 1 px instead.
     */
    private final int expandableHeight;

    /**
     * Built once at construction. Only the current user's per-category ratings use it, so those
     * rows keep default colors whatever theme setUI installs.
     */
    private final UITheme uiDefault;
    /**
     * Theme for all other rows. It is never null after construction, because setUI replaces null
     * with a default theme.
     */
    private UITheme ui;

    public EventReviewsRecyclerAdapter(Context context,
                                   View.OnClickListener listener,
                                   ViewPager.OnPageChangeListener listenerPage,
                                   VariablesResponse variables,
                                   int userId,
                                   int current,
                                   int view) {
        this.context = context;
        this.listener = listener;
        this.listenerPage = listenerPage;
        this.userId = userId;
        this.eventIdCurrent = current;
        this.eventIdView = view;
        this.inflater = LayoutInflater.from(context);

        // The photo and the collapsed text area both use the 62 dp constant, so they end up the
        // same pixel size.
        this.profilePhotoSize = Tools.dpToPx(EventReviewsRecyclerAdapter.EXPANDED_HEIGHT_DP);
        this.profilePhotoCorners = Tools.dpToPx(14);
        this.expandableHeight = Tools.dpToPx(EventReviewsRecyclerAdapter.EXPANDED_HEIGHT_DP);

        this.uiDefault = UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));
        // Runs setUI with null, so ui starts as a default theme built the same way as uiDefault
        // before any row is bound.
        setUI(null);
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry fails every instanceof test and falls through to the empty row type.
        Object object = mData.get(position);
        if (object instanceof Review) {
            if (object == null) return EmptyViewHolder.TYPE;
            // Only a review for which isBy(userId) holds gets TYPE 3, the current-user layout.
            // Every other review gets TYPE 1.
            return ((Review)object).isBy(userId) ? ReviewCurrentUserViewHolder.TYPE : ReviewViewHolder.TYPE;
        } else if (object instanceof ReviewsPreviousResponse) {
            return OverviewViewHolder.TYPE;
        } else if (object instanceof EventReviewsFragment.ReviewsSort) {
            return SortViewHolder.TYPE;
        } else {
            return EmptyViewHolder.TYPE;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Any view type not listed falls through to the empty row. Each layout is inflated with
        // attachToRoot false, because RecyclerView attaches item views itself.
        switch (viewType) {
            case OverviewViewHolder.TYPE:
                view = inflater.inflate(R.layout.list_view_row_event_review_overviews, parent, false);
                return new OverviewViewHolder(view, listenerPage);

            case ReviewViewHolder.TYPE:
                view = inflater.inflate(R.layout.list_view_row_event_review, parent, false);
                return new ReviewViewHolder(view, this, listener);

            case ReviewCurrentUserViewHolder.TYPE:
                view = inflater.inflate(R.layout.list_view_row_event_review_current_user, parent, false);
                return new ReviewCurrentUserViewHolder(view, this, listener);

            case SortViewHolder.TYPE:
                view = inflater.inflate(R.layout.list_view_row_event_review_sort, parent, false);
                return new SortViewHolder(view, listener);

            case EmptyViewHolder.TYPE:
            default:
                view = inflater.inflate(R.layout.list_view_row_empty, parent, false);
                return new EmptyViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Fonts are applied to the whole item view on every bind, before the per-type code sets
        // medium weights on single views.
        FontHelper.setTypeface(viewHolder.itemView);
        if (viewHolder instanceof OverviewViewHolder) {
            OverviewViewHolder holder = (OverviewViewHolder)viewHolder;
            // The tag and mPosition keep the position at bind time. onViewRecycled keys the saved
            // pager page by mPosition.
            holder.itemView.setTag(position);
            holder.mPosition = position;

            ReviewsPreviousResponse overview = (ReviewsPreviousResponse)mData.get(position);
            // A new pager adapter is built on every bind. It replaces mPreviousAdapter, so
            // getPrevious always reads the overview bound last.
            mPreviousAdapter = new ReviewsPagerAdapter(overview.results, holder.itemView.getContext(), listener);
            mPreviousAdapter.setUI(ui);
            holder.mPager.setAdapter(mPreviousAdapter);
            holder.mIndicator.setViewPager(holder.mPager);
            // The dot indicator shows only when there are at least two pages to switch between.
            ViewHelper.setVisible(holder.mIndicator, overview.results.size() > 1);
            // The ring color is the text color at alpha 88 out of 255, about 35% opacity, and the
            // filled dot uses the full text color.
            holder.mIndicator.setStrokeColor(ColorUtils.setAlphaComponent(ui.getBackgroundTextColor(), 88));
            holder.mIndicator.setFillColor(ui.getBackgroundTextColor());
            // Order matters here. The saved page is restored first, and then a newly created
            // holder jumps to eventIdView's page, overriding it. Later binds of the same holder
            // keep only the restored page.
            holder.setState(mViewPageStates, position);
            if (holder.mFresh) {
                holder.mFresh = false;
                int selectedIndex = overview.getEventIndex(eventIdView);
                // Passing false detaches listenerPage for the jump, so this programmatic page
                // change is not reported as a user swipe.
                holder.setCurrentItem(selectedIndex, false);
            }

            mOverviewViewHolder = holder;

        } else if (viewHolder instanceof ReviewViewHolder) {
            ReviewViewHolder holder = (ReviewViewHolder)viewHolder;
            Review review = (Review) mData.get(position);

            // Each clickable child carries the position, so the shared listener can find the
            // review through getItem(view) whichever child was tapped.
            holder.itemView.setTag(position);
            holder.mProfileContainer.setTag(position);
            holder.mPhoto.setTag(position);
            holder.mDetails.setTag(position);
            holder.mRateUp.setTag(position);

            // header:
            if (review.hasProfile()) {
                // The thumbnail is resized to profilePhotoSize square, center-cropped, and rounded
                // on all corners with radius profilePhotoSize and zero margin.
                RequestCreator requestCreator = Picasso.get().load(Resizer.resizeSquare250(review.profile.getThumbnail())).noFade()
                        .resize(profilePhotoSize, profilePhotoSize)
                        .centerCrop()
                        .transform(new RoundedCornersTransformation(profilePhotoSize, 0, RoundedCornersTransformation.CornerType.ALL));
                ViewHelper.setPicasso(holder.mPhoto, requestCreator, false);
                ViewHelper.setOrHide(holder.mName, review.profile.getFullName());
                ViewHelper.setTextColorInt(holder.mName, ui.getBackgroundTextColor());
            } else {
                // Without a profile, the photo and name are both hidden so the header shows no
                // empty avatar.
                ViewHelper.setVisible(holder.mPhoto, false);
                ViewHelper.setVisible(holder.mName, false);
            }
            ViewHelper.setOrHide(holder.mDate, review.getDateCalendar(), BaseApplication.PlaneDateFormat);
            ViewHelper.setTextColorInt(holder.mDate, ui.getBackgroundTextColor());

            // The top star row uses only the recommend rating, and only when it is non-null and
            // non-zero. Otherwise null is passed, setStarRatingMax5 returns false and the
            // container is hidden.
            Float mainRating = review.hasRatings() && review.ratings.recommend != null && review.ratings.recommend != 0f ? review.ratings.recommend : null;
            // The boolean returned by setStarRatingMax5 decides whether the whole star row is
            // visible. Example: 3.7 returns true and the row shows.
            ViewHelper.setVisible(holder.mRatingContainer, setStarRatingMax5(holder.mStar1, holder.mStar2, holder.mStar3, holder.mStar4, holder.mStar5, mainRating));
            ViewHelper.setTintInt(holder.mStar1, ui.getBackgroundTextColor());
            ViewHelper.setTintInt(holder.mStar2, ui.getBackgroundTextColor());
            ViewHelper.setTintInt(holder.mStar3, ui.getBackgroundTextColor());
            ViewHelper.setTintInt(holder.mStar4, ui.getBackgroundTextColor());
            ViewHelper.setTintInt(holder.mStar5, ui.getBackgroundTextColor());
            ViewHelper.setTintInt(holder.mDetails, ui.getBackgroundTextColor());

            // content:
            ViewHelper.setOrHide(holder.mDesc, review.comment);
            ViewHelper.setTextColorInt(holder.mDesc, ui.getBackgroundTextColor());
            // setRatings rebuilds one row per category inside the container. The container is
            // hidden when ratings is null or no category shows stars.
            ViewHelper.setVisible(holder.mRatingsContainer, setRatings(review.ratings, inflater, holder.mRatingsContainer, ui));
            // The like count is formatted with "%d". review.is_liked switches the count and thumb
            // to the primary color.
            ViewHelper.setOrHide(holder.mUpCount, "%d", review.likes);
            ViewHelper.setTextColorInt(holder.mUpCount, review.is_liked ? ui.getPrimaryColor() : ui.getBackgroundTextColor());
            ViewHelper.setTintInt(holder.mRateUp, review.is_liked ? ui.getPrimaryColor() : ui.getBackgroundTextColor());

            // expandable:
            ViewHelper.setHeightPx(holder.mExpandable, review.is_expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : review.hasComment() ? expandableHeight : 1);
            // The label and chevron follow is_expanded, so a recycled row matches the state that
            // onClick set earlier.
            ViewHelper.setOrHide(holder.mExpandText, review.is_expanded ? R.string.show_less : R.string.read_the_full_review);
            ViewHelper.setTextColorInt(holder.mExpandText, ui.getBackgroundTextColor());
            ViewHelper.setOrHide(holder.mExpandIcon, review.is_expanded ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_right);
            ViewHelper.setTintInt(holder.mExpandIcon, ui.getBackgroundTextColor());

        } else if (viewHolder instanceof ReviewCurrentUserViewHolder) {
            ReviewCurrentUserViewHolder holder = (ReviewCurrentUserViewHolder)viewHolder;
            Review review = (Review) mData.get(position);

            holder.itemView.setTag(position);
            holder.mProfileContainer.setTag(position);
            holder.mPhoto.setTag(position);
            // No rate-up tag is set here, because this holder has no like button.
            holder.mDetails.setTag(position);

            // header:
            if (review.hasProfile()) {
                RequestCreator requestCreator = Picasso.get().load(Resizer.resizeSquare250(review.profile.getThumbnail())).noFade()
                        .resize(profilePhotoSize, profilePhotoSize)
                        .centerCrop()
                        .transform(new RoundedCornersTransformation(profilePhotoSize, 0, RoundedCornersTransformation.CornerType.ALL));
                ViewHelper.setPicasso(holder.mPhoto, requestCreator, false);
                ViewHelper.setOrHide(holder.mName, review.profile.getFullName());
            } else {
                ViewHelper.setVisible(holder.mPhoto, false);
                ViewHelper.setVisible(holder.mName, false);
            }
            ViewHelper.setOrHide(holder.mDate, review.getDateCalendar(), BaseApplication.PlaneDateFormat);
            Float mainRating = review.hasRatings() && review.ratings.recommend != null && review.ratings.recommend != 0f ? review.ratings.recommend : null;
            ViewHelper.setVisible(holder.mRatingContainer, setStarRatingMax5(holder.mStar1, holder.mStar2, holder.mStar3, holder.mStar4, holder.mStar5, mainRating));

            // content:
            ViewHelper.setOrHide(holder.mDesc, review.comment);

            // expandable:
            ViewHelper.setHeightPx(holder.mExpandable, review.is_expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : review.hasComment() ? expandableHeight : 1);
            // These rating rows use uiDefault, not ui, so their colors do not follow setUI.
            ViewHelper.setVisible(holder.mRatingsContainer, setRatings(review.ratings, inflater, holder.mRatingsContainer, uiDefault));
            ViewHelper.setOrHide(holder.mUpCount, "%d", review.likes);
            ViewHelper.setHeightPx(holder.mExpandable, review.is_expanded ? ViewGroup.LayoutParams.WRAP_CONTENT : review.hasComment() ? expandableHeight : 1);
            ViewHelper.setOrHide(holder.mExpandText, review.is_expanded ? R.string.show_less : R.string.read_the_full_review);
            ViewHelper.setOrHide(holder.mExpandIcon, review.is_expanded ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_right);

        } else if (viewHolder instanceof SortViewHolder) {
            SortViewHolder holder = (SortViewHolder)viewHolder;
            EventReviewsFragment.ReviewsSort sort = (EventReviewsFragment.ReviewsSort)mData.get(position);

            holder.itemView.setTag(position);

            int textId;
            int iconId;
            // Rank descending and the default order share the "highest rated" label with a down
            // chevron. The ascending orders use an up chevron, and an unknown order gets empty
            // text and an empty drawable.
            if (sort.isOrderRankDescending() || sort.isOrderDefault()) {
                textId = R.string.highest_rated;
                iconId = R.drawable.ic_chevron_down;
            }
            else if (sort.isOrderRankAscending())  {
                textId = R.string.highest_rated;
                iconId = R.drawable.ic_chevron_up;
            }
            else if (sort.isOrderDateDescending()) {
                textId = R.string.newest_first;
                iconId = R.drawable.ic_chevron_down;
            }
            else if (sort.isOrderDateAscending()) {
                textId = R.string.newest_first;
                iconId = R.drawable.ic_chevron_up;
            }
            else {
                textId = R.string.empty;
                iconId = R.drawable.empty;
            }

            String text = holder.itemView.getContext().getString(textId);
            SpannableString content = new SpannableString(text);
            // The span covers the whole label, from 0 to its length, so the full text is
            // underlined.
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

            ViewHelper.set(holder.mText, content, "");
            ViewHelper.setTextColorInt(holder.mText, ui.getBackgroundTextColor());
            FontHelper.setTypefaceMedium(holder.mText);
            ViewHelper.setOrHide(holder.mArrow, iconId);
            ViewHelper.setTintInt(holder.mArrow, ui.getBackgroundTextColor());

        } else if (viewHolder instanceof EmptyViewHolder) {

        }
    }

    /**
     * Finds the five stars inside one inflated rating row and tints their backgrounds with the
     * primary color and their icons with the primary text color. It then delegates to the static
     * overload and returns its result.
     */
    private boolean setStarRatingMax5(View parent, Float rating, UITheme ui) {
        ImageView mStar1 = parent.findViewById(R.id.star_1);
        ImageView mStar2 = parent.findViewById(R.id.star_2);
        ImageView mStar3 = parent.findViewById(R.id.star_3);
        ImageView mStar4 = parent.findViewById(R.id.star_4);
        ImageView mStar5 = parent.findViewById(R.id.star_5);
        ViewHelper.setBackgroundTintInt(mStar1, ui.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mStar2, ui.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mStar3, ui.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mStar4, ui.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mStar5, ui.getPrimaryColor());
        ViewHelper.setTintInt(mStar1, ui.getPrimaryTextColor());
        ViewHelper.setTintInt(mStar2, ui.getPrimaryTextColor());
        ViewHelper.setTintInt(mStar3, ui.getPrimaryTextColor());
        ViewHelper.setTintInt(mStar4, ui.getPrimaryTextColor());
        ViewHelper.setTintInt(mStar5, ui.getPrimaryTextColor());
        return setStarRatingMax5(mStar1, mStar2, mStar3, mStar4, mStar5, rating);
    }

    /**
     * Returns false for a null or zero rating without touching any view, so the caller can hide
     * the stars. Otherwise star k is made visible when rating >= k-1 and filled when rating >
     * k-0.5. Example: 3.7 makes stars 1 to 4 visible, since 3.7 >= 3 but is below 4, and fills all
     * four, since 3.7 > 3.5.
     */
    public static boolean setStarRatingMax5(ImageView mStar1, ImageView mStar2, ImageView mStar3, ImageView mStar4, ImageView mStar5, Float rating) {
        // no rating: let the caller hide the stars
        if (rating == null || rating == 0f) return false;
        ViewHelper.setVisible(mStar1, rating >= 0f);
        ViewHelper.setVisible(mStar2, rating >= 1f);
        ViewHelper.setVisible(mStar3, rating >= 2f);
        ViewHelper.setVisible(mStar4, rating >= 3f);
        ViewHelper.setVisible(mStar5, rating >= 4f);
        // Fill thresholds sit at the half points. Example: 3.2 fills stars 1 to 3, while star 4
        // stays visible with the empty drawable because 3.2 <= 3.5.
        ViewHelper.setOrHide(mStar1, rating <= 0.5 ? R.drawable.empty : R.drawable.ic_review_star_full);
        ViewHelper.setOrHide(mStar2, rating <= 1.5 ? R.drawable.empty : R.drawable.ic_review_star_full);
        ViewHelper.setOrHide(mStar3, rating <= 2.5 ? R.drawable.empty : R.drawable.ic_review_star_full);
        ViewHelper.setOrHide(mStar4, rating <= 3.5 ? R.drawable.empty : R.drawable.ic_review_star_full);
        ViewHelper.setOrHide(mStar5, rating <= 4.5 ? R.drawable.empty : R.drawable.ic_review_star_full);
        return true;
    }

    /**
     * When ratings is null, the method returns false without clearing parent, so old rows stay
     * until the caller hides the container. Otherwise every row is removed before the categories
     * are added again.
     */
    public boolean setRatings(Review.Ratings ratings, LayoutInflater inflater, ViewGroup parent, UITheme ui) {
        if (ratings == null) return false;
        parent.removeAllViews();

        // The non-short-circuit | runs all eight calls, so every category row is added even after
        // one returns true. With || the calls after the first true would be skipped.
        boolean has_ratings = setRating(parent, inflater, ratings.line_up,     parent.getContext().getString(R.string.reviews_rating_line_up)    , ui)
                            | setRating(parent, inflater, ratings.atmosphere,  parent.getContext().getString(R.string.reviews_rating_atmosphere) , ui)
                            | setRating(parent, inflater, ratings.facilities,  parent.getContext().getString(R.string.reviews_rating_facilities) , ui)
                            | setRating(parent, inflater, ratings.location,    parent.getContext().getString(R.string.reviews_rating_location)   , ui)
                            | setRating(parent, inflater, ratings.logistics,   parent.getContext().getString(R.string.reviews_rating_logistics)  , ui)
                            | setRating(parent, inflater, ratings.decoration,  parent.getContext().getString(R.string.reviews_rating_decoration) , ui)
                            | setRating(parent, inflater, ratings.price_ticket,parent.getContext().getString(R.string.reviews_rating_ticket_price), ui)
                            | setRating(parent, inflater, ratings.sound_quality,parent.getContext().getString(R.string.reviews_rating_sound_quality), ui);

        return has_ratings;
    }

    /**
     * Skips a missing parent, a null rating or a negative one. A zero rating still adds a row with
     * its name, but returns false because setStarRatingMax5 rejects 0.
     */
    private boolean setRating(ViewGroup parent, LayoutInflater inflater, Float rating, String text, UITheme ui) {
        if (parent == null) return false;
        if (rating == null) return false;
        if (rating < 0f) return false;
        View view = inflater.inflate(R.layout.list_view_row_review_rating, parent, false);
        TextView mName = view.findViewById(R.id.rating_name);
        FontHelper.setTypefaceMedium(mName);
        ViewHelper.setOrHide(mName, text);
        ViewHelper.setTextColorInt(mName, ui.getBackgroundTextColor());
        boolean has_data = setStarRatingMax5(view, rating, ui);
        // The row is added whatever setStarRatingMax5 returns, so has_data only decides the
        // container's visibility.
        parent.addView(view);
        return has_data;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Expects the tag to be an Integer set during bind, or null. An untagged view maps to
     * NO_POSITION, which getItem(int) turns into null.
     */
    public int getPosition(View view) {
        Integer position = (Integer)view.getTag();
        return position != null ? position : RecyclerView.NO_POSITION;
    }

    public Object getItem(View view) {
        return getItem(getPosition(view));
    }

    /**
     * Bounds check: NO_POSITION (-1) and positions past the end return null instead of throwing.
     */
    public Object getItem(int position) {
        return position >= 0 && mData.size() > position ? mData.get(position) : null;
    }

    /**
     * Also drops the saved pager pages. Neither clear, addAll, add nor remove notifies
     * RecyclerView, so callers must do that.
     */
    public void clear() {
        mData.clear();
        mViewPageStates.clear();
    }

    public void addAll(ArrayList<Review> items) {
        // A null or empty list is ignored, and null elements are skipped, so no null entry is
        // added here.
        if (items == null || items.isEmpty()) return;
        for (Object item : items) {
            if (item == null) continue;
            mData.add(item);
        }
    }

    public void add(int position, Object object) {
        mData.add(position, object);
    }

    public void remove(int position) {
        mData.remove(position);
    }

    /**
     * Only index 0 counts as an overview slot.
     */
    public boolean hasOverview() {
        return mData.size() > 0 && mData.get(0) instanceof ReviewsPreviousResponse;
    }

    public boolean hasCurrentUserReview() {
        return getCurrentUserReview() != null;
    }

    private Review getCurrentUserReview() {
        // The slot is index 1 with an overview and 0 without. It counts only if it holds a review
        // for which isBy(userId) holds.
        Object object = getItem(hasOverview() ? 1 : 0);
        if (object == null) return null;
        if (!(object instanceof Review)) return null;
        Review review = (Review)object;
        return review.isBy(userId) ? review : null;
    }

    /**
     * Targets the same slot as getCurrentUserReview and removes it if it holds any Review. notify
     * decides whether RecyclerView is told about the removal.
     */
    private void removeCurrentUserReview(boolean notify) {
        int index = hasOverview() ? 1 : 0;
        Object object = getItem(index);
        if (object == null) return;
        if (!(object instanceof Review)) return;

        mData.remove(index);
        if (notify) notifyItemRemoved(index);
    }

    public boolean hasSort() {
        return getSort() != null;
    }

    public EventReviewsFragment.ReviewsSort getSort() {
        // The sort row comes after the special rows before it. Example: overview plus current
        // user's review gives index 2, overview alone gives 1, and neither gives 0.
        int index = (hasOverview() ? 1 : 0) + (hasCurrentUserReview() ? 1 : 0);
        Object object = getItem(index);
        if (object == null) return null;
        if (!(object instanceof EventReviewsFragment.ReviewsSort)) return null;
        return (EventReviewsFragment.ReviewsSort)object;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder != null && holder instanceof OverviewViewHolder) {
            OverviewViewHolder oholder = (OverviewViewHolder)holder;
            mViewPageStates.put(oholder.getDataPosition(), oholder.getState());
        }
        super.onViewRecycled(holder);
    }

    private int getExpandedPosition() {
        return mExpandedPosition;
    }

    /**
     * Only expand=true updates mExpandedPosition, and collapsing leaves it alone. Calling with
     * NO_POSITION and true sets mExpandedPosition to NO_POSITION, then getItem returns null and no
     * review is touched, which is how a row is fully collapsed.
     */
    private void toggleExpanded(int position, boolean expand) {
        if (expand) mExpandedPosition = position;

        Object object = getItem(position);
        if (object == null) return;
        if (object instanceof Review) {
            ((Review)object).is_expanded = expand;
        }
    }

    /**
     * Indexes the pager adapter of the last bound overview, and returns null before any overview
     * is bound.
     */
    public ReviewEvent getPrevious(int position) {
        return mPreviousAdapter == null ? null : mPreviousAdapter.getItem(position);
    }

    public ReviewEvent getOverviewCurrentlySelected() {
        if (mPreviousAdapter == null) return null;
        if (mOverviewViewHolder == null) return null;
        if (mOverviewViewHolder.mPager == null) return null;
        // The selected event is whatever page the last bound overview pager currently shows.
        return mPreviousAdapter.getItem(mOverviewViewHolder.mPager.getCurrentItem());
    }

    public int getOverviewCurrentlySelectedEventId(int default_value) {
        ReviewEvent event = getOverviewCurrentlySelected();
        // Falls back to default_value when no overview is bound, no page is selected, or the page
        // has no event.
        return event == null || event.event == null ? default_value : event.event.getId();
    }

    /**
     * Counts the leading special rows. Example: an overview plus a sort row but no own review
     * gives 2.
     */
    private int getSpecialItemsCount() {
        int count = 0;
        if (hasOverview()) count++;
        if (hasCurrentUserReview()) count++;
        if (hasSort()) count++;
        return count;
    }

    public void removeReviews(boolean update_ui) {
        // Walks backwards so that each removal shifts only entries already checked. The current
        // user's review is a Review too, so it is also removed. The overview and sort rows stay.
        for (int i = mData.size() - 1; i >= 0; i --) {
            if (mData.get(i) instanceof Review) {
                mData.remove(i);
            }
        }
        if (update_ui) {
            notifyDataSetChanged();
        }
    }

    public void setReviews(ArrayList<Review> reviews, boolean update_ui) {
        // reviews must be non-null, since its size is read. Example: overview, sort and 5 reviews,
        // replaced by 3: after removal the size is 2, so the new reviews occupy positions 2 to 4.
        removeReviews(update_ui);
        int start_position = mData.size();
        mData.addAll(reviews);
        if (update_ui) {
            // The range notice comes after the notifyDataSetChanged sent by removeReviews when
            // update_ui is true.
            notifyItemRangeInserted(start_position, reviews.size());
        }
    }

    public void setUI(UITheme ui) {
        // A null theme is replaced by the default for the current dark-mode setting. Every row is
        // then rebound so all colors switch at once.
        if (ui == null) ui = UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));
        this.ui = ui;
        notifyDataSetChanged();
    }

    /**
     * Holder for the overview row. mFresh stays true until its first bind has jumped to
     * eventIdView's page, and mPosition is the bind position used to save the page on recycle.
     */
    public static class OverviewViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 0;
        public final ViewPager.OnPageChangeListener mListener;
        public final ViewPager mPager;
        public final CirclePageIndicatorFull mIndicator;
        public boolean mFresh;
        public int mPosition;

        public OverviewViewHolder(View view, ViewPager.OnPageChangeListener listener) {
            super(view);
            mListener = listener;
            mPager = view.findViewById(R.id.pager);
            // The listener is attached once here. setCurrentItem removes and re-adds it for
            // non-smooth jumps.
            mPager.addOnPageChangeListener(listener);
            mIndicator = view.findViewById(R.id.indicator);
            mFresh = true;
        }

        public int getDataPosition() {
            return mPosition;
        }

        /**
         * The smoothScroll flag only decides whether mListener is detached during the jump. The
         * pager call is the same either way.
         */
        public void setCurrentItem(int selectedIndex, boolean smoothScroll) {
            if (!smoothScroll) {
                mPager.removeOnPageChangeListener(mListener);
            }
            mPager.setCurrentItem(selectedIndex);
            if (!smoothScroll) {
                mPager.addOnPageChangeListener(mListener);
            }
        }

        /**
         * Does nothing unless a page was saved for this position. A saved page is applied without
         * notifying mListener.
         */
        public void setState(HashMap<Integer, Integer> mViewPageStates, int position) {
            if (mPager == null) return;
            if (mViewPageStates == null) return;
            if (!mViewPageStates.containsKey(position)) return;
            Integer state = mViewPageStates.get(position);
            if (state == null) return;
            setCurrentItem(state, false);
        }

        public int getState() {
            // A row without a pager reports page 0.
            if (mPager == null) return 0;
            return mPager.getCurrentItem();
        }
    }

    /**
     * Holder for other users' reviews. The expand control is handled here, and the profile, photo,
     * details and like views go to the shared listener.
     */
    public static class ReviewViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public static final int TYPE = 1;
        private final EventReviewsRecyclerAdapter mAdapter;
        private final int mExpandedHeight;

        // header:
        public final View mProfileContainer;
        public final ImageView mPhoto;
        public final TextView mName;
        public final TextView mDate;
        public final View mRatingContainer;
        public final ImageView mStar1;
        public final ImageView mStar2;
        public final ImageView mStar3;
        public final ImageView mStar4;
        public final ImageView mStar5;
        public final ImageView mDetails;

        // content:
        public final View mTextsSectionContainer;
        public final TextView mDesc;
        public final View mRatingsSectionContainer;
        public final ViewGroup mRatingsContainer;
        public final View mExpandable;
        public final View mExpandContainer;
        public final TextView mExpandText;
        public final ImageView mExpandIcon;
        public final ImageView mRateUp;
        public final TextView mUpCount;

        public ReviewViewHolder(View view, EventReviewsRecyclerAdapter adapter, View.OnClickListener listener) {
            super(view);
            mAdapter = adapter;
            // Same pixel height as the adapter's expandableHeight, and used as the collapse target
            // when animating.
            mExpandedHeight = Tools.dpToPx(EventReviewsRecyclerAdapter.EXPANDED_HEIGHT_DP);

            // header:
            mProfileContainer = view.findViewById(R.id.profile_container);
            mPhoto = view.findViewById(R.id.photo);
            mName = view.findViewById(R.id.name);
            mDate = view.findViewById(R.id.date);
            mRatingContainer = view.findViewById(R.id.rating_container);
            mStar1 = view.findViewById(R.id.star_1);
            mStar2 = view.findViewById(R.id.star_2);
            mStar3 = view.findViewById(R.id.star_3);
            mStar4 = view.findViewById(R.id.star_4);
            mStar5 = view.findViewById(R.id.star_5);
            mDetails =  view.findViewById(R.id.details);

            // content:
            mTextsSectionContainer = view.findViewById(R.id.review_texts_container);
            mDesc = view.findViewById(R.id.desc);
            mRatingsSectionContainer = view.findViewById(R.id.review_ratings_container);
            mRatingsContainer = view.findViewById(R.id.ratings_container);
            mExpandable =  view.findViewById(R.id.expandable);
            mExpandContainer =  view.findViewById(R.id.expand);
            // The holder itself handles the expand control, so the shared listener never receives
            // it.
            ViewHelper.setClickListener(mExpandContainer, this);
            mExpandText =  view.findViewById(R.id.expand_text);
            mExpandIcon =  view.findViewById(R.id.expand_icon);
            mRateUp =  view.findViewById(R.id.rate_up_button);
            mUpCount = view.findViewById(R.id.up_count);

            ViewHelper.setClickListener(listener, mProfileContainer, mPhoto, mDetails, mRateUp);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.expand:
                    // The review expanded before is collapsed first, then this one is marked
                    // expanded unless it was that one. At most one review stays expanded.
                    int toggledExpandedPosition = mAdapter.getExpandedPosition();
                    int position = getAdapterPosition();
                    Object object = mAdapter.getItem(position);
                    Review review = object instanceof Review ? (Review) object : null;

                    // Example: review 5 expanded and 5 tapped again gives was_expanded true, so 5
                    // is cleared and mExpandedPosition becomes NO_POSITION. Tapping 7 clears 5's
                    // flag and marks 7. Only this row's views change here, and the other row's
                    // flag shows on its next bind.
                    boolean was_expanded = toggledExpandedPosition == position;
                    mAdapter.toggleExpanded(toggledExpandedPosition, false);
                    mAdapter.toggleExpanded(was_expanded ? RecyclerView.NO_POSITION : position, true);
                    ViewHelper.setOrHide(mExpandText, was_expanded ? R.string.read_the_full_review : R.string.show_less);
                    ViewHelper.setOrHide(mExpandIcon, was_expanded ? R.drawable.ic_chevron_right : R.drawable.ic_chevron_up);
                    // The collapsed height passed in is mExpandedHeight when the review has a
                    // comment and 1 px otherwise, the same values onBindViewHolder uses.
                    ExpandableView.expandOrCollapse(mExpandable, mExpandable, review != null && review.hasComment() ? mExpandedHeight : 1);
                    break;
            }
        }
    }

    /**
     * Holder for the current user's own review. The expand logic is the same as in
     * ReviewViewHolder, but there is no like button.
     */
    public static class ReviewCurrentUserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public static final int TYPE = 3;
        private final EventReviewsRecyclerAdapter mAdapter;
        private final int mExpandedHeight;

        // header:
        public final View mProfileContainer;
        public final ImageView mPhoto;
        public final TextView mName;
        public final TextView mDate;
        public final View mRatingContainer;
        public final ImageView mStar1;
        public final ImageView mStar2;
        public final ImageView mStar3;
        public final ImageView mStar4;
        public final ImageView mStar5;
        public final View mDetails;

        // content:
        public final View mTextsSectionContainer;
        public final TextView mDesc;
        public final View mRatingsSectionContainer;
        public final ViewGroup mRatingsContainer;
        public final View mExpandable;
        public final View mExpandContainer;
        public final TextView mExpandText;
        public final ImageView mExpandIcon;
        public final TextView mUpCount;

        public ReviewCurrentUserViewHolder(View view, EventReviewsRecyclerAdapter adapter, View.OnClickListener listener) {
            super(view);
            mAdapter = adapter;
            mExpandedHeight = Tools.dpToPx(EventReviewsRecyclerAdapter.EXPANDED_HEIGHT_DP);

            // header:
            mProfileContainer = view.findViewById(R.id.profile_container);
            mPhoto = view.findViewById(R.id.photo);
            mName = view.findViewById(R.id.name);
            mDate = view.findViewById(R.id.date);
            mRatingContainer = view.findViewById(R.id.rating_container);
            mStar1 = view.findViewById(R.id.star_1);
            mStar2 = view.findViewById(R.id.star_2);
            mStar3 = view.findViewById(R.id.star_3);
            mStar4 = view.findViewById(R.id.star_4);
            mStar5 = view.findViewById(R.id.star_5);

            // content:
            mTextsSectionContainer = view.findViewById(R.id.review_texts_container);
            mDesc = view.findViewById(R.id.desc);
            mRatingsSectionContainer = view.findViewById(R.id.review_ratings_container);
            mRatingsContainer = view.findViewById(R.id.ratings_container);
            mExpandable =  view.findViewById(R.id.expandable);
            mExpandContainer =  view.findViewById(R.id.expand);
            ViewHelper.setClickListener(mExpandContainer, this);
            mDetails =  view.findViewById(R.id.details);
            mExpandText = view.findViewById(R.id.expand_text);
            mExpandIcon =  view.findViewById(R.id.expand_icon);
            mUpCount = view.findViewById(R.id.up_count);

            ViewHelper.setClickListener(listener, mProfileContainer, mPhoto, mDetails);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.expand:
                    int toggledExpandedPosition = mAdapter.getExpandedPosition();
                    int position = getAdapterPosition();
                    Object object = mAdapter.getItem(position);
                    Review review = object instanceof Review ? (Review) object : null;

                    // Same toggle as in ReviewViewHolder: tapping the already expanded row clears
                    // mExpandedPosition, and any other tap moves the expansion to this row.
                    boolean was_expanded = toggledExpandedPosition == position;
                    mAdapter.toggleExpanded(toggledExpandedPosition, false);
                    mAdapter.toggleExpanded(was_expanded ? RecyclerView.NO_POSITION : position, true);
                    ViewHelper.setOrHide(mExpandText, was_expanded ? R.string.read_the_full_review : R.string.show_less);
                    ViewHelper.setOrHide(mExpandIcon, was_expanded ? R.drawable.ic_chevron_right : R.drawable.ic_chevron_up);
                    ExpandableView.expandOrCollapse(mExpandable, mExpandable, review != null && review.hasComment() ? mExpandedHeight : 1);
                    break;
            }
        }
    }

    /**
     * The whole row sends clicks to the shared listener, and its position tag is set on each bind.
     */
    public static class SortViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 2;
        private final TextView mText;
        private final ImageView mArrow;

        public SortViewHolder(View view, View.OnClickListener listener) {
            super(view);
            ViewHelper.setClickListener(listener, view);
            mText = view.findViewById(R.id.text);
            mArrow = view.findViewById(R.id.arrow);
        }
    }

    /**
     * Placeholder row for entries of unknown class or null entries. Nothing is bound into it.
     */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 4;

        public EmptyViewHolder(View view) {
            super(view);
        }
    }
}
