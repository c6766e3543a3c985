/*
 * A screen for an event that has no chat yet. It shows one placeholder message built from the
 * event title, plus a text box with @-mention autocompletion. When the user sends, it asks the
 * chat server for the event's default chat, creates one if none comes back, and sends the typed
 * text through the realtime ChatClient. It then replaces itself with ChatActivity. onCreateView
 * reads the event id and title from the arguments and wires every view. onClick runs the overview
 * call, then chatCreate when needed, then sendMessageAndOpen. The text field, Mentions and the
 * suggestion adapter share mText and mMentions, whose inserted mentions become tags in the sent
 * message.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bravelin.R;
import com.bravelin.adapters.ChatAdapter;
import com.bravelin.adapters.ChatUserAutocompleteRecyclerAdapter;
import com.bravelin.adapters.ChatsAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.ChatRepository;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.apichat.contracts.ChatCreateRequest;
import com.bravelin.apichat.contracts.ChatOverviewResponse;
import com.bravelin.apichat.data.Chat;
import com.bravelin.apichat.data.ChatMessage;
import com.bravelin.apichat.data.ChatUser;
import com.bravelin.apichat.retrofit.AppicChatClient;
import com.bravelin.apichat.retrofit.AppicChatServiceGenerator;
import com.bravelin.apichat.signalr.ChatClient;
import com.bravelin.chat.ChatUI;
import com.bravelin.db.realm.chat.ChatDatabase;
import com.bravelin.db.realm.chat.ChatItemRealm;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.chat.ChatActivity;
import com.bravelin.view.widget.RichContentEditText;
import com.bravelin.view.widget.mentions.MentionChatUser;
import com.bravelin.view.widget.mentions.Mentions;
import com.bravelin.view.widget.mentions.QueryListener;
import com.bravelin.view.widget.mentions.SuggestionsListener;
import com.bravelin.view.widget.recyclerview.OnItemClickListener;
import com.bravelin.view.widget.recyclerview.RecyclerViewWithEmpty;

import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment registers itself as the listener in several places: the send and cancel buttons,
 * the Mentions helper, the autocomplete adapter and both reply view holders. All of their
 * callbacks land in the methods below.
 */
public class EventChatEmptyFragment extends BaseFragment implements APIActivity, View.OnClickListener, SuggestionsListener, QueryListener, DoneHandler<Object>, OnItemClickListener<Object> {
    /**
     * Event id read from the arguments. A negative value makes onCreateView finish the hosting
     * activity.
     */
    private int mId;
    private String mTitle;
    private AppicChatClient mService;
    /**
     * Session user's uuid. It is passed to the view holder when binding and is sent as the creator
     * in ChatCreateRequest.
     */
    private String mYou;

    // Views
    private TextView mName;
    private View mReplayContainer;
    private View mReplyLeftContainer;
    private ChatAdapter.ChatItemViewHolder mReplyLeftViewHolder;
    private View mReplyRightContainer;
    private ChatAdapter.ChatItemViewHolder mReplyRightViewHolder;
    private View mReplyCancel;
    private View mTextContainer;
    private ImageView mSend;
    private RichContentEditText mText;
    private Mentions mMentions;
    private RecyclerViewWithEmpty mAutocompleteRecycler;
    private ChatUserAutocompleteRecyclerAdapter mAutocompleteAdapter;
    private OnItemClickListener<Object> mMessageClickListener;
    /**
     * Placeholder message, converted to a Realm item and bound into the fixed item view. It is not
     * backed by a real chat.
     */
    private ChatItemRealm mMessage;
    /**
     * 50dp converted to pixels by Tools.dpToPx in onCreateView.
     */
    private int mSize;
    private ChatAdapter.ChatItemViewHolder mMessageViewHolder;
    /**
     * Message being quoted. If it is set and has text, sendMessageAndOpen attaches it as the quote
     * q. It is set back to null after a send that does not throw.
     */
    private ChatItemRealm mReplying;
    /**
     * Created in onCreateView and attached on every onResume.
     */
    private KeyboardLayoutListener mKeyboardListener;

    public EventChatEmptyFragment() {
        super();
    }

    /**
     * Copies only the event id and title into a fresh Bundle, so other keys in args are dropped.
     * The id defaults to -1 when absent, which later makes onCreateView finish the activity. args
     * must not be null.
     */
    public static EventChatEmptyFragment instance(Bundle args) {
        EventChatEmptyFragment instance = new EventChatEmptyFragment();
        Bundle a = new Bundle();
        a.putInt("com.bravelin.extra.EVENTID", args.getInt("com.bravelin.extra.EVENTID", -1));
        a.putString("com.bravelin.extra.TITLE", args.getString("com.bravelin.extra.TITLE"));
        instance.setArguments(a);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_chat_empty, container, false);

        final Activity activity = getActivity();

        // Without an activity the bare inflated view is returned and every field stays null.
        if (activity == null)
            return view;

        Bundle args = getArguments();

        // If no arguments are set, mId keeps its default 0. Since 0 < 0 is false, the screen still
        // builds for id 0.
        if (args != null) {
            mId = args.getInt("com.bravelin.extra.EVENTID", -1);
            mTitle = args.getString("com.bravelin.extra.TITLE");
        }

        // For example, instance() given args without an event id stores -1, so the activity is
        // finished here.
        if (mId < 0) {
            activity.finish();
            return view;
        }

        mYou = Session.instance().getUuid();

        // Init API
        mService = AppicChatServiceGenerator.createService(Session.instance().getToken());

        // Title
        mName = view.findViewById(R.id.title_1);
        ViewHelper.set(mName, mTitle);

        // Message
        {
            // Create temporary message
            mMessage = ChatDatabase.convert(ChatsAdapter.buildEmptyChats(activity, mTitle).get(0).message);
            // No-op listener, so taps on the placeholder message do nothing.
            mMessageClickListener = (type, position, item) -> { };
            mMessageViewHolder = new ChatAdapter.ChatItemViewHolder(view.findViewById(R.id.item), 2, mMessageClickListener);
            mMessageViewHolder.bindChatMessage(mMessage, null, null, new ChatAdapter.ChatAdapterSettings(activity), false, mYou, mMessageClickListener);
            ViewHelper.setOrHide(mMessageViewHolder.mPhoto, R.drawable.ic_logo_chat);
            ViewHelper.setVisible(mMessageViewHolder.mPhotoSpacer, true);
            ViewHelper.setTextColor(mMessageViewHolder.mName, R.color.appic);
        }

        mSize = Tools.dpToPx(50);

        // Text
        {
            mTextContainer = view.findViewById(R.id.text_container);

            mSend = view.findViewById(R.id.action_send);
            ViewHelper.setClickListener(mSend, this);

            mText = view.findViewById(R.id.text);

            // On each focus change the send tint is recomputed from the current text.
            mText.setOnFocusChangeListener((v, hasFocus) -> toggleSend(!TextUtils.isEmpty(ViewHelper.getText(mText))));
            mText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Re-tints on every edit: empty text gives gray, anything else gives the
                    // accent colour.
                    toggleSend(!TextUtils.isEmpty(s));
                }
            });
            mText.allowImageInsertion();
            mText.setOnRichContentListener((contentUri, description) -> {

            });

            // Binds mention handling to mText. Queries reach onQueryReceived and visibility
            // requests reach displaySuggestions. getInsertedMentions is read again at send time.
            mMentions = new Mentions.Builder(activity, mText)
                    .suggestionsListener(this)
                    .queryListener(this)
                    .build();
        }

        // Chat user auto-completion
        {
            mAutocompleteAdapter = new ChatUserAutocompleteRecyclerAdapter(activity, this);
            mAutocompleteRecycler = view.findViewById(R.id.recycler_suggestions);
            mAutocompleteRecycler.setLayoutManager(new LinearLayoutManager(activity));
            mAutocompleteRecycler.setAdapter(mAutocompleteAdapter);
            // This view is shown in place of the list whenever the adapter holds no items.
            mAutocompleteRecycler.setEmptyView(view.findViewById(R.id.dummy_2));
            ViewHelper.disableItemChangeAnimations(mAutocompleteRecycler, false);
        }

        // Reply
        {
            mReplayContainer = view.findViewById(R.id.reply_container);
            mReplyLeftContainer = view.findViewById(R.id.reply_left_container);
            // Both reply holders report clicks to this fragment, which onItemClick handles.
            mReplyLeftViewHolder = new ChatAdapter.ChatItemViewHolder(mReplyLeftContainer.findViewById(R.id.item), 2, this);
            mReplyRightContainer = view.findViewById(R.id.reply_right_container);
            mReplyRightViewHolder = new ChatAdapter.ChatItemViewHolder(mReplyRightContainer.findViewById(R.id.item), 3, this);
            mReplyCancel = view.findViewById(R.id.reply_cancel);

            ViewHelper.setPaddingTop(mReplyLeftViewHolder.itemView, 0);
            ViewHelper.setMaxLines(mReplyLeftViewHolder.mMessage, 5);

            ViewHelper.setPaddingTop(mReplyRightViewHolder.itemView, 0);
            ViewHelper.setMaxLines(mReplyRightViewHolder.mMessage, 5);

            // Setup
            ViewHelper.setClickListener(mReplyCancel, this);
            // Called once at setup; the reply area starts hidden.
            updateReplyUI();
        }

        // On keyboard show or hide, the send tint is refreshed and the bottom-scroll logic runs.
        mKeyboardListener = new KeyboardLayoutListener(view) {
            private boolean _scrolledToBottomAfterShow;

            @Override
            protected void onKeyboardShown(int height) { toggleKeyboardVisible(true); }

            @Override
            protected void onKeyboardHidden() { toggleKeyboardVisible(false); }

            private void toggleKeyboardVisible(boolean visible) {
                toggleSend(!TextUtils.isEmpty(ViewHelper.getText(mText)));
                scrollToBottomAfterShown(visible);
            }

            // The flag limits scrolling to once per keyboard appearance. Show scrolls and sets the
            // flag, a repeated show does nothing, and hide clears the flag so the next show
            // scrolls again.
            private void scrollToBottomAfterShown(boolean visible) {
                if (visible) {
                    if (!_scrolledToBottomAfterShow) {
                        scrollToBottom(true);
                    }

                    _scrolledToBottomAfterShow = true;
                }
                else {
                    _scrolledToBottomAfterShow = false;
                }
            }
        };
        return view;
    }

    @Override
    public void displaySuggestions(boolean display) {
        // Only hides the list. A true value leaves its visibility unchanged here.
        if (!display) ViewHelper.setVisible(mAutocompleteRecycler, false);
    }

    @Override
    public void onQueryReceived(String s) {
        // Old suggestions are cleared before the adapter is given the new term, so results for the
        // previous query are not left on screen.
        mAutocompleteAdapter.clear();
        mAutocompleteAdapter.notifyTermChanged(s);
    }

    private void toggleSend(boolean isEnabled) {
        // Changes only the tint. The button stays clickable, so onClick re-checks for empty text
        // itself.
        ViewHelper.setTint(mSend, isEnabled ? R.color.appic : R.color.gray_83);
    }

    private void updateReplyUI() {
        // Hides the reply container unconditionally; mReplying is not consulted.
        ViewHelper.setVisible(mReplayContainer, false);
    }

    @Override
    public void onClick(View view) {
        final Activity activity = getActivity();

        if (activity == null)
            return;

        int id = view.getId();

        if (id == R.id.action_send) {
            final String text = ViewHelper.getText(mText);

            // Empty text sends nothing and shows no feedback.
            if (!TextUtils.isEmpty(text)) {
                showProgress(true);
                String id2 = String.valueOf(mId);
                // Asks for the event's chat overview, filtered with the same type value, 3, that
                // chatCreate uses below. This lets an existing default chat be reused before a new
                // one is made.
                mService.overview(10, 0, "event", id2, new int[] { 3 }, null, true).enqueue(new Callback<ChatOverviewResponse>() {
                    @Override
                    public void onResponse(Call<ChatOverviewResponse> call, Response<ChatOverviewResponse> response) {
                        if (response.isSuccessful()) {
                            ChatOverviewResponse item = response.body();

                            if (item != null) {
                                // A null default chat falls through to creation, as do a failed
                                // response and an empty body.
                                Chat chat = item.getEventDefault();

                                if (chat != null) {
                                    showProgress(false);
                                    sendMessageAndOpen(activity, text, chat);
                                    return;
                                }
                            }
                        }

                        // Reached on any overview outcome except a found chat. Overview errors are
                        // therefore not shown; a new chat is requested instead.
                        mService.chatCreate(new ChatCreateRequest(mTitle, 3, String.valueOf(mId), mYou, true)).enqueue(new Callback<Chat>() {
                            @Override
                            public void onResponse(Call<Chat> call1, Response<Chat> response1) {
                                showProgress(false);
                                // The activity is fetched again because the fragment may have been
                                // detached while the request ran. If so, the result is dropped.
                                final FragmentActivity activity1 = getActivity();
                                if (activity1 == null)
                                    return;
                                // The error body is shown through ChatUI.handleError and logged
                                // together with the request.
                                if (!response1.isSuccessful()) {
                                    String error = APIFabricLoggingInterceptor.bodyToString(response1);
                                    ChatUI.handleError(activity1, error);
                                    APIFabricLoggingInterceptor.logAPIException(call1.request(), error);
                                    return;
                                }

                                Chat chat = response1.body();

                                // A chat with no id cannot be addressed, so it is reported as an
                                // unknown API error.
                                if (chat == null || TextUtils.isEmpty(chat.id)) {
                                    showUnknownAPIError();
                                    return;
                                }

                                // Sends the text captured at click time, not whatever the field
                                // holds now.
                                sendMessageAndOpen(activity1, text, chat);
                            }

                            @Override
                            public void onFailure(Call<Chat> call1, Throwable t1) {
                                showProgress(false);
                                APIFabricLoggingInterceptor.logAPIException(call1.request(), t1);
                                showUnknownAPIError();
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<ChatOverviewResponse> call, Throwable t) {
                        showProgress(false);
                        APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                        showUnknownAPIError();
                    }
                });
            }
        }
        else if (id == R.id.item_autocomplete) {
            if (mAutocompleteAdapter == null)
                return;

            // The adapter resolves the tapped row to its ChatUser. A null result means nothing is
            // inserted.
            ChatUser user = mAutocompleteAdapter.getItem(view);

            if (user == null)
                return;

            // Inserts the mention into the text, then empties the suggestion list and refreshes
            // it.
            mMentions.insertMention(new MentionChatUser(user));
            mAutocompleteAdapter.clear();
            mAutocompleteAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a message with a fresh random UUID as its id and the chat's uuid as cid. The text is
     * stored with tags from the inserted mentions. After sending, it opens the chat and closes
     * this screen.
     */
    private void sendMessageAndOpen(Activity activity, String text, Chat chat) {
        if (activity == null || chat == null)
            return;

        ChatMessage message = new ChatMessage();
        message.id = UUID.randomUUID().toString();
        message.cid = chat.getUuid();
        message.setTextAndTags(text, mMentions.getInsertedMentions());

        // A quote is attached only when the replied-to message has text. It carries that message's
        // uuid, its uid and its text with tags.
        if (mReplying != null && mReplying.hasText()) {
            message.q = new ChatMessage();
            message.q.id = mReplying.getUuid();
            message.q.uid = mReplying.realmGet$uid();
            message.q.t = mReplying.getTextWithTags(null, 0).toString();
        }

        try {
            ChatClient.instance().send(message, false);
            mText.setText("");
            mReplying = null;
            // setNone is called before starting ChatActivity and again before finish, so both the
            // launch and this activity's exit use it.
            TransitionsHelper.setNone(activity);
            ChatActivity.startActivity(activity, chat.getUuid(), false, false, false, false);
            TransitionsHelper.setNone(activity);
            activity.finish();
            BaseActivity.hideKeyboard(activity);
        } catch (Throwable e) {
            Toast.makeText(activity, R.string.error_chat_offline, Toast.LENGTH_SHORT).show();
        }
    }

    private void scrollToBottom(boolean smoothScroll) {
    }

    @Override
    public void onResume() {
        // Time-spent tracking starts before super.onResume.
        startTimeSpent();
        super.onResume();

        // The listener is null when onCreateView returned early, so the check avoids a null
        // dereference.
        if (mKeyboardListener != null)
            mKeyboardListener.attach();
    }

    @Override
    public void onPause() {
        // Unregisters this fragment from the ChatRepository event bus on every pause.
        ChatRepository.instance().getBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onDone(Object item) {
        final Activity activity = getActivity();
        if (activity == null || item == null)
            return;
        if (item instanceof ChatUser) {
        }
    }

    @Override
    public void onItemClick(int id, int clickedViewId, Object item) {
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        if (id == R.id.link) {
            if (item instanceof ChatUser)
                PageActivity.startActivity(activity, ((ChatUser)item).getUuid());
        }
    }

    @Override
    public void showProgress(boolean show) {
    }

    @Override
    public void onFailure(Throwable t) {
    }

    @Override
    public void showAPIError(String error) {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int id) {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        Toast.makeText(activity, id, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int id1, int id2) {
        // Resolves both string resources and joins them as one message.
        showAPIError(getString(id1), getString(id2));
    }

    @Override
    public void showAPIError(String error1, String error2) {
        // Both parts go to Tools.join with a single-space separator, then on to the toast
        // overload.
        showAPIError(Tools.join(" ", new String[] { error1, error2 }));
    }

    @Override
    public void showUnknownAPIError() {
        // Unknown errors appear as a short toast with the error_api_unknown string.
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void setProgressText(int r) {
    }
}
