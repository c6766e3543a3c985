/*
 * Runs a people-search screen: a filter header with name, city, distance, age and gender controls
 * sits above a paged list of profile results. HeaderWidget owns the SearchPeopleContract filter,
 * changes it from its controls and reports each committed change to the fragment's onDone, which
 * clears the list and paging through onRefresh. Pages are requested in onLoadMore with the session
 * token, the stored next-page URL and the current filter. API_LOAD_MORE_PEOPLE parses each reply,
 * keeps the next URL and hands the profiles to returnRes on the UI thread, which either appends
 * rows or shows an empty view that sums up the filter. The filter is saved to and restored from
 * the instance-state bundle under the same key the fragment arguments use, and the locate button
 * goes through SearchProfilesFragmentPermissionsDispatcher before locateAndSearch runs.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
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
import com.bravelin.adapters.SearchResultsPeopleRecyclerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.NewVenueVisitorsRequest;
import com.bravelin.api.contracts.ProfilesResponse;
import com.bravelin.api.contracts.SearchPeopleContract;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.Location;
import com.bravelin.api.data.Profile;
import com.bravelin.session.Session;
import com.bravelin.tools.AssetsManager;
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
import com.bravelin.view.activity.SearchProfilesActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.widget.DelayedTextWatcher;
import com.bravelin.view.widget.RangeSeekBarTeal;
import com.bravelin.view.widget.autocomplete.implementations.AppicGeocoderAutocompleteCity;
import com.google.gson.JsonSyntaxException;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import permissions.dispatcher.PermissionRequest;

public class SearchProfilesFragment extends BaseFragment implements APIActivity, View.OnClickListener, EndlessRecyclerOnScrollListener.OnLoadMoreListener, DoneHandler<SearchPeopleContract>, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Seek bar positions index into this table, so there are 13 stops (0..12). Index 0 holds -1.0,
     * which is where getRangeProgress falls back and where HeaderWidget maps any non-positive
     * distance; for example 15.0 sits at index 8 and 250.0 at index 12.
     */
    private static final double[] DISTANCES = {-1.0d, 0.1d, 0.2d, 0.5d, 1.0d, 2.0d, 5.0d, 10.0d, 15.0d, 25.0d, 50.0d, 100.0d, 250.0d};

    /**
     * Given to a filter that has a location but no distance. It equals DISTANCES[8], so the seek
     * bar can show it exactly instead of falling back to index 0.
     */
    private static final double DISTANCE_DEFAULT = 15;

    private EndlessRecyclerOnScrollListener mScrollListener;
    /**
     * Comma plus the platform newline, used to join the parts of the empty-state filter summary.
     */
    private String mFilterSummarySeparator;

    private SearchResultsPeopleRecyclerAdapter mAdapter;

    /**
     * Read from the session by initPaging each time paging restarts, so a new view or a refresh
     * picks up the current token.
     */
    private String mToken;
    /**
     * Null after initPaging, so the next onLoadMore sends no next-page URL. Each successful
     * response replaces it with response.next, and an empty value marks the last page.
     */
    private String mNextPageUrl;

    private HeaderWidget mHeaderWidget;

    private View mEmpty;
    private TextView mEmptyTitle;
    private RecyclerView mRecycler;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout mPullRefreshView;

    private VariablesResponse mVariables;

    /**
     * Hands a page of results from the response handler to returnRes. It is replaced with a new
     * list on each success rather than cleared, so the runnable reads the list of the latest
     * response.
     */
    private ArrayList<Profile> mLoadingToAddList = new ArrayList<>();

    /**
     * Returns a new contract on each call, so callers can change it without sharing state with
     * other filters.
     */
    public static SearchPeopleContract getDefaultFilter() {
        return new SearchPeopleContract();
    }

    /**
     * Arguments are only attached when a contract is given. Without them, HeaderWidget.buildFilter
     * falls back to getDefaultFilter. The key matches the one HeaderWidget uses for saved state,
     * so buildFilter reads both the same way.
     */
    public static SearchProfilesFragment newInstance(SearchPeopleContract contract) {
        SearchProfilesFragment fragment = new SearchProfilesFragment();
        if (contract != null) {
            Bundle bundle = new Bundle(1);
            bundle.putSerializable("com.bravelin.extra.EVENT", contract);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the header and adapter are built, so every new view starts paging from the
        // first page with a fresh token.
        initPaging();

        View root = inflater.inflate(R.layout.fragment_search_people_new, container, false);

        // The fragment is passed as the filter-change listener, so each committed edit in the
        // header ends in onDone and a reload. The starting filter comes from the arguments, and
        // the constructor replaces it with the saved one when savedInstanceState is present.
        mHeaderWidget = new HeaderWidget(
                root,
                (SearchProfilesActivity) getActivity(),
                this,
                savedInstanceState,
                HeaderWidget.buildFilter(getArguments()),
                this, this);

        mVariables = AssetsManager.getVariablesSafe(getActivity());

        mFilterSummarySeparator = "," + Tools.getNewLine();

        mAdapter = new SearchResultsPeopleRecyclerAdapter(this, true);

        mLayoutManager = new LinearLayoutManager(getContext());
        // The scroll listener is given this fragment as its load-more callback, which is how
        // onLoadMore is reached as the user scrolls and when load is called.
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this);

        mEmpty = root.findViewById(R.id.empty);
        mEmptyTitle = root.findViewById(R.id.empty_title);
        mRecycler = root.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(false);
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);

        mPullRefreshView = root.findViewById(R.id.pull);
        // Pulling down calls onRefresh, the same reset path a filter change takes.
        mPullRefreshView.setOnRefreshListener(this);

        return root;
    }

    @Override
    public void onDestroyView() {
        // Disconnects the city autocomplete from the near text field before the view is torn down.
        // The null check covers a view that was never fully created.
        if (mHeaderWidget != null) {
            mHeaderWidget.onDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            // Rebinds every row on return to the screen, so the rows reflect the profile objects
            // as they are now.
            mAdapter.notifyDataSetChanged();
        }
    }

    private void initPaging() {
        mToken = Session.instance().getToken();
        mNextPageUrl = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The spinner is started here by hand. showProgress only ever turns it off, once the first
        // response or failure arrives.
        mPullRefreshView.setRefreshing(true);
        mScrollListener.load(mRecycler);
    }

    /**
     * A gender equal to 1 reads as male plural and 2 as female plural. Any value that isGender
     * matches to neither falls through to gender_both. The same text is used for the gender tab
     * and for the empty-state summary.
     */
    public static String getGenderText(Context context, Integer gender) {
        return context.getString(
                NewVenueVisitorsRequest.isGender(gender, 1) ? R.string.gender_male_plural :
                        NewVenueVisitorsRequest.isGender(gender, 2) ? R.string.gender_female_plural :
                                R.string.gender_both
        );
    }

    @Override
    public void showProgress(boolean visible) {
        if (mPullRefreshView != null && !visible) {
            mPullRefreshView.setRefreshing(false);
        }
    }

    @Override
    public void setProgressText(int resId) {

    }

    @Override
    public void onFailure(Throwable throwable) {

    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void showAPIError(String text) {
        // Responses can arrive after the fragment is detached. With no activity, the error is
        // dropped rather than shown.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int resId) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int res1, int res2) {
        // The two-resource and two-string forms both end in the single-string toast: the texts are
        // joined with one space.
        showAPIError(getString(res1), getString(res2));
    }

    @Override
    public void showAPIError(String text1, String text2) {
        showAPIError(Tools.join(" ", new String[]{text1, text2}));
    }

    @Override
    public void onClick(final View view) {
        // Clicks from the result rows arrive here. Nothing is done once the fragment has no
        // activity.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.item: {
                // getItem resolves the row's profile from the clicked view. A null result means no
                // matching row, so the click is ignored.
                Profile profile = mAdapter.getItem(view);
                if (profile == null) {
                    break;
                }
                PageActivity.startActivity(activity, profile.getId(), "profile");
                break;
            }

            case R.id.photo: {
                Profile profile = mAdapter.getItem(view);
                if (profile == null) {
                    break;
                }

                PhotoFullActivity.startActivity(activity, "profile", profile.getId());
                break;
            }

            // Both follow states share one path that toggles. LoginActivity.authorize runs the
            // toggle only through its success callback, so a user who is not signed in must sign
            // in before anything is sent.
            case R.id.follow:
            case R.id.following: {
                final Profile venue = mAdapter.getItem(view);
                if (venue == null) {
                    break;
                }
                LoginActivity.authorize(getActivity(), new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        attemptToggleFollow(view, venue);
                    }
                });
                break;
            }
        }
    }

    private void attemptToggleFollow(View view, final Profile profile) {
        // The position is taken before the request starts, because the callbacks run later and no
        // longer have the view. On failure, the row is only redrawn so it goes back to the
        // profile's unchanged follow state. On success, is_followed is copied onto the profile the
        // adapter holds and that row is redrawn.
        final int position = mAdapter.getPosition(view);
        new EventMainActivity.Helper<Profile>().attemptToggleFollow(getContext(), profile, true, new DoneHandler<Profile>() {
            @Override
            public void onFailure(Throwable throwable) {
                mAdapter.notifyItemChanged(position);
            }

            @Override
            public void onDone(Profile profileUpdated) {
                profile.is_followed = profileUpdated.is_followed;
                mAdapter.notifyItemChanged(position);
            }
        });
    }

    @Override
    public void onFinishLoading(boolean reset) {

    }

    @Override
    public void onLoadMore(int page) {
        APIClient.getProfiles(
                getActivity(),
                mToken,
                mNextPageUrl,
                0,
                mHeaderWidget.getFilter(),
                API_LOAD_MORE_PEOPLE);
    }

    /**
     * Shared by every page request. Success parses the page and queues returnRes; failure stops
     * the spinner and reports the error.
     */
    protected APIClientResponseHandler API_LOAD_MORE_PEOPLE = new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String content) {
            // A null context means the fragment is detached, so the response is dropped before any
            // view or resource is touched.
            if (getContext() == null) {
                return;
            }

            showProgress(false);

            ProfilesResponse response;

            // Malformed JSON stores the exception on the handler and shows the generic error. No
            // rows are added, and setLoaded is not called from this path.
            try {
                response = ProfilesResponse.fromJson(content, ProfilesResponse.class);

            } catch (JsonSyntaxException e) {
                setThrowable(e);
                showUnknownAPIError();
                return;
            }

            // Server-reported errors are shown as the generic message with the error text appended
            // in parentheses.
            if (response.hasErrors()) {
                showAPIError(getString(R.string.error_api_unknown) + " (" + response.getErrors() + ")");
                return;
            }

            mNextPageUrl = response.next;
            // An empty next URL means this was the last page. stopLoading is told whether the
            // final page had any results.
            if (TextUtils.isEmpty(mNextPageUrl)) {
                mScrollListener.stopLoading(!response.isEmpty());
            }
            mLoadingToAddList = new ArrayList<>();
            mLoadingToAddList.addAll(response.results);

            // The rows are added on the UI thread, and only while an activity is still attached.
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(returnRes);
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
            showProgress(false);

            // If LoginActivity.handleAPIErrors reports the status as handled, no toast is shown.
            // Otherwise the generic error appears.
            if (LoginActivity.handleAPIErrors(getActivity(), statusCode, false)) {
                return;
            }

            showUnknownAPIError();
        }
    });

    /**
     * Applies the latest page to the list. positionStart is the row count before adding, so with
     * 20 rows and 10 new profiles the range 20..29 is reported as inserted. A non-empty list
     * followed by an empty page takes the else branch and inserts nothing.
     */
    private Runnable returnRes = new Runnable() {
        @Override
        public void run() {
            int positionStart = mAdapter.getItemCount();
            // Only an empty list together with an empty page counts as no results. The empty view
            // then replaces the list and shows the name, distance, age and gender of the current
            // filter.
            if (positionStart == 0 && mLoadingToAddList.size() == 0) {
                ViewHelper.setVisible(mEmpty, true);
                ViewHelper.setVisible(mRecycler, false);

                android.text.Spannable result = mHeaderWidget.getFilter().setSearchSummary(
                        getContext(),
                        mFilterSummarySeparator,
                        mHeaderWidget.getFilter().getName(),
                        mHeaderWidget.getFilter().getDistanceDisplay(),
                        mHeaderWidget.getFilter().getAgeDisplay("-"),
                        getGenderText(getContext(), mHeaderWidget.getFilter().gender));
                ViewHelper.set(mEmptyTitle, result, getString(R.string.your_criteria));

            } else {
                ViewHelper.setVisible(mEmpty, false);
                ViewHelper.setVisible(mRecycler, true);
                mAdapter.addAll(mLoadingToAddList);
                mAdapter.notifyItemRangeInserted(positionStart, mLoadingToAddList.size());
            }

            // Marks this load finished on the scroll listener whichever branch ran.
            mScrollListener.setLoaded(mRecycler);
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The header writes its filter into the bundle before super, so a recreated view restores
        // the same search.
        if (mHeaderWidget != null) {
            mHeaderWidget.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDone(SearchPeopleContract filter) {
        // Filter edits can reach here before the list and scroll listener exist. They are ignored
        // then, because onViewCreated starts the first load itself.
        if (mAdapter == null || mScrollListener == null) {
            return;
        }
        // The filter argument is not needed: onLoadMore reads the same object back from the
        // header.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // In-flight requests are cancelled first, so a page for the old filter cannot be appended
        // to the list that is about to be cleared.
        APIClient.cancelRequests(getContext(), true);

        // Init params
        mPullRefreshView.setRefreshing(true);
        // The page counter goes back to 0, and resumeLoading lifts any stopLoading left from an
        // earlier last page.
        mScrollListener.setPage(0);
        mScrollListener.resumeLoading();

        // Paging is reset before the list is emptied, so the next request starts from the first
        // page with a fresh token.
        initPaging();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        // Marks the cleared list as loaded on the scroll listener, the same step that ends each
        // page in returnRes.
        mScrollListener.setLoaded(mRecycler);
    }

    @Override
    public String getStatEventName() {
        return "Search People";
    }

    @Override
    public boolean isSendingStatsOnChangingTab() {
        return true;
    }

    /**
     * Before the view exists there is no header, so the filter is dropped. With update true, the
     * header also reports the new filter, which reloads the list.
     */
    public void setFilter(SearchPeopleContract filter, boolean update) {
        if (mHeaderWidget != null) {
            mHeaderWidget.setFilter(filter, update);
        }
    }

    /**
     * Owns the search filter and the controls that edit it. Each committed change is written to
     * the filter, shown on the tabs and reported through mListener.onDone. Live changes, such as
     * dragging a seek bar, only update the filter and the labels.
     */
    private static class HeaderWidget implements View.OnClickListener, DoneHandler<Location> {
        private final SearchProfilesActivity mActivity;
        private final SearchProfilesFragment mFragment;
        private final View mRoot;
        private final View mNameContainer;
        private final View mNameClear;
        private final EditText mNameText;
        private final DelayedTextWatcher mNameTextWatcher;
        private final View mNearContainer;
        private final View mNearClear;
        private final AutoCompleteTextView mNearText;
        private final AppicGeocoderAutocompleteCity mCityAutocomplete;
        private final View mNearButton;
        private final View mRangeContainer;
        private final TextView mRangeText;
        private final SeekBar mRangeSeekBar;
        private final ViewGroup mAgeContainer;
        private final TextView mAgeView;
        private final RangeSeekBarTeal<Integer> mAgeSeekBar;
        private final View mGenderContainer;
        private final TextView mGenderBoth;
        private final TextView mGenderMale;
        private final TextView mGenderFemale;
        private final int mGenderTextColor;
        private final int mGenderSelectedTextColor;
        private final DoneHandler<SearchPeopleContract> mListener;
        private final TabsWidget mTabs;

        private SearchPeopleContract mFilter;

        public HeaderWidget(View root, SearchProfilesActivity activity, SearchProfilesFragment fragment, Bundle savedInstanceState, SearchPeopleContract filter, DoneHandler<SearchPeopleContract> listener, View.OnClickListener buttonListener) {
            mActivity = activity;
            mFragment = fragment;

            // The filter is settled before any view is read: first the given filter or a default,
            // then the saved state if present.
            mFilter = filter != null ? filter : buildFilter(null);

            if (savedInstanceState != null) {
                onLoadInstanceState(savedInstanceState);
            }

            mListener = listener;

            // mRoot must be assigned before TabsWidget is built, because its constructor looks up
            // its tabs through mRoot.
            mRoot = root;

            mTabs = new TabsWidget(this);

            mNameContainer = mRoot.findViewById(R.id.name_search_container);
            mNameClear = mRoot.findViewById(R.id.name_clear);
            mNameText = mRoot.findViewById(R.id.name);
            mNameText.addTextChangedListener(new ClearTextWatcher(mNameClear));
            // Runs after typing through DelayedTextWatcher, which is given 500. The equality check
            // stops a repeat search when the text already matches the filter, as happens when
            // setFilterData writes the name back into the field.
            mNameTextWatcher = new DelayedTextWatcher(mActivity, 500) {
                @Override
                public void afterTextChangedDelayed() {
                    if (mFilter == null) {
                        return;
                    }
                    String text = mNameText.getText().toString();
                    if (TextUtils.equals(mFilter.getName(), text)) {
                        // Search is done already
                        return;
                    }

                    mFilter.setName(text);
                    mTabs.setData(mFilter);
                    if (mListener != null) {
                        mListener.onDone(mFilter);
                    }
                }
            };
            mNameText.addTextChangedListener(mNameTextWatcher);
            mNameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Only a real Enter key event commits the name. An editor action without a key
                    // event returns false and is left to default handling.
                    if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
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
                    return false;
                }
            });
            mNearContainer = mRoot.findViewById(R.id.near_search_container);
            mNearText = mRoot.findViewById(R.id.near);
            mNearClear = mRoot.findViewById(R.id.near_clear);
            mNearText.addTextChangedListener(new ClearTextWatcher(mNearClear));
            mNearText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        if (mFilter == null) {
                            return false;
                        }
                        // Coordinates are cleared before the typed city is geocoded, so
                        // hasLocation reflects only what fillLatLonFromCity finds for this text.
                        mFilter.setLat(null);
                        mFilter.setLon(null);
                        mFilter.setCity(mNearText.getText().toString());
                        LocationHelper.fillLatLonFromCity(textView.getContext(), mFilter);

                        // If the city is not found, a toast is shown, the field keeps its focus
                        // and no search runs. The event is still consumed.
                        if (!mFilter.hasLocation()) {
                            Toast.makeText(textView.getContext(), R.string.error_city_not_found, Toast.LENGTH_SHORT).show();
                        } else {
                            setFilterData();
                            clearFocus();
                            if (mListener != null) {
                                mListener.onDone(mFilter);
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });
            // A suggestion picked in the autocomplete comes back through this widget's
            // onDone(Location).
            mCityAutocomplete = new AppicGeocoderAutocompleteCity(root.getContext());
            mCityAutocomplete.setLatLngHandler(this);
            mCityAutocomplete.connect(mNearText);

            mNearButton = mRoot.findViewById(R.id.locate_button);

            mRangeContainer = mRoot.findViewById(R.id.range_search_container);
            mRangeText = mRoot.findViewById(R.id.around_text);
            mRangeSeekBar = mRoot.findViewById(R.id.range);
            // With max = DISTANCES.length - 1 = 12, every seek bar position is a valid index into
            // DISTANCES.
            mRangeSeekBar.setMax(DISTANCES.length - 1);
            mRangeSeekBar.setProgress(getRangeProgress(mFilter));
            mRangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Dragging updates the filter distance and the label live. Only
                    // onStopTrackingTouch commits the search.
                    updateRange(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    updateRange(seekBar.getProgress());
                    // A position without a distance drops the whole location. Otherwise
                    // fixFilterLocationDistance fills in the session city when none is set, and
                    // that city is written back to the near field.
                    if (!mFilter.hasDistance()) {
                        clearFilterLocation();
                    }
                    fixFilterLocationDistance(mFilter);
                    ViewHelper.set(mNearText, mFilter.getCity(), "");
                    mTabs.setData(mFilter);
                    if (mListener != null) {
                        mListener.onDone(mFilter);
                    }
                }
            });
            updateRange(mRangeSeekBar.getProgress());

            mAgeContainer = mRoot.findViewById(R.id.age_search_container);
            mAgeView = mRoot.findViewById(R.id.age_text);
            // The age bar is built in code and added to its container, not taken from the layout.
            mAgeSeekBar = buildAgeSeekBar(root.getContext(), savedInstanceState);
            mAgeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBarTeal.OnRangeSeekBarChangeListener<Integer>() {

                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBarTeal<?> bar, Integer minAge, Integer maxAge) {
                    updateAge(minAge, maxAge);
                }

                @Override
                public void onRangeSeekBarStoppedTrackingTouch(RangeSeekBarTeal<?> bar, Integer minAge, Integer maxAge) {
                    updateAge(minAge, maxAge);
                    mTabs.setData(mFilter);
                    if (mListener != null) {
                        mListener.onDone(mFilter);
                    }
                }
            });
            mAgeContainer.addView(mAgeSeekBar);

            mGenderContainer = mRoot.findViewById(R.id.gender_search_container);
            mGenderBoth = mRoot.findViewById(R.id.gender_both);
            mGenderMale = mRoot.findViewById(R.id.gender_male);
            mGenderFemale = mRoot.findViewById(R.id.gender_female);
            // Text colors for the gender buttons, shared by updateGender for selected and
            // unselected states.
            mGenderTextColor = ContextCompat.getColor(mActivity, R.color.venue_teal_dark);
            mGenderSelectedTextColor = ContextCompat.getColor(mActivity, R.color.text_light);

            // Clear, locate and gender buttons are handled by this widget's onClick. The filter
            // tabs reach the same method through TabsWidget.
            ViewHelper.setClickListener(this,
                    mNameClear, mNearClear, mNearButton,
                    mGenderBoth, mGenderMale, mGenderFemale);

            FontHelper.setTypeface(root);

            // classic = true detaches the name watcher while the saved name is written into the
            // field, so restoring the filter does not start a search. Tabs are not updated here.
            setFilterData(false, true);

            clearFocus();

            // Selects the name tab, which through onClick opens the name container and hides the
            // others.
            mTabs.init();
        }

        private RangeSeekBarTeal<Integer> buildAgeSeekBar(Context context, Bundle instance) {
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            RangeSeekBarTeal<Integer> view;
            // The bar runs one step past each age limit, so the ends mean no limit: updateAge
            // turns AGE_MIN_VALUE - 1 and AGE_MAX_VALUE + 1 into null bounds.
            view = new RangeSeekBarTeal<>(BaseActivity.AGE_MIN_VALUE - 1, BaseActivity.AGE_MAX_VALUE + 1, context);
            view.setLayoutParams(params);
            view.setNotifyWhileDragging(true);
            return view;
        }

        /**
         * Clears every location field together (city, country name, country, coordinates), so no
         * partial location is left behind.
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
            if (mCityAutocomplete != null) {
                mCityAutocomplete.disconnect(mNearText);
            }
        }

        /**
         * Maps button ids to the gender codes used by the filter: 1 for male, 2 for female, and
         * GENDER_BOTH for the both button or any other view.
         */
        private Integer getGender(View view) {
            switch (view.getId()) {
                case R.id.gender_male:
                    return 1;
                case R.id.gender_female:
                    return 2;
                default:
                    return NewVenueVisitorsRequest.GENDER_BOTH;
            }
        }

        /**
         * The three buttons act as one segmented control. Male uses left-rounded drawables, both
         * uses right-rounded drawables and female sits between them; the selected one gets the
         * dark background and light text.
         */
        private void updateGender(Integer gender) {
            boolean male = NewVenueVisitorsRequest.isGender(gender, 1);
            mGenderMale.setBackgroundResource(male ? R.drawable.btn_bg_venue_teal_dark_8dp_left : R.drawable.btn_bg_venue_white_8dp_left);
            mGenderMale.setTextColor(male ? mGenderSelectedTextColor : mGenderTextColor);
            boolean female = NewVenueVisitorsRequest.isGender(gender, 2);
            mGenderFemale.setBackgroundResource(female ? R.drawable.btn_bg_venue_teal_dark : R.drawable.btn_bg_venue_white);
            mGenderFemale.setTextColor(female ? mGenderSelectedTextColor : mGenderTextColor);
            boolean both = NewVenueVisitorsRequest.isGender(gender, NewVenueVisitorsRequest.GENDER_BOTH);
            mGenderBoth.setBackgroundResource(both ? R.drawable.btn_bg_venue_teal_dark_8dp_right : R.drawable.btn_bg_venue_white_8dp_right);
            mGenderBoth.setTextColor(both ? mGenderSelectedTextColor : mGenderTextColor);
        }

        private void updateAge(Integer minAge, Integer maxAge) {
            // A thumb below AGE_MIN_VALUE or above AGE_MAX_VALUE has been pushed into the extra
            // end step, and is stored as an open bound.
            if (minAge < BaseActivity.AGE_MIN_VALUE) {
                minAge = null;
            }
            if (maxAge > BaseActivity.AGE_MAX_VALUE) {
                maxAge = null;
            }

            mFilter.setMinAge(minAge);
            mFilter.setMaxAge(maxAge);

            String ageText = mFilter.getAgeDisplay("-");
            ViewHelper.set(mAgeView, ageText, "-");
        }

        private void updateRange(int progress) {
            // The position becomes a distance through getRange, so position 8 stores 15.0 and
            // position 0 stores -1.0.
            mFilter.setDistance(getRange(progress));
            String rangeText = mFilter.getDistanceDisplay();
            ViewHelper.set(mRangeText, rangeText, "-");
        }

        /**
         * Maps a distance to a seek bar position. Zero or negative distances become -1.0 so they
         * land on index 0. A value missing from DISTANCES, such as 3.0, also falls back to 0.
         */
        private static int getRangeProgress(SearchPeopleContract contract) {
            double distance = contract.getDistance();
            return SearchProfilesFragment.getRangeProgress(distance <= 0 ? -1.0 : distance);
        }

        public void setFilter(SearchPeopleContract filter, boolean update) {
            mFilter = filter;
            // A null filter is replaced with a default so the rest of the widget can rely on
            // mFilter.
            if (mFilter == null) {
                mFilter = buildFilter(null);
            }

            setFilterData();
            clearFocus();

            if (update && mListener != null) {
                mListener.onDone(mFilter);
            }
        }

        private void setFilterData() {
            setFilterData(true, false);
        }

        /**
         * Copies the filter into the controls after fixFilterLocationDistance has adjusted it.
         * Setting the seek bar and then calling updateRange writes the table value back into the
         * filter, so a distance missing from DISTANCES, such as 3.0, ends up stored as -1.0.
         */
        private void setFilterData(boolean updateTabs, boolean classic) {
            if (mFilter == null) {
                // Filter can be not initialized yet
                return;
            }
            fixFilterLocationDistance(mFilter);
            // Only the classic path detaches the name watcher. Other callers rely on the watcher's
            // equality check to skip a repeat search.
            if (classic) {
                mNameText.removeTextChangedListener(mNameTextWatcher);
            }
            ViewHelper.set(mNameText, mFilter.getName(), "");
            if (classic) {
                mNameText.addTextChangedListener(mNameTextWatcher);
            }
            ViewHelper.set(mNearText, mFilter.getCity(), "");
            mRangeSeekBar.setProgress(getRangeProgress(mFilter));
            updateRange(mRangeSeekBar.getProgress());
            updateGender(mFilter.getGender());

            if (updateTabs) {
                mTabs.setData(mFilter);
            }
        }

        /**
         * Keeps distance and place consistent. A distance with no city takes the session city, and
         * a location with no distance gets DISTANCE_DEFAULT. The city rule runs first, so a filter
         * with a distance and no city still ends with both.
         */
        private void fixFilterLocationDistance(SearchPeopleContract filter) {
            if (filter.hasDistance() && !filter.hasCity()) {
                filter.setCity(Session.instance().getCity());
            }
            if (filter.hasLocation() && !filter.hasDistance()) {
                filter.setDistance(DISTANCE_DEFAULT);
            }
        }

        /**
         * Removes focus from both text fields and hides the keyboard for the host activity.
         */
        private void clearFocus() {
            mNameText.clearFocus();
            mNearText.clearFocus();
            BaseActivity.hideKeyboard(getActivity());
        }

        private void onLoadInstanceState(Bundle bundle) {
            mFilter = buildFilter(bundle);
        }

        public void onSaveInstanceState(Bundle outState) {
            // Uses the same key as newInstance, so buildFilter restores either source.
            outState.putSerializable("com.bravelin.extra.EVENT", mFilter);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // The filter tabs reach here through TabsWidget.onClick. Each tab opens its own
                // container and closes the rest.
                case R.id.filter_name: {
                    clearFocus();
                    toggleContainer(mNameContainer);
                    break;
                }

                case R.id.filter_city: {
                    clearFocus();
                    toggleContainer(mNearContainer);
                    break;
                }

                case R.id.filter_distance: {
                    clearFocus();
                    toggleContainer(mRangeContainer);
                    break;
                }

                case R.id.filter_age: {
                    clearFocus();
                    toggleContainer(mAgeContainer);
                    break;
                }

                case R.id.filter_gender: {
                    clearFocus();
                    toggleContainer(mGenderContainer);
                    break;
                }


                case R.id.locate_button: {
                    // Location runs through the permission dispatcher, which leads to the
                    // fragment's locateAndSearch.
                    SearchProfilesFragmentPermissionsDispatcher.locateAndSearchWithPermissionCheck(mFragment);
                    break;
                }

                case R.id.name_clear: {
                    // Clearing the name refreshes the fields and tabs but does not call onDone
                    // directly here.
                    mFilter.setName(null);
                    setFilterData();
                    clearFocus();
                    break;
                }

                case R.id.near_clear: {
                    // Clearing the place also clears the distance, so fixFilterLocationDistance
                    // does not refill a city from the session. It then commits the search.
                    clearFilterLocation();
                    mFilter.setDistance(null);
                    setFilterData();
                    clearFocus();
                    mNearText.setText("");
                    if (mListener != null) {
                        mListener.onDone(mFilter);
                    }
                    break;
                }

                case R.id.gender_both:
                case R.id.gender_male:
                case R.id.gender_female: {
                    mFilter.setGender(getGender(view));
                    setFilterData();
                    clearFocus();
                    if (mListener != null) {
                        mListener.onDone(mFilter);
                    }
                    break;
                }
            }
        }

        /**
         * Works like an accordion: only the container whose id matches the selected view is shown,
         * and all others are hidden.
         */
        private void toggleContainer(View selectedView) {
            toggleContainer(mNameContainer, mNameContainer.getId() == selectedView.getId());
            toggleContainer(mNearContainer, mNearContainer.getId() == selectedView.getId());
            toggleContainer(mRangeContainer, mRangeContainer.getId() == selectedView.getId());
            toggleContainer(mAgeContainer, mAgeContainer.getId() == selectedView.getId());
            toggleContainer(mGenderContainer, mGenderContainer.getId() == selectedView.getId());
        }

        private void toggleContainer(View container, boolean visible) {
            ViewHelper.setVisible(container, visible);
        }

        public void locateAndSearch() {
            if (mFilter != null) {
                // Place names are blanked to empty strings before the fix, so a city from an
                // earlier search is not kept with the new coordinates.
                mFilter.setCity("");
                mFilter.setCountry("");
                mFilter.setCountry_name("");
            }

            // If fillLocation fails, a toast about GPS is shown and the filter keeps its blanked
            // place with no search.
            if (!LocationHelper.fillLocation(mActivity, true, mFilter)) {
                Toast.makeText(mActivity,
                        R.string.error_gps_off,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // With no city resolved, the localized your_location text stands in as the label.
            // getFilter removes it before the filter is sent.
            if (!mFilter.hasCity()) {
                mFilter.setCity(mActivity.getString(R.string.your_location));
            }
            setFilterData();
            clearFocus();

            if (mListener != null) {
                mListener.onDone(mFilter);
            }
        }

        public SearchPeopleContract getFilter() {
            // Changes the filter in place: the your_location label is turned back into a null
            // city, so the request carries only the coordinates. The label also disappears from
            // later displays of the filter.
            if (mFilter != null && TextUtils.equals(mFilter.getCity(), getActivity().getString(R.string.your_location))) {
                mFilter.setCity(null);
            }
            return mFilter;
        }

        public String getActualNearText() {
            return mNearText.getText().toString();
        }

        public String getDistanceText() {
            return mRangeText.getText().toString();
        }

        public SearchProfilesActivity getActivity() {
            return mActivity;
        }

        /**
         * Used for both arguments and saved state. A missing key, or a null value under it, yields
         * a fresh default filter.
         */
        public static SearchPeopleContract buildFilter(Bundle bundle) {
            SearchPeopleContract filter = null;
            if (bundle != null && bundle.containsKey("com.bravelin.extra.EVENT")) {
                filter = (SearchPeopleContract) bundle.getSerializable("com.bravelin.extra.EVENT");
            }
            if (filter == null) {
                return getDefaultFilter();
            }
            return filter;
        }

        @Override
        public void onFailure(Throwable throwable) {
        }

        @Override
        public void onDone(Location location) {
            // Takes the coordinates from the picked suggestion but the city name from the text now
            // in the field, then commits the search.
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

        /**
         * An inner class, so it can use the header's mRoot and getActivity. Tab clicks update the
         * highlight and are then forwarded to the header's onClick.
         */
        private class TabsWidget implements View.OnClickListener {
            private final MusicStylesPickerRecyclerAdapter.MusicStylesManager mMusicStylesManager;

            private final HorizontalScrollView mScroll;
            private final TextView mNameTab;
            private final TextView mCityTab;
            private final TextView mDistanceTab;
            private final TextView mAgeTab;
            private final TextView mGenderTab;

            private final int tabTextSelected;
            private final int tabTextUnselected;
            private final int tabBackgroundSelectedResId;
            private final int tabBackgroundUnelectedResId;
            private final View.OnClickListener listener;

            public TabsWidget(View.OnClickListener listener) {
                this.listener = listener;
                mMusicStylesManager = new MusicStylesPickerRecyclerAdapter.MusicStylesManager(AssetsManager.getPreferencesSafe(mRoot.getContext()), AssetsManager.getVariablesSafe());
                mScroll = mRoot.findViewById(R.id.filters_container);
                mNameTab = mRoot.findViewById(R.id.filter_name);
                mCityTab = mRoot.findViewById(R.id.filter_city);
                mDistanceTab = mRoot.findViewById(R.id.filter_distance);
                mAgeTab = mRoot.findViewById(R.id.filter_age);
                mGenderTab = mRoot.findViewById(R.id.filter_gender);

                ViewHelper.setClickListener(
                        this,
                        mNameTab,
                        mCityTab,
                        mDistanceTab,
                        mAgeTab,
                        mGenderTab);

                tabTextSelected = ContextCompat.getColor(getActivity(), R.color.text_light);
                tabTextUnselected = ContextCompat.getColor(getActivity(), R.color.venue_teal_dark);
                tabBackgroundSelectedResId = R.drawable.bg_search_option_selected;
                tabBackgroundUnelectedResId = R.drawable.bg_search_option;
            }

            public void toggleSelected(TextView view, boolean selected) {
                view.setTextColor(selected ? tabTextSelected : tabTextUnselected);
                view.setBackgroundResource(selected ? tabBackgroundSelectedResId : tabBackgroundUnelectedResId);
            }

            /**
             * Highlights only the tab whose id matches, then scrolls the tab strip so that tab is
             * centered.
             */
            public void setTabs(int selectedId) {
                toggleSelected(mNameTab, mNameTab.getId() == selectedId);
                toggleSelected(mCityTab, mCityTab.getId() == selectedId);
                toggleSelected(mDistanceTab, mDistanceTab.getId() == selectedId);
                toggleSelected(mAgeTab, mAgeTab.getId() == selectedId);
                toggleSelected(mGenderTab, mGenderTab.getId() == selectedId);

                ViewHelper.scrollToViewCentered(mScroll, mRoot.findViewById(selectedId));
            }

            /**
             * Each tab shows the filter's value, with name and city cut to 20 characters, or its
             * label when the value is absent. The italic style follows what ViewHelper.set
             * returns. Age shows a value only when either bound is set, and gender only when
             * hasGender is true.
             */
            public void setData(SearchPeopleContract filter) {
                FontHelper.toggleTypefaceItalic(
                        mNameTab,
                        ViewHelper.set(
                                mNameTab,
                                Tools.truncate(filter.getName(), 20),
                                getString(R.string.friend_name)));

                FontHelper.toggleTypefaceItalic(
                        mCityTab,
                        ViewHelper.set(
                                mCityTab,
                                Tools.truncate(filter.getCity(), 20),
                                getString(R.string.city)));

                FontHelper.toggleTypefaceItalic(
                        mDistanceTab,
                        ViewHelper.set(
                                mDistanceTab,
                                filter.getDistanceDisplay(),
                                getString(R.string.distance)));

                FontHelper.toggleTypefaceItalic(
                        mAgeTab,
                        ViewHelper.set(
                                mAgeTab,
                                filter.hasAgeMax() || filter.hasAgeMin() ? filter.getAgeDisplay("-") : null,
                                getString(R.string.age)));

                FontHelper.toggleTypefaceItalic(
                        mGenderTab,
                        ViewHelper.set(
                                mGenderTab,
                                filter.hasGender() ? getGenderText(getActivity(), filter.getGender()) : null,
                                getString(R.string.gender)));
            }

            public String getString(int resId) {
                return getActivity().getString(resId);
            }

            @Override
            public void onClick(View view) {
                setTabs(view.getId());
                if (listener != null) {
                    listener.onClick(view);
                }
            }

            public void init() {
                onClick(mNameTab);
            }
        }
    }

    /**
     * Matching uses exact double equality, so only values taken from DISTANCES are found. Any
     * other value, including null handling by unboxing, falls back to position 0.
     */
    public static int getRangeProgress(Double distance) {
        for (int i = 0; i < DISTANCES.length; i++) {
            if (DISTANCES[i] == distance) {
                return i;
            }
        }

        return 0;
    }

    /**
     * A position outside 0..12 gives 0.0, not the -1.0 stored at index 0. For example getRange(8)
     * is 15.0 and getRange(13) is 0.0.
     */
    public static Double getRange(int progress) {
        return progress >= 0 && progress < DISTANCES.length ?
                DISTANCES[progress] : 0.0;
    }

    /**
     * Reached from the locate button through SearchProfilesFragmentPermissionsDispatcher. Before
     * the view exists there is no header, so nothing happens.
     */
    public void locateAndSearch() {
        if (mHeaderWidget != null) {
            mHeaderWidget.locateAndSearch();
        }
    }

    /**
     * The rationale, denied and never-ask handlers all pass through to the host, which is cast to
     * BaseActivity.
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
        // Passes the permission result to the dispatcher, so a granted location permission can
        // continue into locateAndSearch.
        SearchProfilesFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
