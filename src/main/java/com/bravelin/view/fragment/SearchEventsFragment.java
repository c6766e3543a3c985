/*
 * Shows event search results in an endlessly paged list, with a filter panel in a header and a
 * suggestions view for when no search is active. The endless scroll listener calls onLoadMore,
 * which requests the next page from APIClient using the header's filter. API_LOAD_MORE_EVENTS
 * turns each page into adapter items, and returnRes appends them on the UI thread. HeaderWidget
 * owns the filter and all of its editing views, and hands a finished filter back through onDone,
 * which records the search in SearchesManager and restarts paging. EmptyWidget fills the empty
 * state with recent searches, viewed events and nearby events. handleClick is static so that both
 * lists dispatch row taps the same way.
 */
package com.bravelin.view.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.adapters.MusicStylesPickerRecyclerAdapter;
import com.bravelin.adapters.SearchEventsAdapter;
import com.bravelin.adapters.autocomplete.AppicGeocoderAutocompleteAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.DiscoverActivityRepository;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.BaseResponseCount;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.NewEventsResponse;
import com.bravelin.api.contracts.PreferencesResponse;
import com.bravelin.api.contracts.ReportContract;
import com.bravelin.api.contracts.SearchEventVenueContract;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.apigeocoder.contracts.AutocompleteCityEntry;
import com.bravelin.apigeocoder.contracts.AutocompleteCityResponse;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.ReportJob;
import com.bravelin.session.Session;
import com.bravelin.status.ViewedManager;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.LocationHelper;
import com.bravelin.tools.SlidingBuffer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.font.Raleway;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.preferences.PreferenceCustom;
import com.bravelin.tools.ui.ClearTextWatcher;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.SearchEventsActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.ReportProblemDialog;
import com.bravelin.view.widget.DelayedTextWatcher;
import com.bravelin.view.widget.TextThumbSeekBar;
import com.bravelin.view.widget.autocomplete.implementations.AppicGeocoderAutocompleteCity;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Subscribe;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

/**
 * The fragment is wired to three sources: the scroll listener calls onLoadMore, the
 * pull-to-refresh view calls onRefresh, and HeaderWidget reports an applied filter through onDone.
 * Each of these routes ends in the same paging state: mNextPageUrl, mPastHeaderAdded and the
 * adapter contents.
 */
public class SearchEventsFragment extends BaseFragment implements APIActivity,
    View.OnClickListener,
    EndlessRecyclerOnScrollListener.OnLoadMoreListener,
    DoneHandler<SearchEventVenueContract>,
    SwipeRefreshLayout.OnRefreshListener {
    /**
     * Handles every page of search results. It builds mLoadingToAddList for this page only and
     * passes it to returnRes through runOnUiThread, because returnRes changes the adapter.
     */
    protected APIClientResponseHandler API_LOAD_MORE_EVENTS = new APIClientResponseHandler(
        new TextCachedHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The refresh spinner is stopped before the response is inspected, so it stops on
                // the error paths and on the success path alike.
                showProgress(false);
                // handleAPIErrors returns true when it has dealt with the status itself. Only an
                // unhandled status falls through to the generic toast.
                if (!LoginActivity.handleAPIErrors(getActivity(), statusCode, false)) {
                    showUnknownAPIError();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                showProgress(false);
                NewEventsResponse response = null;
                try {
                    // A malformed body is recorded with setThrowable and reported as an unknown
                    // error. The method then returns, so nothing from this page is added to the
                    // list.
                    response = NewEventsResponse.fromJson(responseString, NewEventsResponse.class);
                } catch (JsonSyntaxException e) {
                    setThrowable(e);
                    showUnknownAPIError();
                    return;
                }
                if (response.hasErrors()) {
                    showAPIError(getString(R.string.error_api_unknown) + " (" + response.getErrors() + ")");
                    return;
                }
                // The next link from the response is kept here and passed to the following
                // onLoadMore call. A null or empty value means the last page has been reached.
                mNextPageUrl = response.next;
                // A page with no previous link is the first page of a new result set, so the
                // past-events header may be inserted again.
                if(!response.hasPrevious()){
                    mPastHeaderAdded = false;
                }
                // With no further page, the listener is told to stop asking for more. The argument
                // tells it whether this final page still carried any results.
                if(TextUtils.isEmpty(mNextPageUrl)){
                    mScrollListener.stopLoading(!response.isEmpty());
                }
                // A fresh list is built for every page, so returnRes appends only this page's
                // items and never repeats an earlier page.
                mLoadingToAddList = new ArrayList<>();
                // The header goes in front of the first past event, and only once per result set,
                // because mPastHeaderAdded carries over between pages. For example, with [future
                // A, future B, past C, past D] and the flag false, A and B pass through unchanged.
                // At C the code adds the report button and the past-events header, then C and D.
                // Once noHeaderAdded is false, no later event is checked.
                boolean noHeaderAdded = true;
                for (EventHighlighted eventHighlighted : response.results) {
                    if(!mPastHeaderAdded && noHeaderAdded){
                        boolean past = eventHighlighted.isPast();
                        noHeaderAdded = !past;
                        if (past) {
                            mPastHeaderAdded = true;
                            // The report button carries the current term from getTerm, which is
                            // null in cities mode. handleClick later copies this term into the
                            // missing-event report.
                            mLoadingToAddList.add(new SearchEventsAdapter.ItemButton(getTerm()));
                            mLoadingToAddList.add(new SearchEventsAdapter.SectionHeader(
                                getString(R.string.search_title_past_events),
                                getString(R.string.search_subtitle_past_events),
                                false
                            ));
                        }
                    }
                    mLoadingToAddList.add(eventHighlighted);
                }
                // A page with no results, seen before any past header, still ends the list with a
                // report button. An empty search therefore still offers the missing-event report.
                if(response.results.isEmpty() && !mPastHeaderAdded){
                    mLoadingToAddList.add(new SearchEventsAdapter.ItemButton(getTerm()));
                }
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(returnRes);
                }
            }
        });
    /**
     * Runs on the UI thread. start is read before addAll, so notifyItemRangeInserted points at the
     * new tail. For example, with 20 rows already present and 5 new items, it notifies positions
     * 20 to 24. An empty adapter plus an empty page switches to the empty state instead.
     */
    private Runnable returnRes = new Runnable() {
        public void run() {
            int start = mAdapter.getItemCount();
            if (start == 0 && mLoadingToAddList.size() == 0) {
                toggleEmpty(true);
            } else {
                toggleEmpty(false);
                mAdapter.addAll(mLoadingToAddList);
                mAdapter.notifyItemRangeInserted(start, mLoadingToAddList.size());
            }
            // This runs on both branches. The scroll listener is told the page has been handled
            // even when nothing was appended.
            mScrollListener.setLoaded(mRecycler);
        }
    };
    /**
     * The seek bar's positions index this table directly, and setMax(length - 1) gives positions 0
     * to 12. For example, position 7 maps to 10. Index 0 holds -1, which getRangeProgress also
     * returns for any distance that is not positive.
     */
    private static final double[] DISTANCES = new double[]{
        -1,
        0.1,
        0.2,
        0.5,
        1,
        2,
        5,
        10,
        15,
        25,
        50,
        100,
        250,
    };
    private SearchEventsAdapter mAdapter;
    private PreCachingLinearLayoutManager mLayoutManager;
    private RecyclerView mRecycler;
    private SwipeRefreshLayout mPullRefreshView;
    private EndlessRecyclerOnScrollListener mScrollListener;
    /**
     * The session token is captured by initPaging and passed to every page request and to
     * HeaderWidget. It is re-read on each refresh.
     */
    private String mToken;
    /**
     * The next-page link. It is null before the first page and after a refresh, and APIClient
     * receives that null when the first page is requested.
     */
    private String mNextPageUrl;
    private EmptyWidget mEmptyWidget;
    private HeaderWidget mHeaderWidget;
    private AppicGeocoderAutocompleteAdapter mPlacesAdapter;
    /**
     * Items built for the most recent page. It is replaced on every successful response and read
     * by returnRes.
     */
    private ArrayList<Object> mLoadingToAddList = new ArrayList<>();
    /**
     * True once the past-events header has been inserted in the current result set. It is reset
     * when a response has no previous link.
     */
    private boolean mPastHeaderAdded;

    /**
     * Returns a new, empty contract on every call, so callers can change the result without
     * touching any other filter.
     */
    public static SearchEventVenueContract getDefaultFilter() {
        return new SearchEventVenueContract();
    }

    /**
     * The filter is stored under the same key that HeaderWidget.buildFilter and
     * onSaveInstanceState use. A null filter leaves the arguments unset, and buildFilter then
     * falls back to the default filter.
     */
    public static SearchEventsFragment newInstance(SearchEventVenueContract filter) {
        SearchEventsFragment fragment = new SearchEventsFragment();
        if (filter != null) {
            Bundle args = new Bundle(1);
            args.putSerializable("com.bravelin.extra.EVENT", filter);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initPaging must run first, because mToken is handed to HeaderWidget a few lines below.
        initPaging();
        View root = inflater.inflate(R.layout.fragment_search_events, container, false);

        SearchEventsActivity activity = (SearchEventsActivity) getActivity();
        // Without a host activity the bare layout is returned and no widget is created. That is
        // why later methods check mHeaderWidget and mAdapter for null.
        if (activity == null) return root;

        mHeaderWidget = new HeaderWidget(root, activity, savedInstanceState, HeaderWidget.buildFilter(getArguments()), mToken, this);
        // EmptyWidget is built after HeaderWidget because it keeps a reference to the header and
        // calls into it for clicks and filters.
        mEmptyWidget = new EmptyWidget(getAPIActivity(), root, mHeaderWidget);

        mAdapter = new SearchEventsAdapter(activity, this);
        initCities();
        mLayoutManager = new PreCachingLinearLayoutManager(activity);
        // Adds one screen height of extra layout space, so rows below the visible area are laid
        // out ahead of scrolling.
        mLayoutManager.setExtraLayoutSpace(Tools.getScreenHeightPx(activity));
        // The listener calls onLoadMore on this fragment whenever the end of the list comes near.
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this);
        mRecycler = root.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(false);
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);
        mPullRefreshView = root.findViewById(R.id.pull);
        mPullRefreshView.setColorSchemeColors(ContextCompat.getColor(activity, R.color.appic), Color.BLACK);
        mPullRefreshView.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(activity, R.color.appic_toolbar_bg));
        mPullRefreshView.setOnRefreshListener(this);
        return root;
    }

    /**
     * Supplies the term attached to report buttons. It is null without a header or filter, and in
     * cities mode, where the name field holds a city query and not an event term.
     */
    private String getTerm() {
        if(mHeaderWidget == null) return null;
        SearchEventVenueContract filter = mHeaderWidget.getFilter();
        if(filter == null) return null;
        if(filter.isModeCities()) return null;
        return filter.getName();
    }

    private void initCities() {
        Context context = getContext();
        if(context == null) return;
        // The places adapter is used only for the city autocomplete requests in attemptLoadCities.
        // Without a context it stays null.
        mPlacesAdapter = new AppicGeocoderAutocompleteAdapter(context);
    }

    @Override
    public void onDestroyView() {
        if (mHeaderWidget != null) mHeaderWidget.onDestroy();
        super.onDestroyView();
    }

    private void initPaging() {
        // Re-reading the token on every reset means a login or logout between refreshes applies to
        // the next requests. Clearing the next link makes the following load start at the first
        // page.
        mToken = Session.instance().getToken();
        mNextPageUrl = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An empty filter skips the initial load, so the empty-state suggestions stay visible.
        // Otherwise the spinner is shown and load asks the scroll listener to fetch, which ends in
        // onLoadMore.
        if (mHeaderWidget != null && mHeaderWidget.isFilterEmpty()) return;
        mPullRefreshView.setRefreshing(true);
        mScrollListener.load(mRecycler);
    }

    @Override
    public void showProgress(boolean progress) {
        // Only hiding is handled. The spinner is shown directly by onViewCreated and onRefresh,
        // not through this method.
        if (!progress && mPullRefreshView != null) mPullRefreshView.setRefreshing(false);
    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void showAPIError(String error) {
        Activity activity = getActivity();
        if (activity == null) return;
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(@StringRes int message) {
        Activity activity = getActivity();
        if (activity == null) return;
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(@StringRes int title, @StringRes int message) {
        // Both resources are resolved to text and joined with a space in the String overload
        // below, so the toast shows a single line.
        showAPIError(getString(title), getString(message));
    }

    @Override
    public void showAPIError(String title, String message) {
        showAPIError(Tools.join(" ", title, message));
    }

    @Override
    public void onClick(View v) {
        // handleClick is tried first. Taps it does not consume, such as tabs, filter buttons and
        // fields, fall through to the header.
        if(getActivity() == null) return;
        if (SearchEventsFragment.handleClick(getAPIActivity(), v, mAdapter)) return;
        if(mHeaderWidget != null) mHeaderWidget.onClick(v);
    }

    /**
     * Shared by the results list and EmptyWidget, each passing its own adapter. It returns true
     * only when the tap was handled. Every data item is type-checked, so a row of another kind is
     * left to the caller.
     */
    public static boolean handleClick(final APIActivity apiActivity, View v, SearchEventsAdapter adapter) {
        if(apiActivity == null) return false;
        final Activity activity = apiActivity.getActivity();
        if(activity == null) return false;
        switch (v.getId()) {
            case R.id.item:
                // For plain rows the data is looked up from the row view through the adapter. The
                // interest and attending buttons carry their data in the view tag instead.
                final Object itemData = adapter.getItem(v);
                if (itemData == null)
                    return false;
                if (!(itemData instanceof EventHighlighted))
                    return false;
                DiscoverFragment.lunchHighlighted(activity, (EventHighlighted) itemData);
                return true;
            // The interested and heart buttons both carry the whole EventHighlighted as their tag.
            // The attending button below carries only the event id as an Integer.
            case R.id.interested:
            case R.id.heart:
                Object dataTag = v.getTag();
                if (dataTag == null) return false;
                if (!(dataTag instanceof EventHighlighted))
                    return false;
                EventHighlighted data = (EventHighlighted) dataTag;
                DiscoverFragment.toggleInterested(activity, data, new DoneHandler<EventHighlighted>() {
                    @Override
                    public void onDone(EventHighlighted content) {
                        // The whole list is redrawn, because the position of the changed row is
                        // not known here.
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
                    @Override
                    public void onFailure(Throwable failure) {}
                });
                return true;
            case R.id.attending:
                dataTag = v.getTag();
                if (dataTag == null) return false;
                if(!(dataTag instanceof Integer)) return false;
                int eventId = (int) dataTag;
                DiscoverFragment.toggleAttending(activity, eventId, new DoneHandler<Integer>() {
                    @Override
                    public void onDone(Integer count) {
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
                    @Override
                    public void onFailure(Throwable failure) {}
                });
                return true;
            // Report rows are ItemButton items. The user must be authorised first, then a dialog
            // collects a comment. The report is sent with the term the button was created with,
            // not the current filter.
            case R.id.button:
                final Object buttonItem = adapter.getItem(v);
                if (buttonItem == null)
                    return false;
                if (!(buttonItem instanceof SearchEventsAdapter.ItemButton))
                    return false;
                LoginActivity.authorize(activity, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if(activity == null) return;
                        final ReportProblemDialog dialog = new ReportProblemDialog(activity, null);
                        dialog.setListener(new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                ReportContract report = new ReportContract();
                                report.comment = dialog.getText();
                                report.searched_term = ((SearchEventsAdapter.ItemButton) buttonItem).getTerm();
                                // The report is queued as a background job under the kind
                                // "missing_event" with the current token. The thank-you toast is
                                // shown right away, without waiting for the job.
                                JobManagerProvider.getInstance().provide()
                                    .addJobInBackground(new ReportJob(Session.instance().getToken(), "missing_event", report));
                                if(activity == null) return;
                                Toast.makeText(activity, R.string.thanks_for_passing_on, Toast.LENGTH_LONG).show();
                            }
                        });
                        dialog.show();
                    }
                });
                return true;
        }
        return false;
    }

    public boolean onBackPressed() {
        // Returns false without a header, letting the host activity handle Back itself.
        return mHeaderWidget != null && mHeaderWidget.onBackPressed();
    }

    @Override
    public void onLoadMore(int currentPage) {
        // Runs whenever the scroll listener wants another page, including the first page after a
        // refresh.
        SearchEventVenueContract filter = mHeaderWidget.getFilter();
        if(filter == null) return;
        // In cities mode, when the last edit was to the name, the name is treated as a city query.
        // The request goes to the city autocomplete instead of the events endpoint.
        if (filter.isModeCities() && mHeaderWidget.isLastChangeName()) {
            attemptLoadCities(filter);
            return;
        }
        // The first request passes a null next link. Later requests pass the link stored by
        // API_LOAD_MORE_EVENTS.
        APIClient.getEventsOrVenues(getActivity(), mToken, mNextPageUrl, 0, "event", filter, API_LOAD_MORE_EVENTS);
    }

    /**
     * City suggestions arrive as one batch with no paging. Loading is stopped before the request
     * so the scroll listener does not ask for another page. A filter without a name does nothing.
     */
    private void attemptLoadCities(SearchEventVenueContract filter) {
        if (filter == null)
            return;
        if (!filter.hasName())
            return;
        mScrollListener.stopLoading(true);
        Call<AutocompleteCityResponse> task = mPlacesAdapter.getAutocompleteTask(filter.getName());
        task.enqueue(new retrofit2.Callback<AutocompleteCityResponse>() {
            @Override
            public void onResponse(Call<AutocompleteCityResponse> call, Response<AutocompleteCityResponse> response) {
                showProgress(false);
                if(response == null){
                    showUnknownAPIError();
                    return;
                }
                // A null body makes container.data throw inside the try. The catch then logs the
                // error and shows it as an unknown error.
                AutocompleteCityResponse container = response.body();
                ArrayList<AutocompleteCityEntry> list = new ArrayList<>();
                try {
                    list = AppicGeocoderAutocompleteAdapter.filterCity(container.data);
                } catch (Throwable t) {
                    Timber.e(t);
                    showUnknownAPIError();
                    return;
                }
                // No matching cities switches to the empty state, and the current adapter contents
                // are left as they are.
                if(list == null || list.isEmpty()){
                    toggleEmpty(true);
                    return;
                }
                toggleEmpty(false);
                // Cities are appended after the existing items, with the same start-and-count
                // insert notification that returnRes uses.
                int start = mAdapter.getItemCount();
                mAdapter.addAll(list);
                mAdapter.notifyItemRangeInserted(start, list.size());
            }

            @Override
            public void onFailure(Call<AutocompleteCityResponse> call, Throwable t) {
                showProgress(false);
                showUnknownAPIError();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The header writes its filter under the shared key, so a recreated view restores the
        // filter through onLoadInstanceState.
        if (mHeaderWidget != null) mHeaderWidget.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onFailure(Throwable failure) {
    }

    @Override
    public void onFinishLoading(boolean succeed) {
    }

    /**
     * Called by HeaderWidget when a filter is applied. It closes the panel and records the search,
     * which SearchesManager ignores when the filter has no name. An empty filter shows the
     * suggestions instead of running a search.
     */
    @Override
    public void onDone(SearchEventVenueContract filter) {
        if (mAdapter == null)
            return;
        if (mScrollListener == null)
            return;
        mHeaderWidget.toggleFilter(false);
        SearchesManager.instance().add(filter);
        if (mHeaderWidget.isFilterEmpty()) {
            toggleEmpty(true);
            return;
        }
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // In-flight requests are cancelled first, so a page from the previous search cannot be
        // appended after the list is cleared.
        APIClient.cancelRequests(getContext(), true);
        mEmptyWidget.toggle(false);
        ViewHelper.setVisible(mPullRefreshView, true);
        mPullRefreshView.setRefreshing(true);
        // The page counter and loading state are reset before the list is cleared. initPaging then
        // drops the old next link, so the following load starts at page 0 of the new search.
        mScrollListener.setPage(0);
        mScrollListener.resumeLoading();
        initPaging();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        // The emptied recycler is handed back to the scroll listener, the same call returnRes
        // makes after each page.
        mScrollListener.setLoaded(mRecycler);
    }

    @Override
    public String getStatEventName() {
        return "Search Events";
    }

    @Override
    public boolean isSendingStatsOnChangingTab() {
        return false;
    }

    @Override
    public void setProgressText(int message) {
        // not supported
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mHeaderWidget != null) mHeaderWidget.onResume();
        if (mEmptyWidget != null) mEmptyWidget.onResume();
        if (mAdapter != null) {
            // Music-style labels are refreshed without forcing a reload on resume. The session and
            // settings events below pass true to force one.
            mAdapter.updateCurrentUserMusicStyles(false);
            mAdapter.notifyDataSetChanged();
        }
        // The fragment is registered for bus events only between onResume and onPause. onPause
        // undoes this, so both calls must stay paired.
        DiscoverActivityRepository.instance().getBus().register(this);
    }

    @Override
    public void onPause() {
        if (mEmptyWidget != null) mEmptyWidget.onPause();
        DiscoverActivityRepository.instance().getBus().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onSessionChanged(LoginResponse session) {
        if (mAdapter != null) mAdapter.updateCurrentUserMusicStyles(true);
    }

    @Subscribe
    public void onMusicStylesChanged(SettingsContract settings) {
        if (mAdapter != null) mAdapter.updateCurrentUserMusicStyles(true);
    }

    /**
     * Shows or hides the suggestions view, and refreshes its content when shown. The value passed
     * to the header is true while results are shown, and otherwise true only if the filter counts
     * at least one active criterion.
     */
    private void toggleEmpty(boolean value) {
        mEmptyWidget.toggle(value);

        boolean filterVisible = false;
        if (value == false)
            filterVisible = true;
        else {
            mEmptyWidget.onRefresh();
            if (mHeaderWidget != null) {
                SearchEventVenueContract filter = mHeaderWidget.getFilter();
                filterVisible = filter != null && filter.getCount() > 0;
            }
        }
        if (mHeaderWidget != null) mHeaderWidget.toggleFilterToolbar(filterVisible);
    }

    /**
     * Public entry for the host activity. It is ignored before the header exists.
     */
    public void setFilter(SearchEventVenueContract filter, boolean triggerSearchAction) {
        if (mHeaderWidget != null) mHeaderWidget.setFilter(filter, triggerSearchAction);
    }

    /**
     * A music-style picker built from the stored preference list. Every change is reported to the
     * handler as a collection of selected keys, and an empty collection stands for all styles.
     */
    private static class MusicStylesWidget implements View.OnClickListener {
        private final RecyclerView mRecycler;
        private final LinearLayoutManager mLayoutManager;
        private final PreferencesResponse mPreferences;
        private final DoneHandler<Collection<String>> mHandler;
        private final MusicStylesPickerRecyclerAdapter mAdapter;

        public MusicStylesWidget(Activity activity, View root, DoneHandler<Collection<String>> handler) {
            super();
            mHandler = handler;
            mLayoutManager = new LinearLayoutManager(activity);
            mPreferences = AssetsManager.getPreferencesSafe(activity);

            // The header row goes first and every preference follows, so the adapter shows the
            // all, custom and favourite buttons above the style rows.
            ArrayList<Object> items = new ArrayList<>();
            items.add(new MusicStylesPickerRecyclerAdapter.Header());
            items.addAll(mPreferences);
            mAdapter = new MusicStylesPickerRecyclerAdapter(
                activity,
                mPreferences,
                this,
                R.layout.list_view_header_search_music_styles,
                R.layout.list_view_row_search_music_styles_group,
                R.layout.list_view_row_dialog_music_style,
                new MusicStylesPickerRecyclerAdapter.SetCheckedFunc<TextView>() {
                    // Styles the three header buttons: all is rounded on the left, custom on the
                    // right, and favourite has no side rounding. The checked state is also stored
                    // in the view tag.
                    @Override
                    public void apply(TextView view, boolean isChecked) {
                        switch (view.getId()) {
                            case R.id.filter_all:
                                ViewHelper.setBackgroundResource(view, isChecked ? R.drawable.btn_bg_appic_8dp_left : R.drawable.btn_bg_appic_white_8dp_left);
                                break;
                            case R.id.filter_custom:
                                ViewHelper.setBackgroundResource(view, isChecked ? R.drawable.btn_bg_appic_8dp_right : R.drawable.btn_bg_appic_white_8dp_right);
                                break;
                            case R.id.filter_favourite:
                                ViewHelper.setBackgroundResource(view, isChecked ? R.drawable.btn_bg_appic : R.drawable.btn_bg_appic_white);
                                break;
                        }
                        view.setTag(isChecked);
                        ViewHelper.setTextColor(view, isChecked ? R.color.text_light : R.color.appic);
                    }
                },
                new MusicStylesPickerRecyclerAdapter.SetCheckedFunc<TextView>() {
                    // Styles the individual style rows as small chips. Checked rows get light
                    // text, unchecked rows the normal text colour.
                    @Override
                    public void apply(TextView view, boolean isChecked) {
                        if (view == null) return;
                        ViewHelper.setBackgroundResource(view, isChecked ? R.drawable.btn_bg_appic_tiny : R.drawable.btn_bg_appic_bg_tiny);
                        ViewHelper.setTextColor(view, isChecked ? R.color.text_light : R.color.text);
                    }
                },
                -1
            );
            mAdapter.addAll(items);
            mAdapter.notifyDataSetChanged();

            mRecycler = root.findViewById(R.id.recycler_music_styles);
            mRecycler.setHasFixedSize(true);
            mRecycler.setLayoutManager(mLayoutManager);
            mRecycler.setAdapter(mAdapter);
            mRecycler.setNestedScrollingEnabled(false);
            ViewHelper.disableItemChangeAnimations(mRecycler, false);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.filter_all:
                case R.id.filter_custom:
                case R.id.filter_favourite:
                    // A header button reports the current selection at once. Which styles it
                    // selects is handled by the adapter when the button is checked.
                    if (mHandler != null) mHandler.onDone(getSelected());
                    break;
                // A single row flips its own selection, redraws only that position, and refreshes
                // the header filters. The new selection is then reported.
                case R.id.subitem:
                    int position = mAdapter.getPosition(v);
                    String item = mAdapter.getKey(v);
                    // Rows without a key are ignored, so nothing is toggled or reported.
                    if (TextUtils.isEmpty(item)) return;
                    boolean isSelected = !mAdapter.isSelected(item);
                    mAdapter.setSelected(item, isSelected);
                    mAdapter.notifyItemChanged(position);
                    mAdapter.refreshFilters();
                    if (mHandler != null) mHandler.onDone(getSelected());
                    break;
            }
        }

        public Collection<String> getSelected() {
            // With every style selected an empty list is returned. The header's handler then
            // stores null, which means no music-style filter.
            if (mAdapter.isAllSelected()) return new ArrayList<>();
            return mAdapter.getSelected();
        }

        public void setSelected(ArrayList<String> list) {
            // The inverse of getSelected: a null or empty list means no restriction, so every
            // style is selected.
            if (list == null || list.isEmpty()) {
                mAdapter.selectAll();
                return;
            }
            mAdapter.setSelected(list);
        }

        /**
         * Maps the selected header button to its label. An unknown id maps to R.string.empty, and
         * no selection returns null.
         */
        public String getHeaderSelection() {
            View selection = mAdapter.getHeaderSelection();
            if (selection == null) return null;
            int titleResourceId;
            switch (selection.getId()) {
                case R.id.filter_all:
                    titleResourceId = R.string.all;
                    break;
                case R.id.filter_custom:
                    titleResourceId = R.string.custom;
                    break;
                case R.id.filter_favourite:
                    titleResourceId = R.string.favourite;
                    break;
                default:
                    titleResourceId = R.string.empty;
            }
            return selection.getContext().getString(titleResourceId);
        }
    }

    /**
     * Holds the live filter and keeps the search bar, tabs and filter panel in step with it. Each
     * edit changes mFilter and then calls setFilterData to redraw the views. While the panel is
     * open, a result count is requested after a 400 ms debounce. Outside the panel, edits are sent
     * straight to the listener.
     */
    private static class HeaderWidget
        implements View.OnClickListener,
        DoneHandler<com.bravelin.api.data.Location>,
        DatePickerDialog.OnDateSetListener {

        /**
         * Handles the count-only request behind the apply button. Failures and error responses
         * leave the previous count on screen. A new count is stored and drawn on the UI thread.
         */
        APIClientResponseHandler API_LOAD_COUNT = new APIClientResponseHandler(
            new TextCachedHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {}

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    BaseResponseCount response = null;
                    try {
                        response = BaseResponseCount.fromJson(responseString, BaseResponseCount.class);
                    } catch (JsonSyntaxException e) {
                        setThrowable(e);
                        return;
                    }
                    if (response.hasErrors()) return;
                    mCount = response.count;
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(updateCountRunnable);
                    }
                }
            });
        private final Handler mScheduleCountUpdateHandler;
        /**
         * Before any count arrives the button shows the plain label. A negative count is drawn as
         * 0, and the plural form is chosen from the count. For example, 3 selects the plural form
         * for three.
         */
        private Runnable updateCountRunnable = new Runnable() {
            @Override
            public void run() {
                if (mApplyButton == null) return;
                if (mCount == null) {
                    ViewHelper.setOrHide(mApplyButton, R.string.show_events);
                    return;
                }
                int count = mCount;
                if (count < 0) count = 0;
                ViewHelper.setOrHide(
                    mApplyButton,
                    mActivity.getResources().getQuantityString(R.plurals.show_events_format, count, count)
                );
            }
        };
        private final View mRoot;
        private final View mResults;
        private final View mEmpty;
        private final ImageView mProfilePhoto;
        private final View mFilterToolbarContainer;
        private final View mFilterContainer;
        private View mFilterButton;
        private final TextView mFilterButtonText;
        private final ImageView mFilterButtonIcon;
        private TextView mFilterBadge;
        private final View mFilterActionsContainer;
        private final EditText mNameText;
        private final TextView mTabEvents, mTabCities;
        private final View mNameClear;
        private final View mNameContainer;
        private final AutoCompleteTextView mNearText;
        private final View mNearClear;
        private final View mRangeContainer;
        private final TextView mRangeText;
        private final TextThumbSeekBar mRangeSeekBar;
        private final View mMusicStylesButton;
        private final View mMusicStylesContainer;
        private final MusicStylesWidget mMusicStylesWidget;
        private final View mMusicStylesBack;
        private final TextView mMusicStylesBadge;
        private final View mDateButton;
        private final TextView mDateBadge;
        private final View mPlaceButton;
        private final View mPlaceContainer;
        private final View mPlaceBack;
        private final TextView mPlaceBadge;
        private final View mLiveStreamsButton;
        private final TextView mLiveStreamsBadge;
        private final View mLiveStreamsContainer;
        private final View mLiveStreamsBack;
        private final TextView mLiveStreamsInclude;
        private final TextView mLiveStreamsExclude;
        private final TextView mLiveStreamsOnly;
        private final TextView mDurationOneDayButton;
        private final TextView mDurationMultipleDaysButton;
        private final TextView mApplyButton;
        private final TextView mCancelButton;
        private final SearchEventsActivity mActivity;
        private final View mFilterButtonsContainer;
        private final DelayedTextWatcher mNameTextWatcher;
        private final View mFocusThief;
        private final String mToken;
        private final DoneHandler<SearchEventVenueContract> mListener;
        private final AppicGeocoderAutocompleteCity mCityAutocomplete;
        /**
         * The latest count from the server. It is null until the first count response.
         */
        private Integer mCount;
        /**
         * After construction this is never null, because the constructor and setFilter both
         * replace null with a default filter.
         */
        private SearchEventVenueContract mFilter;
        /**
         * Set when a city row is tapped, so the next coordinate callback in onDone also runs the
         * search.
         */
        private boolean mIsAfterCityTap;

        public HeaderWidget(
            View root,
            SearchEventsActivity activity,
            Bundle savedInstanceState,
            SearchEventVenueContract filter,
            String token,
            DoneHandler<SearchEventVenueContract> listener) {
            super();
            mActivity = activity;
            // A null filter is replaced first, and saved state then overrides it. toggleTab,
            // called a few lines below, writes the mode into mFilter, so mFilter must already
            // exist.
            mFilter = filter != null ? filter : buildFilter(null);
            onLoadInstanceState(savedInstanceState);
            // Count requests are posted on the main looper, so the debounce in
            // scheduleUpdateItemsCount can cancel a pending request.
            mScheduleCountUpdateHandler = new Handler(Looper.getMainLooper());
            mToken = token;
            mListener = listener;
            mFocusThief = root.findViewById(R.id.focus_thief);
            mRoot = root;
            mEmpty = root.findViewById(R.id.empty);
            mTabEvents = root.findViewById(R.id.tab_events);
            mTabCities = root.findViewById(R.id.tab_city);
            toggleTab(mTabEvents);
            mResults = root.findViewById(R.id.pull);
            mProfilePhoto = root.findViewById(R.id.menu_profile_photo);
            updateProfile();
            mNameContainer = root.findViewById(R.id.name_search_container);
            mNameClear = root.findViewById(R.id.name_clear);
            mNameText = root.findViewById(R.id.name);
            mNameText.addTextChangedListener(new ClearTextWatcher(mNameClear));
            // Runs after a pause in typing, with a delay argument of 500. It ignores text that is
            // unchanged or empty on both sides. It also marks the name as the last change, so
            // onLoadMore in cities mode searches cities.
            mNameTextWatcher = new DelayedTextWatcher(activity, 500) {
                @Override
                public void afterTextChangedDelayed() {
                    if (mFilter == null) return;
                    String name = mNameText.getText().toString();
                    String previousName = mFilter.getName();
                    if (TextUtils.isEmpty(previousName) && TextUtils.isEmpty(name)) return;
                    if (TextUtils.equals(previousName, name)) return;
                    mFilter.setName(name);
                    mFilter.setLastChangeName(true);
                    // With the panel open, only the count is refreshed. Otherwise the search runs
                    // at once through the listener.
                    if (isFilterVisible()) {
                        scheduleUpdateItemsCount();
                    } else {
                        if (mListener != null) mListener.onDone(mFilter);
                    }
                }
            };
            mNameText.addTextChangedListener(mNameTextWatcher);
            mNameText.setOnEditorActionListener(
                (v, actionId, event) -> {
                    // Enter commits the typed name right away, without waiting for the typing
                    // delay.
                    if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        if (mFilter == null) return false;
                        mFilter.setName(mNameText.getText().toString());
                        setFilterData();
                        clearFocus();
                        // setFilterData resets the last-change flag, so it has to be set again
                        // afterwards for onLoadMore to see it.
                        mFilter.setLastChangeName(true);
                        if (!isFilterVisible()) {
                            if (mListener != null) mListener.onDone(mFilter);
                        } else {
                            scheduleUpdateItemsCount();
                        }
                        return true;
                    }
                    return false;
                }
            );
            mFilterToolbarContainer = root.findViewById(R.id.filter_toolbar_container);
            mFilterContainer = root.findViewById(R.id.filter_container);
            mFilterButton = root.findViewById(R.id.action_filter);
            mFilterButtonText = root.findViewById(R.id.filter_button_text);
            mFilterButtonIcon = root.findViewById(R.id.filter_button_icon);
            mFilterBadge = root.findViewById(R.id.filter_badge);
            mFilterActionsContainer = root.findViewById(R.id.filter_actions_container);
            mFilterButtonsContainer = root.findViewById(R.id.filter_buttons_container);
            mNearClear = root.findViewById(R.id.near_clear);
            mNearText = root.findViewById(R.id.near);
            mNearText.addTextChangedListener(new ClearTextWatcher(mNearClear));
            mNearText.setOnEditorActionListener(
                (v, actionId, event) -> {
                    if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        if (mFilter == null) return false;
                        // Old coordinates are cleared before the typed city is geocoded. A city
                        // that cannot be found is then left without coordinates and a toast is
                        // shown.
                        mFilter.setLat(null);
                        mFilter.setLon(null);
                        mFilter.setCity(mNearText.getText().toString());
                        LocationHelper.fillLatLonFromCity(v.getContext(), mFilter);
                        if (!mFilter.hasLocation()) {
                            Toast.makeText(v.getContext(), R.string.error_city_not_found, Toast.LENGTH_SHORT).show();
                        } else {
                            setFilterData();
                            clearFocus();
                        }
                        return true;
                    }
                    return false;
                }
            );
            mCityAutocomplete = new AppicGeocoderAutocompleteCity(root.getContext());
            // The autocomplete reports the chosen city's coordinates through onDone(Location) on
            // this widget.
            mCityAutocomplete.setLatLngHandler(this);
            mCityAutocomplete.connect(mNearText);
            mRangeContainer = root.findViewById(R.id.range_search_container);
            mRangeText = root.findViewById(R.id.around_text);
            mRangeSeekBar = root.findViewById(R.id.range);
            mRangeSeekBar.setMax(DISTANCES.length - 1);
            mRangeSeekBar.setProgress(getRangeProgress(mFilter));
            mRangeSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (mFilter == null) return;
                        updateRange(progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (mFilter == null) return;
                        updateRange(seekBar.getProgress());
                        fixFilterLocationDistance(mFilter);
                        updateFilterBadge();
                        scheduleUpdateItemsCount();
                    }
                }
            );
            mRangeSeekBar.setTextFormatter(
                new TextThumbSeekBar.ProgressTextFormatter() {
                    @Override
                    public String format(int progress) {
                        // Each seek-bar position is labelled with the distance it maps to in
                        // DISTANCES.
                        return SearchEventVenueContract.getDistanceDisplay(DISTANCES[progress]);
                    }
                }
            );
            mRangeSeekBar.getTextPaint().setColor(ContextCompat.getColor(activity, R.color.gray_22));
            mRangeSeekBar
                .getTextPaint()
                .setTypeface(Raleway.getInstance().getRegular(activity.getAssets()));
            mRangeSeekBar.setTextOffsetY(Tools.dpToPx(14));
            ViewHelper.setProgressColor(mRangeSeekBar, R.color.appic);
            // The seek bar's position is written back into the filter. A distance not found in
            // DISTANCES gives position 0, so the filter then holds -1.
            updateRange(mRangeSeekBar.getProgress());
            mMusicStylesButton = root.findViewById(R.id.filter_music_styles);
            mMusicStylesContainer = root.findViewById(R.id.music_styles_container);
            mMusicStylesWidget = new MusicStylesWidget(activity, root, new DoneHandler<Collection<String>>() {
                @Override
                public void onFailure(Throwable failure) {}

                @Override
                public void onDone(Collection<String> content) {
                    // The chosen styles are stored as one comma-joined string. An empty result is
                    // stored as null.
                    String value = content == null ? null : Tools.join(",", content);
                    mFilter.setMusicStyles(TextUtils.isEmpty(value) ? null : value);
                    setFilterData();
                }
            });
            mMusicStylesWidget.setSelected(mFilter.getMusicStylesArray());
            mMusicStylesBack = root.findViewById(R.id.music_styles_back);
            mMusicStylesBadge = root.findViewById(R.id.filter_music_styles_badge);
            mDateButton = root.findViewById(R.id.filter_date);
            mDateBadge = root.findViewById(R.id.filter_date_badge);
            mPlaceButton = root.findViewById(R.id.filter_button_place);
            mPlaceContainer = root.findViewById(R.id.place_container);
            mPlaceBack = root.findViewById(R.id.place_back);
            mPlaceBadge = root.findViewById(R.id.filter_place_badge);
            mLiveStreamsButton = root.findViewById(R.id.filter_button_live_streams);
            mLiveStreamsBadge = root.findViewById(R.id.filter_live_stream_badge);
            mLiveStreamsContainer = root.findViewById(R.id.filter_live_streams_container);
            mLiveStreamsBack = root.findViewById(R.id.live_streams_back);
            mLiveStreamsInclude = root.findViewById(R.id.filter_live_streams_include);
            mLiveStreamsExclude = root.findViewById(R.id.filter_live_streams_exclude);
            mLiveStreamsOnly = root.findViewById(R.id.filter_live_streams_only);
            mDurationOneDayButton = root.findViewById(R.id.filter_duration_one_day);
            mDurationMultipleDaysButton = root.findViewById(R.id.filter_duration_multiple_days);
            mApplyButton = root.findViewById(R.id.action_apply);
            mCancelButton = root.findViewById(R.id.action_cancel);
            // One listener serves every button in the header and panel. onClick dispatches them by
            // view id.
            ViewHelper.setClickListener(
                this,
                mTabEvents,
                mTabCities,
                mProfilePhoto,
                mNameClear,
                mFilterButton,
                mNearClear,
                mMusicStylesButton,
                mMusicStylesBack,
                mDateButton,
                mPlaceButton,
                mPlaceBack,
                mLiveStreamsButton,
                mLiveStreamsBack,
                mLiveStreamsInclude,
                mLiveStreamsExclude,
                mLiveStreamsOnly,
                mDurationOneDayButton,
                mDurationMultipleDaysButton,
                mApplyButton,
                mCancelButton
            );
            FontHelper.setTypeface(root);
            FontHelper.setTypefaceMedium(mFilterButtonText);
            FontHelper.setTypefaceMedium(mApplyButton);
            FontHelper.setTypefaceMedium(mCancelButton);
            FontHelper.setTypefaceMedium(mDurationOneDayButton);
            FontHelper.setTypefaceMedium(mDurationMultipleDaysButton);
            FontHelper.setTypefaceMedium(mLiveStreamsInclude);
            FontHelper.setTypefaceMedium(mLiveStreamsExclude);
            FontHelper.setTypefaceMedium(mLiveStreamsOnly);
            // FontHelper has already styled the whole tree, so the badges are switched back to the
            // default typeface here.
            mFilterBadge.setTypeface(Typeface.DEFAULT);
            mMusicStylesBadge.setTypeface(Typeface.DEFAULT);
            mDateBadge.setTypeface(Typeface.DEFAULT);
            mPlaceBadge.setTypeface(Typeface.DEFAULT);
            mLiveStreamsBadge.setTypeface(Typeface.DEFAULT);
            // replaceName is true, so the name watcher is detached while the field is filled. The
            // initial fill therefore does not start a search.
            setFilterData(true, false);
            updateFilterBadge();
            scheduleUpdateItemsCount();
            clearFocus();
        }

        public String getToken() {
            return mToken;
        }

        public boolean isLastChangeName() {
            if(mFilter == null) return false;
            return mFilter.getLastChangeName();
        }

        /**
         * Selects one tab and deselects the other. The new mode is then read back from the tag
         * that toggleTab just wrote.
         */
        private void toggleTab(TextView tab) {
            if(tab == null) return;
            toggleTab(mTabEvents, mTabEvents.getId() == tab.getId());
            toggleTab(mTabCities, mTabCities.getId() == tab.getId());
            mFilter.setMode(isTabCities() ? "cities" : "events");
        }

        private void toggleTab(TextView tab, boolean isSelected) {
            if(tab == null) return;
            ViewHelper.setBackgroundResource(tab, isSelected ? R.drawable.bg_rounded_appic_small : R.drawable.bg_rounded_gray_small);
            ViewHelper.setTextColor(tab, isSelected ? R.color.text_light : R.color.gray_22);
            // The Boolean tag records selection, and isTab reads it back.
            tab.setTag(isSelected);
        }

        private void toggleTab(String mode) {
            toggleTab(SearchEventVenueContract.isModeCities(mode) ? mTabCities : mTabEvents);
        }

        /**
         * A missing or non-Boolean tag counts as not selected.
         */
        private boolean isTab(TextView tab) {
            if(tab == null) return false;
            Object selected = tab.getTag();
            if(selected == null) return false;
            if(!(selected instanceof Boolean)) return false;
            return (boolean) selected;
        }

        public boolean isTabEvents() {
            return isTab(mTabEvents);
        }

        public boolean isTabCities() {
            return isTab(mTabCities);
        }

        public boolean isDurationSelected(TextView button) {
            // Selection is read from the text colour that toggleButtonSelected sets. The two
            // methods must use the same colour for this to work.
            return button != null && button.getCurrentTextColor() == ContextCompat.getColor(button.getContext(), R.color.text_light);
        }

        public void toggleButtonSelected(TextView button, boolean selected) {
            if (button == null) return;
            ViewHelper.setTextColor(button, selected ? R.color.text_light : R.color.gray_22);
            ViewHelper.setBackgroundResource(button, selected ? R.drawable.bg_rounded_appic_small : R.drawable.bg_rounded_gray_small);
        }

        private void updateNearText(String city, boolean replaceText) {
            // The autocomplete is disconnected while the text is set from code, so the change does
            // not trigger a suggestion request.
            if (replaceText) mCityAutocomplete.disconnect(mNearText, false);
            ViewHelper.set(mNearText, city, "");
            if (replaceText) mCityAutocomplete.connect(mNearText);
        }

        private void updateNameText(String query, boolean replaceText) {
            // With replaceText false the watcher stays attached. That does no harm, because the
            // watcher returns when the text already equals the filter's name.
            if (replaceText) mNameText.removeTextChangedListener(mNameTextWatcher);
            ViewHelper.set(mNameText, query, "");
            if (replaceText) mNameText.addTextChangedListener(mNameTextWatcher);
        }

        public void updateProfile() {
            BaseActivity.updateProfilePhoto(mProfilePhoto, null);
        }

        public void toggleFilterToolbar(boolean visible) {
            // The toolbar is shown only while the filter panel is hidden.
            ViewHelper.setVisible(mFilterToolbarContainer, !isFilterVisible());
        }

        /**
         * Opening the panel hides the results and the empty view, and shows the buttons page. The
         * panel's visibility is set before scheduleUpdateItemsCount, which does nothing while the
         * panel is hidden.
         */
        public void toggleFilter(boolean visible) {
            ViewHelper.setVisible(mFilterContainer, visible);
            ViewHelper.setVisible(mFilterActionsContainer, visible);
            ViewHelper.setVisible(mResults, !visible);
            if (visible) ViewHelper.setVisible(mEmpty, false);
            toggleButtonsContainer(mFilterButtonsContainer);
            toggleFilterToolbar(visible);
            updateFilterBadge();
            scheduleUpdateItemsCount();
            // The host activity's bottom toolbar is hidden while the panel is open.
            if (mActivity != null) mActivity.toggleBottomToolbar(!visible);
        }

        private void clearFilterLocation() {
            mFilter.setCity(null);
            mFilter.setCountry_name(null);
            mFilter.setCountry(null);
            mFilter.setLon(null);
            mFilter.setLat(null);
        }

        public View getRoot() {
            return mRoot;
        }

        private void updateRange(int progress) {
            // progress must be a valid index into DISTANCES.
            mFilter.setDistance(DISTANCES[progress]);
        }

        /**
         * Finds the seek-bar position for the filter's distance by exact match. A distance that is
         * not positive maps to -1 at position 0, and a value missing from the table also gives 0.
         * For example, 25 gives 9 and 10 gives 7.
         */
        private static int getRangeProgress(SearchEventVenueContract filter) {
            double distance = filter.getDistance();
            if (distance <= 0) distance = -1;
            for (int i = 0; i < DISTANCES.length; i++) {
                if (DISTANCES[i] == distance) {
                    return i;
                }
            }
            return 0;
        }

        /**
         * Replaces the whole filter and redraws the views from it. The listener is told only when
         * triggerSearchAction is true.
         */
        public void setFilter(SearchEventVenueContract filter, boolean triggerSearchAction) {
            mFilter = filter;
            if (filter == null) mFilter = buildFilter(null);
            setFilterData();
            clearFocus();
            if (triggerSearchAction && mListener != null) mListener.onDone(mFilter);
        }

        private void setFilterData() {
            setFilterData(false, false);
        }

        /**
         * The one place that pushes mFilter into every view. The location defaults are applied
         * first, so the seek bar shows their distance. For example, a filter with coordinates but
         * no distance gets 10, and the bar moves to position 7.
         */
        private void setFilterData(
            boolean replaceName,
            boolean resetNameOnChange
        ) {
            if (mFilter == null) return;
            // Every shown caller passes false here, which clears the last-change flag. Callers
            // that need the flag set it again afterwards.
            mFilter.setLastChangeName(resetNameOnChange);
            fixFilterLocationDistance(mFilter);
            updateNameText(mFilter.getName(), replaceName);
            mNameText.setHint(mFilter.isModeCities() ? R.string.search_by_city : R.string.search_events_hint);
            toggleTab(mFilter.getMode());
            updateNearText(mFilter.getCity(), true);
            mRangeSeekBar.setProgress(getRangeProgress(mFilter));
            // Reading the bar back keeps the filter's distance equal to a value from the table.
            updateRange(mRangeSeekBar.getProgress());
            toggleButtonSelected(mLiveStreamsInclude, mFilter.isLiveStreamsInclude());
            toggleButtonSelected(mLiveStreamsExclude, mFilter.isLiveStreamsExclude());
            toggleButtonSelected(mLiveStreamsOnly, mFilter.isLiveStreamsOnly());
            toggleButtonSelected(mDurationOneDayButton, mFilter.isDurationOneDay());
            toggleButtonSelected(mDurationMultipleDaysButton, mFilter.isDurationMultipleDays());
            updateFilterBadge();
            scheduleUpdateItemsCount();
        }

        private void updateFilterTabsBadges() {
            if (mFilter == null) return;
            ViewHelper.setVisible(mDateBadge, mFilter.hasDate());
            ViewHelper.setVisible(mMusicStylesBadge, mFilter.hasMusicStyles());
            // The place badge appears for either a city or a distance.
            ViewHelper.setVisible(mPlaceBadge, mFilter.hasCity() || mFilter.hasDistance());
            ViewHelper.setVisible(mLiveStreamsBadge, !mFilter.isLiveStreamsEmpty());
        }

        /**
         * Debounces count requests. Each call removes the pending request and posts a new one 400
         * ms later, so three edits within 400 ms send a single request. Nothing is scheduled while
         * the panel is hidden.
         */
        private void scheduleUpdateItemsCount() {
            if (mScheduleCountUpdateHandler == null) return;
            if (!isFilterVisible()) return;
            int timeoutMs = 400;
            mScheduleCountUpdateHandler.removeCallbacks(callCountRunnable);
            mScheduleCountUpdateHandler.postDelayed(callCountRunnable, timeoutMs);
        }

        private Runnable callCountRunnable = new Runnable() {
            @Override
            public void run() {
                if (mActivity == null) return;
                if (mFilter == null) return;
                // A session is started on the filter before the first count request, if it has
                // none.
                if (!mFilter.hasSession()) mFilter.startSession();
                // The count always asks for the first page, with a null next link, and its
                // response goes to API_LOAD_COUNT, not to the results list.
                APIClient.getEventsOrVenues(mActivity, mToken, null, 0, "event", mFilter, API_LOAD_COUNT);
            }
        };

        /**
         * A distance without a city borrows the signed-in user's city and coordinates. Coordinates
         * without a distance get 10.0, which is position 7 on the seek bar. EmptyWidget also calls
         * this for its nearby request.
         */
        private void fixFilterLocationDistance(SearchEventVenueContract filter) {
            if (filter == null) return;
            if (filter.hasDistance() && !filter.hasCity() && mActivity != null) {
                LoginResponse user = Session.instance().get();
                if (user != null) {
                    filter.setCity(user.getCity());
                    filter.setLon(user.getLon());
                    filter.setLat(user.getLat());
                }
            }
            if (filter.hasLocation() && !filter.hasDistance()) filter.setDistance(10.0);
        }

        /**
         * The focus thief takes focus, so neither text field keeps it, and the keyboard is hidden.
         */
        private void clearFocus() {
            mNameText.clearFocus();
            mNearText.clearFocus();
            mFocusThief.requestFocus();
            BaseActivity.hideKeyboard(getActivity());
        }

        private void onLoadInstanceState(Bundle savedInstanceState) {
            // Saved state is used only when it holds the filter key, so a fresh start keeps the
            // argument filter.
            if (savedInstanceState != null && savedInstanceState.containsKey("com.bravelin.extra.EVENT")) mFilter = buildFilter(savedInstanceState);
        }

        public void onSaveInstanceState(Bundle outcoming) {
            outcoming.putSerializable("com.bravelin.extra.EVENT", mFilter);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.menu_profile_photo:
                    BaseActivity.onOptionsItemSelected(mActivity, R.id.action_profile_edit);
                    break;
                // Switching to events keeps only the session, mode and name. Every other criterion
                // is reset, and the search runs at once.
                case R.id.tab_events:
                    clearFocus();
                    toggleTab(mTabEvents);
                    {
                        SearchEventVenueContract filter = getDefaultFilter();
                        filter.setSession(mFilter.getSession());
                        filter.setMode(mFilter.getMode());
                        filter.setName(mFilter.getName());
                        setFilter(filter, true);
                    }
                    break;
                // Switching to cities also keeps only the session, mode and name. setFilterData
                // cleared the last-change flag, so it is set again before the listener runs.
                // onLoadMore then queries cities.
                case R.id.tab_city:
                    clearFocus();
                    toggleTab(mTabCities);
                    {
                        SearchEventVenueContract filter = getDefaultFilter();
                        filter.setSession(mFilter.getSession());
                        filter.setMode(mFilter.getMode());
                        filter.setName(mFilter.getName());
                        setFilter(filter, false);
                        mFilter.setLastChangeName(true);
                        if (mListener != null) mListener.onDone(mFilter);
                    }
                    break;
                // filter
                case R.id.name_clear:
                    // Clearing the name resets the whole filter, keeping only the mode, and runs
                    // the search.
                    mFilter.setName(null);
                    setFilterData();
                    clearFocus();
                    {
                        SearchEventVenueContract filter = getDefaultFilter();
                        filter.setMode(mFilter.getMode());
                        setFilter(filter, true);
                    }
                    break;
                case R.id.filter_name:
                    clearFocus();
                    togglePlacesContainer(mNameContainer);
                    break;
                case R.id.filter_city:
                    clearFocus();
                    break;
                // City rows carry an AutocompleteCityEntry as their tag. The name and near fields
                // both get the city, and the flag makes the coordinate callback run the search.
                case R.id.autocomplete_city:
                    Object item = v.getTag();
                    if(item == null) break;
                    if(!(item instanceof AutocompleteCityEntry)) break;
                    AutocompleteCityEntry contract = (AutocompleteCityEntry) item;
                    String content = contract.city;
                    updateNameText(content, true);
                    mFilter.setName(content);
                    updateNearText(content, true);
                    mIsAfterCityTap = true;
                    mCityAutocomplete.onItemClick(contract);
                    break;
                case R.id.near_clear:
                    // Clears the city, country, coordinates and distance together. With no
                    // distance left, the location defaults do not refill any of them.
                    clearFilterLocation();
                    mFilter.setDistance(null);
                    setFilterData();
                    clearFocus();
                    break;
                case R.id.filter_distance:
                    clearFocus();
                    togglePlacesContainer(mRangeContainer);
                    break;
                case R.id.filter_music_styles:
                    clearFocus();
                    toggleButtonsContainer(mMusicStylesContainer);
                    break;
                case R.id.music_styles_back:
                    toggleButtonsContainer(mFilterButtonsContainer);
                    break;
                case R.id.filter_date:
                    clearFocus();
                    // The picker opens on the filter's date, or on today when there is none, with
                    // Monday as the first day of the week.
                    Calendar calendar = mFilter.getDateCalendar();
                    if(calendar == null) calendar = Calendar.getInstance();
                    DatePickerDialog date = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    date.setAccentColor(ContextCompat.getColor(mActivity, R.color.appic));
                    date.setFirstDayOfWeek(Calendar.MONDAY);
                    date.show(getActivity().getSupportFragmentManager(), "date");
                    // Only an existing date turns the cancel button into a clear action that
                    // removes the date.
                    if (mFilter.hasDate()) {
                        date.setCancelText(R.string.clear);
                        date.setOnCancelListener(
                            dialog -> {
                                if(mFilter == null) return;
                                mFilter.setDate(null);
                                setFilterData();
                            }
                        );
                    }
                    break;
                case R.id.filter_button_place:
                    clearFocus();
                    toggleButtonsContainer(mPlaceContainer);
                    break;
                case R.id.place_back:
                    clearFocus();
                    toggleButtonsContainer(mFilterButtonsContainer);
                    break;
                case R.id.filter_button_live_streams:
                    clearFocus();
                    toggleButtonsContainer(mLiveStreamsContainer);
                    break;
                case R.id.live_streams_back:
                    clearFocus();
                    toggleButtonsContainer(mFilterButtonsContainer);
                    break;
                // Live streams have three states: null includes them, false excludes them and true
                // shows only them.
                case R.id.filter_live_streams_include:
                    clearFocus();
                    mFilter.setLiveStreams(null);
                    setFilterData();
                    break;
                case R.id.filter_live_streams_exclude:
                    clearFocus();
                    mFilter.setLiveStreams(false);
                    setFilterData();
                    break;
                case R.id.filter_live_streams_only:
                    clearFocus();
                    mFilter.setLiveStreams(true);
                    setFilterData();
                    break;
                case R.id.filter_duration_one_day:
                    clearFocus();
                    // Tapping the selected duration clears it, and tapping the other one selects
                    // it. Selection is read from the button's text colour.
                    mFilter.setDuration(isDurationSelected(mDurationOneDayButton) ? null : "one_day");
                    setFilterData();
                    break;
                case R.id.filter_duration_multiple_days:
                    clearFocus();
                    mFilter.setDuration(isDurationSelected(mDurationMultipleDaysButton) ? null : "multiple_days");
                    setFilterData();
                    break;
                case R.id.action_apply:
                    clearFocus();
                    setFilterData();
                    if (mListener != null) mListener.onDone(mFilter);
                    break;
                // Cancel closes the panel, resets to a default filter and runs the search.
                case R.id.action_cancel:
                    toggleFilter(false);
                    setFilter(getDefaultFilter(), true);
                    break;
                case R.id.action_filter:
                    clearFocus();
                    toggleFilter(true);
                    break;
            }
        }

        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            if(mFilter == null) return;
            // The existing date is changed in place, or today is used, so fields other than year,
            // month and day are kept. monthOfYear is zero-based, the same as Calendar.MONTH.
            Calendar calendar = mFilter.getDateCalendar();
            if (calendar == null) calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            mFilter.setDate(calendar);
            setFilterData();
        }

        private boolean isButtonsContainer(View buttonsContainer) {
            if (buttonsContainer == null)
                return false;
            return ViewHelper.anyVisible(buttonsContainer);
        }

        /**
         * Exactly one of the four panel pages is shown, matched by view id. The other three are
         * hidden.
         */
        private void toggleButtonsContainer(View buttonsContainer) {
            if(buttonsContainer == null) return;
            ViewHelper.setVisible(mMusicStylesContainer, mMusicStylesContainer.getId() == buttonsContainer.getId());
            ViewHelper.setVisible(mPlaceContainer, mPlaceContainer.getId() == buttonsContainer.getId());
            ViewHelper.setVisible(mLiveStreamsContainer, mLiveStreamsContainer.getId() == buttonsContainer.getId());
            ViewHelper.setVisible(mFilterButtonsContainer, mFilterButtonsContainer.getId() == buttonsContainer.getId());
            return;
        }

        /**
         * Shows only the place section whose id matches the given container.
         */
        private void togglePlacesContainer(View container) {
            if(container == null) return;
            togglePlacesContainer(mNameContainer, mNameContainer.getId() == container.getId());
            togglePlacesContainer(mRangeContainer, mRangeContainer.getId() == container.getId());
        }

        private void togglePlacesContainer(View child, boolean visible) {
            ViewHelper.setVisible(child, visible);
        }

        /**
         * The city fields are cleared. When hasCity then reports none, the city is set to the
         * your-location label. getFilter removes that label before the filter is handed out.
         */
        public void locateAndSearch() {
            if (mFilter != null) {
                mFilter.setCity("");
                mFilter.setCountry("");
                mFilter.setCountry_name("");
            }
            if (!mFilter.hasCity())
                mFilter.setCity(mActivity.getString(R.string.your_location));
            setFilterData();
            clearFocus();
        }

        public SearchEventVenueContract getFilter() {
            // The your-location label is removed from mFilter itself. The change is not made on a
            // copy.
            if(mFilter != null && TextUtils.equals(mFilter.getCity(), getActivity().getString(R.string.your_location))){
                mFilter.setCity(null);
            }
            return mFilter;
        }

        public String getDistanceText() {
            return mRangeText.getText().toString();
        }

        @Override
        public void onDone(com.bravelin.api.data.Location location) {
            if (mFilter == null) return;
            mFilter.setLat(location.lat);
            mFilter.setLon(location.lon);
            mFilter.setCity(mNearText.getText().toString());
            setFilterData();
            clearFocus();
            if (mIsAfterCityTap) {
                mIsAfterCityTap = false;
                if (mListener != null) {
                    mListener.onDone(mFilter);
                }
            }
        }

        @Override
        public void onFailure(Throwable failure) {}

        public SearchEventsActivity getActivity() {
            return mActivity;
        }

        /**
         * Never returns null. A missing key or a null stored value gives the default filter.
         */
        public static SearchEventVenueContract buildFilter(Bundle savedInstanceState) {
            SearchEventVenueContract filter = null;
            if (savedInstanceState != null && savedInstanceState.containsKey("com.bravelin.extra.EVENT")) {
                filter = (SearchEventVenueContract) savedInstanceState.getSerializable("com.bravelin.extra.EVENT");
            }
            if (filter == null) filter = getDefaultFilter();
            return filter;
        }

        public boolean isFilterVisible() {
            return ViewHelper.anyVisible(mFilterContainer);
        }

        public void updateFilterBadge() {
            updateFilterTabsBadges();
            // A count of zero or less shows the icon style without a badge. Any active criterion
            // shows its number in the badge instead.
            int count = mFilter == null ? 0 : mFilter.getCount();
            boolean clearSearch = count <= 0;
            ViewHelper.set(mFilterBadge, String.valueOf(count));
            ViewHelper.setBackgroundResource(mFilterButton, clearSearch ? R.drawable.bg_search_filter_appic : R.drawable.bg_search_filter);
            ViewHelper.setVisible(mFilterBadge, !clearSearch);
            ViewHelper.setVisible(mFilterButtonIcon, clearSearch);
            ViewHelper.setTextColor(mFilterButtonText, clearSearch ? R.color.text_light : R.color.gray_22);
        }

        public void onResume() {
            updateProfile();
        }

        public boolean onBackPressed() {
            // Back works through levels in order. An open panel page returns to the buttons page.
            // An open panel resets the filter, keeping the mode, and searches. A non-empty filter
            // is cancelled. Otherwise false lets the activity handle Back.
            if (isButtonsContainer(mPlaceContainer) || isButtonsContainer(mMusicStylesContainer) || isButtonsContainer(mLiveStreamsContainer)) {
                toggleButtonsContainer(mFilterButtonsContainer);
                return true;
            }
            if(isFilterVisible()){
                SearchEventVenueContract defaultFilter = getDefaultFilter();
                defaultFilter.setMode(mFilter.getMode());
                setFilter(defaultFilter, true);
                return true;
            }
            if(!isFilterEmpty()){
                onClick(mCancelButton);
                return true;
            }
            return false;
        }

        /**
         * Mode and distance alone are not counted, so a filter that only changes the distance is
         * still empty.
         */
        public boolean isFilterEmpty() {
            if(mFilter == null) return true;
            return !mFilter.hasName()
                && !mFilter.hasDate()
                && !mFilter.hasMusicStyles()
                && !mFilter.hasLocation()
                && !mFilter.hasDuration()
                && mFilter.isLiveStreamsEmpty();
        }

        public void onDestroy() {}
    }

    /**
     * The suggestions view shown when there is no search. It has its own adapter, recycler and
     * pull-to-refresh, and shows recent searches, viewed events, nearby events and hot events, in
     * that order.
     */
    private static class EmptyWidget implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
        private final Activity mActivity;
        private final SearchEventsAdapter mAdapter;
        private final APIActivity mAPIActivity;
        private final HeaderWidget mHeaderWidget;
        private final View mRoot;
        private final RecyclerView mRecycler;
        private final SwipeRefreshLayout mPullRefreshView;
        private final LinearLayoutManager mLayoutManager;
        private ArrayList<EventHighlighted> mNearbyResults;
        private ArrayList<EventHighlighted> mHotResults;
        /**
         * Handles the nearby-events request. Every outcome ends with updateEmptyRunnable, so the
         * view is rebuilt and the spinner stops. A failure keeps the previous nearby list.
         */
        APIClientResponseHandler API_LOAD_NEARBY = new APIClientResponseHandler(
            new TextCachedHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (mActivity != null) mActivity.runOnUiThread(updateEmptyRunnable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    NewEventsResponse response = null;
                    try {
                        response = NewEventsResponse.fromJson(responseString, NewEventsResponse.class);
                    } catch (JsonSyntaxException e) {
                        setThrowable(e);
                        if (mActivity != null) mActivity.runOnUiThread(updateEmptyRunnable);
                        return;
                    }
                    if (response.hasErrors()) {
                        if (mActivity != null) mActivity.runOnUiThread(updateEmptyRunnable);
                        return;
                    }
                    mNearbyResults = new ArrayList<>();
                    mNearbyResults.addAll(response.results);
                    if (mActivity != null) {
                        mActivity.runOnUiThread(updateEmptyRunnable);
                    }
                }
            });
        /**
         * Rebuilds with request false, so a finished request never starts another one.
         */
        private Runnable updateEmptyRunnable = () -> onRefresh(false);

        public EmptyWidget(APIActivity apiActivity, View root, HeaderWidget headerWidget) {
            super();
            mAPIActivity = apiActivity;
            mActivity = apiActivity.getActivity();
            mHeaderWidget = headerWidget;
            mRoot = root.findViewById(R.id.empty);
            mAdapter = new SearchEventsAdapter(mActivity, this);
            mLayoutManager = new LinearLayoutManager(mActivity);
            mRecycler = root.findViewById(R.id.recycler_empty);
            mRecycler.setHasFixedSize(false);
            mRecycler.setLayoutManager(mLayoutManager);
            mRecycler.setAdapter(mAdapter);
            ViewHelper.disableItemChangeAnimations(mRecycler, false);
            // Recent-search rows can be swiped away. The callback allows swiping only for search
            // rows.
            new ItemTouchHelper(new SwipeRecentSearchToDeleteCallback(mAdapter)).attachToRecyclerView(mRecycler);
            mPullRefreshView = root.findViewById(R.id.pull_empty);
            mPullRefreshView.setColorSchemeColors(ContextCompat.getColor(mActivity, R.color.appic), Color.BLACK);
            mPullRefreshView.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(mActivity, R.color.appic_toolbar_bg));
            mPullRefreshView.setOnRefreshListener(this);
        }

        public void toggle(boolean value) {
            ViewHelper.setVisible(mRoot, value);
        }

        public void onResume() {
            DiscoverActivityRepository.instance().getBus().register(this);
            // Registering comes first, then a full refresh that may send requests.
            onRefresh();
        }

        public void onPause() {
            DiscoverActivityRepository.instance().getBus().unregister(this);
        }

        @Override
        public void onRefresh() {
            onRefresh(true);
        }

        /**
         * Rebuilds the list from the stored sections. When recent searches or viewed events exist,
         * they are shown at once and nothing is requested. Otherwise any missing nearby or hot
         * section is requested when request is true.
         */
        public void onRefresh(boolean request) {
            // The adapter is cleared first, so the list stays empty while a request is pending.
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();

            ArrayList<Object> list = new ArrayList<>();

            boolean hasRecent = false;
            Collection<SearchEventVenueContract> recent = SearchesManager.instance().get();
            if (recent != null && !recent.isEmpty()) {
                list.add(new SearchEventsAdapter.SectionHeader(mActivity.getString(R.string.recent_searches_title), null, true));
                list.addAll(recent);
                hasRecent = true;
            }


            boolean hasViewed = false;
            Collection<EventHighlighted> viewed = ViewedManager.instance().get();
            if (viewed != null && !viewed.isEmpty()) {
                list.add(new SearchEventsAdapter.SectionHeader(
                    mActivity.getString(R.string.recent_events_title),
                    mActivity.getString(R.string.recent_events_subtitle),
                    false
                ));
                list.addAll(viewed);
                hasViewed = true;
            }

            boolean hasNearby = false;
            if (mNearbyResults != null && !mNearbyResults.isEmpty()) {
                list.add(new SearchEventsAdapter.SectionHeader(
                    mActivity.getString(R.string.nearby_events_title),
                    mActivity.getString(R.string.nearby_events_subtitle),
                    false
                ));
                list.addAll(mNearbyResults);
                hasNearby = true;
            }

            boolean hasHot = false;
            if (mHotResults != null && !mHotResults.isEmpty()) {
                list.add(new SearchEventsAdapter.SectionHeader(
                    mActivity.getString(R.string.hot_events_title),
                    mActivity.getString(R.string.hot_events_subtitle),
                    false
                ));
                list.addAll(mHotResults);
                hasHot = true;
            }
            if (hasRecent || hasViewed) {
                mAdapter.addAll(list);
                mAdapter.notifyDataSetChanged();
                mPullRefreshView.setRefreshing(false);
                return;
            }

            if (!hasNearby && request) attemptGetNearby();
            if (!hasHot && request) attemptGetHot();

            // For example, with no recents, no viewed events and no nearby events, and request
            // true, nearby events are requested and nothing is shown yet. When API_LOAD_NEARBY
            // finishes it calls onRefresh(false), which then shows the list.
            if (hasNearby || hasHot || !request) {
                mAdapter.addAll(list);
                mAdapter.notifyDataSetChanged();
                mPullRefreshView.setRefreshing(false);
            }
        }

        @Override
        public void onClick(View v) {
            // Event rows use the shared handler. Only the clicks it does not consume are handled
            // here.
            if (SearchEventsFragment.handleClick(mAPIActivity, v, mAdapter)) return;
            switch (v.getId()) {
                case R.id.recent_search:
                    Object itemData = v.getTag();
                    if (itemData != null && (itemData instanceof SearchEventVenueContract)) {
                        SearchEventVenueContract data = (SearchEventVenueContract) itemData;
                        // The stored search is copied through JSON before it is applied. Later
                        // edits to the filter therefore do not change the saved entry.
                        SearchEventVenueContract filter = SearchEventVenueContract.fromJson(data.toJson(), SearchEventVenueContract.class);
                        mHeaderWidget.setFilter(filter, true);
                    }
                    break;
                case R.id.remove_recent_search:
                    mAdapter.removeSearchAt(mAdapter.getPosition(v));
                    mAdapter.notifyDataSetChanged();
                    break;
                // The filter button in the empty state hides the suggestions and opens the panel.
                case R.id.action_filter:
                    mHeaderWidget.clearFocus();
                    toggle(false);
                    mHeaderWidget.toggleFilter(true);
                    break;
            }
        }

        private void attemptGetHot() {
            // Asks the shared repository for page 0. The result does not come back through this
            // widget's handler.
            DiscoverActivityRepository.instance().request(0, true);
        }

        /**
         * The nearby search uses a default filter. When both location permissions are granted, the
         * city fields are cleared and filled from the device location. The distance is set to 10,
         * and the location defaults may supply the user's city. Without a location the spinner is
         * stopped and no request is sent.
         */
        public void attemptGetNearby() {
            if (mActivity == null) return;
            final SearchEventVenueContract filter = SearchEventsFragment.getDefaultFilter();
            filter.setWithoutUserInteraction(false);
            if (Tools.hasPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                && Tools.hasPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION)){
                filter.setCity("");
                filter.setCountry("");
                filter.setCountry_name("");
                LocationHelper.fillLocation(mActivity, true, filter);
            }
            filter.setDistance(10.0);
            mHeaderWidget.fixFilterLocationDistance(filter);
            if(filter.hasLocation()) APIClient.getEventsOrVenues(mActivity, mHeaderWidget.getToken(), null, 0, "event", filter, API_LOAD_NEARBY);
            else mPullRefreshView.setRefreshing(false);
        }

        @Subscribe
        public void onData(DiscoverActivityRepository.ListChangedRequest list) {
        }

        /**
         * Swipes both left and right apply only to search rows, and every other row returns no
         * movement flags. Dragging is never allowed.
         */
        private static class SwipeRecentSearchToDeleteCallback extends ItemTouchHelper.Callback {

            private final SearchEventsAdapter mAdapter;

            public SwipeRecentSearchToDeleteCallback(SearchEventsAdapter adapter) {
                mAdapter = adapter;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if(viewHolder instanceof SearchEventsAdapter.SearchViewHolder){
                    return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
                }
                return makeMovementFlags(0, 0);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The adapter position is read at swipe time and the search there is removed. The
                // whole list is then redrawn.
                int position = viewHolder.getAdapterPosition();
                mAdapter.removeSearchAt(position);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1) {
                return false;
            }
        }
    }

    /**
     * Recent searches, kept in a buffer of TOP entries. The buffer is loaded once from preferences
     * under KEY and saved again after every change.
     */
    public static class SearchesManager {

        private static SearchesManager THIS;
        private static final int TOP = 4;
        private static final String KEY = "com.bravelin.searches.events.v1";
        private final PreferenceCustom<Searches> pref;
        private Searches list;

        public static SearchesManager instance() {
            // Created on first use and shared from then on.
            if (THIS == null) THIS = new SearchesManager();
            return THIS;
        }

        private SearchesManager() {
            pref = new PreferenceCustom<Searches>(
                BaseApplication.getAppContext(),
                KEY,
                Searches.class
            );
            list = pref.get();
            // When nothing is stored yet, an empty buffer is used.
            if (list == null) list = new Searches();
        }

        /**
         * Filters without a name are ignored. The filter is copied through JSON, so later edits to
         * the caller's filter do not change the stored entry. For example, with "techno" stored
         * last, adding "tech" counts as backspacing and is skipped.
         */
        public void add(SearchEventVenueContract searchContract) {
            if (searchContract == null) return;
            if (!searchContract.hasName()) return;
            SearchEventVenueContract copyFilter = SearchEventVenueContract.fromJson(searchContract.toJson(), SearchEventVenueContract.class);
            if (list.isBackspace(copyFilter)) return;
            // When no matching entry was removed, or the caller has no session, a new session is
            // started on the copy. The same session is also written into the caller's filter.
            if (!list.removeIfExists(copyFilter) || !searchContract.hasSession()) {
                searchContract.setSession(copyFilter.startSession());
            }
            list.add(copyFilter);
            pref.set(list);
        }

        public Collection<SearchEventVenueContract> get() {
            return list.get();
        }

        public void remove(SearchEventVenueContract filter) {
            list.remove(filter);
            pref.set(list);
        }

        public void clear() {
            list = new Searches();
            pref.set(list);
        }

        /**
         * Compares names case-insensitively by prefix. It returns 0 when the right name starts
         * with the left one, and -1 otherwise, including when either name is empty. For example,
         * "tech" against "Techno" gives 0.
         */
        private static class SearchTermComparator implements Comparator<SearchEventVenueContract> {
            @Override
            public int compare(SearchEventVenueContract lhs, SearchEventVenueContract rhs) {
                String value1 = lhs == null ? null : lhs.getName();
                String value2 = rhs == null ? null : rhs.getName();
                if (TextUtils.isEmpty(value1)) return -1;
                if (TextUtils.isEmpty(value2)) return -1;
                value1 = value1.toLowerCase();
                if (value2.toLowerCase().startsWith(value1)) {
                    return 0;
                }
                return -1;
            }
        }

        static class Searches extends SlidingBuffer<SearchEventVenueContract> {

            Searches() {
                super(TOP, new SearchTermComparator());
            }

            /**
             * Decides whether a term is only a shortened form of the first stored term. A null or
             * nameless filter, or an empty stored term, counts as backspacing. An empty buffer or
             * an identical term does not. For example, "hou" after "house" gives true, and "house
             * music" gives false.
             */
            boolean isBackspace(SearchEventVenueContract filter) {
                if (filter == null || !filter.hasName()) return true;
                Collection<SearchEventVenueContract> items = get();
                if (items == null || items.isEmpty()) return false;
                SearchEventVenueContract latest = items.iterator().next();
                String latestTerm = latest == null ? null : latest.getName();
                if (TextUtils.isEmpty(latestTerm)) return true;
                String currentTerm = filter.getName();
                if (TextUtils.equals(latestTerm, currentTerm)) return false;
                return latestTerm.startsWith(currentTerm);
            }
        }
    }
}
