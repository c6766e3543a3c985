/*
 * Runs a paged, pull-to-refresh list of profiles that the user can follow, with a search row whose
 * name, city and location filters live in the shared onboarding session. onRefresh cancels pending
 * requests, resets paging and trims the adapter back to its header and search rows; the scroll
 * listener then calls onLoadMore, whose API_LOAD_MORE handler parses each page and hands the rows
 * to returnRes on the UI thread. City edits, the geocoder callback (onDone) and the locate button
 * all write into mSession.friendsFilter before refreshing. FacebookFavouritesHandler drives the
 * Facebook login, permission request and backend connect behind the list's Facebook row.
 * EmptyFavouritesWidget renumbers the visible steps of an empty-state panel.
 */
package com.bravelin.view.fragment.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.OnboardingFriendsRecyclerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.ArtistsNewResponse;
import com.bravelin.api.contracts.FacebookConnectContract;
import com.bravelin.api.contracts.FacebookConnectResponse;
import com.bravelin.api.contracts.ProfilesResponse;
import com.bravelin.api.data.Location;
import com.bravelin.api.data.Profile;
import com.bravelin.db.FavouritesHelper;
import com.bravelin.session.Session;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.LocationHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.facebook.FacebookHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.EventMainActivity;
import com.bravelin.view.activity.OnboardingActivity;
import com.bravelin.view.activity.PhotoFullActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.BaseFragment;
import com.bravelin.view.widget.FacebookWidget;
import com.bravelin.view.widget.autocomplete.implementations.AppicGeocoderAutocompleteCity;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import permissions.dispatcher.PermissionRequest;

import timber.log.Timber;

public class Onboarding7FriendsFragment extends OnboardingBaseFragment implements View.OnClickListener, APIActivity, SwipeRefreshLayout.OnRefreshListener, EndlessRecyclerOnScrollListener.OnLoadMoreListener, DoneHandler<Location> {

    /**
     * Session token, re-read by initPaging on every refresh so each new request uses the current
     * login.
     */
    private String mToken;
    /**
     * URL of the next page from the last response; null after initPaging, so the next request
     * starts from the first page.
     */
    private String mNextPageUrl;

    private RecyclerView mRecycler;
    private OnboardingFriendsRecyclerAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private EndlessRecyclerOnScrollListener mScrollListener;
    private SwipeRefreshLayout mPullRefreshView;
    private FacebookFavouritesHandler mFacebookFavouritesHandler;

    private AppicGeocoderAutocompleteCity mCityAutocomplete;

    /**
     * Onboarding data shared with the activity; friendsFilter in it holds the name, city, country
     * and lat/lon that every request sends.
     */
    private OnboardingActivity.Session mSession;

    /**
     * Set only while locateAndSearch refreshes the search row, so the city text watcher keeps the
     * GPS coordinates instead of clearing them.
     */
    private boolean mLocationOverrideDelete;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to a fresh session when the activity holds none, so mSession is non-null from
        // here on.
        mSession = getActivityData();
        if (mSession == null) {
            mSession = new OnboardingActivity.Session(getContext());
        }
        initPaging();

        View root = inflater.inflate(R.layout.fragment_onboarding_7_friends, container, false);

        mCityAutocomplete = new AppicGeocoderAutocompleteCity(getContext());
        mCityAutocomplete.setLatLngHandler(this);
        // When the adapter reports a changed session, it replaces ours, is pushed back to the
        // activity and the list reloads with the new filter.
        mAdapter = new OnboardingFriendsRecyclerAdapter(mSession, this, new DoneHandler<OnboardingActivity.Session>() {
            @Override
            public void onDone(OnboardingActivity.Session data) {
                mSession = data;
                setActivityData(6);
                onRefresh();
            }

            @Override
            public void onFailure(Throwable exception) {
            }
        }, ClearLocationOnCityTextChange, mCityAutocomplete);
        // The list starts with three rows: header at 0, search at 1, progress at 2. onRefresh and
        // returnRes rely on these positions.
        mAdapter.addAll(Arrays.<Object>asList(
                new OnboardingFriendsRecyclerAdapter.Header(),
                new OnboardingFriendsRecyclerAdapter.Search(),
                new OnboardingFriendsRecyclerAdapter.Progress()));

        mLayoutManager = new LinearLayoutManager(getContext());
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this);
        mRecycler = root.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(false);
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);

        mPullRefreshView = root.findViewById(R.id.pull);
        mPullRefreshView.setOnRefreshListener(this);
        // Places the refresh spinner 450dp down, below the header and search rows.
        mPullRefreshView.setProgressViewOffset(false, 0, Tools.dpToPx(450));
        mPullRefreshView.setRefreshing(true);

        mFacebookFavouritesHandler = new FacebookFavouritesHandler(this, this);
        // The Facebook row only counts as done once this permission is granted; handleClick
        // requests it when the user is already logged in.
        mFacebookFavouritesHandler.setRequiredPermission("user_friends");

        setData(mSession);

        return root;
    }

    @Override
    public void onDestroyView() {
        //Disconnect the geocoder from the city field.
        if (mAdapter != null) {
            if (mAdapter.mSearch != null) {
                if (mCityAutocomplete != null) {
                    // The search row may never have been bound, so each link is checked before
                    // detaching the geocoder from its city view.
                    mCityAutocomplete.disconnect(mAdapter.mSearch.mCityView);
                }
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so the Facebook login started by handleClick can finish.
        mFacebookFavouritesHandler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mScrollListener is created in onCreateView, so the first load can only start here, once
        // the recycler exists.
        mScrollListener.load(mRecycler);
    }

    private void initPaging() {
        mToken = Session.instance().getToken();
        mNextPageUrl = null;
    }

    @Override
    public void setProgressText(int textResId) {
    }

    @Override
    public void showProgress(boolean doShow) {
        if (mPullRefreshView != null) {
            // The view may not exist yet or may already be gone when an API callback arrives,
            // hence the null check.
            mPullRefreshView.setRefreshing(doShow);
        }
    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void showAPIError(String message) {
        Activity activity = getActivity();
        // API callbacks can arrive after the fragment is detached; a missing activity drops the
        // toast instead of failing.
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int stringResourceId) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, stringResourceId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int stringResourceId1, int stringResourceId2) {
        showAPIError(getString(stringResourceId1), getString(stringResourceId2));
    }

    @Override
    public void showAPIError(String message1, String message2) {
        // Both messages go into one toast, separated by a space.
        showAPIError(Tools.join(" ", new String[]{message1, message2}));
    }

    @Override
    public void onClick(final View v) {
        final Context context = getContext();
        // Without a context the fragment is detached and no click is handled.
        if (context == null) {
            return;
        }
        final Object tag;
        switch (v.getId()) {
            case R.id.facebook_button:
                mFacebookFavouritesHandler.handleClick();
                return;
            case R.id.search_button:
                BaseActivity.hideKeyboard(ViewHelper.getActivity(v));

                setActivityData(6);
                onRefresh();
                return;
            case R.id.locate_button:
                BaseActivity.hideKeyboard(ViewHelper.getActivity(v));

                // The permission helper calls locateAndSearch only once location access is
                // granted. Otherwise it calls one of the three showXxxForLocation callbacks below.
                Onboarding7FriendsFragmentPermissionsDispatcher.locateAndSearchWithPermissionCheck(this);
                return;
            case R.id.name:
                // Scrolls the search row (position 1) to the top so the name field stays visible
                // above the keyboard.
                mLayoutManager.scrollToPositionWithOffset(1, 0);
                return;
            case R.id.photo:
                tag = mAdapter.getItem(v);
                if (tag != null && tag instanceof Profile) {
                    Profile profile = (Profile) tag;
                    // The full-size photo opens only when the profile has a thumbnail; otherwise
                    // the tap does nothing.
                    if (!TextUtils.isEmpty(profile.thumbnail)) {
                        PhotoFullActivity.startActivity(context, "profile", profile.getId());
                        break;
                    }
                }
                break;
            case R.id.item:
            case R.id.follow:
            case R.id.following:
                tag = mAdapter.getItem(v);
                if (tag != null && tag instanceof Profile) {
                    // Following needs a logged-in user; authorize runs the toggle only after login
                    // succeeds. The tag is final so the callback can still reach it later.
                    LoginActivity.authorize(getActivity(), new SuccessHandler() {
                        @Override
                        public void onSuccess() {
                            attemptToggleFollow(v, (Profile) tag);
                        }
                    });
                    return;
                }
                break;
        }
    }

    public void locateAndSearch() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Clears the city and country before filling the GPS location, so a stale city name cannot
        // be sent with new coordinates.
        if (mSession.friendsFilter != null) {
            mSession.friendsFilter.setCity("");
            mSession.friendsFilter.setCountry("");
            mSession.friendsFilter.setCountry_name("");
        }
        // fillLocation returns false when no location can be read, and then the GPS-off error is
        // shown and no search runs.
        if (!LocationHelper.fillLocation(context, true, mSession.friendsFilter)) {
            getAPIActivity().showAPIError(R.string.error_gps_off);
            return;
        }
        //Get the city name, if available.
        OnboardingActivity.Session.fixCity(context, mSession.friendsFilter);
        //Show.
        mLocationOverrideDelete = true;
        // refreshSearch rewrites the city field, which fires the text watcher; the flag around it
        // keeps the coordinates just filled in.
        mAdapter.refreshSearch();
        mLocationOverrideDelete = false;
        //Refresh.
        onRefresh();
    }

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
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);
        Onboarding7FriendsFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    private void attemptToggleFollow(View v, final Profile artist) {
        // The row position is taken before the async call, so the callbacks rebind the same row
        // even if the view has been recycled since.
        final int position = mAdapter.getPosition(v);
        new EventMainActivity.Helper<Profile>().attemptToggleFollow(getContext(), artist, true, new DoneHandler<Profile>() {
            @Override
            public void onDone(Profile data) {
                // Copies only the returned follow state onto the shown profile, then redraws its
                // row.
                artist.is_followed = data.is_followed;
                mAdapter.notifyItemChanged(position);
            }

            @Override
            public void onFailure(Throwable throwable) {
                //VALUE: The item will be put back to the previous state.
                mAdapter.notifyItemChanged(position);
            }
        });
    }

    @Override
    public void onLoadMore(int page) {
        // Sends mNextPageUrl, which is null on the first page after a refresh. The response goes
        // to API_LOAD_MORE, and the filter in mSession is sent with each page.
        APIClient.getProfiles(getActivity(), mToken, mNextPageUrl, 0, mSession.friendsFilter, API_LOAD_MORE);
    }

    @Override
    public void onRefresh() {
        // Drops pending requests first, so a late page from the old filter cannot be appended to
        // the new list.
        APIClient.cancelRequests(getContext(), true);
        mScrollListener.setPage(0);
        mScrollListener.resumeLoading();

        initPaging();

        //VALUE: Both zero header and search are not reloaded.
        int removed = mAdapter.clearAfter(1);
        mAdapter.notifyItemRangeRemoved(2, removed);
        // The new progress row becomes position 2 again, so the first returnRes sees 3 rows.
        mAdapter.addProgress();

        //Enforce reloading.
        mScrollListener.setLoaded(mRecycler);

        // Runs on every refresh, so the Facebook row reflects the current login and permission
        // state.
        refreshFacebookWidget();
    }

    private void refreshFacebookWidget() {
        mFacebookFavouritesHandler.refresh(getContext(), new DoneHandler<Boolean>() {
            @Override
            public void onDone(Boolean is) {
                if (mAdapter != null) {
                    // The Facebook row shows only while the permission is missing; a false result
                    // (offline, not logged in, not granted) shows it.
                    mAdapter.setFacebook(!is);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        }, false);
    }

    /* Handlers */

    @Override
    public void onDone(Location data) {
        // A null location or a missing filter leaves the current search unchanged.
        if (data == null) {
            return;
        }
        if (mSession.friendsFilter == null) {
            return;
        }
        mSession.friendsFilter.setLat(data.lat);
        mSession.friendsFilter.setLon(data.lon);

        BaseActivity.hideKeyboard(getActivity());

        onRefresh();
    }

    @Override
    public void onFailure(Throwable throwable) {
    }

    @Override
    public void onFinishLoading(boolean finished) {
    }

    /* Async API Requests */

    private ArrayList<Object> mLoadingToAddList = new ArrayList<>();

    protected APIClientResponseHandler API_LOAD_MORE = new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
            showProgress(false);

            boolean handled = LoginActivity.handleAPIErrors(getActivity(), statusCode, false);
            // A 404 counts as handled, so a missing page ends quietly without an error toast.
            if (statusCode == 404) {
                handled = true;
            }
            if (!handled) {
                showUnknownAPIError();
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseBody) {
            // A response that arrives after the fragment has been detached is dropped.
            if (getContext() == null) {
                return;
            }
            showProgress(false);

            ProfilesResponse response;
            try {
                response = ArtistsNewResponse.fromJson(responseBody, ProfilesResponse.class);
            } catch (JsonSyntaxException exception) {
                setThrowable(exception);

                showUnknownAPIError();
                return;
            }

            if (response.hasErrors()) {
                //Sometimes API responds with 200 but contains errors in response content.
                showAPIError(getString(R.string.error_api_unknown) + " (" + response.getErrors() + ")");
                return;
            }

            mNextPageUrl = response.next;

            // No next URL means this was the last page; stopLoading is told whether the page had
            // any results.
            if (TextUtils.isEmpty(mNextPageUrl)) {
                mScrollListener.stopLoading(!response.isEmpty());
            }

            mLoadingToAddList = new ArrayList<>();
            for (Profile artist : response.results) {
                if (artist == null) {
                    continue;
                }
                // Follow state comes from the local favourites store, not from the server
                // response.
                artist.is_followed = FavouritesHelper.isProfile(artist.getId());
            }

            mLoadingToAddList.addAll(response.results);

            Activity activity = getActivity();
            if (activity != null) {
                // The list is changed only on the UI thread, through returnRes.
                activity.runOnUiThread(returnRes);
            }
        }
    });

    private Runnable returnRes = new Runnable() {
        @Override
        public void run() {
            // Taken before the placeholders are removed; it is the position reported for the
            // inserted rows.
            int position = mAdapter.getItemCount();
            mAdapter.removeEmpty();
            mAdapter.removeProgress();
            mAdapter.addAll(mLoadingToAddList);
            mAdapter.notifyItemRangeInserted(position, mLoadingToAddList.size());

            //Keep the search field in view while the name field has focus.
            int focusedField = ViewHelper.getFocusedId(getActivity());
            if (focusedField == R.id.name) {
                // A count of 3 means only header, search and progress were present, i.e. this is
                // the first page after a refresh.
                if (position == 3) {
                    mLayoutManager.scrollToPositionWithOffset(1, 0);
                }
            }

            //Add placeholders if empty.
            if (mAdapter.getItemCount() <= 2) {
                mAdapter.addEmpty(mSession.friendsFilter.name);
            }

            //Restart list controller.
            mScrollListener.setLoaded(mRecycler);
        }
    };

    private TextWatcher ClearLocationOnCityTextChange = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every keystroke copies the city text into the filter; null text becomes an empty
            // string.
            mSession.friendsFilter.setCity(s == null ? "" : s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
            //Keep the location when the text is set by a refresh of the search.
            if (mLocationOverrideDelete) {
                return;
            }

            Timber.i("TextChanged > Deleting location");

            // A typed city no longer matches the old coordinates, so they are cleared and the
            // search goes by the text until the geocoder supplies new ones.
            mSession.friendsFilter.setLat(null);
            mSession.friendsFilter.setLon(null);
        }
    };

    /* Whole page data */

    @Override
    protected OnboardingActivity.Session getData() {
        return mSession;
    }

    @Override
    public void setData(OnboardingActivity.Session data) {

    }

    /* Events */

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes to onboarding events only while resumed, so onDataChanged and
        // onRefreshRequest never run while the fragment is paused.
        OnboardingActivity.Manager.instance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        OnboardingActivity.Manager.instance().unregister(this);
    }

    @Subscribe
    public void onDataChanged(OnboardingActivity.SessionEvent data) {
        if (data == null) {
            return;
        }
        // Only events whose source is 3 reload this list; any other source is ignored.
        if (data.source != 3) {
            return;
        }
        onRefresh();
    }

    @Subscribe
    public void onRefreshRequest(RefreshFriendsRequest data) {
        if (data == null) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (mSession == null) {
            return;
        }
        if (mSession.friendsFilter == null) {
            return;
        }
        // A refresh request is honoured only when the filter's show_recommendations is on and the
        // fragment is attached.
        if (!mSession.friendsFilter.show_recommendations) {
            return;
        }
        onRefresh();
    }

    /**
     * Empty marker event; posting it through the onboarding manager triggers onRefreshRequest.
     */
    public static class RefreshFriendsRequest {
    }

    /**
     * Runs the Facebook steps for a fragment: login or permission request on click, linking the
     * token to the backend account, and checking whether the required permission is granted.
     */
    public static class FacebookFavouritesHandler {

        //MARK: Instance.

        private final Fragment fragment;
        private final APIActivity apiActivity;

        private final FacebookWidget facebookWidget;

        private String requiredPermission;

        /* Constructors */

        public FacebookFavouritesHandler(final BaseFragment parent, final SwipeRefreshLayout.OnRefreshListener refreshListener) {
            // The API activity is taken from the parent at construction and is used for every
            // later toast, progress and request.
            apiActivity = parent.getAPIActivity();
            fragment = parent;
            facebookWidget = new FacebookWidget(new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    if (apiActivity == null) {
                        return;
                    }
                    AccessToken info = result.getAccessToken();
                    // A login result without a token is treated as a failed login, and Facebook is
                    // logged out again.
                    if (info == null) {
                        FacebookHelper.callFacebookLogout();
                        return;
                    }
                    // The token is sent to the backend; only when that succeeds is the refresh
                    // listener called to reload the list.
                    attemptConnectFacebook(apiActivity, info, new DoneHandler<Void>() {
                        @Override
                        public void onDone(Void data) {
                            if (refreshListener != null) {
                                refreshListener.onRefresh();
                            }
                        }

                        @Override
                        public void onFailure(Throwable exception) {
                        }
                    });
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException exception) {
                    Timber.e(exception);
                    Toast.makeText(apiActivity.getActivity(), exception.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        /* Events */

        public void handleClick() {
            // With no connection a toast is shown and neither login nor the permission request
            // starts.
            if (!Connectivity.hasAny(apiActivity.getActivity())) {
                Toast.makeText(apiActivity.getActivity(), R.string.error_api_no_connection, Toast.LENGTH_SHORT).show();
                return;
            }
            // An existing Facebook session only needs the extra permission; otherwise a full login
            // starts, and its result comes back through onActivityResult.
            if (FacebookHelper.isLoggedInWithFacebook()) {
                FacebookHelper.requestPermissions(fragment, Arrays.asList(requiredPermission));
                return;
            }
            facebookWidget.login(fragment);
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            facebookWidget.onActivityResult(requestCode, resultCode, data);
        }

        /* Setup */

        public void setRequiredPermission(String permission) {
            requiredPermission = permission;
        }

        /**
         * Shows the empty panel's first step only while the permission is missing, then renumbers
         * the visible steps.
         */
        public void refreshWidget(final EmptyFavouritesWidget widget, boolean exception) {
            if (widget == null) {
                return;
            }

            refresh(widget.getContext(), new DoneHandler<Boolean>() {
                @Override
                public void onDone(Boolean is) {
                    if (widget == null) {
                        return;
                    }
                    widget.toggleFirst(!is);
                }

                @Override
                public void onFailure(Throwable throwable) {
                }
            }, exception);
        }

        public void refresh(Context context, DoneHandler<Boolean> handler, boolean exception) {
            refresh(context, requiredPermission, handler, exception);
        }

        /**
         * Offline or logged out reports false at once; otherwise the Graph API is asked whether
         * the permission is granted. A null context or handler returns without any callback.
         */
        public static void refresh(Context context, String permission, DoneHandler<Boolean> handler, boolean exception) {
            if (context == null) {
                return;
            }
            if (handler == null) {
                return;
            }
            if (!Connectivity.hasAny(context)) {
                handler.onDone(false);
                return;
            }
            if (!FacebookHelper.isLoggedInWithFacebook()) {
                handler.onDone(false);
                return;
            }
            FacebookHelper.hasPermissionFromGraph(permission, handler, exception);
        }

        public static void attemptConnectFacebook(final APIActivity apiActivity, final AccessToken info, final DoneHandler<Void> handler) {
            if (apiActivity == null) {
                return;
            }
            final Activity activity = apiActivity.getActivity();
            if (activity == null) {
                return;
            }
            //Connect.
            apiActivity.setProgressText(R.string.event_venue_progress_saving_data);
            apiActivity.showProgress(true);
            FacebookConnectContract params = new FacebookConnectContract();
            params.fb_access_token = info.getToken();
            params.fb_id = info.getUserId();
            // Links the Facebook id and token to the account of the current session token. The
            // handler receives onDone only after a clean success; every other path ends in
            // onFailure.
            APIClient.fb_connect(activity, Session.instance().getToken(), params, new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                    if (apiActivity == null) {
                        if (handler != null) {
                            handler.onFailure(throwable);
                        }
                        return;
                    } else if (activity == null) {
                        if (handler != null) {
                            handler.onFailure(throwable);
                        }
                        return;
                    }
                    apiActivity.showProgress(false);

                    FacebookConnectResponse response;
                    // Errors that LoginActivity handles (by status code) skip parsing and end
                    // straight in onFailure.
                    boolean handled = LoginActivity.handleAPIErrors(apiActivity.getActivity(), statusCode, false);
                    if (!handled) {
                        try {
                            response = FacebookConnectResponse.fromJson(responseBody, FacebookConnectResponse.class);
                        } catch (JsonSyntaxException exception) {
                            setThrowable(exception);

                            apiActivity.showUnknownAPIError();

                            if (handler != null) {
                                handler.onFailure(exception);
                            }
                            return;
                        }
                        // Known reasons are checked in order: error list, wrong token, already
                        // connected, connected to another account, then any reason text. The first
                        // match gives the message.
                        if (response.hasErrors()) {
                            apiActivity.showAPIError(activity.getString(R.string.error_api_unknown) + " (" + response.getErrors() + ")");

                            if (handler != null) {
                                handler.onFailure(throwable);
                            }
                            return;
                        } else if (response.isReasonWrongFacebookToken()) {
                            apiActivity.showAPIError(R.string.error_api_facebook_wrong_token);

                            if (handler != null) {
                                handler.onFailure(throwable);
                            }
                            return;
                        } else if (response.isReasonAccountAlreadyConnected()) {
                            apiActivity.showAPIError(R.string.error_api_facebook_already_connected);

                            if (handler != null) {
                                handler.onFailure(throwable);
                            }
                            return;
                        } else if (response.isReasonAccountAlreadyConnectedToAnother()) {
                            apiActivity.showAPIError(R.string.error_api_facebook_already_connected_to_another);

                            if (handler != null) {
                                handler.onFailure(throwable);
                            }
                            return;
                        } else if (!TextUtils.isEmpty(response.reason)) {
                            apiActivity.showAPIError(response.reason);

                            if (handler != null) {
                                handler.onFailure(throwable);
                            }
                            return;
                        }
                    }
                    // Reached when the body parsed but matched no known reason, or when the error
                    // was already handled; only the unhandled case shows the generic error.
                    if (!handled) {
                        apiActivity.showUnknownAPIError();
                    }

                    if (handler != null) {
                        handler.onFailure(throwable);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                    if (apiActivity == null) {
                        if (handler != null) {
                            handler.onFailure(null);
                        }
                        return;
                    } else if (activity == null) {
                        if (handler != null) {
                            handler.onFailure(null);
                        }
                        return;
                    }
                    FacebookConnectResponse response;
                    try {
                        response = FacebookConnectResponse.fromJson(responseBody, FacebookConnectResponse.class);
                    } catch (JsonSyntaxException exception) {
                        setThrowable(exception);

                        apiActivity.showUnknownAPIError();

                        if (handler != null) {
                            handler.onFailure(exception);
                        }
                        return;
                    }
                    // A 200 reply can still carry errors; these are shown and reported as failure
                    // with no throwable.
                    if (response.hasErrors()) {
                        apiActivity.showAPIError(activity.getString(R.string.error_api_unknown) + " (" + response.getErrors() + ")");

                        if (handler != null) {
                            handler.onFailure(null);
                        }
                        return;
                    }
                    //Success.
                    apiActivity.showProgress(false);
                    // The Facebook id and token from the reply are stored in the session before
                    // the caller is notified.
                    Session.instance().setFacebook(response.fb_id, response.fb_access_token);
                    //Callback.
                    if (handler != null) {
                        handler.onDone(null);
                    }
                }
            }));
        }

    }

    /**
     * Wraps an empty-state view with its image, its Facebook and invite buttons, and up to three
     * numbered steps whose numbers follow which steps are visible.
     */
    public static class EmptyFavouritesWidget {

        //MARK: Instance.

        private final View.OnClickListener mListener;

        //Common.
        private final View mEmpty;

        //Lists.
        private final View mFirstContainer;
        private final View mSecondContainer;
        private final View mThirdContainer;
        private final TextView mFirstText;
        private final TextView mSecondText;
        private final TextView mThirdText;

        //Empty.
        private final ImageView mEmptyImage;
        private final View mFacebookButton;
        private final View mInviteButton;

        //Number list colors.
        private final int mNumberColorRes = R.color.twoxpr_color;
        private final int mNumberDimenRes = R.dimen.text_size_large;

        /* Constructors */

        public EmptyFavouritesWidget(View root, int imageResId, View.OnClickListener listener) {
            mListener = listener;

            mEmpty = root.findViewById(R.id.empty);
            // Fonts are applied to the whole empty view once, at construction.
            FontHelper.setTypeface(mEmpty);

            // No step containers or texts are looked up here, so toggleFirst and updateNumbers
            // change nothing in this widget.
            mFirstContainer = null;
            mSecondContainer = null;
            mThirdContainer = null;
            mFirstText = null;
            mSecondText = null;
            mThirdText = null;
            mEmptyImage = root.findViewById(R.id.empty_image);
            mFacebookButton = root.findViewById(R.id.facebook_button);
            mInviteButton = root.findViewById(R.id.invite_button);

            ViewHelper.setClickListener(listener, mFacebookButton, mInviteButton);
            // Loads the empty-state image with 6dp rounded corners.
            ViewHelper.setPicasso(mEmptyImage, imageResId, false, new RoundedCornersTransformation(Tools.dpToPx(6), 0));
        }

        /* Getters */

        public Context getContext() {
            // The context comes from the empty view; without it null is returned and updateNumber
            // does nothing.
            if (mEmpty == null) {
                return null;
            }
            return mEmpty.getContext();
        }

        /* Visibility */

        public void setVisibility(int visibility) {
            if (mEmpty == null) {
                return;
            }
            mEmpty.setVisibility(visibility);
        }

        public void toggleFirst(boolean visible) {
            if (mFirstContainer != null) {
                // Hiding the first step shifts the numbers of the others, so renumbering always
                // follows.
                mFirstContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            updateNumbers();
        }

        /* Numbers */

        public void updateNumbers() {
            updateNumbers(mNumberColorRes, mNumberDimenRes);
        }

        private void updateNumbers(int colorResId, int textDimenResId) {
            // Counts only visible steps, so numbers stay in sequence. For example, with the first
            // step hidden and the other two shown, the second becomes "1. " and the third "2. ".
            int which = 0;
            if (mFirstContainer != null) {
                if (mFirstContainer.getVisibility() == View.VISIBLE) {
                    updateNumber(mFirstText, ++which, colorResId, textDimenResId);
                }
            }
            if (mSecondContainer != null) {
                if (mSecondContainer.getVisibility() == View.VISIBLE) {
                    updateNumber(mSecondText, ++which, colorResId, textDimenResId);
                }
            }
            if (mThirdContainer != null) {
                if (mThirdContainer.getVisibility() == View.VISIBLE) {
                    updateNumber(mThirdText, ++which, colorResId, textDimenResId);
                }
            }
        }

        private void updateNumber(TextView textView, int number, int colorResId, int textDimenResId) {
            if (textView == null) {
                return;
            }
            Context context = getContext();
            if (context == null) {
                return;
            }
            // Locale.US keeps the digits ASCII, so the prefix length is fixed. "%d. " for 2 gives
            // "2. ", three characters.
            String prefix = String.format(Locale.US, "%d. ", number);

            String source = textView.getText().toString();
            int length = prefix.length();
            if (length < 0) {
                return;
            }
            // Replaces the first prefix-length characters of the current text, which holds the old
            // number, so "1. Invite friends" becomes "2. Invite friends".
            source = prefix + source.substring(length);

            Spannable spannable = new SpannableString(source);
            // Color and size spans cover only the number prefix, and each is applied only when its
            // resource id is positive.
            if (colorResId > 0) {
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorResId)), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (textDimenResId > 0) {
                spannable.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(textDimenResId)), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(spannable, TextView.BufferType.SPANNABLE);
        }

    }
}
