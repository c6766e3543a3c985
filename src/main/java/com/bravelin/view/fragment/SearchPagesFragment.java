/*
 * Shows a searchable, filterable list of pages and events, and shows recent searches or
 * suggestions when a search has nothing to list. The nested HeaderWidget owns the mutable search
 * filter and its views. Whenever the filter changes in a way that should re-run the search, it
 * calls the fragment's onDone, which records the search in the persisted recent-searches store and
 * resets paging. An endless scroll listener then calls onLoadMore, which picks one of three
 * requests by the filter's mode: a grouped search for the empty mode, an event search, or a typed
 * search with mode-dependent parameters. Each successful response appends rows to the shared
 * adapter and ends with setLoaded, so the scroll listener leaves its loading state.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.adapters.MusicStylesPickerRecyclerAdapter;
import com.bravelin.adapters.SearchPagesAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.NewEventsResponse;
import com.bravelin.api.contracts.PreferencesResponse;
import com.bravelin.api.contracts.ReportContract;
import com.bravelin.api.contracts.SearchEventVenueContract;
import com.bravelin.api.contracts.community.Search;
import com.bravelin.api.contracts.community.SearchByType;
import com.bravelin.api.contracts.community.SearchSuggestions;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.Location;
import com.bravelin.api.data.community.Page;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.apigeocoder.contracts.AutocompleteCityEntry;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.ReportJob;
import com.bravelin.session.Session;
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
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.SearchPagesActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.ReportProblemDialog;
import com.bravelin.view.widget.DelayedTextWatcher;
import com.bravelin.view.widget.TextThumbSeekBar;
import com.bravelin.view.widget.autocomplete.implementations.AppicGeocoderAutocompleteCity;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.bravelin.view.widget.recyclerview.RecyclerViewWithEmpty;
import com.squareup.otto.Subscribe;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the click listener for adapter rows, the load-more target of the scroll listener, the
 * done handler for the header's filter and the pull-to-refresh listener. Every one of these paths
 * ends either in onLoadMore or in a direct change to the adapter.
 */
public class SearchPagesFragment extends BaseFragment implements View.OnClickListener,
    EndlessRecyclerOnScrollListener.OnLoadMoreListener, DoneHandler<SearchEventVenueContract>,
    SwipeRefreshLayout.OnRefreshListener {

    private HeaderWidget mHeaderWidget;
    /**
     * Service client built once in onCreateView with the token read there.
     */
    private AppicClient mAPI;
    private RecyclerViewWithEmpty mRecycler;
    /**
     * One adapter holds every kind of row this screen shows: result groups, pages, section
     * headers, suggestions and recent searches.
     */
    private SearchPagesAdapter mAdapter;
    private PreCachingLinearLayoutManager mLayoutManager;
    private EndlessRecyclerOnScrollListener mScrollListener;
    private SwipeRefreshLayout mRefresh;
    /**
     * Session token, captured when the view is created and read again on each refresh.
     */
    private String mToken;

    /**
     * Builds a fragment whose arguments carry only the serialized filter found under the data key
     * of the given bundle. If that key is absent, the copied value is null, and
     * HeaderWidget.buildFilter later falls back to a default filter.
     */
    public static SearchPagesFragment instance(Bundle data) {
        SearchPagesFragment fragment = new SearchPagesFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.bravelin.extra.DATA", data.getSerializable("com.bravelin.extra.DATA"));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns a new contract on every call, so callers can change the result without touching any
     * other filter.
     */
    public static SearchEventVenueContract getDefaultFilter() {
        return new SearchEventVenueContract();
    }

    @Override
    public String getStatEventName() {
        return "Search Pages";
    }

    @Override
    public boolean isSendingStatsOnChangingTab() {
        return false;
    }

    /**
     * Wires the header, adapter, paging listener, swipe-to-delete and pull-to-refresh onto the
     * inflated layout. When no activity is attached, it returns the bare view and every field
     * stays null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_pages, container, false);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return view;
        }
        final String token = Session.instance().getToken();
        mToken = token;
        mAPI = AppicServiceGenerator.createService(AppicClient.class, token);
        // The header is built before mAdapter is assigned. On first creation, any onDone it fires
        // from its constructor therefore reaches this fragment while mAdapter is still null and is
        // ignored, and the first load comes from onViewCreated instead. The cast requires the host
        // activity to be a SearchPagesActivity.
        mHeaderWidget = new HeaderWidget(view, (SearchPagesActivity) activity, savedInstanceState,
            HeaderWidget.buildFilter(getArguments()), mToken, this);
        mAdapter = new SearchPagesAdapter(activity, this);
        mLayoutManager = new PreCachingLinearLayoutManager(activity);
        // Lays out one extra screen height of rows beyond the viewport, so rows just below the
        // visible area are already built before the user scrolls to them.
        mLayoutManager.setExtraLayoutSpace(Tools.getScreenHeightPx(activity));
        // As the list nears its end, the listener asks this fragment for the next page through
        // onLoadMore.
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this);
        mRecycler = view.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(false);
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);

        // The callback limits swiping to one row type; see SwipeRecentSearchToDeleteCallback.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeRecentSearchToDeleteCallback(mAdapter));
        itemTouchHelper.attachToRecyclerView(mRecycler);

        mRefresh = view.findViewById(R.id.pull);
        mRefresh.setColorSchemeColors(
            ContextCompat.getColor(activity, R.color.appic), Color.BLACK);
        mRefresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(activity, R.color.appic_toolbar_bg));
        mRefresh.setOnRefreshListener(this);
        return view;
    }

    /**
     * Lets the header run its teardown hook before the view hierarchy is destroyed.
     */
    @Override
    public void onDestroyView() {
        if (mHeaderWidget != null) {
            mHeaderWidget.onDestroy();
        }
        super.onDestroyView();
    }

    /**
     * Starts the first load once the view exists. The spinner is turned on here and is turned off
     * by showProgress(false) in the request callbacks.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        mRefresh.setRefreshing(true);
        if (mRecycler != null) {
            // Posted to the recycler's message queue, so the first load runs after view setup
            // finishes and uses the same scroll-listener path as later pages.
            mRecycler.post(() -> mScrollListener.load(mRecycler));
        }
    }

    /**
     * Handles clicks coming from adapter rows. The header sees every click first so its own ids
     * are handled there. The row ids below then open pages, switch categories, reuse recent
     * searches, apply suggestions or report a missing page. Each branch returns quietly when the
     * row's item or tag is missing or has another type.
     */
    @Override
    public void onClick(View v) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (mHeaderWidget != null) {
            mHeaderWidget.onClick(v);
        }
        Object tag;
        switch (v.getId()) {
            // A plain row: an event opens by its numeric id with the type event, and every other
            // page opens by its uuid.
            case R.id.item:
                Object item = mAdapter.getItem(v);
                if (item == null) {
                    return;
                }
                if (!(item instanceof Page)) {
                    return;
                }
                Page page = (Page) item;
                if (page.isEvent()) {
                    PageActivity.startActivity(activity, page.getId(), "event");
                } else {
                    PageActivity.startActivity(activity, page.getUuid());
                }
                return;
            case R.id.item1:
            case R.id.item2:
            case R.id.item3:
                // Grid cells carry their Page in a view tag instead of being looked up by adapter
                // position.
                tag = ViewHelper.getTag(v, Page.class);
                if (tag == null) {
                    return;
                }
                if (!(tag instanceof Page)) {
                    return;
                }
                page = (Page) tag;
                // there might be duplicates, so we pass type and id into the activity
                if (Search.hasValidUuid(page)) {
                    PageActivity.startActivity(activity, page.getUuid());
                } else {
                    PageActivity.startActivity(activity, page.getId(), page.type);
                }
                return;
            case R.id.action_filter:
                mHeaderWidget.clearFocus();
                mHeaderWidget.toggleFilter(true);
                return;
            // The more row of a grouped result switches to that group's category. The simulated
            // category tap sets the mode, and the changed mode triggers a new search.
            case R.id.more:
                Object tag1 = mAdapter.getItem(v);
                if (tag1 == null) {
                    return;
                }
                if (!(tag1 instanceof Search.Group)) {
                    return;
                }
                Search.Group group = (Search.Group) tag1;
                if (mHeaderWidget == null) {
                    return;
                }
                mHeaderWidget.onClickCategory(group.page_type);
                break;
            case R.id.recent_search:
                tag = v.getTag();
                if (tag == null) {
                    return;
                }
                if (!(tag instanceof SearchEventVenueContract)) {
                    return;
                }
                SearchEventVenueContract filter = (SearchEventVenueContract) tag;
                // Round-trips the filter through JSON to get a separate instance, so later edits
                // to the live filter do not change the entry held by the recent-searches store.
                filter = SearchEventVenueContract.fromJson(filter.toJson(), SearchEventVenueContract.class);
                // setFilter with refresh runs the search. The filter already carries the mode, so
                // the following category click only re-highlights the tab: onCategoryChanged sees
                // no mode change and does not notify again.
                mHeaderWidget.setFilter(filter, true);
                mHeaderWidget.onClickCategory(filter.getMode());
                return;
            case R.id.remove_recent_search:
                // Removes the row by adapter position and redraws the whole list, because the
                // positions of all later rows shift.
                mAdapter.removeSearchAt(mAdapter.getPosition(v));
                mAdapter.notifyDataSetChanged();
                return;
            case R.id.report_missing_page:
                // Login is required first; the report dialog opens only after authorization
                // succeeds.
                LoginActivity.authorize(activity, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if (activity == null) {
                            return;
                        }
                        final ReportProblemDialog dialog = new ReportProblemDialog(activity, null);
                        dialog.setListener(new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                // The report is queued as a background job. The token is read when
                                // the user confirms, so right after a fresh login it is the new
                                // session's token.
                                final ReportContract contract = new ReportContract();
                                contract.comment = dialog.getText();
                                final String token = Session.instance().getToken();
                                final String type = "missing_space";
                                final ReportJob job = new ReportJob(token, type, contract);
                                JobManagerProvider.getInstance().provide().addJobInBackground(job);
                                if (activity != null) {
                                    Toast.makeText(activity, R.string.thanks_for_passing_on, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        dialog.show();
                    }
                });
                break;
            case R.id.suggestion:
                Object item1 = mAdapter.getItem(v);
                if (item1 == null) {
                    return;
                }
                if (!(item1 instanceof SearchSuggestions)) {
                    return;
                }
                SearchSuggestions suggestion = (SearchSuggestions) item1;
                if (suggestion.isEmpty()) {
                    return;
                }
                // Builds a new filter from the first suggestion, using the mode that category_all
                // maps to, so every other field of the previous filter is dropped. setFilter then
                // runs the search.
                final SearchEventVenueContract suggestedFilter = new SearchEventVenueContract();
                suggestedFilter.setName(suggestion.getFirst());
                suggestedFilter.setMode(Search.translate(R.id.category_all));
                mHeaderWidget.setFilter(suggestedFilter, true);
                mHeaderWidget.onClickCategory(suggestedFilter.getMode());
                return;
            default:
                return;
        }
    }

    /**
     * Returns true when the header consumed the back press, by closing a sub-panel, closing the
     * filter or resetting a non-empty filter. Returning false lets the activity handle the press.
     */
    public boolean onBackPressed() {
        if (mHeaderWidget != null && mHeaderWidget.onBackPressed()) {
            return true;
        }
        return false;
    }

    /**
     * Called by the scroll listener with the page to fetch; it reads the header's current filter
     * and branches on its mode. Every successful branch ends with setLoaded, so the listener can
     * later ask for the next page. The error branches show a toast and hide the spinner.
     */
    @Override
    public void onLoadMore(int page) {
        SearchEventVenueContract contract = mHeaderWidget.getFilter();
        if (contract == null) {
            return;
        }
        final String mode = contract.getMode();
        // No search mode ("All" category): only the first page is loaded, grouped by type
        if (TextUtils.isEmpty(mode)) {
            // The grouped search returns everything in one response, so any page after the first
            // is ignored.
            if (page > 1) {
                return;
            }
            // With no name, nothing is requested. The list is emptied and loading is marked
            // finished, after which onFinishLoading can put recent searches in its place.
            if (!contract.hasName()) {
                showProgress(false);
                mScrollListener.stopLoading(false);
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
                mScrollListener.setLoaded(mRecycler);
                return;
            }
            // Grouped search by name across all page types.
            final Call<Search> call = mAPI.searchAll(contract.getName());
            call.enqueue(new Callback<Search>() {
                @Override
                public void onResponse(Call<Search> call, Response<Search> response) {
                    if (!response.isSuccessful()) {
                        showProgress(false);
                        // An unsuccessful response or an empty body is logged with its request and
                        // reported to the user as an unknown error.
                        APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                        showUnknownAPIError();
                        return;
                    }
                    // Successful request
                    Search body = response.body();
                    if (body == null) {
                        showProgress(false);
                        APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                        showUnknownAPIError();
                        return;
                    }
                    body.ensureTypesSet();

                    // Paging stops after this single response; the argument passed is whether the
                    // search found anything.
                    mScrollListener.stopLoading(!body.isEmpty());
                    if (!body.isEmpty()) {
                        mAdapter.clear();
                        showProgress(false);
                        // Null and empty groups are skipped, so no section appears without rows.
                        for (Search.Group group : body) {
                            if (group == null) {
                                continue;
                            }
                            if (group.isEmpty()) {
                                continue;
                            }
                            mAdapter.add(group);
                        }
                        mAdapter.notifyDataSetChanged();
                        // The end of data loading is mandatory; otherwise loading imitation won't stop
                        mScrollListener.setLoaded(mRecycler);
                        return;
                    }
                    // nothing found => show suggestions instead
                    mAPI.searchSuggestions(contract.getName()).enqueue(new Callback<SearchSuggestions.SearchSuggestionsResponse>() {
                        @Override
                        public void onResponse(Call<SearchSuggestions.SearchSuggestionsResponse> call, Response<SearchSuggestions.SearchSuggestionsResponse> response) {
                            // The spinner is hidden whether or not the suggestion request
                            // succeeds.
                            showProgress(false);
                            if (!response.isSuccessful()) {
                                APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                                return;
                            }
                            // Successful request
                            SearchSuggestions.SearchSuggestionsResponse searchSuggestionsResponse = response.body();
                            if (searchSuggestionsResponse == null) {
                                APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                                return;
                            }
                            // Replaces the list with one row built from the searched name and the
                            // suggestion response.
                            mAdapter.clear();
                            mAdapter.add(new SearchSuggestions(contract.getName(), searchSuggestionsResponse));
                            mAdapter.notifyDataSetChanged();
                            // The end of data loading is mandatory; otherwise loading imitation won't stop
                            mScrollListener.setLoaded(mRecycler);
                        }

                        @Override
                        public void onFailure(Call<SearchSuggestions.SearchSuggestionsResponse> call, Throwable t) {
                            // When the suggestion request fails, the list is left empty and
                            // loading is finished. In the All category, onFinishLoading may then
                            // show recent searches instead.
                            showProgress(false);
                            APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                            mAdapter.clear();
                            mAdapter.notifyDataSetChanged();
                            mScrollListener.setLoaded(mRecycler);
                        }
                    });
                }

                @Override
                public void onFailure(Call<Search> call, Throwable t) {
                    showProgress(false);
                    APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                    showUnknownAPIError();
                }
            });
            return;
        }
        if (contract.isMode("event")) {
            // Events are searched through the repository with the full filter and the page number.
            // Each result is converted into a Page row, so the adapter and the click handling
            // treat events like any other page.
            CommunityRepository.instance().searchEvents(contract, page, null, new Callback<NewEventsResponse>() {
                @Override
                public void onResponse(Call<NewEventsResponse> call, Response<NewEventsResponse> response) {
                    // A response that arrives after the fragment has detached is dropped whole,
                    // including its spinner and error handling.
                    Context context = getContext();
                    if (context == null) {
                        return;
                    }

                    showProgress(false);

                    if (!response.isSuccessful()) {
                        APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                        showUnknownAPIError();
                        return;
                    }

                    // Successful request
                    NewEventsResponse body = response.body();
                    if (body == null) {
                        APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                        showUnknownAPIError();
                        return;
                    }

                    // On the last page, the listener is told to stop asking for more. The
                    // emptiness test runs before this page's rows are appended.
                    if (!body.hasNext()) {
                        mScrollListener.stopLoading(!mAdapter.isEmpty());
                    }

                    for (EventHighlighted event : body.results) {
                        if (event == null) {
                            continue;
                        }

                        // Maps event fields onto a Page: id into source_id, cover into
                        // profile_photo and cover_photo into thumbnail. The type is set to event,
                        // which the item click checks when opening the row.
                        Page entry = new Page();
                        entry.type = "event";
                        entry.source_id = event.id;
                        entry.name = event.name;
                        entry.profile_photo = event.cover;
                        entry.thumbnail = event.cover_photo;
                        // A section header is added only while the list is still empty, so it
                        // appears once, above the first result, and never on later pages.
                        if (mAdapter.isEmpty()) {
                            mAdapter.add(new SearchPagesAdapter.SectionHeader(
                                    context.getString(entry.getTypeDisplayNamePlural()), null, false));
                        }
                        mAdapter.add(entry);
                    }
                    mAdapter.notifyDataSetChanged();
                    // The end of data loading is mandatory; otherwise loading imitation won't stop
                    mScrollListener.setLoaded(mRecycler);
                }

                @Override
                public void onFailure(Call<NewEventsResponse> call, Throwable t) {
                    showProgress(false);
                    APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                    showUnknownAPIError();
                }
            });
            return;
        }
        // Builds nullable query parameters; any parameter the current mode does not support is
        // passed as null.
        Double lat = null;
        Double lon = null;
        Double distance = contract.getDistance();
        // Slot 0 of the distance table is -1 and means no distance, so negative values are not
        // sent.
        if (distance < 0.0) {
            distance = null;
        }
        String name = contract.getName();
        // Music styles and date are sent only for modes that support them. For example, in a mode
        // without dates, the filter keeps its date but the request carries null.
        String musicStyles = contract.isModeWithMusicStyles() ? contract.getMusicStyles() : null;
        String date = contract.isModeWithDate() ? contract.getDate() : null;
        // Without location support, the coordinates stay null and the distance is cleared as well,
        // so a distance is never sent without a place.
        if (contract.isModeWithLocation()) {
            lat = contract.getLat();
            lon = contract.getLon();
        } else {
            distance = null;
        }
        // The include button stores null, and the exclude and only buttons store false and true.
        // Here include sends null; otherwise isLiveStreamsOnly gives the value. For example, after
        // tapping only, true is sent, and after tapping exclude, false is sent.
        Boolean liveStreams = null;
        if (contract.isModeWithLiveStreams()) {
            if (!contract.isLiveStreamsInclude()) {
                liveStreams = contract.isLiveStreamsOnly();
            }
        }

        // The page number is passed straight through from the scroll listener.
        final Call<SearchByType> call = mAPI.searchType(
            mode, name, musicStyles, date,
            lat, lon, distance, liveStreams, page);
        call.enqueue(new Callback<SearchByType>() {
            // Same handling as the event branch, but the results already arrive as Page rows.
            @Override
            public void onResponse(Call<SearchByType> call, Response<SearchByType> response) {
                if (getContext() == null) {
                    return;
                }
                showProgress(false);
                if (!response.isSuccessful()) {
                    APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                    showUnknownAPIError();
                    return;
                }
                // Successful request
                SearchByType body = response.body();
                if (body == null) {
                    APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                    showUnknownAPIError();
                    return;
                }

                // On the last page the listener stops asking for more. As in the event branch, the
                // emptiness test sees the list before this page is added.
                if (!body.hasNext()) {
                    mScrollListener.stopLoading(!mAdapter.isEmpty());
                }

                for (Page entry : body.results) {
                    if (entry == null) {
                        continue;
                    }
                    // The section title is the plural display name of the first entry's type.
                    if (mAdapter.isEmpty()) {
                        mAdapter.add(new SearchPagesAdapter.SectionHeader(getString(entry.getTypeDisplayNamePlural()), null, false));
                    }
                    mAdapter.add(entry);
                }
                mAdapter.notifyDataSetChanged();
                // The end of data loading is mandatory; otherwise loading imitation won't stop
                mScrollListener.setLoaded(mRecycler);
            }

            @Override
            public void onFailure(Call<SearchByType> call, Throwable t) {
                showProgress(false);
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                showUnknownAPIError();
            }
        });
    }

    /**
     * Only hides the pull-to-refresh spinner; onViewCreated and onRefresh turn it on directly.
     */
    public void showProgress(boolean show) {
        if (!show) {
            if (mRefresh != null) {
                mRefresh.setRefreshing(false);
            }
        }
    }

    /**
     * Skipped when the fragment is detached, because a toast needs a context.
     */
    private void showUnknownAPIError() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Toast.makeText(context, R.string.error_api_unknown, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(Throwable throwable) {
    }

    /**
     * Called by the scroll listener when a load finishes. The check runs 500 ms later on a handler
     * bound to the calling thread's looper. If the category is All and the list is still empty at
     * that moment, recent searches take its place.
     */
    @Override
    public void onFinishLoading(boolean success) {
        new Handler().postDelayed(() -> {
            // When "All" is selected and the list is empty - show recent searches
            if (mHeaderWidget != null && mHeaderWidget.isCategoryAll()
                && mAdapter != null && mAdapter.isEmpty()) {
                showRecentSearches();
            }
        }, 500);
    }

    /**
     * The header writes its filter into the state bundle under the same key the arguments use, so
     * buildFilter can read either bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mHeaderWidget != null) {
            mHeaderWidget.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Receives each filter the header wants searched. Calls that arrive before the adapter and the
     * scroll listener exist, such as those from the header's constructor, are ignored. Otherwise
     * the filter goes into recent searches and the list reloads from the start.
     */
    @Override
    public void onDone(SearchEventVenueContract filter) {
        if (mAdapter == null || mScrollListener == null) {
            return;
        }
        SearchesManager.instance().add(filter);
        this.onRefresh();
    }

    /**
     * Resets the list and paging. Page -1 together with resumeLoading undoes any stop from an
     * earlier last page, and setLoaded then lets the scroll listener request results again.
     */
    @Override
    public void onRefresh() {
        mToken = Session.instance().getToken();
        // Show progress bar
        ViewHelper.setVisible(mRefresh, true);
        mRefresh.setRefreshing(true);
        // Reset scroll listener paging
        mScrollListener.setPage(-1);
        mScrollListener.resumeLoading();
        // Clear dataset
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        // Run loading procedure
        mScrollListener.setLoaded(mRecycler);
    }

    /**
     * Refreshes the header's profile photo and redraws the rows, then subscribes to the repository
     * bus so session changes arrive while the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mHeaderWidget != null) {
            mHeaderWidget.onResume();
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        CommunityRepository.instance().getBus().register(this);
        // retry the page that was being loaded
        if (mScrollListener.isLoading()) {
            mScrollListener.setPage(Math.max(-1, mScrollListener.getPage() - 1));
            mScrollListener.setLoaded(mRecycler);
        }
    }

    /**
     * Unsubscribes before pausing, matching the register in onResume, so bus events reach only a
     * resumed fragment.
     */
    @Override
    public void onPause() {
        CommunityRepository.instance().getBus().unregister(this);
        super.onPause();
    }

    /**
     * Bus subscriber: a login response posted on the repository bus reloads the header's profile
     * photo.
     */
    @Subscribe
    public void onSessionChanged(LoginResponse response) {
        if (mHeaderWidget != null) {
            mHeaderWidget.updateProfile();
        }
    }

    /**
     * Replaces the list with the stored recent searches under a section header. With nothing
     * stored, the list stays empty and no header is added.
     */
    private void showRecentSearches() {
        if (getActivity() == null) {
            return;
        }
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        ArrayList<Object> data = new ArrayList<>();
        Collection<SearchEventVenueContract> list = SearchesManager.instance().get();
        if (list != null && !list.isEmpty()) {
            data.add(new SearchPagesAdapter.SectionHeader(getString(R.string.recent_searches_title), null, true));
            data.addAll(list);
        }
        mAdapter.addAll(data);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Owns the search filter and every header and filter-panel view. View events edit mFilter,
     * setFilterData pushes the filter back into the views, and changes that should re-run the
     * search call mListener.onDone. Category and duration selections are read back from text
     * colors, so the styling helpers and the readers must use the same color resource.
     */
    private static class HeaderWidget implements View.OnClickListener, DoneHandler<Location>, DatePickerDialog.OnDateSetListener {

        /**
         * Seek bar progress is an index into this table, and slot 0 (-1) means no distance. For
         * example, a distance of 5 is index 6, and the bar's max is 12.
         */
        private static final double[] DISTANCES = new double[]{-1, 0.1, 0.2, 0.5, 1, 2, 5, 10, 15, 25, 50, 100, 250};

        private final SearchPagesActivity mActivity;
        private final String mToken;
        private final DoneHandler<SearchEventVenueContract> mListener;

        private final View mFocusThief;
        private final View mRoot;
        private final View mEmpty; // hidden while the filter is shown
        private final View mResults;
        private final RecyclerViewWithEmpty mRecycler;

        private final ImageView mProfilePhoto;
        private final View mNameContainer;
        private final View mNameClear;
        private final EditText mNameText;
        /**
         * Watcher that runs the delayed name search; it is kept in a field so it can be detached
         * while the name is set from code.
         */
        private final DelayedTextWatcher mNameTextWatcher;

        // categories
        private final HorizontalScrollView mCategoriesContainer;
        private final TextView mCategoryAll;
        private final TextView mCategoryPeople;
        private final TextView mCategoryArtists;
        private final TextView mCategoryEvents;
        private final TextView mCategoryConcepts;
        private final TextView mCategoryVenues;
        private final TextView mCategoryMusicStyles;
        private final TextView[] mCategoryList;

        // filter
        private final View mFilterToolbarContainer;
        private final View mFilterContainer;
        private View mFilterButton;
        private final TextView mFilterButtonText;
        private final ImageView mFilterButtonIcon;
        private TextView mFilterBadge;

        private final View mFilterActionsContainer;
        private final TextView mApplyButton;
        private final TextView mCancelButton;

        private final View mFilterButtonsContainer;
        // place
        private final View mPlaceContainer;
        private final View mPlaceButton;
        private final View mPlaceBack;
        private final TextView mPlaceBadge;
        // music styles
        private final View mMusicStylesButton;
        private final View mMusicStylesContainer;
        private final View mMusicStylesBack;
        private final MusicStylesWidget mMusicStylesWidget;
        private final TextView mMusicStylesBadge;
        // date
        private final View mDateButton;
        private final TextView mDateBadge;
        // live streams
        private final View mLiveStreamsContainer;
        private final View mLiveStreamsButton;
        private final View mLiveStreamsBack;
        private final TextView mLiveStreamsInclude;
        private final TextView mLiveStreamsExclude;
        private final TextView mLiveStreamsOnly;
        private final TextView mLiveStreamsBadge;
        // duration
        private final TextView mDurationOneDayButton;
        private final TextView mDurationMultipleDaysButton;
        // location
        private final View mNearClear;
        private final AutoCompleteTextView mNearText;
        private final View mRangeContainer;
        private final TextView mRangeText;
        private final TextThumbSeekBar mRangeSeekBar;

        /**
         * Current filter. setFilter replaces it whole, and the fragment reads it through
         * getFilter.
         */
        private SearchEventVenueContract mFilter; // data
        private final AppicGeocoderAutocompleteCity mCityAutocomplete;
        // set after tapping an autocomplete city; results are refreshed once its location is resolved
        private boolean mIsAfterCityTap;

        public String getToken() {
            return mToken;
        }

        /**
         * True when the last filter change came from the name field. setFilterData overwrites the
         * flag, while typing and Enter set it to true.
         */
        public boolean isLastChangeName() {
            return mFilter != null && mFilter.getLastChangeName();
        }

        /**
         * With refresh, the city autocomplete is detached while the text is set and reattached
         * afterwards, so text set from code does not open suggestions.
         */
        private void updateNearText(String value, boolean refresh) {
            if (refresh) {
                mCityAutocomplete.disconnect(mNearText, false);
            }
            ViewHelper.set(mNearText, value, "");
            if (refresh) {
                mCityAutocomplete.connect(mNearText);
            }
        }

        /**
         * With refresh, the delayed watcher is removed while the text is set, so a name set from
         * code does not schedule a search. The clear-button watcher stays attached and still
         * updates.
         */
        private void updateNameText(String value, boolean refresh) {
            if (refresh) {
                mNameText.removeTextChangedListener(mNameTextWatcher);
            }
            ViewHelper.set(mNameText, value, "");
            if (refresh) {
                mNameText.addTextChangedListener(mNameTextWatcher);
            }
        }

        /**
         * Resolves the filter, finds every view, attaches listeners and finally pushes the filter
         * into the views. Only the mode of the filter passed in survives: onLoadInstanceState
         * replaces mFilter with the saved filter, or with a new default when there is no saved
         * state, then applies that mode if it is not empty. For example, a passed filter with mode
         * event and a name, with no saved state, yields a default filter with mode event and no
         * name.
         */
        public HeaderWidget(View root, SearchPagesActivity activity, Bundle savedInstanceState, SearchEventVenueContract filter,
                            String token, DoneHandler<SearchEventVenueContract> listener) {
            mActivity = activity;
            mFilter = (filter == null ? buildFilter(null) : filter);
            onLoadInstanceState(savedInstanceState, mFilter.getMode());

            mToken = token;
            mListener = listener;
            // clearFocus moves focus to this view so the text fields lose theirs.
            mFocusThief = root.findViewById(R.id.focus_thief);
            mRoot = root;
            mEmpty = root.findViewById(R.id.empty);
            mResults = root.findViewById(R.id.pull);
            mRecycler = root.findViewById(R.id.recycler);
            mProfilePhoto = root.findViewById(R.id.menu_profile_photo);
            // Loads the profile photo; onResume and session changes reload it later.
            updateProfile();
            // Search by name
            mNameContainer = root.findViewById(R.id.name_search_container);
            mNameClear = root.findViewById(R.id.name_clear);
            mNameText = root.findViewById(R.id.name);
            // The clear button follows the name text through its own watcher, separate from the
            // delayed search watcher.
            mNameText.addTextChangedListener(new ClearTextWatcher(mNameClear));
            // Fires 500 ms after typing stops. An unchanged name, or an empty one replacing an
            // empty one, is skipped, so focus changes and retyping the same text do not search
            // again. While the filter panel is open, the new name waits for Apply.
            mNameTextWatcher = new DelayedTextWatcher(activity, 500) {
                @Override
                public void afterTextChangedDelayed() {
                    if (mFilter == null) {
                        return;
                    }
                    String text = mNameText.getText().toString();
                    String oldText = mFilter.getName();
                    // skip the search when the name has not changed
                    if (TextUtils.isEmpty(oldText) && TextUtils.isEmpty(text) || TextUtils.equals(oldText, text)) {
                        return;
                    }
                    mFilter.setName(text);
                    mFilter.setLastChangeName(true);
                    if (!isFilterVisible() && mListener != null) {
                        mListener.onDone(mFilter);
                    }
                }
            };
            mNameText.addTextChangedListener(mNameTextWatcher);
            // Reacts only to Enter key events; IME actions that arrive without a KeyEvent return
            // false. setFilterData resets lastChangeName to false, so the flag is set to true only
            // after that call.
            mNameText.setOnEditorActionListener((v, actionId, event) -> {
                if (event == null) {
                    return false;
                }
                if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }
                if (mFilter == null) {
                    return false;
                }
                mFilter.setName(mNameText.getText().toString());
                setFilterData();
                clearFocus();
                mFilter.setLastChangeName(true);
                if (!isFilterVisible() && mListener != null) {
                    mListener.onDone(mFilter);
                }
                return true;
            });

            // categories
            mCategoriesContainer = root.findViewById(R.id.categories);
            mCategoryAll = root.findViewById(R.id.category_all);
            mCategoryPeople = root.findViewById(R.id.category_people);
            mCategoryArtists = root.findViewById(R.id.category_artists);
            mCategoryEvents = root.findViewById(R.id.category_events);
            mCategoryConcepts = root.findViewById(R.id.category_concepts);
            mCategoryVenues = root.findViewById(R.id.category_venues);
            mCategoryMusicStyles = root.findViewById(R.id.category_music_styles);
            // Fixed tab order, shared by onClickCategory, getCategory and setCategory.
            mCategoryList = new TextView[]{
                mCategoryAll,
                mCategoryPeople,
                mCategoryArtists,
                mCategoryEvents,
                mCategoryConcepts,
                mCategoryVenues,
                mCategoryMusicStyles
            };
            // Highlights the tab for the filter's mode. The null old mode makes onCategoryChanged
            // treat this as a change unless the mode is null too, because TextUtils.equals counts
            // null and empty as different.
            setCategory(mFilter.getMode());
            ViewHelper.setClickListener(this, mCategoryList);
            onCategoryChanged(null, mFilter.getMode());

            // Filter by name/location/tags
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
            // Enter geocodes the typed city. The old coordinates are cleared first, so a failed
            // lookup leaves no earlier location behind. A found location then passes through
            // setFilterData, which adds the default distance of 10 when none is set.
            mNearText.setOnEditorActionListener((v, actionId, event) -> {
                if (event == null) {
                    return false;
                }
                if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }
                if (mFilter == null) {
                    return false;
                }
                mFilter.setLat(null);
                mFilter.setLon(null);
                String text = mNearText.getText().toString();
                mFilter.setCity(text);
                LocationHelper.fillLatLonFromCity(v.getContext(), mFilter);
                if (!mFilter.hasLocation()) {
                    Toast.makeText(v.getContext(), R.string.error_city_not_found, Toast.LENGTH_SHORT).show();
                } else {
                    setFilterData();
                    clearFocus();
                }
                return true;
            });
            // The autocomplete resolves a tapped city asynchronously and reports its coordinates
            // to onDone(Location).
            mCityAutocomplete = new AppicGeocoderAutocompleteCity(root.getContext());
            mCityAutocomplete.setLatLngHandler(this);
            mCityAutocomplete.connect(mNearText);
            mRangeContainer = root.findViewById(R.id.range_search_container);
            mRangeText = root.findViewById(R.id.around_text);
            mRangeSeekBar = root.findViewById(R.id.range);
            // Progress runs from 0 to DISTANCES.length - 1, one step per table slot.
            mRangeSeekBar.setMax(DISTANCES.length - 1);
            mRangeSeekBar.setProgress(getRangeProgress(mFilter));
            mRangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Writes the distance on every move. On release, the location is completed from
                // the session if needed and the badges are refreshed.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (mFilter == null) {
                        return;
                    }
                    updateRange(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (mFilter == null) {
                        return;
                    }
                    updateRange(seekBar.getProgress());
                    fixFilterLocationDistance(mFilter);
                    updateFilterBadge(); // update total badge
                }
            });
            // The thumb label shows the display text of the distance at the current slot.
            mRangeSeekBar.setTextFormatter(new TextThumbSeekBar.ProgressTextFormatter() {
                @Override
                public String format(int progress) {
                    return SearchEventVenueContract.getDistanceDisplay(DISTANCES[progress]);
                }
            });
            mRangeSeekBar.getTextPaint().setColor(ContextCompat.getColor(activity, R.color.gray_22));
            mRangeSeekBar.getTextPaint().setTypeface(Raleway.getInstance().getRegular(activity.getAssets()));
            mRangeSeekBar.setTextOffsetY(Tools.dpToPx(14));
            ViewHelper.setProgressColor(mRangeSeekBar, R.color.appic);
            // Syncs the filter's distance with the bar's starting position.
            updateRange(mRangeSeekBar.getProgress());

            mMusicStylesButton = root.findViewById(R.id.filter_music_styles);
            mMusicStylesContainer = root.findViewById(R.id.music_styles_container);
            // The selected styles are joined with commas into the filter. An empty or null
            // selection stores null, meaning no style constraint. For example, two chosen styles
            // give one comma-separated string, and all selected gives an empty list and so null.
            mMusicStylesWidget = new MusicStylesWidget(activity, root, new DoneHandler<Collection<String>>() {
                @Override
                public void onDone(Collection<String> values) {
                    final String joined = (values == null ? null : Tools.join(",", values));
                    String valuesStr = TextUtils.isEmpty(joined) ? null : joined;
                    mFilter.setMusicStyles(valuesStr);
                    setFilterData();
                }

                @Override
                public void onFailure(Throwable throwable) {
                }
            });
            // Null or empty styles select everything in the picker, the inverse of the
            // empty-to-null rule above.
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
            ViewHelper.setClickListener(this,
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

            // The font is applied to the whole tree first, so the per-view overrides that follow
            // take effect.
            FontHelper.setTypeface(root);
            FontHelper.setTypefaceMedium(mFilterButtonText);
            FontHelper.setTypefaceMedium(mApplyButton);
            FontHelper.setTypefaceMedium(mCancelButton);
            FontHelper.setTypefaceMedium(mDurationOneDayButton);
            FontHelper.setTypefaceMedium(mDurationMultipleDaysButton);
            FontHelper.setTypefaceMedium(mLiveStreamsInclude);
            FontHelper.setTypefaceMedium(mLiveStreamsExclude);
            FontHelper.setTypefaceMedium(mLiveStreamsOnly);
            // Badges: override Raleway
            mFilterBadge.setTypeface(Typeface.DEFAULT);
            mMusicStylesBadge.setTypeface(Typeface.DEFAULT);
            mDateBadge.setTypeface(Typeface.DEFAULT);
            mPlaceBadge.setTypeface(Typeface.DEFAULT);
            mLiveStreamsBadge.setTypeface(Typeface.DEFAULT);

            // Pushes the filter into the views with text watchers muted, so restoring the name
            // does not start a delayed search.
            setFilterData(true, false);
            updateFilterBadge();
            clearFocus();
        }

        private void setFilterData() {
            setFilterData(false, false);
        }

        /**
         * Pushes mFilter into every filter view and normalizes it along the way. Location and
         * distance are completed first, then the distance is rewritten to the table value of the
         * bar slot. For example, a distance of 3, which is not in DISTANCES, maps to slot 0 and is
         * stored as -1. lastChangeName is overwritten with nameSearch on every call.
         */
        private void setFilterData(boolean disableTextWatchers, boolean nameSearch) {
            if (mFilter == null) {
                return;
            }
            mFilter.setLastChangeName(nameSearch);
            fixFilterLocationDistance(mFilter);
            updateNameText(mFilter.getName(), disableTextWatchers);
            setCategory(mFilter.getMode());
            // The near text is always set with the autocomplete detached, whatever
            // disableTextWatchers says.
            updateNearText(mFilter.getCity(), true);
            mRangeSeekBar.setProgress(getRangeProgress(mFilter));
            updateRange(mRangeSeekBar.getProgress());
            // --
            toggleButtonSelected(mLiveStreamsInclude, mFilter.isLiveStreamsInclude());
            toggleButtonSelected(mLiveStreamsExclude, mFilter.isLiveStreamsExclude());
            toggleButtonSelected(mLiveStreamsOnly, mFilter.isLiveStreamsOnly());
            // --
            toggleButtonSelected(mDurationOneDayButton, mFilter.isDurationOneDay());
            toggleButtonSelected(mDurationMultipleDaysButton, mFilter.isDurationMultipleDays());
            // --
            updateFilterBadge();
        }

        private void updateFilterTabsBadges() {
            // Badge per tab
            if (mFilter == null) {
                return;
            }
            ViewHelper.setVisible(mDateBadge, mFilter.hasDate());
            ViewHelper.setVisible(mMusicStylesBadge, mFilter.hasMusicStyles());
            // A distance alone also marks the place tab, even without a city.
            final boolean hasPlace = (mFilter.hasCity() || mFilter.hasDistance());
            ViewHelper.setVisible(mPlaceBadge, hasPlace);
            ViewHelper.setVisible(mLiveStreamsBadge, !mFilter.isLiveStreamsEmpty());
        }

        /**
         * Keeps the location fields consistent. A distance with no city borrows the session's city
         * and coordinates, and coordinates with no distance get 10. For example, moving the bar to
         * 5 with no city copies the session's city, lat and lon into the filter.
         */
        private void fixFilterLocationDistance(SearchEventVenueContract filter) {
            if (filter == null) {
                return;
            }
            if (filter.hasDistance()  // near me
                && !filter.hasCity()  // no city yet => use the session's location
                && mActivity != null) {
                LoginResponse session = Session.instance().get();
                if (session != null) {
                    filter.setCity(session.getCity());
                    filter.setLon(session.getLon());
                    filter.setLat(session.getLat());
                }
            }
            if (filter.hasLocation() && !filter.hasDistance()) {
                // lat/lng is set => distance is mandatory
                filter.setDistance(10d);
            }
        }

        /**
         * Progress must lie within 0..12, because it indexes DISTANCES directly.
         */
        private void updateRange(int progress) {
            mFilter.setDistance(DISTANCES[progress]);
        }

        public void updateProfile() {
            BaseActivity.updateProfilePhoto(mProfilePhoto, null);
        }

        // filter toolbar is shown only for a specific category while the filter is hidden
        public void toggleFilterToolbar() {
            final boolean visible = !isFilterVisible() && !isCategoryAll();
            ViewHelper.setVisible(mFilterToolbarContainer, visible);
        }

        /**
         * Switches between the filter panel and the results. The panel and its apply/cancel row
         * show together, while the results and the bottom toolbar hide. Either way, the panel goes
         * back to the main buttons list and the badges are redrawn.
         */
        public void toggleFilter(boolean show) {
            ViewHelper.setVisible(mFilterContainer, show);
            ViewHelper.setVisible(mFilterActionsContainer, show);
            // results list is available only when filters are hidden
            ViewHelper.setVisible(mResults, !show);
            if (show) {
                ViewHelper.setVisible(mEmpty, false);
            }
            toggleButtonsContainer(mFilterButtonsContainer);
            toggleFilterToolbar();
            updateFilterBadge();
            // Toggle toolbar
            if (mActivity != null) {
                mActivity.toggleBottomToolbar(!show);
            }
        }

        /**
         * Maps a distance to its table slot; zero, negative or unknown values map to slot 0. For
         * example, 10 gives 7, 0 becomes -1 and gives 0, and 3 has no slot and gives 0. Exact
         * comparison works because stored values come from this same table.
         */
        private static int getRangeProgress(SearchEventVenueContract filter) {
            double value = filter.getDistance();
            if (value <= 0) {
                value = -1;
            }
            for (int i = 0, len = DISTANCES.length; i < len; ++i) {
                if (DISTANCES[i] == value) {
                    return i;
                }
            }
            return 0;
        }

        /**
         * Replaces the filter (null becomes the default), redraws the views and, with refresh,
         * asks the listener to search. The object is used as given, so callers pass a copy when
         * the original must stay unchanged.
         */
        public void setFilter(SearchEventVenueContract filter, boolean refresh) {
            mFilter = filter;
            if (filter == null) {
                mFilter = buildFilter(null);
            }
            setFilterData();
            clearFocus();
            if (refresh && mListener != null) {
                mListener.onDone(mFilter);
            }
        }

        /**
         * Reads the selection from the text color that toggleButtonSelected sets, not from the
         * filter.
         */
        public boolean isDurationSelected(TextView button) {
            if (button == null) {
                return false;
            }
            int selected = ContextCompat.getColor(button.getContext(), R.color.text_light);
            return button.getCurrentTextColor() == selected;
        }

        public void toggleButtonSelected(TextView button, boolean selected) {
            if (button == null) {
                return;
            }
            ViewHelper.setTextColor(button, selected ? R.color.text_light : R.color.gray_22);
            ViewHelper.setBackgroundResource(button, selected ? R.drawable.bg_rounded_appic_small : R.drawable.bg_rounded_gray_small);
        }

        /**
         * Moves focus to the focus-thief view so neither text field keeps the cursor, then hides
         * the keyboard.
         */
        private void clearFocus() {
            mNameText.clearFocus();
            mNearText.clearFocus();
            mFocusThief.requestFocus();
            BaseActivity.hideKeyboard(getActivity());
        }

        /**
         * Uses the saved filter if the bundle has one, otherwise a default, and forces the given
         * mode when it is not empty.
         */
        private void onLoadInstanceState(Bundle state, String defaultMode) {
            mFilter = buildFilter(state);
            if (!TextUtils.isEmpty(defaultMode)) {
                mFilter.setMode(defaultMode);
            }
        }

        public void onSaveInstanceState(Bundle outState) {
            outState.putSerializable("com.bravelin.extra.DATA", mFilter);
        }

        /**
         * Each click edits mFilter and redraws through setFilterData. Only category changes,
         * apply, cancel, name clear and a resolved city tap also notify the listener; the other
         * edits wait for one of those.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.menu_profile_photo:
                    BaseActivity.onOptionsItemSelected(mActivity, R.id.action_profile_edit);
                    break;
                case R.id.name_clear:
                    // Clearing the name resets every other filter field too. Only the current mode
                    // is kept, and setFilter runs the search.
                    mFilter.setName(null);
                    setFilterData();
                    clearFocus();
                    // reset the filter but keep the current category
                    SearchEventVenueContract defaultValue = SearchPagesFragment.getDefaultFilter();
                    defaultValue.setMode(mFilter.getMode());
                    setFilter(defaultValue, true);
                    break;
                case R.id.near_clear:
                    // Clears every place field and the distance without searching; the change is
                    // used by the next search that runs.
                    clearFilterLocation();
                    mFilter.setDistance(null);
                    setFilterData();
                    clearFocus();
                    break;
                // categories
                case R.id.category_all:
                case R.id.category_artists:
                case R.id.category_people:
                case R.id.category_events:
                case R.id.category_concepts:
                case R.id.category_venues:
                case R.id.category_music_styles:
                    // The old mode is read before it is overwritten, so onCategoryChanged can tell
                    // whether the tab actually changed. Tapping the active tab does not search
                    // again.
                    String mode = Search.translate(v.getId());
                    setCategory(mode);
                    String currentMode = mFilter.getMode();
                    mFilter.setMode(mode);

                    onCategoryChanged(currentMode, mode);
                    break;
                case R.id.action_filter:
                    clearFocus();
                    toggleFilter(true);
                    break;
                case R.id.action_apply:
                    // Closes the panel and runs the search with the edited filter.
                    clearFocus();
                    setFilterData();
                    toggleFilter(false);
                    if (mListener != null) {
                        mListener.onDone(mFilter);
                    }
                    break;
                case R.id.action_cancel:
                    // Closing resets to the default filter and searches. The two differing mode
                    // strings then make onCategoryChanged re-toggle the filter buttons for the
                    // default mode and notify the listener once more.
                    toggleFilter(false);
                    setFilter(getDefaultFilter(), true);
                    onCategoryChanged("a", "b");
                    break;
                case R.id.filter_name:
                    clearFocus();
                    togglePlacesContainer(mNameContainer);
                    break;
                case R.id.filter_city:
                    clearFocus();
                    break;
                case R.id.filter_distance:
                    clearFocus();
                    togglePlacesContainer(mRangeContainer);
                    break;
                case R.id.filter_button_place:
                    clearFocus();
                    toggleButtonsContainer(mPlaceContainer);
                    break;
                case R.id.filter_music_styles:
                    clearFocus();
                    toggleButtonsContainer(mMusicStylesContainer);
                    break;
                case R.id.filter_button_live_streams:
                    clearFocus();
                    toggleButtonsContainer(mLiveStreamsContainer);
                    break;
                case R.id.filter_date:
                    clearFocus();
                    // Opens the picker at the filter's date or at today, with Monday as the first
                    // weekday. Calendar months are zero-based, the same numbering that onDateSet
                    // receives back.
                    Calendar selectedDate = mFilter.getDateCalendar();
                    if (selectedDate == null) {
                        selectedDate = Calendar.getInstance();
                    }
                    int year = selectedDate.get(Calendar.YEAR);
                    int month = selectedDate.get(Calendar.MONTH);
                    int day = selectedDate.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog dialog = DatePickerDialog.newInstance(this, year, month, day);
                    dialog.setAccentColor(ContextCompat.getColor(mActivity, R.color.appic));
                    dialog.setFirstDayOfWeek(Calendar.MONDAY);
                    dialog.show(getActivity().getSupportFragmentManager(), "date");
                    // allow 'clear' when date selected
                    boolean hasDate = mFilter.hasDate();
                    if (hasDate) {
                        dialog.setCancelText(R.string.clear);
                        dialog.setOnCancelListener(dialog1 -> {
                            if (mFilter == null) {
                                return;
                            }
                            mFilter.setDate(null, false);
                            setFilterData();
                        });
                    }
                    break;
                // A tapped suggestion fills both the name and the place fields without triggering
                // their watchers. The flag makes onDone(Location) run the search once the city's
                // coordinates arrive.
                case R.id.autocomplete_city:
                    Object tag = v.getTag();
                    if (tag == null) {
                        return;
                    }
                    if (!(tag instanceof AutocompleteCityEntry)) {
                        return;
                    }
                    AutocompleteCityEntry entry = (AutocompleteCityEntry) tag;
                    // put the city into both the name and the city fields
                    updateNameText(entry.city, true);
                    mFilter.setName(entry.city);
                    updateNearText(entry.city, true);
                    // async call to autocomplete & internal resolve
                    mIsAfterCityTap = true;
                    mCityAutocomplete.onItemClick(entry);
                    break;
                case R.id.live_streams_back:
                case R.id.place_back:
                    clearFocus();
                    toggleButtonsContainer(mFilterButtonsContainer);
                    break;
                case R.id.filter_live_streams_include:
                    clearFocus();
                    // Include stores null, exclude false and only true; onLoadMore turns these
                    // values into the live-streams parameter.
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
                    // Tapping the selected duration clears it, and tapping the other one replaces
                    // it. For example, with one day selected, tapping one day stores null, while
                    // tapping multiple days stores multiple_days.
                    String prevDuration = "one_day";
                    String newDuration = (isDurationSelected(mDurationOneDayButton) ? null : prevDuration);
                    mFilter.setDuration(newDuration);
                    setFilterData();
                    break;
                case R.id.filter_duration_multiple_days:
                    clearFocus();
                    prevDuration = "multiple_days";
                    newDuration = (isDurationSelected(mDurationMultipleDaysButton) ? null : prevDuration);
                    mFilter.setDuration(newDuration);
                    setFilterData();
                    break;
                case R.id.music_styles_back:
                    // Returns to the buttons list without clearing focus or changing the filter.
                    toggleButtonsContainer(mFilterButtonsContainer);
                    break;
            }
        }

        /**
         * Changes only the year, month and day of the existing calendar, keeping its other fields;
         * with no date set, it starts from the current time.
         */
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            if (mFilter == null) {
                return;
            }
            Calendar selectedDate = mFilter.getDateCalendar();
            if (selectedDate == null) {
                selectedDate = Calendar.getInstance();
            }
            // Set date
            selectedDate.set(Calendar.YEAR, year);
            selectedDate.set(Calendar.MONTH, monthOfYear);
            selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            mFilter.setDate(selectedDate, false);
            setFilterData();
        }

        /**
         * Always refreshes the toolbar and the list background, which is transparent for All. Only
         * a real mode change re-filters the panel buttons and notifies the listener.
         * TextUtils.equals treats two nulls as equal, but null and empty as different.
         */
        private void onCategoryChanged(String oldMode, String mode) {
            toggleFilterToolbar();
            final boolean noMode = isCategoryAll();
            ViewHelper.setBackgroundResource(mRecycler, (noMode ? android.R.color.transparent : R.color.text_light));
            if (!TextUtils.equals(oldMode, mode)) {
                // hide unused filter types
                toggleFilterTypes(mode);
                // refresh or initial load
                if (mListener != null) {
                    mListener.onDone(mFilter);
                }
            }
        }

        private void toggleFilterTypes(String value) {
            // Each panel button shows only if the filter's current mode supports that field; both
            // duration buttons follow the same rule.
            ViewHelper.setVisible(mDateButton, mFilter.isModeWithDate());
            ViewHelper.setVisible(mMusicStylesButton, mFilter.isModeWithMusicStyles());
            ViewHelper.setVisible(mPlaceButton, mFilter.isModeWithLocation());
            ViewHelper.setVisible(mLiveStreamsButton, mFilter.isModeWithLiveStreams());
            ViewHelper.setVisible(mDurationMultipleDaysButton, mFilter.isModeWithDuration());
            ViewHelper.setVisible(mDurationOneDayButton, mFilter.isModeWithDuration());
            // if the open container's button is now hidden => back to the buttons list
            if (isButtonsContainer(mPlaceContainer) && !ViewHelper.anyVisible(mPlaceButton)) {
                toggleButtonsContainer(mFilterButtonsContainer);
            } else if (isButtonsContainer(mMusicStylesContainer) && !ViewHelper.anyVisible(mMusicStylesButton)) {
                toggleButtonsContainer(mFilterButtonsContainer);
            } else if (isButtonsContainer(mLiveStreamsContainer) && !ViewHelper.anyVisible(mLiveStreamsButton)) {
                toggleButtonsContainer(mFilterButtonsContainer);
            }
            // same, but when there is no any visible button => hide filter
            if (!ViewHelper.anyVisible(mDateButton, mMusicStylesButton, mPlaceButton, mLiveStreamsButton,
                mDurationMultipleDaysButton, mDurationOneDayButton)) {
                if (isButtonsContainer(mFilterButtonsContainer)) {
                    toggleFilter(false);
                }
            }
        }

        /**
         * Simulates a tap on every tab whose id translates to the mode, running the same path as a
         * user tap; if no tab matches, nothing happens.
         */
        public void onClickCategory(String mode) {
            for (TextView item : mCategoryList) {
                if (item == null) {
                    continue;
                }
                String itemMode = Search.translate(item.getId());
                if (!TextUtils.equals(mode, itemMode)) {
                    continue;
                }
                onClick(item);
            }
        }

        private void toggleCategorySelected(TextView item, boolean toggle) {
            ViewHelper.setBackgroundResource(item, (toggle ? R.drawable.bg_appic_24dp : R.drawable.bg_white_64dp));
            ViewHelper.setTextColor(item, (toggle ? R.color.text_light : R.color.gray_22));
        }

        /**
         * Selection is inferred from the text_light color that toggleCategorySelected sets.
         */
        private boolean isCategorySelected(TextView item) {
            int selected = ContextCompat.getColor(item.getContext(), R.color.text_light);
            return (item.getCurrentTextColor() == selected);
        }

        /**
         * Returns the mode of the first tab drawn as selected, or null when none is.
         */
        @Nullable
        private String getCategory() {
            for (TextView item : mCategoryList) {
                if (item == null) {
                    continue;
                }
                boolean selected = (isCategorySelected(item));
                if (selected) {
                    return Search.translate(item.getId());
                }
            }
            return null;
        }

        /**
         * Highlights the tab matching the mode and clears the others. An unmatched mode falls back
         * to highlighting All, and the chosen tab is then scrolled to the center of the strip.
         */
        private void setCategory(String mFilterMode) {
            TextView scrollTo = null;
            for (TextView item : mCategoryList) {
                if (item == null) {
                    continue;
                }
                final String mode = Search.translate(item.getId());
                final boolean selected = TextUtils.equals(mFilterMode, mode);
                toggleCategorySelected(item, selected);
                if (selected) {
                    scrollTo = item;
                }
            }
            if (scrollTo == null) {
                toggleCategorySelected(mCategoryAll, true);
                scrollTo = mCategoryAll;
            }
            ViewHelper.scrollToViewCentered(mCategoriesContainer, scrollTo);
        }

        /**
         * The All category is represented by an empty or null mode.
         */
        public boolean isCategoryAll() {
            return TextUtils.isEmpty(mFilter == null ? null : mFilter.getMode());
        }

        /**
         * A container counts as open when it is non-null and visible.
         */
        private boolean isButtonsContainer(View container) {
            boolean result = (container != null);
            if (!result) {
                return false;
            }
            result = ViewHelper.anyVisible(container);
            return result;
        }

        /**
         * Shows exactly the one container of the four whose id matches, and hides the rest, so the
         * four containers need distinct ids.
         */
        private void toggleButtonsContainer(View container) {
            if (container == null) {
                return;
            }
            ViewHelper.setVisible(mPlaceContainer, (mPlaceContainer.getId() == container.getId()));
            ViewHelper.setVisible(mMusicStylesContainer, (mMusicStylesContainer.getId() == container.getId()));
            ViewHelper.setVisible(mLiveStreamsContainer, (mLiveStreamsContainer.getId() == container.getId()));
            ViewHelper.setVisible(mFilterButtonsContainer, (mFilterButtonsContainer.getId() == container.getId()));
        }

        private void togglePlacesContainer(View container) {
            if (container == null) {
                return;
            }
            // Shows whichever of the name and range containers matches by id, and hides the other.
            togglePlacesContainer(mNameContainer, (mNameContainer.getId() == container.getId()));
            togglePlacesContainer(mRangeContainer, (mRangeContainer.getId() == container.getId()));
        }

        /**
         * Clears every place field; callers handle the distance separately.
         */
        private void clearFilterLocation() {
            mFilter.setCity(null);
            mFilter.setCountry_name(null);
            mFilter.setCountry(null);
            mFilter.setLon(null);
            mFilter.setLat(null);
        }

        /**
         * Before the filter is handed out, a city equal to the localized your-location label is
         * cleared, so that label is not sent as a city name. This changes mFilter itself, not a
         * copy.
         */
        public SearchEventVenueContract getFilter() {
            if (mFilter != null) {
                if (TextUtils.equals(mFilter.getCity(), getActivity().getString(R.string.your_location))) {
                    mFilter.setCity(null);
                }
            }
            return mFilter;
        }

        private void togglePlacesContainer(View container, boolean visible) {
            ViewHelper.setVisible(container, visible);
        }

        public String getDistanceText() {
            return mRangeText.getText().toString();
        }

        @Override
        public void onFailure(Throwable throwable) {

        }

        /**
         * Receives coordinates from the city autocomplete, while the city name is taken from the
         * near field. Only a resolution started by a tap notifies the listener, and the flag is
         * cleared first so it fires once.
         */
        @Override
        public void onDone(Location entry) {
            if (mFilter != null) {
                mFilter.setLat(entry.lat);
                mFilter.setLon(entry.lon);
                mFilter.setCity(mNearText.getText().toString());
                setFilterData();
                clearFocus();
                // on city tap => force refresh results
                if (mIsAfterCityTap) {
                    mIsAfterCityTap = false;
                    if (mListener != null) {
                        mListener.onDone(mFilter);
                    }
                }
            }
        }

        public SearchPagesActivity getActivity() {
            return mActivity;
        }

        /**
         * Reads a filter stored under the data key, or returns a new default when the bundle, the
         * key or its value is missing.
         */
        public static SearchEventVenueContract buildFilter(Bundle data) {
            SearchEventVenueContract filter = null;
            if (data != null) {
                if (data.containsKey("com.bravelin.extra.DATA")) {
                    filter = (SearchEventVenueContract) data.getSerializable("com.bravelin.extra.DATA");
                }
            }
            if (filter == null) {
                filter = getDefaultFilter();
            }
            return filter;
        }

        /**
         * The panel counts as visible when its container view is visible.
         */
        public boolean isFilterVisible() {
            return ViewHelper.anyVisible(mFilterContainer);
        }

        /**
         * Updates the per-tab badges first, then the total. A count of zero or less shows the
         * highlighted button with its icon; a positive count shows the number instead. For
         * example, two active filters show the badge 2 on a plain background with gray text.
         */
        public void updateFilterBadge() {
            // Badge per tab
            updateFilterTabsBadges();

            // Total badge
            int count = (mFilter == null ? 0 : mFilter.getCount());
            boolean selected = (count <= 0);
            ViewHelper.set(mFilterBadge, String.valueOf(count));
            ViewHelper.setBackgroundResource(mFilterButton, (selected ? R.drawable.bg_search_filter_appic : R.drawable.bg_search_filter));
            ViewHelper.setVisible(mFilterBadge, !selected);
            ViewHelper.setVisible(mFilterButtonIcon, selected);
            ViewHelper.setTextColor(mFilterButtonText, (selected ? R.color.text_light : R.color.gray_22));
        }

        public void onResume() {
            updateProfile();
        }

        /**
         * Unwinds one level per press. An open sub-panel returns to the buttons list; an open
         * panel closes and resets to the default filter; a non-empty filter is reset the way
         * Cancel does it; otherwise the method returns false.
         */
        public boolean onBackPressed() {
            // Place & Music Styles & Live Streams
            if (isButtonsContainer(mPlaceContainer)
                || isButtonsContainer(mMusicStylesContainer)
                || isButtonsContainer(mLiveStreamsContainer)
                ) {
                toggleButtonsContainer(mFilterButtonsContainer);
                return true;
            }
            if (isFilterVisible()) {
                SearchEventVenueContract defaultFilter = getDefaultFilter();
                toggleFilter(false);
                setFilter(defaultFilter, true);
                onClickCategory(defaultFilter.getMode());
                return true;
            }
            if (!isFilterEmpty()) {
                onClick(mCancelButton);
                return true;
            }
            return false;
        }

        /**
         * A name always counts as a filter; other fields count only when the current mode supports
         * them. For example, a date set while in a mode without dates still leaves the filter
         * empty.
         */
        public boolean isFilterEmpty() {
            if (mFilter == null) {
                return true;
            }
            return !mFilter.hasName()
                // date
                && !(mFilter.isModeWithDate() && mFilter.hasDate())
                // music styles
                && !(mFilter.isModeWithMusicStyles() && mFilter.hasMusicStyles())
                // location
                && !(mFilter.isModeWithLocation() && mFilter.hasLocation())
                // duration
                && !(mFilter.isModeWithDuration() && mFilter.hasDuration())
                // live streams
                && !(mFilter.isModeWithLiveStreams() && !mFilter.isLiveStreamsEmpty());
        }

        public void onDestroy() {
        }
    }

    /**
     * Shows the music-style picker, built from preferences loaded from assets, and reports the
     * current selection to its handler after each change.
     */
    private static class MusicStylesWidget implements View.OnClickListener {

        private final LinearLayoutManager mLayoutManager;
        private final RecyclerView mRecycler;
        private final PreferencesResponse mPreferences;
        private final MusicStylesPickerRecyclerAdapter mAdapter;
        private final DoneHandler<Collection<String>> mHandler;

        public MusicStylesWidget(Activity activity, View root, DoneHandler<Collection<String>> handler) {
            mHandler = handler;
            mLayoutManager = new LinearLayoutManager(activity);
            mPreferences = AssetsManager.getPreferencesSafe(activity);

            // The list starts with a single header row, followed by the preference entries.
            List<Object> data = new ArrayList<>();
            { MusicStylesPickerRecyclerAdapter.Header header = new MusicStylesPickerRecyclerAdapter.Header();
                data.add(header);
                data.addAll(mPreferences);
            }

            // The first function styles the header's all, custom and favourite buttons and keeps
            // their state in the view tag; the second styles single style items. The adapter also
            // receives the preferences directly.
            mAdapter = new MusicStylesPickerRecyclerAdapter(activity, mPreferences, this, R.layout.list_view_header_search_music_styles, R.layout.list_view_row_search_music_styles_group, R.layout.list_view_row_dialog_music_style, new MusicStylesPickerRecyclerAdapter.SetCheckedFunc<TextView>() {
                @Override
                public void apply(TextView view, boolean selected) {
                    switch (view.getId()) {
                        case R.id.filter_all:
                            ViewHelper.setBackgroundResource(view, (selected ? R.drawable.btn_bg_appic_8dp_left : R.drawable.btn_bg_appic_white_8dp_left));
                            break;
                        case R.id.filter_custom:
                            ViewHelper.setBackgroundResource(view, (selected ? R.drawable.btn_bg_appic_8dp_right : R.drawable.btn_bg_appic_white_8dp_right));
                            break;
                        case R.id.filter_favourite:
                            ViewHelper.setBackgroundResource(view, (selected ? R.drawable.btn_bg_appic : R.drawable.btn_bg_appic_white));
                            break;
                    }
                    view.setTag(selected);
                    ViewHelper.setTextColor(view, (selected ? R.color.text_light : R.color.appic));
                }
            }, new MusicStylesPickerRecyclerAdapter.SetCheckedFunc<TextView>() {
                @Override
                public void apply(TextView item, boolean selected) {
                    if (item == null) {
                        return;
                    }
                    ViewHelper.setBackgroundResource(item, (selected ? R.drawable.btn_bg_appic_tiny : R.drawable.btn_bg_appic_bg_tiny));
                    ViewHelper.setTextColor(item, (selected ? R.color.text_light : R.color.text));
                }
            }, -1);
            mAdapter.addAll(data);
            mAdapter.notifyDataSetChanged();

            mRecycler = root.findViewById(R.id.recycler_music_styles);
            mRecycler.setHasFixedSize(true);
            mRecycler.setLayoutManager(mLayoutManager);
            mRecycler.setAdapter(mAdapter);
            mRecycler.setNestedScrollingEnabled(false);
            ViewHelper.disableItemChangeAnimations(mRecycler, false);
        }

        /**
         * A style tap flips that key, redraws its row, lets the adapter refresh its header
         * filters, then reports the selection. A header button tap only reports the current
         * selection.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.subitem:
                    // The position is read before the toggle, so the same row is redrawn
                    // afterwards.
                    int position = mAdapter.getPosition(v);
                    String key = mAdapter.getKey(v);
                    if (TextUtils.isEmpty(key)) {
                        return;
                    }
                    mAdapter.setSelected(key, !mAdapter.isSelected(key));
                    mAdapter.notifyItemChanged(position);
                    mAdapter.refreshFilters();
                    if (mHandler != null) {
                        mHandler.onDone(getSelected());
                    }
                    break;
                case R.id.filter_all:
                case R.id.filter_custom:
                case R.id.filter_favourite:
                    if (mHandler != null) {
                        mHandler.onDone(getSelected());
                    }
                    break;
            }
        }

        /**
         * Reports all selected as an empty list, which the header stores as no style constraint.
         */
        @NonNull
        public Collection<String> getSelected() {
            if (mAdapter.isAllSelected()) {
                return new ArrayList<>();
            }
            return mAdapter.getSelected();
        }

        /**
         * Inverse of getSelected: nothing given means everything is selected.
         */
        public void setSelected(ArrayList<String> selectedStyles) {
            if (selectedStyles == null || selectedStyles.isEmpty()) {
                mAdapter.selectAll();
                return;
            }
            mAdapter.setSelected(selectedStyles);
        }

        /**
         * Returns the label of the selected header button, or the empty string resource when its
         * id is none of the three.
         */
        public String getHeaderSelection() {
            View v = mAdapter.getHeaderSelection();
            if (v == null) {
                return null;
            }
            Context c = v.getContext();
            int id = R.string.empty;
            switch (v.getId()) {
                case R.id.filter_all:
                    id = R.string.all;
                    break;
                case R.id.filter_custom:
                    id = R.string.custom;
                    break;
                case R.id.filter_favourite:
                    id = R.string.favourite;
                    break;
            }
            return c.getString(id);
        }
    }

    /**
     * Lets rows be swiped left or right to delete them; dragging is disabled.
     */
    private static class SwipeRecentSearchToDeleteCallback extends ItemTouchHelper.Callback {
        private final SearchPagesAdapter adapter;
        public SwipeRecentSearchToDeleteCallback(SearchPagesAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Only SearchViewHolder rows get swipe flags; every other row gets none.
         */
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof SearchPagesAdapter.SearchViewHolder) {
                return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
            }
            return makeMovementFlags(0, 0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        /**
         * The adapter position is read when the swipe completes, and the whole list is redrawn
         * because all later rows shift.
         */
        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            int position = viewHolder.getAdapterPosition();
            adapter.removeSearchAt(position);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps up to four recent search filters in a sliding buffer persisted in preferences; every
     * change is written back at once.
     */
    public static class SearchesManager {

        /**
         * Created on first use, which also loads the stored list.
         */
        public static SearchesManager instance() {
            if (THIS == null) {
                THIS = new SearchesManager();
            }
            return THIS;
        }

        private static SearchesManager THIS;

        private final static String KEY = "com.bravelin.searches.pages.v1";
        /**
         * Capacity handed to the sliding buffer.
         */
        private final static int TOP = 4;

        private final PreferenceCustom<Searches> pref;
        private Searches list;

        /**
         * An absent stored value starts an empty buffer.
         */
        private SearchesManager() {
            pref = new PreferenceCustom<>(BaseApplication.getAppContext(), KEY, Searches.class);
            list = pref.get();
            if (list == null) {
                list = new Searches();
            }
        }

        /**
         * Stores a copy of a named filter. Shortened or blank terms are dropped and a matching
         * earlier search is replaced. The caller's filter gets a session from the copy's
         * startSession, but keeps its own session when one exists and an earlier entry was
         * replaced. The buffer is persisted after each add.
         */
        public void add(SearchEventVenueContract filter) {
            if (filter == null) {
                return;
            }
            if (!filter.hasName()) {
                return;
            }
            // The JSON copy keeps later edits of the live filter out of the stored entry.
            final SearchEventVenueContract unpacked = SearchEventVenueContract.fromJson(filter.toJson(), SearchEventVenueContract.class);
            // ignore backspace
            if (list.isBackspace(unpacked)) {
                return;
            }
            // replace an existing matching search
            if (list.removeIfExists(unpacked)) {
                if (!filter.hasSession()) {
                    filter.setSession(unpacked.startSession());
                }
            } else {
                filter.setSession(unpacked.startSession());
            }
            list.add(unpacked);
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

        static class Searches extends SlidingBuffer<SearchEventVenueContract> {
            /**
             * Treats two filters as matching when the right name starts with the left one,
             * ignoring case; an empty name never matches. For example, ber against Berlin gives 0,
             * and Berlin against ber gives -1. The buffer receives it at construction.
             */
            private static class SearchTermComparator implements Comparator<SearchEventVenueContract> {
                @Override
                public int compare(SearchEventVenueContract lhs, SearchEventVenueContract rhs) {
                    String lhsTerm = (lhs == null ? null : lhs.getName());
                    String rhsTerm = (rhs == null ? null : rhs.getName());
                    if (TextUtils.isEmpty(lhsTerm) || TextUtils.isEmpty(rhsTerm)) {
                        return -1;
                    }
                    String term = lhsTerm.toLowerCase();
                    boolean contained = rhsTerm.toLowerCase().startsWith(term);
                    return (contained ? 0 : -1);
                }
            }

            Searches() {
                super(TOP, new SearchTermComparator());
            }

            /**
             * Decides whether a term is only a shortened form of the first stored term. For
             * example, with berlin stored, berl gives true and is skipped, berlin gives false and
             * replaces it, and bern gives false. Blank names, or a stored first entry without a
             * name, also count as backspace.
             */
            boolean isBackspace(SearchEventVenueContract filter) {
                // no name
                if (filter == null || !filter.hasName()) {
                    return true;
                }
                Collection<SearchEventVenueContract> last4 = get();
                if (last4 == null || last4.isEmpty()) {
                    return false;
                }
                // Takes the first entry that get() returns as the one to compare against.
                SearchEventVenueContract last = last4.iterator().next();
                String lastTerm = (last == null ? null : last.getName());
                // last added search is empty
                if (TextUtils.isEmpty(lastTerm)) {
                    return true;
                }
                String term = filter.getName();
                if (TextUtils.equals(lastTerm, term)) {
                    return false;
                }
                // the new term is a shortened version of the last one
                return (lastTerm.startsWith(term));
            }
        }
    }
}
