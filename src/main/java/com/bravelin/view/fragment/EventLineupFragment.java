/*
 * Shows one day of an event's lineup as a flat list of performances grouped by area, with sticky
 * area headers that collapse when tapped, and swaps in one of two empty-state panels when nothing
 * is visible. On resume it registers on the events and status buses and requests both; the event
 * reply is filtered by id and caller tag, themed by setUI, and flattened by prepareList into the
 * adapter. Adapter observers then choose between the list, the general empty panel and the
 * favourites-only panel according to mSelected. Clicks drive a login-gated two-dialog problem
 * report, following a performance and opening its details, while status updates schedule a delayed
 * full redraw through a shared handler.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.EventLineupWithHeaderRecyclerAdapter;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.contracts.ReportContract;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.Performances;
import com.bravelin.api.data.Profile;
import com.bravelin.api.data.UITheme;
import com.bravelin.db.SelectionsHelper;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.ReportJob;
import com.bravelin.notification.NotificationsPermissionManager;
import com.bravelin.session.Session;
import com.bravelin.status.StatusAPI;
import com.bravelin.status.StatusManager;
import com.bravelin.tools.SerializationUtils;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.view.activity.EventLineupActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.ReportProblemDialog;
import com.bravelin.view.dialog.ReportTimetablePresenceDialog;
import com.bravelin.view.widget.recyclerview.stickyheaders.StickyRecyclerHeadersDecoration;
import com.bravelin.view.widget.recyclerview.stickyheaders.StickyRecyclerHeadersTouchListener;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

import timber.log.Timber;

public class EventLineupFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, StickyRecyclerHeadersTouchListener.OnHeaderClickListener {

    /**
     * Working event for this page, set only by the event reply; onClick does nothing while it is
     * null.
     */
    private Event mEvent;
    private int mEventId;
    /**
     * Resolved from mDayIndex in setData; when null, prepareList is given a null day.
     */
    private Event.TimetableDay mTimetableDay;
    private int mDayIndex;

    /**
     * Set once a report job has been queued; later taps on the report button only show the
     * thank-you toast again.
     */
    private boolean mReportSent;
    private int mUserId;
    /**
     * Area label given to performances that sit outside every listed area.
     */
    private String mUnknown;
    /**
     * Tag sent with event requests and matched in onData, so each event and day page only accepts
     * replies to its own requests.
     */
    private String mCaller;

    private EventLineupWithHeaderRecyclerAdapter mAdapter;

    private View mEmpty;
    private ImageView mEmptyIcon1;
    private ImageView mEmptyIcon2;
    private ImageView mEmptyIcon3;
    private TextView mEmptyText1;
    private TextView mEmptyText2;
    private TextView mEmptyText3;
    private TextView mEmptyDescription;
    private TextView mEmptyTitle;
    private ImageView mEmptyFavouritesBackground;
    private ImageView mEmptyFavouriteArtist1;
    private ImageView mEmptyFavouriteArtist2;
    private ImageView mEmptyFavouriteArtist3;
    private TextView mEmptyFavouritesTitle;
    private View mEmptyFavourites;
    private TextView mReportButtonText;
    private View mReportButton;

    private RecyclerView mRecycler;
    private LinearLayoutManager mLayoutManager;
    private StickyRecyclerHeadersDecoration mRecyclerDecoration;

    private TextView mStartDisableButton;

    /**
     * Favourites-only mode: passed to every updatePerformanceVisibility call and decides which
     * empty panel onDataModified shows.
     */
    private boolean mSelected;

    private UITheme mUI;

    /**
     * The int values go in through putSerializable as boxed Integers, which getInt in onCreateView
     * reads back; a null event is stored as id 0.
     */
    public static EventLineupFragment instance(final Event event, final int index) {
        EventLineupFragment fragment = new EventLineupFragment();

        Bundle extras = new Bundle();
        extras.putSerializable("com.bravelin.extra.EVENTID", event == null ? 0 : event.getId());
        extras.putSerializable("com.bravelin.extra.INDEX", index);
        fragment.setArguments(extras);

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mUserId = Session.instance().getId();

        final Bundle extras = getArguments();
        mEventId = extras.getInt("com.bravelin.extra.EVENTID", -1);
        mDayIndex = extras.getInt("com.bravelin.extra.INDEX", -1);

        // For event 42 and day index 1 this gives the class name followed by "42|1".
        mCaller = EventLineupFragment.class.getName() + mEventId + "|" + mDayIndex;

        mUnknown = getString(R.string.unknown);

        // Default theme until an event arrives; setUI replaces it with the event's own theme when
        // one is present.
        mUI = UITheme.buildDefault(getActivity(), ViewHelper.isDarkMode(getActivity(), false));

        View view = inflater.inflate(R.layout.fragment_event_lineup, container, false);

        mEmpty = view.findViewById(R.id.empty_lineup);
        mEmptyIcon1 = mEmpty.findViewById(R.id.empty_lineup_icon_1);
        mEmptyIcon2 = mEmpty.findViewById(R.id.empty_lineup_icon_2);
        mEmptyIcon3 = mEmpty.findViewById(R.id.empty_lineup_icon_3);
        mEmptyText1 = mEmpty.findViewById(R.id.empty_lineup_text_1);
        mEmptyText2 = mEmpty.findViewById(R.id.empty_lineup_text_2);
        mEmptyText3 = mEmpty.findViewById(R.id.empty_lineup_text_3);
        mEmptyDescription = mEmpty.findViewById(R.id.empty_lineup_desc);
        mEmptyTitle = mEmpty.findViewById(R.id.empty_lineup_title);

        mReportButtonText = mEmpty.findViewById(R.id.report_button_text);
        mReportButton = mEmpty.findViewById(R.id.report_button);

        mEmptyFavourites = view.findViewById(R.id.empty_lineup_favourites);
        mEmptyFavouritesBackground = mEmptyFavourites.findViewById(R.id.photos_empty_icon);
        mEmptyFavouriteArtist1 = mEmptyFavourites.findViewById(R.id.empty_lineup_icon_1);
        mEmptyFavouriteArtist2 = mEmptyFavourites.findViewById(R.id.empty_lineup_icon_2);
        mEmptyFavouriteArtist3 = mEmptyFavourites.findViewById(R.id.empty_lineup_icon_3);
        mEmptyFavouritesTitle = mEmptyFavourites.findViewById(R.id.photos_empty_title);

        mStartDisableButton = view.findViewById(R.id.full_button);
        // The report and full buttons both route to onClick, which dispatches on the view id.
        ViewHelper.setClickListener(this, mReportButton, mStartDisableButton);

        // The adapter is given this fragment; onClick's item, follow and following cases map the
        // tapped view back to a row through mAdapter.getPosition.
        mAdapter = new EventLineupWithHeaderRecyclerAdapter(getContext(), this);
        // Re-evaluates the empty state on full changes, inserts and removes; single-row changes
        // such as notifyItemChanged in attemptToggleFollow fall through to the base class and
        // leave the panels as they are.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                onDataModified();
            }

            @Override
            public void onItemRangeInserted(final int positionStart, final int itemCount) {
                onDataModified();
            }

            @Override
            public void onItemRangeRemoved(final int positionStart, final int itemCount) {
                onDataModified();
            }
        });
        mRecyclerDecoration = new StickyRecyclerHeadersDecoration(mAdapter);

        mLayoutManager = new LinearLayoutManager(getContext());

        mRecycler = view.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(false);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        mRecycler.addItemDecoration(mRecyclerDecoration);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);

        StickyRecyclerHeadersTouchListener touch = new StickyRecyclerHeadersTouchListener(mRecycler, mRecyclerDecoration);
        touch.setOnHeaderClickListener(this);
        mRecycler.addOnItemTouchListener(touch);

        // Reacts only to full dataset changes, dropping cached sticky header views so new areas
        // and collapsed states are redrawn.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mRecyclerDecoration.invalidateHeaders();
            }
        });

        // Sets a panel state once before any event data has arrived.
        onDataModified();

        return view;
    }

    /**
     * Exactly one of three states shows: with visible rows only the list; with none, the
     * favourites panel in selected-only mode, otherwise the general empty panel with its report
     * button.
     */
    public void onDataModified() {
        boolean hasData = mAdapter.isAnyVisible();
        ViewHelper.setVisible(mEmptyFavourites, mSelected && !hasData);
        ViewHelper.setVisible(mEmpty, !mSelected && !hasData);
        ViewHelper.setVisible(mRecycler, hasData);
    }

    /**
     * Falls back to a freshly built default theme when the event or its theme is missing;
     * empty-state icons and texts take the background text color and both buttons take the primary
     * colors.
     */
    private void setUI(final Event event) {
        mUI = event == null || event.ui == null ? UITheme.buildDefault(getActivity(), ViewHelper.isDarkMode(getContext(), false)) : event.ui;
        if (mAdapter != null) mAdapter.setUI(mUI);

        ViewHelper.setTintInt(mEmptyIcon1, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mEmptyIcon2, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mEmptyIcon3, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mEmptyText1, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mEmptyText2, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mEmptyText3, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mEmptyDescription, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mEmptyTitle, mUI.getBackgroundTextColor());

        ViewHelper.setTextColorInt(mReportButtonText, mUI.getPrimaryTextColor());
        ViewHelper.setDrawableTintInt(mReportButtonText, mUI.getPrimaryTextColor());
        ViewHelper.setBackgroundTintInt(mReportButton, mUI.getPrimaryColor());

        ViewHelper.setTintInt(mEmptyFavouritesBackground, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mEmptyFavouritesTitle, mUI.getBackgroundTextColor());

        ViewHelper.setTextColorInt(mStartDisableButton, mUI.getPrimaryTextColor());
        ViewHelper.setBackgroundTintInt(mStartDisableButton, mUI.getPrimaryColor());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration comes before the request so a reply posted during requestEvent itself still
        // reaches onData.
        EventsRepository.instance().getBus().register(this);
        EventsRepository.instance().requestEvent(mEventId, false, mCaller);

        StatusManager.getInstance().getBus().register(this);
        StatusManager.getInstance().requestGetFromServer();
    }

    @Override
    public void onPause() {
        // Unregisters from both buses that onResume registered on, so no bus delivers to this
        // fragment while it is paused.
        StatusManager.getInstance().getBus().unregister(this);
        EventsRepository.instance().getBus().unregister(this);

        super.onPause();
    }

    @Subscribe
    public void onData(final EventsRepository.EventDataChangedRequest request) {
        if (request == null) return;
        if (request.id != mEventId) return;
        if (!request.isCaller(mCaller)) return;
        if (request.hasError()) return;
        if (request.result == null) return;

        try {
            // Works on the result passed through SerializationUtils.clone; if that throws, the
            // error is logged and the request's own object is used directly.
            mEvent = SerializationUtils.clone(request.result);
        } catch (Throwable e) {
            Timber.e(e, "Cloning event");
            mEvent = request.result;
        }

        // Runs before setData so the rows built from mEvent see its performance live streams
        // prepared.
        mEvent.ensurePerformanceLiveStreams();

        setUI(mEvent);
        setData();
    }

    @Subscribe
    public void onData(final StatusAPI.RequestEventStatusViewUpdate request) {
        // Remove any pending refresh
        if (mRefreshHandler == null) return;
        // Bursts of status updates coalesce: updates at 0 ms and 600 ms leave a single redraw at
        // 1600 ms.
        mRefreshHandler.removeCallbacks(mRefreshRunnable);

        // Refresh after a short delay
        mRefreshHandler.postDelayed(mRefreshRunnable, 1000);
    }

    /**
     * Requires an event; each call rebuilds the whole list for the page's day from mEvent.
     */
    private void setData() {
        if (mEvent == null) return;

        mTimetableDay = mEvent.getTimetableDay(mDayIndex);

        mAdapter.clear();
        mAdapter.addAll(prepareList(mEvent, getContext(), mUserId, mTimetableDay == null ? null : mTimetableDay.day));
        // A full dataset change makes the first observer run onDataModified once for the new
        // contents and the second one re-measure the sticky headers.
        mAdapter.notifyDataSetChanged();

        setEmpty();
    }

    /**
     * Despite the name, fills the favourites panel's three artist slots from the first three
     * non-hidden performances: index 0 in the 96 dp middle slot, 1 and 2 in the 64 dp side slots.
     * Nothing is changed while the adapter is empty.
     */
    private void setEmpty() {
        if (mAdapter == null) return;
        if (mAdapter.getItemCount() == 0) return;

        setEmptyPhoto(mEmptyFavouriteArtist1, Tools.dpToPx(64), mAdapter.getItemNotHiddenPerformance(1));
        setEmptyPhoto(mEmptyFavouriteArtist2, Tools.dpToPx(96), mAdapter.getItemNotHiddenPerformance(0));
        setEmptyPhoto(mEmptyFavouriteArtist3, Tools.dpToPx(64), mAdapter.getItemNotHiddenPerformance(2));
    }

    /**
     * A missing performance, artist or photo shows the placeholder icon inset by 16 dp and tinted
     * light; otherwise Picasso loads the photo as a size-by-size center crop with rounded corners.
     */
    private void setEmptyPhoto(final ImageView view, final int size, final Performances.Performance performance) {
        final Profile artist = performance == null ? null : performance.getFirstArtist();
        final String photo = artist == null ? null : artist.photo;

        final int padding = Tools.dpToPx(16);
        if (TextUtils.isEmpty(photo)) {
            view.setPadding(padding, padding, padding, padding);
            ViewHelper.setOrHide(view, R.drawable.ic_event_toolbar_alien);
            ViewHelper.setTint(view, R.color.text_light);
        } else {
            RequestCreator creator = Picasso.get()
                                            .load(photo)
                                            .noFade()
                                            .resize(size, size)
                                            .centerCrop()
                                            .transform(new SquareRoundedCornersTransformation(padding, 0, size, SquareRoundedCornersTransformation.CornerType.ALL));

            // Padding and tint are reset because the same view may hold the padded, tinted
            // placeholder from an earlier call.
            view.setPadding(0, 0, 0, 0);
            ViewHelper.setPicasso(view, creator, false);
            ViewHelper.setTint(view, android.R.color.transparent);
        }
    }

    @Override
    public void onClick(final View view) {
        // Every branch needs the event, the adapter and an attached activity.
        if (mEvent == null) return;
        if (mAdapter == null) return;
        final Activity activity = getActivity();
        if (activity == null) return;

        switch (view.getId()) {
            case R.id.report_button: {
                if (mReportSent) {
                    Toast.makeText(activity, R.string.thanks_for_passing_on, Toast.LENGTH_LONG).show();
                    return;
                }

                // Report flow: login, then the presence dialog supplies the reason, then the
                // problem dialog supplies the comment, and only the innermost success queues a
                // lineup_available ReportJob with the session token. The same ReportContract is
                // filled step by step across the nested callbacks.
                LoginActivity.authorize(activity, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        // Checked again because login can finish after the click was handled.
                        if (mEvent == null) return;

                        final ReportContract data = new ReportContract();
                        data.event_id = mEventId;

                        final ReportTimetablePresenceDialog dialogPresence = new ReportTimetablePresenceDialog(getActivity());
                        dialogPresence.setListener(new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                if (dialogPresence == null) return;
                                data.reason = dialogPresence.getSelection();

                                final ReportProblemDialog dialogReport = new ReportProblemDialog(activity, null);
                                dialogReport.setListener(new SuccessHandler() {
                                    @Override
                                    public void onSuccess() {
                                        if (activity == null) return;
                                        if (dialogReport == null) return;

                                        data.comment = dialogReport.getText();
                                        JobManagerProvider.getInstance().provide()
                                                .addJobInBackground(new ReportJob(Session.instance().getToken(), "lineup_available", data));

                                        // Marks the report as sent, dims the button and changes
                                        // the empty title so the user sees it went through.
                                        mReportSent = true;
                                        toggleEmptySent(true);
                                        Toast.makeText(activity, R.string.thanks_for_passing_on, Toast.LENGTH_LONG).show();
                                    }
                                });
                                dialogReport.show();
                            }
                        });
                        dialogPresence.show();
                    }
                });
            }
            return;
            case R.id.full_button: {
                // Turns off the host activity's selected-only mode; hosted anywhere else the tap
                // does nothing.
                if (!(activity instanceof EventLineupActivity)) return;
                EventLineupActivity act = (EventLineupActivity) activity;
                act.toggleOnlySelected(false);
            }
            return;
            case R.id.item: {
                int position = mAdapter.getPosition(view);
                // Header rows and any other non-performance rows are ignored, as are views the
                // adapter cannot place.
                if (position < 0) return;

                Object o = mAdapter.getItem(position);
                if (o == null) return;
                if (!(o instanceof Performances.Performance)) return;

                Performances.Performance performance = (Performances.Performance) o;
                EventLineupActivity.startPerformanceActivity(getActivity(), performance, mUI);
            }
            return;
            // Both follow states share one handler that toggles the current state.
            case R.id.follow:
            case R.id.following: {
                int position = mAdapter.getPosition(view);
                if (position < 0) return;

                Object o = mAdapter.getItem(position);
                if (o == null) return;

                attemptToggleFollow(position, o);
            }
            return;
        }
    }

    /**
     * Swaps the empty title to the thank-you text and shows the report button at half opacity; the
     * false branch restores both.
     */
    private void toggleEmptySent(boolean sent) {
        ViewHelper.setOrHide(mEmptyTitle, sent ? R.string.thanks_for_passing_on : R.string.empty_timetable_title);
        if (mReportButton != null)
            mReportButton.setAlpha(sent ? 0.5f : 1f);
    }

    @Override
    public void onHeaderClick(final View view, final int position, final long headerId) {
        if (mAdapter == null) return;

        // The header view's tag carries the area id; a header without a tag is ignored.
        Integer area = (Integer) view.getTag();
        if (area == null) return;

        boolean collapsed = mAdapter.toggleAreaCollapsed(area);

        TextView textView = view.findViewById(R.id.title);
        // The title's look follows the new collapsed state returned by toggleAreaCollapsed.
        mAdapter.toggleAreaUICollapsed(textView, collapsed);

        int count = mAdapter.getItemCount();
        // Every performance's visibility is recomputed, because collapsing an area must hide its
        // rows and the selected-only filter still applies; the full notify then also re-runs the
        // empty-state check.
        for (int i = 0; i < count; i++) {
            Object o = mAdapter.getItem(i);
            if (o == null) continue;
            if (!(o instanceof Performances.Performance)) continue;

            Performances.Performance performance = (Performances.Performance) o;
            mAdapter.updatePerformanceVisibility(performance, mSelected);
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Only performance rows can be followed, and only after login succeeds.
     */
    private void attemptToggleFollow(final int position, final Object o) {
        if (o instanceof Performances.Performance) {
            final Activity activity = getActivity();
            if (activity == null) return;

            LoginActivity.authorize(activity, new SuccessHandler() {
                @Override
                public void onSuccess() {
                    if (activity != null) {
                        Performances.Performance performance = (Performances.Performance) o;
                        // toggleStarPerformance returns the new follow state, which is stored on
                        // the row so the redrawn item shows it; position is the one captured when
                        // the row was tapped.
                        performance.isSelected = EventLineupActivity.toggleStarPerformance(activity, performance, mEvent, mUserId);
                        mAdapter.notifyItemChanged(position);

                        // Newly followed performances may lead to a notification permission
                        // prompt, tagged personal_timetable.
                        if (performance.isSelected) {
                            NotificationsPermissionManager.showIfNeeded(activity, "personal_timetable");
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds rows in event.areas order, keeping only performances on the given day, then appends
     * day-matching performances not recorded in the areas pass. Each kept performance gets its
     * selection state from SelectionsHelper, the shared selectable flag and its visibility. Fields
     * are written on the event's own performance objects, and mAdapter must already exist.
     */
    public ArrayList<Object> prepareList(final Event event, final Context context, final int userId, final String day) {
        ArrayList<Object> list = new ArrayList<>();
        if (event == null) return list;

        // Rows can be selected only when the event has both performances and timetable days; the
        // same flag goes on every row.
        boolean isSelectable = event.hasPerformances() && event.hasTimetableDays();

        ArrayList<Integer> added = new ArrayList<>();
        for (Performances.Area area : event.areas) {
            if (area == null) continue;
            if (area.id == null) continue;

            ArrayList<Performances.Performance> performances = event.getPerformancesByArea(area.id);
            if (performances == null || performances.isEmpty()) continue;

            ArrayList<Object> objects = new ArrayList<>();
            for (Performances.Performance performance : performances) {
                if (performance == null) continue;

                // Fill in missing area data from the enclosing area
                if (performance.area == null) {
                    performance.area = area.id;
                }

                if (TextUtils.isEmpty(performance.areaName)) {
                    performance.areaName = area.name;
                }

                // A performance dropped here is not recorded in added, so if
                // getPerformancesNotInList returns it the same day check drops it again below.
                if (!performance.isDay(day)) continue;

                performance.isSelected = SelectionsHelper.isPerformanceSelected(performance.id, userId);
                performance.isSelectable = isSelectable;

                mAdapter.updatePerformanceVisibility(performance, mSelected);

                added.add(performance.id);
                objects.add(performance);
            }

            if (!objects.isEmpty()) {
                list.addAll(objects);
            }
        }

        // Performances outside every listed area, or under an area skipped above, come last,
        // labelled with the unknown area name when they have none.
        ArrayList<Object> unknown = new ArrayList<>();
        ArrayList<Performances.Performance> performances = event.getPerformancesNotInList(added);
        if (performances != null && !performances.isEmpty()) {
            for (Performances.Performance performance : performances) {
                if (!performance.isDay(day)) continue;

                if (TextUtils.isEmpty(performance.areaName)) {
                    performance.areaName = mUnknown;
                }

                performance.isSelected = SelectionsHelper.isPerformanceSelected(performance.id, userId);
                performance.isSelectable = isSelectable;

                mAdapter.updatePerformanceVisibility(performance, mSelected);

                unknown.add(performance);
            }
            if (!unknown.isEmpty()) {
                list.addAll(unknown);
            }
        }

        return list;
    }

    /**
     * Reloads only local state: selections are re-read from SelectionsHelper for the rows already
     * loaded and area visibility is cleared before each row's visibility is recomputed, with no
     * server request.
     */
    @Override
    public void onRefresh() {
        if (mAdapter == null) return;

        int count = mAdapter.getItemCount();
        mAdapter.clearAreasVisible();

        for (int i = 0; i < count; i++) {
            Object o = mAdapter.getItem(i);
            if (o == null) continue;
            if (!(o instanceof Performances.Performance)) continue;

            Performances.Performance performance = (Performances.Performance) o;
            performance.isSelected = SelectionsHelper.isPerformanceSelected(performance.id, mUserId);

            mAdapter.updatePerformanceVisibility(performance, mSelected);
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * The flag has to be set before onRefresh, which passes it to every visibility update; the
     * full notify then picks the matching empty panel.
     */
    public void toggleOnlySelected(final boolean selected) {
        mSelected = selected;
        onRefresh();
    }

    /**
     * The no-argument Handler uses the looper of the thread that constructs the fragment; onData
     * cancels and reposts its runnable to delay redraws.
     */
    private Handler mRefreshHandler = new Handler();
    /**
     * Redraws every row so status-dependent parts of the lineup reflect the latest status.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAdapter == null) return;

            mAdapter.notifyDataSetChanged();
        }
    };
}
