/*
 * Shows an event's visitors in a tabbed pager, with a second meet-up tab that is enabled only for
 * adult sessions, coloured by the event's own UI theme. onResume asks EventsRepository for the
 * event. onData accepts only responses carrying this event's id and this activity's caller tag,
 * stores a cloned copy in mEvent, and then refreshes the menu widget, tabs and overlay dialogs.
 * The overlay dialogs are plain layout views. Each show method stores a DoneHandler, which a
 * button click in onClick or a call to hideAllDialogs fires once and then clears. Static helpers
 * send meet-up requests or removals and post match-status changes to the app bus.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.bravelin.R;
import com.bravelin.adapters.EventVisitorsTabsPagerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.contracts.EventVisitorsContract;
import com.bravelin.api.contracts.MeetupContract;
import com.bravelin.api.contracts.MeetupRemoveContract;
import com.bravelin.api.contracts.MeetupResponse;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.Profile;
import com.bravelin.api.data.UITheme;
import com.bravelin.apichat.contracts.ChatBadgeEventResponse;
import com.bravelin.bus.BusProvider;
import com.bravelin.chat.ChatEventBadgeManager;
import com.bravelin.notification.NotificationReceived;
import com.bravelin.notification.NotificationsAPI;
import com.bravelin.notification.NotificationsPermissionManager;
import com.bravelin.session.Session;
import com.bravelin.status.StatusManager;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.SerializationUtils;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.tools.picasso.TopBottomLeftRoundedCornersTransformation;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.ConfirmDeleteDialog;
import com.bravelin.view.fragment.EventMainFragment;
import com.bravelin.view.widget.animation.OptimizedAnimationDrawable;
import com.bravelin.view.widget.performances.CustomUnderlinedTabsHelper;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import timber.log.Timber;

public class EventVisitorsActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Extras key for the event id; onCreate finishes the screen when it reads 0 or less.
     */
    private static final String EXTRA_ID = "com.bravelin.extra.ID";
    private static final String EXTRA_TAB = "com.bravelin.extra.INDEX";

    /**
     * Puts only the event id and start tab into the intent. A null id is stored as 0, which
     * onCreate rejects, so the screen closes at once.
     */
    public static Intent getStartIntent(Context context, Integer id, String title, Event event, int tab) {
        Intent intent = new Intent(context, EventVisitorsActivity.class);
        intent.putExtra(EXTRA_ID, id != null ? id.intValue() : 0);
        intent.putExtra(EXTRA_TAB, tab);
        return intent;
    }

    /**
     * Launches with no transition animation. Any failure while starting is not rethrown; it is
     * logged to Timber and reported to Crashlytics with the id attached as a custom key.
     */
    public static void startActivity(Context context, Integer id, String title, Event event, int tab) {
        try {
            context.startActivity(getStartIntent(context, id, title, event, tab));
            TransitionsHelper.setNone(context);
        } catch (Throwable throwable) {
            Timber.e(throwable);
            FirebaseCrashlytics.getInstance().setCustomKey("id", id.intValue());
            FirebaseCrashlyticsHelper.recordException(throwable);
        }
    }

    private TabLayout mTabs;

    private TextView mTitleView;

    private ImageView mFilterButton;
    private View mDialogForAdults;
    private View mDialogForAttending;
    private View mDialogForAttendingButtonAttending;
    private View mDialogForAttendingButtonInterested;
    private TextView mDialogMeetUpForAttendingAttendingButton;
    private View mDialogMeetUpForAttendingInterestedButton;
    private TextView mDialogMeetUpForAttendingInterestedButtonText;
    private View mDialogMeetUpQuestion;
    private ImageView mDialogMeetUpQuestionPhoto;
    private TextView mDialogMeetUpQuestionName;
    private TextView mDialogMeetUpQuestionDescription;
    private View mDialogMeetUpQuestionCancelButton;
    private TextView mDialogMeetUpQuestionSendButton;

    private View mDialogForHidden;
    private ImageView mDialogMeetUpForHiddenIcon;
    private TextView mDialogMeetUpForHiddenPrivacyButton;
    private View mDialogForHiddenPrivacyButton;

    private View mContent;
    private View mDialogMeetUpMatch;
    private ImageView mDialogMeetUpMatchBackground;
    private ImageView mDialogMeetUpMatchPhotoMatch;
    private ImageView mDialogMeetupMatchPhotoYou;
    private TextView mDialogMeetUpMatchProfileView;
    private View mDialogMeetupMatchLaterButton;
    private View mDialogMeetupMatchChatButton;

    /**
     * Decoded background frames for the match dialog. They are loaded on the first
     * showDialogMeetUpMatch call and reused afterwards.
     */
    private List<OptimizedAnimationDrawable.Frame> mDialogMeetUpMatchFrames;
    private EventMainFragment.MenuWidget mMenuWidget;

    private Event mEvent;
    private int mEventId;
    /**
     * Tab requested at launch. setTabs applies it once and then resets it to 0.
     */
    private int mTab;
    private String mTitle;
    /**
     * Tag sent with event requests so onData can ignore repository responses meant for other
     * screens on the same bus.
     */
    private String mCaller;
    /**
     * Holds the event's theme once loaded, otherwise a default light or dark theme.
     * setStatusBarEvent restores the status bar from it after a dialog closes.
     */
    private UITheme mUI;

    private EventVisitorsTabsPagerAdapter mAdapter;
    private CustomUnderlinedTabsHelper mCustomTabsHelper;

    @Override
    public String getStatEventName() {
        return "Event Visitors";
    }

    @Override
    public String getChangesScreen() {
        return "event visitors";
    }

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWhiteActionBar();

        Bundle bundle = getIntent().getExtras();
        // With no extras there is no event id to load, so the screen finishes before inflating
        // anything.
        if (bundle == null) {
            finish();
            return;
        }

        Activity activity = getActivity();
        if (activity == null)
            return;

        mEventId = bundle.getInt(EXTRA_ID, 0);
        if (mEventId < 1) {
            finish();
            return;
        }

        // Non-adult sessions always start on the first tab, because updateTabs enables the meet-up
        // tab only for adults.
        mTab = Session.instance().isAdult() ? bundle.getInt(EXTRA_TAB, 0) : 0;
        mCaller = EventVisitorsActivity.class.getName();

        // Until the event arrives, a default theme chosen by dark mode is used.
        boolean dark = ViewHelper.isDarkMode(activity, false);
        mUI = UITheme.buildDefault(activity, dark);

        setContentView(R.layout.activity_event_visitors);

        toggleBottomToolbar(false);
        hideTopToolbar();
        setTitle(R.string.title_visitors);

        ViewHelper.setClickListener(mFilterButton = findViewById(R.id.filter_button), this);
        mContent = findViewById(R.id.content);

        // mEvent is still null here. The widget receives the real event later through setEvent in
        // setEventData.
        mMenuWidget = new EventMainFragment.MenuWidget(
                activity,
                this,
                mEvent,
                mEventId,
                findViewById(R.id.drawers),
                this
        );

        mPager = findViewById(R.id.pager);
        setTabs();
    }

    /**
     * Consumes a one-shot flag. The flag is cleared before acting, so later event updates do not
     * repeat the action. The action opens the share menu entry and may prompt for notification
     * permission with the "event_join" context.
     */
    private void attemptHandleOneTimeAction() {
        if (IntentStarterActivity.Temp.getInstance().visitorsShare) {
            IntentStarterActivity.Temp.getInstance().visitorsShare = false;
            mMenuWidget.handleClick(R.id.menu_share, null);
            NotificationsPermissionManager.showIfNeeded(getActivity(), "event_join");
        }
    }

    //region Tabs

    private void setEventData() {
        // Runs after every accepted event update. The null guard matters because setupDialogs
        // reads mEvent.photo and mEvent.name directly.
        if (mEvent == null)
            return;

        mMenuWidget.setEvent(mEvent);
        // The menu is chosen from the page shown right now, so an update while the meet-up page is
        // open keeps the meet-up menu.
        mMenuWidget.setMenu(getEventMenuIdBasedOnCurrentVisitorsTab());

        updateTabs();

        setupDialogs();
        attemptHandleOneTimeAction();
    }

    /**
     * Page 1 is the meet-up page. Every other page, and a missing pager, maps to the visitors
     * menu.
     */
    private int getEventMenuIdBasedOnCurrentVisitorsTab() {
        if (mPager != null && mPager.getCurrentItem() == 1) {
            return R.id.menu_meetup;
        } else {
            return R.id.menu_visitors;
        }
    }

    private void setTabs() {
        if (mPager == null)
            return;

        mAdapter = new EventVisitorsTabsPagerAdapter(this, getSupportFragmentManager(), mEventId, mPager);
        // Keeps pages up to two positions from the current one alive, so switching tabs does not
        // rebuild their fragments.
        mPager.setOffscreenPageLimit(2);
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(this);

        mTabs = findViewById(R.id.tabs);
        mTabs.setupWithViewPager(mPager);

        // The tab helper is first attached with page 0 underlined. The launch tab is applied
        // afterwards by postChangeTab.
        final int index = 0;
        attachTabHelper(index);

        // Posting defers the switch until the pager has processed the adapter just set. Once it
        // runs, mTab is reset to 0.
        postChangeTab(mTab, new SuccessHandler() {
            @Override
            public void onSuccess() {
                // Safe initialize mTab with 0
                mTab = index;
            }
        });
    }

    /**
     * Queues the switch on the pager's message queue. The handler still runs even if mPager became
     * null before the runnable executed.
     */
    public void postChangeTab(int tab, SuccessHandler handler) {
        if (mPager == null)
            return;

        mPager.post(() -> {
            if (mPager != null)
                mPager.setCurrentItem(tab);

            if (handler != null)
                handler.onSuccess();
        });
    }

    /**
     * Creates a fresh helper on each call with the given index underlined. Both of its colour
     * arguments use the theme's background text colour.
     */
    private void attachTabHelper(int index) {
        new CustomUnderlinedTabsHelper(
                mTabs, mPager, mAdapter, R.dimen.text_size_semi, mUI.getBackgroundTextColor(), mUI.getBackgroundTextColor(), R.layout.tab_item_new_underlined, false, index
        );
    }

    /**
     * Called from onResume and after each event update, so a change in the session's adult state
     * is picked up. A non-adult session hides the tab strip and forces page 0 before the meet-up
     * tab is disabled.
     */
    private void updateTabs() {
        if (mAdapter == null)
            return;

        boolean adult = Session.instance().isAdult();
        ViewHelper.setVisible(mTabs, adult);
        if (!adult) {
            mPager.setCurrentItem(0);
        }

        mAdapter.toggleMeetUp(adult);
        // Re-attaches the tab helper so the tab views match the adapter's current pages and keep
        // the selected page underlined.
        attachTabHelper(mPager.getCurrentItem());
    }

    //endregion

    //region Lifecycle

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume mEvent is null, so the default theme applies. Later resumes reapply
        // the loaded event's theme before the fresh data arrives.
        setUI(mEvent);
        // Registering before the request lets a response posted on this bus reach onData. onPause
        // unregisters, so bus callbacks arrive only while the screen is resumed.
        EventsRepository.instance().getBus().register(this);
        EventsRepository.instance().requestEvent(mEventId, false, mCaller);
        ChatEventBadgeManager.instance().fetch(mEventId);
        updateTabs();
    }

    @Override
    public void onPause() {
        EventsRepository.instance().getBus().unregister(this);
        super.onPause();
    }

    //endregion

    //region Bus

    @Subscribe
    public void onData(EventsRepository.EventDataChangedRequest request) {
        // A response is applied only if it has this event's id, carries the mCaller tag, has no
        // error and has a non-null result. All others are dropped silently.
        if (request == null)
            return;

        if (request.id != mEventId)
            return;

        if (request.isCaller(mCaller) && !request.hasError() && request.result != null) {

            try {
                // mEvent takes the value returned by SerializationUtils.clone. If cloning throws,
                // the error is logged and the result object itself is used.
                mEvent = SerializationUtils.clone(request.result);
            } catch (Throwable error) {
                Timber.e(error, "Cloning event");
                mEvent = request.result;
            }

            // The theme is applied first, then setEventData runs. Because setupDialogs runs on
            // every accepted update, dialog views, the attending photo and name, and the click
            // listeners are rebound each time.
            setUI(mEvent);
            setEventData();
        }
    }

    @Subscribe
    public void onData(ChatBadgeEventResponse response) {
        if (response == null)
            return;
        // Badge updates for other events are ignored.
        if (response.getId() != mEventId)
            return;

        if (mMenuWidget != null)
            mMenuWidget.setChatBadge(response.getId(), response.hasUnread());
    }

    @Subscribe
    public void onData(NotificationReceived response) {
        if (response == null)
            return;

        // Any received notification makes the menu widget re-check the notifications badge for
        // this event.
        if (mMenuWidget != null)
            mMenuWidget.setNotificationsBadgeCheck(mEventId);
    }

    @Subscribe
    public void onData(NotificationsAPI.RequestNotificationsViewUpdate response) {
        if (response == null)
            return;

        if (mMenuWidget != null)
            mMenuWidget.setNotificationsBadge(mEventId);
    }

    //endregion

    //region Filter

    public void onFilter(EventVisitorsContract contract) {
        // Forwards the filter to the pager adapter. It is ignored if the adapter has not been
        // created.
        if (mAdapter != null)
            mAdapter.onFilter(contract);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class handles the item first. Otherwise the adapter decides, and the result is
        // false when there is no adapter.
        if (super.onOptionsItemSelected(item))
            return true;

        if (mAdapter != null)
            return mAdapter.onOptionsItemSelected(item);

        return false;
    }

    //endregion

    //region Interaction

    @Override
    public void onClick(View v) {
        // The menu widget gets every click first, and only ids it does not handle reach the
        // switch. Each dialog button fires its stored handler once, hides its dialog, and clears
        // the handler so hideAllDialogs cannot fire it again. It then restores the event's status
        // bar colour.
        if (!mMenuWidget.handleClick(v.getId(), v)) {
            switch (v.getId()) {
                case R.id.filter_button:
                    // The filter click is handed to the adapter together with the page currently
                    // shown.
                    mAdapter.onClick(mPager.getCurrentItem(), v);
                    break;

                case R.id.meet_up_question_button_cancel:
                    if (mDialogMeetUpQuestionHandler != null)
                        mDialogMeetUpQuestionHandler.onDone(Boolean.FALSE);
                    ViewHelper.setVisible(mDialogMeetUpQuestion, false);
                    mDialogMeetUpQuestionHandler = null;
                    setStatusBarEvent();
                    break;

                case R.id.meet_up_question_button_send:
                    if (mDialogMeetUpQuestionHandler != null)
                        mDialogMeetUpQuestionHandler.onDone(Boolean.TRUE);
                    ViewHelper.setVisible(mDialogMeetUpQuestion, false);
                    mDialogMeetUpQuestionHandler = null;
                    setStatusBarEvent();
                    break;

                // The adults dialog has no handler, so cancel only hides it and restores the
                // status bar.
                case R.id.for_adult_button_cancel:
                    mDialogForAdults.setVisibility(View.GONE);
                    setStatusBarEvent();
                    break;

                case R.id.for_hidden_button_privacy:
                    if (mDialogForHiddenHandler != null)
                        mDialogForHiddenHandler.onDone(Boolean.TRUE);
                    ViewHelper.setVisible(mDialogForHidden, false);
                    mDialogForHiddenHandler = null;
                    setStatusBarEvent();
                    break;

                case R.id.for_hidden_button_cancel:
                    if (mDialogForHiddenHandler != null)
                        mDialogForHiddenHandler.onDone(Boolean.FALSE);
                    ViewHelper.setVisible(mDialogForHidden, false);
                    mDialogForHiddenHandler = null;
                    setStatusBarEvent();
                    break;

                // The attending dialog reports 0 for cancel, 1 for attending and 2 for interested.
                // refreshDialogVisibilities maps these to failure, check-in and follow.
                case R.id.for_attending_button_cancel:
                    if (mDialogForAttendingHandler != null)
                        mDialogForAttendingHandler.onDone(0);
                    ViewHelper.setVisible(mDialogForAttending, false);
                    mDialogForAttendingHandler = null;
                    setStatusBarEvent();
                    break;

                case R.id.for_attending_button_attending:
                    if (mDialogForAttendingHandler != null)
                        mDialogForAttendingHandler.onDone(1);
                    ViewHelper.setVisible(mDialogForAttending, false);
                    mDialogForAttendingHandler = null;
                    setStatusBarEvent();
                    break;

                case R.id.for_attending_button_interested:
                    if (mDialogForAttendingHandler != null)
                        mDialogForAttendingHandler.onDone(2);
                    ViewHelper.setVisible(mDialogForAttending, false);
                    mDialogForAttendingHandler = null;
                    setStatusBarEvent();
                    break;

                case R.id.dialog_meetup_match_cancel_button:
                    if (mDialogMeetUpMatchHandler != null)
                        mDialogMeetUpMatchHandler.onDone(Boolean.FALSE);

                    ViewHelper.setVisible(mDialogMeetUpMatch, false);
                    mDialogMeetUpMatchHandler = null;
                    setStatusBarEvent();
                    break;

                case R.id.dialog_meetup_match_chat:
                    if (mDialogMeetUpMatchHandler != null)
                        mDialogMeetUpMatchHandler.onDone(Boolean.TRUE);

                    ViewHelper.setVisible(mDialogMeetUpMatch, false);
                    mDialogMeetUpMatchHandler = null;
                    setStatusBarEvent();
                    break;
            }
        }
    }

    //endregion

    //region Meetup

    public interface ConfirmHandler<T> {
        /**
         * The implementation must call handler.onDone to go ahead; the string it passes becomes
         * the removal reason. attemptMeetUp's own onFailure is empty, so a confirmation that fails
         * drops the action without any request.
         */
        void onConfirm(Activity activity, final T model, final DoneHandler<String> handler);
    }

    /**
     * Toggles a meet-up with a profile. A matched or waiting profile gets a removal request; any
     * other profile gets a new request for eventId. Only matched profiles go through confirm: a
     * waiting profile, for example, is removed at once with a null reason. A new request needs
     * eventId of at least 1, while a removal ignores eventId. The method returns silently for a
     * null profile or a missing activity.
     */
    public static void attemptMeetUp(final APIActivity activity, final String token, final Profile profile, final int eventId, final ConfirmHandler<Profile> confirm, final DoneHandler<Profile> handler) {
        if (profile == null)
            return;

        // The action is decided once and captured by the callbacks. The toast and the fallback
        // status therefore follow the request actually sent, even though profile.match_status is
        // overwritten later.
        final boolean delete = profile.isMatchStatusMatched() || profile.isMatchStatusWaiting();
        if (!delete && eventId < 1)
            return;

        Activity self = activity.getActivity();
        if (self == null)
            return;

        DoneHandler<String> done = new DoneHandler<String>() {
            @Override
            public void onDone(String reason) {
                // The activity may be gone by the time confirmation or the network reply arrives.
                // Each callback rechecks it and returns early without touching the progress view
                // or the handler.
                Activity self = activity.getActivity();
                if (self == null)
                    return;

                activity.setProgressText(R.string.preference_progress_saving);
                activity.showProgress(true);

                APIClientResponseHandler doneHandler = new APIClientResponseHandler(new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int status, Header[] headers, String error, Throwable extra) {
                        Activity self = activity.getActivity();
                        if (self == null)
                            return;

                        activity.showProgress(false);

                        // LoginActivity handles known API error statuses; anything else shows a
                        // generic error. The caller's handler is told of the failure in both
                        // cases.
                        if (!LoginActivity.handleAPIErrors(self, status, false))
                            activity.showUnknownAPIError();

                        if (handler != null)
                            handler.onFailure(extra);
                    }

                    @Override
                    public void onSuccess(int status, Header[] headers, String responseString) {
                        Activity self = activity.getActivity();
                        if (self == null)
                            return;

                        MeetupResponse response;

                        // An unparsable body is treated like a failed call: progress is hidden, a
                        // generic error is shown, and handler.onFailure receives the parse
                        // exception.
                        try {
                            response = MeetupResponse.fromJson(responseString, MeetupResponse.class);
                        } catch (JsonSyntaxException jsonSyntaxException) {
                            activity.showProgress(false);
                            activity.showUnknownAPIError();
                            if (handler != null)
                                handler.onFailure(jsonSyntaxException);
                            return;
                        }

                        activity.showProgress(false);

                        // When the server sends no status, a local one is assumed. A removal
                        // becomes "not_matched" and a request becomes "waiting"; for example, a
                        // request answered with an empty match_status leaves the profile
                        // "waiting".
                        if (TextUtils.isEmpty(response.match_status)) {
                            profile.match_status = delete ? "not_matched" : "waiting";
                        } else {
                            profile.match_status = response.match_status;
                        }

                        // The profile passed in is updated in place before the handler receives
                        // it. chat_uuid is overwritten even when the response carries none.
                        profile.chat_uuid = response.chat_uuid;

                        if (handler != null)
                            handler.onDone(profile);

                        Toast.makeText(self, delete? R.string.meetup_deleted : R.string.meetup_saved, Toast.LENGTH_SHORT).show();
                    }
                });

                // A removal sends the profile id and reason, and a request sends the event id and
                // profile id. Both use the same response handler.
                if (delete) {
                    MeetupRemoveContract contract = new MeetupRemoveContract();

                    contract.id = profile.id;
                    contract.reason = reason;

                    APIClient.meetupRemove(self, token, contract, doneHandler);

                } else {
                    MeetupContract contract = new MeetupContract();

                    contract.event = eventId;
                    contract.id = profile.id;

                    APIClient.meetupRequest(self, token, contract, doneHandler);
                }

            }

            @Override
            public void onFailure(Throwable error) {
            }
        };

        // Only a matched profile with a confirm step is prompted. Waiting profiles and new
        // requests go straight to done with a null reason.
        if (confirm != null && profile.isMatchStatusMatched())
            confirm.onConfirm(self, profile, done);
        else
            done.onDone(null);
    }

    //endregion

    //region Dialogs

    private DoneHandler<Boolean> mDialogForHiddenHandler;
    /**
     * Pending callbacks for the hidden and attending dialogs and the meet-up question dialog. Each
     * is set by its show method and cleared right after firing. The attending callback receives 0,
     * 1 or 2.
     */
    private DoneHandler<Integer> mDialogForAttendingHandler;
    private DoneHandler<Boolean> mDialogMeetUpQuestionHandler;

    /**
     * Checks only the question, adults, attending and hidden dialogs; the match dialog is not
     * counted.
     */
    public boolean anyDialogVisible() {
        return ViewHelper.anyVisible(mDialogMeetUpQuestion, mDialogForAdults, mDialogForAttending, mDialogForHidden);
    }

    /**
     * Visibility is captured before hiding, so the return value says whether something was
     * dismissed; onBackPressed uses it to consume the back press. Every pending handler, including
     * the match one, receives a negative answer (FALSE or 0) and is then cleared.
     */
    public boolean hideAllDialogs() {
        boolean result = anyDialogVisible();

        ViewHelper.setVisible(mDialogMeetUpQuestion, false);
        ViewHelper.setVisible(mDialogForAdults, false);
        ViewHelper.setVisible(mDialogForAttending, false);
        ViewHelper.setVisible(mDialogForHidden, false);

        if (mDialogMeetUpQuestionHandler != null) {
            mDialogMeetUpQuestionHandler.onDone(Boolean.FALSE);
            mDialogMeetUpQuestionHandler = null;
        }

        if (mDialogForAttendingHandler != null) {
            mDialogForAttendingHandler.onDone(0);
            mDialogForAttendingHandler = null;
        }

        if (mDialogForHiddenHandler != null) {
            mDialogForHiddenHandler.onDone(Boolean.FALSE);
            mDialogForHiddenHandler = null;
        }

        if (mDialogMeetUpMatchHandler != null) {
            mDialogMeetUpMatchHandler.onDone(Boolean.FALSE);
            mDialogMeetUpMatchHandler = null;
        }

        setStatusBarEvent();

        return result;
    }

    /**
     * Starts by dismissing all dialogs, which fires pending handlers negatively. It then checks
     * gates in a fixed order and shows at most one dialog: a non-adult session gets the adults
     * dialog; a loaded event the user is neither attending nor interested in gets the attending
     * prompt; a profile not visible in visitors, or hidden, gets the privacy prompt. Returns true
     * when a dialog was shown. The handler is used only on the attending path.
     */
    public boolean refreshDialogVisibilities(final DoneHandler<Void> handler) {
        hideAllDialogs();

        if (!Session.instance().isAdult()) {
            showDialogForAdults();
            return true;
        }

        if (mEvent != null && !StatusManager.isEventAttending(mEvent.getId()) && !StatusManager.isEventInterested(mEvent.getId())) {
            showDialogForAttending(new DoneHandler<Integer>() {
                @Override
                public void onDone(Integer result) {
                    // A cancel (0) reports failure with a null error.
                    if (result.intValue() < 1) {
                        if (handler != null)
                            handler.onFailure(null);
                        return;
                    }

                    // Attending path: after login authorization, checks the user in. Then it sets
                    // the local check-in flag and marks the event attending in StatusManager.
                    // handler.onDone runs only if mEvent is still set.
                    if (result.intValue() == 1) {
                        LoginActivity.authorize(getActivity(), new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                attemptCheckIn(EventVisitorsActivity.this, mEvent.id, null, null, new SuccessHandler() {
                                    @Override
                                    public void onSuccess() {
                                        if (mEvent != null) {
                                            mEvent.is_user_checked_in = true;
                                            StatusManager.getInstance().toggleEventAttending(getActivity(), mEvent.getId(), Session.instance().getId(), true, false);
                                            if (handler != null)
                                                handler.onDone(null);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure() {
                                if (handler != null)
                                    handler.onFailure(null);
                            }
                        });
                    } else if (result.intValue() == 2) {
                        LoginActivity.authorize(getActivity(), new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                new EventMainActivity.Helper<Event>().attemptToggleFollow(EventVisitorsActivity.this, mEvent, false, new DoneHandler<Event>() {
                                    @Override
                                    public void onDone(Event result) {
                                        mEvent = result;
                                        if (handler != null)
                                            handler.onDone(null);
                                    }

                                    @Override
                                    public void onFailure(Throwable error) {
                                        if (handler != null)
                                            handler.onFailure(error);
                                    }
                                });
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    if (handler != null)
                        handler.onFailure(error);
                }
            });

            return true;
        }

        if (!Session.instance().isVisibleInVisitors() || Session.instance().isHidden()) {
            showDialogForHidden(new DoneHandler<Boolean>() {
                @Override
                public void onDone(Boolean result) {
                    // Only the privacy button (TRUE) opens privacy settings; cancel ends here.
                    if (!result)
                        return;

                    PrivacyActivity.startActivity(getActivity());
                }

                @Override
                public void onFailure(Throwable error) {
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Wraps a ConfirmDeleteDialog. Confirming calls handler.onDone with a null reason, and the
     * dialog's failure callback becomes handler.onFailure(null). No reason text is collected.
     */
    public static void showConfirmDeleteMatch(Activity activity, final DoneHandler<String> handler) {
        ConfirmDeleteDialog dialog = new ConfirmDeleteDialog(activity, R.string.delete_match_dialog_title);

        dialog.setListener(new SuccessHandler() {
            @Override
            public void onSuccess() {
                if (handler != null)
                    handler.onDone(null);
            }

            @Override
            public void onFailure() {
                if (handler != null)
                    handler.onFailure(null);
            }
        });

        dialog.show();
    }

    //endregion

    private void setUI(Event event) {
        Activity activity = getActivity();
        if (activity == null)
            return;

        // The event's own theme wins when present; otherwise a default built from the current
        // dark-mode setting is used.
        mUI = event != null && event.ui != null ? event.ui : UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));

        // The status bar takes the theme background, and the flag passed is the inverse of isDark.
        // The drawer background, title colour and filter icon tint follow the same theme.
        BaseActivity.setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());
        mUI.setBackground(mDrawers);
        ViewHelper.setTextColorInt(getTitleView(), mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mFilterButton, mUI.getBackgroundTextColor());
    }

    /**
     * Dialogs use the app's default colours rather than the event's. Each show method switches the
     * status bar to the default, and each close restores it through setStatusBarEvent.
     */
    private void setStatusBarDefault() {
        Activity activity = getActivity();
        if (activity == null)
            return;

        UITheme ui = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));

        BaseActivity.setStatusBarColor(ui.getBackgroundColor(), !ui.isDark(), getWindow());
    }

    private void setStatusBarEvent() {
        // Does nothing until a theme has been set.
        if (getActivity() == null || mUI == null)
            return;

        BaseActivity.setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());
    }

    /**
     * Looks up every dialog view, fills the attending dialog with the event's photo and name, and
     * routes all dialog buttons to onClick. Requires mEvent to be non-null, which setEventData
     * guarantees.
     */
    private void setupDialogs() {
        mDialogMeetUpMatch = findViewById(R.id.dialog_meetup_match);
        mDialogMeetUpMatchBackground = findViewById(R.id.meetuup_match_background);
        mDialogMeetUpMatchPhotoMatch = findViewById(R.id.photo_match);
        mDialogMeetupMatchPhotoYou = findViewById(R.id.photo_you);
        mDialogMeetUpMatchProfileView = findViewById(R.id.meetup_match_profile);
        mDialogMeetupMatchLaterButton = findViewById(R.id.dialog_meetup_match_cancel_button);
        mDialogMeetupMatchChatButton = findViewById(R.id.dialog_meetup_match_chat);

        mDialogMeetUpQuestion = findViewById(R.id.dialog_meetup_question);
        mDialogMeetUpQuestionDescription = findViewById(R.id.meet_up_question_description);
        mDialogMeetUpQuestionPhoto = findViewById(R.id.meet_up_question_profile_photo);
        mDialogMeetUpQuestionName = findViewById(R.id.meet_up_question_profile_name);
        mDialogMeetUpQuestionCancelButton = findViewById(R.id.meet_up_question_button_cancel);
        mDialogMeetUpQuestionSendButton = findViewById(R.id.meet_up_question_button_send);

        mDialogForAdults = findViewById(R.id.dialog_for_adults);
        mDialogForAttending = findViewById(R.id.dialog_for_attending);
        // The photo is a square half the screen width with 24dp rounded corners; for example, a
        // 1080 px wide screen gives a 540 px square.
        int maxSide = (int) (Tools.getScreenWidthPx(this) * 0.5f);
        RequestCreator requestCreator = Picasso.get()
                .load(mEvent.photo)
                .noFade()
                .resize(maxSide, maxSide)
                .centerCrop()
                .transform(new SquareRoundedCornersTransformation(Tools.dpToPx(24), 0, maxSide, SquareRoundedCornersTransformation.CornerType.ALL));
        ViewHelper.setPicasso((ImageView) findViewById(R.id.for_attending_photo), requestCreator, false);
        ViewHelper.set((TextView) findViewById(R.id.for_attending_name), mEvent.name);
        mDialogMeetUpForAttendingAttendingButton = findViewById(R.id.for_attending_button_attending);
        mDialogMeetUpForAttendingInterestedButton = findViewById(R.id.for_attending_button_interested);
        mDialogMeetUpForAttendingInterestedButtonText = findViewById(R.id.for_attending_button_interested_text);

        mDialogForHidden = findViewById(R.id.dialog_for_hidden);
        mDialogMeetUpForHiddenIcon = findViewById(R.id.for_hidden_icon);
        mDialogMeetUpForHiddenPrivacyButton = findViewById(R.id.for_hidden_button_privacy);

        ViewHelper.setClickListener(
                this,
                mDialogMeetupMatchLaterButton,
                mDialogMeetupMatchChatButton,
                mDialogMeetUpQuestionCancelButton,
                mDialogMeetUpQuestionSendButton,
                findViewById(R.id.for_adult_button_cancel),
                findViewById(R.id.for_attending_button_cancel),
                findViewById(R.id.for_hidden_button_cancel),
                mDialogMeetUpForAttendingAttendingButton,
                mDialogMeetUpForAttendingInterestedButton,
                mDialogMeetUpForHiddenPrivacyButton
        );

        // Applies the app font across the content view, including the dialogs.
        FontHelper.setTypeface(mContent);
    }

    public void showDialogForHidden(DoneHandler<Boolean> handler) {
        // Any handler already pending is replaced without being called.
        mDialogForHiddenHandler = handler;
        ViewHelper.setVisible(mDialogForHidden, true);
        setStatusBarDefault();
    }

    public void showDialogForAttending(DoneHandler<Integer> handler) {
        mDialogForAttendingHandler = handler;
        ViewHelper.setVisible(mDialogForAttending, true);
        setStatusBarDefault();
    }

    public void showDialogForAdults() {
        ViewHelper.setVisible(mDialogForAdults, true);
        setStatusBarDefault();
    }

    /**
     * The meet-up explainer is shown only once per install, tracked by a preference flag. Every
     * later call skips the dialog and reports true (send) straight to the handler. With a null
     * profile nothing happens and the handler is never called.
     */
    public void showDialogMeetUpQuestion(Profile profile, DoneHandler<Boolean> handler) {
        if (profile != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (!preferences.getBoolean("preferences_meetup_dialog_displayed", false)) {
                // The flag is written synchronously with commit before the dialog shows, so an
                // immediate second call already sees it set.
                preferences.edit().putBoolean("preferences_meetup_dialog_displayed", true).commit();

                mDialogMeetUpQuestionHandler = handler;
                // The description is formatted with the profile's full name and the event name,
                // using "-" when the event is not loaded yet.
                ViewHelper.setOrHide(mDialogMeetUpQuestionDescription, R.string.meet_up_question_desc, profile.getFullName(), mEvent == null ? "-" : mEvent.name);

                int maxSide = (int) (Tools.getScreenWidthPx(this) * 0.5f);
                RequestCreator requestCreator = Picasso.get()
                        .load(profile.getFullPhoto())
                        .noFade()
                        .resize(maxSide, maxSide)
                        .centerCrop()
                        .transform(new SquareRoundedCornersTransformation(Tools.dpToPx(24), 0, maxSide, SquareRoundedCornersTransformation.CornerType.ALL));

                ViewHelper.setPicasso(mDialogMeetUpQuestionPhoto, requestCreator, false);
                ViewHelper.setOrHide(mDialogMeetUpQuestionName, profile.getFullName());
                ViewHelper.setVisible(mDialogMeetUpQuestion, true);
                setStatusBarDefault();
                return;
            }

            if (handler != null)
                handler.onDone(true);
        }
    }

    private DoneHandler<Boolean> mDialogMeetUpMatchHandler;

    /**
     * Shows the match celebration with the other profile's photo and the user's own photo, each a
     * 134dp square, plus an animated background. A null profile shows nothing and leaves any
     * earlier handler in place.
     */
    public void showDialogMeetUpMatch(Profile profile, DoneHandler<Boolean> handler) {
        if (profile == null)
            return;

        // This handler is fired by the later/chat buttons in onClick or by hideAllDialogs.
        mDialogMeetUpMatchHandler = handler;

        RequestCreator requestCreator = Picasso.get()
                .load(profile.getFullPhoto())
                .noFade()
                .placeholder(R.drawable.bg_placeholder_rounded_top_bottom_right)
                .resize(Tools.dpToPx(134), Tools.dpToPx(134))
                .centerCrop()
                .transform(new SquareRoundedCornersTransformation(Tools.dpToPx(30), 0, Tools.dpToPx(134), SquareRoundedCornersTransformation.CornerType.OTHER_BOTTOM_LEFT));

        ViewHelper.setPicasso(mDialogMeetUpMatchPhotoMatch, requestCreator, false);

        requestCreator = Picasso.get()
                .load(Session.instance().getProfilePhoto())
                .noFade()
                .placeholder(R.drawable.bg_placeholder_rounded_top_bottom_right)
                .resize(Tools.dpToPx(134), Tools.dpToPx(134))
                .centerCrop()
                .transform(new TopBottomLeftRoundedCornersTransformation(Tools.dpToPx(30), 0));

        ViewHelper.setPicasso(mDialogMeetupMatchPhotoYou, requestCreator, false);

        String text = getString(R.string.dialog_meet_up_match_desc_2_format, profile.getFullName());
        mDialogMeetUpMatchProfileView.setText(text);

        mDialogMeetUpMatch.setVisibility(View.VISIBLE);

        // Both branches share this runnable, so the animation starts only once frames are
        // available.
        Runnable callback = () -> OptimizedAnimationDrawable.animateRawManually(
                mDialogMeetUpMatchFrames,
                mDialogMeetUpMatchBackground,
                null
        );

        // The first call loads the frames asynchronously and caches them in the field. Later calls
        // animate immediately.
        if (mDialogMeetUpMatchFrames == null) {
            OptimizedAnimationDrawable.loadRaw(R.drawable.match_frames, getActivity(), frames -> {
                mDialogMeetUpMatchFrames = frames;
                callback.run();
            });
        } else {
            callback.run();
        }

        setStatusBarDefault();
    }

    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the adapter together with the tab strip. This relies on mAdapter having
        // been created by setTabs during onCreate.
        mAdapter.onActivityResult(requestCode, resultCode, data, mTabs);
    }

    @Override
    public void onBackPressed() {
        // Back first closes any open dialog. Only when none was visible does the screen close,
        // with no transition animation.
        if (hideAllDialogs())
            return;
        super.onBackPressed();
        TransitionsHelper.setNone(this);
    }

    //region Page Change Listener

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Switching pages swaps the menu between the meet-up and visitors entries.
        mMenuWidget.setMenu(getEventMenuIdBasedOnCurrentVisitorsTab());
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    //endregion

    //region Bus

    public static class MatchStatusChangedEvent {
        /**
         * Payload announcing that a profile's match status changed; it carries the profile id and
         * the new status string.
         */
        public final int profileId;
        public final String matchStatus;

        public MatchStatusChangedEvent(int profileId, String status) {
            this.profileId = profileId;
            this.matchStatus = status;
        }
    }

    /**
     * Posts on the BusProvider bus, not on the EventsRepository bus that this activity's onData
     * methods listen to.
     */
    public static void postMatchStatusChanged(int profileId, String status) {
        BusProvider.instance().post(new MatchStatusChangedEvent(profileId, status));
    }

    //endregion
}
