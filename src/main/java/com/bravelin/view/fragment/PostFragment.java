/*
 * Shows one community post followed by its comment thread in a paged list, with a bottom text box
 * for writing comments, replies and page mentions. On resume the fragment registers on the
 * repository bus and requests the post, plus its page when known. The PostEvent, PageEvent and
 * CommentsEvent handlers then fill the adapter and the title bar. Comment pages come through the
 * endless scroll listener's onLoadMore, first triggered from onViewCreated, and pull-to-refresh
 * clears the list and restarts paging. One click handler routes taps to network calls, background
 * jobs and dialogs, and patches the adapter in place after each success.
 */
package com.bravelin.view.fragment;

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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.PageAutocompleteRecyclerAdapter;
import com.bravelin.adapters.PostAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.LikeGenericContract;
import com.bravelin.api.contracts.LikesResponse;
import com.bravelin.api.contracts.MentionsResponse;
import com.bravelin.api.contracts.ReportContract;
import com.bravelin.api.contracts.community.CommentsResponse;
import com.bravelin.api.data.community.Comment;
import com.bravelin.api.data.community.Page;
import com.bravelin.api.data.community.Post;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.apichat.retrofit.AppicChatClient;
import com.bravelin.apichat.retrofit.AppicChatServiceGenerator;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.LikeGenericJob;
import com.bravelin.job.ReportJob;
import com.bravelin.notification.NotificationsPermissionManager;
import com.bravelin.session.Session;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.FeedActivity;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.PhotoFullActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.CommentOptionsDialog;
import com.bravelin.view.dialog.ConfirmDeleteDialog;
import com.bravelin.view.dialog.LikesDialog;
import com.bravelin.view.dialog.PostReportDialog;
import com.bravelin.view.dialog.PostRequestRemoveDialog;
import com.bravelin.view.dialog.ReportProblemDialog;
import com.bravelin.view.widget.RichContentEditText;
import com.bravelin.view.widget.mentions.MentionPage;
import com.bravelin.view.widget.mentions.Mentions;
import com.bravelin.view.widget.mentions.QueryListener;
import com.bravelin.view.widget.mentions.SuggestionsListener;
import com.bravelin.view.widget.recyclerview.AnimatorScrollListener;
import com.bravelin.view.widget.recyclerview.PaddingDecoration;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.bravelin.view.widget.recyclerview.RecyclerViewWithEmpty;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment is passed to both PostAdapter and PageAutocompleteRecyclerAdapter, and onClick's
 * cases include ids of views inside their rows, such as reply_container, more_replies and
 * item_autocomplete. It also answers the Mentions widget's suggestion and query callbacks and the
 * endless scroll listener's load requests.
 */
public class PostFragment extends BaseFragment implements APIActivity, View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, EndlessRecyclerOnScrollListener.OnLoadMoreListener,
        SuggestionsListener, QueryListener {

    /**
     * Sent as the correlation argument on refresh and comment-page requests, while the resume-time
     * post and page requests pass null.
     */
    public static final String CORRELATION = "PostFragment";

    /**
     * Observer registered on mAdapter in onCreateView; each change, insert and remove makes the
     * adapter re-evaluate its empty state through notifyEmptyStateChanged.
     */
    private RecyclerView.AdapterDataObserver mObserver;
    private AppicClient mService;
    private AppicChatClient mServiceChat;
    private SwipeRefreshLayout mPullRefresh;
    private RecyclerView mRecycler;
    private PostAdapter mAdapter;
    private EndlessRecyclerOnScrollListener mScrollListener;
    private AnimatorScrollListener mAnimatorScrollListener;
    private PreCachingLinearLayoutManager mLayoutManager;
    /**
     * May start null when the arguments carry no page. The first successful PostEvent then fills
     * it from the post's destination, and the next onResume or onRefresh uses it to request the
     * page.
     */
    private String mPageUuid;
    /**
     * Required: when it is empty, onCreateView finishes the activity before any other field is set
     * up.
     */
    private String mPostUuid;
    /**
     * Set from the post's destination only while still null. Any later PageEvent for mPageUuid
     * overwrites it.
     */
    private Page mPage;
    private TitleComponent mTitleComponent;
    private FeedActivity.WarningWidget mWarning;
    /**
     * 60dp converted to pixels. It is used as the list's top padding, the refresh spinner offset
     * and the offset for every scrollToPositionWithOffset call except the deep-link scroll, which
     * converts 60dp itself.
     */
    private int mToolbarHeight;
    private View mTextContainer;
    private ImageView mSend;
    private RichContentEditText mText;
    private Mentions mMentions;
    private PageAutocompleteRecyclerAdapter mAutocompleteAdapter;
    private RecyclerViewWithEmpty mAutocompleteRecycler;
    private KeyboardLayoutListener mKeyboardListener;

    /**
     * Refreshed from every successful comments result. It makes the details tap offer delete for
     * any comment, and it is also forwarded to PageFragment.onClickPost for post rows.
     */
    private boolean isAdmin = false;

    /**
     * Copies only the post UUID and page extras out of b, so any other keys in b are dropped. A
     * missing UUID extra becomes null here and makes onCreateView close the activity.
     */
    public static PostFragment instance(Bundle b) {
        PostFragment result = new PostFragment();
        Bundle args = new Bundle();
        args.putString("com.bravelin.extra.UUID", b.getString("com.bravelin.extra.UUID"));
        args.putString("com.bravelin.extra.PAGE", b.getString("com.bravelin.extra.PAGE"));
        result.setArguments(args);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_post, container, false);
        final Activity activity = getActivity();
        // Without an activity, or without a post UUID further down, the view is returned
        // unconfigured. Later methods null-check mRecycler, mKeyboardListener and mWarning for
        // this reason.
        if (activity == null) { return view; }

        Bundle args = getArguments();
        if (args != null) {
            mPostUuid = args.getString("com.bravelin.extra.UUID");
            mPageUuid = args.getString("com.bravelin.extra.PAGE");
        }
        if (TextUtils.isEmpty(mPostUuid)) {
            activity.finish();
            return view;
        }

        // Both clients are built once, with the session token read at this moment, and are reused
        // for every call the fragment makes.
        mService = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());
        mServiceChat = AppicChatServiceGenerator.createService(Session.instance().getToken());
        // The adapter reports picked items here; only a Page with a non-empty UUID opens a page
        // screen. Other items and failures are ignored.
        mAdapter = new PostAdapter(activity, this, new DoneHandler<Object>() {
            @Override
            public void onDone(Object item) {
                if (item != null && item instanceof Page) {
                    String pageUuid = ((Page) item).getUuid();
                    if (!TextUtils.isEmpty(pageUuid)) {
                        PageActivity.startActivity(activity, pageUuid);
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {}
        });
        mAdapter.registerAdapterDataObserver(mObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mAdapter.notifyEmptyStateChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                mAdapter.notifyEmptyStateChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                mAdapter.notifyEmptyStateChanged();
            }
        });
        // The warning widget's visibility decides the list's bottom padding: 100dp normally, or
        // 180dp when the warning overlay shows, so the last rows are not hidden behind it.
        mWarning = new FeedActivity.WarningWidget(view.findViewById(R.id.nav_bottom_overlay), null, true);
        mToolbarHeight = Tools.dpToPx(60);
        int dpBottom = 100;
        if (mWarning.isVisible()) {
            dpBottom += 80;
        }
        mLayoutManager = new PreCachingLinearLayoutManager(activity);
        // Gives the layout manager one full screen height of extra layout space, so rows beyond
        // the viewport are laid out ahead of scrolling.
        mLayoutManager.setExtraLayoutSpace(Tools.getScreenHeightPx(activity));
        // Calls back onLoadMore with a page number as the user nears the end of the list. It is
        // driven by scroll events and by the explicit load in onViewCreated.
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this);
        mAnimatorScrollListener = new AnimatorScrollListener();
        mAnimatorScrollListener.setAdapter(mAdapter);
        mAnimatorScrollListener.setLayoutManager(mLayoutManager);
        mTitleComponent = new TitleComponent(activity, mLayoutManager, view);
        mRecycler = view.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(true);
        mRecycler.addItemDecoration(new PaddingDecoration(mToolbarHeight, Tools.dpToPx(dpBottom)));
        // Three scroll listeners share the list: paging, the title component and the item
        // animator, all tied to the same layout manager.
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.addOnScrollListener(mTitleComponent);
        mRecycler.addOnScrollListener(mAnimatorScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);
        mPullRefresh = view.findViewById(R.id.pull);
        // The refresh spinner starts just below the toolbar and travels 40dp further down, so it
        // never appears under the toolbar.
        mPullRefresh.setProgressViewOffset(false, mToolbarHeight, mToolbarHeight + Tools.dpToPx(40));
        mPullRefresh.setColorSchemeColors(ContextCompat.getColor(activity, R.color.appic), Color.BLACK);
        mPullRefresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(activity, R.color.appic_toolbar_bg));
        mPullRefresh.setOnRefreshListener(this);

        mTextContainer = view.findViewById(R.id.text_container);
        ViewHelper.setClickListener(mSend = view.findViewById(R.id.action_send), this);
        mText = view.findViewById(R.id.text);
        // Recolors the send button on focus changes. Losing focus also cancels any reply in
        // progress by setting the replying position to -1, with the adapter redrawing it.
        mText.setOnFocusChangeListener((v, hasFocus) -> {
            toggleSend(!TextUtils.isEmpty(ViewHelper.getText(mText)));
            if (!hasFocus && mAdapter != null) {
                mAdapter.setReplyingPosition(-1, true);
            }
        });
        // Only afterTextChanged acts: it keeps the send tint in step with whether the field holds
        // any text.
        mText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                toggleSend(!TextUtils.isEmpty(s));
            }
        });
        mText.allowImageInsertion();
        mText.setOnRichContentListener((uri, mime) -> {});
        // Binds mention parsing to the comment field. Suggestion visibility goes to
        // displaySuggestions and typed queries go to onQueryReceived. getInsertedMentions later
        // supplies the tags sent with a comment.
        mMentions = new Mentions.Builder(activity, mText).suggestionsListener(this).queryListener(this).build();
        mAutocompleteAdapter = new PageAutocompleteRecyclerAdapter(activity, this);
        mAutocompleteRecycler = view.findViewById(R.id.recycler_suggestions);
        mAutocompleteRecycler.setLayoutManager(new LinearLayoutManager(activity));
        mAutocompleteRecycler.setAdapter(mAutocompleteAdapter);
        mAutocompleteRecycler.setEmptyView(view.findViewById(R.id.dummy_2));
        ViewHelper.disableItemChangeAnimations(mRecycler, false);

        // Recolors the send button whenever the keyboard opens or closes. It is attached in
        // onResume and detached in onPause, so it only reacts while the fragment is resumed.
        mKeyboardListener = new KeyboardLayoutListener(view) {
            @Override
            protected void onKeyboardShown(int height) {
                toggleKeyboardVisible(true);
            }

            @Override
            protected void onKeyboardHidden() {
                toggleKeyboardVisible(false);
            }

            private void toggleKeyboardVisible(boolean visible) {
                toggleSend(!TextUtils.isEmpty(ViewHelper.getText(mText)));
            }
        };

        return view;
    }

    /**
     * Changes only the tint, colored when there is text and gray when empty. The button stays
     * clickable, and the send case in onClick itself ignores empty text.
     */
    private void toggleSend(boolean toggled) {
        ViewHelper.setTint(mSend, toggled ? R.color.appic : R.color.gray_83);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mRecycler != null) {
            // Deferred with post so the first page load runs after the list has been laid out. It
            // is skipped when onCreateView returned early and left mRecycler null.
            mRecycler.post(() -> mScrollListener.load(mRecycler));
        }
    }

    /**
     * Always returns false, leaving the back press to the caller.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Only stopping is handled: show=false ends the pull-to-refresh spinner, and show=true does
     * nothing.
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
        // No toast is shown once the fragment has no activity, which async callbacks can hit after
        // the screen closes.
        Context context = getActivity();
        if (context == null) { return; }

        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void showAPIError(int messageRes) {
        Context context = getActivity();
        if (context == null) { return; }

        Toast toast = Toast.makeText(context, messageRes, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void showAPIError(int titleRes, int messageRes) {
        showAPIError(getString(titleRes), getString(messageRes));
    }

    /**
     * Joins title and message with one space into a single short toast.
     */
    @Override
    public void showAPIError(String t, String m) {
        showAPIError(Tools.join(" ", new String[]{t, m}));
    }

    @Override
    public void onClick(View v) {
        final Activity activity = getActivity();
        if (activity == null) { return; }

        // Arrow cases do not fall through, and a break inside a case block leaves the whole
        // switch. Each branch below is therefore independent.
        int v_id = v.getId();
        switch (v_id) {
            // Adding a comment first goes through login. On success the field gets focus and the
            // keyboard opens.
            case R.id.action_comment_add -> LoginActivity.authorize(activity, new SuccessHandler() {
                @Override
                public void onSuccess() {
                    if (activity == null) { return; }
                    mText.requestFocus();
                    BaseActivity.showKeyboard(activity);
                }
            });
            case R.id.action_send -> {
                String text = ViewHelper.getText(mText);
                // Empty or missing text sends nothing, even though the button is always clickable.
                if (TextUtils.isEmpty(text)) { break; }
                Comment comment = new Comment();
                // The comment carries the app's two-letter language. Its text is stored together
                // with the mentions currently inserted in the field.
                comment.language = AppLanguage.getTwoLetter();
                comment.setTextAndTags(text, mMentions.getInsertedMentions());
                // A null parentComment means the comment goes to the post itself. Otherwise it is
                // sent as a reply to parentComment's UUID.
                int replayingPosition = mAdapter.getReplayingPosition();
                Comment parentComment = mAdapter.getComment(replayingPosition);
                // Replies to a reply are attached to the top-level comment
                if (parentComment != null && parentComment.isReply()) {
                    // For example, replying to a reply at row 6 whose top-level comment sits at
                    // row 3 moves both the position and the parent to row 3.
                    replayingPosition = mAdapter.getReplyParentPosition(replayingPosition);
                    parentComment = mAdapter.getComment(replayingPosition);
                }
                Call<Comment> call = parentComment == null ? mService.commentAdd(mPostUuid, comment) :
                        mService.commentReply(parentComment.getUuid(), comment);
                // The callback below may only capture effectively final locals, and
                // replayingPosition and parentComment may be reassigned above, so both are copied
                // into new locals.
                int finalReplayingPosition = replayingPosition;
                Comment finalParentComment = parentComment;
                call.enqueue(new Callback<Comment>() {
                    @Override
                    public void onResponse(@NonNull Call<Comment> call, @NonNull Response<Comment> response) {
                        if (!response.isSuccessful()) {
                            APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                            showUnknownAPIError();
                            return;
                        }
                        if (mAdapter == null) { return; }
                        Comment comment = response.body();
                        if (comment == null) {
                            showUnknownAPIError();
                            return;
                        }
                        // is_reply comes from whether a reply position was set rather than from
                        // the server. is_owned makes the details tap offer delete for this new
                        // comment.
                        comment.is_reply = finalReplayingPosition >= 0;
                        comment.is_owned = true;
                        mAdapter.setReplyingPosition(-1, false);
                        // A top-level comment is inserted at index 1, right after the first row,
                        // and scrolled to there. A reply scrolls to whatever row addReply returns.
                        int scrollToPosition = 1;
                        if (comment.isReply()) {
                            if (finalParentComment != null) {
                                // The reply is appended to the parent's own reply list and the
                                // parent's total goes up by one, for example from 2 to 3.
                                // ensureMoreRepliesSet is then re-run on the parent before the
                                // adapter places the reply.
                                finalParentComment.getReplies().add(comment);
                                finalParentComment.comments_count = finalParentComment.getCommentsTotalCount() + 1;
                                finalParentComment.ensureMoreRepliesSet();
                            }
                            scrollToPosition = mAdapter.addReply(comment, finalParentComment);
                        } else {
                            mAdapter.add(1, comment);
                        }
                        // The post's comment counter rises by one for top-level comments and
                        // replies alike.
                        mAdapter.updatePostComments(1);
                        mAdapter.notifyDataSetChanged();
                        if (mLayoutManager != null) {
                            // Keeps the new row just below the toolbar instead of under it.
                            mLayoutManager.scrollToPositionWithOffset(scrollToPosition, mToolbarHeight);
                        }
                        // After a successful comment the notification permission prompt may be
                        // shown, tagged with the post_comment context.
                        NotificationsPermissionManager.showIfNeeded(getActivity(), "post_comment");
                    }

                    @Override
                    public void onFailure(@NonNull Call<Comment> call, @NonNull Throwable t) {
                        APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                        showUnknownAPIError();
                    }
                });
                // The field is cleared and the keyboard hidden right after the request is queued,
                // without waiting for its result.
                mText.setText("");
                BaseActivity.hideKeyboard(activity);
            }
            // Taps on these views are deliberately swallowed so they don't reach the default
            // lookup below.
            case R.id.comment_post, R.id.comments_container, R.id.text -> {}
            // Tapping a suggestion inserts that page as a mention and empties the suggestion list.
            case R.id.item_autocomplete -> {
                if (mAutocompleteAdapter == null) { break; }
                Page item = mAutocompleteAdapter.getItem(v);
                if (item == null) { break; }
                mMentions.insertMention(new MentionPage(item));
                mAutocompleteAdapter.clear();
                mAutocompleteAdapter.notifyDataSetChanged();
            }
            // The more-replies row sits after the loaded replies of its top-level comment. Up to
            // 100 replies from offset 0 are fetched, and the rows from just after the parent
            // through this row are replaced by the full list. For example, with the parent at 4
            // and the clicked row at 7, removeRange(5, 8) clears the old rows and the fetched
            // replies are inserted from 5.
            case R.id.more_replies -> {
                int position = mAdapter.getPosition(v);
                if (position < 0) { break; }
                int replyParentPosition = mAdapter.getReplyParentPosition(position);
                if (replyParentPosition < 0) { break; }
                Comment comment = mAdapter.getComment(replyParentPosition);
                if (comment == null) { break; }
                mService.commentReplies(comment.getUuid(), 0, 100).enqueue(new Callback<CommentsResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<CommentsResponse> call, @NonNull Response<CommentsResponse> response) {
                        if (!response.isSuccessful()) {
                            APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                            showUnknownAPIError();
                            return;
                        }
                        CommentsResponse replies = response.body();
                        if (replies == null) {
                            // A successful response with no body is treated as an empty reply
                            // list.
                            replies = new CommentsResponse();
                        }
                        comment.setReplies(replies.results);
                        mAdapter.removeRange(replyParentPosition + 1, position + 1);
                        mAdapter.addAll(replyParentPosition + 1, comment.getReplies());
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(@NonNull Call<CommentsResponse> call, @NonNull Throwable t) {
                        APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                        showUnknownAPIError();
                    }
                });
            }
            // Starting a reply requires login. The tapped row becomes the replying position, and
            // the list scrolls it under the toolbar one second later, after the focus and keyboard
            // requests below have run. Replying to a reply pre-fills a mention of that reply's
            // author.
            case R.id.reply_container -> LoginActivity.authorize(activity, new SuccessHandler() {
                @Override
                public void onSuccess() {
                    if (activity == null || mAdapter == null) { return; }
                    int position = mAdapter.getPosition(v);
                    if (position < 0) { return; }
                    Comment comment = mAdapter.getComment(position);
                    if (comment == null) { return; }
                    mAdapter.setReplyingPosition(position, true);
                    new Handler().postDelayed(() -> {
                        if (mLayoutManager != null) {
                            mLayoutManager.scrollToPositionWithOffset(position, mToolbarHeight);
                        }
                    }, 1000);
                    if (comment.isReply()) {
                        mMentions.insertMention(new MentionPage(comment.created_by));
                    }
                    mText.requestFocus();
                    BaseActivity.showKeyboard(activity);
                }
            });
            // Other ids belong to views inside adapter rows. They resolve to the row's item first,
            // and taps whose row or item is missing are dropped.
            default -> {
                int position = mAdapter.getPosition(v);
                if (position < 0) { break; }
                Object object = mAdapter.getItem(position);
                if (object == null) { break; }
                switch (v_id) {
                    // The comment author's name opens the author's page, but only when the comment
                    // has an author.
                    case R.id.name_comment -> {
                        if (!(object instanceof Comment)) { break; }
                        Comment comment = (Comment) object;
                        if (!comment.hasCreatedBy()) { break; }
                        PageActivity.startActivity(activity, comment.created_by.getUuid());
                    }
                    case R.id.photo_comment -> {
                        if (!(object instanceof Comment)) { break; }
                        Comment comment = (Comment) object;
                        // Tapping the author photo opens it full screen, except when the author
                        // has no author record or only a placeholder photo.
                        if (!comment.hasCreatedBy() || comment.created_by.hasProfilePhotoPlaceholder()) { break; }
                        PhotoFullActivity.startActivityPage(activity, comment.created_by);
                    }
                    // After login, admins and comment owners get a delete confirmation. Everyone
                    // else gets the options dialog with report, request-removal and block actions.
                    case R.id.details_comment -> LoginActivity.authorize(activity, new SuccessHandler() {
                        @Override
                        public void onSuccess() {
                            if (activity == null || !(object instanceof Comment)) { return; }
                            Comment comment = (Comment) object;
                            if (isAdmin || comment.isOwned()) {
                                ConfirmDeleteDialog dialog = new ConfirmDeleteDialog(activity, R.string.dialog_confirm_delete_comment_title);
                                dialog.setListener(new SuccessHandler() {
                                    @Override
                                    public void onSuccess() {
                                        mService.removeComment(comment.getUuid()).enqueue(new Callback<Void>() {
                                            @Override
                                            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                                                if (!response.isSuccessful()) {
                                                    APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                                                    showUnknownAPIError();
                                                    return;
                                                }
                                                if (mAdapter == null) { return; }
                                                // Sets how much the post's comment counter drops. A
                                                // reply counts 1. A top-level comment counts 1 plus
                                                // its reply total, so a comment with 3 replies, 2 of
                                                // them loaded, removes 3 rows and lowers the counter
                                                // by 4.
                                                int itemsRemoved = 1;
                                                if (comment.isReply()) {
                                                    // The reply is removed from its parent's list, and
                                                    // the parent's total goes down by one before its
                                                    // more-replies state is recomputed.
                                                    Comment parentComment = mAdapter.getComment(mAdapter.getReplyParentPosition(position));
                                                    if (parentComment != null) {
                                                        parentComment.comments_count = parentComment.getCommentsTotalCount() - 1;
                                                        parentComment.getReplies().remove(comment);
                                                        parentComment.ensureMoreRepliesSet();
                                                    }
                                                } else {
                                                    // Loaded reply rows sit right after the comment and
                                                    // are removed before the comment itself, so position
                                                    // still points at the comment when removeAt runs.
                                                    if (!comment.getReplies().isEmpty()) {
                                                        mAdapter.removeRange(position + 1, position + 1 + comment.getReplies().size());
                                                    }
                                                    itemsRemoved += comment.getCommentsTotalCount();
                                                }
                                                // If the deleted row was the one being replied to,
                                                // the reply state, typed text and keyboard are reset
                                                // too.
                                                if (mAdapter.getReplayingPosition() == position) {
                                                    mAdapter.setReplyingPosition(-1, false);
                                                    mText.setText("");
                                                    BaseActivity.hideKeyboard(activity);
                                                }
                                                mAdapter.removeAt(position);
                                                mAdapter.updatePostComments(-itemsRemoved);
                                                mAdapter.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                                                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                                                showUnknownAPIError();
                                            }
                                        });
                                    }
                                });
                                dialog.show();
                            } else {
                                // One report request is built up front and shared by the report
                                // and removal-request paths. Each path fills in its reason and
                                // optional text before queuing it. The page UUID may still be null
                                // here.
                                ReportContract commentReportRequest = new ReportContract();
                                commentReportRequest.comment_uuid = comment.getUuid();
                                commentReportRequest.page_uuid = mPageUuid;

                                final CommentOptionsDialog dialog = new CommentOptionsDialog(activity);
                                // Once the dialog exists, option_2 is shown only for owned
                                // comments. option_3 reads unblock or block depending on whether
                                // the author is already blocked.
                                dialog.setOnCreatedListener(new SuccessHandler() {
                                    @Override
                                    public void onSuccess() {
                                        dialog.toggleOption(R.id.option_2, comment.isOwned());
                                        dialog.setOption(R.id.option_3, getString(CommunityRepository.BlockedManager.instance().exists(comment.created_by) ? R.string.unblock_author : R.string.block_author));
                                    }
                                });
                                dialog.setListener(new SuccessHandler() {
                                    @Override
                                    public void onSuccess() {
                                        if (activity == null) { return; }
                                        // Exactly one of three actions runs, depending on the
                                        // choice made in the options dialog: report, request
                                        // removal, or block.
                                        if (dialog.isReport()) {
                                            final PostReportDialog reportDialog = new PostReportDialog(activity, R.string.report_comment_title);
                                            reportDialog.setSelection(0);
                                            reportDialog.setListener(new SuccessHandler() {
                                                @Override
                                                public void onSuccess() {
                                                    if (activity == null) { return; }
                                                    int selectedId = reportDialog.getSelection();
                                                    // The reason is derived from the selected option.
                                                    // Options 6 and 7 first ask for free text, which
                                                    // goes into the request's comment field; any other
                                                    // choice queues the report at once.
                                                    commentReportRequest.reason = ReportContract.getReasonFromReportPostSelection(selectedId);
                                                    if (selectedId == R.id.option_6 || selectedId == R.id.option_7) {
                                                        ReportProblemDialog reportProblemDialog = new ReportProblemDialog(activity, null);
                                                        reportProblemDialog.setListener(new SuccessHandler() {
                                                            @Override
                                                            public void onSuccess() {
                                                                if (activity == null) { return; }
                                                                commentReportRequest.comment = reportProblemDialog.getText();
                                                                // Reports go out as background jobs with the session
                                                                // token and the comment type, and the toast confirms
                                                                // only the queuing, not delivery.
                                                                JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(Session.instance().getToken(), "comment", commentReportRequest));
                                                                Toast.makeText(activity, R.string.sent, Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                        reportProblemDialog.show();
                                                    } else {
                                                        JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(Session.instance().getToken(), "comment", commentReportRequest));
                                                        Toast.makeText(activity, R.string.sent, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                            reportDialog.show();
                                        } else if (dialog.isRequestRemove()) {
                                            final PostRequestRemoveDialog requestRemoveDialog = new PostRequestRemoveDialog(activity);
                                            requestRemoveDialog.setSelection(0);
                                            requestRemoveDialog.setListener(new SuccessHandler() {
                                                @Override
                                                public void onSuccess() {
                                                    int selectedId = requestRemoveDialog.getSelection();
                                                    // Removal requests use their own reason mapping.
                                                    // Option 4 asks for free text first, and every other
                                                    // choice is sent directly.
                                                    commentReportRequest.reason = ReportContract.getReasonFromRequestDeletePostSelection(selectedId);
                                                    if (selectedId == R.id.option_4) {
                                                        ReportProblemDialog reportProblemDialog = new ReportProblemDialog(activity, null);
                                                        reportProblemDialog.setListener(new SuccessHandler() {
                                                            @Override
                                                            public void onSuccess() {
                                                                commentReportRequest.comment = reportProblemDialog.getText();
                                                                JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(Session.instance().getToken(), "comment", commentReportRequest));
                                                                Toast.makeText(activity, R.string.sent, Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                        reportProblemDialog.show();
                                                    } else {
                                                        JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(Session.instance().getToken(), "comment", commentReportRequest));
                                                        Toast.makeText(activity, R.string.sent, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                            requestRemoveDialog.show();
                                        } else if (dialog.isBlock()) {
                                            // Blocks or unblocks the author through the shared
                                            // page helper, then redraws every row so the list
                                            // reflects the new state.
                                            PageFragment.TitleComponent.blockPage(activity, null, comment.created_by);
                                            if (mAdapter != null) {
                                                mAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                });
                                dialog.show();
                            }
                        }
                    });
                    // Likes are applied locally first: the count moves by one and the flag flips,
                    // for example not liked with 4 likes becomes liked with 5. The row is redrawn
                    // before the background job sends the new state. A null count is treated as 0.
                    case R.id.like_container -> LoginActivity.authorize(activity, new SuccessHandler() {
                        @Override
                        public void onSuccess() {
                            if (activity == null || !(object instanceof Comment)) { return; }
                            Comment comment = (Comment) object;
                            boolean isLiked = comment.isLiked();
                            if (comment.likes == null) { comment.likes = 0; }
                            comment.likes += (isLiked ? -1 : 1);
                            comment.is_liked = !isLiked;
                            mAdapter.notifyItemChanged(position);
                            JobManagerProvider.getInstance().provide().addJobInBackground(new LikeGenericJob(new LikeGenericContract(Session.instance().getToken(), comment.uuid, !isLiked, 3)));
                        }
                    });
                    // The likers list is requested only when the comment has at least one like,
                    // limited to the first 100. An empty result opens no dialog.
                    case R.id.likes_container_comment -> LoginActivity.authorize(activity, new SuccessHandler() {
                        @Override
                        public void onSuccess() {
                            if (activity == null || !(object instanceof Comment)) { return; }
                            Comment comment = (Comment) object;
                            if (comment.getLikes() > 0) {
                                mService.commentLikes(comment.getUuid(), 0, 100).enqueue(new Callback<LikesResponse>() {
                                    @Override
                                    public void onResponse(@NonNull Call<LikesResponse> call, @NonNull Response<LikesResponse> response) {
                                        if (!response.isSuccessful()) {
                                            APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                                            showUnknownAPIError();
                                            return;
                                        }
                                        LikesResponse likes = response.body();
                                        if (likes != null && !likes.isEmpty()) {
                                            LikesDialog dialog = new LikesDialog(activity);
                                            dialog.setSelections(likes.results);
                                            dialog.show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(@NonNull Call<LikesResponse> call, @NonNull Throwable t) {
                                        APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                                        showUnknownAPIError();
                                    }
                                });
                            }
                        }
                    });
                    // Post rows, and any id not matched above, are handed to the shared post click
                    // logic together with both API clients, the current page, the admin flag and
                    // the adapter. Failures reported there surface as the generic error toast.
                    default -> {
                        if (!(object instanceof Post)) { break; }
                        Post post = (Post) object;
                        PageFragment.onClickPost(activity, this, mService, mServiceChat, position, post, mPage, v, mAdapter, isAdmin, new SuccessHandler() {
                            @Override
                            public void onFailure() {
                                showUnknownAPIError();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        // The comment box is visible only while a session exists, so a guest sees the thread
        // without an input.
        startTimeSpent();
        ViewHelper.setVisible(mTextContainer, Session.instance().exists());
        super.onResume();
        if (mKeyboardListener != null) {
            mKeyboardListener.attach();
        }
        // Registers on the bus before issuing the requests, so their events can reach the
        // @Subscribe handlers below. It stays registered until onPause.
        CommunityRepository.instance().getBus().register(this);
        if (!TextUtils.isEmpty(mPageUuid)) {
            CommunityRepository.instance().requestPage(mPageUuid, null, null, null, false);
        }
        CommunityRepository.instance().requestPost(mPostUuid, null, false);
        if (mWarning != null) {
            mWarning.init();
        }
    }

    @Override
    public void onPause() {
        // Unregistering here means events that arrive while paused are not delivered. The next
        // onResume requests the post and page again.
        CommunityRepository.instance().getBus().unregister(this);
        if (mKeyboardListener != null) {
            mKeyboardListener.detach();
        }
        super.onPause();
    }

    @Subscribe
    public void onData(CommunityRepository.CommentsEvent event) {
        if (event == null || !event.isUuid(mPostUuid)) { return; }
        final Activity activity = getActivity();
        if (activity == null) { return; }
        showProgress(false);
        if (event.hasError() || !event.hasResult()) {
            showUnknownAPIError();
            mScrollListener.stopLoading(false);
            return;
        }
        isAdmin = event.result.isAdmin();
        ArrayList<Comment> comments = new ArrayList<>();
        if (!event.result.isEmpty()) {
            // Each comment is followed by its loaded replies
            for (Comment item : event.result.results) {
                // Null entries in the result are skipped; each remaining comment is followed by
                // its loaded replies after ensureMoreRepliesSet runs on it.
                if (item == null) { continue; }
                comments.add(item);
                item.ensureMoreRepliesSet();
                comments.addAll(item.getReplies());
            }
        }
        // A page that yields no comments ends the current load without touching the adapter.
        if (comments.isEmpty()) {
            mScrollListener.stopLoading(false);
            return;
        }
        mAdapter.addAll(comments);
        mAdapter.notifyDataSetChanged();
        mScrollListener.setLoaded(mRecycler);
        // Only the first page, page 0, checks for a pending deep-linked comment, so the check runs
        // once per load sequence.
        if (event.page == 0) {
            handleScrollToCommentFromDeeplink();
        }
    }

    /**
     * Reads a comment UUID left in the shared intent holder and clears it immediately, so the jump
     * happens once. A loaded comment is scrolled to and shaken. Otherwise it is fetched and
     * inserted right after the post row, followed by its replies.
     */
    private void handleScrollToCommentFromDeeplink() {
        String uuid = IntentStarterActivity.Temp.getInstance().commentUuid;
        if (TextUtils.isEmpty(uuid)) { return; }
        IntentStarterActivity.Temp.clean();

        int startPosition = mAdapter.indexOfUuid(uuid);
        if (startPosition < 0) {
            // Comment not loaded yet: fetch it and insert it right after the post
            mService.commentGet(uuid).enqueue(new Callback<Comment>() {
                @Override
                public void onResponse(@NonNull Call<Comment> call, @NonNull Response<Comment> response) {
                    if (!response.isSuccessful()) {
                        APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                        showUnknownAPIError();
                        return;
                    }
                    Comment comment = response.body();
                    if (comment == null) {
                        showUnknownAPIError();
                        return;
                    }
                    if (mAdapter == null) { return; }
                    // The lookup is repeated because later comment pages may have loaded the
                    // comment while the request was in flight; it is then only scrolled to, not
                    // inserted twice.
                    int indexUuid = mAdapter.indexOfUuid(uuid);
                    if (indexUuid < 0) {
                        int indexPost = mAdapter.indexOfInstance(Post.class);
                        // The comment goes directly after the post row and its replies after it.
                        // With the post at 0, the comment lands at 1 and its replies from 2.
                        indexUuid = indexPost + 1;
                        comment.ensureMoreRepliesSet();
                        mAdapter.add(indexUuid, comment);
                        mAdapter.addAll(indexPost + 2, comment.getReplies());
                        mAdapter.notifyDataSetChanged();
                    }
                    scrollToPosition(indexUuid);
                }

                @Override
                public void onFailure(@NonNull Call<Comment> call, @NonNull Throwable t) {
                    APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                    showUnknownAPIError();
                }
            });
            return;
        }

        scrollToPosition(startPosition);
    }

    /**
     * Negative positions are ignored. After 200ms the row is scrolled below the toolbar, except
     * rows 0 and 1, which are already near the top, and after another 400ms its view is shaken to
     * draw attention.
     */
    private void scrollToPosition(int position) {
        if (position < 0) { return; }

        new Handler().postDelayed(() -> {
            if (mLayoutManager == null) { return; }
            if (position > 1) {
                mLayoutManager.scrollToPositionWithOffset(position, Tools.dpToPx(60));
            }
            new Handler().postDelayed(() -> {
                ViewHelper.shake(mLayoutManager.findViewByPosition(position));
            }, 400);
        }, 200);
    }

    @Subscribe
    public void onData(CommunityRepository.PostEvent event) {
        if (event == null || !event.isUuid(mPostUuid)) { return; }
        final Activity activity = getActivity();
        if (activity == null) { return; }
        if (event.hasError() || !event.hasResult()) {
            showUnknownAPIError();
            mAdapter.notifyDataSetChanged();
            return;
        }
        if (TextUtils.isEmpty(mPageUuid)) {
            mPageUuid = event.result.destination == null ? null : event.result.destination.getUuid();
        }
        if (mPage == null) {
            mPage = event.result.destination;
        }
        if (mTitleComponent != null) {
            mTitleComponent.setPage(mPage);
        }
        if (mAdapter != null) {
            mAdapter.setPost(event.result);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onData(CommunityRepository.PageEvent event) {
        if (event == null || !event.isUuid(mPageUuid)) { return; }
        if (getActivity() == null) { return; }
        if (event.hasError() || !event.hasResult()) {
            showUnknownAPIError();
            mAdapter.notifyDataSetChanged();
            return;
        }
        mPage = event.result;
        if (mTitleComponent != null) {
            mTitleComponent.setPage(mPage);
        }
    }

    @Override
    public void onRefresh() {
        if (!TextUtils.isEmpty(mPageUuid)) {
            CommunityRepository.instance().requestPage(mPageUuid, null, null, null, false);
        }
        CommunityRepository.instance().requestPost(mPostUuid, CORRELATION, true);
        mScrollListener.setPage(-1);
        mScrollListener.resumeLoading();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mScrollListener.setLoaded(mRecycler);
    }

    @Override
    public void setProgressText(int resId) {}

    @Override
    public void onFinishLoading(boolean loadNeeded) {}

    /**
     * Asks the repository for the given comment page; the results come back through the
     * CommentsEvent handler.
     */
    @Override
    public void onLoadMore(int page) {
        CommunityRepository.instance().requestComments(mPostUuid, page, CORRELATION, true);
    }

    @Override
    public void displaySuggestions(boolean display) {
        if (!display) {
            ViewHelper.setVisible(mAutocompleteRecycler, false);
        }
    }

    @Override
    public void onQueryReceived(@NonNull final String query) {
        if (TextUtils.isEmpty(query)) {
            mAutocompleteAdapter.clear();
            mAutocompleteAdapter.notifyTermChanged(query);
            return;
        }
        mService.commentMentions(query).enqueue(new Callback<MentionsResponse>() {
            @Override
            public void onResponse(@NonNull Call<MentionsResponse> call, @NonNull Response<MentionsResponse> response) {
                if (!response.isSuccessful()) {
                    APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                    showUnknownAPIError();
                    return;
                }
                MentionsResponse body = response.body();
                if (body == null || body.isEmpty() || mAutocompleteAdapter == null) { return; }
                mAutocompleteAdapter.clear();
                mAutocompleteAdapter.addAll(body.results);
                mAutocompleteAdapter.notifyTermChanged(query);
            }

            @Override
            public void onFailure(@NonNull Call<MentionsResponse> call, @NonNull Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                showUnknownAPIError();
            }
        });
    }

    /**
     * Title bar that shows the page name, scrolls the list to the top when the title is tapped,
     * and closes the screen when the page is blocked. It is registered as a scroll listener on the
     * post list.
     */
    private static class TitleComponent extends RecyclerView.OnScrollListener implements View.OnClickListener {

        private Activity activity;
        private LinearLayoutManager layoutManager;
        private View root;
        private TextView title;

        public TitleComponent(Activity activity, LinearLayoutManager layoutManager, View parent) {
            // Without an activity, every field stays null and no click listener is set.
            if (activity == null) { return; }
            this.activity = activity;
            this.layoutManager = layoutManager;
            root = parent.findViewById(R.id.title_container);
            title = root.findViewById(R.id.title);
            ViewHelper.setClickListener(this, title);
        }

        public void setPage(Page page) {
            // Passes the page name, or null when there is no page. Then it closes the activity
            // with a long toast if the page is on the blocked list.
            ViewHelper.setOrHide(title, page == null ? null : page.name);
            if (CommunityRepository.BlockedManager.instance().exists(page) && activity != null) {
                Toast.makeText(activity, R.string.this_space_is_blocked, Toast.LENGTH_LONG).show();
                activity.finish();
            }
        }

        @Override
        public void onClick(View v) {
            int v_id = v.getId();
            switch (v_id) {
                case R.id.title -> {
                    if (layoutManager != null) {
                        // Jumps straight to the first row with no offset, the top of the post,
                        // without animation.
                        layoutManager.scrollToPositionWithOffset(0, 0);
                    }
                }
            }
        }
    }

}
