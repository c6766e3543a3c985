/*
 * Shows pages from the local Realm community database in a vertical list, leaving out blocked ones
 * and sorting by name. The list sits under a header that holds a horizontal strip of unread pages
 * and a search button. The static TitleComponent owns that header: it fills the strip from the
 * pages repository and, as the main list's scroll listener, slides the unread container upward as
 * the first row scrolls away. Resuming only redraws both lists from their current data, while
 * pull-to-refresh also reloads the unread strip. Taps on rows, photos, strip items and the search
 * button open other activities.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.FeedActivePagesRecyclerAdapter;
import com.bravelin.adapters.PagesActiveRecyclerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.db.realm.RealmHelper;
import com.bravelin.db.realm.community.PageRealm;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.PhotoFullActivity;
import com.bravelin.view.activity.SearchPagesActiveActivity;
import com.bravelin.view.widget.recyclerview.PaddingDecoration;

import io.realm.OrderedRealmCollection;
import io.realm.Sort;

public class PagesActiveFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    public static PagesActiveFragment instance(Bundle extras) {
        PagesActiveFragment fragment = new PagesActiveFragment();

        return fragment;
    }

    //

    private SwipeRefreshLayout mPullRefresh;
    private RecyclerView mRecycler;
    private LinearLayoutManager mLinearLayout;
    /**
     * Backed by an auto-updating Realm result, so notifyDataSetChanged redraws from the query's
     * current contents without querying again.
     */
    private PagesActiveRecyclerAdapter mAdapter;
    private TitleComponent mTitleComponent;
    private PaddingDecoration mPaddingDecoration;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pages_active, container, false);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return view;
        }

        // The 260 dp header height and the action bar height are both given to PaddingDecoration.
        // The header height also sets where the pull spinner appears.
        final int toolbarHeight = getToolbarHeight();
        final int spaceHeight = Tools.getActionbarHeight();

        // Adapters

        mAdapter = new PagesActiveRecyclerAdapter(getQuery(), this);

        // Layout managers

        mLinearLayout = new LinearLayoutManager(activity);

        // Scroll listeners

        mTitleComponent = new TitleComponent(activity, view, mLinearLayout);
        // Fills the unread strip once at creation. The refresh(true) call in onResume only redraws
        // it.
        mTitleComponent.refresh(false);

        // Lists

        mRecycler = view.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(true);
        mRecycler.addItemDecoration(mPaddingDecoration = new PaddingDecoration(toolbarHeight, spaceHeight));
        mRecycler.setLayoutManager(mLinearLayout);
        // The header's slide is driven by this list's scroll events, measured through the same
        // layout manager handed to TitleComponent.
        mRecycler.addOnScrollListener(mTitleComponent);
        mRecycler.setAdapter(mAdapter);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);

        // Pull

        mPullRefresh = view.findViewById(R.id.pull);
        // The spinner's start position is the header height and its end is 40 dp lower, so it
        // shows below the header instead of at the list's top.
        mPullRefresh.setProgressViewOffset(false, toolbarHeight, toolbarHeight + Tools.dpToPx(40));
        mPullRefresh.setColorSchemeColors(ContextCompat.getColor(activity, R.color.appic), Color.BLACK);
        mPullRefresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(activity, R.color.appic_toolbar_bg));
        mPullRefresh.setOnRefreshListener(this);

        // Finish

        return view;
    }

    //

    private OrderedRealmCollection<PageRealm> getQuery() {
        // Realm's not().in drops every page whose uuid is in the blocked array, which is read once
        // when the query is built. findAllAsync returns at once and fills the result in the
        // background, so the adapter can first see it empty.
        return RealmHelper.instanceCommunity().where(PageRealm.class)
                .not().in("uuid", CommunityRepository.BlockedManager.instance().getArray())
                .sort("name", Sort.ASCENDING)
                .findAllAsync();
    }

    private int getToolbarHeight() {
        return Tools.dpToPx(260);
    }

    // Actions

    @Override public void onClick(View v) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        PageRealm item;
        switch (v.getId()) {
            case R.id.item:
                item = mAdapter.getItem(v);
                if (item != null) {
                    PageActivity.startActivity(activity, item.getUuid());
                }
                break;

            case R.id.photo:
                item = mAdapter.getItem(v);
                // A photo tap is ignored when the page has no photo, so the full-screen viewer
                // only opens with an image.
                if (item != null && item.realmGet$photo() != null) {
                    PhotoFullActivity.startActivityPage(activity, item);
                }
                break;
        }
    }

    public boolean onBackPressed() {
        return false;
    }

    @Override public void onResume() {
        startTimeSpent();
        super.onResume();

        // Unread Pages List

        if (mTitleComponent != null) {
            // Passing true skips reloading the unread strip and only redraws it.
            mTitleComponent.refresh(true);
        }

        // Pages List

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onRefresh() {

        // Unread Pages List

        if (mTitleComponent != null) {
            mTitleComponent.refresh(false);
        }

        // Pages List

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // The spinner is stopped right after both calls return, and nothing here waits for other
        // work.
        mPullRefresh.setRefreshing(false);
    }

    //

    private static class TitleComponent extends RecyclerView.OnScrollListener implements View.OnClickListener {

        private Activity activity;
        private LinearLayoutManager layoutManager;
        private View unread;
        private View search;
        private RecyclerView recycler;
        private FeedActivePagesRecyclerAdapter adapter;

        public TitleComponent(Activity activity, View view, LinearLayoutManager linearLayoutManager) {
            super();

            // With no activity every field stays null, so refresh and onClick return early.
            if (activity == null) {
                return;
            }

            this.activity = activity;
            this.layoutManager = linearLayoutManager;

            // Views

            unread = view.findViewById(R.id.unread_container);
            search = view.findViewById(R.id.search_button);

            // Adapter

            adapter = new FeedActivePagesRecyclerAdapter(activity, this);

            // Recycler

            recycler = view.findViewById(R.id.recycler_unread);
            recycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            recycler.setAdapter(adapter);

            // Controls

            ViewHelper.setClickListener(this, search);
        }

        public void refresh(boolean force) {
            if (adapter == null) {
                return;
            }

            if (!force) {
                adapter.clear();
                // Replaces the strip's items with the repository's unread pages, requested with an
                // argument of 20.
                adapter.addAll(CommunityRepository.PagesManager.instance().getUnreadUnsafe(20));
            }
            adapter.notifyDataSetChanged();
        }

        //

        @Override public void onClick(View v) {
            if (activity == null) {
                return;
            }

            switch (v.getId()) {
                case R.id.item:
                    PageRealm item = adapter.getItem(v);
                    if (item != null) {
                        PageActivity.startActivity(activity, item.getUuid());
                    }
                    break;

                case R.id.search_button:
                    SearchPagesActiveActivity.startActivity(activity);
                    TransitionsHelper.setNone(activity);
                    break;
            }
        }

        // Scroll listeners


        float scrollYOffset, scrollYInitial, scrollY, scrollYOffsetPrevious = -1;
        /**
         * Child 0 of the layout manager, whose top edge measures the scroll.
         */
        View scrollFirstVisible;
        /**
         * Bottom of the unread container, captured on the first scroll that changes the offset and
         * used as the full slide distance.
         */
        int unreadBottom;

        public void resetParallax() {

            // Clearing scrollYInitial and unreadBottom makes the next scroll capture the first
            // row's top and the container's bottom afresh. Setting the previous offset to -1 keeps
            // the next 0 or 1 value from being treated as unchanged.
            scrollYOffsetPrevious = -1;
            scrollYOffset = 0;
            scrollYInitial = 0;
            scrollY = 0;
            scrollFirstVisible = null;
            unreadBottom = 0;
        }

        // Returns true when the offset did not change since the last call
        private boolean recalculateScrollOffset() {
            // The offset is 0 while the first row is at its starting top and reaches 1 once it has
            // moved up by that starting distance. For example, a first top of 600 px moved to 300
            // px gives (600 - 300) / 600 = 0.5, and any value above 1 is capped.
            final int visibleFirst =  layoutManager.findFirstVisibleItemPosition();
            if (visibleFirst == 0) {
                scrollFirstVisible = layoutManager.getChildAt(0);
                if (scrollFirstVisible == null) {
                    // There is no child view yet: the offset is 0 for an empty list and 1
                    // otherwise, and it is compared with the previous value like the else branch
                    // below.
                    scrollYOffset = layoutManager.getChildCount() == 0 ? 0 : 1;
                    boolean skip = scrollYOffsetPrevious == scrollYOffset;
                    scrollYOffsetPrevious = scrollYOffset;
                    return skip;
                }
                scrollY = scrollFirstVisible.getTop();
                if (scrollYInitial == 0) {
                    // The first measured top becomes the reference for all later offsets.
                    scrollYInitial = scrollY;
                }
                scrollYOffset = (scrollYInitial - scrollY) / scrollYInitial;
                if (scrollYOffset > 1) {
                    scrollYOffset = 1;
                }
                if (scrollYOffsetPrevious == scrollYOffset) {
                    return true;
                }
                scrollYOffsetPrevious = scrollYOffset;
            } else {
                // Once row 0 is not first visible, the header counts as fully slid out (offset 1),
                // or 0 when the list has no children.
                scrollYOffset = layoutManager.getChildCount() == 0 ? 0 : 1;
                boolean skip = scrollYOffsetPrevious == scrollYOffset;
                scrollYOffsetPrevious = scrollYOffset;
                return skip;
            }
            return false;
        }

        @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
            // Skips the animation when the offset is unchanged, so repeated scroll events past the
            // first row don't restart it.
            if (recalculateScrollOffset()) {
                return;
            }

            if (unreadBottom == 0) {
                unreadBottom = unread.getBottom();
            }

            // Moves the container up by offset times its bottom with zero duration. For example,
            // an offset of 0.5 and a bottom of 400 px give a translationY of -200 px, and an
            // offset of 1 takes its bottom edge to the parent's top.
            unread.animate()
                    .translationY(-scrollYOffset * unreadBottom)
                    .setDuration(0)
                    .start();
        }

        @Override public void onScrollStateChanged(RecyclerView rv, int newState) {
        }
    }
}
