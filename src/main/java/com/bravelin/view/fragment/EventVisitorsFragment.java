/*
 * Shows a paged list of the visitors of one event, either every visitor (mode "all") or only those
 * open to meeting up (any other mode). The EndlessRecyclerOnScrollListener calls onLoadMore to
 * request a page. API_LOAD_MORE_VISITORS parses the reply into mLoadingToAddList, and the
 * returnRes runnable appends that list to the adapter on the UI thread. The event itself arrives
 * on the bus: onResume registers and requests it, onData stores it and applies its theme, and
 * onPause unregisters. The filter comes from saved state, then from the arguments, then from the
 * mode's default, and is written back in onSaveInstanceState.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.EventVisitorsWithHeaderRecyclerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.DiscoverActivityRepository;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.EventVisitorsContract;
import com.bravelin.api.contracts.EventVisitorsResponse;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.Profile;
import com.bravelin.api.data.UITheme;
import com.bravelin.notification.NotificationsPermissionManager;
import com.bravelin.session.Session;
import com.bravelin.status.StatusManager;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.EventVisitorsActivity;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.PhotoFullActivity;
import com.bravelin.view.activity.PreferencesMeetUpActivity;
import com.bravelin.view.activity.chat.ChatActivity;
import com.bravelin.view.activity.chat.ChatsActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.InviteDialog;
import com.bravelin.view.dialog.VisitorsFilterDialog;
import com.bravelin.view.widget.recyclerview.RecyclerViewWithEmpty;
import com.bravelin.view.widget.recyclerview.stickyheaders.StickyRecyclerHeadersDecoration;
import com.bravelin.view.widget.recyclerview.stickyheaders.StickyRecyclerHeadersTouchListener;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

/**
 * Serves as the API callback target, the click listener for rows and buttons, the paging and
 * pull-to-refresh listener and the sticky-header click listener, so one instance receives all user
 * and network events of the list.
 */
public class EventVisitorsFragment extends BaseFragment implements APIActivity, View.OnClickListener,
        EndlessRecyclerOnScrollListener.OnLoadMoreListener, DoneHandler<EventVisitorsContract>,
        SwipeRefreshLayout.OnRefreshListener, StickyRecyclerHeadersTouchListener.OnHeaderClickListener {
    /**
     * Wraps the view shown when the list is empty. Its icon, texts and buttons depend on the mode
     * and on whether a non-default filter is active.
     */
    private static class EmptyWidget {
        private final View root;
        private final boolean modeIsAll;

        private final ImageView icon;
        private final TextView title;
        private final TextView subtitle;
        private final View inviteButtonContainer;
        private final TextView inviteButton;
        private final View filterButtonContainer;
        private final TextView filterButton;

        /**
         * Stays false until setFilter is called, so the first setData call always shows the
         * unfiltered texts.
         */
        private boolean hasFilter;
        private UITheme ui;

        /**
         * Wires both buttons to the fragment's listener, stores a default theme and fills the
         * texts. setFilter must be called later to reflect an active filter.
         */
        public EmptyWidget(View root, View.OnClickListener listener, boolean modeIsAll) {
            this.root = root;
            this.modeIsAll = modeIsAll;

            icon = root.findViewById(R.id.visitors_empty_icon);
            title = root.findViewById(R.id.visitors_empty_title);
            subtitle = root.findViewById(R.id.visitors_empty_subtitle);
            inviteButtonContainer = root.findViewById(R.id.invite_button_container);
            inviteButton = root.findViewById(R.id.invite_button);
            filterButtonContainer = root.findViewById(R.id.filter_empty_button_container);
            filterButton = root.findViewById(R.id.filter_empty_button);

            ViewHelper.setClickListener(listener, inviteButton, filterButton);

            setUI(null);
            setData();
        }

        /**
         * Picks every resource from the two flags. For example, modeIsAll true and hasFilter false
         * gives the "all" title, shows the invite button and hides the filter button. Meetup mode
         * with a filter gives the meetup filter title, hides invite and shows filter.
         */
        private void setData() {
            ViewHelper.setOrHide(icon, modeIsAll ? R.drawable.ic_empty_visitors : R.drawable.ic_empty_meetup);
            ViewHelper.setOrHide(title, (modeIsAll
                ? (hasFilter ? R.string.empty_event_visitors_all_filter_title : R.string.empty_event_visitors_all_title)
                : (hasFilter ? R.string.empty_event_visitors_meet_up_enabled_filter_title : R.string.empty_event_visitors_meet_up_enabled_title)));
            ViewHelper.setOrHide(subtitle, (modeIsAll ? R.string.empty_event_visitors_all_subtitle : R.string.empty_event_visitors_meet_up_enabled_subtitle));
            // The invite button appears only in "all" mode with no filter. A filtered empty list
            // offers the filter button instead.
            ViewHelper.setVisible(inviteButtonContainer, modeIsAll & !hasFilter);
            ViewHelper.setVisible(filterButtonContainer, hasFilter);
        }

        /**
         * Hands the root to the recycler as its empty view, so the recycler decides when the
         * widget is visible.
         */
        public void setupRecycler(RecyclerViewWithEmpty recycler) {
            recycler.setEmptyView(root);
        }

        /**
         * The stored field falls back to a default theme built from the current dark-mode setting.
         */
        public void setUI(UITheme ui) {
            this.ui = (ui == null ? UITheme.buildDefault(root.getContext(), ViewHelper.isDarkMode(root.getContext(), false)) : ui);
            // Tests the argument rather than the field: a null call keeps the default theme in the
            // field but leaves the view colours as they were.
            if (ui == null) return;

            ViewHelper.setTintInt(icon, ui.getBackgroundTextColor());
            ViewHelper.setTextColorInt(title, ui.getBackgroundTextColor());
            ViewHelper.setTextColorInt(subtitle, ui.getBackgroundTextColor());
            ViewHelper.setTextColorInt(inviteButton, ui.getPrimaryTextColor());
            ViewHelper.setBackgroundTintInt(inviteButton, ui.getPrimaryColor());
            ViewHelper.setTextColorInt(filterButton, ui.getPrimaryTextColor());
            ViewHelper.setBackgroundTintInt(filterButton, ui.getPrimaryColor());
        }

        public void setFilter(EventVisitorsContract filter) {
            // A null filter and a filter equal to the default both count as no filter.
            this.hasFilter = (filter != null && !filter.isDefault());
            setData();
        }
    }

    /**
     * Event id read from the arguments, -1 when absent. Any value of zero or below stops setup in
     * onCreateView.
     */
    private int mId;
    private String mMode;
    /**
     * Cached result of comparing mMode with "all", which every mode branch reads.
     */
    private boolean mModeIsAll;

    private LinearLayoutManager mLayoutManager;
    private EndlessRecyclerOnScrollListener mScrollListener;
    /**
     * Session token captured each time paging is reset, so a refresh after a login uses the new
     * token.
     */
    private String mToken;
    /**
     * Tag sent with event requests. onData uses it to accept only replies to this fragment's own
     * requests.
     */
    private String mCaller;
    /**
     * URL of the next page. null means the next request is for the first page; an empty value from
     * the server ends paging.
     */
    private String mNextPageUrl;
    private RecyclerViewWithEmpty mRecycler;
    private SwipeRefreshLayout mPullRefreshView;
    private EmptyWidget mEmpty;
    private View mEmptySettings;
    private TextView mEmptyMeetupPreferencesText;
    private ImageView mEmptyMeetupPreferencesOverlay;
    private ImageView mEmptyMeetupPreferencesBackground;
    private TextView mEmptyMeetupPreferencesButton;
    private EventVisitorsWithHeaderRecyclerAdapter mAdapter;
    private StickyRecyclerHeadersDecoration mRecyclerDecoration;

    /**
     * Current visitor filter. It is shared with the filter dialog and the host activity, and
     * onLoadMore writes its meetups_only flag before every request.
     */
    private EventVisitorsContract mFilter;
    /**
     * Theme applied to the list, the empty views and the filter dialog. It stays the default until
     * the event's own theme arrives.
     */
    private UITheme mUI;

    /**
     * Id of the signed-in user, refreshed in onResume. Profiles with this id are left out of the
     * list.
     */
    private int mUserId;

    /**
     * Builds the fragment with the event id and mode only. The filter key it reads later has to be
     * added to the arguments elsewhere or come from saved state.
     */
    public static EventVisitorsFragment instance(int id, String mode) {
        EventVisitorsFragment fragment = new EventVisitorsFragment();

        final Bundle args = new Bundle();
        // Stored as a serializable Integer. Bundle.getInt still returns it because the stored
        // value is an Integer.
        args.putSerializable("com.bravelin.extra.EVENTID", id);
        args.putString("com.bravelin.extra.MODE", mode);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        mId = (args != null ? args.getInt("com.bravelin.extra.EVENTID", -1) : -1);
        mCaller = EventVisitorsFragment.class.getName();

        mMode = args.getString("com.bravelin.extra.MODE", "all");
        mModeIsAll = TextUtils.equals(mMode, "all");
        // Precedence is saved state first, then the arguments, then the mode's default filter. A
        // restored filter therefore survives rotation even if the arguments carry a different one.
        mFilter = (args.containsKey("com.bravelin.extra.FILTER") ? (EventVisitorsContract) args.getSerializable("com.bravelin.extra.FILTER") : null);
        if (savedInstanceState != null && savedInstanceState.containsKey("com.bravelin.extra.FILTER"))
            mFilter = (EventVisitorsContract) savedInstanceState.getSerializable("com.bravelin.extra.FILTER");
        if (mFilter == null) mFilter = EventVisitorsContract.getDefault(mModeIsAll);
        // Default theme until onData delivers the event's theme.
        mUI = UITheme.buildDefault(getContext(), ViewHelper.isDarkMode(getContext(), false));

        // Token and page URL must be set before the first load in onViewCreated.
        initPaging();

		/*
		 * Inflate the layout.
		 */
        final View rootView = inflater.inflate(R.layout.fragment_event_visitor_list, container, false);

        // With no valid event the host activity is closed and the bare layout returned. The
        // adapter, recycler and scroll listener stay null, which the null checks in onViewCreated
        // and the bus subscribers rely on.
        if (mId <= 0) {
            getActivity().finish();
            return rootView;
        }

		/*
		 * Initialize recycler view with adapter.
		 */
        mAdapter = new EventVisitorsWithHeaderRecyclerAdapter(getContext(), this);
        // Sticky header decoration is built in every mode but attached to the recycler only in
        // "all" mode. Only "all" mode groups visitors into friend and non-friend sections.
        mRecyclerDecoration = new StickyRecyclerHeadersDecoration(mAdapter);
        mLayoutManager = new LinearLayoutManager(getContext());
        // Calls onLoadMore when the list nears its end, and is also used to start, pause and
        // resume paging.
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this);

        mRecycler = rootView.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(true);

        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        if (mModeIsAll) mRecycler.addItemDecoration(mRecyclerDecoration);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);

        // Links the recycler's empty state to the meetup settings panel so the two are never shown
        // together.
        mRecycler.addOnEmptyStateChangedListener(new RecyclerViewWithEmpty.EmptyStateChangedListener() {

            @Override
            public boolean shouldShow() {
                // The regular empty widget is suppressed whenever the meetup settings panel is
                // visible, and otherwise follows the default rule.
                return (!ViewHelper.anyVisible(mEmptySettings) && super.shouldShow());
            }

            @Override
            public void onVisibilityChanged(View root, boolean visible) {
                // Re-evaluates the meetup panel each time the empty view toggles, which also hides
                // the empty widget if both would show.
                setMeetupSettings();
            }

        });

        // Header taps reach onHeaderClick, where a section is collapsed or expanded.
        final StickyRecyclerHeadersTouchListener headersTouchListener = new StickyRecyclerHeadersTouchListener(mRecycler, mRecyclerDecoration);
        headersTouchListener.setOnHeaderClickListener(this);
        mRecycler.addOnItemTouchListener(headersTouchListener);

        mEmpty = new EmptyWidget(rootView.findViewById(R.id.empty), this, mModeIsAll);
        mEmpty.setupRecycler(mRecycler);
        // Applies the starting filter so the empty texts match it from the first frame.
        mEmpty.setFilter(mFilter);

        // Panel shown in meetup mode when the user has meetups turned off. Its button opens the
        // meetup preferences.
        mEmptySettings = rootView.findViewById(R.id.empty_meetup_settings);
        mEmptyMeetupPreferencesText = rootView.findViewById(R.id.empty_meetup_settings_text);
        mEmptyMeetupPreferencesOverlay = rootView.findViewById(R.id.empty_meetup_settings_overlay);
        mEmptyMeetupPreferencesBackground = rootView.findViewById(R.id.empty_meetup_settings_background);
        mEmptyMeetupPreferencesButton = rootView.findViewById(R.id.meet_up_preferences_button);
        ViewHelper.setClickListener(mEmptyMeetupPreferencesButton, this);

        // Sets the panel's first visibility before any data loads.
        setMeetupSettings();

		/*
		 * Invalidate the sticky headers whenever the adapter data changes.
		 */
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                mRecyclerDecoration.invalidateHeaders();
            }

        });

		/*
		 * Handle loading.
		 */
        mPullRefreshView = rootView.findViewById(R.id.pull);
        mPullRefreshView.setOnRefreshListener(this);

        // App colours are placeholders until setUI(Event) recolours the spinner with the event's
        // primary colour.
        mPullRefreshView.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.appic), Color.BLACK);
        mPullRefreshView.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(getContext(), R.color.appic_toolbar_bg));

        return rootView;
    }

    /**
     * The panel shows only when the mode is not "all" and the session has meetups disabled. For
     * example, meetup mode with meetups off shows the panel and, if the empty widget was visible
     * too, hides that widget.
     */
    private void setMeetupSettings() {
        ViewHelper.setVisible(mEmptySettings, !mModeIsAll && !Session.instance().isMeetupEnabled());
        if (mEmpty != null && ViewHelper.allVisible(mEmpty.root, mEmptySettings)) {
            ViewHelper.setVisible(mEmpty.root, false);
        }
    }

    /**
     * Resets paging state. It does not touch the adapter, so callers clear it themselves as
     * onRefresh does.
     */
    private void initPaging() {
        mToken = Session.instance().getToken();
        mNextPageUrl = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loads the first page.
        if (mScrollListener != null) mScrollListener.load(mRecycler);
    }

    /**
     * Hand-off buffer between the network callback and returnRes. It is replaced by a new list on
     * each success rather than cleared, so a pending runnable never sees a list being rebuilt.
     */
    private ArrayList<Object> mLoadingToAddList = new ArrayList<Object>();

    /**
     * API handler instance variable for load more items request.
     */
    protected APIClientResponseHandler API_LOAD_MORE_VISITORS = new APIClientResponseHandler(
            new TextCachedHttpResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
                    showProgress(false);
                    // LoginActivity gets the first chance to handle the status code. Handled codes
                    // and 404 end quietly; any other failure shows the generic error toast.
                    if (LoginActivity.handleAPIErrors(getActivity(), statusCode, false) || statusCode == 404)
                        return;
                    showUnknownAPIError();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String content) {
                    EventVisitorsResponse response;

                    // A null context means the fragment is detached, so the reply is dropped
                    // before any view or resource is used.
                    if (getContext() == null) return;

                    showProgress(false);

                    try {
                        // A reply that is not valid JSON is recorded with setThrowable and
                        // reported as an unknown error. Paging is not marked loaded in that case.
                        response = EventVisitorsResponse.fromJson(content, EventVisitorsResponse.class);
                    } catch (JsonSyntaxException e) {
                        setThrowable(e);
                        showUnknownAPIError();
                        return;
                    }

                    if (response.hasErrors()) {
                        // Server-side errors are appended to the generic message in one toast.
                        showAPIError(getString(R.string.error_api_unknown) + " (" + response.getErrors() + ")");
                        return;
                    }

                    mNextPageUrl = response.next;

                    // An empty or missing next URL ends paging. The argument tells the listener
                    // whether this last page still had results.
                    if (TextUtils.isEmpty(mNextPageUrl)) {
                        mScrollListener.stopLoading(!response.isEmpty());
                    }

                    mLoadingToAddList = new ArrayList<Object>();
                    for (Profile result : response.results) {
                        // Null entries and the signed-in user are skipped. Each profile's hidden
                        // flag copies the collapse state of its section, 1 for friends and 0 for
                        // others, so rows added to a collapsed section stay hidden.
                        if (result == null || result.getId() == mUserId) continue;
                        result.hidden = mAdapter.isCollapsed(result.isFriend() ? 1 : 0);
                        mLoadingToAddList.add(result);
                    }

                    final Activity activity = getActivity();
                    // Views are touched only on the UI thread, and only while an activity is
                    // attached.
                    if (activity != null) activity.runOnUiThread(returnRes);
                }

            });

    /**
     * Appends the buffered page and tells the scroll listener the load is done, so the next page
     * can be requested.
     */
    private Runnable returnRes = new Runnable() {

        @Override
        public void run() {
            final int startPosition = mAdapter.getItemCount();
            // Skips the insert only when the list is empty and the page brought nothing. For
            // example, 20 rows plus 10 new ones notifies an insert of 10 items starting at
            // position 20.
            if (startPosition != 0 || mLoadingToAddList.size() != 0) {
                mAdapter.addAll(mLoadingToAddList);
                mAdapter.notifyItemRangeInserted(startPosition, mLoadingToAddList.size());
            }
            mScrollListener.setLoaded(mRecycler);
        }

    };

    /**
     * Only hiding is handled: the spinner appears from the user's pull gesture, and a show request
     * is ignored.
     */
    @Override
    public void showProgress(boolean show) {
        if (!show && mPullRefreshView != null) {
            mPullRefreshView.setRefreshing(show);
        }
    }

    @Override
    public void setProgressText(int resId) {
        //do nothing
    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void showAPIError(String message) {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int resId) {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Resolves both strings and joins them with a single space into one toast.
     */
    @Override
    public void showAPIError(int resId, int invalidResId) {
        showAPIError(getString(resId), getString(invalidResId));
    }

    @Override
    public void showAPIError(String resId, String invalidResId) {
        showAPIError(Tools.join(" ", new String[]{resId, invalidResId}));
    }

    @Override
    public void onFailure(Throwable caught) {
        // do nothing
    }

    @Override
    public void onFinishLoading(boolean hasData) {
        // do nothing
    }

    /**
     * Dispatches on the clicked view's id. Nothing runs once the fragment has lost its activity.
     */
    @Override
    public void onClick(View view) {
        final Activity activity = getActivity();
        if (activity == null) return;

        switch (view.getId()) {
            case R.id.photo:
                // The adapter resolves the row behind the tapped view. Anything that is not a
                // Profile, such as a header, is ignored.
                final Object photoProfile = mAdapter.getItem(view);
                if (photoProfile == null || !(photoProfile instanceof Profile)) break;
                PhotoFullActivity.startActivity(activity, "profile", ((Profile) photoProfile).getId());
                break;
            case R.id.item:
                final Object profile = mAdapter.getItem(view);
                if (profile == null || !(profile instanceof Profile)) break;
                PageActivity.startActivity(activity, ((Profile) profile).getId(), "profile");
                break;
            case R.id.invite_button:
                // The invite button is ignored until onData has delivered the event.
                if (mEvent == null) break;
                InviteDialog dialog2 = new InviteDialog(activity);
                dialog2.setObjectId(mEvent.getId());
                dialog2.setSharingContext("event");
                dialog2.show();
                break;
            case R.id.meet_up_preferences_button:
                PreferencesMeetUpActivity.startActivity(activity);
                break;
            // After login, checks the user in to this event, marks them as attending, reopens the
            // visitors screen without a transition and closes the current one.
            case R.id.going_button:
                LoginActivity.authorize(getActivity(), new SuccessHandler() {

                    @Override
                    public void onSuccess() {
                        BaseActivity.attemptCheckIn(EventVisitorsFragment.this, mId, null, null, new SuccessHandler() {

                            @Override
                            public void onSuccess() {
                                final Activity activity = getActivity();
                                if (activity == null) return;
                                StatusManager.getInstance().toggleEventAttending(getActivity(), mId, Session.instance().getId(), true, false);
                                TransitionsHelper.setNone(activity);
                                EventVisitorsActivity.startActivity(activity, mId, null, mEvent, 0);
                                activity.finish();
                            }

                        });
                    }

                });
                break;
            // Meetup button on a visitor row. It requires login and an EventVisitorsActivity host,
            // because the dialogs it opens belong to that activity.
            case R.id.checkin_button:
                final Object obj = mAdapter.getItem(view);
                if (obj == null || !(obj instanceof Profile)) break;

                final Profile visitor = (Profile) obj;

                LoginActivity.authorize(activity, new SuccessHandler() {

                    @Override
                    public void onSuccess() {
                        final Activity currentActivity = getActivity();
                        if (currentActivity == null || !(currentActivity instanceof EventVisitorsActivity)) return;

                        final DoneHandler<Void> handler = new DoneHandler<Void>() {

                            @Override
                            public void onDone(Void ignored) {
                                // Visitors who are not adults get the adult dialog and go no
                                // further.
                                if (!visitor.isAdult()) {
                                    ((EventVisitorsActivity) currentActivity).showDialogForAdults();
                                    return;
                                }
                                ((EventVisitorsActivity) currentActivity).hideAllDialogs();

                                // Match state is read once here, before any dialog or request can
                                // change the visitor.
                                final boolean notMatched = visitor.isMatchStatusNotMatched();
                                final boolean matched = visitor.isMatchStatusMatched();

                                // Runs the meetup request once the user confirms. A false answer
                                // ends the flow.
                                final DoneHandler<Boolean> meetUpHandler = new DoneHandler<Boolean>() {

                                    @Override
                                    public void onDone(Boolean confirmed) {
                                        if (!confirmed) return;

                                        // The confirm callback lets the request ask the user
                                        // before deleting a match; its answer is passed on through
                                        // continuation.
                                        EventVisitorsActivity.attemptMeetUp(EventVisitorsFragment.this, mToken, visitor, mId, new EventVisitorsActivity.ConfirmHandler<Profile>() {

                                            @Override
                                            public void onConfirm(Activity activity, Profile user, DoneHandler<String> continuation) {
                                                EventVisitorsActivity.showConfirmDeleteMatch(activity, continuation);
                                            }

                                        }, new DoneHandler<Profile>() {

                                            @Override
                                            public void onDone(Profile result) {
                                                if (result != null) {
                                                    final FragmentActivity activity = getActivity();
                                                    // Copies the server's match status and chat id onto
                                                    // the visitor captured from the row, then publishes
                                                    // the change through EventVisitorsActivity.
                                                    visitor.match_status = result.match_status;
                                                    visitor.chat_uuid = result.chat_uuid;
                                                    EventVisitorsActivity.postMatchStatusChanged(visitor.getId(), result.match_status);

                                                    // A request that is not yet matched only prompts for
                                                    // chat notifications. A new match opens the match
                                                    // dialog, which can lead into the chat.
                                                    if (!visitor.isMatchStatusMatched()) {
                                                        NotificationsPermissionManager.showIfNeeded(activity, "chat_request");
                                                    } else if (activity instanceof EventVisitorsActivity) {
                                                        ((EventVisitorsActivity) activity).showDialogMeetUpMatch(visitor, new DoneHandler<Boolean>() {

                                                            @Override
                                                            public void onDone(Boolean result) {
                                                                if (!result) return;
                                                                // Without a chat id the chat list opens instead of
                                                                // one chat.
                                                                if (TextUtils.isEmpty(visitor.chat_uuid)) {
                                                                    ChatsActivity.startActivity(getActivity());
                                                                } else {
                                                                    ChatActivity.startActivity(getActivity(), visitor.chat_uuid, false, false, false, true);
                                                                }
                                                            }

                                                            @Override
                                                            public void onFailure(Throwable caught) {
                                                            }

                                                        });
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(Throwable caught) {
                                            }

                                        });
                                    }

                                    @Override
                                    public void onFailure(Throwable caught) {
                                    }

                                };

                                // Already matched opens the chat straight away. A "not matched"
                                // status asks the meetup question first. Any other status goes
                                // ahead as if the user had confirmed.
                                if (matched) {
                                    if (TextUtils.isEmpty(visitor.chat_uuid)) {
                                        ChatsActivity.startActivity(currentActivity);
                                    } else {
                                        ChatActivity.startActivity(currentActivity, visitor.chat_uuid);
                                    }
                                } else if (notMatched) {
                                    ((EventVisitorsActivity) currentActivity).showDialogMeetUpQuestion(visitor, meetUpHandler);
                                } else {
                                    meetUpHandler.onDone(true);
                                }
                            }

                            @Override
                            public void onFailure(Throwable caught) {
                            }

                        };

                        // Matched visitors, or a false return from refreshDialogVisibilities, run
                        // the handler at once. Otherwise it runs only if refreshDialogVisibilities
                        // calls it.
                        if (visitor.isMatchStatusMatched() || !((EventVisitorsActivity) currentActivity).refreshDialogVisibilities(handler)) {
                            handler.onDone(null);
                        }
                    }

                });
                break;
            case R.id.filter_button:
            case R.id.filter_empty_button:
                // Opens the filter dialog on the current filter with the current theme. On success
                // the selection becomes mFilter and is passed to the host's onFilter, a cast that
                // needs an EventVisitorsActivity host.
                final VisitorsFilterDialog dialog = new VisitorsFilterDialog(activity, mFilter);
                dialog.setUI(mUI);
                dialog.setListener(new SuccessHandler() {

                    @Override
                    public void onSuccess() {
                        mFilter = dialog.getSelection();
                        ((EventVisitorsActivity) activity).onFilter(mFilter);
                    }

                });
                dialog.show();
                break;
        }
    }

    /**
     * The page number is not used. Which page comes next is set by mNextPageUrl, null for the
     * first page, and meetups_only is forced to match the mode before each request.
     */
    @Override
    public void onLoadMore(int page) {
        if (mFilter != null) mFilter.meetups_only = !mModeIsAll;
        APIClient.getEventVisitors(getActivity(), mToken, mNextPageUrl, 0, mId, mFilter, API_LOAD_MORE_VISITORS);
    }

    @Subscribe
    public void onSessionChanged(LoginResponse response) {
        // The bus can deliver before the view exists, or after an invalid id left the adapter
        // null.
        if (mAdapter == null) return;
        mAdapter.refreshSession(true);
        mAdapter.updateCurrentUserMusicStyles(true);
    }

    @Subscribe
    public void onMusicStylesChanged(SettingsContract contract) {
        if (mAdapter == null) return;
        mAdapter.updateCurrentUserMusicStyles(true);
    }

    /**
     * Updates the match status of one profile in the adapter, so a change published from the
     * meetup flow shows in the list.
     */
    @Subscribe
    public void onNotifyDataSetChangedRequest(EventVisitorsActivity.MatchStatusChangedEvent event) {
        if (event == null || mAdapter == null) return;

        mAdapter.updateMatchStatus(event.profileId, event.matchStatus, true);
    }

    /**
     * Refreshes the signed-in user, re-registers on the bus and asks for the event tagged with
     * mCaller. It re-checks the meetup panel because the preferences screen may have changed the
     * meetup setting.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getContext() == null) return;

        mUserId = Session.instance().getId();
        if (mAdapter != null) {
            mAdapter.refreshSession(true);
            mAdapter.updateCurrentUserMusicStyles(true);
        }

        // Registration is paired with the unregister in onPause, so subscribers run only while the
        // fragment is resumed.
        DiscoverActivityRepository.instance().getBus().register(this);

        EventsRepository.instance().requestEvent(mId, false, mCaller);

        setMeetupSettings();
    }

    @Override
    public void onPause() {
        DiscoverActivityRepository.instance().getBus().unregister(this);

        super.onPause();
    }

    private Event mEvent;

    /**
     * Ignores data for other events, replies to other callers, errors and null results. Otherwise
     * it stores the event, which the invite and going buttons need, and applies its theme.
     */
    @Subscribe
    public void onData(EventsRepository.EventDataChangedRequest event) {
        if (event == null || event.id != mId || !event.isCaller(mCaller) || event.hasError() || event.result == null)
            return;

        setUI(mEvent = event.result);
    }

    /**
     * Uses the event's theme when it has one, or else the default, and repaints the spinner,
     * adapter, empty widget and meetup panel with it.
     */
    private void setUI(Event event) {
        final Context context = getContext();
        if (context == null) return;

        mUI = (event != null && event.ui != null ? event.ui : UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false)));

        mPullRefreshView.setColorSchemeColors(mUI.getPrimaryColor(), Color.BLACK);

        if (mAdapter != null) {
            mAdapter.setUI(mUI);
            // A full notify is needed because every bound row uses the theme colours.
            mAdapter.notifyDataSetChanged();
        }

        if (mEmpty != null) mEmpty.setUI(mUI);

        ViewHelper.setTextColorInt(mEmptyMeetupPreferencesText, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mEmptyMeetupPreferencesBackground, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mEmptyMeetupPreferencesOverlay, mUI.getPrimaryColor());
        ViewHelper.setTextColorInt(mEmptyMeetupPreferencesButton, mUI.getPrimaryTextColor());
        ViewHelper.setBackgroundTintInt(mEmptyMeetupPreferencesButton, mUI.getPrimaryColor());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the filter so onCreateView can restore it ahead of the arguments.
        outState.putSerializable("com.bravelin.extra.FILTER", mFilter);

        super.onSaveInstanceState(outState);
    }

    /**
     * Callback for a filter change. It reloads the list from the first page.
     */
    @Override
    public void onDone(EventVisitorsContract result) {
        onRefresh();
    }

    /**
     * Order matters: paging is reset and resumed before the adapter is cleared, and setLoaded
     * comes last so the listener can start the next request with a null URL and a new token.
     */
    @Override
    public void onRefresh() {
        mScrollListener.setPage(0);
        mScrollListener.resumeLoading();
        initPaging();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mScrollListener.setLoaded(mRecycler);
        setMeetupSettings();
    }

    /**
     * Updates only the stored filter and the empty texts. The list itself is reloaded through
     * onDone.
     */
    public void setFilter(EventVisitorsContract contract) {
        mFilter = contract;
        if (mEmpty != null) mEmpty.setFilter(mFilter);
    }

    @Override
    public void onHeaderClick(View view, int position, long headerId) {
        if (mAdapter == null) return;

        // Header views carry a Boolean tag saying whether they head the friends section. An
        // untagged header is ignored.
        Boolean isFriend = (Boolean) view.getTag();
        if (isFriend == null) return;

        // Section keys are 1 for friends and 0 for others, the same keys used when pages are
        // added.
        boolean isCollapsed = mAdapter.toggleCollapsed((isFriend ? 1 : 0));
        mAdapter.toggleAreaUICollapsed(((TextView) view.findViewById(R.id.title)), isCollapsed);

        // Update the hidden flag of all profiles, so that the adapter switches visibility.
        final int count = mAdapter.getItemCount();
        // Re-applies the hidden flag to every loaded profile so the whole section switches at
        // once.
        for (int i = 0; i < count; i++) {
            final Object item = mAdapter.getItem(i);
            if (item == null || !(item instanceof Profile)) continue;
            final Profile profile = (Profile) item;
            profile.hidden = mAdapter.isCollapsed(profile.isFriend() ? 1 : 0);
        }

        // Only the non-friends section controls paging. Collapsing it pauses loading more pages,
        // and expanding it resumes loading.
        if (!isFriend) {
            if (isCollapsed) {
                mScrollListener.stopLoading(true);
            } else {
                mScrollListener.resumeLoading();
            }
        }

        // Full notify so rows redraw with their new hidden flags and the header cache is cleared
        // by the observer.
        mAdapter.notifyDataSetChanged();
    }

}
