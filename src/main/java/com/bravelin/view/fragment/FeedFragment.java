/*
 * Builds the community feed screen: a paged post list with category chips, plus a sideways strip
 * of active pages, both fed by answers that arrive on the community repository's bus. onCreateView
 * wires the adapters, the endless scroll listener and pull-to-refresh. onViewCreated starts the
 * first load, and the listener, which holds this fragment as its load-more callback, sends page
 * numbers to onLoadMore, which asks the repository for that page. The answers come back to the
 * onData handlers. The listener's page counter and mSessionId together decide which answers are
 * kept. onRefresh resets both and empties the list, and onClick sends post actions to
 * PageFragment's shared handlers.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.FeedActivePagesRecyclerAdapter;
import com.bravelin.adapters.PostsAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.data.community.Post;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.apichat.retrofit.AppicChatClient;
import com.bravelin.apichat.retrofit.AppicChatServiceGenerator;
import com.bravelin.db.realm.community.PageRealm;
import com.bravelin.notification.NotificationsPermissionManager;
import com.bravelin.session.Session;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.view.activity.FeedActivity;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.PostAddActivity;
import com.bravelin.view.activity.SearchPagesActiveActivity;
import com.bravelin.view.widget.recyclerview.AnimatorScrollListener;
import com.bravelin.view.widget.recyclerview.PaddingDecoration;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * The community feed tab: a strip of recently active pages above the main post feed with its
 * category chips. Posts are shown and handled as in a page feed. It listens on the repository bus
 * only between onResume and onPause.
 */
public class FeedFragment extends BaseFragment implements APIActivity,
        View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        EndlessRecyclerOnScrollListener.OnLoadMoreListener {

    /**
     * Tags this fragment's requests, so its handlers ignore results asked for by other screens.
     */
    public static final String CORRELATION = "FeedFragment";

    /**
     * Both clients are built once in onCreateView with the session token read at that moment, and
     * they are only used when a post is clicked.
     */
    private AppicClient mService;
    private AppicChatClient mServiceChat;
    private PostsAdapter mAdapter;
    private FeedActivePagesRecyclerAdapter mActiveAdapter;
    private RecyclerView mRecycler;
    private PreCachingLinearLayoutManager mLayoutManager;
    private EndlessRecyclerOnScrollListener mScrollListener;
    private SwipeRefreshLayout mPullRefresh;
    /**
     * Copied from every accepted feed answer and handed to the post click handling.
     */
    private boolean isAdmin;
    /**
     * The feed session from the first page. Later pages send it back so the server pages through
     * the same feed.
     */
    private String mSessionId;
    /**
     * Set by onPostAdded and consumed by the next onResume.
     */
    private boolean mPostAddedRefresh;

    /**
     * The feed takes no arguments.
     */
    public static FeedFragment instance(Bundle extras) {
        return new FeedFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_pages_active, container, false);
        final Activity activity = getActivity();
        // Without an activity no field is set up, so mAdapter and mRecycler stay null and every
        // later callback that checks them returns early.
        if (activity == null) return layout;

        mService = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());
        mServiceChat = AppicChatServiceGenerator.createService(Session.instance().getToken());
        mAdapter = new PostsAdapter(activity, this, AssetsManager.getVariablesSafe());
        // The main feed has no events category; the chips start from the user's last choice.
        mAdapter.setCategoriesVisibility(PostsAdapter.Categories.VisibilitiesFeed);
        mAdapter.setCategoriesSelection(CommunityRepository.CategorySelections.instance().get());
        mAdapter.ensureOrder();

        mLayoutManager = new PreCachingLinearLayoutManager(activity);
        // Passes one screen height in pixels to the layout manager as extra layout space.
        mLayoutManager.setExtraLayoutSpace(Tools.getScreenHeightPx(activity));
        // The listener owns the page counter and loading state that onResume, onData and onRefresh
        // adjust, and it reports the pages it wants to onLoadMore.
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this);
        AnimatorScrollListener animatorScrollListener = new AnimatorScrollListener();
        animatorScrollListener.setAdapter(mAdapter);
        animatorScrollListener.setLayoutManager(mLayoutManager);

        // The last rows stay clear of the post button, and of the warning while it shows.
        final boolean warning = activity instanceof FeedActivity && ((FeedActivity) activity).isWarningVisible();
        // Example: with the warning showing, the padding is the action bar height plus
        // WarningWidget.HEIGHT_DP converted to pixels; without it the second term is dpToPx(0),
        // which is 0.
        final int paddingBottom = Tools.getActionbarHeight() + Tools.dpToPx(warning ? FeedActivity.WarningWidget.HEIGHT_DP : 0);

        mRecycler = layout.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(true);
        mRecycler.addItemDecoration(new PaddingDecoration(0, paddingBottom));
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.addOnScrollListener(animatorScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);

        // Recently active pages, unread first, filled from the local store until the server
        // answers.
        mActiveAdapter = new FeedActivePagesRecyclerAdapter(activity, v -> {
            // The clicked view's adapter position selects the page; if no item is found, nothing
            // opens.
            PageRealm item = mActiveAdapter.getItem(mActiveAdapter.getPosition(v));
            if (item != null) PageActivity.startActivity(activity, item.getUuid());
        });
        mActiveAdapter.addAll(CommunityRepository.PagesManager.instance().getUnreadUnsafe(20));
        RecyclerView recyclerActive = layout.findViewById(R.id.recycler_unread);
        recyclerActive.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        recyclerActive.setAdapter(mActiveAdapter);
        ViewHelper.setClickListener(layout.findViewById(R.id.search_button), this);

        mPullRefresh = layout.findViewById(R.id.pull);
        mPullRefresh.setColorSchemeColors(ContextCompat.getColor(activity, R.color.appic), Color.BLACK);
        mPullRefresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(activity, R.color.appic_toolbar_bg));
        mPullRefresh.setOnRefreshListener(this);

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Null only when onCreateView returned early without an activity.
        if (mRecycler != null) {
            // Posted so the first load runs after the recycler has been laid out.
            mRecycler.post(() -> mScrollListener.load(mRecycler));
        }
    }

    @Override
    public void onResume() {
        startTimeSpent();
        super.onResume();
        if (mAdapter == null) return;
        mAdapter.updateCurrentUserMusicStyles(true);
        CommunityRepository.instance().getBus().register(this);
        // Asked for on every resume with false, while onRefresh asks with true; the answer arrives
        // in onData(ActiveEvent).
        CommunityRepository.instance().requestActive(CORRELATION, false);
        // A feed answer that came while paused was dropped with the bus unregistered, so the
        // pending page is asked for again, unless a post was just added and the feed reloads.
        if (mScrollListener.isLoading() && !mPostAddedRefresh) {
            // Steps the counter back by one, but never below -1, the value onRefresh sets before
            // page 0 is asked for. From 3 it goes to 2; from 0 it goes to -1.
            mScrollListener.setPage(Math.max(-1, mScrollListener.getPage() - 1));
            mScrollListener.setLoaded(mRecycler);
        }
        // Cleared on every resume, so one added post skips the rewind only once.
        mPostAddedRefresh = false;
    }

    @Override
    public void onPause() {
        // Same guard as onResume: when setup was skipped, nothing was registered.
        if (mAdapter != null) CommunityRepository.instance().getBus().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onData(@Nullable final CommunityRepository.FeedMainEvent event) {
        if (event == null) return;
        if (!event.isCorrelation(CORRELATION)) return;
        // Later pages asked for before a refresh belong to the old feed session.
        if (event.page > 0 && !TextUtils.equals(event.uuid, mSessionId)) return;
        if (getActivity() == null) return;
        // The spinner is hidden for every answer that passes the checks above, whether it is an
        // error or not.
        showProgress(false);
        // On error only a toast shows; the adapter and the scroll listener are left unchanged.
        if (event.hasError() || !event.hasResult()) {
            showUnknownAPIError();
            return;
        }
        isAdmin = event.result.isAdmin();
        // Only page 0 sets the session. After onRefresh it is null, so later-page answers from the
        // old session fail the check above until the new page 0 arrives.
        if (event.page == 0) mSessionId = event.result.session_id;
        ArrayList<Object> feed = new ArrayList<>();
        if (!event.result.isEmpty()) {
            if (event.page == 0) feed.add(new PostsAdapter.Header());
            for (Post post : event.result.results) {
                // Null entries in the server list are skipped.
                if (post == null) continue;
                feed.add(post);
            }
        }
        if (feed.isEmpty()) {
            // An empty answer stops paging. Only resumeLoading in onRefresh restarts it, so
            // scrolling to the end asks for nothing more.
            mScrollListener.stopLoading(false);
            return;
        }
        // The first page goes in through ensureOrder, behind the categories row; later pages are
        // appended.
        if (event.page == 0) {
            // setFeed replaces the list, which is why the whole adapter is notified below instead
            // of a range.
            mAdapter.setFeed(feed);
            mAdapter.ensureOrder();
        } else {
            mAdapter.addAll(feed);
        }
        mAdapter.notifyDataSetChanged();
        // Marks this page as done, so the listener may ask for the next one.
        mScrollListener.setLoaded(mRecycler);
    }

    @Subscribe
    public void onData(@Nullable final CommunityRepository.ActiveEvent event) {
        if (event == null) return;
        if (!event.isCorrelation(CORRELATION)) return;
        // The strip keeps the local pages when the server cannot be reached.
        if (event.hasError() || !event.hasResult() || mActiveAdapter == null) return;
        // The server list fully replaces the pages shown from the local store.
        mActiveAdapter.clear();
        mActiveAdapter.addAll(event.result.results);
        mActiveAdapter.notifyDataSetChanged();
    }

    /**
     * Full reload: a new feed session from the first page, and the active pages again.
     */
    @Override
    public void onRefresh() {
        if (mAdapter == null) return;
        // A null session makes later-page answers still in flight fail the check in onData; page 0
        // itself is always sent without a session.
        mSessionId = null;
        // Page -1 means nothing has been loaded yet. resumeLoading undoes a stop left by an empty
        // answer, and setLoaded on the emptied list lets the listener ask for page 0 again.
        mScrollListener.setPage(-1);
        mScrollListener.resumeLoading();
        mAdapter.clear();
        // Puts the categories row back.
        mAdapter.ensureOrder();
        mAdapter.notifyDataSetChanged();
        mScrollListener.setLoaded(mRecycler);
        CommunityRepository.instance().requestActive(CORRELATION, true);
    }

    /**
     * Categories are read when the page is requested, so a toggle applies from the next request.
     */
    @Override
    public void onLoadMore(int page) {
        // Page 0 starts a new server session by sending no id; the answer comes back through
        // onData(FeedMainEvent) tagged with CORRELATION.
        CommunityRepository.instance().requestMainFeed(page, page == 0 ? null : mSessionId, getCategories(), CORRELATION, true);
    }

    /**
     * Never null: empty when there are no categories.
     */
    private List<String> getCategories() {
        final PostsAdapter.Categories categories = (mAdapter == null) ? null : mAdapter.getCategories();
        return (categories == null) ? new ArrayList<>() : categories.getSelected();
    }

    @Override
    public void onClick(View view) {
        final FragmentActivity activity = getActivity();
        // Clicks that arrive after detaching, or when setup was skipped, are ignored.
        if (activity == null || mAdapter == null) return;
        switch (view.getId()) {
            case R.id.heart:
            case R.id.interested:
            case R.id.item_event:
            case R.id.attending: {
                // Event actions use the page screen's handler with this adapter, so both screens
                // react the same way.
                PageFragment.onClickEvent(activity, getAPIActivity(), view, mAdapter);
                break;
            }
            case R.id.action_post: {
                PostAddActivity.startActivityForResult(activity, null);
                break;
            }
            case R.id.search_button: {
                SearchPagesActiveActivity.startActivity(activity);
                // The search screen opens with no transition animation.
                TransitionsHelper.setNone(activity);
                break;
            }
            case R.id.action_update: {
                Tools.showOnGooglePlay(activity);
                break;
            }
            case R.id.category_all:
            case R.id.category_community:
            case R.id.category_events:
            case R.id.category_media:
            case R.id.category_music:
            case R.id.category_news:
            case R.id.category_tickets:
            case R.id.category_travel: {
                PostsAdapter.Categories categories = mAdapter.getCategories();
                if (categories == null) break;
                // The chip toggles the adapter's category state and the row is redrawn. onRefresh
                // then restarts the feed, so the next page 0 request carries the new selection
                // from getCategories.
                categories.onClick(view.getId());
                mAdapter.notifyCategoriesChanged();
                onRefresh();
                break;
            }
            default: {
                // Any other view is looked up as a row of the post list; views outside it, and
                // rows that are not posts, such as the header, do nothing.
                int position = mAdapter.getPosition(view);
                if (position < 0) break;
                Object item = mAdapter.getItem(position);
                if (!(item instanceof Post)) break;
                Post post = (Post) item;
                // The feed mixes pages, so each post is handled in the page it was posted to, as
                // on the post screen.
                PageFragment.onClickPost(activity, this, mService, mServiceChat, position, post, post.destination, view, mAdapter, isAdmin, new SuccessHandler() {
                    @Override
                    public void onFailure() {
                        showUnknownAPIError();
                    }
                });
                break;
            }
        }
    }

    public boolean onBackPressed() {
        // Never consumes the back press; the host handles it.
        return false;
    }

    public void onPostAdded(String uuid) {
        // A null or empty id is ignored.
        if (TextUtils.isEmpty(uuid)) return;
        // Set before onRefresh so that the next onResume does not also rewind the page counter
        // while the whole feed is already reloading.
        mPostAddedRefresh = true;
        onRefresh();
        NotificationsPermissionManager.showIfNeeded(getActivity(), "new_post");
    }

    public void onPostRemoved(String uuid) {
        // The row is removed from the loaded list only; nothing is asked of the server, and an id
        // that is not found is ignored.
        if (TextUtils.isEmpty(uuid) || mAdapter == null) return;
        int position = mAdapter.indexOfUuid(uuid);
        if (position < 0) return;
        mAdapter.removeAt(position);
        mAdapter.ensurePostsHeader();
        mAdapter.notifyDataSetChanged();
    }

    public void onPageBlocked() {
        // Reloads the whole feed rather than removing individual rows.
        onRefresh();
    }

    @Override
    public void showProgress(final boolean show) {
        // Only hides the spinner. SwipeRefreshLayout shows it itself on a pull.
        if (mPullRefresh != null && !show) mPullRefresh.setRefreshing(false);
    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void showAPIError(@NonNull String error) {
        Activity activity = getActivity();
        // The toast is dropped when the fragment is detached.
        if (activity == null) return;
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(@StringRes int error) {
        Activity activity = getActivity();
        if (activity == null) return;
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(@StringRes int prefix, @StringRes int error) {
        // Both resource ids are turned into text and joined with a single space; for example, the
        // prefix "Upload" and the error "failed" show as "Upload failed".
        showAPIError(getString(prefix), getString(error));
    }

    @Override
    public void showAPIError(@NonNull String prefix, @NonNull String error) {
        showAPIError(Tools.join(" ", new String[]{prefix, error}));
    }

    /**
     * This screen shows no progress text.
     */
    @Override
    public void setProgressText(int textRes) {
    }

    /**
     * Paging state lives in mScrollListener, so this callback does nothing.
     */
    @Override
    public void onFinishLoading(boolean hasNextPage) {
    }
}
