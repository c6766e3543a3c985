/*
 * Shows an event's reviews as a paged list in a recycler, with optional header rows for an
 * overview of previous editions, the signed-in user's own review and a sort control, in that
 * order, above the other reviews. onResume registers on the bus and requests the event. The first
 * successful event response applies its theme, starts paging from page 1 and requests the
 * overview. Later responses only refresh the theme. Each non-empty reviews page advances mPage,
 * moves the user's own review into its own row and skips reviews by blocked profiles. Clicks from
 * adapter rows open dialogs, queue background jobs or start activities. Refresh, page changes and
 * sort changes all reset paging and reload.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.R;
import com.bravelin.adapters.EventReviewsRecyclerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.contracts.ReportContract;
import com.bravelin.api.contracts.ReviewLikeContract;
import com.bravelin.api.contracts.ReviewsPreviousResponse;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.Review;
import com.bravelin.api.data.ReviewEvent;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.data.community.Page;
import com.bravelin.bus.BusProvider;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.LikeReviewJob;
import com.bravelin.job.RemoveReviewJob;
import com.bravelin.job.ReportJob;
import com.bravelin.session.Session;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.EventMainActivity;
import com.bravelin.view.activity.EventReviewAddActivity;
import com.bravelin.view.activity.EventReviewsActivity;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.ConfirmDeleteDialog;
import com.bravelin.view.dialog.PostReportDialog;
import com.bravelin.view.dialog.ReportProblemDialog;
import com.bravelin.view.dialog.ReviewMyOptionsDialog;
import com.bravelin.view.dialog.ReviewOtherOptionsDialog;
import com.bravelin.view.dialog.ReviewsSortDialog;
import com.bravelin.view.widget.recyclerview.RecyclerViewWithEmpty;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * Serves as the API callback target for error and progress reporting, the click listener for
 * adapter rows, the endless-scroll load-more target, the swipe-refresh handler and a pager
 * listener.
 */
public class EventReviewsFragment extends BaseFragment implements APIActivity, View.OnClickListener, EndlessRecyclerOnScrollListener.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener, ViewPager.OnPageChangeListener {

    private VariablesResponse mVariables;
    private UITheme mUI;
    private SwipeRefreshLayout mPullRefreshView;
    private EventReviewsRecyclerAdapter mAdapter;
    private RecyclerViewWithEmpty mRecycler;
    private LinearLayoutManager mLayoutManager;
    private EndlessRecyclerOnScrollListener mScrollListener;
    /**
     * Rebuilt for every reviews response; it holds only that page's reviews that survive the null,
     * own-review and blocked-profile filters.
     */
    private ArrayList<Review> mLoadingToAddList;
    /**
     * The next page number to request. initPaging sets it to 1, and it grows by one only when a
     * reviews response carries results.
     */
    private int mPage;
    /**
     * Event whose data and reviews are loaded; onData compares it with each response's id to drop
     * answers about other events.
     */
    private Integer mEventIdCurrent;
    /**
     * Id chosen in the overview; the adapter uses it to decide which event the review and removal
     * requests target.
     */
    private int mEventIdView;
    private Event mEvent;
    private ReviewsPreviousResponse mReviewsOverview;
    private ReviewsSort mReviewsSort = new ReviewsSort();
    private String mToken;
    private int mUserId;
    private String mCaller;
    /**
     * The signed-in user's review, kept out of the general list and shown in its own row; null
     * means no such row.
     */
    private Review mCurrentUserReview = null;
    /**
     * Lets only the first successful event response start paging and the overview request, since
     * every onResume asks for the event again.
     */
    private boolean mFirst = true;


    /**
     * The ids are stored as boxed Integers, which onCreateView reads back with getInt.
     */
    public static EventReviewsFragment instance(int eventId, int eventIdOverviewSelected) {
        EventReviewsFragment fragment = new EventReviewsFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.bravelin.extra.EVENTID", eventId);
        args.putSerializable("com.bravelin.extra.ID", eventIdOverviewSelected);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The view is always inflated and returned, even on the early exits below, which leave
        // every field unset.
        View rootView = inflater.inflate(R.layout.fragment_event_reviews, container, false);

        final Activity act = getActivity();
        if (act == null) {
            return rootView;
        }

        final Bundle args = getArguments();
        // Missing arguments or a missing key give -1, which fails the positive check and finishes
        // the host activity.
        int eventId = args == null ? -1 : args.getInt("com.bravelin.extra.EVENTID", -1);
        mEventIdCurrent = eventId;
        if (mEventIdCurrent <= 0) {
            act.finish();
            return rootView;
        }
        mEventIdView = args.getInt("com.bravelin.extra.ID", -1);

        // A default theme is used until the event's own theme arrives in setUI.
        mUI = UITheme.buildDefault(act, ViewHelper.isDarkMode(act, false));
        mToken = Session.instance().getToken();
        mUserId = Session.instance().getId();

        // Tags event requests so that onData ignores responses fetched for other callers.
        mCaller = EventReviewsFragment.class.getName();

        mVariables = AssetsManager.getVariablesSafe(act);
        mAdapter = new EventReviewsRecyclerAdapter(act, this, this, mVariables, mUserId, mEventIdCurrent, mEventIdView);
        // The adapter is still empty here: the item count 0 is not above 0 + 1, so no sort row is
        // added.
        setDataSorting(true);

        mLayoutManager = new LinearLayoutManager(act);
        // The listener calls onLoadMore as the list scrolls toward its end; load() triggers it
        // directly.
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this);

        mRecycler = rootView.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(false);
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        boolean enable = false;
        ViewHelper.disableItemChangeAnimations(mRecycler, enable);

        mPullRefreshView = rootView.findViewById(R.id.pull);
        mPullRefreshView.setOnRefreshListener(this);
        // Starting colours only; setUI later replaces the first colour with the theme's primary
        // colour.
        mPullRefreshView.setColorSchemeColors(ContextCompat.getColor(act, R.color.appic), Color.BLACK);
        mPullRefreshView.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(act, R.color.appic_toolbar_bg));

        return rootView;
    }

    @Override
    public void onPause() {
        // Unregisters before pausing so bus responses that arrive while paused never reach these
        // handlers.
        BusProvider.instance().unregister(this);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering must come before the request so its response, delivered to
        // onData(EventDataChangedRequest), is not missed.
        BusProvider.instance().register(this);

        EventsRepository.instance().requestEvent(mEventIdCurrent, false, mCaller);
    }

    private void setEventData() {
    }

    private void initPaging() {
        mPage = 1;
    }

    @Override
    public void onFinishLoading(final boolean fromCache) {

    }

    @Override
    public void showProgress(final boolean fromCache) {
        // Only network results stop the swipe spinner; cached results leave it running until fresh
        // data arrives.
        if (mPullRefreshView != null) {
            if (!fromCache) {
                mPullRefreshView.setRefreshing(false);
            }
        }
    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void setProgressText(final int resId) {

    }

    @Override
    public void showAPIError(final String error) {
        final Activity act = getActivity();
        if (act == null) {
            return;
        }
        Toast.makeText(act, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(final int errRes) {
        final Activity act = getActivity();
        if (act == null) {
            return;
        }
        Toast.makeText(act, errRes, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(final int firstResId, final int secondResId) {
        // Both resources are resolved to strings, joined with a space and shown as one toast.
        String errorFull = getString(firstResId);
        String errorMsg = getString(secondResId);
        showAPIError(errorFull, errorMsg);
    }

    @Override
    public void showAPIError(final String one, final String two) {
        showAPIError(Tools.join(" ", new String[]{one, two}));
    }

    @Override
    public void onRefresh() {
        // Guards against swipes or callbacks arriving before onCreateView has built these objects.
        if (mAdapter == null || mRecycler == null || mScrollListener == null) {
            return;
        }

        initPaging();

        // Clears the own-review row state first so the next reviews response can set it again from
        // server data.
        mCurrentUserReview = null;
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        // Runs on the now empty adapter, so any sort row is dropped until enough reviews come
        // back.
        setDataSorting(true);

        // Resets the scroll listener's own counter and lifts any earlier stopLoading, so load()
        // fires onLoadMore again for page 1.
        mScrollListener.setPage(-1);
        mScrollListener.resumeLoading();
        mScrollListener.load(mRecycler);

        // The overview row went with adapter.clear(), so it is requested again as well.
        EventsRepository.instance().requestPreviousReviews(mEventIdCurrent, true, true);
    }

    @Override
    public void onLoadMore(final int currentPage) {
        // Page 0 only advances paging without requesting
        if (mPage == 0) {
            mPage++;
            mScrollListener.setLoaded(mRecycler);
        } else {
            // The adapter's selected overview event, defaulting to mEventIdView, decides which
            // event's reviews are fetched, using the current page and sort order.
            EventsRepository.instance().requestReviews(
                mAdapter.getOverviewCurrentlySelectedEventId(mEventIdView),
                mPage,
                getSort(),
                true);
        }
    }

    /**
     * Empty for the default order; otherwise one of the ReviewsSort order strings.
     */
    private String getSort() {
        return mReviewsSort.order;
    }

    @Subscribe
    public void onData(final EventsRepository.EventDataChangedRequest request) {
        // Drops responses for other events or other callers; the Integer field is unboxed for the
        // comparison.
        if (request == null || request.id != mEventIdCurrent || !request.isCaller(mCaller)) {
            return;
        }

        // A failed or empty event response is ignored silently and leaves the current theme and
        // paging as they are.
        if (request.hasError() || request.result == null) {
            return;
        }

        mEvent = request.result;
        setEventData();
        setUI(mEvent);

        if (mFirst) {
            mFirst = false;

            initPaging();
            // Starting from page 1, load() makes the scroll listener call onLoadMore, which
            // requests the first page of reviews.
            mScrollListener.load(mRecycler);

            EventsRepository.instance().requestPreviousReviews(mEventIdCurrent, true, true);
        }
    }

    private void setUI(Event event) {
        // Does nothing while detached. Otherwise it takes the event's theme or builds the default
        // one, tints the swipe spinner with the primary colour and passes the theme to the
        // adapter.
        Context context = getContext();
        if (context != null) {
            if (event != null && event.ui != null) {
                mUI = event.ui;
            }
            else {
                mUI = UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));
            }

            mPullRefreshView.setColorSchemeColors(mUI.getPrimaryColor(), Color.BLACK);

            if (mAdapter != null) {
                mAdapter.setUI(mUI);
            }
        }
    }

    @Subscribe
    public void onData(final EventsRepository.EventReviewsChangedRequest request) {
        // Each failure branch below stops further loading and marks the current load finished, so
        // the scroll listener is not left waiting. A 404 and an empty page end the list quietly,
        // while other errors also show a toast.
        showProgress(false);

        if (request == null) {
            mScrollListener.stopLoading(false);
            mScrollListener.setLoaded(mRecycler);
            showUnknownAPIError();
            return;
        }
        if (request.status == 404) {
            mScrollListener.stopLoading(false);
            mScrollListener.setLoaded(mRecycler);
            return;
        }
        if (request.hasError()) {
            mScrollListener.stopLoading(false);
            mScrollListener.setLoaded(mRecycler);
            showUnknownAPIError();
            return;
        }
        if (request.result == null || request.result.isEmpty()) {
            mScrollListener.stopLoading(false);
            mScrollListener.setLoaded(mRecycler);
            return;
        }

        // Advanced only for a non-empty page, so the next onLoadMore asks for the following page.
        mPage++;

        mLoadingToAddList = new ArrayList<>();
        CommunityRepository.BlockedManager blockedPages = CommunityRepository.BlockedManager.instance();

        // Skips nulls and blocked profiles and pulls the user's own review out of the list; if
        // several match isBy, the last one wins.
        for (Review review : request.result.results) {
            if (review == null) {
                continue;
            }
            if (review.isBy(mUserId)) {
                mCurrentUserReview = review;
                continue;
            }
            if (blockedPages.exists(review.getProfileUuid())) {
                continue;
            }
            mLoadingToAddList.add(review);
        }

        // A user_review sent by the server replaces any own review found among the results.
        if (request.result.hasUserReview()) {
            mCurrentUserReview = request.result.user_review;
        }

        // The own-review row is placed before the page is appended so it stays directly under the
        // overview. The sort row is checked last, once the new reviews count toward the item
        // total.
        setDataCurrentUser();
        setTopMenu();

        mAdapter.addAll(mLoadingToAddList);
        mAdapter.notifyDataSetChanged();
        mScrollListener.setLoaded(mRecycler);

        setDataSorting(true);
    }

    @Subscribe
    public void onData(final EventsRepository.EventReviewsPreviousChangedRequest request) {
        showProgress(false);

        // On an error or a missing response the overview is cleared, and setDataOverview then
        // removes its row.
        if (request == null || request.hasError()) {
            mReviewsOverview = null;
        }
        else {
            mReviewsOverview = request.result;
        }
        setDataOverview();
    }

    public static boolean canAddReview(Event event) {
        // Reviews may be added only once an event is past or ongoing; a null event never
        // qualifies.
        return event != null && (event.isPast() || event.isOngoing());
    }

    private void setDataOverview() {
        // Stays -1 when there is no overview, which leads to removing any existing overview row.
        int posOverview = -1;
        if (mReviewsOverview != null) {
            mReviewsOverview.sanitize(mEventIdView);
            posOverview = mReviewsOverview.getEventIndex(mEventIdView);
            // If the selected event is missing from the overview, the current event is added, and
            // its returned index decides whether the row is shown.
            if (posOverview < 0) {
                posOverview = mReviewsOverview.addCurrentEvent(mEvent);
            }
        }

        if (mReviewsOverview != null && !mReviewsOverview.isEmpty() && posOverview >= 0) {
            // The overview always sits at position 0. It is either replaced or inserted, and the
            // list then scrolls to the top so the header is visible.
            if (mAdapter.hasOverview()) {
                mAdapter.remove(0);
                mAdapter.add(0, mReviewsOverview);
                mAdapter.notifyDataSetChanged();
                mLayoutManager.scrollToPosition(0);
            }
            else {
                mAdapter.add(0, mReviewsOverview);
                mAdapter.notifyDataSetChanged();
                mLayoutManager.scrollToPosition(0);
            }
        }
        else if (mAdapter.hasOverview()) {
            mAdapter.remove(0);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void setDataCurrentUser() {
        // The own-review row follows the overview: position 1 when an overview row exists,
        // otherwise 0.
        int posCurrentUser = mAdapter.hasOverview() ? 1 : 0;
        if (mCurrentUserReview == null) {
            if (mAdapter.hasCurrentUserReview()) {
                mAdapter.remove(posCurrentUser);
                mAdapter.notifyDataSetChanged();
            }
        }
        else {
            // An existing own-review row is replaced rather than added again, so at most one such
            // row is kept.
            if (mAdapter.hasCurrentUserReview()) {
                mAdapter.remove(posCurrentUser);
                mAdapter.add(posCurrentUser, mCurrentUserReview);
                mAdapter.notifyDataSetChanged();
            }
            else {
                mAdapter.add(posCurrentUser, mCurrentUserReview);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void setTopMenu() {
        Activity act = getActivity();
        if (act == null) {
            return;
        }
        // Only an EventReviewsActivity host is updated; it receives true when the user has no
        // review yet.
        if (!(act instanceof EventReviewsActivity)) {
            return;
        }
        ((EventReviewsActivity) act).setTopMenu(mCurrentUserReview == null);
    }

    /**
     * The sort row sits after the overview and own-review rows. It is kept only when other reviews
     * follow, and fine-grained change notifications are sent when notify is true.
     */
    private void setDataSorting(final boolean notify) {
        if (mAdapter != null) {
            int posOffsetSort = 0;
            if (mAdapter.hasOverview()) {
                posOffsetSort++;
            }
            if (mAdapter.hasCurrentUserReview()) {
                posOffsetSort++;
            }
            // With an overview and an own review the offset is 2. Four items give 4 > 3, so a sort
            // row is inserted at 2. Three items give 3 > 3, which is false, so no sort row is
            // shown.
            boolean hasOtherReviews = mAdapter.getItemCount() > posOffsetSort + 1;
            if (mReviewsSort == null || !hasOtherReviews) {
                if (mAdapter.hasSort()) {
                    mAdapter.remove(posOffsetSort);
                    if (notify) {
                        mAdapter.notifyItemRemoved(posOffsetSort);
                    }
                }
            }
            else {
                if (mAdapter.hasSort()) {
                    mAdapter.remove(posOffsetSort);
                    mAdapter.add(posOffsetSort, mReviewsSort);
                    if (notify) {
                        mAdapter.notifyItemChanged(posOffsetSort);
                    }
                }
                else {
                    mAdapter.add(posOffsetSort, mReviewsSort);
                    if (notify) {
                        mAdapter.notifyItemInserted(posOffsetSort);
                    }
                }
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(final View v) {
        final Activity act = getActivity();
        if (act == null) {
            return;
        }

        // The clicked view is mapped back to its adapter position; data is set only when that row
        // holds a Review.
        final int position = mAdapter.getPosition(v);
        final Object dataRaw = mAdapter.getItem(position);
        final Review data = dataRaw != null && dataRaw instanceof Review ? (Review) dataRaw : null;
        switch (v.getId()) {
            case R.id.details: {
                if (data == null) {
                    return;
                }

                // The user's own review, matched by id, gets edit and remove options; any other
                // review gets report and block options.
                if (mCurrentUserReview != null && data != null && data.getId() == mCurrentUserReview.getId()) {
                    final ReviewMyOptionsDialog optionsDialog = new ReviewMyOptionsDialog(act);
                    optionsDialog.setListener(new SuccessHandler() {
                        @Override
                        public void onSuccess() {
                            if (optionsDialog.isEdit()) {
                                EventReviewAddActivity.startActivityForResult(EventReviewsFragment.this, mEventIdCurrent, mCurrentUserReview);
                            }
                            else if (optionsDialog.isRemove()) {
                                ConfirmDeleteDialog confirmDialog = new ConfirmDeleteDialog(act, R.string.dialog_confirm_delete_review_title);
                                confirmDialog.setListener(new SuccessHandler() {
                                    @Override
                                    public void onSuccess() {
                                        // The removal job is queued in the background, and the row
                                        // is removed locally right away without waiting for the
                                        // server.
                                        JobManagerProvider.getInstance().provide().addJobInBackground(
                                            new RemoveReviewJob(
                                                Session.instance().getToken(),
                                                mAdapter.getOverviewCurrentlySelectedEventId(mEventIdView),
                                                mCurrentUserReview.getId()
                                            )
                                        );

                                        mAdapter.remove(position);
                                        mAdapter.notifyDataSetChanged();
                                        mCurrentUserReview = null;

                                        // With mCurrentUserReview now null this removes a
                                        // remaining own-review row, if any, and lets the host show
                                        // its menu for adding a review.
                                        setDataCurrentUser();
                                        setTopMenu();
                                    }
                                });
                                confirmDialog.show();
                            }
                        }
                    });
                    optionsDialog.show();
                    return;
                }

                final ReviewOtherOptionsDialog optionsDialog = new ReviewOtherOptionsDialog(act);
                // Once the dialog is created, the second option's label is set to block or unblock
                // according to whether the author's profile is already blocked.
                optionsDialog.setOnCreatedListener(new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if (act == null) {
                            return;
                        }
                        CommunityRepository.BlockedManager blockedPages = CommunityRepository.BlockedManager.instance();
                        optionsDialog.setOption(
                            R.id.option_2,
                            act.getString(blockedPages.exists(data.getProfileUuid()) ? R.string.unblock_page_option : R.string.block_page_option,
                                act.getString(Page.getTypeDisplayName("user")).toLowerCase()));
                    }
                });

                optionsDialog.setListener(new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        switch (optionsDialog.getSelection()) {
                            case R.id.option_1: {
                                if (act == null || data == null) {
                                    return;
                                }
                                // The report flow runs inside LoginActivity.authorize's success
                                // handler.
                                LoginActivity.authorize(act, new SuccessHandler() {
                                    @Override
                                    public void onSuccess() {
                                        if (act == null || data == null) {
                                            return;
                                        }

                                        // The same request object is filled step by step: the
                                        // review id here, then the reason, then an optional
                                        // comment.
                                        final ReportContract request = new ReportContract();
                                        request.review_id = data.getId();

                                        final PostReportDialog dialogReport = new PostReportDialog(
                                            act, R.string.report_post_title);
                                        dialogReport.setSelection(0);
                                        dialogReport.setListener(new SuccessHandler() {
                                            @Override
                                            public void onSuccess() {
                                                final int selection = dialogReport.getSelection();

                                                request.reason = ReportContract.getReasonFromReportPostSelection(selection);
                                                // These two selections ask for free text in a second
                                                // dialog before the report job is queued; every
                                                // other selection sends it at once.
                                                if (selection == R.id.option_6 || selection == R.id.option_7) {
                                                    final ReportProblemDialog dialogReportOther = new ReportProblemDialog(act, null);
                                                    dialogReportOther.setListener(new SuccessHandler() {
                                                        @Override
                                                        public void onSuccess() {
                                                            request.comment = dialogReportOther.getText();

                                                            JobManagerProvider.getInstance().provide()
                                                                .addJobInBackground(new ReportJob(Session.instance().getToken(), "review", request));
                                                            Toast.makeText(act, R.string.sent, Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                    dialogReportOther.show();
                                                }
                                                else {
                                                    JobManagerProvider.getInstance().provide()
                                                        .addJobInBackground(new ReportJob(Session.instance().getToken(), "review", request));
                                                    Toast.makeText(act, R.string.sent, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                        dialogReport.show();
                                    }
                                });
                                break;
                            }
                            case R.id.option_2: {
                                if (act == null || data == null) {
                                    return;
                                }
                                String pageUuid = data.getProfileUuid();
                                CommunityRepository.BlockedManager blockedPages = CommunityRepository.BlockedManager.instance();
                                // Toggles the author's blocked state. The toast names the new
                                // state, and onPageBlocked reloads the list so the filter in
                                // onData applies.
                                boolean blocked = blockedPages.exists(pageUuid);
                                if (blocked) {
                                    blockedPages.clear(pageUuid);
                                }
                                else {
                                    blockedPages.add(pageUuid);
                                }
                                Toast.makeText(act, blocked ? R.string.unblocked : R.string.blocked, Toast.LENGTH_SHORT).show();
                                onPageBlocked(pageUuid, !blocked);
                                break;
                            }
                        }
                    }
                });
                optionsDialog.show();
                return;
            }
            case R.id.item_sort: {
                final ReviewsSortDialog dialog = new ReviewsSortDialog(act);
                dialog.setListener(new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if (mAdapter == null) {
                            return;
                        }
                        // The sort object comes from the adapter's sort row. Its order is set from
                        // the dialog, it is stored as mReviewsSort, and the refresh reloads from
                        // page 1 with the new order.
                        ReviewsSort sort = mAdapter.getSort();
                        if (sort == null) {
                            return;
                        }
                        sort.order = dialog.getSelection();
                        mReviewsSort = sort;
                        setDataSorting(true);
                        onRefresh();
                    }
                });
                dialog.show();
                return;
            }
            case R.id.photo:
            case R.id.profile_container: {
                if (data == null || !data.hasProfile()) {
                    return;
                }

                PageActivity.startActivity(act, data.profile.getId(), "profile");
                return;
            }
            case R.id.previous_title: {
                // The previous-edition header opens that event, provided it carries an id.
                final ReviewEvent previous = mAdapter.getPrevious(position);
                if (previous == null || previous.event == null || previous.event.id == null) {
                    return;
                }
                EventMainActivity.startActivity(act, previous.event.id, null, null);
                return;
            }

            case R.id.rate_up_button: {
                if (data == null) {
                    return;
                }
                final Review review = data;
                LoginActivity.authorize(act, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        // The job sends the inverted like state, and the row is updated locally
                        // without waiting for the server.
                        JobManagerProvider.getInstance().provide()
                            .addJobInBackground(new LikeReviewJob(
                                    new ReviewLikeContract(
                                        mToken,
                                        mAdapter.getOverviewCurrentlySelectedEventId(mEventIdCurrent),
                                        review.getId(),
                                        !review.is_liked
                                    )
                                )
                            );

                        // Removes a like when already liked and adds one otherwise, clamped at
                        // zero. For example, likes 0 with is_liked true gives -1, which becomes 0.
                        review.likes = review.likes + (review.is_liked ? -1 : 1);
                        if (review.likes < 0) {
                            review.likes = 0;
                        }
                        review.is_liked = !review.is_liked;
                        mAdapter.notifyItemChanged(position);
                    }
                });
                return;
            }
            case R.id.review_add_button:
            case R.id.review_empty_first_button_container: {
                // Applies the same past-or-ongoing rule as the empty-state widget.
                if (!EventReviewsFragment.canAddReview(mEvent)) {
                    Toast.makeText(act, R.string.event_review_only_past, Toast.LENGTH_SHORT).show();
                    return;
                }
                LoginActivity.authorize(act, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        EventReviewAddActivity.startActivityForResult(EventReviewsFragment.this, mEventIdCurrent, mCurrentUserReview);
                    }
                });
                return;
            }
            case R.id.review_empty_upcoming_button: {
                if (mEvent == null) {
                    return;
                }

                LoginActivity.authorize(act, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        // Passes the event's current follow state to attemptSetFollow and redraws
                        // the list so the button text can change.
                        boolean follow = new EventMainActivity.Helper<>().isFollowed(mEvent);
                        new EventMainActivity.Helper<>().attemptSetFollow(getContext(), mEvent, false, follow, 5, null);
                        mAdapter.notifyDataSetChanged();
                    }
                });
                return;
            }
        }
    }

    private void onPageBlocked(String pageUuid, boolean block) {
        // Any block or unblock reloads the whole list from page 1.
        onRefresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case BaseActivity.REQUEST_CODE_ADD_REVIEW: {
                // After a successful review submission, both the event and the overview are marked
                // as reviewed, and the list reloads to show the new review.
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                if (mEvent != null) {
                    mEvent.is_already_reviewed = true;
                }
                if (mReviewsOverview != null) {
                    mReviewsOverview.is_already_reviewed = true;
                }
                onRefresh();
                break;
            }
        }
        // super is called for every request code, including the handled one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Holds the order string passed to the reviews request. The descending constants carry a
     * leading '-', and the empty default leaves the order to the server.
     */
    public static class ReviewsSort {
        public static final String ORDER_DEFAULT = "";
        public static final String ORDER_RANK_DESCENDING = "-rank";
        public static final String ORDER_RANK_ASCENDING = "rank";
        public static final String ORDER_DATE_DESCENDING = "-created_at";
        public static final String ORDER_DATE_ASCENDING = "created_at";

        public String order = ORDER_DEFAULT;

        public boolean is(final String orderCurrent) {
            // TextUtils.equals also treats two nulls as equal.
            return TextUtils.equals(orderCurrent, order);
        }

        public boolean isOrderDefault() {
            // True for both null and empty order strings.
            return TextUtils.isEmpty(order);
        }

        public boolean isOrderRankDescending() {
            return is(ORDER_RANK_DESCENDING);
        }

        public boolean isOrderRankAscending() {
            return is(ORDER_RANK_ASCENDING);
        }

        public boolean isOrderDateDescending() {
            return is(ORDER_DATE_DESCENDING);
        }

        public boolean isOrderDateAscending() {
            return is(ORDER_DATE_ASCENDING);
        }
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(final int position) {
        // Resets paging like onRefresh does, but the overview is not requested again.
        mAdapter.removeReviews(true);
        initPaging();
        mCurrentUserReview = null;

        setDataSorting(true);
        setTopMenu();

        mScrollListener.setPage(-1);
        mScrollListener.resumeLoading();
        mScrollListener.load(mRecycler);
    }

    @Override
    public void onPageScrollStateChanged(final int state) {

    }

    /**
     * Binds the views shown when the recycler has no items. It shows a first-review prompt when
     * reviews can be submitted and an upcoming-event panel with a follow button otherwise.
     */
    private static class EmptyWidget {

        private UITheme ui;
        private Event event;

        private final View root;
        private final ImageView backgroundBack;
        private final ImageView backgroundFront;
        private final View backgroundStars;

        private final View upcomingContainer;
        private final TextView upcomingTitle;
        private final TextView upcomingSubtitle;
        private final TextView upcomingDesc;
        private final View upcomingButton;
        private final TextView upcomingButtonText;

        private final View firstContainer;
        private final TextView firstTitle;
        private final View firstButtonContainer;
        private final TextView firstButton;

        public EmptyWidget(final View convertView, final View.OnClickListener clickListener) {
            root = convertView;

            backgroundBack = convertView.findViewById(R.id.bg_back);
            backgroundFront = convertView.findViewById(R.id.bg_forward);
            backgroundStars = convertView.findViewById(R.id.bg_stars);

            upcomingContainer = convertView.findViewById(R.id.review_empty_upcoming);
            upcomingTitle = convertView.findViewById(R.id.review_empty_upcoming_title);
            upcomingSubtitle = convertView.findViewById(R.id.review_empty_upcoming_subtitle);
            upcomingDesc = convertView.findViewById(R.id.review_empty_upcoming_desc);
            upcomingButton = convertView.findViewById(R.id.review_empty_upcoming_button);
            upcomingButtonText = convertView.findViewById(R.id.review_empty_upcoming_button_text);

            firstContainer = convertView.findViewById(R.id.review_empty_first);
            firstTitle = convertView.findViewById(R.id.review_empty_first_title);
            firstButtonContainer = convertView.findViewById(R.id.review_empty_first_button_container);
            firstButton = convertView.findViewById(R.id.review_empty_first_button);

            // Clicks on the two buttons go to the given listener, which handles them by view id.
            ViewHelper.setClickListener(clickListener, upcomingButton, firstButton);

            setUI(null);
        }

        public void setupRecycler(final RecyclerViewWithEmpty recycler) {
            recycler.setEmptyView(root);
            // The panels are recomputed each time the empty view becomes visible, so they follow
            // the latest event state.
            recycler.addOnEmptyStateChangedListener(new RecyclerViewWithEmpty.EmptyStateChangedListener() {
                @Override
                public void onVisibilityChanged(final View emptyView, final boolean visible) {
                    if (!visible) {
                        return;
                    }
                    setupEmpty();
                }
            });
        }

        public void setEvent(final Event event) {
            this.event = event;
            setupEmpty();
        }

        public void setUI(final UITheme ui) {
            // The default theme is stored when none is given, but colours are applied only for a
            // theme actually passed in, so the constructor's call with null only stores the
            // default.
            this.ui = ui != null ? ui : UITheme.buildDefault(root.getContext(), ViewHelper.isDarkMode(root.getContext(), false));
            if (ui == null) {
                return;
            }

            backgroundBack.setColorFilter(ui.getPrimaryColorDesaturated());
            backgroundFront.setColorFilter(ui.getPrimaryColor());

            ViewHelper.setTextColorInt(upcomingTitle, ui.getPrimaryTextColor());
            ViewHelper.setTextColorInt(upcomingSubtitle, ui.getPrimaryTextColor());
            ViewHelper.setTextColorInt(upcomingDesc, ui.getPrimaryTextColor());
            ViewHelper.setBackgroundTintInt(upcomingButton, ui.getPrimaryTextColor());
            ViewHelper.setBackgroundTintInt(upcomingButtonText, ui.getBackgroundTextColor());

            ViewHelper.setTextColorInt(firstTitle, ui.getPrimaryTextColor());
            ViewHelper.setBackgroundTintInt(firstButton, ui.getPrimaryColor());
            ViewHelper.setTextColorInt(firstButton, ui.getPrimaryTextColor());
        }

        private void setupEmpty() {
            boolean isPast = event != null && event.isPast();
            boolean isOngoing = event != null && event.isOngoing();
            // Uses the same past-or-ongoing rule as canAddReview. A null event shows only the
            // upcoming panel.
            boolean canSubmit = isPast || isOngoing;

            ViewHelper.setVisible(backgroundStars, event != null && canSubmit);
            ViewHelper.setVisible(firstContainer, event != null && canSubmit);
            ViewHelper.setVisible(firstButtonContainer, event != null && canSubmit);
            ViewHelper.setVisible(upcomingContainer, event == null || !canSubmit);

            boolean follow = new EventMainActivity.Helper<>().isFollowed(event);
            // The button text reflects whether the event is currently followed.
            int text = follow ? R.string.remove_notification : R.string.receive_notification;
            ViewHelper.setOrHide(upcomingButtonText, text);
        }

    }

}
