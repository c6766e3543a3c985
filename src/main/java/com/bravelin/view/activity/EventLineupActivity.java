/*
 * Shows one event's lineup as day tabs in a pager, with a filter for starred performances, report
 * and share actions, and static helpers used from other screens. onCreate reads the event and
 * performance ids from the extras, binds the views, and builds the menu widget and tabs while the
 * event is still null. onResume applies the theme, registers on the repository bus and requests
 * the event. The matching onData handler then stores the event and calls setUI and setEventData,
 * which choose between the tabs and the empty placeholder. Bus registration is paired between
 * onResume and onPause, so updates reach this screen only while it is resumed.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.R;
import com.bravelin.adapters.EventLineupTabsPagerAdapter;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.contracts.LikePerformanceContract;
import com.bravelin.api.contracts.ReportContract;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.Performances;
import com.bravelin.api.data.Profile;
import com.bravelin.api.data.UITheme;
import com.bravelin.apichat.contracts.ChatBadgeEventResponse;
import com.bravelin.chat.ChatEventBadgeManager;
import com.bravelin.db.SelectionsHelper;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.LikePerformanceJob;
import com.bravelin.job.ReportJob;
import com.bravelin.notification.NotificationReceived;
import com.bravelin.notification.NotificationsAPI;
import com.bravelin.session.Session;
import com.bravelin.stats.StatViewEvent;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.alarm.AlarmHelper;
import com.bravelin.tools.alarm.ScheduleClient;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.ArtistsDialog;
import com.bravelin.view.dialog.InviteDialog;
import com.bravelin.view.dialog.ReportProblemDialog;
import com.bravelin.view.dialog.ReportTimetablePresenceDialog;
import com.bravelin.view.fragment.EventMainFragment;
import com.bravelin.view.widget.performances.CustomUnderlinedTabsHelper;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.otto.Subscribe;

import timber.log.Timber;

/**
 *
 * Event lineup activity. Shows users a list of performances with
 * ability to filter only the ones selected
 *
 */

public class EventLineupActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until the first accepted EventDataChangedRequest in onData, so every reader here checks
     * for null or falls back to a default.
     */
    private Event mEvent;
    /**
     * Read from the extras in onCreate. The activity finishes when it is 0 or less, so later code
     * can rely on a positive id.
     */
    private int mEventId;
    /**
     * Taken from the PERFORMANCEID extra and 0 when absent, which is also what the one-argument
     * startActivity sends.
     */
    private int mPerformanceIdToShow;

    // Views
    private EventMainFragment.MenuWidget mMenuWidget;
    private TabLayout mTabs;
    private EventLineupTabsPagerAdapter mAdapter;
    private ImageView mFilterButton;
    private ImageView mShareButton;
    private ImageView mMoreButton;
    private View mReportButton;

    /**
     * Caller tag passed to requestEvent and checked in onData, so responses to requests made by
     * other screens are ignored.
     */
    private String mCaller;
    /**
     * Set once a report job is queued. After that, report and more clicks only show the thank-you
     * toast. The flag lives in this instance alone.
     */
    private boolean mReportSent;

    /**
     * Both are computed in setEventData. mEmpty also picks which report dialog flow onClick runs.
     */
    private boolean mEmpty, mHasTimetable;
    private ImageView mEmptyIcon1;
    private ImageView mEmptyIcon2;
    private ImageView mEmptyIcon3;
    private TextView mEmptyText1;
    private TextView mEmptyText2;
    private TextView mEmptyText3;
    private TextView mEmptyDescription;
    private TextView mEmptyTitle;
    private TextView mReportButtonText;

    /**
     * Never null after onCreate, because setUI falls back to a default theme when the event has
     * none.
     */
    private UITheme mUI;

    /**
     * Opens the lineup with no preselected performance (id 0) and turns off the transition
     * animation for this launch.
     */
    public static void startActivity(Activity activity, Event event) {
        startActivity(activity, event, 0);
        TransitionsHelper.setNone(activity);
    }

    /**
     * Only ids travel in the intent. A null event sends id 0, which onCreate rejects by finishing.
     * Any launch failure is logged and reported to Crashlytics with the event id as a custom key
     * instead of being thrown.
     */
    public static void startActivity(Activity activity, Event event, int performanceId) {
        try {
            Intent starter = new Intent(activity, EventLineupActivity.class);
            starter.putExtra("com.bravelin.extra.EVENTID", event == null ? 0 : event.getId());
            starter.putExtra("com.bravelin.extra.PERFORMANCEID", performanceId);
            activity.startActivity(starter);
        } catch (Throwable e) {
            Timber.e(e);

            FirebaseCrashlytics.getInstance().setCustomKey("id", event != null ? event.getId() : 0 );
            FirebaseCrashlyticsHelper.recordException(e);
        }
    }

    /**
     * Builds the intent through IntentStarterActivity with only the event and performance ids set.
     * The remaining arguments are null, 0 or false.
     */
    public static Intent getStartPerformanceActivityIntent(Context context, int eventId, int performanceId) {
        return IntentStarterActivity.getEventStartIntent(context, eventId, null, null,
                performanceId, 0, 0, false, false, false, null, null);
    }

    /**
     * Opens the artist page directly only when the performance has a single artist with a positive
     * id. Otherwise, for example with several artists or a lone artist with id 0, it shows a
     * chooser listing performance.artists.
     */
    public static void startPerformanceActivity(final Activity activity, Performances.Performance performance, @SuppressWarnings("UnusedParameters") UITheme ui) {
        if (activity == null || performance == null) {
            return;
        }

        // Check if there's only one artist
        // If more - show chooser dialog
        Profile artist = performance.isSingleArtist() ? performance.getFirstArtist() : null;
        if (artist != null && artist.getId() > 0) {
            PageActivity.startActivity(activity, artist.getId(), "artist");
        } else {
            final ArtistsDialog<Profile> dialog = new ArtistsDialog<>(activity, performance.name);
            dialog.setSelections(performance.artists);
            dialog.setListener(new SuccessHandler() {
                @Override
                public void onSuccess() {
                    Profile selection;
                    // The chooser can close with nothing picked, and then no page opens.
                    if (activity == null || (selection = dialog.getSelection()) == null) {
                        return;
                    }

                    PageActivity.startActivity(activity, selection.getId(), "artist");
                }
            });
            dialog.show();
        }

    }

    /**
     * Same flow for an area's MCs. It returns early when the area has none, so the chooser never
     * opens empty.
     */
    public static void startPerformanceActivity(final Activity activity, Performances.Area area, @SuppressWarnings("UnusedParameters") UITheme ui) {
        if (activity == null || area == null || !area.hasMcs()) {
            return;
        }

        // Check if there's only one Mc
        // If more - show chooser dialog

        Profile mc = area.isSingleMc() ? area.getFirstMc() : null;
        if (mc != null && mc.getId() > 0) {
            PageActivity.startActivity(activity, mc.getId(), "artist");
        } else {
            final ArtistsDialog<Profile> dialog = new ArtistsDialog<>(activity, area.name);
            dialog.setSelections(area._mcs);
            dialog.setListener(new SuccessHandler() {
                @Override
                public void onSuccess() {
                    Profile selection;
                    if (activity == null || (selection = dialog.getSelection()) == null) {
                        return;
                    }

                    PageActivity.startActivity(activity, selection.getId(), "artist");
                }
            });
            dialog.show();
        }
    }

    /**
     * Returns the new selected state. For example, an unselected performance is stored as
     * selected, gets an alarm and a like job with true, and true is returned. Calling it again
     * reverses all three.
     */
    public static boolean toggleStarPerformance(Context context, Performances.Performance performance, Event event, int eventType) {
        // Toggle select a performance
        boolean selected = SelectionsHelper.isPerformanceSelected(performance.id, eventType);

        // Copy event data before select as a synchronization
        if (event != null) {
            // Copies the event id and photo onto the performance before storing it.
            // performance.event is then the event id used in the like contract; with a null event,
            // whatever id the performance already carried is used.
            performance.event = event.id;
            performance.event_photo = event.photo;
        }
        SelectionsHelper.toggleSelect(performance, eventType, !selected);

        // Set or remove an alarm
        ScheduleClient.toggleAlarm(context, AlarmHelper.getAlarm(context, performance), !selected);

        // Queue the like job
        JobManagerProvider.getInstance().provide().addJobInBackground(
                new LikePerformanceJob(new LikePerformanceContract(Session.instance().getToken(), performance.event, performance.id, !selected)));

        // The like request is queued through the job manager rather than sent inline, so the
        // returned state reflects only the local change.
        return !selected;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWhiteActionBar();

        // Without extras there is no event id to load, so the screen closes at once.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            finish();
            return;
        }

        // The layout must be set before any of the findViewById calls below.
        setContentView(R.layout.activity_event_lineup);

        toggleBottomToolbar(false);
        hideTopToolbar();
        setTitle(R.string.menu_lineup);

        // A provisional default theme chosen by dark mode, so attachTabHelper in setTabs has
        // colors before any event data arrives.
        mUI = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));

        // The default of -1, like the 0 sent for a null event, fails the check below and finishes
        // the activity.
        mEventId = bundle.getInt("com.bravelin.extra.EVENTID", -1);
        mPerformanceIdToShow = bundle.getInt("com.bravelin.extra.PERFORMANCEID", 0);
        mCaller = EventLineupActivity.class.getName();
        if (mEventId <= 0) {
            finish();
            return;
        }

        // Views
        mFilterButton = findViewById(R.id.filter_button);
        mEmptyTitle = findViewById(R.id.empty_lineup_title);
        mReportButtonText = findViewById(R.id.report_button_text);
        mReportButton = findViewById(R.id.report_button);
        mShareButton = findViewById(R.id.share_button);
        mMoreButton = findViewById(R.id.more_button);
        // All four buttons route to onClick, which also forwards each click to the menu widget.
        ViewHelper.setClickListener(this, mFilterButton, mReportButton, mShareButton, mMoreButton);
        mEmptyIcon1 = findViewById(R.id.empty_lineup_icon_1);
        mEmptyIcon2 = findViewById(R.id.empty_lineup_icon_2);
        mEmptyIcon3 = findViewById(R.id.empty_lineup_icon_3);
        mEmptyText1 = findViewById(R.id.empty_lineup_text_1);
        mEmptyText2 = findViewById(R.id.empty_lineup_text_2);
        mEmptyText3 = findViewById(R.id.empty_lineup_text_3);
        mEmptyDescription = findViewById(R.id.empty_lineup_desc);

        // Main menu
        mMenuWidget = new EventMainFragment.MenuWidget(activity, this, mEvent, mEventId, mDrawers, this);

        // The tabs are created with a null event. updateTabs passes the real event to the adapter
        // once it loads.
        setTabs();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplies the theme on each resume. Before the data loads, mEvent is null and the
        // default theme is used.
        setUI(mEvent);

        //Subscribe for data updates
        EventsRepository.instance().getBus().register(this);

        // Get status from the server
        EventsRepository.instance().requestEvent(mEventId, false, mCaller);
        // The chat badge result comes back on the bus as a ChatBadgeEventResponse.
        ChatEventBadgeManager.instance().fetch(mEventId);
    }

    @Override
    protected void onPause() {
        EventsRepository.instance().getBus().unregister(this);

        super.onPause();
    }

    @Subscribe
    public void onData(final EventsRepository.EventDataChangedRequest request) {
        // Accepts only results for this event id that came from this screen's own request, with no
        // error and a non-null result. Anything else is dropped.
        if (request != null && request.id == mEventId && request.isCaller(mCaller) && !request.hasError() && request.result != null) {
            mEvent = request.result;
            setUI(mEvent);
            setEventData();
        }
    }

    @Subscribe
    public void onData(ChatBadgeEventResponse badgeEventResponse){
        // Badge responses for other events are ignored.
        if(badgeEventResponse != null && badgeEventResponse.getId() == mEventId && mMenuWidget != null){
            mMenuWidget.setChatBadge(badgeEventResponse.getId(), badgeEventResponse.hasUnread());
        }
    }

    @Subscribe
    public void onData(NotificationReceived notificationReceived){
        if(notificationReceived != null && mMenuWidget != null){
            mMenuWidget.setNotificationsBadgeCheck(mEventId);
        }
    }

    @Subscribe
    public void onData(NotificationsAPI.RequestNotificationsViewUpdate updateNotificationBadge){
        if(updateNotificationBadge != null && mMenuWidget != null){
            mMenuWidget.setNotificationsBadge(mEventId);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Turns off the exit transition animation after the back navigation.
        TransitionsHelper.setNone(this);
    }

    /**
     * Decides between tabs and the empty placeholder. It does nothing until an event is loaded.
     */
    private void setEventData() {
        if (mEvent == null) {
            return;
        }

        // Menu
        mMenuWidget.setEvent(mEvent);
        mMenuWidget.setMenu(R.id.menu_lineup);

        // Empty when there are neither performances nor plans, or when there are no timetable
        // days. For example, performances without timetable days count as empty. Plans only, with
        // days, is not empty, but mHasTimetable is false, so the filter stays hidden.
        mEmpty = (!mEvent.hasPerformances() && !mEvent.hasPerformancesPlans()) || !mEvent.hasTimetableDays();
        mHasTimetable = mEvent.hasPerformances() && mEvent.hasTimetableDays();

        ViewHelper.setVisible(mMoreButton, !mEmpty);


        ViewHelper.setVisible(mPager, !mEmpty);
        ViewHelper.setVisible(mTabs, !mEmpty);
        ViewHelper.setVisible(mFilterButton, !mEmpty && mHasTimetable);
        ViewHelper.setVisible(mShareButton, !mEmpty);

        // The placeholder is visible exactly when the pager, tabs, share and more buttons are
        // hidden.
        ViewHelper.setVisible(findViewById(R.id.empty_lineup), mEmpty);

        if (!mEmpty) {
            // Tabs are refreshed only when there is something to show.
            updateTabs();
        }
    }

    private void setUI(Event event) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Update UI
        mUI = event != null && event.ui != null ? event.ui : UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));
        // Status bar icons are made dark on light themes and light on dark themes.
        BaseActivity.setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());
        mUI.setBackground(mDrawers);

        ViewHelper.setTextColorInt(getTitleView(), mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mFilterButton, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mShareButton, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mMoreButton, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mEmptyIcon1, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mEmptyIcon2, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mEmptyIcon3, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mEmptyText1, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mEmptyText2, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mEmptyText3, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mEmptyDescription, mUI.getBackgroundTextColor());

        ViewHelper.setTextColorInt(mEmptyTitle, mUI.getBackgroundTextColor());
        // The report button uses the primary colors, while the other elements use the background
        // text color.
        ViewHelper.setTextColorInt(mReportButtonText, mUI.getPrimaryTextColor());
        ViewHelper.setDrawableTintInt(mReportButtonText, mUI.getPrimaryTextColor());
        ViewHelper.setBackgroundTintInt(mReportButton, mUI.getPrimaryColor());
    }

    private void setTabs() {
        // If the layout has no pager, this returns before creating the adapter and tabs. mAdapter
        // and mTabs then stay null, and updateTabs and the filter click skip their work.
        mPager = findViewById(R.id.pager);
        if (mPager == null){
            return;
        }

        mAdapter = new EventLineupTabsPagerAdapter(getSupportFragmentManager(), mPager, mEvent);

        // Keeps up to two pages on each side of the current one alive.
        mPager.setOffscreenPageLimit(2);
        mPager.setAdapter(mAdapter);

        mTabs = findViewById(R.id.tabs);
        mTabs.setupWithViewPager(mPager);

        int tabsCount = mTabs.getTabCount();
        // The custom tab styling and the jump to the current or next day tab happen only with more
        // than one tab. A single tab is hidden instead.
        if (tabsCount > 1) {
            attachTabHelper(0);
            mPager.setCurrentItem(mAdapter.getCurrentDayOrNextDayTabIndex());
        }

        // Hide tabs if it is not usable
        ViewHelper.setVisible(mTabs, tabsCount > 1);
    }

    /**
     * When data is updated if switch to other instance of eventData - update tabs
     */
    private void updateTabs() {
        // Guards against setTabs having returned early.
        if (mAdapter == null || mPager == null || mTabs == null) {
            return;
        }

        mAdapter.setEvent(mEvent);
        // The tab strip is shown only when the new event yields more than one page.
        ViewHelper.setVisible(mTabs, mAdapter.getCount() > 1);

        // Re-styles the tabs at the page the user is on, so a data refresh does not jump back to
        // the first day.
        int pos = mPager.getCurrentItem();
        attachTabHelper(pos);
    }

    /**
     * Configure and starts using CustomUnderlinedTabs for tab stripe in mTabs component
     *
     * @param currentItem tab position need to select after proper initialization.
     */
    private void attachTabHelper(int currentItem) {
        // The helper is created only for its side effects on mTabs and is not kept. The same
        // background text color is passed for both color arguments.
        new CustomUnderlinedTabsHelper(mTabs, mPager, mAdapter,
                R.dimen.text_size_semi,
                mUI.getBackgroundTextColor(), mUI.getBackgroundTextColor(),
                R.layout.tab_item_new_underlined, false, currentItem);
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Refreshes the pages whenever the activity comes back from being stopped.
        onRefresh(false);
    }

    /**
     * Refresh screen data
     */
    public void onRefresh(@SuppressWarnings("unused")boolean directly) {
        if (mAdapter != null) {
            // No null check is needed for mTabs here: setTabs assigns it right after creating
            // mAdapter.
            int currentItem = mTabs.getSelectedTabPosition();

            // Normal pager set adapter - just refresh tabs
            mAdapter.notifyDataSetChanged();
            // Setup custom tabs for refreshed adapter
            attachTabHelper(currentItem);
        }
    }

    @Override
    public void onClick(View button) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // To perform menu operations
        if (mMenuWidget != null) {
            // Every click goes to the menu widget first. The switch then handles only this
            // screen's own buttons, and other ids fall through.
            mMenuWidget.handleClick(button.getId(), button);
        }

        switch (button.getId()) {
            case R.id.filter_button:
                if (mAdapter != null) {
                    // Flips the adapter's current filter state.
                    toggleOnlySelected(!mAdapter.getOnlySelected());
                }
                break;

            case R.id.more_button:
            // The more and report buttons share one reporting flow.
            case R.id.report_button:
                if (mReportSent){
                    Toast.makeText(activity, R.string.thanks_for_passing_on, Toast.LENGTH_LONG).show();
                    return;
                }

                // The report requires login. onSuccess runs only after authorization succeeds.
                LoginActivity.authorize(activity, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        // Nothing is reported until the event has loaded.
                        if (mEvent == null) {
                            return;
                        }

                        final ReportContract data = new ReportContract();
                        data.event_id = mEventId;

                        // Empty lineup: two dialogs, first the presence reason and then free text,
                        // sent as lineup_available. Otherwise a single text dialog with reason
                        // incorrect, sent as lineup_incorrect.
                        if (mEmpty) {
                            // No current timetable
                            final ReportTimetablePresenceDialog dialogPresence = new ReportTimetablePresenceDialog(getActivity());
                            dialogPresence.setListener(new SuccessHandler() {
                                @Override
                                public void onSuccess() {
                                    if (dialogPresence == null) {
                                        return;
                                    }


                                    data.reason = dialogPresence.getSelection();

                                    final ReportProblemDialog dialog = new ReportProblemDialog(activity, null);
                                    dialog.setListener(new SuccessHandler() {
                                        @Override
                                        public void onSuccess() {
                                            if (activity == null || dialog == null) {
                                                return;
                                            }
                                            data.comment = dialog.getText();

                                            JobManagerProvider.getInstance().provide().addJobInBackground(
                                                    new ReportJob(Session.instance().getToken(), "lineup_available", data));

                                            // Marks the report as sent so later clicks only toast,
                                            // and dims the report button.
                                            mReportSent = true;
                                            toggleEmptySent(true);

                                            Toast.makeText(activity, R.string.thanks_for_passing_on, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    dialog.show();
                                }
                            });
                            dialogPresence.show();

                        } else {
                            data.reason = "incorrect";

                            final ReportProblemDialog dialog = new ReportProblemDialog(activity, null);
                            dialog.setListener(new SuccessHandler() {
                                @Override
                                public void onSuccess() {
                                    if (activity == null || dialog == null) {
                                        return;
                                    }
                                    data.comment = dialog.getText();

                                    JobManagerProvider.getInstance().provide().addJobInBackground(
                                            new ReportJob(Session.instance().getToken(), "lineup_incorrect", data));

                                    mReportSent = true;
                                    toggleEmptySent(true);

                                    Toast.makeText(activity, R.string.thanks_for_passing_on, Toast.LENGTH_LONG).show();
                                }
                            });
                            dialog.show();
                        }

                    }
                });
                break;

            case R.id.share_button:
                LoginActivity.authorize(activity, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if (activity == null) {
                            return;
                        }

                        final InviteDialog dialog = new InviteDialog(activity);
                        dialog.setObjectId(mEventId);
                        dialog.setSharingContext("lineup");
                        dialog.show();
                    }
                });
                break;
        }
    }

    /**
     * Assumes mAdapter is non-null, which onClick checks before calling. The icon follows the
     * adapter's state after the toggle, not the argument.
     */
    public void toggleOnlySelected(boolean selected) {
        // Filter performances
        mAdapter.toggleOnlySelected(selected);

        // Update icon
        ViewHelper.setOrHide(mFilterButton, mAdapter.getOnlySelected() ?
                R.drawable.ic_performance_star_full : R.drawable.ic_performance_star_empty);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The menu widget sees permission results before the base class does.
        mMenuWidget.onRequestPermissionResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSuccess(int requestCode) {
        // The menu widget consumes its own request codes. When it returns true, the base handling
        // is skipped.
        if (mMenuWidget.onSuccess(requestCode)) {
            return;
        }

        super.onSuccess(requestCode);
    }

    @Override
    public void onFailure(int requestCode) {
        if (mMenuWidget.onFailure(requestCode)) {
            return;
        }

        super.onFailure(requestCode);
    }

    private void toggleEmptySent(boolean isMessageSent) {
        // With true, the title switches to the thank-you text and the report button drops to half
        // opacity. With false, the empty title and full opacity come back.
        int text = R.string.empty_timetable_title;
        float alpha = 1.0f;
        if (isMessageSent) {
            text  = R.string.thanks_for_passing_on;
            alpha = 0.5f;
        }
        ViewHelper.setOrHide(mEmptyTitle, text);

        if (mReportButton != null) {
            mReportButton.setAlpha(alpha);
        }
    }
    @Override
    public boolean isSendingStatsOnPause() {
        // Stats are sent on pause only after the event has loaded.
        return mEvent != null;
    }

    @Override
    public StatViewEvent getStatEvent() {
        final StatViewEvent event = super.getStatEvent();
        if (event != null) {
            // Uses 0 as the id when no event has loaded yet.
            event.setId(mEvent != null ? mEvent.getId() : 0);
        }
        return event;
    }

    @Override
    public String getStatEventName() {
        return "Event Line-up";
    }

    public void onNext() {
        if (mPager != null) {
            // Moves the pager forward one page from the current one.
            mPager.setCurrentItem(mPager.getCurrentItem() + 1);
        }
    }

    public void onPrevious() {
        if (mPager != null) {
            // Moves the pager back one page from the current one.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    @Override
    public String getChangesScreen() {
        return "event lineup";
    }
}
