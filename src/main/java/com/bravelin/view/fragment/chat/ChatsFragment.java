/*
 * Shows the current session user's chat list as a paged, pull-to-refresh RecyclerView and sends
 * each row's actions (open, mute, invite, report, rename, leave or delete) to activities, dialogs
 * and background jobs. Pages are requested from ChatRepository in onLoadMore with the CORRELATION
 * tag. Replies arrive as OverviewEvent objects on the Otto bus and are appended to the adapter;
 * the fragment listens to that bus only between onResume and onPause. onRefresh clears the adapter
 * and resets the scroll listener to page -1 before handing the recycler back to it. While resumed,
 * a Timer redraws the list every five seconds on the UI thread without fetching data, and changes
 * such as muting or removal are applied to the local list at once while the server call runs as a
 * queued job.
 */
package com.bravelin.view.fragment.chat;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.ChatsAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.ChatRepository;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.ReportContract;
import com.bravelin.apichat.data.Chat;
import com.bravelin.apichat.retrofit.AppicChatClient;
import com.bravelin.apichat.retrofit.AppicChatServiceGenerator;
import com.bravelin.chat.ChatMutedManager;
import com.bravelin.db.realm.chat.ChatItemRealm;
import com.bravelin.job.ChatMuteJob;
import com.bravelin.job.ChatRemoveJob;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.ReportJob;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.view.activity.chat.ChatActivity;
import com.bravelin.view.activity.chat.ChatAddActivity;
import com.bravelin.view.activity.chat.ChatRenameActivity;
import com.bravelin.view.activity.chat.ChatUsersActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.ConfirmDeleteDialog;
import com.bravelin.view.dialog.InviteDialog;
import com.bravelin.view.dialog.PostReportDialog;
import com.bravelin.view.dialog.ReportProblemDialog;
import com.bravelin.view.dialog.chat.ChatOptionsDialog;
import com.bravelin.view.fragment.BaseFragment;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.bravelin.view.widget.recyclerview.RecyclerViewWithEmpty;
import com.squareup.otto.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 * One instance serves as the APIActivity progress and error sink, the click listener shared by the
 * rows and the empty-state button, the swipe-to-refresh listener and the endless-scroll page
 * callback.
 */
public class ChatsFragment extends BaseFragment
        implements APIActivity,
        View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        EndlessRecyclerOnScrollListener.OnLoadMoreListener
{

    /**
     * Tag sent with every overview request from onLoadMore. onData ignores overview events that
     * carry an id or any other correlation, so replies to other screens' requests are never added
     * here.
     */
    public static final String CORRELATION = "ChatsFragment";

    /**
     * Both the period and the initial delay of the redraw timer, in milliseconds: 5 * 1000 = 5000
     * ms, so the first redraw comes five seconds after onResume.
     */
    private static final long REFRESH_INTERVAL = 5 * 1000L;

    private SwipeRefreshLayout mPullRefresh;
    private RecyclerViewWithEmpty mRecycler;
    private ChatsAdapter mAdapter;
    private PreCachingLinearLayoutManager mLayoutManager;
    private EndlessRecyclerOnScrollListener mScrollListener;
    private DividerItemDecoration mRecyclerDividerItemDecoration;
    private AppicChatClient mService;
    private View mEmpty;
    private View mEmptyButton;
    /**
     * Session uuid of the current user, used to decide admin and member options in the chat menu.
     * The adapter's current user may later be replaced by the value returned with each page.
     */
    private String mYou;
    private TitleComponent mTitleComponent;
    /**
     * Recreated on every onResume, because a cancelled java.util.Timer cannot schedule again; it
     * is cancelled in onPause.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;

    public static ChatsFragment instance()
    {
        return new ChatsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // When no activity is attached, the bare view is returned and every field stays null;
        // onViewCreated checks mRecycler for that case.
        View root = inflater.inflate(R.layout.fragment_chats, container, false);
        FragmentActivity activity = getActivity();
        if (activity == null)
            return root;
        // Built once per view, with the session token as it stands at that moment.
        mService = AppicChatServiceGenerator.createService(Session.instance().getToken());
        mYou = Session.instance().getUuid();
        mAdapter = new ChatsAdapter(activity, this);
        mAdapter.setCurrentUser(mYou);
        int toolbarHeight = getToolbarHeight();
        mLayoutManager = new PreCachingLinearLayoutManager(activity);
        mLayoutManager.setExtraLayoutSpace(Tools.getScreenHeightPx(activity));
        // The scroll listener drives paging by calling back onLoadMore on this fragment.
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this);
        mTitleComponent = new TitleComponent(activity, root, mLayoutManager);
        mEmpty = root.findViewById(R.id.empty);
        mEmptyButton = root.findViewById(R.id.empty_button);
        ViewHelper.setClickListener(this, mEmptyButton);
        mRecyclerDividerItemDecoration = new DividerItemDecoration(activity, mLayoutManager.getOrientation());
        mRecycler = root.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(true);
        mRecycler.addItemDecoration(mRecyclerDividerItemDecoration);
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);
        mRecycler.setEmptyView(mEmpty);
        mRecycler.setEmptyDelay(300);
        mPullRefresh = root.findViewById(R.id.pull);
        // With h = getToolbarHeight(), the spinner starts at h and ends 40 dp lower, at h +
        // dpToPx(40).
        mPullRefresh.setProgressViewOffset(false, toolbarHeight, toolbarHeight + Tools.dpToPx(40));
        mPullRefresh.setColorSchemeColors(ContextCompat.getColor(activity, R.color.appic), Color.BLACK);
        mPullRefresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(activity, R.color.appic_toolbar_bg));
        mPullRefresh.setOnRefreshListener(this);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Posting runs the first load on a later main-thread pass, after the view has been
        // attached.
        if (mRecycler != null)
            mRecycler.post(() -> mScrollListener.load(mRecycler));
    }

    @Override
    public void showProgress(boolean show)
    {
        // Only hiding has an effect. The swipe gesture shows the spinner itself, and the
        // showProgress(true) call in onRefresh leaves it unchanged.
        if (mPullRefresh == null)
            return;
        if (!show)
            mPullRefresh.setRefreshing(false);
    }

    @Override
    public void showUnknownAPIError()
    {
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void showAPIError(String error)
    {
        Activity activity = getActivity();
        if (activity == null)
            return;
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int errorId)
    {
        Activity activity = getActivity();
        if (activity == null)
            return;
        Toast.makeText(activity, errorId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int errorTitleId, int errorMessageId)
    {
        // Resolves both string ids and joins them with one space. For example, title "Error" and
        // message "Try again" become the toast "Error Try again".
        showAPIError(getString(errorTitleId), getString(errorMessageId));
    }

    @Override
    public void showAPIError(String errorTitle, String errorMessage)
    {
        showAPIError(Tools.join(" ", errorTitle, errorMessage));
    }

    @Override
    public void onClick(View view)
    {
        // Every branch needs an activity for dialogs or navigation, so a click does nothing once
        // the fragment is detached.
        Activity context = getActivity();
        if (context == null)
        {
            return;
        }
        switch(view.getId())
        {
            case R.id.delete_button:
            {
                // A negative position means the clicked view no longer maps to an adapter row, so
                // the click is dropped.
                int position = mAdapter.getPosition(view);
                if (position < 0)
                {
                    break;
                }
                Chat chat = mAdapter.getItem(position);
                deleteChat(chat, position);
                break;
            }
            case R.id.item:
            {
                // For the row itself, the chat is looked up directly from the view, and a null
                // chat ends the click.
                Chat chat = mAdapter.getItem(view);
                if (chat == null)
                {
                    break;
                }
                ChatActivity.startActivity(getActivity(), chat.getUuid());
                break;
            }
            case R.id.more_button:
            {
                int position = mAdapter.getPosition(view);
                if (position < 0)
                {
                    break;
                }
                Chat chat = mAdapter.getItem(position);
                if (chat == null)
                {
                    break;
                }
                ChatOptionsDialog dialog = new ChatOptionsDialog(context);
                // Option visibility is set in the on-created callback. An admin sees the last
                // option labelled delete, plus rename (option_5) if the chat has the name feature.
                // A member who is not an admin sees leave instead, and also report (option_2) if
                // the chat has a message.
                dialog.setOnCreatedListener(new SuccessHandler()
                {
                    @Override
                    public void onSuccess()
                    {
                        dialog.toggleOption(R.id.option_0, chat.hasFeatureParticipants());
                        dialog.toggleOption(R.id.option_1, chat.hasFeatureInvite());
                        dialog.toggleOption(R.id.option_2, !chat.isAdmin(mYou) && chat.message != null);
                        dialog.setMuteLevel(chat.getMuteLevel());
                        dialog.setOption(R.id.option_4, (chat.isAdmin(mYou)) ? R.string.delete_chat_title : R.string.leave_chat_title);
                        dialog.toggleOption(R.id.option_4, chat.isAdmin(mYou) || chat.hasUser(mYou));
                        dialog.toggleOption(R.id.option_5, chat.isAdmin(mYou) && chat.hasFeatureName());
                    }
                });
                // Runs after the user picks an option. getSelection returns the chosen id, which
                // may be one of the three mute ids.
                dialog.setListener(new SuccessHandler()
                {
                    @Override
                    public void onSuccess()
                    {
                        Activity activity = getActivity();
                        if (activity == null)
                        {
                            return;
                        }
                        switch(dialog.getSelection())
                        {
                            // Muting
                            case R.id.muting_option_all:
                            case R.id.muting_option_mentions:
                            case R.id.muting_option_off:
                            {
                                // The mute job is queued in the background, while the in-memory
                                // chat, its row and ChatMutedManager are updated immediately, so
                                // the UI shows the new level before the server answers. The toast
                                // reads muted whenever isMutedAny is true for the new level.
                                int muteLevel = dialog.getMuteLevel();
                                JobManagerProvider.getInstance().provide().addJobInBackground(new ChatMuteJob(Session.instance().getToken(), chat.getUuid(), mYou, muteLevel));
                                chat.muted_level = muteLevel;
                                mAdapter.notifyItemChanged(position);
                                ChatMutedManager.instance().setMuted(chat.getUuid(), chat.getMuteLevel());
                                Toast.makeText(activity, (chat.isMutedAny()) ? R.string.muted : R.string.unmuted, Toast.LENGTH_SHORT).show();
                                break;
                            }
                            case R.id.option_0:
                            {
                                ChatUsersActivity.startActivity(context, chat.getUuid());
                                break;
                            }
                            case R.id.option_1:
                            {
                                // Shares this chat's uuid as the object id under the group_chat
                                // sharing context.
                                InviteDialog dialog = new InviteDialog(context);
                                dialog.setObjectId(chat.getUuid());
                                dialog.setSharingContext("group_chat");
                                dialog.show();
                                break;
                            }
                            case R.id.option_2:
                            {
                                // Report chat
                                LoginActivity.authorize(context, new SuccessHandler()
                                {
                                    @Override
                                    public void onSuccess()
                                    {
                                        if (context == null)
                                        {
                                            return;
                                        }

                                        // Created outside the dialog callbacks, so the reason and
                                        // the optional comment fill the same object before it is
                                        // sent.
                                        final ReportContract data = new ReportContract();
                                        data.chat_uuid = chat.getUuid();

                                        final PostReportDialog postReportDialog = new PostReportDialog(context, R.string.report_chat_title);
                                        // Preselects the first reason.
                                        postReportDialog.setSelection(0);
                                        postReportDialog.setListener(new SuccessHandler()
                                        {
                                            @Override
                                            public void onSuccess()
                                            {
                                                if (context == null)
                                                {
                                                    return;
                                                }

                                                int selection = postReportDialog.getSelection();
                                                data.reason = ReportContract.getReasonFromReportPostSelection(selection);

                                                // These two reasons need free text: the job is
                                                // queued only after the problem dialog confirms,
                                                // with that dialog's text as the comment. Any other
                                                // reason queues the job immediately, without a
                                                // comment.
                                                if (selection == R.id.option_6 || selection == R.id.option_7)
                                                {
                                                    // Open a dialog for user to explain the problem
                                                    final ReportProblemDialog dialogReportOther = new ReportProblemDialog(context, null);
                                                    dialogReportOther.setListener(new SuccessHandler()
                                                    {
                                                        @Override
                                                        public void onSuccess()
                                                        {
                                                            if (context == null)
                                                            {
                                                                return;
                                                            }

                                                            data.comment = dialogReportOther.getText();

                                                            JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(Session.instance().getToken(), "chat", data));

                                                            Toast.makeText(context, R.string.sent, Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                    dialogReportOther.show();
                                                }
                                                else
                                                {
                                                    JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(Session.instance().getToken(), "chat", data));
                                                    Toast.makeText(context, R.string.sent, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                        postReportDialog.show();
                                    }
                                });
                                break;
                            }
                            case R.id.option_4:
                            {
                                // Uses the same confirmation path as the row's delete button.
                                deleteChat(chat, position);
                                break;
                            }
                            case R.id.option_5:
                            {
                                ChatRenameActivity.startActivity(context, chat.getUuid(), chat.name);
                                break;
                            }
                        }
                    }
                });
                dialog.show();
                break;
            }
            case R.id.empty_button:
            {
                if (mTitleComponent == null)
                    break;
                // The empty-state button opens the same add-chat screen as the add action in the
                // title bar.
                mTitleComponent.addChat();
                break;
            }
        }
    }

    /**
     * Asks for confirmation first. Admins see delete wording and everyone else sees leave wording,
     * matching the option label in the chat menu.
     */
    private void deleteChat(Chat chat, int position)
    {
        if (chat == null)
            return;
        final Activity activity = getActivity();
        if (activity == null)
            return;
        boolean isAdmin = chat.isAdmin(mYou);
        ConfirmDeleteDialog dialog = new ConfirmDeleteDialog(activity,
                (isAdmin) ? R.string.dialog_confirm_delete_chat_title : R.string.dialog_confirm_leave_chat_title,
                (isAdmin) ? R.string.delete : R.string.leave
        );
        dialog.setListener(new SuccessHandler()
        {
            @Override
            public void onSuccess()
            {
                // The removal job is queued, ChatFragment is given the uuid, and the row is
                // removed locally at the position captured when the dialog opened, without waiting
                // for the job's result.
                JobManagerProvider.getInstance().provide().addJobInBackground(new ChatRemoveJob(Session.instance().getToken(), chat.getUuid()));
                if (true)
                {
                    ChatFragment.onChatRemoved(chat.getUuid());
                    mAdapter.removeAt(position);
                    mAdapter.notifyDataSetChanged();
                }
                else
                {
                    if (activity != null)
                    {
                        Toast.makeText(activity, activity.getString(R.string.chat_event_format_left, activity.getString(R.string.you)), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onResume()
    {
        startTimeSpent();
        super.onResume();
        // The bus is registered before onRefresh runs, so the overview replies triggered by the
        // refresh can be delivered here.
        CommunityRepository.instance().getBus().register(this);
        startRefreshTimer();
        // Reloads the list on every resume.
        onRefresh();
    }

    @Override
    public void onPause()
    {
        // Paired with the registration in onResume. Otto rejects a second registration of the same
        // object, and it also rejects unregistering an object that is not registered.
        CommunityRepository.instance().getBus().unregister(this);
        stopRefreshTimer();
        super.onPause();
    }

    @Subscribe
    public void onData(ChatRepository.OverviewEvent event)
    {
        showProgress(false);
        final Activity activity = getActivity();
        if (event != null)
        {
            // Only list replies (without an id) tagged with CORRELATION are handled; every other
            // event on the bus is ignored.
            if (!event.hasId() && event.isCorrelation(CORRELATION))
            {
                if (activity == null)
                {
                    return;
                }
                showProgress(false);
                // An error or a missing result shows a generic toast and stops loading with false.
                if (event.hasError() || !event.hasResult())
                {
                    showUnknownAPIError();
                    mScrollListener.stopLoading(false);
                    return;
                }
                // Paging stops when the page is missing, empty, or reports no more data, and
                // stopLoading gets true only for an empty page. For example, a non-empty last page
                // gives stopLoading(false) and its rows are still added below, while an empty page
                // gives stopLoading(true) and adds nothing.
                if (event.result == null || event.result.isEmpty() || !event.result.hasMore())
                {
                    mScrollListener.stopLoading(event.result != null && event.result.isEmpty());
                }
                if (event.result != null && !event.result.isEmpty())
                {
                    // Mute states from the page are recorded and the adapter's current user is
                    // taken from the reply. Rows are appended rather than replaced, which is why
                    // onRefresh clears the adapter first.
                    ChatMutedManager.instance().setMuted(event.result.data);
                    mAdapter.setCurrentUser(event.result.you);
                    mAdapter.addAll(event.result.data);
                    mAdapter.notifyDataSetChanged();
                    mScrollListener.setLoaded(mRecycler);
                }
            }
        }
    }

    @Subscribe
    public void onChatEvent(ChatItemRealm item)
    {
        if (item == null)
        {
            return;
        }
        // Each live chat item is handed to the adapter. When the item records the current user
        // joining, onRefresh reloads the list.
        mAdapter.handle(item);
        if (item.isKindJoined() && item.isUser(mYou))
        {
            onRefresh();
        }
    }

    @Override
    public void onFinishLoading(boolean hitBottom)
    {

    }

    @Override
    public void setProgressText(int resId)
    {

    }

    /**
     * A fixed 40 dp, not measured from any view; it is used only to offset the pull spinner.
     */
    private int getToolbarHeight()
    {
        return Tools.dpToPx(40);
    }

    @Override
    public void onRefresh()
    {
        // The order matters: the listener is reset to page -1 and resumed, the adapter is emptied,
        // and only then is the recycler handed back through setLoaded, so later page replies
        // append to an empty list.
        showProgress(true);
        mScrollListener.setPage(-1);
        mScrollListener.resumeLoading();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mScrollListener.setLoaded(mRecycler);
    }

    @Override
    public void onLoadMore(int page)
    {
        // The page number comes from the scroll listener. The reply returns through onData,
        // matched by CORRELATION.
        ChatRepository.instance().requestOverview(page, CORRELATION, false);
    }

    /**
     * Wires the title bar: tapping the title scrolls the list to its top, and tapping add opens
     * the add-chat screen. With a null activity, the constructor returns before looking up any
     * views, every field stays null, and both handlers then do nothing.
     */
    private static class TitleComponent
            implements View.OnClickListener
    {

        private Activity activity;
        private View root;
        private TextView title;
        private View add;
        private LinearLayoutManager layoutManager;

        public TitleComponent(final Activity activity, View view, LinearLayoutManager layoutManager)
        {
            if (activity == null)
                return;
            this.activity = activity;
            this.layoutManager = layoutManager;
            root = view.findViewById(R.id.title_container);
            title = root.findViewById(R.id.title);
            add = root.findViewById(R.id.action_add);
            ViewHelper.setClickListener(this, title, add);
        }

        @Override
        public void onClick(View view)
        {
            if (activity == null)
                return;
            switch(view.getId())
            {
                case R.id.action_add:
                {
                    addChat();
                    break;
                }
                case R.id.title:
                {
                    if (layoutManager != null)
                        layoutManager.scrollToPositionWithOffset(0, 0);
                    break;
                }
            }
        }

        public void addChat()
        {
            if (activity == null)
                return;
            ChatAddActivity.startActivity(activity, null);
        }
    }

    private void stopRefreshTimer()
    {
        // cancel stops future runs. A run already in progress may still finish, and run re-checks
        // the activity before touching anything.
        if (mTimer != null)
            mTimer.cancel();
    }

    private void startRefreshTimer()
    {
        try {
            // A new Timer and TimerTask are created each time, because neither a cancelled Timer
            // nor a TimerTask that was already scheduled can be scheduled again.
            mTimer = new Timer();
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer's background thread. The activity check drops runs after
                    // detach, and the redraw is posted to the UI thread because views may only be
                    // touched there.
                    Activity activity = getActivity();
                    if (activity == null)
                        return;
                    // Only redraws the existing rows; no data is fetched.
                    activity.runOnUiThread(() -> mAdapter.notifyDataSetChanged());
                }
            };
            mTimer.schedule(mTimerTask, REFRESH_INTERVAL, REFRESH_INTERVAL);
        }
        catch (IllegalStateException e)
        {
            // On failure the error is logged, and no periodic redraw runs until the next onResume.
            Timber.e(e);
            return;
        }

    }
}
