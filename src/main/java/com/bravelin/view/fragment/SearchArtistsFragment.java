/*
 * Shows a paged list of artists matching a search filter that the user edits through a header of
 * tabs and input panels. HeaderWidget owns the one mutable SearchPeopleContract. Most committed
 * edits pass that filter to the fragment's onDone, which calls onRefresh. onRefresh cancels
 * requests, resets paging, clears the adapter and hands the recycler back to the endless scroll
 * listener. The listener calls onLoadMore, which fetches a page with the session token, the
 * next-page link and the header's filter. API_LOAD_MORE_ARTISTS parses the reply, stores the next
 * link and stages the results. returnRes then appends them on the UI thread or shows the empty
 * view. Fragment arguments and saved state both carry the filter under the same bundle key.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.MusicStylesPickerRecyclerAdapter;
import com.bravelin.adapters.SearchResultsArtistsRecyclerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.contracts.ArtistsNewResponse;
import com.bravelin.api.contracts.SearchPeopleContract;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.ArtistNew;
import com.bravelin.api.data.Location;
import com.bravelin.session.Session;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.EmailHelper;
import com.bravelin.tools.LocationHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.ClearTextWatcher;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.EventMainActivity;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.PhotoFullActivity;
import com.bravelin.view.activity.SearchArtistsActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.MusicStylesPickerDialog;
import com.bravelin.view.widget.DelayedTextWatcher;
import com.bravelin.view.widget.autocomplete.implementations.AppicGeocoderAutocompleteCity;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collection;

import permissions.dispatcher.PermissionRequest;

public class SearchArtistsFragment extends BaseFragment implements APIActivity,
        View.OnClickListener,
        EndlessRecyclerOnScrollListener.OnLoadMoreListener,
        DoneHandler<SearchPeopleContract>,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Seek bar positions index into this table, so the bar's max is 12. Index 0 holds -1, and
     * getRangeProgress maps any non-positive distance to it. For example, a distance of 15 sits at
     * index 8.
     */
    private static final double[] DISTANCES = {-1, 0.1, 0.2, 0.5, 1, 2, 5, 10, 15, 25, 50, 100, 250};
    /**
     * Used by fixFilterLocationDistance when the filter has a location but no distance. It is an
     * exact entry of DISTANCES (index 8), so the seek bar finds a matching position for it.
     */
    private static final double DISTANCE_DEFAULT = 15;

    private SearchResultsArtistsRecyclerAdapter mAdapter;
    private SwipeRefreshLayout mPullRefreshView;
    private RecyclerView mRecycler;
    private LinearLayoutManager mLayoutManager;
    private EndlessRecyclerOnScrollListener mScrollListener;
    /**
     * The next-page link from the last response, passed to APIClient.getArtists. initPaging sets
     * it to null, which makes the next load fetch the first page.
     */
    private String mNextPageUrl;
    private View mEmpty;
    private TextView mEmptyTitle;
    private View mReportButton;
    private VariablesResponse mVariables;
    private String mFilterSummarySeparator;
    /**
     * Session token captured by initPaging at view creation and again on every refresh, so a
     * refresh picks up a token that changed in the meantime.
     */
    private String mToken;
    /**
     * Holds the page staged between the network callback and returnRes. Each successful response
     * replaces it with a fresh list of that page's results.
     */
    private ArrayList<ArtistNew> mLoadingToAddList = new ArrayList<>();

    private HeaderWidget mHeaderWidget;

    /**
     * On failure, the refresh spinner is hidden first. LoginActivity.handleAPIErrors then gets the
     * first chance to handle the status, and a toast appears only when it returns false.
     */
    protected APIClientResponseHandler API_LOAD_MORE_ARTISTS = new APIClientResponseHandler(new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers,
                String responseString, Throwable throwable) {
            showProgress(false);
            if (LoginActivity.handleAPIErrors(getActivity(), statusCode, false)) {
                return;
            }
            showUnknownAPIError();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers,
                String responseString) {
            // The fragment may have been detached while the request ran. Without this check,
            // getString and the view updates below would fail for lack of a context.
            if (getContext() == null) {
                return;
            }
            showProgress(false);
            ArtistsNewResponse response;
            // Malformed JSON is logged with the endpoint path and shown as an unknown error.
            // Paging state is left untouched, so no next link is recorded.
            try {
                response = ArtistsNewResponse.fromJson(responseString,
                        ArtistsNewResponse.class);
            } catch (JsonSyntaxException e) {
                APIClient.logAPIException("rest-api/v1/search/artists/", null, null, responseString, e);
                showUnknownAPIError();
                return;
            }

            // An error payload stops here as well, and the API's error text is appended to the
            // generic message.
            if (response.hasErrors()) {
                showAPIError(getString(R.string.error_api_unknown) + " (" + response.getErrors() + ")");
                return;
            }

            mNextPageUrl = response.next;
            // A missing next link ends paging. stopLoading receives whether this last page still
            // carried results.
            if (TextUtils.isEmpty(mNextPageUrl)) {
                mScrollListener.stopLoading(!response.isEmpty());
            }

            // The results are staged in a new list rather than added to the adapter here, because
            // adapter changes must run on the UI thread in returnRes.
            mLoadingToAddList = new ArrayList<>();
            mLoadingToAddList.addAll(response.results);
            Activity activity = getActivity();
            // If the activity is gone, the staged page is never shown.
            if (activity != null) {
                activity.runOnUiThread(returnRes);
            }

        }
    });

    /**
     * A blank filter. buildFilter falls back to it whenever no filter can be read from a bundle.
     */
    public static SearchPeopleContract getDefaultFilter() {
        return new SearchPeopleContract();
    }

    /**
     * Stores the filter under the key that HeaderWidget.buildFilter reads. A null filter leaves no
     * arguments, so the header starts from the default filter.
     */
    public static SearchArtistsFragment newInstance(SearchPeopleContract filter) {
        SearchArtistsFragment f = new SearchArtistsFragment();
        if (filter != null) {
            Bundle b = new Bundle(1);
            b.putSerializable("com.bravelin.extra.EVENT", filter);
            f.setArguments(b);
        }
        return f;
    }

    /**
     * Appends a staged page or shows the empty state. The empty view appears only when the adapter
     * and the staged page are both empty; its title is a summary of the filter, with
     * R.string.your_criteria as fallback text. Otherwise the insert range starts at the old count:
     * with 20 rows and a page of 10, rows 20 to 29 are announced. An empty page after earlier rows
     * inserts nothing. setLoaded runs in every case so the scroll listener can request again.
     */
    private Runnable returnRes = new Runnable() {

        @Override
        public void run() {
            int count = mAdapter.getItemCount();
            if (count == 0 && mLoadingToAddList.size() == 0) {
                ViewHelper.setVisible(mEmpty, true);
                ViewHelper.setVisible(mRecycler, false);
                SearchPeopleContract filter = mHeaderWidget.getFilter();
                ViewHelper.set(mEmptyTitle, filter.setSearchSummary(getContext(), mFilterSummarySeparator,
                        mHeaderWidget.getFilter().getName(), null, null, null), getString(R.string.your_criteria));
            } else {
                ViewHelper.setVisible(mEmpty, false);
                ViewHelper.setVisible(mRecycler, true);
                mAdapter.addAll(mLoadingToAddList);
                mAdapter.notifyItemRangeInserted(count, mLoadingToAddList.size());
            }
            mScrollListener.setLoaded(mRecycler);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Paging is reset before the views exist so that the first onLoadMore starts from page one
        // with the current token.
        initPaging();
        View v = inflater.inflate(R.layout.fragment_search_artists_new, container, false);

        // The host activity must be a SearchArtistsActivity because of this cast. The header
        // receives the filter from the arguments, and a non-null savedInstanceState replaces it
        // inside the constructor. This fragment serves as both the filter listener and the tab
        // click listener.
        mHeaderWidget = new HeaderWidget(v, (SearchArtistsActivity) getActivity(), this, savedInstanceState,
                HeaderWidget.buildFilter(getArguments()), this, this);

        mVariables = AssetsManager.getVariablesSafe(getActivity());
        // Separator used between parts of the empty-state summary.
        mFilterSummarySeparator = "," + Tools.getNewLine();
        mAdapter = new SearchResultsArtistsRecyclerAdapter(this, true);
        mLayoutManager = new LinearLayoutManager(getContext());
        // The scroll listener shares mLayoutManager with the recycler, which it needs to track
        // scroll position for endless loading.
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this);

        mEmpty = v.findViewById(R.id.empty);
        mEmptyTitle = v.findViewById(R.id.empty_title);

        mReportButton = v.findViewById(R.id.report_button);
        ViewHelper.setClickListener(mReportButton, this);

        mRecycler = v.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(false);
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        // Item change animations are turned off for the list.
        ViewHelper.disableItemChangeAnimations(mRecycler, false);
        // set pull view listener
        mPullRefreshView = v.findViewById(R.id.pull);
        mPullRefreshView.setOnRefreshListener(this);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Disconnects the city autocomplete from the near field before the views are torn down.
        if (mHeaderWidget != null) {
            mHeaderWidget.onDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null if onResume runs without a view having been created.
        if (mAdapter != null) {
            // Refreshes the adapter's copy of the current user's music styles each time the
            // fragment resumes.
            mAdapter.updateCurrentUserMusicStyles();
        }
    }

    /**
     * A null next-page link makes the next onLoadMore request the first page.
     */
    private void initPaging() {
        mToken = Session.instance().getToken();
        mNextPageUrl = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The spinner is turned on directly because showProgress only ever hides it. The first
        // page is then requested through the scroll listener.
        mPullRefreshView.setRefreshing(true);
        mScrollListener.load(mRecycler);
    }

    @Override
    public void showProgress(boolean show) {
        // Only the hide case is handled. Showing is done explicitly in onViewCreated and
        // onRefresh.
        if (mPullRefreshView != null && !show) {
            mPullRefreshView.setRefreshing(false);
        }
    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);

    }

    @Override
    public void showAPIError(String error) {
        FragmentActivity activity = getActivity();
        // Errors that arrive after the fragment has detached are dropped.
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int errorId) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, errorId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int titleId, int errorId) {
        // Resolves both resources and shows them as one toast, joined by a space.
        String title = getString(titleId);
        String error = getString(errorId);
        showAPIError(title, error);
    }

    @Override
    public void showAPIError(String title, String error) {
        showAPIError(Tools.join(" ", new String[]{title, error}));
    }

    @Override
    public void onClick(final View v) {
        // Returns early when detached, because every branch below needs the activity.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.report_button:
                report(activity);
                return;
            case R.id.photo:
                // The adapter maps a clicked child view back to its artist row. A null result
                // means the row no longer exists, and the click is ignored.
                ArtistNew artist = mAdapter.getItem(v);
                if (artist == null) {
                    return;
                }
                PhotoFullActivity.startActivity(activity, "artist", artist.getId());
                return;
            case R.id.item:
                artist = mAdapter.getItem(v);
                if (artist == null) {
                    return;
                }
                PageActivity.startActivity(activity, artist.getId(), "artist");

                return;
            case R.id.follow:
            case R.id.following:
                final ArtistNew item = mAdapter.getItem(v);
                if (item == null) {
                    return;
                }

                // The follow toggle runs only after LoginActivity.authorize reports success. v and
                // item are final so the callback can use them.
                LoginActivity.authorize(getActivity(), new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        attemptToggleFollow(v, item);
                    }
                });
               
                break;
        }
    }

    /**
     * Opens an email draft whose body carries the filter's name and a summary of the filter. It
     * does nothing when the header or its filter is not available yet.
     */
    public void report(Activity activity) {
        if (mHeaderWidget == null) {
            return;
        }
        SearchPeopleContract filter = mHeaderWidget.getFilter();
        if (filter == null) {
            return;
        }
        String subject = getString(R.string.report_subject);
        String body = getString(R.string.report_body, filter.getName(),
                filter.setSearchSummary(getContext(), "," + Tools.getNewLine(), null, null, null, null).toString());
        EmailHelper.startActivity(activity, getString(R.string.contact_email), subject, body);
    }

    private void attemptToggleFollow(View followButton, ArtistNew item) {
        // The row position is captured before the asynchronous call, so the callbacks redraw that
        // row even after the list has changed. On failure the row is redrawn so the button returns
        // to its stored state. On success the returned follow flag is copied onto the local item;
        // the parameter named location holds the returned artist.
        final int position = mAdapter.getPosition(followButton);
        final ArtistNew itemFinal = item;
        new EventMainActivity.Helper<ArtistNew>().attemptToggleFollow(getContext(), item, true, new DoneHandler<ArtistNew>() {
            @Override
            public void onFailure(Throwable throwable) {
                mAdapter.notifyItemChanged(position);
            }

            @Override
            public void onDone(ArtistNew location) {
                itemFinal.is_followed = location.is_followed;
                mAdapter.notifyItemChanged(position);
            }
        });
    }

    @Override
    public void onLoadMore(int page) {
        // The page number is not used here; paging follows mNextPageUrl instead. The filter is
        // read through getFilter, which strips the placeholder city first.
        APIClient.getArtists(getActivity(), mToken, mNextPageUrl, 0, mHeaderWidget.getFilter(), API_LOAD_MORE_ARTISTS);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The header writes its filter under the same key that buildFilter and newInstance use.
        if (mHeaderWidget != null) {
            mHeaderWidget.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onFailure(Throwable throwable) {
    }

    @Override
    public void onFinishLoading(boolean finished) {
    }

    @Override
    public void onDone(SearchPeopleContract event) {
        if (mAdapter == null || mScrollListener == null) {
            // the list is not set up yet
            return;
        }
        // Every filter change the header reports restarts the search from the first page.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // In-flight requests are cancelled first, so that a late page does not land in the cleared
        // list. The page counter is reset, and resumeLoading reverses an earlier stopLoading.
        // initPaging re-reads the token and clears the next link. Clearing the adapter before
        // setLoaded means the next load starts an empty list.
        APIClient.cancelRequests(getContext(), true);
        mPullRefreshView.setRefreshing(true);
        mScrollListener.setPage(0);
        mScrollListener.resumeLoading();
        initPaging();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        mScrollListener.setLoaded(mRecycler);
    }

    /**
     * Delegates to the header. Before the view exists it does nothing.
     */
    public void setFilter(SearchPeopleContract filter, boolean callListener) {
        if (mHeaderWidget != null) {
            mHeaderWidget.setFilter(filter, callListener);
        }
    }

    /**
     * Reached through SearchArtistsFragmentPermissionsDispatcher once the location permission
     * check passes. It does nothing before the header exists.
     */
    public void locateAndSearch() {
        if (mHeaderWidget != null) {
            mHeaderWidget.locateAndSearch();
        }
    }

    @Override
    public void setProgressText(int res) {
    }

    /**
     * This and the next two methods forward location-permission prompts to the host, which must
     * extend BaseActivity.
     */
    public void showRationaleForLocation(PermissionRequest request) {
        ((BaseActivity) getActivity()).showRationaleForLocation(request);
    }

    public void showDeniedForLocation() {
        ((BaseActivity) getActivity()).showDeniedForLocation();
    }

    public void showNeverAskForLocation() {
        ((BaseActivity) getActivity()).showNeverAskForLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the permission result to the dispatcher, which decides whether locateAndSearch
        // runs.
        SearchArtistsFragmentPermissionsDispatcher.onRequestPermissionsResult(SearchArtistsFragment.this, requestCode, grantResults);
    }

    @Override
    public String getStatEventName() {
        // Name under which this screen is reported in statistics.
        return "Search Artists";
    }

    @Override
    public boolean isSendingStatsOnChangingTab() {
        return true;
    }

    /**
     * Search header with the filter tabs and their inputs
     */
    private static class HeaderWidget implements View.OnClickListener, DoneHandler<Location> {

        /**
         * Host activity, used for resources, location lookup and hiding the keyboard.
         */
        private final SearchArtistsActivity mActivity;
        private final SearchArtistsFragment mFragment;
        private final TabsWidget mTabs;

        private final View mNameContainer;
        private final View mNameClear;
        private final EditText mNameText;
        private final View mNearContainer;
        private final View mNearClear;
        private final AutoCompleteTextView mNearText;

        private final View mRangeContainer;
        private final TextView mRangeText;
        private final SeekBar mRangeSeekBar;

        private final DelayedTextWatcher mNameTextWatcher;

        /**
         * Receives the filter after each committed edit. In practice this is the fragment, whose
         * onDone restarts the search.
         */
        private final DoneHandler<SearchPeopleContract> mListener;
        private final View mRoot;
        private final View mNearButton;
        /**
         * The one filter instance, shared with the fragment through getFilter. Edits mutate it in
         * place and are not copied.
         */
        private SearchPeopleContract mFilter;

        private final AppicGeocoderAutocompleteCity mCityAutocomplete;

        public HeaderWidget(View root, SearchArtistsActivity activity, SearchArtistsFragment fragment, final Bundle currentState,
                SearchPeopleContract event, DoneHandler<SearchPeopleContract> listener, View.OnClickListener tabClickListener) {
            mActivity = activity;
            mFragment = fragment;
            // A null filter becomes the default. A saved bundle replaces it outright and falls
            // back to the default filter when the bundle lacks the key.
            mFilter = event == null ? buildFilter(null) : event;
            if (currentState != null) {
                onLoadInstanceState(currentState);
            }
            mListener = listener;
            mRoot = root;
            // Created with this header as its click listener, so tab clicks reach onClick below.
            // mRoot must already be set because TabsWidget looks up its views through it.
            mTabs = new TabsWidget(this);
            mNameContainer = root.findViewById(R.id.name_search_container);
            mNameClear = root.findViewById(R.id.name_clear);
            mNameText = root.findViewById(R.id.name);
            mNameText.addTextChangedListener(new ClearTextWatcher(mNameClear));

            // After a 500 pause in typing, the filter is updated only when the text differs from
            // the filter's name. Programmatic sets of the same name therefore do not start a new
            // search.
            mNameTextWatcher = new DelayedTextWatcher(activity, 500) {
                @Override
                public void afterTextChangedDelayed() {
                    if (mFilter != null) {
                        String name = mNameText.getText().toString();
                        if (TextUtils.equals(mFilter.getName(), name)) {
                            return;
                        }
                        mFilter.setName(name);
                        mTabs.setData(mFilter);
                        if (mListener != null) {
                            mListener.onDone(mFilter);
                        }
                    }
                }
            };
            mNameText.addTextChangedListener(mNameTextWatcher);
            mNameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only a delivered Enter key event commits the name. IME action callbacks with
                    // a null event return false and are left to the default handling.
                    if (event != null) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            if (mFilter == null) {
                                return false;
                            }
                            mFilter.setName(mNameText.getText().toString());
                            setFilterData();
                            clearFocus();
                            if (mListener != null) {
                                mListener.onDone(mFilter);
                            }
                            return true;
                        }
                    }
                    return false;
                }
            });

            mNearContainer = root.findViewById(R.id.near_search_container);
            mNearClear = root.findViewById(R.id.near_clear);
            mNearText = root.findViewById(R.id.near);
            mNearText.addTextChangedListener(new ClearTextWatcher(mNearClear));
            mNearText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (event != null) {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            if (mFilter == null) {
                                return false;
                            }
                            // Coordinates are cleared before geocoding the typed city. If the
                            // lookup fails, hasLocation is false, a toast appears and no search
                            // starts. If it succeeds, the views are refreshed and the listener is
                            // notified.
                            mFilter.setLat(null);
                            mFilter.setLon(null);
                            mFilter.setCity(mNearText.getText().toString());

                            LocationHelper.fillLatLonFromCity(v.getContext(), mFilter);

                            if (!mFilter.hasLocation()) {
                                Toast.makeText(v.getContext(), R.string.error_city_not_found, Toast.LENGTH_SHORT).show();
                            } else {
                                setFilterData();
                                clearFocus();
                                if (mListener != null) {
                                    mListener.onDone(mFilter);
                                }
                            }
                            return true;
                        }
                    }
                    return false;
                }
            });
            mCityAutocomplete = new AppicGeocoderAutocompleteCity(root.getContext());
            // Picking an autocomplete suggestion arrives in onDone(Location) below.
            mCityAutocomplete.setLatLngHandler(this);
            mCityAutocomplete.connect(mNearText);

            mNearButton = root.findViewById(R.id.locate_button);

            mRangeContainer = root.findViewById(R.id.range_search_container);
            mRangeText = root.findViewById(R.id.around_text);

            mRangeSeekBar = root.findViewById(R.id.range);
            // With a max of 12, every bar position is a valid index into DISTANCES.
            mRangeSeekBar.setMax(DISTANCES.length - 1);
            mRangeSeekBar.setProgress(getRangeProgress(mFilter));
            mRangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                    updateRange(progressValue);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    updateRange(seekBar.getProgress());
                    // When the chosen distance does not count as one, the city, country and
                    // coordinates are cleared as well.
                    if (!mFilter.hasDistance()) {
                        clearFilterLocation();
                    }

                    // Normalizes the filter so that a distance without a city gets the session
                    // city, and the near field and tabs show the result.
                    fixFilterLocationDistance(mFilter);
                    ViewHelper.set(mNearText, mFilter.getCity(), "");
                    mTabs.setData(mFilter);

                    if (mListener != null) {
                        mListener.onDone(mFilter);
                    }
                }
            });
            updateRange(mRangeSeekBar.getProgress());

            ViewHelper.setClickListener(this, mNameClear, mNearClear, mNearButton);

            FontHelper.setTypeface(root);

            // repairListener is true so that restoring the name does not wake the delayed watcher
            // and fire a search during construction.
            setFilterData(false, true);
            clearFocus();

            // Selects the name tab, which also opens the name panel through onClick.
            mTabs.init();
        }

        /**
         * Clears only the location fields. The distance is kept, so callers that also want it
         * cleared must reset it themselves.
         */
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

        public void onDestroy() {
            // Disconnects the autocomplete from the near field so it stops feeding suggestions
            // once the view is destroyed.
            if (mCityAutocomplete != null) {
                mCityAutocomplete.disconnect(mNearText);
            }
        }

        /**
         * Finds the bar position for the filter's distance. Non-positive distances become -1 and
         * map to 0. Values not in the table also fall back to 0. For example, 15 gives 8, 3 gives
         * 0 and 0 gives 0.
         */
        private static int getRangeProgress(SearchPeopleContract filter) {
            double distance = filter.getDistance();
            if (distance <= 0) {
                distance = -1;
            }

            for (int i = 0; i < DISTANCES.length; i++) {
                if (DISTANCES[i] == distance) {
                    return i;
                }
            }

            return 0;
        }

        /**
         * A null filter is replaced by the default. The listener is notified only when
         * callListener is true, so callers can set a filter without starting a search.
         */
        public void setFilter(SearchPeopleContract filter, boolean callListener) {
            mFilter = filter;
            if (mFilter == null) {
                mFilter = buildFilter(null);
            }
            setFilterData();
            clearFocus();

            if (callListener && mListener != null) {
                mListener.onDone(mFilter);
            }
        }

        private void setFilterData() {
            setFilterData(true, false);
        }

        /**
         * Normalizes the filter first, then pushes name, city and distance into the views. Setting
         * the seek bar triggers onProgressChanged; updateRange is also called directly. When
         * repairListener is false, setting the name still reaches the delayed watcher, which
         * returns early because the name already matches.
         */
        private void setFilterData(boolean updateTabs, boolean repairListener) {
            if (mFilter != null) {
                fixFilterLocationDistance(mFilter);
                if (repairListener) {
                    // set the name without triggering the delayed watcher
                    mNameText.removeTextChangedListener(mNameTextWatcher);
                }
                ViewHelper.set(mNameText, mFilter.getName(), "");
                if (repairListener) {
                    mNameText.addTextChangedListener(mNameTextWatcher);
                }
                ViewHelper.set(mNearText, mFilter.getCity(), "");
                mRangeSeekBar.setProgress(getRangeProgress(mFilter));
                updateRange(mRangeSeekBar.getProgress());
                if (updateTabs) {
                    mTabs.setData(mFilter);
                }
            }
        }

        private void fixFilterLocationDistance(SearchPeopleContract filter) {
            // if the distance is set, but city not set, default to the session city
            if (filter.hasDistance() && !filter.hasCity()) {
                filter.setCity(Session.instance().getCity());
            }
            // if location is set, but distance not set, default to 15
            if (filter.hasLocation() && !filter.hasDistance()) {
                filter.setDistance(DISTANCE_DEFAULT);
            }
        }

        private void clearFocus() {
            mNameText.clearFocus();
            mNearText.clearFocus();
            // Also hides the soft keyboard for the host activity.
            BaseActivity.hideKeyboard(getActivity());
        }

        private void onLoadInstanceState(Bundle savedInstanceState) {
            // Reads the same key that onSaveInstanceState writes.
            mFilter = buildFilter(savedInstanceState);
        }

        public void onSaveInstanceState(Bundle outState) {
            outState.putSerializable("com.bravelin.extra.EVENT", mFilter);
        }

        @Override
        public void onClick(View v) {
            // Tab clicks arrive here after TabsWidget has highlighted the tab. The filter_date tab
            // has no case, so clicking it only changes the highlight.
            switch (v.getId()) {
                case R.id.filter_city:
                    clearFocus();
                    toggleContainer(mNearContainer);
                    break;
                case R.id.filter_distance:
                    clearFocus();
                    toggleContainer(mRangeContainer);
                    break;
                case R.id.filter_name:
                    clearFocus();
                    toggleContainer(mNameContainer);
                    break;
                case R.id.filter_music_styles:
                    clearFocus();
                    final MusicStylesPickerDialog mspd = new MusicStylesPickerDialog(getActivity());
                    mspd.setSelected(mFilter.getMusicStylesArray());
                    mspd.setHandler(new DoneHandler<Collection<String>>() {
                        @Override
                        public void onFailure(Throwable throwable) {
                        }

                        @Override
                        public void onDone(Collection<String> params) {
                            // An empty selection is stored as null rather than as an empty string.
                            // The header title comes from the dialog's own selection summary.
                            String join = params == null ? null : Tools.join(",", params);
                            if (TextUtils.isEmpty(join)) {
                                join = null;
                            }
                            mFilter.setMusicStylesTitle(mspd.getHeaderSelection());
                            mFilter.setMusicStyles(join);
                            setFilterData();
                            if (mListener != null) {
                                mListener.onDone(mFilter);
                            }
                        }
                    });
                    mspd.show();
                    break;
                case R.id.name_clear:
                    // Unlike near_clear, this case does not call the listener itself.
                    mFilter.setName(null);
                    setFilterData();
                    clearFocus();
                    break;
                case R.id.near_clear:
                    // Clears the location and the distance together, empties the field and
                    // restarts the search.
                    clearFilterLocation();
                    mFilter.setDistance(null);
                    setFilterData();
                    clearFocus();
                    mNearText.setText("");
                    if (mListener != null) {
                        mListener.onDone(mFilter);
                    }
                    break;
                case R.id.locate_button:
                    // Goes through the permission dispatcher, which calls the fragment's
                    // locateAndSearch once the location permission is available.
                    SearchArtistsFragmentPermissionsDispatcher.locateAndSearchWithPermissionCheck(mFragment);
                    break;
            }
        }

        /**
         * Shows only the panel whose id matches and hides the other two, so at most one input
         * panel is open at a time.
         */
        private void toggleContainer(View toggledContainer) {
            toggleContainer(mNameContainer, mNameContainer.getId() == toggledContainer.getId());
            toggleContainer(mNearContainer, mNearContainer.getId() == toggledContainer.getId());
            toggleContainer(mRangeContainer, mRangeContainer.getId() == toggledContainer.getId());
        }

        private void toggleContainer(View container, boolean visible) {
            ViewHelper.setVisible(container, visible);
        }

        public void locateAndSearch() {
            if (mFilter != null) {
                // City and country are blanked before filling from the device location, so values
                // from an earlier search are not left behind.
                mFilter.setCity("");
                mFilter.setCountry("");
                mFilter.setCountry_name("");
            }
            // When fillLocation returns false, a GPS-off toast appears and the filter is not
            // committed.
            if (!LocationHelper.fillLocation(mActivity, true, mFilter)) {
                Toast.makeText(mActivity, R.string.error_gps_off, Toast.LENGTH_SHORT).show();
                return;
            }

            if (!mFilter.hasCity()) {
                // Without a resolved city, a placeholder label is shown in the near field.
                // getFilter strips it again before the filter is sent.
                mFilter.setCity(mActivity.getString(R.string.your_location));
            }

            setFilterData();
            clearFocus();
            if (mListener != null) {
                mListener.onDone(mFilter);
            }
        }

        public String getActualNearText() {
            return mNearText.getText().toString();
        }

        /**
         * Inner class that uses the header's mRoot and getActivity, and notifies the header when a
         * tab is clicked.
         */
        private class TabsWidget implements View.OnClickListener {

            private final TextView mNameTab;
            private final TextView mCityTab;
            private final TextView mDistanceTab;
            private final TextView mDateTab;
            private final TextView mMusicStylesTab;
            private final View.OnClickListener listener;

            private final int tabTextSelected;
            private final int tabTextUnselected;
            private final int tabBackgroundSelectedResId;
            private final int tabBackgroundUnelectedResId;

            private final HorizontalScrollView mScroll;

            private final MusicStylesPickerRecyclerAdapter.MusicStylesManager mMusicStylesManager;

            public TabsWidget(View.OnClickListener listener) {
                this.listener = listener;
                mMusicStylesManager = new MusicStylesPickerRecyclerAdapter.MusicStylesManager(
                        AssetsManager.getPreferencesSafe(mRoot.getContext()), AssetsManager.getVariablesSafe());

                mScroll = mRoot.findViewById(R.id.filters_container);
                mNameTab = mRoot.findViewById(R.id.filter_name);
                mCityTab = mRoot.findViewById(R.id.filter_city);
                mDistanceTab = mRoot.findViewById(R.id.filter_distance);
                mDateTab = mRoot.findViewById(R.id.filter_date);
                mMusicStylesTab = mRoot.findViewById(R.id.filter_music_styles);

                // Tab colors are resolved once, here, and reused by toggleSelected.
                tabTextSelected = ContextCompat.getColor(getActivity(), R.color.text_light);
                tabTextUnselected = ContextCompat.getColor(getActivity(), R.color.venue_teal_dark);
                tabBackgroundSelectedResId = R.drawable.bg_search_option_selected;
                tabBackgroundUnelectedResId = R.drawable.bg_search_option;

                ViewHelper.setClickListener(this,
                        mNameTab,
                        mCityTab,
                        mDistanceTab,
                        mDateTab,
                        mMusicStylesTab
                );
            }

            public void toggleSelected(TextView tab, boolean selected) {
                tab.setTextColor(selected ? tabTextSelected : tabTextUnselected);
                tab.setBackgroundResource(selected ? tabBackgroundSelectedResId : tabBackgroundUnelectedResId);
            }

            /**
             * Highlights only the tab whose id matches and scrolls the tab strip so that tab is
             * centered.
             */
            public void setTabs(int selectedTabResId) {
                toggleSelected(mNameTab, mNameTab.getId() == selectedTabResId);
                toggleSelected(mCityTab, mCityTab.getId() == selectedTabResId);
                toggleSelected(mDistanceTab, mDistanceTab.getId() == selectedTabResId);
                toggleSelected(mDateTab, mDateTab.getId() == selectedTabResId);
                toggleSelected(mMusicStylesTab, mMusicStylesTab.getId() == selectedTabResId);

                ViewHelper.scrollToViewCentered(mScroll, mRoot.findViewById(selectedTabResId));
            }

            /**
             * Names and cities longer than 20 characters are truncated. Each empty value falls
             * back to the tab's label, and ViewHelper.set's result decides the italic style. The
             * date tab is not updated here.
             */
            public void setData(SearchPeopleContract filter) {
                FontHelper.toggleTypefaceItalic(mNameTab, ViewHelper.set(mNameTab, Tools.truncate(filter.getName(), 20), getString(R.string.artist_name)));
                FontHelper.toggleTypefaceItalic(mCityTab, ViewHelper.set(mCityTab, Tools.truncate(filter.getCity(), 20), getString(R.string.city)));
                FontHelper.toggleTypefaceItalic(mDistanceTab, ViewHelper.set(mDistanceTab, filter.getDistanceDisplay(), getString(R.string.distance)));
                FontHelper.toggleTypefaceItalic(mMusicStylesTab, ViewHelper.set(mMusicStylesTab, filter.getMusicStylesTitle(), getString(R.string.music_styles)));
            }

            public String getString(int resId) {
                return getActivity().getString(resId);
            }

            @Override
            public void onClick(View v) {
                setTabs(v.getId());
                if (listener != null) {
                    listener.onClick(v);
                }
            }

            public void init() {
                // Selects the name tab by simulating a click on it.
                onClick(mNameTab);
            }

        }

        @Override
        public void onDone(Location location) {
            // A picked suggestion supplies the coordinates, while the city is taken from the
            // field's current text. The search is then committed.
            if (mFilter != null) {
                mFilter.setLat(location.lat);
                mFilter.setLon(location.lon);
                mFilter.setCity(mNearText.getText().toString());
                setFilterData();
                clearFocus();
                if (mListener != null) {
                    mListener.onDone(mFilter);
                }
            }
        }

        public SearchArtistsActivity getActivity() {
            return mActivity;
        }

        public SearchPeopleContract getFilter() {
            // Removes the placeholder city set by locateAndSearch before returning. This mutates
            // the shared filter, so the placeholder disappears from later summaries while the
            // coordinates remain.
            if (mFilter != null && TextUtils.equals(mFilter.getCity(), getActivity().getString(R.string.your_location))) {
                mFilter.setCity(null);
            }
            return mFilter;
        }

        /**
         * Reads the filter from a bundle under the shared key. A null bundle, a missing key or a
         * null value all yield the default filter.
         */
        public static SearchPeopleContract buildFilter(Bundle otherState) {
            SearchPeopleContract event = null;
            if (otherState != null) {
                if (otherState.containsKey("com.bravelin.extra.EVENT")) {
                    event = (SearchPeopleContract) otherState.getSerializable("com.bravelin.extra.EVENT");
                }
            }
            if (event == null) {
                return getDefaultFilter();
            }
            return event;
        }

        private void updateRange(int progressValue) {
        }

        @Override
        public void onFailure(Throwable throwable) {
        }

        public String getDistanceText() {
            return mRangeText.getText().toString();
        }

    }
}
