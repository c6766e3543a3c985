/*
 * Runs the onboarding artists step: a list with a header row, a search row and pages of artists
 * loaded as the user scrolls. When no name filter is set, it first pages through the user's
 * followed artists, marking each as followed and recording its id, then switches to the general
 * artist listing and skips those ids. Typing a name turns recommendations off, so only the general
 * search runs and its results are added unfiltered. Typing, clearing the search and pulling to
 * refresh all go through onRefresh. onRefresh resets paging and cuts the list back to the header
 * and search rows before loading starts again.
 */
package com.bravelin.view.fragment.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.OnboardingArtistsRecyclerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.ArtistsNewResponse;
import com.bravelin.api.contracts.SearchPeopleContract;
import com.bravelin.api.data.ArtistNew;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.view.activity.EventMainActivity;
import com.bravelin.view.activity.OnboardingActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements APIActivity so the API layer can drive the pull-to-refresh spinner and report errors
 * as short toasts.
 */
public class Onboarding3ArtistsFragment extends OnboardingBaseFragment implements
        View.OnClickListener, APIActivity, SwipeRefreshLayout.OnRefreshListener,
        EndlessRecyclerOnScrollListener.OnLoadMoreListener {
    /**
     * Data
     */
    private OnboardingActivity.Session mSession;

    /**
     * UI
     */
    private RecyclerView                        mRecycler;
    /**
     * Used both for endless-scroll detection and to scroll the search row (adapter position 1) to
     * the top.
     */
    private LinearLayoutManager                 mLayoutManager;
    private OnboardingArtistsRecyclerAdapter    mAdapter;
    private SwipeRefreshLayout                  mPullRefreshView;

    /**
     * Paging
     */
    private String                          mToken;
    /**
     * Server-provided URL of the next page. It is null on the first request of each paging run and
     * empty once the server has no more pages.
     */
    private String                          mNextPageUrl;
    private EndlessRecyclerOnScrollListener mScrollListener;
    /**
     * True while the followed artists are being paged, and false while the general artist list is
     * being paged.
     */
    private boolean                         mModeFollowing;

    /**
     * Page results parsed in the network callback and handed to returnRes, which adds them to the
     * adapter on the UI thread.
     */
    private ArrayList<Object>               mLoadingToAddList = new ArrayList<>();
    /**
     * Ids of artists already shown as followed, used to drop duplicates from the general list that
     * follows them.
     */
    private ArrayList<Integer>              mFollowedIds = new ArrayList<>();

    ///////////////////////////////////////////////////////////////////////////
    // LIFECYCLE
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSession = getActivityData();
        initPaging();

        View rootView = inflater.inflate(R.layout.fragment_onboarding_3_artists, container, false);

        // Each change to the search text rewrites the shared filter: an empty name turns
        // recommendations back on, and a non-empty one switches to a plain search. The list is
        // then reloaded from the first page.
        mAdapter = new OnboardingArtistsRecyclerAdapter(mSession, this, new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignored
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mSession.artistsFilter.name = s.toString();
                mSession.artistsFilter.show_recommendations = TextUtils.isEmpty(mSession.artistsFilter.name);
                setActivityData(2);
                onRefresh();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // ignored
            }
        });
        // Seeds the three fixed rows. Header and Search stay at positions 0 and 1 for the
        // fragment's life, and Progress is the loading footer that each page load replaces.
        mAdapter.addAll(Arrays.asList(
                new OnboardingArtistsRecyclerAdapter.Header(),
                new OnboardingArtistsRecyclerAdapter.Search(),
                new OnboardingArtistsRecyclerAdapter.Progress()
        ));

        mLayoutManager = new LinearLayoutManager(getContext());
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this);

        mRecycler = rootView.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(false);
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);

        mPullRefreshView = rootView.findViewById(R.id.pull);
        mPullRefreshView.setOnRefreshListener(this);
        // Pushes the refresh spinner down 325 dp so it appears below the header and search rows
        // instead of over them.
        mPullRefreshView.setProgressViewOffset(false, 0, Tools.dpToPx(325));
        mPullRefreshView.setRefreshing(true);

        setData(mSession);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The scroll listener gets the recycler only after the view exists, so the first page
        // request goes through the same onLoadMore path as later pages.
        mScrollListener.load(mRecycler);
    }

    private void initPaging() {
        // Read again on every refresh, so a token obtained after a login made during this step is
        // used for later requests.
        mToken = Session.instance().getToken();
        mNextPageUrl = null;
        toggleModeFollowing(mSession.artistsFilter.show_recommendations);
    }

    @Override
    public void showProgress(boolean show) {
        // Null before onCreateView has run, since network callbacks can call this at any time.
        if (mPullRefreshView != null) {
            mPullRefreshView.setRefreshing(show);
        }
    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void showAPIError(String error) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int errorResId) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, errorResId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int titleResId, int messageResId) {
        // Resolves both strings and joins them with a single space into one toast.
        showAPIError(getString(titleResId), getString(messageResId));
    }

    @Override
    public void showAPIError(String title, String message) {
        showAPIError(Tools.join(" ", new String[]{title, message}));
    }

    @Override
    public void setProgressText(int resId) {

    }

    @Override
    public void onFinishLoading(boolean hasTasks) {
    }

    @Override
    public void onClick(final View v) {
        // Bail out if the fragment is detached, because the handler below needs an activity for
        // authorization.
        if (getContext() == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.item:
            case R.id.photo:
            case R.id.follow:
            case R.id.following:
                // The row, photo and both follow buttons all map back to the adapter item. Rows
                // that are not artists, such as the header or the empty row, are ignored.
                final Object o = mAdapter.getItem(v);
                if (o == null || !(o instanceof ArtistNew)) {
                    return;
                }
                // Following needs a logged-in user. The toggle runs only once authorization
                // succeeds, whether that happens at once or after logging in.
                LoginActivity.authorize(getActivity(), new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        attemptToggleFollow(v, (ArtistNew) o);
                    }
                });
                break;
            // Clearing the search sets the name to null, which makes show_recommendations true
            // again, and reloads from the first page.
            case R.id.search_clear:
                mSession.artistsFilter.name = null;
                mSession.artistsFilter.show_recommendations = TextUtils.isEmpty(mSession.artistsFilter.name);
                mAdapter.refreshSearch();
                setActivityData(2);
                onRefresh();
                break;
            case R.id.search:
                mLayoutManager.scrollToPositionWithOffset(1, 0);
                break;

        }
    }

    private void attemptToggleFollow(View v, final ArtistNew artist) {
        // The position is captured before the async call, so the callbacks update the row that was
        // tapped.
        final int position = mAdapter.getPosition(v);
        new EventMainActivity.Helper<ArtistNew>().attemptToggleFollow(getContext(), artist,true, new DoneHandler<ArtistNew>() {
            @Override
            public void onDone(ArtistNew artistNew) {
                artist.is_followed = artistNew.is_followed;
                mAdapter.notifyItemChanged(position);
            }
            @Override
            public void onFailure(Throwable exception) {
                // The row is re-bound on failure too, so it shows the artist's follow state, which
                // the failure path does not modify.
                mAdapter.notifyItemChanged(position);
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // API LOAD MORE
    ///////////////////////////////////////////////////////////////////////////

    public void toggleModeFollowing(boolean recommendations) {
        // A fresh id list is created only when the followed-first mode starts, so a plain search
        // does not clear the ids gathered earlier.
        mModeFollowing = recommendations;
        if (mModeFollowing) {
            mFollowedIds = new ArrayList<>();
        }
    }

    @Override
    public void onLoadMore(int currentPage) {
        if (mModeFollowing) {
            // Each call asks for the page at mNextPageUrl. The first call of a run passes null,
            // and both branches report to API_LOAD_MORE.
            APIClient.getFavouriteArtists(getActivity(), mToken, mNextPageUrl, 0, API_LOAD_MORE);
        } else {
            // The general listing uses the session filter when one exists, and otherwise a default
            // search contract built with 5.0.
            APIClient.getArtists(getActivity(), mToken, mNextPageUrl, 0,
                    mSession != null && mSession.artistsFilter != null
                            ? mSession.artistsFilter
                            : SearchPeopleContract.getDefault(5.0),
                    API_LOAD_MORE
            );
        }
    }

    /**
     * Parses each page, picks which artists to keep depending on the mode, and advances the paging
     * state before handing the UI work to returnRes.
     */
    protected APIClientResponseHandler API_LOAD_MORE = new APIClientResponseHandler(new TextCachedHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
            showProgress(false);
            if (LoginActivity.handleAPIErrors(getActivity(), statusCode, false)) {
                return;
            }
            showUnknownAPIError();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            // Drop the response if the fragment has been detached in the meantime.
            if (getContext() == null) {
                return;
            }
            showProgress(false);

            ArtistsNewResponse artistsResponse;
            try {
                artistsResponse = ArtistsNewResponse.fromJson(response, ArtistsNewResponse.class);
            } catch (JsonSyntaxException e) {
                setThrowable(e);
                showUnknownAPIError();
                return;
            }

            if (artistsResponse.hasErrors()) {
                showAPIError(getString(R.string.error_api_unknown) + " (" + artistsResponse.getErrors() + ")");
                return;
            }

            mLoadingToAddList = new ArrayList<>();
            // A name search (recommendations off) keeps every result as returned, including null
            // entries.
            if (mSession != null && mSession.artistsFilter != null && !mSession.artistsFilter.show_recommendations) {
                mLoadingToAddList.addAll(artistsResponse.results);
            } else if (mModeFollowing) {
                // While paging followed artists, each one is flagged as followed and its id is
                // recorded. For example, ids 7 and 9 here mean artists 7 and 9 are later skipped
                // in the general list.
                for (ArtistNew artist : artistsResponse.results) {
                    if (artist == null) {
                        continue;
                    }
                    mFollowedIds.add(artist.getId());
                    artist.is_followed = true;
                    mLoadingToAddList.add(artist);
                }
            } else {
                for (ArtistNew artist : artistsResponse.results) {
                    if (artist == null) {
                        continue;
                    }
                    if (mFollowedIds.contains(artist.getId())) {
                        continue;
                    }
                    mLoadingToAddList.add(artist);
                }
            }
            mNextPageUrl = artistsResponse.next;

            // stop when paging finished
            if (TextUtils.isEmpty(mNextPageUrl)) {
                // When the followed list runs out, only the mode flips. The empty next URL means
                // the next onLoadMore starts the general listing from its first page, while in the
                // general mode the scroll listener is stopped instead.
                if (mModeFollowing) {
                    toggleModeFollowing(false);
                } else {
                    mScrollListener.stopLoading(!mLoadingToAddList.isEmpty());
                }
            }

            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(returnRes);
        }

    });

    // update UI on UI thread
    private Runnable returnRes = new Runnable() {
        @Override
        public void run() {
            // remove loading footer
            int position = mAdapter.getItemCount();
            mAdapter.removeEmpty();
            mAdapter.removeProgress();
            mAdapter.addAll(mLoadingToAddList);
            mAdapter.notifyItemRangeInserted(position, mLoadingToAddList.size());
            // Only on the first page of a reload (position 3) and only while the search field has
            // focus, keep the search row pinned at the top so results appear under the keyboard.
            if (ViewHelper.getFocusedId(getActivity()) == R.id.search
                    && position  == 3) {
                mLayoutManager.scrollToPositionWithOffset(1, 0);
            }

            // Only the header and search rows remain, so the page produced no artists and an
            // empty-state row is shown for the current name.
            if (mAdapter.getItemCount() <= 2) {
                mAdapter.addEmpty(mSession.artistsFilter.name);
            }

            // tell adapter we are finish loading
            mScrollListener.setLoaded(mRecycler);
        }
    };


    ///////////////////////////////////////////////////////////////////////////
    // Pull To Refresh
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onRefresh() {
        // cancel loading requests
        APIClient.cancelRequests(getContext(), true);

        // enable scrolling
        mScrollListener.setPage(0);
        // Resumes loading, which a finished general listing may have stopped.
        mScrollListener.resumeLoading();

        // reset paging
        initPaging();

        // clean old items
        int itemsRemoved = mAdapter.clearAfter(1);
        // clearAfter(1) keeps positions 0 and 1 (header and search), so the removed range starts
        // at 2 and its count is whatever clearAfter reports.
        mAdapter.notifyItemRangeRemoved(2, itemsRemoved);
        mAdapter.addProgress();

        mScrollListener.setLoaded(mRecycler);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Data
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected OnboardingActivity.Session getData() {
        // Returns the shared onboarding session without changes. The filter inside it has already
        // been updated directly by the search handlers.
        return mSession;
    }

    @Override
    public void setData(OnboardingActivity.Session session) {
        if (session == null) {
            return;
        }
        // Only the reason is applied to the adapter. The artist list itself is driven by paging,
        // not by the session.
        onReasonChanged(session.reason);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bus events are received only while resumed, so refresh and data events that arrive when
        // paused are missed.
        OnboardingActivity.Manager.instance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        OnboardingActivity.Manager.instance().unregister(this);
    }

    @Subscribe
    public void onDataChanged(OnboardingActivity.SessionEvent event) {
        if (event == null) {
            return;
        }

        // Only changes whose source is 0 update the reason shown in the adapter.
        if (event.source == 0) {
            onReasonChanged(event.session.reason);
        }
    }

    private void onReasonChanged(int reason) {
        mAdapter.setReason(reason);
    }

    @Subscribe
    public void onRefreshRequest(RefreshArtistsRequest request) {
        // Outside refreshes are ignored while a name search is active, so the user's results are
        // not replaced.
        if (request == null || getContext() == null
                || mSession == null
                || mSession.artistsFilter == null
                || !mSession.artistsFilter.show_recommendations) {
            return;
        }
        onRefresh();
    }

    public static class RefreshArtistsRequest {}
}
