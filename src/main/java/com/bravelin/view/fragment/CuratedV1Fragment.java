/*
 * Shows a paged, pull-to-refresh list of highlighted events selected by an ID or key taken from
 * the fragment arguments. Pages are requested through DiscoverActivityRepository and come back as
 * ListChangedRequest events on its bus. onData keeps only results for this list, appends them with
 * ads to the adapter, and tells the scroll listener the page is loaded. The fragment is subscribed
 * to the bus only between onResume and onPause. The same window times how long the list stays
 * visible, and that time is sent as telemetry on pause.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.CuratedAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.DiscoverActivityRepository;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.api.contracts.TelemetryListContract;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.UITheme;
import com.bravelin.community.CommunityStatusManager;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.TelemetryListsJob;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.view.activity.SearchActivity;
import com.bravelin.view.widget.recyclerview.PaddingDecoration;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;

public class CuratedV1Fragment extends BaseFragment
        implements APIActivity, View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, EndlessRecyclerOnScrollListener.OnLoadMoreListener {
    /**
     * List identity; onData accepts a result when its id equals this value, even if the key
     * differs.
     */
    private int mId;
    private String mKey;
    /**
     * Reset by initPaging on create and on refresh.
     */
    private ArrayList<EventHighlighted> mAds = new ArrayList<>();

    private RecyclerView mRecycler;
    private CuratedAdapter mAdapter;

    private SwipeRefreshLayout mPullRefreshView;

    private PreCachingLinearLayoutManager mLayoutManager;
    private EndlessRecyclerOnScrollListener mScrollListener;

    private TitleComponent mTitleComponent;

    private UITheme mUI;

    /**
     * Copies only the ID (default 0) and KEY extras into a fresh bundle, so any other extras in
     * args are dropped; args must not be null.
     */
    public static CuratedV1Fragment instance(Bundle args) {
        CuratedV1Fragment fragment = new CuratedV1Fragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.bravelin.extra.ID", args.getInt("com.bravelin.extra.ID", 0));
        bundle.putString("com.bravelin.extra.KEY", args.getString("com.bravelin.extra.KEY"));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs first, so a refresh or re-created view always starts with an empty ad list.
        initPaging();
        View view = inflater.inflate(R.layout.fragment_curated_v1, container, false);
        Activity activity = getActivity();
        // Without an activity the view is returned unconfigured and mRecycler stays null, which
        // onViewCreated checks for.
        if (activity == null) {
            return view;
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            mId = bundle.getInt("com.bravelin.extra.ID");
            mKey = bundle.getString("com.bravelin.extra.KEY");
        }

        // A list needs a positive ID or a non-empty key; with neither, the host activity is
        // closed.
        if (mId <= 0 && TextUtils.isEmpty(mKey)) {
            activity.finish();
            return view;
        }

        mAdapter = new CuratedAdapter(this);

        // The toolbar height serves as the recycler's padding decoration and as the refresh
        // spinner's offset.
        int space = Tools.getToolbarHeight(activity);
        int dp16 = Tools.getActionbarHeight();
        mLayoutManager = new PreCachingLinearLayoutManager(activity);
        // Lays out one extra screen height beyond the visible area, so rows are prepared before
        // they scroll in.
        mLayoutManager.setExtraLayoutSpace(Tools.getScreenHeightPx(activity));
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this, 1);
        mRecycler = view.findViewById(R.id.recycler);
        mRecycler.addItemDecoration(new PaddingDecoration(space, dp16));
        mRecycler.setHasFixedSize(true);
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);

        mPullRefreshView = view.findViewById(R.id.pull);
        mPullRefreshView.setProgressViewOffset(false, space, 2 * space);
        mPullRefreshView.setColorSchemeColors(ContextCompat.getColor(activity, R.color.appic), Color.BLACK);
        mPullRefreshView.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(activity, R.color.appic_toolbar_bg));
        mPullRefreshView.setOnRefreshListener(this);

        mTitleComponent = new TitleComponent(activity, mLayoutManager);

        // Clearing the stored theme makes setUI treat this as a change and push the theme to the
        // adapter and title.
        mUI = null;
        setUI();

        return view;
    }

    private void setUI() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        UITheme ui = UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));
        // The theme is pushed again only on first use or when the dark-mode flag flips; other
        // changes only replace mUI.
        boolean forceRefresh = mUI == null || mUI.isDark() != ui.isDark();
        mUI = ui;
        if (!forceRefresh) {
            return;
        }

        if (mAdapter != null) {
            mAdapter.setUI(ui);
        }

        if (mPullRefreshView != null) {
            mPullRefreshView.setColorSchemeColors(ui.getPrimaryColor(), Color.BLACK);
        }

        if (mTitleComponent != null) {
            mTitleComponent.setUI(ui);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mRecycler == null) {
            return;
        }

        // Posted, so the first page is requested once the recycler has been attached and laid out.
        mRecycler.post(() -> mScrollListener.load(mRecycler));
    }

    private void initPaging() {
        mAds = new ArrayList<>();
    }

    @Override
    public void showProgress(boolean show) {
        // Only hides the spinner; a request to show it is ignored because the swipe gesture
        // already shows it.
        if (mPullRefreshView != null && !show) {
            mPullRefreshView.setRefreshing(false);
        }
    }

    @Override
    public void setProgressText(int textId) {
    }

    @Override
    public void onFinishLoading(boolean canceled) {
    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void showAPIError(String text) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int textId) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Toast.makeText(activity, textId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int titleId, int textId) {
        showAPIError(getString(titleId), getString(textId));
    }

    @Override
    public void showAPIError(String title, String text) {
        // Title and text are joined into one toast with a single space between them.
        showAPIError(Tools.join(" ", new String[]{title, text}));
    }

    @Override
    public void onClick(View view) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        switch (view.getId()) {
            // The button's tag must hold the event ID as an Integer; any other tag is ignored.
            case R.id.attending: {
                Object tag = view.getTag();
                if (!(tag instanceof Integer)) {
                    break;
                }

                DiscoverFragment.toggleAttending(activity, (Integer) tag, new DoneHandler<Integer>() {
                    @Override
                    public void onDone(Integer id) {
                        // Redraws every row on success, since the changed event's position is not
                        // known here; failures are silently dropped.
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                    }
                });
                break;
            }

            case R.id.heart:
            // Both views carry the EventHighlighted itself as their tag.
            case R.id.interested: {
                Object tag = view.getTag();
                if (!(tag instanceof EventHighlighted)) {
                    break;
                }

                DiscoverFragment.toggleInterested(activity, (EventHighlighted) tag, new DoneHandler<EventHighlighted>() {
                    @Override
                    public void onDone(EventHighlighted eventHighlighted) {
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                    }
                });
                break;
            }

            case R.id.item: {
                // The adapter resolves which row the clicked view belongs to; only event rows open
                // the event.
                Object data = mAdapter.getItem(view);
                if (data instanceof EventHighlighted) {
                    DiscoverFragment.lunchHighlighted(activity, (EventHighlighted) data);
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Timing starts before super.onResume and stops after super.onPause, so the measured span
        // brackets the visible period.
        startTimeSpent();

        super.onResume();
        DiscoverActivityRepository.instance().getBus().register(this);
        CommunityStatusManager.instance().getFromAPI();
        if (mAdapter != null) {
            // The false flag is passed here, while bus events pass true.
            mAdapter.updateCurrentUserMusicStyles(false);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        // Unregistered before the stat event is sent, so no results reach this fragment while it
        // is paused.
        DiscoverActivityRepository.instance().getBus().unregister(this);
        sendStatEvent();
        super.onPause();
        stopTimeSpent();
    }

    @Override
    public void sendStatEvent() {
        // Nothing is sent without a context or a session token; the record needs the token to be
        // queued.
        if (getContext() == null) {
            return;
        }

        String token = Session.instance().getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }

        TelemetryListContract contract = new TelemetryListContract();
        contract.records = new ArrayList<>();

        TelemetryListContract.TelemetryListRecord record = new TelemetryListContract.TelemetryListRecord();
        // A single record with the current time in ISO format, the list key and the milliseconds
        // counted since onResume.
        record.date = APIClient.DateTimeISOFormat.format(Calendar.getInstance().getTime());
        record.key = mKey;
        record.time_visible_ms = getTimeSpent();
        contract.records.add(record);

        // Queued as a background job, so pausing is not held up by the network call.
        JobManagerProvider.getInstance().provide().addJobInBackground(new TelemetryListsJob(contract, token));
    }

    @Subscribe
    public void onSessionChanged(LoginResponse response) {
        if (mAdapter != null) {
            mAdapter.updateCurrentUserMusicStyles(true);
        }
    }

    @Subscribe
    public void onMusicStylesChanged(SettingsContract contract) {
        if (mAdapter != null) {
            mAdapter.updateCurrentUserMusicStyles(true);
        }
    }

    @Subscribe
    public void onData(DiscoverActivityRepository.ListChangedRequest request) {
        if (request == null) {
            return;
        }

        // Only results with tabId -1 belong to this list; results for other tabs are dropped.
        if (request.tabId != -1) {
            return;
        }

        // Accepted if the id matches, or if this list has a key and it equals the request's key.
        // For example, with mId 5 and an empty key, id 5 passes and id 7 is dropped.
        if (request.id != mId && (TextUtils.isEmpty(mKey) || !TextUtils.equals(request.key, mKey))) {
            return;
        }

        if (getContext() == null) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Any matching response, even a failed one, ends the pull-to-refresh spinner.
        showProgress(false);

        if (request.hasError()) {
            showUnknownAPIError();
            return;
        }

        ArrayList<Object> items = new ArrayList<>();

        if (request.resultCuratedV1 != null) {
            if (request.resultCuratedV1.hasEvents()) {
                // Called on the whole event list before null entries are filtered out below.
                DiscoverFragment.ensureInfoLoaded(request.resultCuratedV1.events, false);

                for (EventHighlighted eventHighlighted : request.resultCuratedV1.events) {
                    if (eventHighlighted == null) {
                        continue;
                    }

                    items.add(eventHighlighted);
                }
            }

            if (!TextUtils.isEmpty(request.resultCuratedV1.title)) {
                activity.setTitle(request.resultCuratedV1.title);
            }

            if (items.isEmpty()) {
                // An empty page means the end of the list, so the scroll listener stops asking for
                // more.
                mScrollListener.stopLoading(false);
            }

            // Ads are woven into the new items before counting, so the inserted range includes
            // them.
            mAdapter.zipWithAds(items, 0);

            // The old count is taken before addAll, so the insert notice starts at the old end;
            // with 10 rows and 4 new items it covers positions 10 to 13.
            int itemCount = mAdapter.getItemCount();
            int count = items.size();
            mAdapter.addAll(items);
            mAdapter.notifyItemRangeInserted(itemCount, count);
            mAdapter.fillDataWithRemainingAdsAndNotify();
            // Marks this page done, so the scroll listener may request the next one.
            mScrollListener.setLoaded(mRecycler);
        } else {
            showUnknownAPIError();
        }
    }

    @Override
    public void onRefresh() {
        // Restarts at page 0 and re-enables loading in case an empty page had stopped it, then
        // empties the list.
        mScrollListener.setPage(0);
        mScrollListener.resumeLoading();
        initPaging();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mScrollListener.setLoaded(mRecycler);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                SearchActivity.startActivity(getActivity(), SearchActivity.getDefaultFilter());
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onLoadMore(int page) {
        // Page 0 is never requested; it is only marked loaded, and real requests start at page 1.
        if (page == 0) {
            mScrollListener.setLoaded(mRecycler);
            return;
        }

        DiscoverActivityRepository.instance().requestCuratedV1(mId, mKey, page, false);
    }

    public boolean onBackPressed() {
        // Never consumes the back press.
        return false;
    }

    /**
     * Makes a tap or long press on the toolbar title smoothly scroll the list back to its first
     * item.
     */
    private static class TitleComponent implements View.OnClickListener, View.OnLongClickListener {
        private LinearLayoutManager layout;
        private View container;
        private LinearSmoothScroller scroller;
        private UITheme ui;

        public TitleComponent(Activity activity, LinearLayoutManager layout) {
            // With no activity every field stays null, and scrollTop then always returns false.
            if (activity == null) {
                return;
            }

            this.layout = layout;
            this.container = activity.findViewById(R.id.toolbar_title_container);
            ViewHelper.setClickListener(this, container);
            ViewHelper.setLongClickListener(this, container);

            this.scroller = new LinearSmoothScroller(activity) {
                @Override
                protected int getVerticalSnapPreference() {
                    // Aligns the target item's top with the list's top, rather than scrolling the
                    // least distance needed.
                    return SNAP_TO_START;
                }
            };
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id != R.id.toolbar_title_container) {
                return;
            }

            scrollTop();
        }

        public boolean scrollTop() {
            if (layout == null) {
                return false;
            }

            if (scroller == null) {
                return false;
            }

            // Skips scrolling when item 0 is already fully visible, or when no item is fully
            // visible (-1).
            if (layout.findFirstCompletelyVisibleItemPosition() < 1) {
                return false;
            }

            scroller.setTargetPosition(0);
            layout.startSmoothScroll(scroller);
            return true;
        }

        @Override
        public boolean onLongClick(View view) {
            int id = view.getId();
            if (id != R.id.toolbar_title_container) {
                return false;
            }

            // The long press counts as handled only if a scroll was actually started.
            return scrollTop();
        }

        public void setUI(UITheme ui) {
            this.ui = ui;
        }
    }
}
