/*
 * Shows a paged, pull-to-refresh list of venues that match a search filter, which the user edits
 * through a row of filter tabs and drop-down panels. The nested HeaderWidget owns the single
 * filter object (name, city and coordinates, distance, date, music styles), keeps its views in
 * step with it, and calls the fragment's onDone after each committed change. onDone runs
 * onRefresh, which cancels pending requests, resets paging and empties the adapter; pages are then
 * requested through onLoadMore by the endless scroll listener, which is built with this fragment
 * as its load-more callback. Each response is parsed in API_LOAD_MORE_VENUES, its next-page URL is
 * kept, and its items are handed to returnRes on the UI thread, which appends them or shows an
 * empty-state summary. The filter is kept across recreation in the saved-instance bundle under the
 * same key the fragment arguments use.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.DialogInterface;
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

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.MusicStylesPickerRecyclerAdapter;
import com.bravelin.adapters.SearchVenueRecyclerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.NewVenuesLightResponse;
import com.bravelin.api.contracts.SearchEventVenueContract;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.Location;
import com.bravelin.api.data.VenueNewLight;
import com.bravelin.session.Session;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.EmailHelper;
import com.bravelin.tools.LocationHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.ui.ClearTextWatcher;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.SearchVenuesActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.MusicStylesPickerDialog;
import com.bravelin.view.widget.DelayedTextWatcher;
import com.bravelin.view.widget.autocomplete.implementations.AppicGeocoderAutocompleteCity;
import com.google.gson.JsonSyntaxException;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import permissions.dispatcher.PermissionRequest;

public class SearchVenuesFragment extends BaseFragment implements APIActivity, View.OnClickListener, EndlessRecyclerOnScrollListener.OnLoadMoreListener
        , DoneHandler<SearchEventVenueContract>, SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Used when a filter has a location but no distance; it is also one of the DISTANCES steps, so
     * getRangeProgress can map it to a seek bar position (index 8).
     */
    private static final double DISTANCE_DEFAULT = 15;

    /**
     * Seek bar steps: progress i selects DISTANCES[i], so the bar's maximum is length - 1 = 12.
     * Index 0 holds -1, which is also where getRangeProgress sends any distance of zero or below.
     */
    private static final double[] DISTANCES = {-1, .1d, .2d, .5d, 1, 2, 5, 10, DISTANCE_DEFAULT, 25, 50, 100, 250};

    private HeaderWidget mHeaderWidget;
    private View mEmpty;
    private TextView mEmptyTitle;
    private RecyclerView mRecycler;
    private View mReportButton;

    private SearchVenueRecyclerAdapter mAdapter;
    private SwipeRefreshLayout mPullRefreshView;
    private LinearLayoutManager mLayoutManager;
    private EndlessRecyclerOnScrollListener mScrollListener;
    /**
     * Passed to setSearchSummary when the empty-state text and the report email body are built.
     */
    private VariablesResponse mVariables;
    /**
     * Separator for the empty-state summary; report builds the same separator inline.
     */
    private String mFilterSummarySeparator;

    // new pagination
    private String mNextPageUrl;
    // login session
    private String mToken;

    /*
     * DATA RETRIEVE
     */

    @Override
    public String getStatEventName()
    {
        return "Search Venues";
    }

    /**
     * Each call returns a new contract, so callers never share one filter instance.
     */
    public static SearchEventVenueContract getDefaultFilter()
    {
        return new SearchEventVenueContract();
    }

    /**
     * With null data no arguments are set, and HeaderWidget.buildFilter then falls back to the
     * default filter. The key matches the one used for saved state, so buildFilter reads arguments
     * and saved state the same way.
     */
    public static SearchVenuesFragment newInstance(SearchEventVenueContract data)
    {
        SearchVenuesFragment frag = new SearchVenuesFragment();

        if (data != null)
        {
            // new search
            Bundle b = new Bundle(1);
            b.putSerializable("com.bravelin.extra.EVENT", data);
            frag.setArguments(b);
        }

        return frag;
    }

    @Override
    public boolean isSendingStatsOnChangingTab()
    {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Reset before the views are built so the first load starts with no next-page URL and the
        // current session token.
        initPaging();

        View root = inflater.inflate(R.layout.fragment_search_venues_new, container, false);
        // The fragment is both the DoneHandler and the click listener passed to the header. The
        // cast requires the host to be a SearchVenuesActivity. The filter comes from the arguments
        // here, and the header's constructor replaces it with the saved one when
        // savedInstanceState holds it.
        mHeaderWidget = new HeaderWidget(root, (SearchVenuesActivity) getActivity()
                , this, savedInstanceState, HeaderWidget.buildFilter(getArguments()), this, this);
        mVariables = AssetsManager.getVariablesSafe(getActivity());
        mFilterSummarySeparator = "," + Tools.getNewLine();

        // init widgets
        mAdapter = new SearchVenueRecyclerAdapter(this);
        mLayoutManager = new LinearLayoutManager(getContext());
        // The listener gets this fragment as its load-more callback, so onLoadMore is where pages
        // are requested.
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this);
        mEmpty = root.findViewById(R.id.empty);
        mEmptyTitle = root.findViewById(R.id.empty_title);
        mReportButton = root.findViewById(R.id.report_button);

        mRecycler = root.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(false);
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        // Item change animations are switched off for this list.
        ViewHelper.disableItemChangeAnimations(mRecycler, false);

        mPullRefreshView = root.findViewById(R.id.pull);
        // A pull gesture runs onRefresh, the same path a filter change takes.
        mPullRefreshView.setOnRefreshListener(this);

        // init listeners
        ViewHelper.setClickListener(this, mReportButton);

        return root;
    }

    @Override
    public void onDestroyView()
    {
        // Disconnects the city autocomplete from the near field while that field still exists. The
        // header is only built in onCreateView, so it may be null here.
        if (mHeaderWidget != null)
            mHeaderWidget.onDestroy();

        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Leaves mNextPageUrl null, so the next onLoadMore passes a null URL, which is how a fresh
     * search is requested. The token is read again so a login or logout since the last search is
     * picked up.
     */
    private void initPaging()
    {
        mToken = Session.instance().getToken();
        mNextPageUrl = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Shows the spinner and asks the scroll listener to start the first load as soon as the
        // view exists.
        mPullRefreshView.setRefreshing(true);
        mScrollListener.load(mRecycler);
    }

    /**
     * No progress text is shown; the swipe spinner alone marks loading.
     */
    @Override
    public void setProgressText(int message)
    {

    }


    /**
     * Only hides the spinner. Showing it is done directly in onViewCreated and onRefresh, so a
     * call with true has no effect.
     */
    @Override
    public void showProgress(boolean show)
    {
        if (mPullRefreshView != null && !show)
            mPullRefreshView.setRefreshing(false);
    }

    // -------------------------------------------------------------------------
    // errors
    // -------------------------------------------------------------------------

    @Override
    public void showUnknownAPIError()
    {
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void showAPIError(String errors)
    {
        // Response callbacks can arrive after the fragment is detached; without an activity the
        // toast is skipped.
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        Toast.makeText(activity, errors, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void showAPIError(@StringRes int errorsId)
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        Toast.makeText(activity, errorsId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(@StringRes int title, @StringRes int message)
    {
        // Both resources are resolved and joined with a space, then shown as a single toast.
        showAPIError(getString(title), getString(message));
    }

    @Override
    public void showAPIError(String title, String message)
    {
        showAPIError(Tools.join(" ", title, message));
    }

    @Override
    public void onClick(View view)
    {
        // Clicks that arrive after detach are ignored.
        Activity activity = getActivity();
        if (activity == null)
            return;

        switch (view.getId())
        {

            case R.id.item:
                // The adapter resolves the venue from the clicked row view; a null result opens
                // nothing.
                VenueNewLight venue = mAdapter.getItem(view);
                if (venue != null)
                    PageActivity.startActivity(activity, venue.getId(), "venue");
                break;

            case R.id.report_button:
                report(activity);
                break;

        }
    }

    /**
     * Builds a pre-filled email whose body holds the filter name and a summary of the other
     * criteria, using the texts currently shown in the near field and distance label. The name
     * slot of setSearchSummary gets null here because the name is already the body's first format
     * argument. Nothing is sent when the header or its filter is missing.
     */
    public void report(Activity activity)
    {
        if (mHeaderWidget == null)
            return;

        SearchEventVenueContract filter = mHeaderWidget.getFilter();
        if (filter == null)
            return;

        String subject = getString(R.string.report_subject);
        String body = getString(R.string.report_body, filter.getName()
                , filter.setSearchSummary(getContext(), "," + Tools.getNewLine()
                        , null
                        , mHeaderWidget.getActualNearText(), mHeaderWidget.getDistanceText(), mVariables)
                        .toString());

        EmailHelper.startActivity(activity, getString(R.string.contact_email), subject, body);
    }


    /**
     * Handles every page request made by onLoadMore. It parses the page, stores the next-page URL,
     * and passes the items to returnRes on the UI thread.
     */
    protected APIClientResponseHandler API_LOAD_MORE_VENUES = new APIClientResponseHandler(new TextCachedHttpResponseHandler()
    {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString)
        {
            // A late response for a detached fragment is dropped before it touches any view.
            if (getContext() == null)
                return;

            // The spinner stops before parsing, so it also stops on the error paths below.
            showProgress(false);
            NewVenuesLightResponse data;
            try
            {
                data = NewVenuesLightResponse.fromJson(responseString, NewVenuesLightResponse.class);
            }
            catch (JsonSyntaxException jse)
            {
                // On malformed JSON the throwable is recorded and a generic error is shown. The
                // list and the next-page URL stay as they were.
                setThrowable(jse);
                showUnknownAPIError();
                return;
            }

            if (data.hasErrors())
            {
                // Server-side errors are shown after the generic message, inside parentheses.
                showAPIError(getString(R.string.error_api_unknown) + " (" + data.getErrors() + ")");
                return;
            }

            mNextPageUrl = data.next;
            // No next URL marks this page as the last one. The listener is told whether that page
            // held any venues.
            if (TextUtils.isEmpty(mNextPageUrl))
                mScrollListener.stopLoading(!data.isEmpty());

            // A new list for each response, so returnRes sees only this page's items. It must be
            // assigned before returnRes is posted, because the Runnable reads the field.
            mLoadingToAddList = new ArrayList<>();
            mLoadingToAddList.addAll(data.results);

            // synchronize
            FragmentActivity activity = getActivity();
            if (activity != null)
                activity.runOnUiThread(returnRes);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error)
        {
            showProgress(false);

            // The login screen's handler gets the first chance to deal with the status code; the
            // generic toast shows only when it does not handle it.
            if (!LoginActivity.handleAPIErrors(getActivity(), statusCode, false))
                showUnknownAPIError();
        }

    });

    /**
     * Runs on the UI thread after each successful page. It either appends the page to the adapter
     * or, when nothing at all was found, swaps the list for the empty view.
     */
    private Runnable returnRes = new Runnable()
    {
        @Override
        public void run()
        {
            // Counted before adding, so the insert range starts at the old end: with 20 rows shown
            // and 10 arriving, notifyItemRangeInserted(20, 10) is sent.
            final int previousCount = mAdapter.getItemCount(); // before
            // The empty state needs both an empty adapter and an empty page, which means the first
            // page of a search returned nothing. An empty later page only inserts zero rows.
            if (previousCount == 0 && mLoadingToAddList.size() == 0) {
                ViewHelper.setVisible(mEmpty, true);
                ViewHelper.setVisible(mRecycler, false);

                // The summary covers every criterion, including the name. The your_criteria string
                // is passed to ViewHelper.set as the fallback text.
                ViewHelper.set(mEmptyTitle, mHeaderWidget.getFilter()
                        .setSearchSummary(getContext(), mFilterSummarySeparator, mHeaderWidget.getFilter().getName()
                                , mHeaderWidget.getActualNearText(), mHeaderWidget.getDistanceText(), mVariables)
                        , getString(R.string.your_criteria));
            } else {
                ViewHelper.setVisible(mEmpty, false);
                ViewHelper.setVisible(mRecycler, true);

                mAdapter.addAll(mLoadingToAddList);
                mAdapter.notifyItemRangeInserted(previousCount, mLoadingToAddList.size());
            }

            // Called in both branches, so the scroll listener is released after every page, found
            // or empty.
            mScrollListener.setLoaded(mRecycler);
        }
    };


    // pagination
    private ArrayList<VenueNewLight> mLoadingToAddList = new ArrayList<>();

    /**
     * The page number is not used. Paging follows mNextPageUrl, which the last response set and
     * initPaging clears. The filter is read through getFilter, so the current-location placeholder
     * city is removed before the request.
     */
    @Override
    public void onLoadMore(int page)
    {
        APIClient.getEventsOrVenues(getActivity(), mToken,
                mNextPageUrl, 0, "venue", mHeaderWidget.getFilter(), API_LOAD_MORE_VENUES);
    }

    /**
     * Part of DoneHandler; only onDone is used by this fragment.
     */
    @Override
    public void onFailure(Throwable error)
    { }

    @Override
    public void onFinishLoading(boolean success)
    { }

    // handle swipe to refresh
    @Override
    public void onRefresh()
    {
        // Pending requests are cancelled first so that a page for the previous filter is not
        // appended after the list is cleared.
        APIClient.cancelRequests(getContext(), true);

        mPullRefreshView.setRefreshing(true);
        // The page counter goes back to 0, and loading is resumed in case stopLoading ended the
        // previous search.
        mScrollListener.setPage(0);
        mScrollListener.resumeLoading();
        // Clears the next-page URL, so the following request starts the new search from its first
        // page.
        initPaging();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        // Releases the scroll listener, as returnRes does after each page, now with an empty list.
        mScrollListener.setLoaded(mRecycler);
    }

    /**
     * Does nothing before onCreateView has built the header. When sendToListener is true, the
     * header's onDone call starts a refresh.
     */
    public void setFilter(SearchEventVenueContract filter, boolean sendToListener)
    {
        if (mHeaderWidget != null)
            mHeaderWidget.setFilter(filter, sendToListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stores the current filter under the same key newInstance uses, so onCreateView restores
        // it on recreation.
        if (mHeaderWidget != null)
            mHeaderWidget.onSaveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    // insert filtering dialogs into screen
    private static class HeaderWidget implements View.OnClickListener, DoneHandler<Location>, DatePickerDialog.OnDateSetListener
    {
        /**
         * The one filter object that every control changes in place. The fragment reads it through
         * getFilter. setFilter may replace it, and a null value there is turned into the default
         * filter.
         */
        private SearchEventVenueContract mFilter;

        private final SearchVenuesActivity mActivity;
        private final SearchVenuesFragment mFragment;
        /**
         * Told after each committed filter change; here that is the fragment, which then refreshes
         * the list.
         */
        private final DoneHandler<SearchEventVenueContract> mListener;
        private final View mRoot;

        private final TabsWidget mTabs;

        private final View mNameContainer;
        private final View mNameClear;
        private final EditText mNameText;
        /**
         * Kept as a field so setFilterData can detach it while writing a saved name into the
         * field.
         */
        private final DelayedTextWatcher mNameTextWatcher;

        private final View mNearContainer;
        private final View mNearClear;
        private final AutoCompleteTextView mNearText;
        private final AppicGeocoderAutocompleteCity mCityAutocomplete;
        private final View mNearButton;

        private final View mRangeContainer;
        private final TextView mRangeText;
        private final SeekBar mRangeSeekBar;

        public SearchVenuesActivity getActivity()
        {
            return mActivity;
        }

        public View getRoot()
        {
            return mRoot;
        }

        /**
         * Reads the filter from fragment arguments or from saved state, both stored under the same
         * key. A null bundle, a missing key or a null value gives the default filter.
         */
        public static SearchEventVenueContract buildFilter(Bundle savedInstanceState)
        {
            SearchEventVenueContract query = null;

            if (savedInstanceState != null && savedInstanceState.containsKey("com.bravelin.extra.EVENT"))
                query = (SearchEventVenueContract) savedInstanceState.getSerializable("com.bravelin.extra.EVENT");

            if (query == null)
                return getDefaultFilter();

            return query;
        }

        /**
         * Order matters: the filter is settled and saved state applied before any widget is set
         * up, because the seek bar and setFilterData read mFilter. The listener is stored only
         * after onLoadInstanceState, which does not use it.
         */
        public HeaderWidget(View root, final SearchVenuesActivity activity
                , SearchVenuesFragment fragment, Bundle savedInstanceState
                , SearchEventVenueContract filter, DoneHandler<SearchEventVenueContract> listener
                , View.OnClickListener clickListener)
        {
            mActivity = activity;
            mFragment = fragment;

            mFilter = filter == null ? buildFilter(null) : filter;

            // build filter from saved instance
            onLoadInstanceState(savedInstanceState);

            mListener = listener;
            // Must be assigned before TabsWidget is built, because that class's constructor and
            // its field initialiser look up views and the context through mRoot.
            mRoot = root;

            /*
             * init widgets
             */


            mTabs = new TabsWidget(this);

            mNameContainer = root.findViewById(R.id.name_search_container);
            mNameClear = root.findViewById(R.id.name_clear);

            mNameText = root.findViewById(R.id.name);
            // Separate from the delayed watcher; ClearTextWatcher is given the clear button so it
            // can follow the field's text.
            mNameText.addTextChangedListener(new ClearTextWatcher(mNameClear));
            // Applies typed text 500 ms after typing pauses. The equality check skips the refresh
            // when the text already matches the filter, for example when setFilterData writes the
            // same name back while this watcher is still attached.
            mNameTextWatcher = new DelayedTextWatcher(activity, 500)
            {
                @Override
                public void afterTextChangedDelayed()
                {
                    if (mFilter == null)
                        return;

                    String text = mNameText.getText().toString();
                    if (!TextUtils.equals(mFilter.getName(), text))
                    {
                        mFilter.setName(text);
                        mTabs.setData(mFilter);

                        if (mListener != null)
                            mListener.onDone(mFilter);
                    }
                }
            };
            mNameText.addTextChangedListener(mNameTextWatcher);

            mNameText.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // Only a real Enter key event commits; IME actions that arrive with a null
                    // event fall through and are not consumed.
                    if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    {
                        if (mFilter == null)
                            return false;

                        // Commits at once instead of waiting for the delayed watcher, and updates
                        // tabs and fields through setFilterData.
                        mFilter.setName(mNameText.getText().toString());
                        setFilterData();
                        clearFocus();

                        if (mListener != null)
                            mListener.onDone(mFilter);

                        return true;
                    }

                    return false;
                }
            });

            mNearContainer = root.findViewById(R.id.near_search_container);
            mNearClear = root.findViewById(R.id.near_clear);
            mNearText = root.findViewById(R.id.near);
            mNearText.addTextChangedListener(new ClearTextWatcher(mNearClear));
            mNearText.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    {
                        if (mFilter == null)
                            return false;

                        // Coordinates are cleared so the location is looked up again from the
                        // typed city.
                        mFilter.setLat(null);
                        mFilter.setLon(null);
                        mFilter.setCity(mNearText.getText().toString());

                        LocationHelper.fillLatLonFromCity(v.getContext(), mFilter);
                        // If the lookup finds no location, the typed city stays in the filter but
                        // the listener is not told, so the list keeps its old results.
                        if (!mFilter.hasLocation())
                            Toast.makeText(v.getContext(), R.string.error_city_not_found, Toast.LENGTH_SHORT).show();
                        else
                        {
                            setFilterData();
                            clearFocus();

                            if (mListener != null)
                                mListener.onDone(mFilter);
                        }

                        return true;
                    }

                    return false;
                }
            });
            // A picked suggestion comes back through this header's onDone(Location), which stores
            // its coordinates.
            mCityAutocomplete = new AppicGeocoderAutocompleteCity(root.getContext());
            mCityAutocomplete.setLatLngHandler(this);
            mCityAutocomplete.connect(mNearText);

            mNearButton = root.findViewById(R.id.locate_button);

            mRangeContainer = root.findViewById(R.id.range_search_container);
            mRangeText = root.findViewById(R.id.around_text);

            mRangeSeekBar = root.findViewById(R.id.range);
            // With 13 steps the bar runs 0 to 12, so every progress value is a valid DISTANCES
            // index.
            mRangeSeekBar.setMax(DISTANCES.length - 1);
            mRangeSeekBar.setProgress(getRangeProgress(mFilter));
            mRangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only the filter's distance and its label change while dragging. The search
                    // itself runs once, when the thumb is released.
                    updateRange(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    updateRange(seekBar.getProgress());

                    // When the chosen step has no distance by hasDistance (index 0 holds -1), the
                    // whole location is dropped with it.
                    if (!mFilter.hasDistance())
                        clearFilterLocation();

                    // A distance picked without a city gets the session's city from
                    // fixFilterLocationDistance, and the near field is then updated to show it.
                    fixFilterLocationDistance(mFilter);
                    ViewHelper.set(mNearText, mFilter.getCity(), "");
                    mTabs.setData(mFilter);

                    if (mListener != null)
                        mListener.onDone(mFilter);
                }
            });
            // Shows the label for the initial position at once, before any drag.
            updateRange(mRangeSeekBar.getProgress());

            // init listeners
            ViewHelper.setClickListener(this, mNameClear, mNearClear, mNearButton);
            FontHelper.setTypeface(root);
            // The name watcher is detached while the saved name is written, so restoring it does
            // not schedule a delayed refresh. Tab labels are not refreshed by this call.
            setFilterData(false, true);
            clearFocus();

            // Selects the name tab through its own click path, which highlights it and opens the
            // name panel.
            mTabs.init();
        }

        /**
         * Clears city, both country fields and the coordinates together; the distance is left to
         * the caller.
         */
        private void clearFilterLocation()
        {
            mFilter.setCity(null);
            mFilter.setCountry_name(null);
            mFilter.setCountry(null);
            mFilter.setLon(null);
            mFilter.setLat(null);
        }

        public void onDestroy()
        {
            if (mCityAutocomplete != null)
                mCityAutocomplete.disconnect(mNearText);
        }

        /**
         * Writes the step's distance into the filter and shows its display text, with "-" as the
         * ViewHelper.set fallback. progress must lie in 0..12, which setMax ensures for the bar.
         */
        private void updateRange(int progress)
        {
            mFilter.setDistance(DISTANCES[progress]);
            String text = mFilter.getDistanceDisplay();

            ViewHelper.set(mRangeText, text, "-");
        }

        /**
         * Finds the step that equals the filter's distance. Values of zero or below count as -1
         * and give index 0. A value that is not in the table also gives 0, so a distance of 15
         * gives 8 and a distance of 3 gives 0.
         */
        private static int getRangeProgress(SearchEventVenueContract filter)
        {
            double value = filter.getDistance();
            if (value <= 0)
                value = -1;

            for (int i = 0; i < DISTANCES.length; i++)
            {
                if (DISTANCES[i] == value)
                    return i;
            }

            return 0;
        }

        /**
         * Replaces the whole filter, refreshes every view from it and hides the keyboard. The
         * listener is told only when sendToListener is true.
         */
        public void setFilter(SearchEventVenueContract filter, boolean sendToListener)
        {
            mFilter = filter;
            if (mFilter == null)
                mFilter = buildFilter(null);

            setFilterData();
            clearFocus();

            if (sendToListener && mListener != null)
                mListener.onDone(mFilter);
        }

        private void setFilterData()
        {
            setFilterData(true, false);
        }

        /**
         * Pushes mFilter into the name field, near field, seek bar and, if asked, the tab labels.
         * removeWatchers keeps the delayed name watcher from reacting to this write.
         */
        private void setFilterData(boolean updateTabs, boolean removeWatchers)
        {
            if (mFilter == null)
                return;

            // The filter is completed first, so the fields show the city or default distance it
            // may gain.
            fixFilterLocationDistance(mFilter);

            if (removeWatchers)
                mNameText.removeTextChangedListener(mNameTextWatcher);
            ViewHelper.set(mNameText, mFilter.getName(), "");
            if (removeWatchers)
                mNameText.addTextChangedListener(mNameTextWatcher);

            ViewHelper.set(mNearText, mFilter.getCity(), "");
            // setProgress fires onProgressChanged only when the value changes, so updateRange is
            // also called directly. The change event writes the step back into the filter, so a
            // distance of 3 becomes -1 here.
            mRangeSeekBar.setProgress(getRangeProgress(mFilter));
            updateRange(mRangeSeekBar.getProgress());
            if (updateTabs)
                mTabs.setData(mFilter);
        }

        /**
         * Two fill-ins: a distance with no city takes the session's city, and a location with no
         * distance takes 15. The checks run in this order, so a city filled by the first one is
         * then seen by hasLocation in the second.
         */
        private void fixFilterLocationDistance(SearchEventVenueContract filter)
        {
            if (filter.hasDistance() && !filter.hasCity())
                filter.setCity(Session.instance().getCity());

            if (filter.hasLocation() && !filter.hasDistance())
                filter.setDistance(DISTANCE_DEFAULT);
        }

        private void clearFocus()
        {
            mNameText.clearFocus();
            mNearText.clearFocus();

            // Hiding the keyboard goes through the host activity, because clearing focus alone
            // does not close it.
            BaseActivity.hideKeyboard(getActivity());
        }

        private void onLoadInstanceState(Bundle savedInstanceState)
        {
            // Runs only when the bundle holds the filter key, so a new screen keeps the filter
            // passed to the constructor.
            if (savedInstanceState != null && savedInstanceState.containsKey("com.bravelin.extra.EVENT"))
                mFilter = buildFilter(savedInstanceState);
        }

        public void onSaveInstanceState(Bundle outState)
        {
            outState.putSerializable("com.bravelin.extra.EVENT", mFilter);
        }

        @Override
        public void onClick(View v)
        {
            // Tab clicks reach this method through TabsWidget after the tab is highlighted. The
            // clear and locate buttons are wired here directly.
            switch (v.getId())
            {
                // filters
                case R.id.filter_name:
                    clearFocus();
                    // Opens the chosen panel and hides the other two; the date and music tabs open
                    // dialogs instead and leave the panels as they are.
                    toggleContainer(mNameContainer);
                    break;

                case R.id.filter_city:
                    clearFocus();
                    toggleContainer(mNearContainer);
                    break;

                case R.id.filter_distance:
                    clearFocus();
                    toggleContainer(mRangeContainer);
                    break;

                case R.id.filter_date:
                {
                    clearFocus();

                    // The picker opens on the filter's date, or on today when there is none.
                    Calendar calendar = mFilter.getDateCalendar();
                    if (calendar == null)
                        calendar = Calendar.getInstance();

                    DatePickerDialog dpd = DatePickerDialog.newInstance(
                            this,
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DATE)
                    );

                    dpd.setFirstDayOfWeek(Calendar.MONDAY);
                    dpd.show(getActivity().getSupportFragmentManager(), "date");

                    // Only when a date is set does the cancel button read "clear"; cancelling then
                    // removes the date and refreshes. Without a date, cancel just closes the
                    // dialog.
                    if (mFilter.hasDate())
                    {
                        dpd.setCancelText(R.string.clear);
                        dpd.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (mFilter != null)
                                {
                                    mFilter.setDate(null);
                                    setFilterData();

                                    if (mListener != null)
                                        mListener.onDone(mFilter);
                                }
                            }
                        });
                    }
                }
                break;

                case R.id.filter_music_styles:
                {
                    clearFocus();

                    // The dialog starts with the filter's current styles selected and reports the
                    // final choice to the handler below.
                    MusicStylesPickerDialog d = new MusicStylesPickerDialog(getActivity());
                    d.setSelected(mFilter.getMusicStylesArray());
                    d.setHandler(new DoneHandler<Collection<String>>()
                    {
                        @Override
                        public void onDone(Collection<String> data)
                        {
                            // The selection is stored comma-joined. A null or empty selection is
                            // stored as null, so the filter has no style criterion rather than an
                            // empty one.
                            String text = null;
                            if (data != null)
                                text = Tools.join(",", data);

                            if (TextUtils.isEmpty(text))
                                text = null;

                            mFilter.setMusicStyles(text);
                            setFilterData();

                            if (mListener != null)
                                mListener.onDone(mFilter);
                        }

                        @Override
                        public void onFailure(Throwable error)
                        {
                            // do not inform
                        }
                    });
                    d.show();
                }
                break;

                // clear buttons
                case R.id.name_clear:
                    // The listener is not told here directly. Writing "" into the field starts the
                    // delayed watcher, and because TextUtils.equals(null, "") is false, it then
                    // stores "" and notifies after 500 ms.
                    mFilter.setName(null);
                    setFilterData();
                    clearFocus();
                    break;

                case R.id.near_clear:
                    // Clearing the near field also removes the distance, so
                    // fixFilterLocationDistance has nothing to fill in. The search then runs with
                    // no location.
                    clearFilterLocation();
                    mFilter.setDistance(null);
                    setFilterData();
                    clearFocus();
                    mNearText.setText("");

                    if (mListener != null)
                        mListener.onDone(mFilter);
                    break;

                // actions
                case R.id.locate_button:
                    // Goes through the location permission check first, and the fragment's
                    // locateAndSearch then reaches this header's locateAndSearch.
                    SearchVenuesFragmentPermissionsDispatcher.locateAndSearchWithPermissionCheck(mFragment);
                    break;
            }
        }

        @Override
        public void onDateSet(DatePickerDialog view, int year, int month, int day)
        {
            // The year, month and day are set on the existing date's calendar when there is one,
            // so its other fields are kept. month is zero-based, as Calendar expects.
            if (mFilter == null)
                return;

            Calendar calendar = mFilter.getDateCalendar();
            if (calendar == null)
                calendar = Calendar.getInstance();

            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DATE, day);

            mFilter.setDate(calendar);
            setFilterData();
            if (mListener != null)
                mListener.onDone(mFilter);
        }

        private void toggleContainer(View root)
        {
            // Exactly the panel whose id matches is shown and the others are hidden. Clicking the
            // open tab again keeps it open.
            toggleContainer(mNameContainer, mNameContainer.getId() == root.getId());
            toggleContainer(mNearContainer, mNearContainer.getId() == root.getId());
            toggleContainer(mRangeContainer, mRangeContainer.getId() == root.getId());
        }

        private void toggleContainer(View who, boolean isSelected)
        {
            ViewHelper.setVisible(who, isSelected);
        }

        /**
         * Blanks the city and country fields before the device location is filled in, so an old
         * city is not left next to new coordinates. If fillLocation reports failure, a GPS-off
         * toast is shown and the listener is not told.
         */
        public void locateAndSearch()
        {
            if (mFilter != null)
            {
                mFilter.setCity("");
                mFilter.setCountry("");
                mFilter.setCountry_name("");
            }

            if (!LocationHelper.fillLocation(mActivity, true, mFilter))
                Toast.makeText(mActivity, R.string.error_gps_off, Toast.LENGTH_SHORT).show();
            else
            {
                // When no city name came with the location, a placeholder label is used for
                // display; getFilter removes it again before the filter leaves the header.
                if (!mFilter.hasCity())
                    mFilter.setCity(mActivity.getString(R.string.your_location));

                setFilterData();
                clearFocus();

                if (mListener != null)
                    mListener.onDone(mFilter);
            }
        }

        /**
         * Removes the current-location placeholder city from the filter itself before returning
         * it, so the label never goes out as a city. The near field keeps showing it.
         */
        public SearchEventVenueContract getFilter()
        {
            if (mFilter != null && TextUtils.equals(mFilter.getCity(), getActivity().getString(R.string.your_location)))
                mFilter.setCity(null);

            return mFilter;
        }

        /**
         * Returns the text as displayed, used for summaries even when it differs from the filter's
         * city.
         */
        public String getActualNearText()
        {
            return mNearText.getText().toString();
        }

        public String getDistanceText()
        {
            return mRangeText.getText().toString();
        }

        /**
         * A picked suggestion supplies the coordinates, and the city is taken from the near
         * field's text.
         */
        @Override
        public void onDone(Location data)
        {
            if (mFilter != null)
            {
                mFilter.setLat(data.lat);
                mFilter.setLon(data.lon);
                mFilter.setCity(mNearText.getText().toString());

                setFilterData();
                clearFocus();

                if (mListener != null)
                    mListener.onDone(mFilter);
            }
        }

        @Override
        public void onFailure(Throwable error)
        {

        }

        /**
         * Non-static inner class: it uses the header's mRoot, getActivity and listener wiring, so
         * it can only be built once mRoot is set.
         */
        private class TabsWidget implements View.OnClickListener
        {

            private final View.OnClickListener listener;

            private final HorizontalScrollView mScroll;
            private final TextView mNameTab;
            private final TextView mCityTab;
            private final TextView mDistanceTab;
            private final TextView mDateTab;
            private final TextView mMusicStylesTab;

            /**
             * This initialiser runs before the constructor body and already reads mRoot.
             */
            private final MusicStylesPickerRecyclerAdapter.MusicStylesManager mMusicStylesManager
                    = new MusicStylesPickerRecyclerAdapter.MusicStylesManager(AssetsManager.getPreferencesSafe(mRoot.getContext()), AssetsManager.getVariablesSafe());

            /**
             * Tab text colours, resolved once; selected tabs use text_light, the others
             * venue_teal_dark.
             */
            private final int tabTextSelected;
            private final int tabTextUnselected;
            private final int tabBackgroundSelectedResId;
            private final int tabBackgroundUnelectedResId;


            public TabsWidget(View.OnClickListener listener)
            {
                this.listener = listener;

                mScroll = mRoot.findViewById(R.id.filters_container);
                mNameTab = mRoot.findViewById(R.id.filter_name);
                mCityTab = mRoot.findViewById(R.id.filter_city);
                mDistanceTab = mRoot.findViewById(R.id.filter_distance);
                mDateTab = mRoot.findViewById(R.id.filter_date);
                mMusicStylesTab = mRoot.findViewById(R.id.filter_music_styles);

                ViewHelper.setClickListener(this, mNameTab, mCityTab, mDistanceTab, mDateTab, mMusicStylesTab);
                tabTextSelected = ContextCompat.getColor(getActivity(), R.color.text_light);
                tabTextUnselected = ContextCompat.getColor(getActivity(), R.color.venue_teal_dark);

                tabBackgroundSelectedResId = R.drawable.bg_search_option_selected;
                tabBackgroundUnelectedResId = R.drawable.bg_search_option;
            }

            public void toggleSelected(TextView who, boolean isSelected)
            {
                who.setTextColor(isSelected ? tabTextSelected : tabTextUnselected);
                who.setBackgroundResource(isSelected ? tabBackgroundSelectedResId : tabBackgroundUnelectedResId);
            }

            /**
             * Highlights only the tab whose id matches and scrolls the strip to center it.
             */
            public void setTabs(int id)
            {
                toggleSelected(mNameTab, mNameTab.getId() == id);
                toggleSelected(mCityTab, mCityTab.getId() == id);
                toggleSelected(mDistanceTab, mDistanceTab.getId() == id);
                toggleSelected(mDateTab, mDateTab.getId() == id);
                toggleSelected(mMusicStylesTab, mMusicStylesTab.getId() == id);

                ViewHelper.scrollToViewCentered(mScroll, mRoot.findViewById(id));
            }

            /**
             * Refreshes each tab label from the filter, falling back to the tab's own name when a
             * criterion is empty. The value ViewHelper.set returns decides italic style for each
             * tab. Name and city are cut to 20 characters and the music style text to 50.
             */
            public void setData(SearchEventVenueContract filter)
            {
                // truncate if necessary
                FontHelper.toggleTypefaceItalic(mNameTab, ViewHelper.set(mNameTab, Tools.truncate(filter.getName(), 20)
                        , getString(R.string.venue_name)));

                FontHelper.toggleTypefaceItalic(mCityTab, ViewHelper.set(mCityTab, Tools.truncate(filter.getCity(), 20)
                        , getString(R.string.city)));

                FontHelper.toggleTypefaceItalic(mDistanceTab, ViewHelper.set(mDistanceTab, filter.getDistanceDisplay()
                        , getString(R.string.distance)));

                // The date label is used only when a date is set; otherwise the date placeholder
                // is shown.
                FontHelper.toggleTypefaceItalic(mDateTab, ViewHelper.set(mDateTab
                        , filter.hasDate() ? filter.getDateDisplay("> ") : null
                        , getString(R.string.date)));

                FontHelper.toggleTypefaceItalic(mMusicStylesTab, ViewHelper.set(mMusicStylesTab
                        , Tools.truncate(mMusicStylesManager.getMusicStylesDisplay(filter.getMusicStylesArray()
                                , ", "
                                , getString(R.string.favourite)
                                , getString(R.string.all)
                                , getString(R.string.custom)), 50)
                        , getString(R.string.music_styles)));
            }

            public String getString(int resourceId)
            {
                return getActivity().getString(resourceId);
            }

            @Override
            public void onClick(View v)
            {
                // The highlight is applied before the header reacts, so the tab shows as selected
                // even when a dialog opens.
                setTabs(v.getId());
                if (listener != null)
                    listener.onClick(v);
            }

            public void init()
            {
                // The initial click goes through onClick, so the header's listener opens the name
                // panel.
                onClick(mNameTab);
            }
        }
    }

    @Override
    public void onDone(SearchEventVenueContract filter)
    {
        // The header is built in onCreateView before the adapter and scroll listener exist, so a
        // filter change reported before then is ignored.
        if (mAdapter == null || mScrollListener == null)
            return;

        // new filters
        onRefresh();
    }

    /**
     * Entry point used after the location permission check passes; it does nothing while the
     * header is not built.
     */
    public void locateAndSearch()
    {
        if (mHeaderWidget != null)
            mHeaderWidget.locateAndSearch();
    }

    /**
     * The permission rationale, denial and never-ask messages are all left to the host, which must
     * be a BaseActivity.
     */
    public void showRationaleForLocation(PermissionRequest request)
    {
        ((BaseActivity) getActivity()).showRationaleForLocation(request);
    }

    public void showDeniedForLocation()
    {
        ((BaseActivity) getActivity()).showDeniedForLocation();
    }

    public void showNeverAskForLocation()
    {
        ((BaseActivity) getActivity()).showNeverAskForLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to the permissions dispatcher, which continues the request started
        // from the locate button.
        SearchVenuesFragmentPermissionsDispatcher.onRequestPermissionsResult(SearchVenuesFragment.this, requestCode, grantResults);
    }
}
