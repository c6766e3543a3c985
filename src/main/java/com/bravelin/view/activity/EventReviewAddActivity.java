/*
 * Runs an eleven-page review wizard for one event: nine star-rating pages, a free-text comment
 * page and a final page, all laid out as fixed child views of a ViewPager. The launching fragment
 * passes the event id and an optional existing review, and the star bars and text are prefilled
 * from that review. The theme and the page-0 title come from event data delivered over the
 * EventsRepository bus between onResume and onPause. Rating a page schedules an automatic move to
 * the next page after a short delay, and mMaxDisplayedItem limits how far the next arrow may go.
 * Sending posts a ReviewContract built from the widgets and, on success, jumps to the last page.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.R;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.ReviewContract;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.Review;
import com.bravelin.api.data.UITheme;
import com.bravelin.session.Session;
import com.bravelin.tools.ProgressBarAnimation;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.widget.StarBarV2;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import timber.log.Timber;

/**
 * Acts as its own click, page-change and rating listener, so pager position, the two ignore flags
 * and the delayed auto-advance runnable all interact through the callbacks below.
 */
public class EventReviewAddActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, StarBarV2.OnRatingSliderChangeListener {

    /**
     * Only used as the format argument of the "stars exceeded" error message; 7 * 5 evaluates to
     * 35.
     */
    private static final int MAX_STARS = 7 * 5;
    /**
     * A new rating restarts this 500 ms wait, so the user can still adjust the stars before the
     * pager moves on.
     */
    private static final int GO_TO_NEXT_DELAY_MS = 500;

    private int mEventId;
    private Event mEvent;

    private ImageView mCloseButton;
    private ImageView mButtonBack;
    private ImageView mButtonNext;
    private View mFocusThief;
    private ProgressBar mProgress;
    private StarBarV2 mPage0Rating;
    private ReviewAddAdapter mAdapter;
    private TextView mPage0Title;
    private TextView mPage1Title;
    private StarBarV2 mPage1Rating;
    private TextView mPage2Title;
    private StarBarV2 mPage2Rating;
    private TextView mPage3Title;
    private StarBarV2 mPage3Rating;
    private TextView mPage4Title;
    private StarBarV2 mPage4Rating;
    private TextView mPage5Title;
    private StarBarV2 mPage5Rating;
    private TextView mPage6Title;
    private StarBarV2 mPage6Rating;
    private TextView mPage7Title;
    private StarBarV2 mPage7Rating;
    private TextView mPage8Title;
    private StarBarV2 mPage8Rating;
    private TextView mPage9Title;
    private TextView mPage9Text;
    private TextView mPage10Title;
    private ImageView mPage10Icon;
    private ProgressBarAnimation mProgressAnimation;
    private TextView mSendButton;
    private UITheme mUI;
    private Review mReview;
    private TextView mCloseBottomButton;
    /**
     * Highest page index the next arrow may reach; it only grows and is capped at 9, so the final
     * page 10 is reached only after a successful save.
     */
    private int mMaxDisplayedItem;
    /**
     * True while setData pushes stored values into the star bars, so onFinalRating does not treat
     * them as user ratings and auto-advance.
     */
    private boolean mIgnoreChange;
    /**
     * Set just before each programmatic setCurrentItem and cleared once the pager scroll state
     * returns to idle; while set, rating callbacks schedule no advance.
     */
    private boolean mIgnoreChangeDueToPageChange;

    /**
     * The review may be null for a new review; onCreate then starts with empty stars and the
     * forward limit at page 0.
     */
    public static void startActivityForResult(@NonNull Fragment fragment, int eventId, @Nullable Review review) {
        Intent intent = new Intent(fragment.getActivity(), EventReviewAddActivity.class);
        intent.putExtra("com.bravelin.extra.ID", eventId);
        intent.putExtra("com.bravelin.extra.DATA", review);
        // Request code REQUEST_CODE_ADD_REVIEW is the value the calling fragment's onActivityResult sees for this
        // screen.
        fragment.startActivityForResult(intent, REQUEST_CODE_ADD_REVIEW);
        TransitionsHelper.setNone(fragment.getActivity());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupWhiteActionBar();

        final Bundle extras = getIntent().getExtras();
        if (null == extras) {
            finish();
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // A missing id reads as 0, which the check below treats as invalid and closes the screen.
        mEventId = extras.getInt("com.bravelin.extra.ID", 0);
        mReview = (Review) extras.getSerializable("com.bravelin.extra.DATA");

        if (mEventId <= 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_event_review_add);
        toggleBottomToolbar(false);
        hideTopToolbar();

        setTitle(R.string.title_activity_review_add);

        // A default theme is needed before any event arrives; setUI replaces it when event data
        // carries its own theme.
        mUI = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));

        mCloseButton = findViewById(R.id.close);
        mButtonBack = findViewById(R.id.back);
        mButtonNext = findViewById(R.id.next);

        mFocusThief = findViewById(R.id.focus_thief);

        mProgress = findViewById(R.id.progress);
        // The animation target uses the bar's own maximum; onPageSelected feeds it values in
        // hundreds per page.
        mProgressAnimation = new ProgressBarAnimation(mProgress, mProgress.getMax());

        mAdapter = new ReviewAddAdapter();

        // Editing an existing review unlocks pages 0 to 9 at once (11 - 2 = 9); a new review
        // starts locked at page 0.
        mMaxDisplayedItem = (mReview == null) ? 0 : mAdapter.getCount() - 2;

        mPager = findViewById(R.id.pager);
        mPager.addOnPageChangeListener(this);
        // Keeping all 11 pages offscreen-alive matches the adapter, which never removes its views.
        mPager.setOffscreenPageLimit(mAdapter.getCount());
        mPager.setAdapter(mAdapter);

        mPage0Title = findViewById(R.id.page_0_title);
        mPage0Rating = findViewById(R.id.page_0_rating);
        mPage0Rating.setOnRatingSliderChangeListener(this);

        mPage1Title = findViewById(R.id.page_1_title);
        mPage1Title.setText(Html.fromHtml(getString(R.string.review_add_page_1_title)));
        mPage1Rating = findViewById(R.id.page_1_rating);
        mPage1Rating.setOnRatingSliderChangeListener(this);

        mPage2Title = findViewById(R.id.page_2_title);
        mPage2Title.setText(Html.fromHtml(getString(R.string.review_add_page_2_title)));
        mPage2Rating = findViewById(R.id.page_2_rating);
        mPage2Rating.setOnRatingSliderChangeListener(this);

        mPage3Title = findViewById(R.id.page_3_title);
        mPage3Title.setText(Html.fromHtml(getString(R.string.review_add_page_3_title)));
        mPage3Rating = findViewById(R.id.page_3_rating);
        mPage3Rating.setOnRatingSliderChangeListener(this);

        mPage4Title = findViewById(R.id.page_4_title);
        mPage4Title.setText(Html.fromHtml(getString(R.string.review_add_page_4_title)));
        mPage4Rating = findViewById(R.id.page_4_rating);
        mPage4Rating.setOnRatingSliderChangeListener(this);

        mPage5Title = findViewById(R.id.page_5_title);
        mPage5Title.setText(Html.fromHtml(getString(R.string.review_add_page_5_title)));
        mPage5Rating = findViewById(R.id.page_5_rating);
        mPage5Rating.setOnRatingSliderChangeListener(this);

        mPage6Title = findViewById(R.id.page_6_title);
        mPage6Title.setText(Html.fromHtml(getString(R.string.review_add_page_6_title)));
        mPage6Rating = findViewById(R.id.page_6_rating);
        mPage6Rating.setOnRatingSliderChangeListener(this);

        mPage7Title = findViewById(R.id.page_7_title);
        mPage7Title.setText(Html.fromHtml(getString(R.string.review_add_page_7_title)));
        mPage7Rating = findViewById(R.id.page_7_rating);
        mPage7Rating.setOnRatingSliderChangeListener(this);

        mPage8Title = findViewById(R.id.page_8_title);
        mPage8Title.setText(Html.fromHtml(getString(R.string.review_add_page_8_title)));
        mPage8Rating = findViewById(R.id.page_8_rating);
        mPage8Rating.setOnRatingSliderChangeListener(this);

        mPage9Title = findViewById(R.id.page_9_title);
        mPage9Text = findViewById(R.id.review_text);

        mPage10Title = findViewById(R.id.page_10_title);
        mPage10Title.setText(Html.fromHtml(getString(R.string.review_add_page_10_title)));
        mPage10Icon = findViewById(R.id.page_10_icon);

        mSendButton = findViewById(R.id.action_send);
        mCloseBottomButton = findViewById(R.id.action_close);

        ViewHelper.setClickListener(
                this,
                mCloseButton,
                mButtonBack,
                mButtonNext,
                mSendButton,
                mCloseBottomButton
        );

        // Called by hand because the listener is not invoked for the initial page; it sets the
        // progress, focus and next-arrow visibility for page 0.
        onPageSelected(0);

        // Runs after every listener is attached, which is why setData raises mIgnoreChange while
        // filling the star bars.
        setData(mReview);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume mEvent is still null, so the default theme is applied until onData
        // delivers the event.
        setUI(mEvent);
        EventsRepository.instance().getBus().register(this);
        // The result arrives asynchronously through the bus registered just above, so registration
        // must happen before the request.
        EventsRepository.instance().requestEvent(mEventId, false);
    }

    @Override
    protected void onPause() {
        EventsRepository.instance().getBus().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onData(EventsRepository.EventDataChangedRequest data) {
        // Events for other ids, failed requests and empty results are ignored, so the screen keeps
        // its current theme and title.
        if (data != null && data.id == mEventId && !data.hasError() && data.result != null) {
            mEvent = data.result;
            setUI(mEvent);
            setEventData();
        }
    }

    private void setUI(@Nullable Event event) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Falls back to the default theme whenever the event or its ui is missing; the dark-mode
        // flag chooses the default's palette.
        mUI = (event == null || event.ui == null) ? UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false)) : event.ui;

        setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());

        mUI.setBackground(mDrawers);

        ViewHelper.setTextColorInt(getTitleView(), mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mCloseButton, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mButtonNext, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mButtonBack, mUI.getBackgroundTextColor());

        ViewHelper.setTextColorInt(mPage0Title, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mPage1Title, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mPage2Title, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mPage3Title, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mPage4Title, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mPage5Title, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mPage6Title, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mPage7Title, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mPage8Title, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mPage9Title, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mPage10Title, mUI.getBackgroundTextColor());

        mPage0Rating.setStarColor(mUI.getPrimaryColor());
        mPage1Rating.setStarColor(mUI.getPrimaryColor());
        mPage2Rating.setStarColor(mUI.getPrimaryColor());
        mPage3Rating.setStarColor(mUI.getPrimaryColor());
        mPage4Rating.setStarColor(mUI.getPrimaryColor());
        mPage5Rating.setStarColor(mUI.getPrimaryColor());
        mPage6Rating.setStarColor(mUI.getPrimaryColor());
        mPage7Rating.setStarColor(mUI.getPrimaryColor());
        mPage8Rating.setStarColor(mUI.getPrimaryColor());

        mProgress.getProgressDrawable().setColorFilter(mUI.getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);

        ViewHelper.setBackgroundTintInt(mSendButton, mUI.getPrimaryColor());
        ViewHelper.setTextColorInt(mSendButton, mUI.getPrimaryTextColor());

        ViewHelper.setTintInt(mPage10Icon, mUI.getPrimaryColor());
        ViewHelper.setTextColorInt(mPage10Title, mUI.getPrimaryColor());

        ViewHelper.setBackgroundTintInt(mCloseBottomButton, mUI.getPrimaryColor());
        ViewHelper.setTextColorInt(mCloseBottomButton, mUI.getPrimaryTextColor());
    }

    private void setEventData() {
        if (mEvent == null) {
            return;
        }

        // The event name is inserted into the HTML-formatted title string; the inner null check
        // cannot trigger after the guard above.
        mPage0Title.setText(Html.fromHtml(String.format(getString(R.string.review_add_page_0_title), (mEvent == null) ? "" : mEvent.name)));
    }

    private void setData(@Nullable Review review) {
        // Raised for the whole fill so that any rating callback from the star bars is ignored by
        // onFinalRating.
        mIgnoreChange = true;

        if (review == null || review.ratings == null) {
            setRating(mPage0Rating, 0f);
            setRating(mPage1Rating, 0f);
            setRating(mPage2Rating, 0f);
            setRating(mPage3Rating, 0f);
            setRating(mPage4Rating, 0f);
            setRating(mPage5Rating, 0f);
            setRating(mPage6Rating, 0f);
            setRating(mPage7Rating, 0f);
            setRating(mPage8Rating, 0f);
        } else {
            setRating(mPage0Rating, review.ratings.recommend);
            setRating(mPage1Rating, review.ratings.line_up);
            setRating(mPage2Rating, review.ratings.atmosphere);
            setRating(mPage3Rating, review.ratings.facilities);
            setRating(mPage4Rating, review.ratings.location);
            setRating(mPage5Rating, review.ratings.logistics);
            setRating(mPage6Rating, review.ratings.decoration);
            setRating(mPage7Rating, review.ratings.price_ticket);
            setRating(mPage8Rating, review.ratings.sound_quality);
        }

        // A null review clears the comment text, just as the branch above clears all nine ratings.
        ViewHelper.set(mPage9Text, review == null ? "" : review.comment);
        mIgnoreChange = false;
    }

    private ReviewContract getData() {
        final ReviewContract review = new ReviewContract();

        // Id 0 is sent when there is no existing review.
        review.id = mReview == null ? 0 : mReview.getId();

        review.recommend = (float) mPage0Rating.getRating();
        review.line_up = (float) mPage1Rating.getRating();
        review.atmosphere = (float) mPage2Rating.getRating();
        review.facilities = (float) mPage3Rating.getRating();
        review.location = (float) mPage4Rating.getRating();
        review.logistics = (float) mPage5Rating.getRating();
        review.decoration = (float) mPage6Rating.getRating();
        review.price_ticket = (float) mPage7Rating.getRating();
        review.sound_quality = (float) mPage8Rating.getRating();
        review.comment = ViewHelper.getText(mPage9Text);

        return review;
    }

    /**
     * Stored ratings are floats while the bar takes whole stars, so values are rounded: 3.6
     * becomes 4 and 2.4 becomes 2, and a null rating becomes 0.
     */
    private void setRating(StarBarV2 starBar, Float value) {
        final float floatValue = value == null ? 0f : value;
        starBar.setRating(Math.round(floatValue));
    }

    private void attemptSaveReview() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The token is read at send time, so a login completed while this screen was open is used.
        final String token = Session.instance().getToken();

        setProgressText(R.string.reviews_progress_saving);
        showProgress(true);

        APIClient.postReview(activity, token, mEventId, getData(), new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                showProgress(false);

                // When handleAPIErrors reports the status as handled, no further message is shown
                // here.
                if (LoginActivity.handleAPIErrors(activity, statusCode, false)) {
                    return;
                }

                final BaseResponse apiResponse;
                try {
                    apiResponse = BaseResponse.fromJson(response, BaseResponse.class);
                } catch (JsonSyntaxException ex) {
                    setThrowable(ex);
                    showUnknownAPIError();
                    showProgress(false);
                    return;
                }

                // Known server error keys map to specific messages; any other non-field error
                // falls through to the generic unknown-error text.
                if (apiResponse.hasNonFieldError()) {
                    String error = null;
                    if (apiResponse.hasNonFieldError("event_is_already_reviewed")) {
                        error = getString(R.string.reviews_add_error_already_reviewed);
                    } else
                    if (apiResponse.hasNonFieldError("you_can_not_review_old_events")) {
                        error =  getString(R.string.reviews_add_error_event_too_old);
                    } else
                    if (apiResponse.hasNonFieldError("combined_detailed_ratings_can_be_max_32")) {
                        error = getString(R.string.reviews_add_stars_exceeded_format, MAX_STARS);
                    }

                    if (TextUtils.isEmpty(error)) {
                        error = getString(R.string.error_api_unknown);
                    }

                    showAPIError(error);
                    showProgress(false);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                BaseResponse apiResponse;
                try {
                    apiResponse = BaseResponse.fromJson(response, BaseResponse.class);
                } catch (JsonSyntaxException ex) {
                    setThrowable(ex);
                    showUnknownAPIError();
                    showProgress(false);
                    return;
                }

                // A 2xx reply can still carry errors in its body; they are appended to the generic
                // message and the pager stays on its current page.
                if (apiResponse.hasErrors()) {
                    showAPIError(getString(R.string.error_api_unknown) + " (" + apiResponse.getErrors() + ")");
                    showProgress(false);
                    return;
                }

                showProgress(false);

                // Jumps to the last page (index 10), past the mMaxDisplayedItem cap, with the
                // ignore flag set so rating callbacks during the move are dropped.
                if (mPager != null) {
                    mIgnoreChangeDueToPageChange = true;
                    mPager.setCurrentItem(mAdapter.getCount() - 1);
                }
            }
        }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close: {
                finish();
                break;
            }
            case R.id.back: {
                onBackPressed();
                break;
            }
            case R.id.next: {
                if (canGoForward()) {
                    mIgnoreChangeDueToPageChange = true;
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                }
                break;
            }
            case R.id.action_close:
            {
                // Only this bottom close button reports RESULT_OK to the caller; the top close
                // button finishes without setting a result.
                setResult(RESULT_OK, new Intent());
                finish();
                break;
            }
            case R.id.action_send:
            {
                attemptSaveReview();
                break;
            }
        }
    }

    /**
     * The log call reads mPager before the null check below, so it relies on mPager already being
     * set.
     */
    private boolean canGoForward() {
        Timber.d("Current: %d, max: %d", mPager.getCurrentItem(), mMaxDisplayedItem);
        if (mPager == null) {
            return false;
        }

        final int currentItem = mPager.getCurrentItem();
        // Example for a new review: after rating page 0 the pager auto-advances to page 1 and the
        // limit becomes 1; going back to page 0 then shows the next arrow, since 0 < 1.
        if (currentItem >= mMaxDisplayedItem) {
            return false;
        }

        // Keeps the step inside the adapter's 11 pages even if the limit were higher.
        return (currentItem + 1 < mAdapter.getCount());
    }

    @Override
    public void onBackPressed() {
        if (mPager == null) {
            finish();
            TransitionsHelper.setNone(this);
            return;
        }

        // Cancels a pending auto-advance so it cannot move the pager forward right after the user
        // stepped back.
        nextHandler.removeCallbacks(nextRunnable);

        final int currentItem = mPager.getCurrentItem();
        // On the first page, back leaves the screen without a transition animation; on any later
        // page it moves one page back.
        if (currentItem <= 0) {
            finish();
            TransitionsHelper.setNone(EventReviewAddActivity.this);
            return;
        }

        // Marks the move as programmatic so rating callbacks during the scroll do not schedule an
        // advance.
        mIgnoreChangeDueToPageChange = true;
        mPager.setCurrentItem(currentItem - 1);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        if (mProgress == null) {
            return;
        }

        // Page index 3 gives 400, so each page adds one hundredth-scale step to the progress bar.
        mProgressAnimation.setProgress((position + 1) * 100);
        // The bar is visible only on the nine rating pages (0 to 8) and hidden on the comment and
        // final pages.
        ViewHelper.setVisible(mProgress, position < 9);

        // We allow going to the next page only when we set the previous value
        mMaxDisplayedItem = Math.min(Math.max(position, mMaxDisplayedItem), 9 /* Max review page */);

        // Page 9 holds the comment field, so the keyboard stays available there; on every other
        // page it is hidden and focus moves to a placeholder view.
        if (position != 9) {
            hideKeyboard(this);
            mFocusThief.requestFocus();
        }

        ViewHelper.setVisible(mButtonNext, canGoForward());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Idle means any programmatic page change has settled, so user ratings may trigger
        // auto-advance again.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            mIgnoreChangeDueToPageChange = false;
        }
    }

    @Override
    public boolean onStartRating() {
        return true;
    }

    /**
     * Created on the thread that builds the activity, so the runnable runs on that same thread.
     */
    Handler nextHandler = new Handler();

    /**
     * Moves one page forward unless the pager is already on page 9 or later, so auto-advance never
     * goes past the comment page.
     */
    Runnable nextRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPager == null) {
                return;
            }

            final int currentItem = mPager.getCurrentItem();
            // From page 8 it still advances to 9, the comment page; on pages 9 and 10 it does
            // nothing.
            if (currentItem > 8) {
                return;
            }

            mIgnoreChangeDueToPageChange = true;
            mPager.setCurrentItem(currentItem + 1);
        }
    };

    @Override
    public void onFinalRating(int rating) {
        // Removing first means only the latest rating's timer survives, and a rating of 0 cancels
        // any pending advance.
        nextHandler.removeCallbacks(nextRunnable);

        // Ratings set by setData or during a programmatic page change are ignored, as is a cleared
        // rating of 0.
        if (mIgnoreChange || mIgnoreChangeDueToPageChange || rating == 0) {
            return;
        }

        // After the delay, nextRunnable moves the pager, and the resulting onPageSelected raises
        // mMaxDisplayedItem.
        nextHandler.postDelayed(nextRunnable, GO_TO_NEXT_DELAY_MS);
    }

    /**
     * Serves pages that already exist in the layout instead of inflating them; each position maps
     * to a fixed view id.
     */
    static class ReviewAddAdapter extends PagerAdapter {
        /**
         * Looks the page up inside the pager container; a position outside 0 to 10 keeps viewId at
         * 0.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int viewId = 0;
            switch (position) {
                case 0:
                    viewId = R.id.page_0;
                    break;
                case 1:
                    viewId = R.id.page_1;
                    break;
                case 2:
                    viewId = R.id.page_2;
                    break;
                case 3:
                    viewId = R.id.page_3;
                    break;
                case 4:
                    viewId = R.id.page_4;
                    break;
                case 5:
                    viewId = R.id.page_5;
                    break;
                case 6:
                    viewId = R.id.page_6;
                    break;
                case 7:
                    viewId = R.id.page_7;
                    break;
                case 8:
                    viewId = R.id.page_8;
                    break;
                case 9:
                    viewId = R.id.page_9;
                    break;
                case 10:
                    viewId = R.id.page_10;
                    break;
            }

            // Returns the page view itself as the key object, which isViewFromObject compares by
            // identity.
            return container.findViewById(viewId);
        }

        @Override
        public int getCount() {
            // Fixed at 11 pages: nine ratings, the comment and the final page.
            return 11;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Left empty so pages stay attached to the pager; they belong to the layout and are not
         * rebuilt by instantiateItem.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {}
    }
}
