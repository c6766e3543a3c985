/*
 * Shows the sponsors of one event, given by id in the fragment arguments, in a pull-to-refresh
 * list that loads more as it scrolls. onResume registers with the Otto bus, asks the events
 * repository for the event tagged with this fragment's caller name, and starts a scroll-listener
 * load. That load calls onLoadMore, which requests a sponsor page. Replies come back through two
 * bus subscribers: one applies the event's colour theme, the other adds sponsors to the adapter
 * and advances mPage. Pull-to-refresh resets the paging and empties the list, and tapping a
 * sponsor's url button opens its link in a browser.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.EventSponsorsRecyclerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.EventSponsor;
import com.bravelin.api.data.UITheme;
import com.bravelin.bus.BusProvider;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.view.widget.recyclerview.RecyclerViewWithEmpty;
import com.squareup.otto.Subscribe;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class EventSponsorsFragment extends BaseFragment implements
        APIActivity,
        View.OnClickListener,
        EndlessRecyclerOnScrollListener.OnLoadMoreListener,
        SwipeRefreshLayout.OnRefreshListener {

    private int mEventId;

    private Event mEvent;
    private String mCaller;

    private UITheme mUI;

    private int mPage;

    private View mEmpty;
    private TextView mEmptyTitle;
    private RecyclerViewWithEmpty mRecycler;
    private EndlessRecyclerOnScrollListener mScrollListener;
    private SwipeRefreshLayout mPullRefreshView;

    private EventSponsorsRecyclerAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    // The id is boxed to an Integer by putSerializable, which getInt in onCreateView reads back
    // under the same key.
    public static EventSponsorsFragment instance(int id) {
        EventSponsorsFragment fragment = new EventSponsorsFragment();
        Bundle b = new Bundle();
        b.putSerializable("com.bravelin.extra.ID", id);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_sponsors, container, false);

        // With no activity the view is returned without wiring, so fields stay null; onResume and
        // onRefresh check for that.
        Activity activity = getActivity();
        if (activity == null) {
            return view;
        }

        Bundle args = getArguments();
        int id = -1;

        if (args != null) {
            id = args.getInt("com.bravelin.extra.ID", -1);
        }

        mEventId = id;

        // A missing argument leaves the default -1, so any id of zero or below closes the host
        // activity instead of showing an empty list.
        if (mEventId <= 0) {
            activity.finish();
            return view;
        }

        mUI = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));
        // The class name tags event requests, so onData for event replies can drop replies made
        // for other callers.
        mCaller = EventSponsorsFragment.class.getName();

        mEmpty = view.findViewById(R.id.empty);
        mEmptyTitle = view.findViewById(R.id.empty_title);

        mAdapter = new EventSponsorsRecyclerAdapter(activity, this);
        mLayoutManager = new LinearLayoutManager(activity);

        // The listener calls back into onLoadMore as the list nears its end, using the layout
        // manager to track position.
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this);
        mRecycler = view.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(false);
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);
        mRecycler.setEmptyView(mEmpty);
        mRecycler.setEmptyDelay(1000);

        mPullRefreshView = view.findViewById(R.id.pull);
        mPullRefreshView.setOnRefreshListener(this);
        // These are the starting spinner colours; setUI replaces the first one with the event
        // theme's primary colour once the event arrives.
        mPullRefreshView.setColorSchemeColors(
                ContextCompat.getColor(activity, R.color.appic),
                Color.BLACK
        );
        mPullRefreshView.setProgressBackgroundColorSchemeColor(
                ContextCompat.getColor(activity, R.color.appic_toolbar_bg)
        );

        return view;
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the register in onResume, so bus replies that arrive while
        // paused are not delivered to this fragment.
        BusProvider.instance().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.instance().register(this);
        // The reply comes back through onData for EventDataChangedRequest and is accepted only if
        // it carries this fragment's caller tag.
        EventsRepository.instance().requestEvent(mEventId, false, mCaller);
        if (mScrollListener != null) {
            // A load still marked in progress may have lost its reply while unregistered, so it is
            // marked loaded with page -1 to let the next load run.
            if (mScrollListener.isLoading()) {
                mScrollListener.setPage(-1);
                mScrollListener.setLoaded(mRecycler);
            }
        }
        if (mRecycler != null) {
            // Posting runs the load on the view's message queue after the current work, once the
            // recycler has been attached and laid out.
            mRecycler.post(() -> mScrollListener.load(mRecycler));
        }
    }

    private void initPaging() {
        mPage = 1;
    }

    @Override
    public void showProgress(boolean show) {
        if (mPullRefreshView != null && !show) {
            mPullRefreshView.setRefreshing(false);
        }
    }

    @Override
    public void setProgressText(int textId) {
    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void showAPIError(String text) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int textId) {
        final FragmentActivity activity = getActivity();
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
        // Title and text are joined with a space and shown as one short toast.
        showAPIError(Tools.join(" ", new String[]{title, text}));
    }

    @Override
    public void onFinishLoading(boolean success) {
    }

    @Override
    public void onRefresh() {
        if (mAdapter == null || mRecycler == null) {
            return;
        }
        // The listener page goes back to 0 and mPage to 1, so the next onLoadMore requests the
        // first page again into the emptied adapter.
        if (mScrollListener != null) {
            mScrollListener.setPage(0);
            mScrollListener.resumeLoading();
            initPaging();
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            mScrollListener.setLoaded(mRecycler);
        }
    }

    @Override
    public void onLoadMore(int currentPage) {
        // only the first page is requested
        if (mPage > 1) {
            return;
        }
        // The sponsor reply carries no caller tag and is matched only by event id in the second
        // onData.
        EventsRepository.instance().requestSponsors(mEventId, mPage, true);
    }

    @Subscribe
    public void onData(EventsRepository.EventDataChangedRequest request) {
        // A reply passes only if it is for this event, was made by this caller, has no error and
        // has a result; otherwise it is dropped silently.
        if (request == null) {
            return;
        }
        if (request.id != mEventId) {
            return;
        }
        if (!request.isCaller(mCaller)) {
            return;
        }
        if (request.hasError()) {
            return;
        }
        if (request.result == null) {
            return;
        }
        mEvent = request.result;
        setEventData();
        setUI(mEvent);
    }

    private void setUI(Event event) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Without an event or an event theme, the default theme is rebuilt for the current light
        // or dark mode.
        mUI = event == null || event.ui == null ?
                UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false)) :
                event.ui;
        mPullRefreshView.setColorSchemeColors(mUI.getPrimaryColor(), Color.BLACK);
        ViewHelper.setTextColorInt(mEmptyTitle, mUI.getBackgroundTextColor());
        if (mAdapter != null) {
            mAdapter.setUI(mUI);
        }
    }

    @Subscribe
    public void onData(EventsRepository.EventSponsorsChangedRequest request) {
        // Any reply, failed or not, first ends the pull-to-refresh spinner.
        showProgress(false);
        if (request == null) {
            // A null reply counts as an unknown error: loading is stopped, the listener is
            // released and a toast is shown.
            mScrollListener.stopLoading(false);
            mScrollListener.setLoaded(mRecycler);
            showUnknownAPIError();
            return;
        }
        // Sponsor replies for other events are ignored.
        if (request.id != mEventId) {
            return;
        }
        // A 404 ends loading the same way as an error but shows no toast.
        if (request.status == 404) {
            mScrollListener.stopLoading(false);
            mScrollListener.setLoaded(mRecycler);
            return;
        }
        if (request.hasError()) {
            mScrollListener.stopLoading(false);
            mScrollListener.setLoaded(mRecycler);
            showUnknownAPIError();
            return;
        }
        // An empty page ends loading without a message and leaves mPage unchanged.
        if (request.result == null || request.result.isEmpty()) {
            mScrollListener.stopLoading(false);
            mScrollListener.setLoaded(mRecycler);
            return;
        }
        // mPage grows only on a non-empty page, so after a refresh (mPage 1) one filled page
        // raises it to 2 and onLoadMore stops requesting.
        mPage++;
        mAdapter.addAllUnique(request.result.getValidList());
        mAdapter.notifyDataSetChanged();
        mScrollListener.setLoaded(mRecycler);
    }

    private void setEventData() {
    }

    @Override
    public void onClick(View view) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        int id = view.getId();
        // Only the url button is handled; the adapter maps the tapped view back to its sponsor,
        // and a view with no sponsor is ignored.
        if (id == R.id.url_button) {
            EventSponsor sponsor = mAdapter.getItem(view);
            if (sponsor == null) {
                return;
            }
            Tools.openBrowser(activity, sponsor.url);
        }
    }
}
