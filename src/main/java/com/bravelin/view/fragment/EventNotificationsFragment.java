/*
 * Shows the notifications of one event in a list bound to a live Realm query, and lets the user
 * open, act on, select, mark read, delete and report them. Each change is written to the local
 * database at once, and a background job is queued to send the same change to the server. The
 * fragment listens on the event bus only between onResume and onPause. It posts a fetch request on
 * resume, on pull-to-refresh and when a notification arrives, and rebinds the adapter when the bus
 * announces a view update. While resumed, a timer redraws the list every five seconds, and a
 * pending push action stored in IntentStarterActivity.Temp is run when the view is built.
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

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.NotificationsAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.contracts.NotificationActionResponse;
import com.bravelin.api.contracts.ReportContract;
import com.bravelin.api.data.Notification;
import com.bravelin.api.data.UITheme;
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
import com.bravelin.notification.NotificationReceived;
import com.bravelin.notification.NotificationsAPI;
import com.bravelin.notification.NotificationsManager;
import com.bravelin.notification.NotificationsTracker;
import com.bravelin.push.fcm.FcmMessageHandler;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.ConfirmDeleteDialog;
import com.bravelin.view.dialog.PostReportDialog;
import com.bravelin.view.dialog.ReportProblemDialog;
import com.bravelin.view.widget.recyclerview.OnItemClickListener;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.bravelin.view.widget.recyclerview.RecyclerViewWithEmpty;
import com.squareup.otto.Subscribe;

import io.realm.OrderedRealmCollection;

import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class EventNotificationsFragment extends BaseFragment
        implements APIActivity, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, OnItemClickListener<Object> {

    public static final String CORRELATION = "EventNotificationsFragment";
    /**
     * In milliseconds, passed to Timer.schedule as both the first delay and the period, so the
     * first redraw comes 5 s after resume and then every 5 s.
     */
    private static final long REFRESH_INTERVAL = 5000;

    /**
     * Read from the arguments in onCreateView; a missing extra defaults to -1, and any value of
     * zero or less finishes the host activity.
     */
    private int mEventId;
    private String mYou; // current user's uuid
    /**
     * Built with the session token when the view is created; only handleOnNotificationAction calls
     * it.
     */
    private AppicClient mService;
    private TitleComponent mTitleComponent;
    private RecyclerViewWithEmpty mRecycler;
    private View mEmpty;
    private TextView mEmptyTitle;
    private TextView mEmptyDescription;
    private SwipeRefreshLayout mPullRefresh;
    private View mSelectionToolbar;
    private TextView mSelectAll;
    private TextView mSetReadSelected;
    private TextView mDeleteSelected;
    private PreCachingLinearLayoutManager mLayoutManager;
    private NotificationsAdapter mAdapter;
    /**
     * Stays null until setUI runs, which replaces a null theme with a default one before storing
     * it.
     */
    private UITheme ui;
    /**
     * Replaced on every startRefreshTimer and cancelled in stopRefreshTimer, so it runs only while
     * the fragment is resumed.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * Copies only the event id from the caller's extras; if it is absent, -1 is stored, and
     * onCreateView then rejects it.
     */
    public static EventNotificationsFragment instance(Bundle extras) {
        EventNotificationsFragment fragment = new EventNotificationsFragment();
        Bundle args = new Bundle();
        args.putInt("com.bravelin.extra.EVENTID", extras.getInt("com.bravelin.extra.EVENTID", -1));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // If there is no activity, or the event id is invalid, this bare view is returned and
        // every field set below stays null.
        View view = inflater.inflate(R.layout.fragment_event_notifications, container, false);

        Activity activity = getActivity();
        if (activity == null) {
            return view;
        }

        Bundle args = getArguments();
        if (args != null) {
            mEventId = args.getInt("com.bravelin.extra.EVENTID", -1);
        }
        // The id must be valid before the adapter is built, because getQuery reads mEventId.
        if (mEventId <= 0) {
            activity.finish();
            return view;
        }

        mService = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());
        mYou = Session.instance().getUuid();
        mAdapter = new NotificationsAdapter(activity, getQuery(), this);

        int toolbarHeight = getToolbarHeight();

        mLayoutManager = new PreCachingLinearLayoutManager(activity);
        // Extra layout space of one screen height makes the manager lay out rows beyond the
        // visible area ahead of scrolling.
        mLayoutManager.setExtraLayoutSpace(Tools.getScreenHeightPx(activity));

        mTitleComponent = new TitleComponent(activity, view, mLayoutManager);

        mSelectionToolbar = view.findViewById(R.id.selection_toolbar);
        mSelectAll = view.findViewById(R.id.select_all);
        mSetReadSelected = view.findViewById(R.id.set_read_selected);
        mDeleteSelected = view.findViewById(R.id.delete_selected);
        ViewHelper.setClickListener(this, mSelectAll, mSetReadSelected, mDeleteSelected);

        mEmpty = view.findViewById(R.id.empty);
        mEmptyTitle = view.findViewById(R.id.empty_title);
        mEmptyDescription = view.findViewById(R.id.empty_description);

        mRecycler = view.findViewById(R.id.recycler);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);
        mRecycler.setEmptyView(mEmpty);
        // The empty view appears only after a 300 ms delay, which avoids a flash of it while the
        // query is still empty.
        mRecycler.setEmptyDelay(300);

        mPullRefresh = view.findViewById(R.id.pull);
        // With a 40 dp toolbar the spinner starts at 40 dp and comes to rest at 80 dp, just below
        // the toolbar.
        mPullRefresh.setProgressViewOffset(false, toolbarHeight, Tools.dpToPx(40) + toolbarHeight);
        mPullRefresh.setColorSchemeColors(ContextCompat.getColor(activity, R.color.appic), 0xFF000000);
        mPullRefresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(activity, R.color.appic_toolbar_bg));
        mPullRefresh.setOnRefreshListener(this);

        // Runs last because it may call handleOnNotificationAction, which needs mService to be
        // set.
        handlePushActionOnTime();
        return view;
    }

    /**
     * Applies one theme to the empty texts, the selection bar and its buttons, the adapter rows,
     * the refresh spinner and the title. A null theme is replaced by the default theme for the
     * current dark mode setting.
     */
    public void setUI(UITheme ui) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (ui == null) {
            ui = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));
        }
        this.ui = ui;

        ViewHelper.setTextColorInt(mEmptyTitle, this.ui.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mEmptyDescription, this.ui.getBackgroundTextColor());

        ViewHelper.setBackgroundColorInt(mSelectionToolbar, this.ui.getBackgroundColor());
        ViewHelper.setTextColorInt(mSelectAll, this.ui.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mSetReadSelected, this.ui.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mDeleteSelected, this.ui.getBackgroundTextColor());

        if (mAdapter != null) {
            mAdapter.setUI(this.ui);
            mAdapter.notifyDataSetChanged();
        }

        mPullRefresh.setColorSchemeColors(this.ui.getPrimaryColor(), 0xFF000000);

        if (mTitleComponent != null) {
            mTitleComponent.setUI(this.ui);
        }
    }

    /**
     * A non-negative notificationId in Temp marks a tapped push, and its system notification is
     * cancelled. The open is tracked, the action is sent and Temp is cleared only when the push
     * also carries an action key. A push with no key only cancels the system notification.
     */
    private void handlePushActionOnTime() {
        int notificationId = IntentStarterActivity.Temp.getInstance().notificationId;
        if (notificationId >= 0) {
            FcmMessageHandler.cancelOnMainThread(this.getContext(), notificationId);
            String actionKey = IntentStarterActivity.Temp.getInstance().actionKey;
            if (!TextUtils.isEmpty(actionKey)) {
                int deliveryStatusId = IntentStarterActivity.Temp.getInstance().deliveryStatusId;
                NotificationsTracker.instance().trackPushOpened(deliveryStatusId);

                handleOnNotificationAction(notificationId, actionKey);
                IntentStarterActivity.Temp.clean();
            }
        }
    }

    /**
     * Returns the live, ordered collection of this event's notifications; it is given to the
     * adapter at creation and again on each refresh().
     */
    private OrderedRealmCollection<NotificationRealm> getQuery() {
        return NotificationsDatabase.instance().getEventAdapterQuery(mEventId);
    }

    /**
     * Only hides the spinner; calling it with true changes nothing, so the spinner is visible only
     * while the user is pulling.
     */
    @Override
    public void showProgress(boolean show) {
        if (mPullRefresh != null && !show) {
            mPullRefresh.setRefreshing(false);
        }
    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void showAPIError(String message) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(@StringRes int resId) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(@StringRes int messageStringResId, @StringRes int detailsStringResId) {
        // Both resources are resolved to strings, joined with a single space, and shown in one
        // toast.
        showAPIError(getString(messageStringResId), getString(detailsStringResId));
    }

    @Override
    public void showAPIError(String messageString, String detailsString) {
        showAPIError(Tools.join(" ", new String[]{messageString, detailsString}));
    }

    /**
     * Empty, because the fragment has no progress text to show.
     */
    @Override
    public void setProgressText(@StringRes int resId) {
    }

    /**
     * Handles the three buttons of the selection bar; each one ends by calling onSelectionChanged,
     * which hides or relabels the bar.
     */
    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.delete_selected) {
            ConfirmDeleteDialog dialog = new ConfirmDeleteDialog(activity, R.string.dialog_confirm_delete_selected_notifications_title);
            dialog.setListener(new SuccessHandler() {
                @Override
                public void onSuccess() {
                    // getSelected is read for both the server job and the local removal before
                    // clearSelected runs, so both act on the same ids.
                    JobManagerProvider.getInstance().provide().addJobInBackground(new NotificationRemoveManyJob(Session.instance().getToken(), mAdapter.getSelected()));
                    NotificationsDatabase.instance().remove(mAdapter.getSelected());
                    mAdapter.clearSelected();
                    onSelectionChanged();
                }
            });
            dialog.show();

        } else if (id == R.id.select_all) {
            // With more than one item selected, this deselects all; otherwise it selects all. For
            // example, two selected gives setAllSelected(false), and one selected gives
            // setAllSelected(true).
            mAdapter.setAllSelected(!isDeselect());
            mAdapter.notifyDataSetChanged();
            onSelectionChanged();

        } else if (id == R.id.set_read_selected) {
            // The rows are marked read locally first, so the list updates at once, and the same
            // ids are then queued for the server.
            NotificationsDatabase.instance().setRead(mAdapter.getSelected());
            JobManagerProvider.getInstance().provide().addJobInBackground(new NotificationSetReadManyJob(Session.instance().getToken(), mAdapter.getSelected()));
            mAdapter.clearSelected();
            mAdapter.notifyDataSetChanged();
            onSelectionChanged();
        }
    }

    /**
     * Here id is the id of the clicked view inside a row and pos is its adapter position. For
     * action buttons, data carries the index of the action as an Integer.
     */
    @Override
    public void onItemClick(int id, int pos, Object data) {
        Activity activity = getActivity();
        if (activity == null || pos < 0) {
            return;
        }

        final NotificationRealm item = mAdapter.getItem(pos);
        if (item == null) {
            return;
        }

        switch (id) {
            case R.id.selection:
                // Any case that cannot get a valid id returns without changing the selection or
                // the database.
                int itemId = RealmHelper.getIdSafe(item);
                if (itemId < 0) {
                    return;
                }

                mAdapter.toggleSelected(itemId);
                mAdapter.notifyItemChanged(pos);
                onSelectionChanged();
                return;

            case R.id.item_action:
                // When data is not an Integer, control reaches the break below, and nothing
                // happens.
                if (data != null && data instanceof Integer) {
                    final Notification.Action action = item.getAction((Integer) data);
                    if (action == null || TextUtils.isEmpty(action.key)) {
                        return;
                    }

                    final int notificationId = RealmHelper.getIdSafe(item);
                    if (notificationId < 0) {
                        return;
                    }

                    showProgress(true);

                    handleOnNotificationAction(notificationId, action.key);
                    NotificationsTracker.instance().trackInAppOpened(item.getDeliveryStatusId());
                    return;
                }
                break;

            case R.id.item:
                itemId = RealmHelper.getIdSafe(item);
                if (itemId < 0) {
                    return;
                }

                // The server job is queued only for items that are still unread, while the local
                // row is set read either way.
                if (item.realmGet$unread()) {
                    JobManagerProvider.getInstance().provide().addJobInBackground(new NotificationSetReadJob(Session.instance().getToken(), itemId));
                }

                NotificationsTracker.instance().trackInAppOpened(item.getDeliveryStatusId());
                NotificationsDatabase.instance().setRead(itemId);
                mAdapter.notifyItemChanged(pos);
                // Opens the item's deeplink after it has been marked read and redrawn.
                BaseActivity.startActivityFromUri(getActivity(), item.getDeeplinkUri());
                return;

            case R.id.delete_button:
                ConfirmDeleteDialog dialog = new ConfirmDeleteDialog(activity, R.string.dialog_confirm_delete_notification_title);
                dialog.setListener(new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        // The id is read again when the user confirms, and a negative id skips
                        // both the job and the local removal.
                        int itemId = RealmHelper.getIdSafe(item);
                        if (itemId < 0) {
                            return;
                        }

                        JobManagerProvider.getInstance().provide().addJobInBackground(new NotificationRemoveJob(Session.instance().getToken(), itemId));
                        NotificationsDatabase.instance().remove(itemId);
                    }
                });
                dialog.show();
                return;

            case R.id.report_button:
                // Reporting requires a logged-in user; the report dialog opens only after
                // authorization succeeds.
                LoginActivity.authorize(activity, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if (activity == null) {
                            return;
                        }

                        final ReportContract data = new ReportContract();
                        data.notification_id = RealmHelper.getIdSafe(item);
                        if (data.notification_id < 0) {
                            return;
                        }

                        final PostReportDialog dialog = new PostReportDialog(activity, R.string.report_notification_title);
                        // The reason is chosen in the dialog and mapped to a report reason through
                        // getReasonFromReportPostSelection.
                        dialog.setSelection(0);
                        dialog.setListener(new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                if (activity == null) {
                                    return;
                                }

                                final int selection = dialog.getSelection();
                                data.reason = ReportContract.getReasonFromReportPostSelection(selection);
                                // These two options ask for a free-text comment in a second dialog
                                // before the report job is queued; every other option queues it at
                                // once. The sent toast shows once the job is queued, not after the
                                // server answers.
                                if (selection == R.id.option_6 || selection == R.id.option_7) {
                                    ReportProblemDialog dialog2 = new ReportProblemDialog(activity, null);
                                    dialog2.setListener(new SuccessHandler() {
                                        @Override
                                        public void onSuccess() {
                                            if (activity == null) {
                                                return;
                                            }

                                            data.comment = dialog2.getText();
                                            JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(Session.instance().getToken(), "notification", data));
                                            Toast.makeText(activity, R.string.sent, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    dialog2.show();

                                } else {
                                    JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(Session.instance().getToken(), "notification", data));
                                    Toast.makeText(activity, R.string.sent, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        dialog.show();
                    }
                });
                return;
        }
    }

    /**
     * Sends the chosen action to the API and hides the spinner when any answer arrives. An
     * unsuccessful response or a failure is logged and shows the generic error toast, and a null
     * body does nothing more. On success the notifications are fetched at once and again 2 s
     * later, and the deeplink in the response is opened.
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

                NotificationsManager.instance().getFromAPI();
                // Retrofit delivers this callback on the main thread on Android, so this Handler
                // posts the second fetch to the main looper.
                new Handler().postDelayed(() -> NotificationsManager.instance().getFromAPI(), 2000);
                BaseActivity.startActivityFromUri(getActivity(), data.getDeeplinkUri());
            }

            @Override
            public void onFailure(Call<NotificationActionResponse> call, Throwable error) {
                showProgress(false);
                APIFabricLoggingInterceptor.logAPIException(call.request(), error);
                showUnknownAPIError();
            }
        });
    }

    private boolean isDeselect() {
        // True when more than one item is selected; it drives both the label and the action of the
        // select-all button.
        return mAdapter.countSelected() > 1;
    }

    /**
     * Top padding is 102 dp while the selection bar shows and 66 dp otherwise, so the 36 dp
     * difference keeps the first row clear of the bar.
     */
    private void onSelectionChanged() {
        ViewHelper.set(mSelectAll, isDeselect() ? R.string.deselect_all : R.string.select_all);

        boolean isAnySelected = mAdapter.anySelected();
        ViewHelper.setVisible(mSelectionToolbar, isAnySelected);
        ViewHelper.setPaddingTop(mRecycler, Tools.dpToPx(isAnySelected ? 102 : 66));
    }

    /**
     * Returns true only when a selection existed and was cleared; otherwise the back press is left
     * to the caller.
     */
    public boolean onBackPressed() {
        if (mAdapter != null && mAdapter.anySelected()) {
            mAdapter.clearSelected();
            mAdapter.notifyDataSetChanged();
            onSelectionChanged();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        // The bus is registered before onRefresh posts its request, so the view update that
        // follows is received. setAllRead marks the event's notifications read on entry.
        startTimeSpent();
        super.onResume();
        setAllRead();
        BusProvider.instance().register(this);
        startRefreshTimer();
        onRefresh();
    }

    @Override
    public void onPause() {
        // Unregisters first, so no bus events reach the fragment while it is paused. The second
        // setAllRead marks read any notifications that arrived while the screen was shown.
        BusProvider.instance().unregister(this);
        setAllRead();
        stopRefreshTimer();
        super.onPause();
    }

    private int getToolbarHeight() {
        return Tools.dpToPx(40);
    }

    @Override
    public void onRefresh() {
        showProgress(false);
        BusProvider.instance().post(new NotificationsAPI.RequestGet());
    }

    @Subscribe
    public void onData(NotificationsAPI.RequestNotificationsViewUpdate data) {
        refresh();
    }

    /**
     * A newly received notification triggers the same fetch as pull-to-refresh.
     */
    @Subscribe
    public void onData(NotificationReceived data) {
        BusProvider.instance().post(new NotificationsAPI.RequestGet());
    }

    /**
     * Rebinds the adapter to a fresh query for the event, then makes sure the spinner is hidden.
     */
    public void refresh() {
        mAdapter.updateData(getQuery());
        showProgress(false);
    }

    /**
     * A cancelled Timer cannot be scheduled again, which is why startRefreshTimer creates a new
     * one on every resume.
     */
    private void stopRefreshTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private void startRefreshTimer() {
        // Timer.schedule throws IllegalStateException if the timer is cancelled or the task is
        // already scheduled; that exception is logged here.
        try {
            mTimer = new Timer();

            mTimerTask = new TimerTask() {
                // Runs on the timer's background thread, so the adapter is notified through
                // runOnUiThread. The task does nothing once the fragment has no activity.
                public void run() {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    activity.runOnUiThread(() -> mAdapter.notifyDataSetChanged());
                }
            };

            mTimer.schedule(mTimerTask, REFRESH_INTERVAL, REFRESH_INTERVAL);

        } catch (IllegalStateException e) {
            Timber.e(e);
        }
    }

    /**
     * Marks every unread notification of this event read, locally and then through a queued server
     * job. An empty set changes nothing and queues no job.
     */
    public void setAllRead() {
        Collection<Integer> ids = NotificationsDatabase.instance().getEventUnread(mEventId);
        if(!ids.isEmpty()) {
            NotificationsDatabase.instance().setRead(ids);
            JobManagerProvider.getInstance().provide().addJobInBackground(new NotificationSetReadManyJob(Session.instance().getToken(), ids));
            if(mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Holds the title bar above the list; tapping the title scrolls the list back to the first
     * row.
     */
    private static class TitleComponent implements View.OnClickListener {

        private Activity activity;
        private LinearLayoutManager layoutManager;
        private View root;
        private TextView title;

        /**
         * A null activity leaves every field null, and onClick then returns at once.
         */
        public TitleComponent(Activity activity, View view, LinearLayoutManager layoutManager) {
            if (activity == null) {
                return;
            }
            this.activity = activity;
            this.layoutManager = layoutManager;

            root = view.findViewById(R.id.title_container);
            title = root.findViewById(R.id.title);
            ViewHelper.setClickListener(this, title);
        }

        @Override
        public void onClick(View v) {
            if (activity == null) {
                return;
            }

            if (v.getId() != R.id.title) {
                return;
            }

            if (layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(0, 0);
            }
        }

        public void setUI(UITheme ui) {
            // The card background is used only for the default light theme, and the title's
            // background is then transparent (0x0). For every other theme, the root has no
            // background and the title takes the theme's background colour.
            ViewHelper.setBackgroundResource(root, ui.isDefault() && !ui.isDark() ? R.drawable.bg_page_card : R.drawable.empty);
            ViewHelper.setTextColorInt(title, ui.getBackgroundTextColor());
            ViewHelper.setBackgroundColorInt(title, ui.isDefault() && !ui.isDark() ? 0x0 : ui.getBackgroundColor());
        }
    }
}
