/*
 * Shows one chat conversation and lets the user send messages, reply, mention users, mute, report,
 * leave or delete. Messages come from a stored query for the chat id and are shown newest-first at
 * the bottom of a reversed list. Data arrives through ChatRepository bus events: the chat model,
 * its users, history pages and realtime items, each filtered by chat id and the CORRELATION tag.
 * onResume registers on the bus, requests the chat and restarts history paging. onPause stops the
 * user's typing signal, disposes any public-chat socket and unregisters. The loaded chat in mChat,
 * the connection flag and the reply target drive the header, the reconnecting banner and the reply
 * preview; outgoing messages, typing and read signals go through the ChatClient singleton.
 */
package com.bravelin.view.fragment.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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

import com.bravelin.R;
import com.bravelin.adapters.ChatAdapter;
import com.bravelin.adapters.ChatAdapterWithHeaders;
import com.bravelin.adapters.ChatUserAutocompleteRecyclerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.ChatRepository;
import com.bravelin.api.contracts.ReportContract;
import com.bravelin.api.contracts.ShareLinkClickResponse;
import com.bravelin.apichat.data.Chat;
import com.bravelin.apichat.data.ChatError;
import com.bravelin.apichat.data.ChatEvent;
import com.bravelin.apichat.data.ChatMessage;
import com.bravelin.apichat.data.ChatMessageMetadata;
import com.bravelin.apichat.data.ChatUser;
import com.bravelin.apichat.signalr.ChatClient;
import com.bravelin.chat.ChatMutedManager;
import com.bravelin.chat.ChatReadManager;
import com.bravelin.db.realm.chat.ChatDatabase;
import com.bravelin.db.realm.chat.ChatItemRealm;
import com.bravelin.job.ChatMuteJob;
import com.bravelin.job.ChatRemoveJob;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.ReportJob;
import com.bravelin.notification.NotificationsPermissionManager;
import com.bravelin.session.Session;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.EventMainActivity;
import com.bravelin.view.activity.FeedActivity;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.PhotoFullActivity;
import com.bravelin.view.activity.chat.ChatRenameActivity;
import com.bravelin.view.activity.chat.ChatUsersActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.ConfirmDeleteDialog;
import com.bravelin.view.dialog.InviteDialog;
import com.bravelin.view.dialog.PostReportDialog;
import com.bravelin.view.dialog.ReportProblemDialog;
import com.bravelin.view.dialog.chat.ChatMessageOptionsDialog;
import com.bravelin.view.dialog.chat.ChatOptionsDialog;
import com.bravelin.view.fragment.BaseFragment;
import com.bravelin.view.widget.RichContentEditText;
import com.bravelin.view.widget.mentions.MentionChatUser;
import com.bravelin.view.widget.mentions.Mentions;
import com.bravelin.view.widget.mentions.QueryListener;
import com.bravelin.view.widget.mentions.SuggestionsListener;
import com.bravelin.view.widget.recyclerview.DelayedOnScrollListener;
import com.bravelin.view.widget.recyclerview.OnItemClickListener;
import com.bravelin.view.widget.recyclerview.PaddingDecoration;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.bravelin.view.widget.recyclerview.RecyclerViewWithEmpty;
import com.bravelin.view.widget.recyclerview.stickyheaders.StickyRecyclerHeadersDecoration;
import com.bravelin.view.widget.swiperefresh.bottom.SwipeRefreshLayoutBottom;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.realm.OrderedRealmCollection;

import java.util.Date;
import java.util.UUID;

import timber.log.Timber;

/**
 * One instance serves as the click, bottom pull-to-refresh, endless-paging, mention-suggestion,
 * mention-query and item-click listener, so adapters, dialogs and widgets all call back into this
 * object.
 */
public class ChatFragment extends BaseFragment implements APIActivity,
		View.OnClickListener, SwipeRefreshLayoutBottom.OnRefreshListener, EndlessRecyclerOnScrollListener.OnLoadMoreListener,
		SuggestionsListener, QueryListener, DoneHandler<Object>, OnItemClickListener<Object> {

	/**
	 * Every ChatRepository request made here carries this tag, and each onData handler drops
	 * events with another correlation, so responses meant for other screens sharing the bus are
	 * ignored.
	 */
	public static final String CORRELATION = "ChatFragment";
	private EndlessRecyclerOnScrollListener mEndlessScrollListener;
	private RecyclerView mRecycler;
	private RecyclerView mAutocompleteRecycler;
	private PreCachingLinearLayoutManager mLayoutManager;
	private ChatAdapterWithHeaders mAdapter;
	private ChatUserAutocompleteRecyclerAdapter mAutocompleteAdapter;
	private StickyRecyclerHeadersDecoration mRecyclerDatesDecoration;
	private PaddingDecoration mRecyclerPaddingDecorator;
	private SwipeRefreshLayoutBottom mPullRefresh;
	/**
	 * Uuid of the shown chat, taken from the fragment arguments; when it is empty the host
	 * activity is finished before any other field is set.
	 */
	private String mId;
	/**
	 * Uuid of the signed-in user, used throughout to tell the user's own messages and events from
	 * other people's.
	 */
	private String mYou;
	private ImageView mPhoto;
	private TextView mName;
	private TextView mDescription;
	private View mMore;
	/**
	 * Header photo size in pixels (50dp), used both for the Picasso resize and for the
	 * rounded-corner transformation.
	 */
	private int mSize;
	private RichContentEditText mText;
	private ImageView mSend;
	private Mentions mMentions;
	private View mTextContainer;
	private KeyboardLayoutListener mKeyboardListener;
	/**
	 * Copied from IntentStarterActivity.Temp. While it is true, a missing chat result does not
	 * close the screen and the banner reads "joining". It is cleared on the first non-null chat.
	 */
	private boolean mFromInvite;
	/**
	 * Starts from ChatClient.isConnected() and is then updated only by "connection" ChatError
	 * events.
	 */
	private boolean mConnected;
	private View mReplyRightContainer;
	private View mReplayContainer;
	/**
	 * Message being replied to or quoted. Null hides the reply preview, and the field is cleared
	 * after a successful send or on cancel.
	 */
	private ChatItemRealm mReplying;
	private View mReplyCancel;
	private View mReplyLeftContainer;
	/**
	 * Reply preview holders: the left one is used for other people's messages, the right one for
	 * the user's own.
	 */
	private ChatAdapter.ChatItemViewHolder mReplyLeftViewHolder;
	private ChatAdapter.ChatItemViewHolder mReplyRightViewHolder;
	private View mReconnectingContainer;
	private TextView mReconnectingText;
	private FeedActivity.WarningWidget mWarning;
	private DelayedOnScrollListener mDelayedScrollListener;

	/**
	 * Copies only the chat ID extra into a fresh arguments Bundle, so other extras are dropped. A
	 * null extras Bundle throws a NullPointerException here.
	 */
	public static ChatFragment instance(Bundle extras) {
		ChatFragment fragment = new ChatFragment();

		// arguments passed to the fragment
		Bundle arguments = new Bundle();
		arguments.putString("com.bravelin.extra.ID", extras.getString("com.bravelin.extra.ID"));
		fragment.setArguments(arguments);

		return fragment;
	}

	/**
	 * Android recreates fragments through the public no-argument constructor, so the state must
	 * travel in the arguments set by instance().
	 */
	public ChatFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_chat, container, false);

		// Without an activity the layout is returned unwired and all view fields stay null; later
		// code guards on those nulls.
		final Activity c = getActivity();
		if (c == null) {
			return rootView;
		}

		// extras
		Bundle extras = getArguments();
		if (extras != null) {
			mId = extras.getString("com.bravelin.extra.ID");
		}
		if (TextUtils.isEmpty(mId)) {
			c.finish();
			return rootView;
		}

		// me
		mYou = Session.instance().getUuid();

		// RecyclerView
		mAdapter = new ChatAdapterWithHeaders(c, getQuery(), this);
		mAdapter.setCurrentUser(mYou);

		mLayoutManager = new PreCachingLinearLayoutManager(c);
		// Lays out one extra screen height beyond the viewport, so nearby rows are built before
		// they scroll into view.
		mLayoutManager.setExtraLayoutSpace(Tools.getScreenHeightPx(c));

		// With reverse layout and stack-from-end, adapter position 0 sits at the bottom. That is
		// why scrollToBottom targets position 0 and the scroll listener is marked reversed, so
		// paging triggers when scrolling towards older messages.
		mLayoutManager.setReverseLayout(true);
		mLayoutManager.setStackFromEnd(true);

		mEndlessScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this);
		mEndlessScrollListener.setReversed(true);
		mEndlessScrollListener.setIgnoreTotal(20);

		mRecyclerDatesDecoration = new StickyRecyclerHeadersDecoration(mAdapter);
		// Sticky date headers show only while the list scrolls and are hidden when scrolling
		// settles. The null checks matter because this listener exists before mRecycler is
		// assigned below.
		mDelayedScrollListener = new DelayedOnScrollListener() {
			@Override
			public void onScrollFinished() {
				if (mRecyclerDatesDecoration == null ||
						mRecycler == null) {
					return;
				}

				mRecyclerDatesDecoration.setHeadersVisible(false);
				mRecycler.invalidate();
			}

			@Override
			public void onScrollStarted() {
				if (mRecyclerDatesDecoration == null ||
						mRecycler == null) {
					return;
				}

				mRecyclerDatesDecoration.setHeadersVisible(true);
				mRecycler.invalidateItemDecorations();
			}
		};

		// warning
		View warningContainer = rootView.findViewById(R.id.nav_bottom_overlay);
		// The warning strip changes the footer height by 60dp. On each visibility change the
		// padding decoration and the refresh spinner offset are recomputed, decorations are
		// redrawn on the next frame and the list snaps to the newest message. mWarning.init() runs
		// before the padding decorator is created, so an early callback skips the padding, but the
		// constructor below reads getFooterHeight() anyway.
		mWarning = new FeedActivity.WarningWidget(warningContainer, mId, false);
		mWarning.setListener(new DoneHandler<Boolean>() {
			@Override
			public void onDone(Boolean isVisible) {
				if (mRecyclerPaddingDecorator != null) {
					mRecyclerPaddingDecorator.setBottomPadding(getFooterHeight());
				}

				if (mPullRefresh != null) {
					mPullRefresh.setSpinnerFinalOffset(getFooterHeight() + Tools.dpToPx(40));
				}

				if (mRecycler != null) {
					mRecycler.post(() -> {
						if (mRecycler != null) {
							mRecycler.invalidateItemDecorations();
						}
						scrollToBottom(true);
					});
				}
			}

			@Override
			public void onFailure(Throwable t) {
				// ignore
			}
		});
		mWarning.init();

		// RecyclerView & adapter
		mRecyclerPaddingDecorator = new PaddingDecoration(Tools.dpToPx(100), getFooterHeight(), true);

		mRecycler = rootView.findViewById(R.id.recycler);
		mRecycler.setHasFixedSize(true);
		mRecycler.addOnScrollListener(mEndlessScrollListener);
		mRecycler.addOnScrollListener(mDelayedScrollListener);
		mRecycler.setLayoutManager(mLayoutManager);
		mRecycler.setAdapter(mAdapter);
		mRecycler.addItemDecoration(mRecyclerPaddingDecorator);
		mRecycler.addItemDecoration(mRecyclerDatesDecoration);
		ViewHelper.disableItemChangeAnimations(mRecycler, false);

		// SwipeRefreshLayout
		mPullRefresh = rootView.findViewById(R.id.pull);
		// Puts the bottom refresh spinner 40dp past the footer height, so it moves with the
		// warning strip as well.
		mPullRefresh.setSpinnerFinalOffset(getFooterHeight() + Tools.dpToPx(40));
		mPullRefresh.setColorSchemeColors(ContextCompat.getColor(c, R.color.appic), Color.BLACK);
		mPullRefresh.setOnRefreshListener(this);

		// widgets
		mPhoto = rootView.findViewById(R.id.photo);
		mName = rootView.findViewById(R.id.name);
		mDescription = rootView.findViewById(R.id.description);
		mMore = rootView.findViewById(R.id.action_more);

		// values
		mSize = Tools.dpToPx(50);

		// bar
		mTextContainer = rootView.findViewById(R.id.text_container);
		mSend = rootView.findViewById(R.id.action_send);
		// Header photo, name, description, the more button and send all share onClick, which
		// dispatches on the view id.
		ViewHelper.setClickListener(this, mPhoto, mName, mDescription, mMore, mSend);

		mText = rootView.findViewById(R.id.text);
		// Gaining or losing focus re-tints the send button from the current text.
		mText.setOnFocusChangeListener((v, hasFocus) -> toggleSend(!TextUtils.isEmpty(ViewHelper.getText(mText))));

		mText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit: it updates the send tint, then recomputes the user's typing
				// state, which is sent only when it changes.
				toggleSend(!TextUtils.isEmpty(s));
				toggleMeTyping();
			}
		});
		mText.allowImageInsertion();
		mText.setOnRichContentListener((contentUri, description) -> {
		});

		// Mentions watches mText. Queries typed after the trigger reach onQueryReceived, and the
		// user's pick from the autocomplete list is inserted via onClick.
		mMentions = new Mentions.Builder(c, mText)
				.suggestionsListener(this)
				.queryListener(this)
				.build();

		// autocomplete
		mAutocompleteAdapter = new ChatUserAutocompleteRecyclerAdapter(c, this);

		mAutocompleteRecycler = rootView.findViewById(R.id.recycler_suggestions);
		mAutocompleteRecycler.setLayoutManager(new LinearLayoutManager(c));
		mAutocompleteRecycler.setAdapter(mAutocompleteAdapter);
		((RecyclerViewWithEmpty) mAutocompleteRecycler).setEmptyView(rootView.findViewById(R.id.dummy_2));

		ViewHelper.disableItemChangeAnimations(mRecycler, false);

		// reply
		mReplayContainer = rootView.findViewById(R.id.reply_container);
		mReplyLeftContainer = rootView.findViewById(R.id.reply_left_container);
		// The reply preview reuses the chat row view holder on the layout's item view. Top padding
		// is removed and the message is capped at 5 lines, so a long quoted message cannot grow
		// the preview.
		mReplyLeftViewHolder = new ChatAdapter.ChatItemViewHolder(mReplyLeftContainer.findViewById(R.id.item), 2, this);
		mReplyRightContainer = rootView.findViewById(R.id.reply_right_container);
		mReplyRightViewHolder = new ChatAdapter.ChatItemViewHolder(mReplyRightContainer.findViewById(R.id.item), 3, this);
		mReplyCancel = rootView.findViewById(R.id.reply_cancel);

		ViewHelper.setPaddingTop(mReplyLeftViewHolder.itemView, 0);
		ViewHelper.setMaxLines(mReplyLeftViewHolder.mMessage, 5);

		ViewHelper.setPaddingTop(mReplyRightViewHolder.itemView, 0);
		ViewHelper.setMaxLines(mReplyRightViewHolder.mMessage, 5);

		ViewHelper.setClickListener(mReplyCancel, this);
		// mChat and mReplying are still null here, so this call hides the reply container.
		updateReplyUI();

		// keyboard listener
		mKeyboardListener = new KeyboardLayoutListener(rootView) {
			private boolean _scrolledToBottomAfterShow;

			@Override
			protected void onKeyboardShown(int height) {
				toggleKeyboardVisible(true);
			}

			@Override
			protected void onKeyboardHidden() {
				toggleKeyboardVisible(false);
			}

			private void toggleKeyboardVisible(boolean isVisible) {
				toggleSend(!TextUtils.isEmpty(ViewHelper.getText(mText)));
				scrollToBottomAfterShown(isVisible);
			}

			private void scrollToBottomAfterShown(boolean isVisible) {
				if (isVisible) {
					if (!_scrolledToBottomAfterShow) {
						scrollToBottom(true);
					}
					_scrolledToBottomAfterShow = true;
				} else {
					_scrolledToBottomAfterShow = false;
				}
			}
		};

		// connection
		mConnected = ChatClient.instance().isConnected();
		mFromInvite = (IntentStarterActivity.Temp.getInstance()).fromInvite;

		mReconnectingContainer = rootView.findViewById(R.id.reconnecting_container);
		mReconnectingText = rootView.findViewById(R.id.reconnecting_text);
		updateReconnectingUI();

		return rootView;
	}

	/**
	 * 100dp base, plus 60dp while the warning is visible, converted to pixels: 100dp without the
	 * warning, 160dp with it.
	 */
	private int getFooterHeight() {
		int height = 100 + (mWarning != null && mWarning.isVisible() ? 60 : 0);
		return Tools.dpToPx(height);
	}

	private OrderedRealmCollection<ChatItemRealm> getQuery() {
		return ChatDatabase.instance().getAdapterQuery(mId);
	}

	@Subscribe
	public void onChatEvent(ChatItemRealm event) {
		if (event != null && event.isChat(mId)) {
			if (mChat != null) {
				mChat.handle(event, mYou, true);
			}

			// A read receipt is sent only for other people's messages and only when the chat has
			// the read feature. markAsRead(event, true) also stores the read marker.
			if (event.isKindMessage()) {
				if (mChat != null &&
						mChat.hasFeatureRead() &&
						!event.isUser(mYou)) {
					markAsRead(event, true);
				}

				mAdapter.notifyItemChanged(1);
				scrollToBottom(true);
			}
			else if (event.isKindTypingOff() || event.isKindTypingOn()) {
				if (!event.isUser(mYou)) {
					if (mChat == null ||
							mChat.hasFeatureTyping()) {
						toggleOtherTyping(event.isKindTypingOn());
					}
				}
			}
			else if (event.isKindRead()) {
				if (!event.isUser(mYou)) {
					ChatDatabase.instance().setRead(event.realmGet$mid());

					if (mReplying != null &&
							mReplying.isUuid(event.realmGet$mid())) {
						try {
							mReplying.realmSet$r(true);
							updateReplyUI();
						}
						catch (Throwable t) {
							Timber.e(t);
							FirebaseCrashlyticsHelper.recordException(t);
						}
					}
				}
			}
			else if (event.isKindLeft()) {
				if (!event.isUser(mYou)) {
					updateChatUI();
				}
				else {
					onChatRemoved(mId);

					final Activity c = getActivity();
					if (c != null) {
						c.finish();
						TransitionsHelper.setNone(c);

						if (!mChatRemovingToastShown) {
							mChatRemovingToastShown = true;

							Toast.makeText(c, mChat.isAdmin(mYou) ? c.getString(R.string.chat_removed_message) : c.getString(R.string.chat_event_format_left, c.getString(R.string.you)), Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if (event.isKindJoined()) {
				if (event.isUser(mYou)) {
					onRefresh();
				}
				else {
					updateChatUI();
				}
			}
			else if (event.isKindRenamed()) {
				if (mChat != null) {
					// A rename event without a name keeps the current name.
					mChat.name = event.hasChatName() ? event.realmGet$cn() : mChat.name;
					updateChatUI();
				}
			}
			else {
				scrollToBottom(true);
			}
		}
	}

	@Subscribe
	public void onChatError(ChatError event) {
		if (event == null) {
			return;
		}

		final Context c = getContext();
		if (c == null) {
			return;
		}

		if (event.is("connection")) {
			if (event.connected) {
				onConnected();
			}

			mConnected = event.connected;
			updateReconnectingUI();
		}
		else {
			Timber.e(event.toJson());
			Toast.makeText(c, R.string.error_api_unknown, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Chat model from the last successful chat response. It stays null until then, and most UI and
	 * signalling methods return early while it is null.
	 */
	private Chat mChat;
	/**
	 * Extra client opened only for public chats the user is not a member of. At most one exists,
	 * and it is disposed in onPause.
	 */
	private ChatClient mChatClientPublic;
	private boolean mChatRemovingToastShown;

	@Override
	public void onLoadMore(int page) {
		ChatRepository.instance().requestHistory(mId, page, CORRELATION, true);

		if (page == 0) {
			ChatRepository.instance().requestEvents(mId, page, CORRELATION, false);
		}
	}

	@Subscribe
	public void onData(ChatRepository.ChatEvent event) {
		showProgress(false);
		if (event == null ||
				!event.isUuid(mId) ||
				!event.isCorrelation(CORRELATION)) {
			return;
		}

		final Activity c = getActivity();
		if (c == null) {
			return;
		}

		if (event.hasError() || !event.hasResult()) {
			return;
		}

		mChat = event.getResult();
		if (mChat == null) {
			if (!mFromInvite) {
				TransitionsHelper.setNone(c);
				c.finish();
			}
			return;
		}

		if (mFromInvite) {
			mFromInvite = false;
		}

		if (!mChat.isTypePublic()) {
			if (mChat.indexOfUser(mYou) < 0) {
				TransitionsHelper.setNone(c);
				c.finish();
				return;
			}
		}
		else {
			ChatRepository.instance().requestChatUsers(mId, CORRELATION, true);
		}

		// Runs after mChat is set, so the banner hides when the connection is up.
		updateReconnectingUI();
		mAdapter.setChat(mChat);
		mAdapter.notifyDataSetChanged();
		markLatestAsRead();
		scrollToBottom(false);

		updateChatUI();

		ensurePublicSocketOn();
	}

	@Subscribe
	public void onData(ChatRepository.ChatUsersEvent event) {
		showProgress(false);
		if (event == null ||
				!event.isUuid(mId) ||
				!event.isCorrelation(CORRELATION)) {
			return;
		}

		final Activity c = getActivity();
		if (c == null) {
			return;
		}

		if (event.hasError() || !event.hasResult()) {
			return;
		}

		if (mChat != null) {
			mChat.users = event.getResult();
		}

		mAdapter.notifyDataSetChanged();

		updateChatUI();
	}

	/**
	 * Opens a public-chat client only for a loaded public chat whose user list lacks the session
	 * user. Any existing client is disposed first. If the constructor throws, the field stays
	 * null; if start() throws, the field keeps the client, so ensurePublicSocketOff still disposes
	 * it.
	 */
	private void ensurePublicSocketOn() {
		if (mChat == null) {
			return;
		}

		if (!mChat.isTypePublic()) {
			return;
		}

		if (mChat.hasUser(Session.instance().getUuid())) {
			return;
		}

		ensurePublicSocketOff();

		try {
			mChatClientPublic = new ChatClient("public-" + mChat.getUuid());
			mChatClientPublic.start();
		}
		catch (Throwable t) {
			Timber.e(t);
		}
	}

	/**
	 * The field is nulled even when dispose() throws, so a failing client is not disposed twice.
	 */
	private void ensurePublicSocketOff() {
		if (mChatClientPublic == null) {
			return;
		}

		try {
			mChatClientPublic.dispose();
		}
		catch (Throwable t) {
			Timber.e(t);
		}
		mChatClientPublic = null;
	}

	@Subscribe
	public void onData(ChatRepository.HistoryEvent event) {
		showProgress(false);
		if (event == null ||
				!event.isUuid(mId) ||
				!event.isCorrelation(CORRELATION)) {
			return;
		}

		final Activity c = getActivity();
		if (c == null) {
			return;
		}

		if (event.hasError() || !event.hasResult()) {
			showUnknownAPIError();
			mEndlessScrollListener.stopLoading(false);
			return;
		}

		if (event.page == 0) {
			markLatestAsRead();
		}

		if (event.page == 0) {
			scrollToBottom(false);
		}

		if (event.page == 0) {
			mDelayedScrollListener.scheduleFinish();
		}

		// load more if we have next page
		if (event.result.hasMore()) {
			mEndlessScrollListener.setLoaded(mRecycler);
		}
		else {
			mEndlessScrollListener.stopLoading(true);
		}
	}

	@Subscribe
	public void onData(ChatRepository.EventsEvent event) {
		if (event == null ||
				!event.isUuid(mId) ||
				!event.isCorrelation(CORRELATION)) {
			return;
		}

		final Activity c = getActivity();
		if (c == null) {
			return;
		}

		if (event.hasError() || !event.hasResult()) {
			showUnknownAPIError();
			return;
		}
	}

	@Subscribe
	public void onShareLinkReported(ShareLinkClickResponse response) {
		Timber.d("Share link reported.");

		if (response == null) {
			return;
		}

		if (!mFromInvite) {
			return;
		}

		onRefresh();
	}

	@Override
	public void onRefresh() {
		showProgress(true);

		ChatRepository.instance().requestChat(mId, CORRELATION, false);
		ChatDatabase.instance().clearChat(mId);

		beginSync();
	}

	/**
	 * A full refresh runs only on a transition from disconnected. The read marking runs on every
	 * connected event.
	 */
	private void onConnected() {
		if (!mConnected) {
			onRefresh();
		}

		markLatestAsRead();
	}

	/**
	 * Static so it works without a fragment instance. It clears the read marker, the mute level
	 * and the stored items for the given chat, and is used both when the user leaves and when
	 * deleting.
	 */
	public static void onChatRemoved(String uuid) {
		ChatReadManager.instance().clear(uuid);
		ChatMutedManager.instance().clear(uuid);

		ChatDatabase.instance().clearChat(uuid);
	}

	/**
	 * Sends a read signal for every stored unread message from other users newer than the saved
	 * read date. Only the first message in query order updates the saved marker. Example: with
	 * three such messages, three signals go out and the marker takes the first message's s value.
	 */
	private void markLatestAsRead() {
		if (mChat != null &&
				mChat.hasFeatureRead() &&
				mAdapter != null) {
			final Date latestReadDate = ChatReadManager.instance().getRead(mChat.getUuid());

			boolean readMarker = true;
			for (ChatItemRealm i : ChatDatabase.instance().getUnreadMessagesByOtherThan(mId, mYou, latestReadDate)) {
				markAsRead(i, readMarker);
				readMarker = false;
			}
		}
	}

	/**
	 * Send failures are swallowed, so being offline does not interrupt the screen; the marker is
	 * only stored when the send did not throw.
	 */
	private void markAsRead(ChatItemRealm item, boolean withMarker) {
		if (mChat == null ||
				item == null) {
			return;
		}

		try {
			ChatClient.instance().read(new ChatEvent(2, item, mYou), false);

			if (withMarker) {
				ChatReadManager.instance().setRead(mChat.getUuid(), item.realmGet$s());
			}
		}
		catch (Throwable t) {
			// ignore
		}
	}

	// typing is on while the field is focused and not empty, and turns off 5s after the last change
	private boolean _typing;
	/**
	 * Handlers created without a looper argument bind to the thread constructing the fragment; the
	 * delayed typing-off runnables run there.
	 */
	private Handler _typingMeHandler = new Handler();
	private Handler _typingOtherHandler = new Handler();
	private int DISABLE_ME_TYPING_ON_DELAY = 5 * 1000;
	/**
	 * Others' typing indicator lasts 5 × 5000 = 25000ms without a renewed typing-on event; the
	 * user's own typing lasts 5000ms.
	 */
	private int DISABLE_OTHER_TYPING_ON_DELAY = 5 * DISABLE_ME_TYPING_ON_DELAY;

	private void toggleMeTyping() {
		// Typing counts only when the field has text and focus, so an emptied or unfocused field
		// reports not typing.
		boolean typing = !TextUtils.isEmpty(mText.getText()) && mText.hasFocus();
		toggleMeTyping(typing);
	}

	/**
	 * Each call cancels the pending auto-off and re-arms it while typing. A signal is sent only
	 * when the state changes. Example: keystrokes one second apart keep the state true and send
	 * nothing; 5s after the last one a single typing-off goes out.
	 */
	private void toggleMeTyping(boolean typing) {
		if (mChat == null ||
				!mChat.hasFeatureTyping()) {
			return;
		}

		// always remove
		_typingMeHandler.removeCallbacksAndMessages(null);

		// toggle off later, if true
		if (typing) {
			_typingMeHandler.postDelayed(() -> {
				toggleMeTyping(false);
			}, DISABLE_ME_TYPING_ON_DELAY);
		}

		// state changed?
		if (_typing != typing) {
			_typing = typing;

			// notify
			if (_typing) {
				ChatClient.instance().typingOn(new ChatEvent(5, mChat, mYou), true);
			}
			else {
				ChatClient.instance().typingOff(new ChatEvent(6, mChat, mYou), true);
			}
		}
	}

	/**
	 * Writes the typing text, or an empty string, into the header description in green. Each
	 * typing-on restarts the 25s timeout, after which the description is cleared.
	 */
	private void toggleOtherTyping(boolean typing) {
		if (mChat == null ||
				!mChat.hasFeatureTyping()) {
			return;
		}

		// always show
		ViewHelper.set(mDescription, typing ? R.string.chat_is_typing : R.string.empty);
		ViewHelper.setTextColor(mDescription, R.color.green);

		// always remove
		_typingOtherHandler.removeCallbacksAndMessages(null);

		// toggle off, if true
		if (typing) {
			_typingOtherHandler.postDelayed(() -> {
				toggleOtherTyping(false);
			}, DISABLE_OTHER_TYPING_ON_DELAY);
		}
	}

	@Override
	public void displaySuggestions(boolean display) {
		if (!display) {
			ViewHelper.setVisible(mAutocompleteRecycler, false);
		}
	}

	@Override
	public void onQueryReceived(String query) {
		if (mChat == null) {
			return;
		}

		mAutocompleteAdapter.clear();
		mAutocompleteAdapter.addAll(mChat.filterUsers(query));
		mAutocompleteAdapter.notifyTermChanged(query);
	}

	/**
	 * Only changes the tint. Sending an empty field is still blocked in onClick.
	 */
	private void toggleSend(boolean enabled) {
		ViewHelper.setTint(mSend, enabled ? R.color.appic : R.color.gray_83);
	}

	/**
	 * The preview is hidden unless a chat, a reply target and the adapter all exist. The left or
	 * right holder is shown depending on who wrote the target, and is bound with the adapter's
	 * settings.
	 */
	private void updateReplyUI() {
		boolean hide = mChat == null ||
				mReplying == null ||
				mAdapter == null;
		ViewHelper.setVisible(mReplayContainer, !hide);
		if (hide) {
			return;
		}

		boolean isYou = mReplying.isUser(mYou);
		ViewHelper.setVisible(mReplyLeftContainer, !isYou);
		ViewHelper.setVisible(mReplyRightContainer, isYou);

		if (!isYou) {
			mReplyLeftViewHolder.bindChatMessage(mReplying, null, null, mAdapter.getSettings(), mChat.isOneOnOne(), mYou, this);
		}
		else {
			mReplyRightViewHolder.bindChatMessage(mReplying, null, null, mAdapter.getSettings(), mChat.isOneOnOne(), mYou, this);
		}
	}

	/**
	 * The banner shows while disconnected or before the chat loads. It reads "joining" only when
	 * waiting for an invited chat, and "reconnecting" otherwise.
	 */
	private void updateReconnectingUI() {
		ViewHelper.setVisible(mReconnectingContainer, !mConnected || mChat == null);
		ViewHelper.set(mReconnectingText, mChat == null && mFromInvite ? R.string.chat_joining : R.string.chat_reconnecting);
	}

	/**
	 * One-on-one chats show the other user's photo and name, falling back to the chat name, with
	 * no description. Public chats show the identity name, hidden when it equals the chat name.
	 * Private group chats count the other members: 4 users gives "3 others", 1 user gives "you",
	 * and an empty list gives an empty description.
	 */
	private void updateChatUI() {
		if (mChat == null) {
			return;
		}

		String thumb;
		String name;
		String description;

		if (mChat.isOneOnOne()) {
			ChatUser user = mChat.getOtherUser(mYou);
			thumb = user != null && user.identity != null ? user.identity.p : null;
			name = user != null && user.identity != null ? user.identity.n : null;
			name = TextUtils.isEmpty(name) ? mChat.name : name;
			description = "";

			ViewHelper.set(mName, name);
			ViewHelper.set(mDescription, description);
		} else {
			thumb = mChat.getIdentityPhoto();

			ViewHelper.set(mName, mChat.name);

			if (mChat.isTypePublic()) {
				description = mChat.getIdentityName();
				description = !TextUtils.equals(description, mChat.name) ? description : null;

				ViewHelper.setOrHide(mDescription, description);
			} else {
				int others = mChat.getUsersCount() - 1;
				if (others < 0) {
					ViewHelper.set(mDescription, "");
				}

				if (others == 0) {
					ViewHelper.set(mDescription, R.string.you);
				} else if (others > 0) {
					ViewHelper.setPlural(mDescription, R.string.chat_description_format,
							R.string.other, R.string.others, others);
				}
			}
		}

		// photo
		RequestCreator picassoCreator = Picasso.get().load(Resizer.resizeSquare250(thumb)).noFade();
		picassoCreator = picassoCreator
				.resize(mSize, mSize)
				.centerCrop()
				.transform(new SquareRoundedCornersTransformation(mSize, 0, mSize, SquareRoundedCornersTransformation.CornerType.ALL));

		ViewHelper.setPicasso(mPhoto, picassoCreator, false);
		ViewHelper.setVisible(mPhoto, !TextUtils.isEmpty(thumb));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (mRecycler != null) {
			mRecycler.post(() -> {
				mEndlessScrollListener.load(mRecycler);
			});
		}
	}

	@Override
	public void showProgress(boolean show) {
		if (mPullRefresh != null) {
			if (!show) {
				mPullRefresh.setRefreshing(false);
			}
		}
	}

	@Override
	public void setProgressText(int resId) {

	}

	@Override
	public void showUnknownAPIError() {
		showAPIError(R.string.error_api_unknown);
	}

	@Override
	public void showAPIError(String message) {
		FragmentActivity c = getActivity();
		if (c == null) {
			return;
		}

		Toast.makeText(c, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showAPIError(int messageResId) {
		FragmentActivity c = getActivity();
		if (c == null) {
			return;
		}

		Toast.makeText(c, messageResId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showAPIError(int firstResId, int lastResId) {
		// Resolves both string ids and joins them with a single space into one toast.
		showAPIError(getString(firstResId), getString(lastResId));
	}

	@Override
	public void showAPIError(String firstMessage, String lastMessage) {
		String message = Tools.join(" ", new String[]{firstMessage, lastMessage});
		showAPIError(message);
	}

	@Override
	public void onFinishLoading(boolean on) {
	}

	@Override
	public void onFailure(Throwable t) {
	}

	@Override
	public void onClick(View v) {
		final Activity c = getActivity();
		if (c == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.action_more:
				if (mChat == null) {
					break;
				}

				// hide keyboard
				BaseActivity.hideKeyboard(c);

				// show dialog
				final ChatOptionsDialog dialogChat = new ChatOptionsDialog(c);
				// Once the dialog is built: participants and invite follow the chat's features,
				// reporting is hidden for admins, option 4 reads delete for admins or leave
				// otherwise and shows for admins or members, and rename is offered only to admins
				// when the chat has the name feature.
				dialogChat.setOnCreatedListener(new SuccessHandler() {
					@Override
					public void onSuccess() {
						dialogChat.toggleOption(R.id.option_0, mChat.hasFeatureParticipants());
						dialogChat.toggleOption(R.id.option_1, mChat.hasFeatureInvite());
						dialogChat.toggleOption(R.id.option_2, !mChat.isAdmin(mYou));

						dialogChat.setMuteLevel(mChat.getMuteLevel());

						dialogChat.setOption(R.id.option_4, mChat.isAdmin(mYou) ? R.string.delete_chat_title : R.string.leave_chat_title);
						dialogChat.toggleOption(R.id.option_4, mChat.isAdmin(mYou) || mChat.hasUser(mYou));

						dialogChat.toggleOption(R.id.option_5, mChat.isAdmin(mYou) && mChat.hasFeatureName());
					}
				});
				dialogChat.setListener(new SuccessHandler() {
					@Override
					public void onSuccess() {
						final FragmentActivity activity = getActivity();
						if (activity == null) {
							return;
						}

						switch (dialogChat.getSelection()) {
							// The mute level goes to the server through a background job. The
							// local model and ChatMutedManager are updated at once without
							// waiting, and the toast reflects the new level.
							case R.id.muting_option_all:
							case R.id.muting_option_mentions:
							case R.id.muting_option_off:
								// get
								int level = dialogChat.getMuteLevel();

								// notify
								JobManagerProvider.getInstance().provide().addJobInBackground(new ChatMuteJob(Session.instance().getToken(), mChat.getUuid(), mYou, level));
								mChat.muted_level = level;
								ChatMutedManager.instance().setMuted(mChat.getUuid(), mChat.getMuteLevel());

								// confirm
								Toast.makeText(activity, mChat.isMutedAny() ? R.string.muted : R.string.unmuted, Toast.LENGTH_SHORT).show();
								break;
							case R.id.option_0:
								showParticipants();
								break;
							case R.id.option_1:
								showInvite();
								break;
							case R.id.option_2:
								// Reporting requires a signed-in user. Reasons option_6 and
								// option_7 ask for free text before sending; the others send
								// straight away as a "chat" report.
								LoginActivity.authorize(c, new SuccessHandler() {
									@Override
									public void onSuccess() {
										if (c == null) {
											return;
										}

										final ReportContract data = new ReportContract();
										data.chat_uuid = mChat.getUuid();

										final PostReportDialog dialogReportPost = new PostReportDialog(c, R.string.report_chat_title);
										dialogReportPost.setSelection(0);
										dialogReportPost.setListener(new SuccessHandler() {
											@Override
											public void onSuccess() {
												if (c == null) {
													return;
												}

												// get selection
												int selection = dialogReportPost.getSelection();
												data.reason = ReportContract.getReasonFromReportPostSelection(selection);

												if ((selection == R.id.option_6 ||
														selection == R.id.option_7)) {
													// show other dialog
													final ReportProblemDialog dialogReportOther = new ReportProblemDialog(c, null);
													dialogReportOther.setListener(new SuccessHandler() {
														@Override
														public void onSuccess() {
															if (c == null) {
																return;
															}

															data.comment = dialogReportOther.getText();
															JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(Session.instance().getToken(), "chat", data));

															// confirm
															Toast.makeText(c, R.string.sent, Toast.LENGTH_SHORT).show();
														}
													});
													dialogReportOther.show();
												}
												else {
													// report
													JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(Session.instance().getToken(), "chat", data));

													// confirm
													Toast.makeText(c, R.string.sent, Toast.LENGTH_SHORT).show();
												}
											}
										});
										dialogReportPost.show();
									}
								});
								break;
							case R.id.option_4:
								// After confirmation, removal is queued, local data is cleared
								// immediately and the activity finishes 1000ms later.
								boolean admin = mChat.isAdmin(mYou);

								final ConfirmDeleteDialog dialogDelete = new ConfirmDeleteDialog(c, admin ? R.string.dialog_confirm_delete_chat_title : R.string.dialog_confirm_leave_chat_title, admin ? R.string.delete : R.string.leave);
								dialogDelete.setListener(new SuccessHandler() {
									@Override
									public void onSuccess() {
										JobManagerProvider.getInstance().provide().addJobInBackground(new ChatRemoveJob(Session.instance().getToken(), mChat.getUuid()));
										onChatRemoved(mId);

										final Handler handler = new Handler();
										handler.postDelayed(() -> {
											if (c == null) {
												return;
											}

											c.finish();
										}, 1000);
									}
								});
								dialogDelete.show();
								break;
							case R.id.option_5:
								ChatRenameActivity.startActivity(c, mChat.getUuid(), mChat.name);
								break;
						}
					}
				});
				dialogChat.show();

				// notifications if needed
				NotificationsPermissionManager.showIfNeeded(getActivity(), "chat_join");
				break;
			// Empty text sends nothing. Each message gets a random id and carries tags from the
			// inserted mentions. A quote is attached only when the reply target has text. If the
			// send throws, an offline toast shows and both the text and the reply target are kept,
			// so the user can send again.
			case R.id.action_send:
				String text = ViewHelper.getText(mText);
				if (TextUtils.isEmpty(text)) {
					break;
				}

				ChatMessage message = new ChatMessage();
				message.id = UUID.randomUUID().toString();
				message.cid = mId;
				message.setTextAndTags(text, mMentions.getInsertedMentions());

				if (mReplying != null &&
						mReplying.hasText()) {
					message.q = new ChatMessage();
					message.q.id = mReplying.getUuid();
					message.q.uid = mReplying.realmGet$uid();
					message.q.t = mReplying.getTextWithTags(null, 0).toString();
				}

				try {
					ChatClient.instance().send(message, false);
					mText.setText("");
					mReplying = null;
					updateReplyUI();
				}
				catch (Throwable t) {
					Toast.makeText(c, R.string.error_chat_offline, Toast.LENGTH_SHORT).show();
				}
				break;
			// In one-on-one chats this opens the other user's page, which does nothing if that
			// user is missing; otherwise it opens the participants.
			case R.id.name:
			case R.id.description:
				if (mChat == null) {
					break;
				}

				if (mChat.isOneOnOne()) {
					ChatUser user = mChat.getOtherUser(mYou);
					if (user == null) {
						break;
					}

					PageActivity.startActivity(c, user.getUuid());
				}
				else {
					showParticipants();
				}
				break;
			// Inserting the picked mention and emptying the list closes the suggestions until the
			// next query.
			case R.id.item_autocomplete:
				if (mAutocompleteAdapter == null) {
					break;
				}

				ChatUser user = mAutocompleteAdapter.getItem(v);
				if (user == null) {
					break;
				}

				mMentions.insertMention(new MentionChatUser(user));
				mAutocompleteAdapter.clear();
				mAutocompleteAdapter.notifyDataSetChanged();
				break;
			// In one-on-one chats this opens the other user's photo full screen; in group chats it
			// opens the participants.
			case R.id.photo:
				if (mChat == null) {
					break;
				}

				if (mChat.isOneOnOne()) {
					ChatUser thumb = mChat.getOtherUser(mYou);
					if (thumb == null) {
						break;
					}

					PhotoFullActivity.startActivityPage(c, thumb);
				}
				else {
					showParticipants();
				}
				break;
			case R.id.reply_cancel:
				mReplying = null;
				updateReplyUI();
				break;
		}
	}

	/**
	 * Opens the invite dialog for this chat id with the "group_chat" sharing context.
	 */
	private void showInvite() {
		final FragmentActivity c = getActivity();
		if (c == null) {
			return;
		}

		final InviteDialog dialogInvite = new InviteDialog(c);
		dialogInvite.setObjectId(mId);
		dialogInvite.setSharingContext("group_chat");
		dialogInvite.show();
	}

	/**
	 * Called only when mChat is non-null. It opens the linked event for chats whose external type
	 * is "event" and does nothing for other chats.
	 */
	private void tryShowEvent() {
		final FragmentActivity c = getActivity();
		if (c == null) {
			return;
		}

		// just event
		if (!TextUtils.equals(mChat.external_type, "event")) {
			return;
		}

		// show
		EventMainActivity.startActivity(c, mChat.getExternalIdInt(), null, null);
	}

	/**
	 * Public chats open the linked event, if any, instead of a member list; other chats open the
	 * users screen for a result.
	 */
	private void showParticipants() {
		final FragmentActivity c = getActivity();
		if (c == null) {
			return;
		}

		if (mChat != null &&
				mChat.isTypePublic()) {
			tryShowEvent();
		}
		else {
			ChatUsersActivity.startActivityForResult(c, mId);
		}
	}

	@Override
	public void onResume() {
		// start measuring time spent
		startTimeSpent();

		super.onResume();

		// deps
		if (mKeyboardListener != null) {
			mKeyboardListener.attach();
		}

		// bus
		ChatRepository.instance().getBus().register(this);

		// load
		ChatRepository.instance().requestChat(mId, CORRELATION, true);

		// step back if a page was still loading
		if (mEndlessScrollListener.isLoading()) {
			mEndlessScrollListener.setPage(Math.max(-1, mEndlessScrollListener.getPage() - 1));
			mEndlessScrollListener.setLoaded(mRecycler);
		}

		handleOneTimeInstructions();

		beginSync();
	}

	/**
	 * Resets paging to page -1 and re-enables it. When the listener does not start loading on its
	 * own, page 0 is requested directly through the longer requestHistory overload.
	 */
	private void beginSync() {
		mEndlessScrollListener.setPage(-1);
		mEndlessScrollListener.resumeLoading();
		mEndlessScrollListener.setLoaded(mRecycler);

		if (!mEndlessScrollListener.shouldLoad()) {
			ChatRepository.instance().requestHistory(mId, 0, 500, CORRELATION, true);
		}
	}

	/**
	 * All three flags are read before Temp.clean(), so each instruction runs once even when the
	 * fragment resumes again.
	 */
	private void handleOneTimeInstructions() {
		boolean withInvite = (IntentStarterActivity.Temp.getInstance()).withInvite;
		boolean withUsers = (IntentStarterActivity.Temp.getInstance()).withUsers;
		boolean tryNotifications = (IntentStarterActivity.Temp.getInstance()).fromMatch;
		IntentStarterActivity.Temp.clean();

		if (withInvite) {
			showInvite();
		}

		if (withUsers) {
			showParticipants();
		}

		if (tryNotifications) {
			NotificationsPermissionManager.showIfNeeded(getActivity(), "meetup");
		}
	}

	@Override
	public void onPause() {
		// cancel typing on, if started
		if (_typing) {
			toggleMeTyping(false);
		}

		// clean
		ensurePublicSocketOff();

		// bus
		ChatRepository.instance().getBus().unregister(this);

		super.onPause();
	}

	/**
	 * Position 0 is the newest message because the layout is reversed. The 200ms delay gives
	 * adapter updates time to lay out. true scrolls smoothly; false jumps.
	 */
	private void scrollToBottom(boolean post) {
		if (mRecycler == null) {
			return;
		}

		mRecycler.postDelayed(() -> {
			if (post) {
				mRecycler.smoothScrollToPosition(0);
			}
			else {
				mRecycler.scrollToPosition(0);
			}
		}, 200);
	}

	@Override
	public void onDone(Object object) {
		if (getActivity() == null) {
			return;
		}

		if (object == null) {
			return;
		}

		if (object instanceof ChatUser) {
		}
	}

	/**
	 * Messages for other chats increase the activity's badge; messages for this chat do not.
	 */
	public void onChatMessage(BaseActivity activity, ChatItemRealm message) {
		if (activity == null ||
				message == null) {
			return;
		}

		if (!message.isChat(mId)) {
			activity.onChatMessageIncreaseBadge();
		}
	}

	@Override
	public void onItemClick(int id, int position, Object object) {
		final FragmentActivity c = getActivity();
		if (c == null) {
			return;
		}

		switch (id) {
			case R.id.item:
				if (position < 0) {
					break;
				}

				ChatItemRealm message = mAdapter.getItem(position);
				if (message == null) {
					break;
				}

				// Option 1 reads "cite" for the user's own messages and "reply" otherwise.
				// Reporting is offered only for other people's messages outside one-on-one chats.
				final ChatMessageOptionsDialog dialogMessage = new ChatMessageOptionsDialog(c);
				dialogMessage.setOnCreatedListener(new SuccessHandler() {
					@Override
					public void onSuccess() {
						boolean youText = message.isUser(mYou);

						dialogMessage.setOption(R.id.option_1, youText ? R.string.cite : R.string.reply);
						dialogMessage.toggleOption(R.id.option_3, !youText && (mChat == null || !mChat.isOneOnOne()));
					}
				});

				// Text and ids are read before the dialog shows; the copy and report callbacks use
				// these values.
				final String messageText = message.realmGet$t();
				final String messageChatUuid = message.realmGet$cid();
				final String messageUuid = message.getUuid();

				dialogMessage.setListener(new SuccessHandler() {
					@Override
					public void onSuccess() {
						final Activity c = getActivity();
						if (c == null) {
							return;
						}

						int selection = dialogMessage.getSelection();
						// Replying sets the target, shows the preview and focuses the field with
						// the keyboard; the quote is attached on the next send.
						if (selection == R.id.option_1) {
							mReplying = message;
							updateReplyUI();
							mText.requestFocus();

							BaseActivity.showKeyboard(c);
						}
						else if (selection == R.id.option_2) {
							Tools.copyToClipboard(c, messageText);

							Toast.makeText(c, R.string.message_copied, Toast.LENGTH_SHORT).show();
						}
						else if (selection == R.id.option_3) {
							// Same flow as the chat report, but the report type is "chat_message"
							// and it carries both the chat and message uuids.
							LoginActivity.authorize(c, new SuccessHandler() {
								@Override
								public void onSuccess() {
									if (c == null) {
										return;
									}

									final ReportContract data = new ReportContract();
									data.chat_uuid = messageChatUuid;
									data.message_uuid = messageUuid;

									final PostReportDialog dialogReportPost = new PostReportDialog(c, R.string.report_message_title);
									dialogReportPost.setSelection(0);
									dialogReportPost.setListener(new SuccessHandler() {
										@Override
										public void onSuccess() {
											if (c == null) {
												return;
											}

											// get selection
											int selection = dialogReportPost.getSelection();
											data.reason = ReportContract.getReasonFromReportPostSelection(selection);

											if ((selection == R.id.option_6 ||
													selection == R.id.option_7)) {
												// show other dialog
												final ReportProblemDialog dialogReportOther = new ReportProblemDialog(c, null);
												dialogReportOther.setListener(new SuccessHandler() {
													@Override
													public void onSuccess() {
														if (c == null) {
															return;
														}

														data.comment = dialogReportOther.getText();
														JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(Session.instance().getToken(), "chat_message", data));

														// confirm
														Toast.makeText(c, R.string.sent, Toast.LENGTH_SHORT).show();
													}
												});
												dialogReportOther.show();
											}
											else {
												// report
												JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(Session.instance().getToken(), "chat_message", data));

												// confirm
												Toast.makeText(c, R.string.sent, Toast.LENGTH_SHORT).show();
											}
										}
									});
									dialogReportPost.show();
								}
							});
						}
					}
				});
				dialogMessage.show();
				break;
			case R.id.metadata_container:
				if (position < 0) {
					break;
				}

				ChatItemRealm mes = mAdapter.getItem(position);
				if (mes == null) {
					break;
				}

				// Metadata that is not of the Bus kind opens the store page. Bus metadata with an
				// id opens the app's event map URI for that id.
				if (ChatMessageMetadata.Kind.Bus.getValue() != mes.realmGet$mk()) {
					Tools.showOnGooglePlay(c);
					break;
				}

				String muuid = mes.realmGet$muid();
				if (TextUtils.isEmpty(muuid)) {
					break;
				}

				BaseActivity.startActivityFromUri(c, "beappic://event/" + muuid + "/map?type=partybus");
				break;
			case R.id.photo:
				if (position < 0) {
					break;
				}

				ChatItemRealm item = mAdapter.getItem(position);
				if (item == null) {
					break;
				}

				// Opens the page of the message's sender.
				PageActivity.startActivity(c, item.realmGet$uid());
				break;
			case R.id.link:
				if (object == null) {
					break;
				}

				// Only ChatUser link payloads open a page; any other object is ignored.
				if (!(object instanceof ChatUser)) {
					break;
				}

				PageActivity.startActivity(c, ((ChatUser) object).getUuid());
				break;
		}
	}
}
