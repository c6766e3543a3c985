/*
 * Lists the members of one chat for a ChatUsersActivity and lets the current user leave the chat,
 * delete it, or remove others. An EndlessRecyclerOnScrollListener drives loading: the first load
 * is posted after the view is created, and each onLoadMore asks ChatRepository for the chat tagged
 * with CORRELATION. The reply arrives on the repository's Otto bus, which is registered only
 * between onResume and onPause. onData stores it in mChat and adds its users to the adapter.
 * ChatItemRealm events on the same bus update mChat and the adapter, and close the screen when the
 * current user has left.
 */
package com.bravelin.view.fragment.chat;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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
import com.bravelin.adapters.ChatUsersAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.ChatRepository;
import com.bravelin.apichat.data.Chat;
import com.bravelin.apichat.data.ChatUser;
import com.bravelin.apichat.retrofit.AppicChatClient;
import com.bravelin.apichat.retrofit.AppicChatServiceGenerator;
import com.bravelin.db.realm.chat.ChatItemRealm;
import com.bravelin.job.ChatRemoveJob;
import com.bravelin.job.ChatRemoveUserJob;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.chat.ChatUsersActivity;
import com.bravelin.view.dialog.ConfirmDeleteDialog;
import com.bravelin.view.dialog.InviteDialog;
import com.bravelin.view.fragment.BaseFragment;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.bravelin.view.widget.recyclerview.RecyclerViewWithEmpty;
import com.squareup.otto.Subscribe;

public class ChatUsersFragment extends BaseFragment implements APIActivity, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, EndlessRecyclerOnScrollListener.OnLoadMoreListener
{
    /**
     * Tags this screen's chat requests, so onData ignores replies to requests made elsewhere.
     */
    public static final String CORRELATION = "ChatUsersFragment";

    private RecyclerViewWithEmpty mRecycler;
    private View mEmpty;
    private SwipeRefreshLayout mPullRefresh;
    private ChatUsersAdapter mAdapter;
    private PreCachingLinearLayoutManager mLayoutManager;
    private EndlessRecyclerOnScrollListener mScrollListener;
    private TitleComponent mTitleComponent;
    private String mId;
    private String mYou;
    private AppicChatClient mService;
    private Chat mChat;

    public ChatUsersFragment()
    {
    }

    /**
     * args must not be null; only the chat id is copied.
     */
    public static ChatUsersFragment instance(Bundle args)
    {
        ChatUsersFragment f = new ChatUsersFragment();

        Bundle b = new Bundle();
        b.putString("com.bravelin.extra.ID", args.getString("com.bravelin.extra.ID"));
        f.setArguments(b);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_chat_users, container, false);
        Activity activity = getActivity();
        if (activity == null)
            return root;

        Bundle args = getArguments();
        if (args != null)
        {
            mId = args.getString("com.bravelin.extra.ID");
        }

        // A chat id is required; without one the host activity is finished and no list is set up.
        if (TextUtils.isEmpty(mId))
        {
            activity.finish();
            return root;
        }

        mService = AppicChatServiceGenerator.createService(Session.instance().getToken());
        mYou = Session.instance().getUuid();

        mAdapter = new ChatUsersAdapter(activity, this);
        // The adapter gets the current user's uuid, and the same uuid decides in onClick whether a
        // delete means leaving the chat.
        mAdapter.setCurrentUser(mYou);

        int toolbarHeight = getToolbarHeight();

        mLayoutManager = new PreCachingLinearLayoutManager(activity);
        mLayoutManager.setExtraLayoutSpace(Tools.getScreenHeightPx(activity));
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, ChatUsersFragment.this);

        mTitleComponent = new TitleComponent(activity, root, mLayoutManager, mId);

        mEmpty = root.findViewById(R.id.empty);
        mRecycler = root.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(true);
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);
        mRecycler.setEmptyView(mEmpty);
        mRecycler.setEmptyDelay(300);

        mPullRefresh = root.findViewById(R.id.pull);
        // The spinner starts below the toolbar. With toolbarHeight = dpToPx(40), it moves from
        // that offset down to dpToPx(40) + dpToPx(40).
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

        if (mRecycler != null)
        {
            // Posted so the first load runs once the recycler is attached; mRecycler is null when
            // onCreateView returned early.
            mRecycler.post(() -> mScrollListener.load(mRecycler));
        }
    }

    @Override
    public void showProgress(boolean enable)
    {
        // Only turning progress off does anything; the refresh layout starts its own spinner on a
        // pull.
        if (mPullRefresh == null)
            return;

        if (!enable)
            mPullRefresh.setRefreshing(false);
    }

    @Override
    public void setProgressText(int resource)
    {
    }

    @Override
    public void showUnknownAPIError()
    {
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void showAPIError(String message)
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int resource)
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        Toast.makeText(activity, resource, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int resource1, int resource2)
    {
        showAPIError(getString(resource1), getString(resource2));
    }

    @Override
    public void showAPIError(String message1, String message2)
    {
        // Joins both messages with a single space into one toast.
        showAPIError(Tools.join(" ", new String[]{message1, message2}));
    }

    @Override
    public void onClick(View view)
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        switch (view.getId())
        {
            case R.id.item:
                ChatUser item = mAdapter.getItem(view);
                if (item != null)
                    PageActivity.startActivity(activity, item.getUuid());
                break;

            case R.id.delete_button:
                // Delete needs a loaded chat, because the admin check and job ids come from mChat.
                if (mChat == null)
                    return;
                int index = mAdapter.getPosition(view);
                if (index < 0)
                    return;

                final ChatUser u = mAdapter.getItem(index);
                if (u == null)
                    return;

                // The user's own row means leaving: an admin gets the delete-chat wording, others
                // the leave wording. Both confirm by queuing a ChatRemoveJob for the whole chat.
                if (u.is(mYou))
                {
                    final boolean admin = mChat.isAdmin(mYou);

                    ConfirmDeleteDialog dialog = new ConfirmDeleteDialog(
                            activity,
                            admin ? R.string.dialog_confirm_delete_chat_title : R.string.dialog_confirm_leave_chat_title,
                            admin ? R.string.delete : R.string.leave
                    );
                    dialog.setListener(new SuccessHandler() {
                        @Override
                        public void onSuccess()
                        {
                            JobManagerProvider.getInstance()
                                    .provide()
                                    .addJobInBackground(new ChatRemoveJob(Session.instance().getToken(), mChat.getUuid()));

                            // The host is finished with a true result one second after the job is
                            // queued.
                            new Handler().postDelayed(() -> finishAfterLeaving(), 1000);
                        }
                    });
                    dialog.show();
                    break;
                }

                // Other members can be removed only by an admin; for anyone else the button does
                // nothing.
                if (mChat.isAdmin(mYou))
                {
                    // The row index is captured at click time, and the row is dropped from the
                    // adapter as soon as the job is queued, without waiting for the server.
                    final int position = index;
                    ConfirmDeleteDialog dialog = new ConfirmDeleteDialog(activity, R.string.dialog_confirm_delete_chat_user_title);
                    dialog.setListener(new SuccessHandler() {
                        @Override
                        public void onSuccess()
                        {
                            JobManagerProvider.getInstance()
                                    .provide()
                                    .addJobInBackground(new ChatRemoveUserJob(Session.instance().getToken(), mChat.getUuid(), u.getUuid()));
                            mAdapter.removeAt(position);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                    dialog.show();
                }
                break;
        }
    }

    private void finishAfterLeaving()
    {
        FragmentActivity c = getActivity();
        // Only a ChatUsersActivity host is finished with a result; under any other host nothing
        // happens.
        if (c == null || !(c instanceof ChatUsersActivity))
            return;
        ((ChatUsersActivity) c).finishWithResult(true);
    }

    @Override
    public void onResume()
    {
        startTimeSpent();

        super.onResume();

        // Bus events are received only while resumed, so a reply that arrives while paused is
        // never seen by onData.
        ChatRepository.instance().getBus().register(this);

        // A load still in flight at pause lost its reply. The page counter is stepped back by one,
        // never below -1 (for example 0 becomes -1), and the load is marked finished, so the
        // listener can request that page again.
        if (mScrollListener.isLoading())
        {
            mScrollListener.setPage(Math.max(-1, mScrollListener.getPage() - 1));
            mScrollListener.setLoaded(mRecycler);
        }
    }

    @Override
    public void onPause()
    {
        ChatRepository.instance().getBus().unregister(this);

        super.onPause();
    }

    private int getToolbarHeight()
    {
        return Tools.dpToPx(40);
    }

    @Override
    public void onRefresh()
    {
        showProgress(true);

        // Resets paging to its start state and empties the list before marking the load done, so
        // the list is rebuilt from a fresh request.
        mScrollListener.setPage(-1);
        mScrollListener.resumeLoading();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mScrollListener.setLoaded(mRecycler);
    }

    @Override
    public void onLoadMore(int page)
    {
        // The page number is not used: each call requests the whole chat again, tagged with
        // CORRELATION.
        ChatRepository.instance().requestChat(mId, CORRELATION, false);
    }

    @Override
    public void onFinishLoading(boolean hasNext)
    {
    }

    @Subscribe
    public void onData(ChatRepository.ChatEvent e)
    {
        // Stops the refresh spinner for any chat event, even one that is then ignored by the
        // filter below.
        showProgress(false);

        if (e == null || !e.isUuid(mId) || !e.isCorrelation(CORRELATION))
            return;

        if (getActivity() == null)
            return;

        showProgress(false);

        // A failed or empty reply shows a toast and ends loading with false.
        if (e.hasError() || !e.hasResult())
        {
            showUnknownAPIError();
            mScrollListener.stopLoading(false);
            return;
        }

        mChat = e.getResult();
        if (mTitleComponent != null)
            mTitleComponent.toggleInvite(mChat.isAdmin(mYou));
        if (mChat == null || mChat.users == null)
        {
            showUnknownAPIError();
            mScrollListener.stopLoading(false);
            return;
        }

        // Loading ends with true before the users are added. The admin id is set first, so the
        // adapter can mark the admin row, and the list is sorted after adding.
        mScrollListener.stopLoading(true);
        mAdapter.setChatAdmin(mChat.external_admin_id);
        mAdapter.addAll(mChat.users);
        mAdapter.sort();
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onChatEvent(ChatItemRealm e) {
        // Only non-message events for the loaded chat are handled; mChat and the adapter both
        // apply the change.
        if (e == null || !e.isChat(mChat) || e.isKindMessage())
            return;
        mChat.handle(e, mYou, false);

        mAdapter.handle(e);

        // When the event says the current user left, ChatFragment is told the chat was removed and
        // the screen closes.
        if (e.isKindLeft() && e.isUser(mYou)) {
            ChatFragment.onChatRemoved(e.realmGet$cid());
            finishAfterLeaving();
        }
    }

    public void onChatMessage(BaseActivity activity, ChatItemRealm e)
    {
        if (activity == null || e == null)
            return;

        // Messages for other chats raise the activity's badge; messages for this chat leave it
        // unchanged.
        if (!e.isChat(mId))
            activity.onChatMessageIncreaseBadge();
    }

    /**
     * Manages the header: tapping the title scrolls the list back to the top, and the add action
     * opens an invite dialog for this chat. onData shows the add action only to admins.
     */
    private static class TitleComponent implements View.OnClickListener
    {
        private Activity activity;
        private View root;
        private View add;
        private TextView title;
        private LinearLayoutManager layoutManager;
        private String chatId;

        public TitleComponent(Activity activity, View root, LinearLayoutManager layoutManager, String chatId)
        {
            // With a null activity every field stays null, and onClick and showInvite return at
            // once.
            if (activity == null)
                return;

            this.activity = activity;
            this.layoutManager = layoutManager;
            this.chatId = chatId;

            this.root = root.findViewById(R.id.title_container);
            this.title = this.root.findViewById(R.id.title);
            this.add = this.root.findViewById(R.id.action_add);

            ViewHelper.setClickListener(this, this.title, add);
        }

        @Override
        public void onClick(View view)
        {
            if (activity == null)
                return;

            switch (view.getId())
            {
                case R.id.title:
                    if (layoutManager != null)
                        layoutManager.scrollToPositionWithOffset(0, 0);
                    break;

                case R.id.action_add:
                    showInvite();
                    break;
            }
        }

        public void toggleInvite(boolean visible)
        {
            ViewHelper.setVisible(add, visible);
        }

        public void showInvite()
        {
            if (activity == null)
                return;

            InviteDialog dialog = new InviteDialog(activity);
            dialog.setObjectId(chatId);
            // The dialog is tied to this chat's id and labelled with the group_chat sharing
            // context.
            dialog.setSharingContext("group_chat");
            dialog.show();
        }
    }
}
