/*
 * Shows one day of an event's timetable as a grid, with a time ruler across the top, an area
 * column down the side and one performance block per performance in between. On resume the
 * fragment registers on the repository bus and requests the event, tagged with its own caller
 * string. When the matching result arrives it applies the event's theme and rebuilds the rulers
 * and blocks, reading each block's starred state for the current user from SelectionsHelper. A tap
 * toggles a star after login, and a long press opens the performance. Status updates are debounced
 * before blocks are recoloured, and while the fragment is resumed a timer repaints the
 * current-time marker every 30 seconds.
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

import androidx.core.content.ContextCompat;

import com.bravelin.R;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.Performances;
import com.bravelin.api.data.UITheme;
import com.bravelin.db.SelectionsHelper;
import com.bravelin.notification.NotificationsPermissionManager;
import com.bravelin.session.Session;
import com.bravelin.status.StatusAPI;
import com.bravelin.status.StatusManager;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.Maison;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.view.activity.EventLineupActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.widget.ScrollViewListener;
import com.bravelin.view.widget.timetable.AreaRulerView;
import com.bravelin.view.widget.timetable.ObservableHorizontalScrollView;
import com.bravelin.view.widget.timetable.PerformanceBlock;
import com.bravelin.view.widget.timetable.PerformanceTableView;
import com.bravelin.view.widget.timetable.ResponsiveObservableHorizontalScrollView;
import com.bravelin.view.widget.timetable.ResponsiveObservableScrollView;
import com.bravelin.view.widget.timetable.TimeRulerView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class EventTimetableFragment extends BaseFragment implements View.OnClickListener, ScrollViewListener, View.OnLongClickListener {

    /**
     * Used as both the first delay and the repeat period of the now-marker timer, in milliseconds:
     * 30 * 1000 is 30 seconds.
     */
    private static final int NOW_VIEW_REFRESH_INTERVAL = 30 * 1000;
    /**
     * A performance must last strictly more than this many minutes for its block to load a photo,
     * so a 45-minute slot gets none.
     */
    private static final int MIN_MINUTES_PHOTO_VISIBLE = 45;

    /**
     * Pixel values for 10dp and 8dp, computed in onCreateView and used for block padding and the
     * photo corner radius.
     */
    private int dp10;
    private int dp8;

    private View mRoot;
    private ResponsiveObservableHorizontalScrollView mScrollEvents;
    private ObservableHorizontalScrollView mScrollTime;
    private ResponsiveObservableScrollView mScrollAreas;
    private TimeRulerView mTimeRulerView;
    private AreaRulerView mAreasView;
    private PerformanceTableView mPerformancesView;
    /**
     * A cancelled Timer cannot schedule tasks again, so onResume creates a new one each time and
     * onPause cancels it.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;

    private UITheme mUI;
    private int mUserId;
    private int mEventId;
    private int mDayIndex;
    /**
     * Built from the class name, event id and day index and passed to requestEvent; onData checks
     * it with isCaller, so replies for other events or days are ignored.
     */
    private String mCaller;
    private Event mEvent;
    private Event.TimetableDay mDay;
    private ArrayList<Performances.Area> mDayAreas;
    /**
     * When true, only starred performances are shown once data arrives; toggleOnlySelected keeps
     * it current.
     */
    private boolean mSelected;

    /**
     * Stores the event id, or 0 when the event is null, which later makes onCreateView finish the
     * activity. It also stores the day index and the mode "selected" or null.
     */
    public static EventTimetableFragment instance(Event event, int dayIndex, boolean isInFavorites, boolean isSelected) {
        EventTimetableFragment fragment = new EventTimetableFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.bravelin.extra.EVENTID", event == null ? 0 : event.getId());
        args.putSerializable("com.bravelin.extra.DATE", dayIndex);
        args.putString("com.bravelin.extra.MODE", isSelected ? "selected" : null);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mUserId = Session.instance().getId();

        dp10 = Tools.dpToPx(10);
        dp8 = Tools.dpToPx(8);

        Bundle extras = getArguments();
        // The values were put as serializable Integers, so getInt reads them back; the -1 defaults
        // fail the checks below.
        mEventId = extras.getInt("com.bravelin.extra.EVENTID", -1);
        mDayIndex = extras.getInt("com.bravelin.extra.DATE", -1);
        mSelected = TextUtils.equals(extras.getString("com.bravelin.extra.MODE", null), "selected");
        // Default theme for the current dark mode, used until setUI replaces it with the event's
        // own theme.
        mUI = UITheme.buildDefault(getActivity(), ViewHelper.isDarkMode(getActivity(), false));

        mRoot = inflater.inflate(R.layout.fragment_event_timetable, container, false);
        // An id below 1 or a negative day closes the host activity and returns the bare root
        // before any view is looked up, so the view fields stay null.
        if (mEventId < 1) {
            getActivity().finish();
            return mRoot;
        }
        if (mDayIndex < 0) {
            getActivity().finish();
            return mRoot;
        }
        mCaller = getClass().getName() + mEventId + "|" + mDayIndex;

        mScrollTime = mRoot.findViewById(R.id.scroll_time);
        mScrollTime.setScrollViewListener(this);

        mTimeRulerView = mRoot.findViewById(R.id.time);
        // Half the shorter screen side spans one hour: a 1080 px short side gives 540 px per hour,
        // or 9 px per minute.
        mTimeRulerView.setMinuteWidth((float) (Math.min(Tools.getScreenWidthPx(getContext()), Tools.getScreenHeightPx(getContext()))/2.0) / 60);

        mAreasView = mRoot.findViewById(R.id.areas);
        mAreasView.setTypeface(Maison.getInstance().getBold(getResources().getAssets()));
        // Tapping an area opens it with the current theme; failures are ignored.
        mAreasView.setOnClickHandler(new DoneHandler<Performances.Area>() {
            @Override
            public void onDone(Performances.Area item) {
                EventLineupActivity.startPerformanceActivity(getActivity(), item, mUI);
            }

            @Override
            public void onFailure(Throwable ex) {

            }
        });

        mScrollEvents = mRoot.findViewById(R.id.scroll_events);
        // The time and events scrollers both report to onScrollChanged, which keeps their
        // horizontal positions equal; mScrollAreas gets no listener here.
        mScrollEvents.setScrollViewListener(this);

        mScrollAreas = mRoot.findViewById(R.id.scroll_areas);

        mPerformancesView = mRoot.findViewById(R.id.events);
        return mRoot;
    }

    @Override
    public void onPause() {
        // Stops the now-marker refresh and unregisters from the bus, so a paused fragment gets no
        // data callbacks.
        if (mTimer != null) mTimer.cancel();
        EventsRepository.instance().getBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before the request means a reply posted during requestEvent still reaches
        // onData.
        EventsRepository.instance().getBus().register(this);

        EventsRepository.instance().requestEvent(
                mEventId,
                false,
                mCaller);
        StatusManager.getInstance().requestGetFromServer();

        try {
            mTimer = new Timer();
            mTimerTask = new TimerTask() {
                public void run() {
                    // The task runs on the timer's thread, where the fragment may already be
                    // detached, so a null activity skips the tick; the repaint is posted to the UI
                    // thread because views may only be touched there.
                    Activity activity = getActivity();
                    if (activity == null)
                        return;
                    activity.runOnUiThread(() -> {
                        refreshNowView(false);
                    });
                }
            };
            mTimer.schedule(mTimerTask, NOW_VIEW_REFRESH_INTERVAL, NOW_VIEW_REFRESH_INTERVAL);
            // Centres the current time once on resume; before the event has loaded, refreshNowView
            // returns at once.
            refreshNowView(true);
        }
        catch (IllegalStateException ex) {
            Timber.e(ex);
        }
    }

    @Subscribe
    public void onData(EventsRepository.EventDataChangedRequest request) {
        // Only a successful, non-null result for this event id and this caller is used.
        if (request != null
                && request.id == mEventId
                && request.isCaller(mCaller)
                && !request.hasError()
                && request.result != null)
        {
            mEvent = request.result;
            // The theme is applied before the blocks are built, so setSelected in setPerformances
            // uses the event's colours.
            setUI(mEvent);
            setEventData();
        }
    }

    @Subscribe
    public void onData(final StatusAPI.RequestEventStatusViewUpdate request) {
        // Each status update cancels the pending refresh and schedules a new one a second later,
        // so a burst of updates ends in a single updateStatus one second after the last.
        if (mRefreshHandler == null)
            return;
        mRefreshHandler.removeCallbacks(mRefreshRunnable);
        mRefreshHandler.postDelayed(mRefreshRunnable, 1000);
    }

    private Handler mRefreshHandler = new Handler();
    private Runnable mRefreshRunnable = new Runnable()
    {
        @Override
        public void run() {
            updateStatus();
        }
    };

    private void setUI(Event aEvent) {
        Context ctx = getContext();
        if (ctx == null)
            return;
        // Takes the event's theme when it has one, otherwise a default built for the current dark
        // mode.
        mUI = aEvent != null && aEvent.ui != null
                ? aEvent.ui
                : UITheme.buildDefault(ctx, ViewHelper.isDarkMode(ctx, false));

        // Light gray for the default light theme or a white gradient, otherwise dark gray for a
        // dark theme or black gradient, otherwise transparent.
        ViewHelper.setBackgroundColorRes(
                mRoot,
                (mUI.isDefault() && !mUI.isDark()) || mUI.isBackgroundGradientColorWhite()
                        ? R.color.gray_f0f1f5
                        : ((
                        (mUI.isDark() || mUI.isBackgroundGradientColorBlack())
                                ? R.color.gray_22
                                : android.R.color.transparent)));

        if (mTimeRulerView != null) {
            mTimeRulerView.setBackgroundColor(mUI.getHeaderColor());
            mTimeRulerView.setNowBackgroundColor(mUI.getHeaderColor());
            mTimeRulerView.setTextColor(mUI.getHeaderTextColor());
            mTimeRulerView.setNowTextColor(mUI.getHeaderTextColor());
            mTimeRulerView.invalidate();
        }

        if (mAreasView != null) {
            mAreasView.setTextBackgroundColor(mUI.getHeaderColor());
            mAreasView.setTextColor(mUI.getHeaderTextColor());
            mAreasView.invalidate();
        }

        if (mPerformancesView != null) {
            mPerformancesView.setDividerColor(mUI.getHeaderColor());
            mPerformancesView.setNowViewColor(mUI.getHeaderColor());
            int count = mPerformancesView.getChildCount();
            // Blocks that already exist are recoloured for the new theme; children that are not
            // blocks are skipped.
            for (int i = 0; i < count; ++i) {
                View child = mPerformancesView.getChildAt(i);
                if (!(child instanceof PerformanceBlock))
                    continue;
                PerformanceBlock block = (PerformanceBlock) child;
                setSelected(block, block.isPerformanceSelected());
            }
            mPerformancesView.invalidate();
        }
    }

    private void setEventData() {
        // Also assigns mDay as a side effect; nothing is built when the event or that day is
        // missing.
        if (mEvent == null || (mDay = mEvent.getTimetableDay(mDayIndex)) == null)
            return;
        mEvent.ensurePerformancesAreasMcs(getString(R.string.event_area_mc_prefix) + " ");
        // Without performances the list is empty, so the rulers are still set but no blocks are
        // added.
        mDayAreas = mEvent.hasPerformances()
                ? mEvent.performances.getAreas(mDay.areas)
                : new ArrayList<>();

        mTimeRulerView.setStartDate(mDay.getMinDate());
        mTimeRulerView.setEndDate(mDay.getMaxDate());
        mTimeRulerView.requestLayout();

        mAreasView.setAreas(mDayAreas);
        mAreasView.requestLayout();

        // The table is given both rulers before blocks are added and laid out.
        mPerformancesView.setTimeRulerView(mTimeRulerView);
        mPerformancesView.setAreaRulerView(mAreasView);
        setPerformances();
        mPerformancesView.requestLayout();
        // Reapplies the starred-only filter after every rebuild, since the rebuild adds all blocks
        // again.
        if (mSelected)
            toggleOnlySelected(true);
    }

    private void setPerformances() {
        Context context = getContext();
        if (context == null
                || mDayAreas == null)
            return;

        // Blocks from an earlier delivery are dropped before the day's blocks are added again.
        for (int i = mPerformancesView.getChildCount() - 1; i >= 0; --i) {
            if (mPerformancesView.getChildAt(i) instanceof PerformanceBlock)
                mPerformancesView.removeViewAt(i);
        }

        for (Performances.Area area: mDayAreas) {
            for (Performances.Performance perf: area.performances) {
                // Performances without dates, or on a different day of the timetable, get no block
                // for this day.
                if (!perf.hasDates())
                    continue;

                if (!perf.isDay(mDay.day))
                    continue;

                // Area name and selection state are written onto the performance before it is
                // handed to the block.
                perf.areaName = area.name;
                boolean isSelected = SelectionsHelper.isPerformanceSelected(perf.id, mUserId);
                perf.isSelected = isSelected;
                perf.isSelectable = true;
                PerformanceBlock block = new PerformanceBlock(context);
                block.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                block.setPerformance(perf);
                block.showLive(perf.hasLiveStream());
                setSelected(block, isSelected);
                block.showStar(isSelected);
                // The fragment handles taps, which toggle the star, and long presses, which open
                // the details.
                ViewHelper.setClickListener(this, block);
                ViewHelper.setLongClickListener(this, block);

                // only blocks long enough get the artist photo
                if (perf.getMinutes() > MIN_MINUTES_PHOTO_VISIBLE)
                    Picasso.get()
                            .load(Resizer.resizeSquare400(perf.getPhoto()))
                            .noFade()
                            .resize(mAreasView.getPerformanceHeight(), mAreasView.getPerformanceHeight())
                            .centerCrop()
                            .transform(new SquareRoundedCornersTransformation(dp10, 0, mAreasView.getPerformanceHeight(), SquareRoundedCornersTransformation.CornerType.TOP_LEFT))
                            .into(block);

                // When a photo is loaded, it is a square the height of one area row, with only the
                // top-left corner rounded by 10dp.
                mPerformancesView.addBlock(block);
            }
        }
    }

    /**
     * The flag is stored even before data arrives, so setEventData applies it later. The returned
     * set of areas that still have visible blocks rebuilds the area ruler, so empty rows
     * disappear.
     */
    public void toggleOnlySelected(boolean isSelected) {
        if (mPerformancesView == null)
            return;
        mSelected = isSelected;
        if (mEvent == null || !mEvent.hasPerformances())
            return;
        Set<Integer> activeAreas = mPerformancesView.updateBlocks(isSelected);
        mAreasView.setAreas(mEvent.performances.getAreas(activeAreas));
        mAreasView.requestLayout();
        mPerformancesView.requestLayout();
    }

    /**
     * Re-reads each block's starred state from SelectionsHelper, so stars changed on another
     * screen show here; blocks without a performance are skipped.
     */
    public void updateStatus() {
        if (mPerformancesView == null)
            return;
        int count = mPerformancesView.getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = mPerformancesView.getChildAt(i);
            if (!(child instanceof PerformanceBlock))
                continue;
            PerformanceBlock block = (PerformanceBlock) child;
            Performances.Performance perf = block.getPerformance();
            if (perf == null)
                continue;
            boolean isSelected = SelectionsHelper.isPerformanceSelected(perf.getId(), mUserId);
            block.showStar(isSelected);
            setSelected(block, isSelected);
            block.invalidate();
        }
    }

    @Override
    public void onClick(View v) {
        if (mEvent == null)
            return;
        final Activity activity = getActivity();
        if (activity == null)
            return;
        if (v instanceof PerformanceBlock) {
            final PerformanceBlock pb = (PerformanceBlock) v;
            final Performances.Performance p = pb.getPerformance();
            if (p != null) {
                // Starring needs a signed-in user; after authorization, toggleStarPerformance
                // returns the new state, which sets the block's star and colours. The notification
                // prompt is shown only when a star is added.
                LoginActivity.authorize(activity,
                        new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                if (activity != null) {
                                    boolean isSelected =
                                        EventLineupActivity.toggleStarPerformance(activity, p, mEvent, mUserId);
                                    pb.showStar(isSelected);
                                    setSelected(pb, isSelected);
                                    pb.invalidate();
                                    if (isSelected)
                                        NotificationsPermissionManager.showIfNeeded(activity,
                                                "personal_timetable");
                                }
                            }
                        });
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false whenever nothing was opened, so the press is not consumed; true only after
        // the details screen is started.
        if (mEvent == null)
            return false;
        if (!(v instanceof PerformanceBlock))
            return false;
        PerformanceBlock pb = (PerformanceBlock) v;
        Performances.Performance p = pb.getPerformance();
        if (p == null)
            return false;
        EventLineupActivity.startPerformanceActivity(getActivity(), p, mUI);
        return true;
    }


    /**
     * Selected blocks use the theme's primary colours, others a light fill with dark text; padding
     * is 8dp on the left and 10dp on the other sides.
     */
    private void setSelected(PerformanceBlock in, boolean isSelected) {
        Context ctx = in.getContext();
        if (ctx == null) return;
        ViewHelper.setBackgroundTintInt(
                in,
                isSelected
                        ? mUI.getPrimaryColor()
                        : ContextCompat.getColor(ctx, R.color.text_light));

        ViewHelper.setTextColorInt(
                in,
                isSelected
                        ? mUI.getPrimaryTextColor()
                        : ContextCompat.getColor(ctx, R.color.gray_22));
        in.setPadding(dp8, dp10, dp10, dp10);
    }

    @Override
    public void onScrollChanged(View scrollView, int x, int y, int oldX, int oldY) {
        // Only x is mirrored, keeping each target's own y. The echoed callback scrolls the first
        // view to the x it already has, so the pair does not loop.
        switch (scrollView.getId()) {
            case R.id.scroll_time:
                mScrollEvents.scrollTo(x, mScrollEvents.getScrollY());
                break;
            case R.id.scroll_events:
                mScrollTime.scrollTo(x, mScrollTime.getScrollY());
                break;
        }
    }

    /**
     * Repaints the time ruler and table, including the now marker; with the flag set it also
     * centres the current time.
     */
    private void refreshNowView(boolean justMakeSureItIsInView) {
        if (mEvent == null) return;

        if (justMakeSureItIsInView) {
            // centre the current time in the visible area
            final int xPos = mTimeRulerView.getTimeHorizontalOffset(Tools.getNow());
            // An offset of -1 leaves the scroll untouched. Otherwise, for an offset of 900 and a
            // width of 600 it scrolls to 300, and it is posted so the width is measured first.
            if (xPos != -1)
                mScrollTime.post(() ->
                    mScrollTime.scrollTo(xPos - mScrollTime.getWidth() / 2, mScrollTime.getScrollY()));
        }

        mPerformancesView.invalidate();
        mTimeRulerView.invalidate();
    }
}
