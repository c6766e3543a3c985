/*
 * Shows the chats that belong to one event, loaded page by page, with pull-to-refresh and per-chat
 * actions such as mute, report, leave, delete and rename. onCreateView reads the event id and
 * builds two adapters: one for the paged list and one for placeholder chats shown inside the empty
 * view. It then wires the recycler to an endless scroll listener, and the first load is posted
 * from onViewCreated. onLoadMore asks the chat repository for a page tagged with mCaller. Answers
 * arrive through the bus subscribers, which are registered only between onResume and onPause.
 * onResume also requests the event details that drive the theme, starts a 5-second timer that
 * rebinds the rows, and calls onRefresh, which clears the list and rewinds paging.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.ChatsAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.ChatRepository;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.contracts.ReportContract;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.UITheme;
import com.bravelin.apichat.data.Chat;
import com.bravelin.apichat.retrofit.AppicChatClient;
import com.bravelin.apichat.retrofit.AppicChatServiceGenerator;
import com.bravelin.chat.ChatEventBadgeManager;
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
import com.bravelin.view.activity.EventChatEmptyActivity;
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
import com.bravelin.view.fragment.chat.ChatFragment;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.bravelin.view.widget.recyclerview.RecyclerViewWithEmpty;
import com.squareup.otto.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 * Acts as its own API callback target, as the click handler for rows and the options dialog, as
 * the swipe refresh listener and as the scroll listener's load-more callback.
 */
public class EventChatsFragment extends BaseFragment implements APIActivity, View.OnClickListener, 
		SwipeRefreshLayout.OnRefreshListener,
		EndlessRecyclerOnScrollListener.OnLoadMoreListener {

	/**
	 * Event id from the arguments; zero or below makes onCreateView finish the host activity.
	 */
	private int mId;

	private String mCaller;

	/**
	 * Uuid of the signed-in user, used for the admin and membership checks behind the options and
	 * delete logic.
	 */
	private String mYou;

	private AppicChatClient mService;

	private ChatsAdapter mAdapter;

	/**
	 * Feeds mEmptyRecycler inside the empty view with placeholder chats built from the event name
	 * once the event details arrive.
	 */
	private ChatsAdapter mEmptyAdapter;

	private RecyclerViewWithEmpty mRecycler;

	private DividerItemDecoration mRecyclerDividerItemDecoration;
	
	private SwipeRefreshLayout mPullRefresh;
	
	private View mEmpty;
	
	private View mEmptyButton;

	private RecyclerView mEmptyRecycler;

	private EndlessRecyclerOnScrollListener mScrollListener;

	private PreCachingLinearLayoutManager mLayoutManager;
	
	/**
	 * Null until onData(EventDataChangedRequest) accepts a result, so the empty-chat screen may be
	 * opened with a null name.
	 */
	private Event mEvent;
	
	private TitleComponent mTitleComponent;

	/**
	 * Null until setUI runs; it is passed to the options and report dialogs as it stands at that
	 * moment.
	 */
	private UITheme mUI;
	
    private static final long REFRESH_INTERVAL = 5 * 1000;
    
    private Timer mTimer;
    
    private TimerTask mTimerTask;
	
	/**
	 * Only the event id is copied; a missing id becomes -1, which onCreateView then treats as
	 * invalid.
	 */
	public static EventChatsFragment instance(Bundle arguments) {
		EventChatsFragment fragment = new EventChatsFragment();
		Bundle args = new Bundle();
		
		args.putInt("com.bravelin.extra.EVENTID", arguments.getInt("com.bravelin.extra.EVENTID", -1));
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// Inflated before any checks so that a view can be returned even when setup stops early.
		View layout = inflater.inflate(R.layout.fragment_event_chats, container, false);
		Activity activity = getActivity();

		if (activity == null) {
			return layout;
		}

		Bundle extras = getArguments();

		if (extras != null) {
			mId = extras.getInt("com.bravelin.extra.EVENTID", -1);
		}

		// Catches both the -1 default and a missing arguments bundle, because mId then keeps its
		// field default of 0; every later field stays null in that case.
		if (mId <= 0) {
			activity.finish();
			return layout;
		}

		// This is the correlation tag for bus requests and responses. Event 42 gives
		// "com.bravelin.view.fragment.EventChatsFragment42", so fragments for different events
		// don't consume each other's results.
		mCaller = EventChatsFragment.class.getName() + mId;
		// Token and uuid are read from the session once per view creation, so a later session
		// change is not seen until the view is rebuilt.
		mService = AppicChatServiceGenerator.createService(Session.instance().getToken());
		mYou = Session.instance().getUuid();
		mAdapter = new ChatsAdapter(activity, this);

		mAdapter.setCurrentUser(mYou);
		mAdapter.setEvent(mId);

		// A second adapter with the same user and event keeps the placeholder rows apart from the
		// paged list, so clearing one does not touch the other.
		mEmptyAdapter = new ChatsAdapter(activity, this);
		mEmptyAdapter.setCurrentUser(mYou);
		mEmptyAdapter.setEvent(mId);

		int toolbarHeight = getToolbarHeight();
		mLayoutManager = new PreCachingLinearLayoutManager(activity);
		// Extra layout space of one screen height lets rows beyond the visible area be laid out
		// early.
		mLayoutManager.setExtraLayoutSpace(Tools.getScreenHeightPx(activity));

		mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this);

		// The title component gets the layout manager so that tapping the title can scroll the
		// list back to the top.
		mTitleComponent = new TitleComponent(activity, layout, mLayoutManager);
		mTitleComponent.setEventId(mId);
		// One decoration instance is added to both recyclers, so the recolouring in setUI affects
		// both lists.
		mRecyclerDividerItemDecoration = new DividerItemDecoration(activity, mLayoutManager.getOrientation());


		mEmpty = layout.findViewById(R.id.empty);
		mEmptyRecycler = layout.findViewById(R.id.empty_recycler);

		mEmptyRecycler.hasFixedSize();
		mEmptyRecycler.addItemDecoration(mRecyclerDividerItemDecoration);
		mEmptyRecycler.setLayoutManager(new LinearLayoutManager(activity));
		mEmptyRecycler.setAdapter(mEmptyAdapter);
		ViewHelper.disableItemChangeAnimations(mEmptyRecycler, false);

		mRecycler = layout.findViewById(R.id.recycler);
		mRecycler.setHasFixedSize(true);
		mRecycler.addItemDecoration(mRecyclerDividerItemDecoration);
		mRecycler.addOnScrollListener(mScrollListener);
		mRecycler.setLayoutManager(mLayoutManager);
		mRecycler.setAdapter(mAdapter);
		ViewHelper.disableItemChangeAnimations(mRecycler, false);
		// The empty view is shown only when the adapter has no rows, after a delay of 1000, so
		// brief empty moments during a refresh do not flash it.
		mRecycler.setEmptyView(mEmpty);
		mRecycler.setEmptyDelay(1000);

		mPullRefresh = layout.findViewById(R.id.pull);
		// The spinner starts at the 40dp toolbar height and ends 40dp further down, so it appears
		// below the toolbar.
		mPullRefresh.setProgressViewOffset(
				false,
				toolbarHeight,
				toolbarHeight + Tools.dpToPx(40));
		mPullRefresh.setColorSchemeColors(
				ContextCompat.getColor(activity, R.color.appic),
				Color.BLACK);
		mPullRefresh.setProgressBackgroundColorSchemeColor(
				ContextCompat.getColor(activity, R.color.appic_toolbar_bg));
		mPullRefresh.setOnRefreshListener(this);

		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (mRecycler != null) {
			// Posting defers the first page request until the recycler has been attached and can
			// be measured.
			mRecycler.post(() -> mScrollListener.load(mRecycler));
		}
	}

	@Override
	public void showProgress(boolean enable) {
		// Only hides the spinner; a call with true does nothing, so the spinner otherwise appears
		// only through the user's pull gesture.
		if (mPullRefresh != null && !enable) {
			mPullRefresh.setRefreshing(false);
		}
	}

	@Override
	public void showUnknownAPIError() {
		showAPIError(R.string.error_api_unknown);
	}
	
	@Override
	public void showAPIError(String text) {
		FragmentActivity activity = getActivity();

		if (activity == null) {
			return;
		}

		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}	

	@Override
	public void showAPIError(int resId) {
		FragmentActivity activity = getActivity();

		if (activity == null) {
			return;
		}

		Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void setProgressText(int progressResId) {
	}
	
	@Override
	public void showAPIError(int typeResId, int commandResId) {
		showAPIError(getString(typeResId), getString(commandResId));
	}

	@Override
	public void showAPIError(final String typeText, final String commandText) {
		// Joins the two parts with a space, so "Network" and "failed" give the toast text "Network
		// failed".
		showAPIError(Tools.join(" ", new String[]{typeText, commandText}));
	}

	@Override
	public void onClick(View view) {
		Activity activity = getActivity();

		if (activity == null) {
			return;
		}

		final int resId = view.getId();

		if (resId == R.id.item) {
			// A row with no chat behind it, or the event's dummy row, opens the empty-event screen
			// instead of a chat.
			Chat chat = mAdapter.getItem(view);

			if (chat == null || chat.isEventDummy()) {
				EventChatEmptyActivity.startActivity(activity, mId, this.mEvent == null ? null : this.mEvent.name);
			}else {
				ChatActivity.startActivity(activity, chat.getUuid());
			}
		} else if (resId == R.id.delete_button) {
			// A negative position means the tapped view is not matched to an adapter row, and the
			// tap is then ignored.
			int position = mAdapter.getPosition(view);

			if (position >= 0) {
				final Chat chat = mAdapter.getItem(position);

				deleteChat(chat, position);
			}
		} else if(resId == R.id.more_button) {
			// handle more button...
			int position = mAdapter.getPosition(view);

			if(position < 0) {
				return;
			}
			final Chat chat = mAdapter.getItem(position);
			if(chat == null) {
				return;
			}

			final ChatOptionsDialog dialog = new ChatOptionsDialog(activity);
			dialog.setUI(this.mUI);
			// Option visibility is set once the dialog reports it has been created. Report is
			// offered only to non-admins on chats with a message, delete or leave only to admins
			// or members, and rename only to admins of chats with the name feature.
			dialog.setOnCreatedListener(new SuccessHandler() {
				@Override
				public void onSuccess() {
					dialog.toggleOption(R.id.option_0, chat.hasFeatureParticipants());
					dialog.toggleOption(R.id.option_1, chat.hasFeatureInvite());
					dialog.toggleOption(R.id.option_2, !chat.isAdmin(mYou) && chat.message != null);
					dialog.setMuteLevel(chat.getMuteLevel());
					dialog.setOption(R.id.option_4, chat.isAdmin(mYou) ? R.string.delete_chat_title : R.string.leave_chat_title);
					dialog.toggleOption(R.id.option_4, chat.isAdmin(mYou) || chat.hasUser(mYou));
					dialog.toggleOption(R.id.option_5, chat.isAdmin(mYou) && chat.hasFeatureName());
				}
			});
			dialog.setListener(new SuccessHandler() {
				@Override
				public void onSuccess() {
					// Position and chat are those captured when the dialog opened, so the muted
					// row or removed index refers to that moment.
					final FragmentActivity currentActivity = getActivity();
					if(currentActivity == null) {
						return;
					}
					switch(dialog.getSelection()) {
						case R.id.option_0:
							ChatUsersActivity.startActivity(activity, chat.getUuid());
							return;
						case R.id.option_1:
							final InviteDialog inviteDialog = new InviteDialog(activity);
							inviteDialog.setObjectId(chat.getUuid());
							inviteDialog.setSharingContext("group_chat");
							inviteDialog.show();
							return;
						case R.id.muting_option_all:
						case R.id.muting_option_mentions:
						case R.id.muting_option_off:
							// The mute job is queued in the background while the row, the mute
							// manager and the toast are updated at once, without waiting for the
							// job's result.
							final int muteLevel = dialog.getMuteLevel();
							JobManagerProvider.getInstance().provide().
									addJobInBackground(new ChatMuteJob(Session.instance().getToken(), chat.getUuid(), mYou, muteLevel));
							chat.muted_level = muteLevel;
							mAdapter.notifyItemChanged(position);
							ChatMutedManager.instance().setMuted(chat.getUuid(), chat.getMuteLevel());
							Toast.makeText(currentActivity,
									(chat.isMutedAny() ? R.string.muted : R.string.unmuted),
									Toast.LENGTH_SHORT).show();
							return;
						case R.id.option_2:
							// Reporting first requires login. Reasons option_6 and option_7 open a
							// free-text dialog whose text is sent as the comment, and any other
							// reason is queued as a "chat" report straight away.
							LoginActivity.authorize(activity, new SuccessHandler() {
								@Override
								public void onSuccess() {
									if (activity == null) {
										return;
									}

									final ReportContract data = new ReportContract();
									data.chat_uuid = chat.getUuid();
									final PostReportDialog postReportDialog = new PostReportDialog(activity, R.string.report_chat_title);
									postReportDialog.setUI(mUI);
									postReportDialog.setSelection(0);
									postReportDialog.setListener(new SuccessHandler() {
										@Override
										public void onSuccess() {
											if (activity == null) {
												return;
											}

											int reason = postReportDialog.getSelection();
											data.reason = ReportContract.getReasonFromReportPostSelection(reason);

											if (reason != R.id.option_6 && reason != R.id.option_7) {
												JobManagerProvider.getInstance().provide()
														.addJobInBackground(new ReportJob(Session.instance().getToken(), "chat", data));
												Toast.makeText(activity, R.string.sent, Toast.LENGTH_SHORT).show();
												return;
											}

											final ReportProblemDialog dialogReportOther = new ReportProblemDialog(activity, null);
											dialogReportOther.setListener(new SuccessHandler() {
												@Override
												public void onSuccess() {
													if (activity == null) {
														return;
													}

													data.comment = dialogReportOther.getText();
													JobManagerProvider.getInstance().provide()
															.addJobInBackground(new ReportJob(Session.instance().getToken(), "chat", data));
													Toast.makeText(activity, R.string.sent, Toast.LENGTH_SHORT).show();
												}
											});
											dialogReportOther.show();
										}
									});
									postReportDialog.show();
								}
							});
							return;
						case R.id.option_4:
							deleteChat(chat, position);
							return;
						case R.id.option_5:
							ChatRenameActivity.startActivity(activity, chat.getUuid(), chat.name);
					}
				}
			});
			dialog.show();
		}
	}

	private void deleteChat(final Chat chat, final int position) {
		if (chat == null) {
			return;
		}

		final Activity activity = getActivity();

		if (activity == null) {
			return;
		}

		// Decides whether the row disappears locally. For example, a non-admin leaving a public
		// chat in this event (mId above zero) keeps the row and only gets a "left" toast.
		final boolean admin = chat.isAdmin(mYou);
		final boolean chatWillBeRemoved =
				admin ||
						chat.isTypeBasic() ||
						chat.isTypeGroup() ||
						(chat.isTypePublic() && mId == -1);

		final ConfirmDeleteDialog dialog = new ConfirmDeleteDialog(
				activity,
				admin ?
						R.string.dialog_confirm_delete_chat_title :
						R.string.dialog_confirm_leave_chat_title,
				admin ? R.string.delete : R.string.leave);
		dialog.setListener(new SuccessHandler() {
			@Override
			public void onSuccess() {
				// The remove job is queued before the list changes, and the row is dropped without
				// waiting for the server.
				JobManagerProvider.getInstance().provide().
						addJobInBackground(new ChatRemoveJob(Session.instance().getToken(), chat.getUuid()));

				// Remove from list
				if (chatWillBeRemoved) {
					ChatFragment.onChatRemoved(chat.getUuid());
					// Removes by the position captured at tap time, and then redraws the whole
					// list.
					mAdapter.removeAt(position);
					mAdapter.notifyDataSetChanged();
				}
				else if (activity != null){
					Toast.makeText(
							activity,
							activity.getString(
									R.string.chat_event_format_left,
									activity.getString(R.string.you)),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		dialog.show();
	}

	@Override
	public void onResume() {
		startTimeSpent();
		super.onResume();

		// Registering before the event request is sent means the reply can be received once it is
		// posted on this bus.
		CommunityRepository.instance().getBus().register(this);
		EventsRepository.instance().requestEvent(mId, false, mCaller);
		startRefreshTimer();
		// Every resume clears the list and reloads from the start, so data loaded before a pause
		// is not kept.
		onRefresh();
	}
	
	@Override
	public void onPause() {
		// After unregistering, replies to requests made before the pause are no longer received.
		CommunityRepository.instance().getBus().unregister(this);
		stopRefreshTimer();
		super.onPause();
	}

	@Subscribe
	public void onData(ChatRepository.OverviewEvent event) {
		// Stops the spinner for every overview event, including ones for other callers that are
		// ignored just below.
		showProgress(false);

		// Skips events that carry an id or whose correlation tag is not this fragment's.
		if (event == null || event.hasId() || !event.isCorrelation(mCaller)) {
			return;
		}

		FragmentActivity activity = getActivity();

		if (activity == null) {
			return;
		}

		showProgress(false);

		// On an error or a missing result, the listener stops loading with false, the same
		// argument it gets for a non-empty last page.
		if (event.hasError() || !event.hasResult()) {
			showUnknownAPIError();
			mScrollListener.stopLoading(false);
			return;
		}

		if (event.hasResult() && event.result.isRestricted()) {
			Toast.makeText(activity, R.string.error_chat_restricted, Toast.LENGTH_SHORT).show();
		}

		// stopLoading gets true only for a present but empty result. A non-empty last page stops
		// further paging with false, yet its rows are still added below.
		if (event.result == null || event.result.isEmpty() || !event.result.hasMore()) {
			// Stop loading completely
			mScrollListener.stopLoading(event.result != null && event.result.isEmpty());
		}

		// The badge manager receives the result even when it is empty, before the early return.
		ChatEventBadgeManager.instance().handle(mId, event.result);

		if (event.result == null || event.result.isEmpty()) {
			return;
		}

		ChatMutedManager.instance().setMuted(event.result.data);
		mAdapter.setCurrentUser(event.result.you);
		// Rows are appended, so after onRefresh has cleared the adapter each page adds to the rows
		// of earlier pages.
		mAdapter.addAll(event.result.data);
		mAdapter.ensureEventDefault(activity);
		mAdapter.notifyDataSetChanged();
		// Marks the current load as finished so the scroll listener can request the next page.
		mScrollListener.setLoaded(mRecycler);
	}

	@Subscribe
	public void onData(EventsRepository.EventDataChangedRequest event) {
		// Accepts only a successful reply with a result for this event that was requested under
		// this fragment's tag.
		if (event == null || event.id != mId || !event.isCaller(mCaller) ||
				event.hasError() || event.result == null) {
			return;
		}

		mEvent = event.result;
		// Clearing first keeps repeated event replies from piling up duplicate placeholders.
		mEmptyAdapter.clear();
		mEmptyAdapter.addAll(
				ChatsAdapter.buildEmptyChats(
						getActivity(),
						mEvent == null ? null : mEvent.name));

		mEmptyAdapter.notifyDataSetChanged();

		// Color changes
		setUI(mEvent);
	}

	@Subscribe
	public void onChatEvent(ChatItemRealm item) {
		if (item == null) {
			return;
		}

		mAdapter.handle(item);

		// When the current user joins a chat, the whole list is reloaded instead of patched.
		if (item.isKindJoined() && item.isUser(mYou)) {
			// Just re-fetch the entire group
			onRefresh();
		}
	}

	private void setUI(Event event) {
		Context context = getContext();

		if (context == null) {
			return;
		}

		// Without a theme on the event, a default theme is built that follows the device's dark
		// mode setting.
		mUI = event != null && event.ui != null ?
				event.ui :
				UITheme.buildDefault(
						context,
						ViewHelper.isDarkMode(context, false));

		mUI.setBackground(mPullRefresh);
		mPullRefresh.setColorSchemeColors(mUI.getPrimaryColor(), Color.BLACK);

		if (mTitleComponent != null) {
			mTitleComponent.setUI(mUI);
		}

		// The divider is recoloured only for a custom theme; with the default theme it keeps its
		// previous drawable.
		if (!mUI.isDefault() && mRecyclerDividerItemDecoration != null) {
			mRecyclerDividerItemDecoration.setDrawable(
					new ColorDrawable(mUI.getBackgroundTextColor()));
		}

		if (mAdapter != null) {
			mAdapter.setUI(mUI);
			mAdapter.setEventPhoto(event == null ? null : event.photo);
			mAdapter.setEventName(event == null ? null : event.name);
			// Only the main adapter gets ensureEventDefault here; the placeholder adapter is
			// filled in onData instead.
			mAdapter.ensureEventDefault(context);
			mAdapter.notifyDataSetChanged();
		}

		if (mEmptyAdapter != null) {
			mEmptyAdapter.setUI(mUI);
			mEmptyAdapter.setEventPhoto(event == null ? null : event.photo);
			mEmptyAdapter.setEventName(event == null ? null : event.name);
			mEmptyAdapter.notifyDataSetChanged();
		}
	}
	
	private int getToolbarHeight() {
		return Tools.dpToPx(40);
	}
	
	@Override
	public void onRefresh() {
		// The fields are null when onCreateView stopped early, for example on an invalid event id,
		// and this method is then also reached from onResume.
		if (mScrollListener == null || mAdapter == null) {
			return;
		}

		showProgress(true);
		// Drop all data...
		mScrollListener.setPage(-1);
		mScrollListener.resumeLoading();
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
		// Marking the load finished on the now-empty list lets the listener fetch pages again.
		mScrollListener.setLoaded(mRecycler);
	}
	
	@Override
	public void onFinishLoading(boolean atStart) {
	}


	@Override
	public void onLoadMore(int page) {

		// Only sends the request; the page comes back through onData(OverviewEvent), matched by
		// mCaller.
		ChatRepository.instance().requestOverviewOfEvent(page, mCaller, false, mId);
	}

	private void stopRefreshTimer() {
		// Cancelling stops any further runs; startRefreshTimer builds a new Timer on the next
		// resume.
		if (mTimer != null) {
	        mTimer.cancel();
		}
    }

	private void startRefreshTimer() {
		// An IllegalStateException from scheduling is logged instead of being thrown out of
		// onResume.
		try {
			//set a new Timer
			mTimer = new Timer();

			//initialize the TimerTask's job
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					Activity activity = getActivity();

					if (activity == null) {
						return;
					}

					// The task runs on the timer's background thread, so the adapter is notified
					// through the activity's UI thread.
					activity.runOnUiThread(() -> mAdapter.notifyDataSetChanged());
				}
			};

			//schedule the timer, after the first 5000ms the TimerTask will run every 5000ms
			mTimer.schedule(mTimerTask, REFRESH_INTERVAL, REFRESH_INTERVAL);
		} catch (IllegalStateException exc) {
			Timber.e(exc);
		}
	}

	/**
	 * Header bar holding the list title and an add button that opens chat creation for the event.
	 */
	private static class TitleComponent implements View.OnClickListener {

		private Activity activity;

		private LinearLayoutManager layoutManager;

		private View root;

		private View add;

		private TextView addText;

		private ImageView addIcon;

		private TextView title;

		private int id;

		/**
		 * With a null activity no views are looked up, and the click handlers and addChat then
		 * return at once.
		 */
		public TitleComponent(Activity activity, View view, LinearLayoutManager layoutManager) {
			if (activity == null) {
				return;
			}

			this.activity = activity;
			this.layoutManager = layoutManager;
			this.root = view.findViewById(R.id.title_container);
			this.title = root.findViewById(R.id.title);
			this.add = root.findViewById(R.id.action_add);
			this.addText = root.findViewById(R.id.action_add_text);
			this.addIcon = root.findViewById(R.id.action_add_icon);

			ViewHelper.setClickListener(this, this.title, this.add);
		}

		@Override
		public void onClick(View view) {
			if (activity == null) {
				return;
			}

			int resId = view.getId();

			if (resId == R.id.action_add) {
				addChat();
			}else if (resId == R.id.title) {
				if (layoutManager != null) {
					// Tapping the title scrolls the chat list back to its first row.
					layoutManager.scrollToPositionWithOffset(0, 0);
				}
			}
		}

		public void addChat() {
			if (activity == null) {
				return;
			}

			// Uses the id given through setEventId; it stays 0 if that setter was never called.
			ChatAddActivity.startActivity(activity, id);
		}


		public void setEventId(int id) {
			this.id = id;
		}



		/**
		 * Title text follows the background text colour, while the add button's text and icon use
		 * the primary text colour over a primary-coloured tint.
		 */
		public void setUI(UITheme ui) {
			ViewHelper.setTextColorInt(title, ui.getBackgroundTextColor());
			ViewHelper.setTextColorInt(addText, ui.getPrimaryTextColor());
			ViewHelper.setTintInt(addIcon, ui.getPrimaryTextColor());
			ViewHelper.setBackgroundTintInt(add, ui.getPrimaryColor());
		}
	}

}
