/*
 * Shows the user's notification inbox as a list with sticky headers, backed by a Realm query that
 * can be narrowed by category. Taps on rows, per-row buttons and a multi-select toolbar first
 * update the local NotificationsDatabase and then queue background jobs that send the same change
 * to the server. The list refreshes when the Otto bus delivers a view-update event, which it
 * requests on resume and on pull-to-refresh, and a timer redraws the rows every five seconds while
 * the fragment is resumed. A pending action from a tapped push notification, left in
 * IntentStarterActivity.Temp, is carried out once when the view is created.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.NotificationsAdapterWithHeaders;
import com.bravelin.api.APIActivity;
import com.bravelin.api.contracts.NotificationActionResponse;
import com.bravelin.api.contracts.ReportContract;
import com.bravelin.api.data.Notification;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.bus.BusProvider;
import com.bravelin.db.realm.RealmHelper;
import com.bravelin.db.realm.notifications.NotificationRealm;
import com.bravelin.db.realm.notifications.NotificationsDatabase;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.NotificationRemoveJob;
import com.bravelin.job.NotificationRemoveManyJob;
import com.bravelin.job.NotificationSetReadJob;
import com.bravelin.job.NotificationSetReadManyJob;
import com.bravelin.job.ReportJob;
import com.bravelin.notification.NotificationsAPI;
import com.bravelin.notification.NotificationsManager;
import com.bravelin.notification.NotificationsTracker;
import com.bravelin.push.fcm.FcmMessageHandler;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.activity.PreferencesNotificationsActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.ConfirmDeleteDialog;
import com.bravelin.view.dialog.PostReportDialog;
import com.bravelin.view.dialog.ReportProblemDialog;
import com.bravelin.view.widget.recyclerview.OnItemClickListener;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.bravelin.view.widget.recyclerview.RecyclerViewWithEmpty;
import com.bravelin.view.widget.recyclerview.stickyheaders.StickyRecyclerHeadersDecoration;
import com.squareup.otto.Subscribe;

import io.realm.OrderedRealmCollection;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class NotificationsFragment extends BaseFragment implements
        APIActivity,
        View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        OnItemClickListener<Object> {

    public static final   String CORRELATION     = "NotificationsFragment";
    /**
     * Five seconds in milliseconds, used as both the first delay and the period of the row-redraw
     * timer.
     */
    private static final long   REFRESH_INTERVAL = 5 * 1000;

    private PreCachingLinearLayoutManager             mLayoutManager;
    private SwipeRefreshLayout                        mPullRefresh;
    private RecyclerViewWithEmpty                     mRecycler;
    private View                                      mEmpty;
    private NotificationsAdapterWithHeaders           mAdapter;
    private AppicClient                               mService;
    private String                                    mYou;
    private StickyRecyclerHeadersDecoration           mRecyclerHeadersDecoration;
    private Timer                                     mTimer;
    private TimerTask                                 mTimerTask;
    private TitleComponent                            mTitleComponent;
    private View                                      mSelectionToolbar;
    private TextView                                  mSelectAll;
    private View                                      mSetReadSelected;
    private View                                      mDeleteSelected;
    private CategoriesWidget                          mCategoriesWidget;
    /**
     * Starts empty so the first query covers all categories; CategoriesWidget replaces it with a
     * new list on each tab tap.
     */
    private ArrayList<String>                         mCategory = new ArrayList<>();

    public static NotificationsFragment instance() {
        return new NotificationsFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment has no activity, the bare inflated view is returned and none of the
        // fields below are set.
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        Activity activity = getActivity();
        if (activity == null) {
            return view;
        }

        mService = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());
        mYou = Session.instance().getUuid();

        // The adapter is built from the current category query and reports row clicks back to
        // onItemClick.
        mAdapter = new NotificationsAdapterWithHeaders(activity, getQuery(), this);

        int toolbarHeight = getToolbarHeight();

        mLayoutManager = new PreCachingLinearLayoutManager(activity);
        // Asks the layout manager to lay out one extra screen height of rows beyond the visible
        // area.
        mLayoutManager.setExtraLayoutSpace(Tools.getScreenHeightPx(activity));

        mTitleComponent = new TitleComponent(activity, view, mLayoutManager);
        mSelectionToolbar = view.findViewById(R.id.selection_toolbar);
        mSelectAll = view.findViewById(R.id.select_all);
        mSetReadSelected = view.findViewById(R.id.set_read_selected);
        mDeleteSelected = view.findViewById(R.id.delete_selected);
        ViewHelper.setClickListener(this,
                mSelectAll,
                mSetReadSelected,
                mDeleteSelected);

        mEmpty = view.findViewById(R.id.empty);

        // The decoration is created from the adapter, so the adapter has to exist before this
        // line.
        mRecyclerHeadersDecoration = new StickyRecyclerHeadersDecoration(mAdapter);
        mRecycler = view.findViewById(R.id.recycler);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        mRecycler.addItemDecoration(mRecyclerHeadersDecoration);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);
        mRecycler.setEmptyView(mEmpty);
        mRecycler.setEmptyDelay(300);

        mPullRefresh = view.findViewById(R.id.pull);
        // With a 40 dp toolbar height the spinner starts at 40 dp and comes to rest at 80 dp from
        // the top.
        mPullRefresh.setProgressViewOffset(false,
                toolbarHeight,
                toolbarHeight + Tools.dpToPx(40));
        mPullRefresh.setColorSchemeColors(
                ContextCompat.getColor(activity, R.color.appic),
                0xFF000000);
        mPullRefresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(activity, R.color.appic_toolbar_bg));
        mPullRefresh.setOnRefreshListener(this);

        // A category tap stores the new filter list and rebuilds the adapter query through
        // refresh().
        mCategoriesWidget = new CategoriesWidget(view, new DoneHandler<ArrayList<String>>() {
            @Override
            public void onDone(ArrayList<String> category) {
                mCategory = category;
                refresh();
            }

            @Override
            public void onFailure(Throwable e) {
            }
        });


        // Runs after the adapter and service exist, because the push action it may trigger calls
        // the service.
        handlePushActionOnTime();

        return view;
    }

    /**
     * Consumes a push-notification tap saved in IntentStarterActivity.Temp: a negative id means
     * nothing is pending. A valid id always dismisses the system notification; only when an action
     * key is also present does it record the push as opened, send the action to the server and
     * clear Temp so the same action is not repeated.
     */
    private void handlePushActionOnTime() {
        int notificationId = IntentStarterActivity.Temp.getInstance().notificationId;
        if (notificationId < 0) {
            return;
        }

        FcmMessageHandler.cancelOnMainThread(getContext(), notificationId);

        String actionKey = IntentStarterActivity.Temp.getInstance().actionKey;
        if (TextUtils.isEmpty(actionKey)) {
            return;
        }

        int deliveryStatusId = IntentStarterActivity.Temp.getInstance().deliveryStatusId;
        NotificationsTracker.instance().trackPushOpened(deliveryStatusId);

        handleOnNotificationAction(notificationId, actionKey);

        IntentStarterActivity.Temp.clean();
    }

    /**
     * Builds the Realm result set for the selected categories; an empty mCategory list gives the
     * unfiltered query.
     */
    private OrderedRealmCollection<NotificationRealm> getQuery() {
        return NotificationsDatabase.instance().getAdapterQuery(mCategory);
    }

    /**
     * Only ever stops the pull-to-refresh spinner; a true argument leaves the spinner as it is.
     */
    @Override
    public void showProgress(boolean showProgress) {
        if (mPullRefresh != null && !showProgress) {
            mPullRefresh.setRefreshing(false);
        }
    }

    @Override
    public void setProgressText(int resId) {
    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    /**
     * The String and int overloads both toast only while the fragment is attached to an activity.
     */
    @Override
    public void showAPIError(String string) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Toast.makeText(activity,
                string,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int res) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Toast.makeText(activity,
                res,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Resolves both resources, then joins the two texts with a space through the String pair
     * overload.
     */
    @Override
    public void showAPIError(int resParent, int resChild) {
        showAPIError(getString(resParent), getString(resChild));
    }

    @Override
    public void showAPIError(String stringParent, String stringChild) {
        showAPIError(Tools.join(" ", new String[]{
                stringParent,
                stringChild,
        }));
    }

    /**
     * Handles the three selection-toolbar buttons; every branch ends in onSelectionChanged so the
     * label, the toolbar visibility and the padding follow the new selection.
     */
    @Override
    public void onClick(View v) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.select_all:
                // Flips based on isDeselect: with three rows selected this deselects all; with one
                // selected it selects all.
                mAdapter.setAllSelected(!isDeselect());
                mAdapter.notifyDataSetChanged();
                onSelectionChanged();
                break;
            case R.id.set_read_selected:

                // The selection is read for both the local update and the server job before
                // clearSelected empties it, so these steps have to stay in this order.
                NotificationsDatabase.instance().setRead(mAdapter.getSelected());
                JobManagerProvider.getInstance().provide().addJobInBackground(
                        new NotificationSetReadManyJob(
                                Session.instance().getToken(),
                                mAdapter.getSelected()));

                mAdapter.clearSelected();
                mAdapter.notifyDataSetChanged();
                onSelectionChanged();
                break;
            case R.id.delete_selected:

                ConfirmDeleteDialog confirmDeleteDialog = new ConfirmDeleteDialog(
                        activity,
                        R.string.dialog_confirm_delete_selected_notifications_title);
                // Nothing is deleted until the user confirms the dialog.
                confirmDeleteDialog.setListener(new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        // The selected ids are read for the job and for the local removal before
                        // the selection is cleared.
                        JobManagerProvider.getInstance().provide().addJobInBackground(
                                new NotificationRemoveManyJob(
                                        Session.instance().getToken(),
                                        mAdapter.getSelected()));

                        NotificationsDatabase.instance().remove(mAdapter.getSelected());
                        mAdapter.clearSelected();
                        onSelectionChanged();
                    }
                });
                confirmDeleteDialog.show();
                break;
        }
    }

    /**
     * Dispatches a click on a row or one of its child views, by view id, to the matching
     * notification at that adapter position. Negative positions and positions without an item are
     * ignored.
     */
    @Override
    public void onItemClick(final int viewId, final int position, Object value) {
        final Activity activity = getActivity();
        if (activity == null || position < 0) {
            return;
        }

        final NotificationRealm notification = mAdapter.getItem(position);
        if (notification == null) {
            return;
        }

        switch (viewId) {
            case R.id.selection:

                // getIdSafe yields a negative value when no usable id can be read, and each branch
                // stops on that.
                int notificationId = RealmHelper.getIdSafe(notification);
                if (notificationId < 0) {
                    return;
                }

                mAdapter.toggleSelected(notificationId);
                mAdapter.notifyItemChanged(position);
                onSelectionChanged();

                break;
            case R.id.delete_button:

                ConfirmDeleteDialog confirmNotificationDeleteDialog = new ConfirmDeleteDialog(
                        activity,
                        R.string.dialog_confirm_delete_notification_title);
                confirmNotificationDeleteDialog.setListener(new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        // The id is read again once the user confirms, since the row may no longer
                        // be usable by then.
                        int notificationId = RealmHelper.getIdSafe(notification);
                        if (notificationId < 0) {
                            return;
                        }

                        // The server removal is queued and the local copy is removed straight
                        // away, without waiting for the job.
                        JobManagerProvider.getInstance().provide().addJobInBackground(
                                new NotificationRemoveJob(
                                        Session.instance().getToken(),
                                        notificationId));
                        NotificationsDatabase.instance().remove(notificationId);
                    }
                });
                confirmNotificationDeleteDialog.show();

                break;
            case R.id.item:
                int notificationId1 = RealmHelper.getIdSafe(notification);
                if (notificationId1 < 0) {
                    return;
                }

                // The server set-read job is queued only for unread rows, while the local flag is
                // set for every tap.
                if (notification.realmGet$unread()) {
                    JobManagerProvider.getInstance().provide().addJobInBackground(
                            new NotificationSetReadJob(
                                    Session.instance().getToken(),
                                    notificationId1));
                }

                NotificationsTracker.instance().trackInAppOpened(notification.getDeliveryStatusId());

                NotificationsDatabase.instance().setRead(notificationId1);

                // Redraws just this row so it shows as read before the deep link opens.
                mAdapter.notifyItemChanged(position);

                BaseActivity.startActivityFromUri(getActivity(), notification.getDeeplinkUri());

                break;
            // The value from the adapter must be an Integer index into the notification's actions,
            // and the chosen action must have a non-empty key.
            case R.id.item_action:
                if (value == null || !(value instanceof Integer)) {
                    return;
                }

                Notification.Action action = notification.getAction((Integer) value);
                if (action == null || TextUtils.isEmpty(action.key)) {
                    return;
                }

                int notificationId2 = RealmHelper.getIdSafe(notification);
                if (notificationId2 < 0) {
                    return;
                }

                showProgress(true);
                handleOnNotificationAction(notificationId2, action.key);
                NotificationsTracker.instance().trackInAppOpened(notification.getDeliveryStatusId());

                break;
            case R.id.report_button:

                // Reporting first goes through LoginActivity.authorize; the dialog chain runs only
                // from its success callback.
                LoginActivity.authorize(activity, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if (activity == null) {
                            return;
                        }

                        // This one ReportContract is filled in across the nested dialog callbacks:
                        // the id here, the reason after the choice, and optionally a comment.
                        final ReportContract data = new ReportContract();
                        data.notification_id = RealmHelper.getIdSafe(notification);
                        if (data.notification_id < 0) {
                            return;
                        }

                        final PostReportDialog dialog = new PostReportDialog(activity, R.string.report_notification_title);
                        // The report dialog opens with selection 0 already set.
                        dialog.setSelection(0);
                        dialog.setListener(new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                if (activity == null) {
                                    return;
                                }

                                int selection = dialog.getSelection();
                                data.reason = ReportContract.getReasonFromReportPostSelection(selection);

                                // Options 6 and 7 open a free-text dialog and send the report only
                                // after that dialog succeeds, with its text as the comment; every
                                // other option sends the report at once.
                                if (selection == R.id.option_6 || selection == R.id.option_7) {
                                    ReportProblemDialog dialogReportOther = new ReportProblemDialog(activity, null);
                                    dialogReportOther.setListener(new SuccessHandler() {
                                        @Override
                                        public void onSuccess() {
                                            if (activity == null) {
                                                return;
                                            }

                                            data.comment = dialogReportOther.getText();

                                            JobManagerProvider.getInstance().provide().addJobInBackground(
                                                    new ReportJob(
                                                            Session.instance().getToken(),
                                                            "notification",
                                                            data));
                                            Toast.makeText(activity,
                                                    R.string.sent,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    dialogReportOther.show();
                                } else {
                                    JobManagerProvider.getInstance().provide().addJobInBackground(
                                            new ReportJob(
                                                    Session.instance().getToken(),
                                                    "notification",
                                                    data));
                                    Toast.makeText(activity,
                                            R.string.sent,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        dialog.show();
                    }
                });

                break;
        }
    }

    /**
     * Posts the action key for a notification through Retrofit without blocking. Both outcomes
     * clear the spinner; a failed HTTP status or a network error is logged with its request and
     * shown as the generic API error, while a successful but empty body does nothing more.
     */
    private void handleOnNotificationAction(int notificationId, String actionKey) {
        mService.notificationsAction(notificationId, actionKey).enqueue(new Callback<NotificationActionResponse>() {
            @Override
            public void onResponse(Call<NotificationActionResponse> call, Response<NotificationActionResponse> response) {
                showProgress(false);

                if (!response.isSuccessful()) {
                    APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                    showUnknownAPIError();
                    return;
                }

                NotificationActionResponse data = response.body();
                if (data == null) {
                    return;
                }

                // Asks NotificationsManager to reload notifications now and once more two seconds
                // later, then opens the deep link returned by the server.
                NotificationsManager.instance().getFromAPI();
                new Handler().postDelayed(() -> NotificationsManager.instance().getFromAPI(), 2 * 1000);

                BaseActivity.startActivityFromUri(getActivity(), data.getDeeplinkUri());
            }

            @Override
            public void onFailure(Call<NotificationActionResponse> call, Throwable throwable) {
                showProgress(false);
                APIFabricLoggingInterceptor.logAPIException(call.request(), throwable);
                showUnknownAPIError();
            }
        });
    }

    /**
     * True only when more than one row is selected; one selected row still counts as nothing to
     * deselect.
     */
    private boolean isDeselect() {
        return mAdapter.countSelected() > 1;
    }

    /**
     * Syncs the selection UI with the adapter: the button reads "deselect all" when more than one
     * row is selected, and the toolbar shows while any row is selected. The recycler's top padding
     * goes from 126 dp to 162 dp, 36 dp more, in selection mode.
     */
    private void onSelectionChanged() {
        ViewHelper.set(mSelectAll, isDeselect() ? R.string.deselect_all :
                R.string.select_all);


        boolean isSelectionMode = mAdapter.anySelected();
        ViewHelper.setVisible(mSelectionToolbar, isSelectionMode);
        ViewHelper.setPaddingTop(mRecycler, Tools.dpToPx(isSelectionMode ?
                162 :
                126));
    }

    /**
     * Returns true when the back press was used to clear a selection; false, when the view was
     * never built or nothing is selected, leaves back handling to the caller.
     */
    public boolean onBackPressed() {
        if (mAdapter == null) {
            return false;
        }

        if (!mAdapter.anySelected()) {
            return false;
        }

        mAdapter.clearSelected();
        mAdapter.notifyDataSetChanged();

        onSelectionChanged();

        return true;
    }

    @Override
    public void onResume() {
        // startTimeSpent is called before super.onResume, unlike the rest of the setup.
        startTimeSpent();
        super.onResume();

        // Registering before onRefresh posts its request means the update event that follows can
        // reach onData.
        BusProvider.instance().register(this);

        startRefreshTimer();
        // Each resume asks for fresh notifications, which arrive later as a
        // RequestNotificationsViewUpdate event.
        onRefresh();
    }

    @Override
    public void onPause() {
        // Unregistering here means no bus events reach onData, and no timer ticks run, while the
        // fragment is paused.
        BusProvider.instance().unregister(this);

        stopRefreshTimer();

        super.onPause();
    }

    private int getToolbarHeight() {
        return Tools.dpToPx(40);
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped at once; the actual reload is requested over the bus and handled
        // elsewhere.
        showProgress(false);
        BusProvider.instance().post(new NotificationsAPI.RequestGet());
    }

    /**
     * Bus callback: rebuilds the adapter query with the current category filter when the data
     * layer signals new notifications.
     */
    @Subscribe
    public void onData(NotificationsAPI.RequestNotificationsViewUpdate notifications) {
        refresh();
    }

    /**
     * Swaps in a fresh query so that category changes and new rows show, then stops the spinner.
     */
    public void refresh() {
        mAdapter.updateData(getQuery());
        showProgress(false);
    }


    /**
     * A cancelled Timer cannot be scheduled again, so startRefreshTimer creates a new one on each
     * resume.
     */
    private void stopRefreshTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private void startRefreshTimer() {
        try {
            mTimer = new Timer();
            // TimerTask runs on the timer's own thread, so the redraw is passed to the UI thread
            // and skipped while there is no activity.
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    activity.runOnUiThread(() -> mAdapter.notifyDataSetChanged());
                }
            };

            // First redraw 5000 ms after resume, then every 5000 ms until onPause cancels the
            // timer.
            mTimer.schedule(mTimerTask, REFRESH_INTERVAL, REFRESH_INTERVAL);
        } catch (IllegalStateException e) {
            // Timer.schedule throws IllegalStateException for a cancelled timer or an already
            // scheduled task; it is only logged, and the list simply gets no periodic redraw.
            Timber.e(e);
        }
    }

    /**
     * Wires the title bar: tapping the title scrolls the list to the top, and tapping "more" opens
     * the notification preferences screen.
     */
    private static class TitleComponent implements View.OnClickListener {
        private Activity                activity;
        private LinearLayoutManager     layoutManager;
        private View                    root;
        private TextView                title;
        private View                    more;

        public TitleComponent(Activity activity, View layoutRoot, LinearLayoutManager layoutManager) {
            super();

            // With no activity the component wires no listeners and keeps null fields, and onClick
            // then ignores every tap.
            if (activity == null) {
                return;
            }

            this.activity = activity;
            this.layoutManager = layoutManager;

            root = layoutRoot.findViewById(R.id.title_container);
            title = root.findViewById(R.id.title);
            more = root.findViewById(R.id.more);

            ViewHelper.setClickListener(this,
                    title,
                    more);
        }

        @Override
        public void onClick(View v) {
            if (activity == null) {
                return;
            }

            switch (v.getId()) {
                case R.id.more:
                    PreferencesNotificationsActivity.startActivity(activity);
                    break;
                case R.id.title:
                    if (layoutManager == null) {
                        return;
                    }

                    // Offset 0 places the first row flush with the top of the list.
                    layoutManager.scrollToPositionWithOffset(0, 0);
                    break;
            }
        }
    }

    /**
     * Row of six category tabs that highlights the tapped one and reports its filter strings to
     * the handler given at construction.
     */
    private static class CategoriesWidget implements View.OnClickListener {

        private final DoneHandler<ArrayList<String>> mHandler;

        private final TextView mAll;
        private final TextView mEvents;
        private final TextView mWinGame;
        private final TextView mMeetup;
        private final TextView mSociety;
        private final TextView mOther;
        private final View mRoot;

        public CategoriesWidget(View root, DoneHandler<ArrayList<String>> handler) {
            mHandler = handler;

            mRoot = root.findViewById(R.id.categories);

            mAll = root.findViewById(R.id.category_all);
            mEvents = root.findViewById(R.id.category_events);
            mWinGame = root.findViewById(R.id.category_wingame);
            mMeetup = root.findViewById(R.id.category_meet_up);
            mSociety = root.findViewById(R.id.category_society);
            mOther = root.findViewById(R.id.category_other);

            // Highlights "all" at the start, matching the fragment's initial empty filter.
            toggle(R.id.category_all);

            ViewHelper.setClickListener(this,
                    mAll,
                    mEvents,
                    mWinGame,
                    mMeetup,
                    mSociety,
                    mOther);
        }

        /**
         * Highlights the tab whose id matches and resets the other five, so at most one tab is
         * highlighted at a time.
         */
        public void toggle(int viewId) {
            toggle(mAll, viewId);
            toggle(mEvents, viewId);
            toggle(mWinGame, viewId);
            toggle(mMeetup, viewId);
            toggle(mSociety, viewId);
            toggle(mOther, viewId);
        }

        /**
         * Both the background and the text colour are chosen by the same id comparison, so they
         * always change together.
         */
        private void toggle(TextView textView, int viewId) {
            ViewHelper.setBackgroundResource(textView, textView.getId() == viewId ?
                    R.drawable.bg_notification_category_selected :
                    R.drawable.bg_notification_category);
            ViewHelper.setTextColor(textView, textView.getId() == viewId ?
                    R.color.text_light :
                    R.color.gray_22);
        }

        /**
         * Highlights before notifying, so the tab already looks selected when the handler
         * refreshes the list.
         */
        @Override
        public void onClick(View view) {
            int viewId = view.getId();

            toggle(viewId);

            if (mHandler != null) {
                mHandler.onDone(translate(viewId));
            }
        }

        // An empty list stands for all categories.
        private ArrayList<String> translate(int viewId) {
            // For example, the society tab gives ["artists", "venues", "friends", "society"], and
            // an id matching no tab falls through to an empty list, like "all".
            ArrayList<String> out = new ArrayList<>();
            switch (viewId) {
                case R.id.category_all: break;
                case R.id.category_events: {
                    out.add("events");
                    break;
                }
                case R.id.category_wingame: {
                    out.add("win_games");
                    break;
                }
                case R.id.category_meet_up: {
                    out.add("meet_ups");
                    break;
                }
                case R.id.category_society: {
                    out.add("artists");
                    out.add("venues");
                    out.add("friends");
                    out.add("society");
                    break;
                }
                case R.id.category_other: {
                    out.add("general");
                    out.add("system");
                    out.add("products");
                    out.add("chats");
                    out.add("advertisements");
                    break;
                }
            }
            return out;
        }

        public void setVisible(boolean visible) {
            ViewHelper.setVisible(mRoot, visible);
        }
    }
}
