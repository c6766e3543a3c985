/*
 * Shows one community page: a collapsing header with the profile photo, follow button, followers,
 * description, music styles and social links, above a paged feed of posts, events and live
 * streams. onCreateView reads the identifiers from the arguments and builds the API clients, the
 * adapter, the layout manager, the scroll listeners and a TitleComponent that drives the header.
 * onResume registers on the CommunityRepository bus and requests the page, followers, related
 * events and live streams; the @Subscribe onData handlers then bind each result into the adapter
 * or the header. Feed pages arrive through EndlessRecyclerOnScrollListener calling onLoadMore, and
 * onRefresh resets its page counter to -1 and requests everything again. Likes, mutes, reports and
 * follow changes are queued as background jobs, while loads, deletes, pins and poll votes go
 * through Retrofit callbacks.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.BaseRecyclerAdapter;
import com.bravelin.adapters.MusicStyleAdapter;
import com.bravelin.adapters.PostAdapter;
import com.bravelin.adapters.PostsAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.LikeGenericContract;
import com.bravelin.api.contracts.LikesResponse;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.PollVoteContract;
import com.bravelin.api.contracts.ReportContract;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.contracts.community.FollowersResponse;
import com.bravelin.api.contracts.community.PageNotificationsContract;
import com.bravelin.api.contracts.community.PostDestinationsResponse;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.Photo;
import com.bravelin.api.data.community.Page;
import com.bravelin.api.data.community.Post;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.api.retrofit.progress.ProgressFileRequestBody;
import com.bravelin.apichat.data.Chat;
import com.bravelin.apichat.retrofit.AppicChatClient;
import com.bravelin.apichat.retrofit.AppicChatServiceGenerator;
import com.bravelin.community.CommunityStatusManager;
import com.bravelin.job.InterestedPostJob;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.LikeGenericJob;
import com.bravelin.job.MutePostJob;
import com.bravelin.job.PageFollowJob;
import com.bravelin.job.PageSetNotificationSettingsJob;
import com.bravelin.job.ReportJob;
import com.bravelin.notification.NotificationsPermissionManager;
import com.bravelin.session.Session;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.DeepLinkHelper;
import com.bravelin.tools.ExpandableView;
import com.bravelin.tools.ImageResizeHelper;
import com.bravelin.tools.InstagramHelper;
import com.bravelin.tools.MixcloudHelper;
import com.bravelin.tools.PartyflockHelper;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.SnapchatHelper;
import com.bravelin.tools.SoundcloudHelper;
import com.bravelin.tools.SpotifyHelper;
import com.bravelin.tools.TiktokHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.TwitterHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.YouTubeHelper;
import com.bravelin.tools.facebook.FacebookHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.picasso.ImagePickerPicassoImageLoader;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.tools.ui.WebViewHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.EventMainActivity;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.PageBiographyActivity;
import com.bravelin.view.activity.PageFollowersActivity;
import com.bravelin.view.activity.PagePhotosActivity;
import com.bravelin.view.activity.PageProfileActivity;
import com.bravelin.view.activity.PageSocialsActivity;
import com.bravelin.view.activity.PhotoFullActivity;
import com.bravelin.view.activity.PostActivity;
import com.bravelin.view.activity.PostAddActivity;
import com.bravelin.view.activity.PreferencesMusicActivity;
import com.bravelin.view.activity.PrivacyActivity;
import com.bravelin.view.activity.SearchActivity;
import com.bravelin.view.activity.chat.ChatActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.activity.user.LoginChangePasswordActivity;
import com.bravelin.view.dialog.ChatRequestDialog;
import com.bravelin.view.dialog.ConfirmDeleteDialog;
import com.bravelin.view.dialog.DestinationsDialog;
import com.bravelin.view.dialog.InviteDialog;
import com.bravelin.view.dialog.LikesDialog;
import com.bravelin.view.dialog.PageNotificationSettingsDialog;
import com.bravelin.view.dialog.PageOptionsDialog;
import com.bravelin.view.dialog.PagePhotosOptionsDialog;
import com.bravelin.view.dialog.PhotoSourceDialog;
import com.bravelin.view.dialog.PostOptionsDialog;
import com.bravelin.view.dialog.PostReportDialog;
import com.bravelin.view.dialog.ProfileOptionsDialog;
import com.bravelin.view.dialog.ReportProblemDialog;
import com.bravelin.view.dialog.SettingsDialog;
import com.bravelin.view.widget.drag.HeightAnimation;
import com.bravelin.view.widget.drag.OnDragDownExpandUpCollapseTouchListener;
import com.bravelin.view.widget.recyclerview.AnimatorScrollListener;
import com.bravelin.view.widget.recyclerview.PaddingDecoration;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.ImagePickerComponentHolder;
import com.esafirm.imagepicker.features.ReturnMode;
import com.esafirm.imagepicker.model.Image;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hosts the page feed. The fragment is the click listener passed to PostsAdapter, the refresh
 * listener of the pull-to-refresh view and the load-more target of the endless scroll listener.
 * Through APIActivity it receives progress and error callbacks. Several of its static members take
 * every piece of context as a parameter, so they only touch the fragment through the arguments
 * they are given.
 */
public class PageFragment extends BaseFragment implements APIActivity,
        View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        EndlessRecyclerOnScrollListener.OnLoadMoreListener {

    /**
     * Sent as the correlation tag with every followers request made here. onData(FollowersEvent)
     * drops events that carry a different tag, so followers loaded for another screen cannot
     * overwrite this header.
     */
    public static final String CORRELATION = "PageFragment";

    /**
     * Page identifiers copied from the arguments. onCreateView gives up when both mId and mUuid
     * are empty, and onData(PageEvent) overwrites mUuid with the loaded page's own uuid, so later
     * requests use it.
     */
    private String mUuid;
    private String mId;
    private String mType;
    private String mLang;
    /**
     * Server variables from AssetsManager, shared with the adapter and the header for translating
     * music styles.
     */
    private VariablesResponse mVariables;
    private AppicClient mService;
    private AppicChatClient mServiceChat;
    private Page mPage;
    /**
     * Taken from each feed result in onData(FeedEvent) and pushed to the header, where it opens
     * the owner options menu for admins; onClickPost also receives it when building the post
     * options dialog.
     */
    private boolean isAdmin;
    private PostsAdapter mAdapter;
    private RecyclerView mRecycler;
    /**
     * Drives feed paging: it calls onLoadMore with a page number, and the fragment reports back
     * through setLoaded or stopLoading once the data has been bound.
     */
    private EndlessRecyclerOnScrollListener mScrollListener;
    private AnimatorScrollListener mAnimatorScrollListener;
    private SwipeRefreshLayout mPullRefresh;
    private View mEmptyPrivate, mEmptyBlocked;
    private TextView mEmptyPrivateText;
    private PreCachingLinearLayoutManager mLayoutManager;
    private PaddingDecoration mPaddingDecoration;
    /**
     * Header controller, created in onCreateView and also registered as one of the recycler's
     * scroll listeners so it can collapse while the feed scrolls.
     */
    private TitleComponent mTitleComponent;
    /**
     * Keeps strong references to every resize target handed to ImageResizeHelper in upload.
     * Picasso holds Targets only weakly, so a target referenced nowhere else could be collected
     * before its callback delivers the resized file.
     */
    private ArrayList<Target> mTargets = new ArrayList<>();

    /**
     * Builds a fragment from the host's extras, copying only the UUID, ID and TYPE keys into a
     * fresh Bundle; any other key in args is left behind. A missing key is copied as null.
     */
    public static PageFragment instance(Bundle args) {
        PageFragment fragment = new PageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.bravelin.extra.UUID", args.getString("com.bravelin.extra.UUID"));
        bundle.putString("com.bravelin.extra.ID", args.getString("com.bravelin.extra.ID"));
        bundle.putString("com.bravelin.extra.TYPE", args.getString("com.bravelin.extra.TYPE"));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /*
         * Must be kept early and before any possible exit.
         */
        final View layout = inflater.inflate(R.layout.fragment_page, container, false);
        // Without an activity the bare layout is returned and every field stays null, which is why
        // later methods guard mRecycler, mAdapter and mTitleComponent before use.
        final Activity activity = getActivity();
        if (activity == null) return layout;
        /*
         * Revive from arguments.
         */
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Fresh arguments overwrite the fields on every view creation; when there are no
            // arguments, the fields keep whatever an earlier call set.
            mUuid = arguments.getString("com.bravelin.extra.UUID");
            mId = arguments.getString("com.bravelin.extra.ID");
            mType = arguments.getString("com.bravelin.extra.TYPE");
        }
        /*
         * Must have a identification.
         */
        if (TextUtils.isEmpty(mId) && TextUtils.isEmpty(mUuid)) {
            // The host activity is closed but the inflated layout is still returned, since
            // onCreateView must hand back a view; the adapter, listeners and header stay unbuilt
            // in this case.
            activity.finish();
            return layout;
        }
        /*
         * Setup.
         */
        mService = AppicServiceGenerator.createService(AppicClient.class, com.bravelin.session.Session.instance().getToken());
        mServiceChat = AppicChatServiceGenerator.createService(com.bravelin.session.Session.instance().getToken());
        mVariables = AssetsManager.getVariablesSafe();
        mLang = AppLanguage.getTwoLetter();
        // The fragment passes itself as the click listener, so taps on feed rows arrive in onClick
        // below.
        mAdapter = new PostsAdapter(activity, this, mVariables);
        // Starts the feed with the repository's default category selection; getCategories later
        // reads the live selection back from the adapter for each feed request.
        mAdapter.setCategoriesSelection(CommunityRepository.CategorySelections.getDefaultSelections());
        /*
         * Paddings for warnings.
         */
        final int paddingTop = getToolbarHeight();
        // The second padding adds 80dp on top of the action bar height only when the host is a
        // PageActivity currently showing its warning; for any other host it is exactly the action
        // bar height.
        final int paddingTopPlus = Tools.getActionbarHeight() + Tools.dpToPx(isWarningVisible(activity) ? 80 : 0);
        /*
         * Layout manager and scroll listener.
         */
        mLayoutManager = new PreCachingLinearLayoutManager(activity);
        // Asks the layout manager to lay out one extra screen height of rows beyond the visible
        // area, so posts just below the fold are bound before they scroll in.
        mLayoutManager.setExtraLayoutSpace(Tools.getScreenHeightPx(activity));
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this);
        mAnimatorScrollListener = new AnimatorScrollListener();
        mAnimatorScrollListener.setAdapter(mAdapter);
        mAnimatorScrollListener.setLayoutManager(mLayoutManager);
        /*
         * Title component.
         */
        mTitleComponent = new TitleComponent(activity, this, layout, mLayoutManager, mVariables, mLang, mService);
        /*
         * If for the current session behave as respective page.
         */
        if (Session.instance().isUuid(mUuid)) {
            mTitleComponent.setPage(Session.instance().getAsPage());
        }
        /*
         * Recycler view.
         */
        mRecycler = layout.findViewById(R.id.recycler);
        // Three scroll listeners are attached: paging, header collapse and row animation. Each
        // receives every scroll callback.
        mRecycler.setHasFixedSize(true);
        // The decoration is kept in a field as well as added, so the same instance stays reachable
        // after setup.
        mRecycler.addItemDecoration(mPaddingDecoration = new PaddingDecoration(paddingTop, paddingTopPlus));
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.addOnScrollListener(mTitleComponent);
        mRecycler.addOnScrollListener(mAnimatorScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        // Switches off item-change animations on the feed, which many handlers refresh through
        // notifyItemChanged and notifyDataSetChanged.
        ViewHelper.disableItemChangeAnimations(mRecycler, false);
        /*
         * Empty.
         */
        mEmptyPrivate = layout.findViewById(R.id.empty_private);
        mEmptyPrivateText = layout.findViewById(R.id.empty_private_text);
        mEmptyBlocked = layout.findViewById(R.id.empty_blocked);
        /*
         * Pull to refresh.
         */
        mPullRefresh = layout.findViewById(R.id.pull);
        // The spinner travels from the top of the list area to 40dp below it, so it appears below
        // the 124dp header instead of hidden behind it.
        mPullRefresh.setProgressViewOffset(false, paddingTop, (paddingTop + Tools.dpToPx(40)));
        mPullRefresh.setColorSchemeColors(ContextCompat.getColor(activity, R.color.appic), Color.BLACK);
        mPullRefresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(activity, R.color.appic_toolbar_bg));
        mPullRefresh.setOnRefreshListener(this);
        /*
         * Return view.
         */
        return layout;
    }

    /**
     * Replays a follow tap requested by the app's intent starter. The shared flag is cleaned
     * before the click so the follow fires only once even when several page events arrive.
     */
    private void handleIntentStarter(final Activity activity) {
        if (activity == null) return;
        if (TextUtils.isEmpty(mUuid)) return;
        /*
         * Follow the page if so.
         */
        if (IntentStarterActivity.Temp.getInstance().tapFollow) {
            IntentStarterActivity.Temp.clean();
            // The follow button only exists once the header has been built; without it the request
            // is consumed and dropped.
            if (mTitleComponent != null && mTitleComponent.follow != null) {
                mTitleComponent.follow.callOnClick();
            }
        }
    }

    /**
     * Only a PageActivity can report a warning; a null activity or any other host counts as no
     * warning, which keeps the extra 80dp padding off.
     */
    private boolean isWarningVisible(@Nullable final Activity activity) {
        if (activity == null) return false;
        if (!(activity instanceof PageActivity)) return false;
        return ((PageActivity) activity).isWarningVisible();
    }

    private int getToolbarHeight() {
        return Tools.dpToPx(124);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        /*
         * Initial autoload.
         */
        if (mRecycler != null) {
            // The first load is posted so it runs after the recycler has been attached and laid
            // out, rather than during view creation.
            mRecycler.post(() -> mScrollListener.load(mRecycler));
        }
    }

    @Override
    public void showProgress(final boolean show) {
        // Only the hide request matters here; showing progress is left to the pull-to-refresh
        // gesture itself, so show=true does nothing.
        if (mPullRefresh != null && !show) mPullRefresh.setRefreshing(false);
    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    /**
     * Used when the page itself is missing; onData(PageEvent) shows this message and then closes
     * the activity.
     */
    public void showNotFoundAPIError() {
        showAPIError(R.string.error_api_not_found);
    }

    @Override
    public void showAPIError(@NonNull String error) {
        Activity activity = getActivity();
        if (activity == null) return;
        // Errors are dropped silently once the fragment has no activity, since a toast needs a
        // context.
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(@StringRes int error) {
        Activity activity = getActivity();
        if (activity == null) return;
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(@StringRes int prefix, @StringRes int error) {
        // Both resources are resolved to text and joined with a single space, for example a prefix
        // and a reason shown as one toast.
        this.showAPIError(this.getString(prefix), this.getString(error));
    }

    @Override
    public void showAPIError(@NonNull String prefix, @NonNull String error) {
        this.showAPIError(Tools.join(" ", new String[]{prefix, error}));
    }

    @Override
    public void setProgressText(int textRes) {
    }


    @Override
    public void onFinishLoading(boolean hasNextPage) {
    }

    /**
     * Routes every tap coming from feed rows. Event rows and category chips are matched by id;
     * anything else is treated as a tap inside a post, resolved to its adapter position and passed
     * to onClickPost.
     */
    @Override
    public void onClick(View view) {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        switch (view.getId()) {
            case R.id.heart:
            case R.id.interested:
            case R.id.item_event:
            case R.id.attending: {
                // onClickEvent returns whether it handled the tap, but here the result is not
                // needed because these ids belong to event rows only.
                onClickEvent(activity, getAPIActivity(), view, mAdapter);
                break;
            }
            case R.id.item_live_stream: {
                // The adapter resolves the row that owns the tapped view; a null or
                // non-live-stream item ends the case without action.
                Object object = mAdapter.getItem(view);
                if (object == null) break;
                if (!(object instanceof Event.LiveStream)) break;
                EventMainFragment.lunchLiveStream(activity, (Event.LiveStream) object);
                break;
            }
            case R.id.action_post: {
                // The uuid is passed so the new post is created on this page; its result is
                // expected to come back through onPostAdded.
                PostAddActivity.startActivityForResult(activity, mUuid);
                break;
            }
            case R.id.action_update: {
                Tools.showOnGooglePlay(activity);
                break;
            }
            case R.id.category_all:
            case R.id.category_community:
            case R.id.category_events:
            case R.id.category_media:
            case R.id.category_music:
            case R.id.category_news:
            case R.id.category_tickets:
            case R.id.category_travel: {
                PostsAdapter.Categories categories = mAdapter.getCategories();
                if (categories == null) break;
                // The tapped chip id updates the selection kept by the adapter's Categories
                // object; the chips are redrawn and the feed reloaded, so the next requestFeed
                // uses the new selection from getCategories.
                categories.onClick(view.getId());
                mAdapter.notifyCategoriesChanged();
                onRefresh();
                break;
            }
            default: {
                // A negative position means the view is not inside a bound row, for example after
                // the list was cleared, so the tap is ignored.
                int position = mAdapter.getPosition(view);
                if (position < 0) break;
                Object item = mAdapter.getItem(position);
                if (item == null) break;
                if (!(item instanceof Post)) break;
                Post post = (Post) item;
                // Passes this fragment as the refresh listener, so a pin change in a post reloads
                // this feed, and the handler turns request failures into the generic error toast.
                onClickPost(activity, this, mService, mServiceChat, position, post, mPage, view, mAdapter, isAdmin, new SuccessHandler() {
                    @Override
                    public void onFailure() {
                        showUnknownAPIError();
                    }
                });
                break;
            }
        }
    }

    /**
     * Handles taps on highlighted event cards shared by feeds. It returns true when the view id
     * belongs to an event action and false otherwise, including when the view lacks the expected
     * tag. The adapter is fully redrawn once a toggle succeeds; failures are ignored.
     */
    public static boolean onClickEvent(final Activity activity, final APIActivity apiActivity, final View view,
                                       final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        switch (view.getId()) {
            case R.id.attending: {
                // The attending button carries the event id as an Integer tag; any other tag type
                // means the tap cannot be resolved.
                Object obj = view.getTag();
                if (obj == null) return false;
                if (!(obj instanceof Integer)) return false;
                DiscoverFragment.toggleAttending(activity, (Integer) obj, new DoneHandler<Integer>() {
                    @Override
                    public void onDone(Integer result) {
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Throwable t) {

                    }
                });
                return true;
            }
            case R.id.heart:
            case R.id.interested:
            case R.id.item_event: {
                // Interested, heart and card taps all read the EventHighlighted object attached as
                // the view's tag.
                Object obj = ViewHelper.getTag(view, EventHighlighted.class);
                if (obj == null) return false;
                EventHighlighted highlighted = (EventHighlighted) obj;
                switch (view.getId()) {
                    case R.id.interested:
                    case R.id.heart: {
                        DiscoverFragment.toggleInterested(activity, highlighted, new DoneHandler<EventHighlighted>() {
                            @Override
                            public void onDone(EventHighlighted highlighted) {
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onFailure(Throwable t) {

                            }
                        });
                        break;
                    }
                    case R.id.item_event: {
                        DiscoverFragment.lunchHighlighted(activity, highlighted);
                        break;
                    }
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Handles every tap inside a post row and is shared between the page feed and the single post
     * screen. It branches on the view id, and for some actions on whether the adapter is a
     * PostsAdapter (feed list) or a PostAdapter (single post). It returns true when the tap was
     * handled by a case that returns explicitly; cases that end with break fall through to the
     * final return false.
     */
    public static boolean onClickPost(final Activity activity, final SwipeRefreshLayout.OnRefreshListener fragment,
                                      final AppicClient service, final AppicChatClient chatService,
                                      final int position, final Post post, final Page page, final View view,
                                      final BaseRecyclerAdapter adapter, final boolean isAdmin, final SuccessHandler errorHandler) {
        switch (view.getId()) {
            case R.id.play:
            case R.id.thumbnail_title: {
                // Media taps need post content; for the title, an author link wins over the media
                // link, and Instagram-type posts open through the Instagram helper while others
                // open in the browser.
                if (!post.hasContent()) return false;
                if (view.getId() == R.id.thumbnail_title && post.content.hasAuthorUrl()) {
                    String url = post.content.getAuthorUrl();
                    if (post.isTypeInstagram()) {
                        InstagramHelper.startActivity(activity, url);
                    } else {
                        Tools.openBrowser(activity, url);
                    }
                    return true;
                }
                if (!post.hasUrl()) return false;
                String url = post.content.getUrl();
                // The media link is opened by the helper matching the post type, with the plain
                // browser as the fallback for any other type.
                if (post.isTypeSpotify()) {
                    SpotifyHelper.startActivity(activity, url);
                } else if (post.isTypeYoutube()) {
                    YouTubeHelper.startActivityByUrl(activity, url);
                } else if (post.isTypeSoundCloud()) {
                    SoundcloudHelper.startActivity(activity, url);
                } else if (post.isTypeMixcloud()) {
                    MixcloudHelper.startActivity(activity, url);
                } else if (post.isTypeInstagram()) {
                    InstagramHelper.startActivity(activity, url);
                } else {
                    Tools.openBrowser(activity, url);
                }
                return true;
            }
            case R.id.interested_post: {
                // Owners cannot show interest in their own posts; the toast is shown and the tap
                // still counts as handled.
                if (post.isOwned()) {
                    Toast.makeText(activity, R.string.community_error_interested_own_post, Toast.LENGTH_LONG).show();
                    return true;
                }
                LoginActivity.authorize(activity, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if (activity == null) return;
                        // Tries to open an existing chat with the post's author. Any failure,
                        // unsuccessful response or empty body falls back to the chat request
                        // dialog instead.
                        chatService.chatWith(post.getCreatedByUuid()).enqueue(new Callback<Chat>() {

                            @Override
                            public void onResponse(Call<Chat> call, Response<Chat> response) {
                                if (response == null || !response.isSuccessful()) {
                                    showDialog();
                                } else {
                                    Chat chat = response.body();
                                    if (chat == null) {
                                        showDialog();
                                    } else {
                                        ChatActivity.startActivity(activity, chat.getUuid());
                                    }
                                }
                            }

                            @Override
                            public void onFailure(final Call<Chat> call, final Throwable t) {
                                showDialog();
                            }

                            public void showDialog() {
                                final ChatRequestDialog chatRequestDialog = new ChatRequestDialog(activity, post.getCreatedByName());
                                chatRequestDialog.setListener(new SuccessHandler() {
                                    @Override
                                    public void onSuccess() {
                                        // The interest request is queued as a background job with
                                        // the option chosen in the dialog; the confirmation toast
                                        // and notification permission prompt only appear when the
                                        // activity is still present.
                                        JobManagerProvider.getInstance().provide().addJobInBackground(new InterestedPostJob(
                                                com.bravelin.session.Session.instance().getToken(), post.uuid, chatRequestDialog.getSelection()));
                                        if (activity == null) return;
                                        Toast.makeText(activity, R.string.community_confirm_interested_sent, Toast.LENGTH_LONG).show();
                                        NotificationsPermissionManager.showIfNeeded(activity, "chat_request");
                                    }
                                });
                                chatRequestDialog.show();
                            }
                        });
                    }
                });
                break;
            }
            case R.id.event: {
                if (post.hasEventId()) {
                    EventMainActivity.startActivity(activity, post.content.event_id, null, null);
                } else if (post.hasEvent()) {
                    PageActivity.startActivity(activity, post.content.event.getUuid());
                }
                break;
            }
            case R.id.like: {
                LoginActivity.authorize(activity, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if (activity == null) return;
                        // Updates the post before the server call: a null count becomes 0, then it
                        // moves by one. For example likes=null and not liked gives likes=1 and
                        // is_liked=true; likes=5 and liked gives 4 and false.
                        boolean liked = post.isLiked();
                        if (post.likes == null) {
                            post.likes = 0;
                        }
                        post.likes += liked ? -1 : 1;
                        post.is_liked = !liked;
                        // The row is redrawn from the changed post immediately, and the like
                        // request is queued as a job, so the UI does not wait for the network.
                        adapter.notifyItemChanged(position);
                        LikeGenericContract contract =
                                new LikeGenericContract(com.bravelin.session.Session.instance().getToken(), post.getUuid(), !liked, 2);
                        JobManagerProvider.getInstance().provide().addJobInBackground(new LikeGenericJob(contract));
                    }
                });
                return true;
            }
            case R.id.likes_container_post: {
                // With no likes there is nothing to list, so the tap is not handled; the count is
                // checked again after login because the post may change while authorization runs.
                if (post.getLikes() <= 0) return false;
                LoginActivity.authorize(activity, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if (activity == null) return;
                        if (post.getLikes() <= 0) return;
                        // Requests the first 100 likers, starting at offset 0, and shows them in a
                        // dialog; an empty or missing body shows nothing.
                        service.postLikes(post.getUuid(), 0, 100).enqueue(new Callback<LikesResponse>() {
                            @Override
                            public void onResponse(final Call<LikesResponse> call, final Response<LikesResponse> response) {
                                if (!response.isSuccessful()) {
                                    APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                                    if (errorHandler != null) errorHandler.onFailure();
                                    return;
                                }
                                LikesResponse body = response.body();
                                if (body == null) return;
                                if (body.isEmpty()) return;
                                if (activity == null) return;
                                if (post == null) return;
                                LikesDialog dialog = new LikesDialog(activity);
                                dialog.setSelections(body.results);
                                dialog.show();
                            }

                            @Override
                            public void onFailure(final Call<LikesResponse> call, final Throwable t) {
                                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                                if (errorHandler != null) errorHandler.onFailure();
                            }
                        });
                    }
                });
                return true;
            }
            case R.id.details_post:
            case R.id.pin: {
                // Post options need the page the feed belongs to, because reports and pins carry
                // the page uuid.
                if (page == null) return false;
                LoginActivity.authorize(activity, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if (activity == null) return;
                        final ReportContract data = new ReportContract();
                        data.post_uuid = post.getUuid();
                        data.page_uuid = page.getUuid();
                        // The dialog flags are, in order: admin, page owner viewing the feed list
                        // (true only for a PostsAdapter on an owned page), post owner, muted,
                        // pinned, and whether the author is in the blocked list.
                        final PostOptionsDialog postOptionsDialog = new PostOptionsDialog(activity, isAdmin,
                                adapter instanceof PostsAdapter && page.isOwned(), post.isOwned(),
                                post.isMuted(), post.isPinned(),
                                post.hasCreatedBy() && CommunityRepository.BlockedManager.instance().exists(post.created_by));
                        postOptionsDialog.setListener(new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                if (activity == null) return;
                                if (postOptionsDialog.isReport()) {
                                    PostReportDialog postReportDialog = new PostReportDialog(activity, R.string.report_post_title);
                                    postReportDialog.setSelection(0);
                                    postReportDialog.setListener(new SuccessHandler() {
                                        @Override
                                        public void onSuccess() {
                                            int id = postReportDialog.getSelection();
                                            // The reason string is derived from the chosen option
                                            // id by ReportContract.
                                            data.reason = ReportContract.getReasonFromReportPostSelection(id);
                                            // Options 6 and 7 first ask for a free-text comment,
                                            // which is stored on the report before the job is
                                            // queued; other options queue the report at once.
                                            if (id == R.id.option_6 || id == R.id.option_7) {
                                                final ReportProblemDialog dialogReportOther = new ReportProblemDialog(activity, null);
                                                dialogReportOther.setListener(new SuccessHandler() {
                                                    @Override
                                                    public void onSuccess() {
                                                        data.comment = dialogReportOther.getText();
                                                        JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(
                                                                com.bravelin.session.Session.instance().getToken(), "post", data));
                                                        Toast.makeText(activity, R.string.sent, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                                dialogReportOther.show();
                                            } else {
                                                JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(
                                                        com.bravelin.session.Session.instance().getToken(), "post", data));
                                                Toast.makeText(activity, R.string.sent, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    postReportDialog.show();
                                } else if (postOptionsDialog.isMute()) {
                                    // Muting is optimistic like likes: the flag is flipped, the
                                    // row redrawn and a MutePostJob queued with the new state.
                                    boolean muted = post.isMuted();
                                    post.is_muted = !muted;
                                    adapter.notifyItemChanged(position);
                                    LikeGenericContract contract = new LikeGenericContract(com.bravelin.session.Session.instance().getToken(), post.getUuid(), !muted, 0);
                                    JobManagerProvider.getInstance().provide().addJobInBackground(new MutePostJob(contract));
                                } else if (postOptionsDialog.isRemove()) {
                                    final ConfirmDeleteDialog dialog = new ConfirmDeleteDialog(activity, R.string.dialog_confirm_delete_post_title);
                                    dialog.setListener(new SuccessHandler() {
                                        @Override
                                        public void onSuccess() {
                                            // Deletion waits for the server. On success in a feed
                                            // list the row is removed, the posts header kept
                                            // consistent and the list redrawn; on the single post
                                            // screen the activity finishes and returns the removed
                                            // post.
                                            service.removePost(post.getUuid()).enqueue(new Callback<Void>() {
                                                                                           @Override
                                                                                           public void onResponse(final Call<Void> call, final Response<Void> response) {
                                                                                               if (!response.isSuccessful()) {
                                                                                                   APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                                                                                                   errorHandler.onFailure();
                                                                                               } else if (adapter != null) {
                                                                                                   if (adapter instanceof PostsAdapter) {
                                                                                                       adapter.removeAt(position);
                                                                                                       ((PostsAdapter) adapter).ensurePostsHeader();
                                                                                                       adapter.notifyDataSetChanged();
                                                                                                   } else if (adapter instanceof PostAdapter &&
                                                                                                           activity instanceof PostActivity) {
                                                                                                       ((PostActivity) activity).finishWithResult(post);
                                                                                                   }
                                                                                               }
                                                                                           }

                                                                                           @Override
                                                                                           public void onFailure(final Call<Void> call, final Throwable t) {
                                                                                               APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                                                                                               errorHandler.onFailure();
                                                                                           }
                                                                                       }
                                            );
                                        }
                                    });
                                    dialog.show();
                                } else if (postOptionsDialog.isPin()) {
                                    // The same option pins or unpins, chosen from the post's
                                    // current pinned flag.
                                    Call<Void> pinPost = post.isPinned() ? service.unpinPost(page.getUuid(), post.getUuid()) : service.pinPost(page.getUuid(), post.getUuid());
                                    pinPost.enqueue(new Callback<Void>() {
                                        @Override
                                        public void onResponse(final Call<Void> call, final Response<Void> response) {
                                            if (!response.isSuccessful()) {
                                                APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                                                errorHandler.onFailure();
                                            } else if (adapter != null) {
                                                // In a feed list the whole feed is reloaded through
                                                // the refresh listener; on the single post screen
                                                // only the local pinned flag is flipped and that row
                                                // redrawn.
                                                if (adapter instanceof PostsAdapter) {
                                                    if (fragment != null) {
                                                        fragment.onRefresh();
                                                    }
                                                } else if (adapter instanceof PostAdapter &&
                                                        activity instanceof PostActivity) {
                                                    post.setPinned(!post.isPinned());
                                                    adapter.notifyItemChanged(position);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(final Call<Void> call, final Throwable t) {
                                            APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                                            errorHandler.onFailure();
                                        }
                                    });
                                } else if (postOptionsDialog.isBlock() && post.hasCreatedBy()) {
                                    // Blocking acts on the post's author. The adapter is redrawn
                                    // straight away so rows that check the blocked list update.
                                    TitleComponent.blockPage(activity, fragment, post.created_by);
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                        postOptionsDialog.show();
                    }
                });
                return true;
            }
            case R.id.photo:
            case R.id.photo_destinations_container: {
                // Profile photos open full screen only for a known author with a real photo;
                // placeholders are ignored.
                if (!post.hasCreatedBy()) return false;
                if (post.created_by.hasProfilePhotoPlaceholder()) return false;
                PhotoFullActivity.startActivityPage(activity, post.created_by);
                break;
            }
            case R.id.photo_1: {
                if (!post.hasPhotos()) return false;
                // The first photo slot opens the post's gallery at index 0; other slots carry
                // their index as a position tag.
                PhotoFullActivity.startActivityPost(activity, post, 0);
                return true;
            }
            case R.id.photo_item: {
                if (!post.hasPhotos()) return false;
                Object obj = ViewHelper.getTag(view, R.id.tag_id_position, Integer.class);
                if (obj == null) return false;
                PhotoFullActivity.startActivityPost(activity, post, (Integer) obj);
                return true;
            }
            case R.id.link_container: {
                if (!post.hasUrl()) return false;
                // A scheme is added when the stored link has none, so a bare host still parses
                // into a Uri that can start an activity.
                BaseActivity.startActivityFromUri(activity, DeepLinkHelper.appendSchemeIfMissing(Uri.parse(post.content.getUrl())));
                return true;
            }
            case R.id.poll_answer_1:
            case R.id.poll_answer_2:
            case R.id.poll_answer_3:
            case R.id.poll_answer_4:
            case R.id.poll_answer_5:
            case R.id.poll_confirm: {
                // Voting is only possible on a post with a poll that has not been voted and is
                // still ongoing at the current time.
                Post.Poll poll = post.hasPoll() ? post.content.poll : null;
                if (poll == null) return false;
                if (poll.isVoted()) return false;
                if (!poll.isOngoing(Calendar.getInstance())) return false;
                // Tapping an answer only marks it locally; nothing is sent until the confirm
                // button. While a vote request is in progress, answer taps are refused.
                if (view.getId() != R.id.poll_confirm) {
                    if (poll.isProgress()) return false;
                    Post.Poll.PollAnswer answer = null;
                    switch (view.getId()) {
                        case R.id.poll_answer_1: {
                            // Answer buttons 1 to 5 map to indices 0 to 4.
                            answer = poll.getAnswer(0);
                            break;
                        }
                        case R.id.poll_answer_2: {
                            answer = poll.getAnswer(1);
                            break;
                        }
                        case R.id.poll_answer_3: {
                            answer = poll.getAnswer(2);
                            break;
                        }
                        case R.id.poll_answer_4: {
                            answer = poll.getAnswer(3);
                            break;
                        }
                        case R.id.poll_answer_5: {
                            answer = poll.getAnswer(4);
                            break;
                        }
                    }
                    poll.setVoted(answer);
                } else if (view.getId() == R.id.poll_confirm) {
                    ArrayList<Post.Poll.PollAnswer> selected = poll.getSelected();
                    // Confirm with nothing selected is not handled, so no request is sent.
                    if (selected.isEmpty()) return false;
                    // The progress flag blocks further answer taps until either callback clears it
                    // again.
                    poll.toggleProgress(true);
                    final Post.Poll pollRef = poll;
                    service.pollVote(poll.getUuid(), new PollVoteContract(selected)).enqueue(new Callback<Post.Poll>() {
                        @Override
                        public void onResponse(final Call<Post.Poll> call, final Response<Post.Poll> response) {
                            // Progress is cleared before checking the response, so the poll can be
                            // used again after any outcome.
                            if (pollRef != null) pollRef.toggleProgress(false);
                            if (!response.isSuccessful()) {
                                if (adapter != null) {
                                    adapter.notifyItemChanged(position);
                                }
                                APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                                if (errorHandler != null) errorHandler.onFailure();
                            } else {
                                Post.Poll responsePoll = response.body();
                                if (responsePoll == null) {
                                    if (adapter != null) {
                                        adapter.notifyItemChanged(position);
                                    }
                                    APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                                    if (errorHandler != null) errorHandler.onFailure();
                                } else {
                                    if (adapter != null) {
                                        // The server's poll replaces the one in the item currently
                                        // at that position, along with the question as the post
                                        // text and the poll uuid, and the post is marked for
                                        // animation.
                                        Object obj = adapter.getItem(position);
                                        if (obj != null && obj instanceof Post) {
                                            Post postObj = (Post) obj;
                                            if (postObj != null && postObj.hasPoll()) {
                                                postObj.content.poll = responsePoll;
                                                postObj.content.text = responsePoll.question;
                                                postObj.content.poll_uuid = responsePoll.getUuid();
                                                postObj.setAnimated(true);
                                            }
                                        }
                                        // The redraw passes an Integer payload, which reaches the
                                        // adapter's bind call so it can tell this refresh apart
                                        // from a plain rebind.
                                        adapter.notifyItemChanged(position, Integer.valueOf(1234569));
                                        Toast.makeText(activity, R.string.sent, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(final Call<Post.Poll> call, final Throwable t) {
                            if (pollRef != null) pollRef.toggleProgress(false);
                            if (adapter != null) {
                                adapter.notifyItemChanged(position);
                            }
                            APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                            if (errorHandler != null) errorHandler.onFailure();
                        }
                    });
                }
                // Runs for both answer taps and confirm, so the row shows the new selection or the
                // progress state at once, before any response.
                adapter.notifyItemChanged(position);
                return true;
            }
            case R.id.share: {
                // Opens the invite dialog with sharing context "post" and the post uuid.
                InviteDialog dialog = new InviteDialog(activity);
                dialog.setSharingContext("post");
                dialog.setObjectId(post.getUuid());
                dialog.show();
                return true;
            }
            case R.id.container_destination:
            case R.id.name: {
                if (!post.hasCreatedBy()) return false;
                // Author and destination taps open the author's page.
                PageActivity.startActivity(activity, post.created_by.getUuid());
                break;
            }
            case R.id.comment_post:
            case R.id.comments_container:
            case R.id.text: {
                // Interestable posts consume the tap without opening the comments screen.
                if (post.isInterestable()) return true;
                // The page uuid is only passed when a page is known, so the comments screen can be
                // opened from feeds without one.
                PostActivity.startActivityForResult(activity, post.getUuid(), (page != null) ? page.getUuid() : null);
                return true;
            }
            case R.id.destination_container: {
                // Loads the destinations of the post and shows them in a dialog, adding the post's
                // own destination if the list lacks it; an empty result shows nothing.
                service.postDestinations(post.getUuid()).enqueue(new Callback<PostDestinationsResponse>() {
                    @Override
                    public void onResponse(final Call<PostDestinationsResponse> call, final Response<PostDestinationsResponse> response) {
                        if (!response.isSuccessful()) {
                            APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                            if (errorHandler != null) errorHandler.onFailure();
                        } else {
                            PostDestinationsResponse body = response.body();
                            if (body == null) return;
                            if (body.isEmpty()) return;
                            if (activity == null) return;
                            if (post == null) return;
                            DestinationsDialog dialog = new DestinationsDialog(activity);
                            dialog.setSelections(body.results);
                            dialog.addSelectionIfNotExists(post.destination);
                            dialog.show();
                        }
                    }

                    @Override
                    public void onFailure(final Call<PostDestinationsResponse> call, final Throwable t) {
                        APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                        if (errorHandler != null) errorHandler.onFailure();
                    }
                });
                break;
            }
        }
        // Cases ending in break, such as interest, event, profile photo, name and destinations,
        // reach here and report false even though they acted.
        return false;
    }

    @Override
    public void onResume() {
        // Starts the time-spent tracking before the superclass resumes.
        startTimeSpent();
        super.onResume();
        // Called directly with null because the bus was unregistered while paused, so a music
        // style change made elsewhere may have been missed.
        onMusicStylesChanged(null);
        // Registration comes before the requests so their results are delivered to the onData
        // handlers below.
        CommunityRepository.instance().getBus().register(this);
        // The page is forced from the server only when expectPageEdit was called before leaving,
        // for example after opening the profile editor.
        CommunityRepository.instance().requestPage(mUuid, mId, mType, null, mForceRefreshPage);
        CommunityRepository.instance().requestFollowers(mUuid, mId, mType, 0, CORRELATION, false);
        CommunityRepository.instance().requestRelated(mUuid, mId, mType, "upcoming_events", 0, null, false);
        CommunityRepository.instance().requestRelated(mUuid, mId, mType, "past_events", 0, null, false);
        // Live streams are always force-refreshed on resume, unlike the related event lists.
        CommunityRepository.instance().requestLiveStreams(mUuid, mId, mType, 0, null, true);
        /*
         * Retry an ongoing feed request, unless a post was just added.
         */
        if (mScrollListener.isLoading() && !mPostAddedRefresh) {
            mScrollListener.setPage(Math.max(-1, mScrollListener.getPage() - 1));
            mScrollListener.setLoaded(mRecycler);
        }
        // The post-added flag only protects a single resume and is cleared every time.
        mPostAddedRefresh = false;
        /*
         * Page edit forced refresh.
         */
        if (mForceRefreshPage) {
            // Cleared before the drawer update, so the forced page request happens only once per
            // edit.
            mForceRefreshPage = false;
            updateDrawer();
        }
    }

    /**
     * Set by onPostAdded and read once in onResume to skip the feed retry.
     */
    private boolean mPostAddedRefresh;
    /**
     * Set by expectPageEdit; makes the next onResume force the page request and refresh the
     * drawer.
     */
    private boolean mForceRefreshPage;

    @Override
    public void onPause() {
        // Unregistered before pausing, mirroring onResume, so no results are handled while the
        // fragment is not resumed.
        CommunityRepository.instance().getBus().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onMusicStylesChanged(SettingsContract data) {
        if (mTitleComponent != null) mTitleComponent.updateCurrentMusicStyles();
        if (mAdapter != null) mAdapter.updateCurrentUserMusicStyles(true);
    }

    @Subscribe
    public void onData(@Nullable final CommunityRepository.FeedEvent event) {
        if (event == null) return;
        if (!event.is(mUuid, mId, mType)) return;
        if (getActivity() == null) return;
        showProgress(false);
        if (event.hasError() || !event.hasResult()) {
            // A not-found feed stays silent here, since onData(PageEvent) already reports missing
            // pages and closes the activity.
            if (!event.isErrorNotFound()) {
                showUnknownAPIError();
            }
            return;
        }
        // The admin flag is read from every feed result, including empty ones, and passed to the
        // header.
        isAdmin = event.result.isAdmin();
        if (mTitleComponent != null) mTitleComponent.setAdmin(isAdmin);
        ArrayList<Object> feed = new ArrayList<>();
        if (!event.result.isEmpty()) {
            if (event.page == 0) feed.add(new PostsAdapter.Header());
            for (Post post : event.result.results) {
                if (post == null) continue;
                feed.add(post);
            }
        }
        /*
         * Empty state.
         */
        if (feed.isEmpty()) {
            // An empty page, or one whose posts were all null, stops further paging; the adapter
            // keeps what it already holds.
            mScrollListener.stopLoading(false);
            return;
        }
        if (event.page == 0) {
            // Page 0 replaces the feed and reorders it around events and live streams; later pages
            // are appended as they are.
            mAdapter.setFeed(feed);
            mAdapter.ensureOrder();
        } else {
            mAdapter.addAll(feed);
        }
        mAdapter.notifyDataSetChanged();
        // Tells the scroll listener this page is bound so it may request the next one when needed.
        mScrollListener.setLoaded(mRecycler);
        // A deep-linked post is looked for only after the first page, when the list has been
        // rebuilt from scratch.
        if (event.page == 0) handleScrollToPostFromDeeplink();
    }

    @Subscribe
    public void onData(@Nullable final CommunityRepository.PageEvent event) {
        if (event == null) return;
        if (!event.is(mUuid, mId, mType)) return;
        final Activity activity = getActivity();
        if (activity == null) return;
        if (event.hasError() || !event.hasResult()) {
            // A page that does not exist closes the activity after the not-found toast; other
            // errors only show the generic toast.
            if (event.isErrorNotFound()) {
                showNotFoundAPIError();
                activity.finish();
            } else {
                showUnknownAPIError();
            }
            return;
        }
        /*
         * Begin binding.
         */
        mPage = event.result;
        // From here on the uuid from the server is used for requests, even when the fragment was
        // opened with only an id.
        mUuid = mPage.getUuid();
        if (mAdapter != null) mAdapter.setViewingOn(mPage, true);
        // The page is marked read in the repository each time it is bound.
        CommunityRepository.instance().markActiveRead(mUuid);
        if (mTitleComponent != null) {
            mTitleComponent.setPage(event.result);
        }
        handleIntentStarter(activity);
        /*
         * Private & blocked show an empty state.
         */
        boolean isPrivateHidden = event.result.isPrivate() && !event.result.isOwned();
        boolean isBlockedHidden = CommunityRepository.BlockedManager.instance().exists(event.result) && !event.result.isOwned();
        ViewHelper.setVisible(mEmptyPrivate, isPrivateHidden);
        ViewHelper.setVisible(mEmptyBlocked, !isPrivateHidden && isBlockedHidden);
        ViewHelper.setVisible(mRecycler, !isPrivateHidden && !isBlockedHidden);
        // The events field of the page's feed settings is set to 1 before the settings are passed
        // on, so that value is 1 whatever the server sent.
        event.result.feed_posts.events = 1;
        // Category chips are removed by passing null when the feed is hidden.
        mAdapter.setCategoriesVisibility((!isPrivateHidden && !isBlockedHidden) ? event.result.feed_posts : null);
        mAdapter.ensureOrder();
        mAdapter.notifyDataSetChanged();
        /*
         * Post button.
         */
        if (activity instanceof PageActivity) {
            ((PageActivity) activity).togglePostButton(event.result.isPostingAllowed() && !isBlockedHidden);
        }
        /*
         * Hidden page: remove parallax effects.
         */
        if (isPrivateHidden || isBlockedHidden) {
            // With the feed hidden the header no longer scrolls, so its collapse state is cleared.
            if (mTitleComponent != null) mTitleComponent.resetParallax();
        }
        if (event.result.shouldExpandInfo()) {
            if (mTitleComponent != null) mTitleComponent.expand();
        }
        // The count from the page is shown first; a later FollowersEvent supplies the follower
        // photos.
        if (mTitleComponent != null) mTitleComponent.setFollowers(event.result.getFollowersCount());
    }

    @Subscribe
    public void onData(@Nullable final CommunityRepository.FollowersEvent event) {
        if (event == null) return;
        if (!event.is(mUuid, mId, mType)) return;
        if (!event.isCorrelation(CORRELATION)) return;
        if (getActivity() == null) return;
        if (event.hasError() || !event.hasResult()) {
            if (!event.isErrorNotFound()) {
                showUnknownAPIError();
            }
            return;
        }
        if (mTitleComponent != null) mTitleComponent.setFollowers(event.result);
    }

    @Subscribe
    public void onData(@Nullable final CommunityRepository.RelatedEvent event) {
        if (event == null) return;
        if (!event.is(mUuid, mId, mType)) return;
        if (getActivity() == null) return;
        if (event.hasError() || !event.hasResult()) {
            if (!event.isErrorNotFound()) {
                showUnknownAPIError();
            }
            return;
        }
        if (mAdapter != null) {
            if (!mAdapter.isCategoryAll() && !mAdapter.isCategoryEvents()) {
                mAdapter.clearPastEvents();
                mAdapter.clearUpcomingEvents();
            } else if (event.isUpcoming()) {
                if (event.page == 0) mAdapter.clearUpcomingEvents();
                mAdapter.addUpcomingEvents(event.result.results);
            } else if (event.isPast()) {
                if (event.page == 0) mAdapter.clearPastEvents();
                mAdapter.addPastEvents(event.result.results);
            } else {
                if (event.page == 0) mAdapter.clearUpcomingEvents();
                if (event.page == 0) mAdapter.clearPastEvents();
                mAdapter.addUpcomingEvents(event.result.getUpcoming());
                mAdapter.addPastEvents(event.result.getPast());
            }
            mAdapter.ensureOrder();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onData(@Nullable final CommunityRepository.LiveStreamsEvent event) {
        if (event == null) return;
        if (!event.is(mUuid, mId, mType)) return;
        if (getActivity() == null) return;
        if (event.hasError() || !event.hasResult()) {
            if (!event.isErrorNotFound()) {
                showUnknownAPIError();
            }
            return;
        }
        mAdapter.setLiveStreams(event.result);
        mAdapter.ensureOrder();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        CommunityRepository.instance().requestPage(mUuid, mId, mType, null, true);
        CommunityRepository.instance().requestFollowers(mUuid, mId, mType, 0, CORRELATION, true);
        mScrollListener.setPage(-1);
        mScrollListener.resumeLoading();
        mAdapter.clear();
        mAdapter.ensureOrder();
        mAdapter.notifyDataSetChanged();
        mScrollListener.setLoaded(mRecycler);
        CommunityRepository.instance().requestRelated(mUuid, mId, mType, "upcoming_events", 0, null, true);
        CommunityRepository.instance().requestRelated(mUuid, mId, mType, "past_events", 0, null, true);
        CommunityRepository.instance().requestLiveStreams(mUuid, mId, mType, 0, null, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_search: {
                SearchActivity.startActivity(getActivity(), SearchActivity.getDefaultFilter());
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Scrolls to a post named by a deep link. The link is consumed first so it runs once. A post
     * already in the list is scrolled to directly; otherwise it is fetched and, if it belongs to
     * this page, inserted right after the posts header.
     */
    private void handleScrollToPostFromDeeplink() {
        final String postUuid = IntentStarterActivity.Temp.getInstance().postUuid;
        if (TextUtils.isEmpty(postUuid)) return;
        IntentStarterActivity.Temp.clean();
        int matchPosition = mAdapter.indexOfUuid(postUuid);
        if (matchPosition < 0) {
            mService.postGet(postUuid).enqueue(new Callback<Post>() {
                @Override
                public void onResponse(final Call<Post> call, final Response<Post> response) {
                    if (!response.isSuccessful()) {
                        APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                        showUnknownAPIError();
                    } else {
                        Post post = response.body();
                        // A post that is missing or not destined for this page is treated as an
                        // error rather than inserted.
                        if (post == null || !post.isDestination(mUuid)) {
                            showUnknownAPIError();
                        } else if (mAdapter == null) {
                            return;
                        } else {
                            // The index is looked up again because the list may have changed while
                            // the request was running; the post is only inserted when it is still
                            // absent. For example, with the header at 0 the post goes to 1.
                            int indexOfUuid = mAdapter.indexOfUuid(postUuid);
                            if (indexOfUuid < 0) {
                                indexOfUuid = mAdapter.indexOfInstance(PostsAdapter.Header.class) + 1;
                                mAdapter.add(indexOfUuid, post);
                                mAdapter.ensureOrder();
                                mAdapter.notifyDataSetChanged();
                            }
                            scrollToPosition(indexOfUuid);
                        }
                    }
                }

                @Override
                public void onFailure(final Call<Post> call, final Throwable t) {
                    APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                    showUnknownAPIError();
                }
            });
        } else {
            scrollToPosition(matchPosition);
        }
    }

    /**
     * Waits 200ms for layout, then scrolls so the row sits 60dp from the top, then 400ms later
     * shakes the row's view to draw attention. Positions 0 and 1 are not scrolled to, only shaken.
     */
    private void scrollToPosition(final int position) {
        if (position < 0) return;
        new Handler().postDelayed(() -> {
            if (mLayoutManager == null) return;
            if (position > 1) {
                mLayoutManager.scrollToPositionWithOffset(position, Tools.dpToPx(60));
            }
            new Handler().postDelayed(() -> {
                ViewHelper.shake(mLayoutManager.findViewByPosition(position));
            }, 400);
        }, 200);
    }

    private List<String> getCategories() {
        // With no adapter or no categories the feed is requested with an empty list.
        final PostsAdapter.Categories categories = (mAdapter == null) ? null : mAdapter.getCategories();
        return (categories == null) ? new ArrayList<>() : categories.getSelected();
    }

    @Override
    public void onLoadMore(int page) {
        CommunityRepository.instance().requestFeed(mUuid, mId, mType, page, getCategories(), null, true);
    }

    public void onPostAdded(String uuid) {
        // The flag stops the next onResume from stepping the page back, since onRefresh already
        // restarted the feed.
        if (TextUtils.isEmpty(uuid)) return;
        mPostAddedRefresh = true;
        onRefresh();
        /*
         * Request new post notifications permission.
         */
        NotificationsPermissionManager.showIfNeeded(getActivity(), "new_post");
    }

    public void onPostRemoved(String uuid) {
        if (TextUtils.isEmpty(uuid)) return;
        if (mAdapter == null) return;
        // The row is looked up by uuid and removed, and the feed reordered around events and live
        // streams.
        int position = mAdapter.indexOfUuid(uuid);
        mAdapter.removeAt(position);
        mAdapter.ensureOrder();
        mAdapter.notifyDataSetChanged();
    }

    public void onPageBlocked() {
        onRefresh();
    }

    public void onPageBlocked(Page page, boolean isBlocked) {
        // Blocking this fragment's own page reloads everything so the blocked empty state appears;
        // blocking any other page only redraws the rows.
        if (mPage != null && mPage.uuidEquals(page)) {
            onRefresh();
        } else if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onPageChanged(boolean hasProfilePhoto) {
        // Only the signed-in user's own page with a profile photo is updated. Name, city, country
        // and age are copied from the session so the header matches the edit before the server is
        // asked again.
        if (hasProfilePhoto && mPage != null && mPage.uuidEquals(com.bravelin.session.Session.instance().getUuid())) {
            LoginResponse session = com.bravelin.session.Session.instance().get();
            if (session == null) return;
            mPage.name = session.getFullName();
            mPage.city = session.city;
            mPage.country = session.country;
            mPage.age = session.getAge();
            if (mTitleComponent != null) mTitleComponent.setPage(mPage);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results that belong to the image picker are consumed; each picked image is uploaded
        // in turn, and the superclass still sees every result.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            List<Image> images = ImagePicker.getImages(data);
            if (images != null) {
                for (Image image : images) {
                    upload(image, null);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resizes the image to fit 1920x1920 as JPEG quality 80, uploads it as the "photo" form part,
     * then makes it the default profile photo. After that the session photo, drawer and whole
     * screen are refreshed. A 413 response shows the request-too-large message.
     */
    private void upload(final Image image, final ProgressFileRequestBody.UploadCallbacks progressCallback) {
        final long uploadId = image.getId();
        ImageResizeHelper.ResizeTarget resizeTarget =
                new ImageResizeHelper.ResizeTarget(1920, 1920, Bitmap.CompressFormat.JPEG, 80, new DoneHandler<File>() {
                    @Override
                    public void onDone(final File result) {
                        final ProgressFileRequestBody body =
                                new ProgressFileRequestBody(result, uploadId, 0, "image",
                                        progressCallback);
                        final MultipartBody.Part multipart = MultipartBody.Part.createFormData("photo", image.getName(), body);
                        mService.photoProfileUpload(multipart).enqueue(new Callback<Photo>() {
                            @Override
                            public void onResponse(final Call<Photo> call, final Response<Photo> response) {
                                // Responses are ignored once the adapter is gone.
                                if (mAdapter == null) return;
                                if (!response.isSuccessful()) {
                                    if (response.code() == 413) {
                                        showAPIError(R.string.error_api_request_too_large);
                                    } else {
                                        showAPIError(R.string.error_api_unknown);
                                    }
                                    return;
                                }
                                final Photo photo = response.body();
                                if (photo == null) return;
                                // The default-photo call updates session, drawer and feed on any
                                // HTTP response, successful or not; a network failure is ignored.
                                mService.photoProfileDefault(photo.getId()).enqueue(new Callback<Void>() {
                                    @Override
                                    public void onResponse(final Call<Void> call, final Response<Void> response) {
                                        Session.instance().setProfilePhoto(photo.getThumbnail(), true);
                                        updateDrawer();
                                        onRefresh();
                                    }

                                    @Override
                                    public void onFailure(Call<Void> call, Throwable t) {

                                    }
                                });
                            }

                            @Override
                            public void onFailure(final Call<Photo> call, final Throwable t) {
                                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                                showUnknownAPIError();
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        showUnknownAPIError();
                    }
                });
        // Kept before starting the resize so the target cannot be collected while the resize runs.
        mTargets.add(resizeTarget);
        ImageResizeHelper.resizeCenterCrop(new File(image.getPathWithFallback()), resizeTarget);
    }

    public void expectPageEdit() {
        // Called before leaving for an editor; onResume then forces the page request and updates
        // the drawer.
        mForceRefreshPage = true;
    }

    private void updateSettings() {
        // Forwards to the header so an open settings dialog refreshes its data.
        if (mTitleComponent != null) mTitleComponent.updateSettings();
    }

    public static void follow(final Activity activity, final Page page, final DoneHandler<Page> handler) {
        // The default entry point shows the notification settings dialogs.
        follow(activity, page, false, handler);
    }

    /**
     * Follows or unfollows a page after login. The followed state is first refreshed from
     * CommunityStatusManager. With settings: a followed page opens its notification settings,
     * where unfollow is one choice; a private page sends a follow request; a public page is
     * followed at once and then offers advanced settings. With skipSettings the state is simply
     * toggled using unattended defaults.
     */
    public static void follow(final Activity activity, final Page page, final boolean skipSettings, final DoneHandler<Page> handler) {
        if (activity == null) return;
        if (page == null) return;
        final String uuid = page.getUuid();
        if (TextUtils.isEmpty(uuid)) return;
        LoginActivity.authorize(activity, new SuccessHandler() {
            @Override
            public void onSuccess() {
                if (activity == null) return;
                if (page == null) return;
                // The page object may be stale, so its followed flag is read again from the shared
                // status manager before choosing a branch.
                page.is_followed = CommunityStatusManager.instance().isPageFollowed(uuid);
                /*
                 * Follow or unfollow.
                 */
                if (!skipSettings) {
                    if (page.isFollowed()) {
                        /*
                         * Already following: edit notification settings or unfollow.
                         */
                        Call<PageNotificationsContract> call = CommunityRepository.instance().getClient().pageNotificationsGet(page.getUuid());
                        call.enqueue(new Callback<PageNotificationsContract>() {
                            @Override
                            public void onResponse(final Call<PageNotificationsContract> call, final Response<PageNotificationsContract> response) {
                                // Without the current settings there is nothing to edit, so the
                                // handler gets a failure with a null throwable.
                                if (!response.isSuccessful()) {
                                    APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                                    if (handler != null) handler.onFailure(null);
                                    return;
                                }
                                final PageNotificationSettingsDialog settingsDialog = new PageNotificationSettingsDialog(activity);
                                settingsDialog.setData(response.body());
                                settingsDialog.setListener(new SuccessHandler() {
                                    @Override
                                    public void onSuccess() {
                                        PageNotificationsContract settings = settingsDialog.getData();
                                        if (settings == null) return;
                                        com.bravelin.session.Session session = com.bravelin.session.Session.instance();
                                        // Unfollow clears the flag locally and in the status
                                        // manager and queues the job; otherwise the new settings
                                        // are kept on the page and saved through a job.
                                        if (settings._is_unfollow) {
                                            page.is_followed = false;
                                            JobManagerProvider.getInstance().provide().addJobInBackground(new PageFollowJob(session.getToken(), uuid, false));
                                            CommunityStatusManager.instance().setPageFollowed(page, false);
                                        } else {
                                            page.settings = settingsDialog.getData();
                                            JobManagerProvider.getInstance().provide().addJobInBackground(new PageSetNotificationSettingsJob(session.getToken(), uuid, settingsDialog.getData(), false));
                                        }
                                        if (handler != null) handler.onDone(page);
                                    }
                                });
                                settingsDialog.show();
                            }

                            @Override
                            public void onFailure(final Call<PageNotificationsContract> call, final Throwable t) {
                                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                                if (handler != null) handler.onFailure(null);
                            }
                        });
                    } else if (page.isPrivate()){
                        /*
                         * Request to follow.
                         */
                        com.bravelin.session.Session session = com.bravelin.session.Session.instance();
                        // A private page only receives a request; its followed flag is not changed
                        // and the handler is not called, only the toast confirms.
                        JobManagerProvider.getInstance().provide().addJobInBackground(new PageSetNotificationSettingsJob(session.getToken(), uuid, null, true));
                        Toast.makeText(activity, R.string.community_private_page_follow_request_sent, Toast.LENGTH_LONG).show();
                    } else {
                        /*
                         * Follow default.
                         */
                        page.is_followed = true;
                        com.bravelin.session.Session session = com.bravelin.session.Session.instance();
                        JobManagerProvider.getInstance().provide().addJobInBackground(new PageFollowJob(session.getToken(), uuid, true));
                        CommunityStatusManager.instance().setPageFollowed(page, true);
                        if (handler != null) handler.onDone(page);
                        /*
                         * Follow advanced.
                         */
                        final PageNotificationSettingsDialog dialog = new PageNotificationSettingsDialog(activity);
                        dialog.setData(PageNotificationsContract.buildDefault());
                        // The unfollow choice is hidden because the page was just followed.
                        dialog.setUnfollowHidden(true);
                        dialog.setListener(new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                if (dialog.getData() != null) {
                                    page.is_followed = true;
                                    page.settings = dialog.getData();
                                    com.bravelin.session.Session session = com.bravelin.session.Session.instance();
                                    JobManagerProvider.getInstance().provide().addJobInBackground(new PageSetNotificationSettingsJob(session.getToken(), uuid, dialog.getData(), true));
                                    if (handler != null) handler.onDone(page);
                                }
                            }
                        });
                        dialog.show();
                    }
                } else {
                    if (page.isFollowed()) {
                        /*
                         * Unfollow default.
                         */
                        page.is_followed = false;
                        com.bravelin.session.Session session = com.bravelin.session.Session.instance();
                        JobManagerProvider.getInstance().provide().addJobInBackground(new PageFollowJob(session.getToken(), uuid, false));
                        CommunityStatusManager.instance().setPageFollowed(page, false);
                        if (handler != null) handler.onDone(page);
                    } else if (page.isPrivate()) {
                        /*
                         * Request to follow.
                         */
                        com.bravelin.session.Session session = com.bravelin.session.Session.instance();
                        JobManagerProvider.getInstance().provide().addJobInBackground(new PageSetNotificationSettingsJob(session.getToken(), uuid, null, true));
                        Toast.makeText(activity, R.string.community_private_page_follow_request_sent, Toast.LENGTH_LONG).show();
                        // Returns without calling the handler, as in the settings path above.
                        return;
                    } else {
                        /*
                         * Follow default.
                         */
                        page.is_followed = true;
                        // Quick follows store the unattended default settings and send them with
                        // the follow job.
                        page.settings = PageNotificationsContract.buildDefaultToFollowUnattended();
                        com.bravelin.session.Session session = com.bravelin.session.Session.instance();
                        JobManagerProvider.getInstance().provide().addJobInBackground(new PageSetNotificationSettingsJob(session.getToken(), uuid, page.settings, true));
                        CommunityStatusManager.instance().setPageFollowed(page, true);
                        if (handler != null) handler.onDone(page);
                    }
                }
            }
        });
    }

    public boolean onBackPressed() {
        // Never consumes the back press.
        return false;
    }

    /**
     * Controls the page header. As a scroll listener it fades, shrinks and slides header parts as
     * the feed scrolls; as a click listener it handles the header buttons and music style items;
     * as a drag listener it recolours the drag handle. setPage fills it from a Page, and the
     * setFollowers overloads fill the followers row.
     */
    public static class TitleComponent extends RecyclerView.OnScrollListener implements View.OnClickListener, OnDragDownExpandUpCollapseTouchListener.OnDragActionListener {

        private Activity activity;
        private PageFragment fragment;
        /**
         * zeroFollowers is the text shown when the count is zero; uuid is copied from the page in
         * setPage.
         */
        private String zeroFollowers, uuid;
        /**
         * Pixel sizes computed once in the constructor, named after their dp values.
         */
        private int screenWidthPx, dp75, dp15, dp16, dp12, dp2, dp34, dp150;
        private int countFollowers;
        private Page page;
        private AppicClient service;
        private boolean isAdmin;
        /**
         * reportVisible controls the report button's alpha in onScrolled; reportSent lasts only as
         * long as this header and turns the button into a thank-you toast.
         */
        private boolean reportVisible, reportSent;
        private LinearLayoutManager layoutManager;
        private VariablesResponse variables;
        private String lang;
        private Set<String> userMusicStyles;
        private View root, rootTop, drag, rightContainer,
                report, more, share, followersSubContainer, follow, descriptionSeparator,
                musicStylesSeparator, socialsSeparator, socialsContainer,
                snapchat, spotify, tiktok, partyflock;
        private OnDragDownExpandUpCollapseTouchListener dragListener;
        private TextView title, subtitle, followersCount, followText, descriptionTitle, ageText, infoDescriptionExpandText;
        private WebView infoDescription;
        private ImageView follower1, follower2, follower3, followIcon, image;
        private View imageContainer, followersContainer, imageMore;
        private MusicStyleAdapter musicStylesAdapter;
        private RecyclerView musicStylesRecycler;
        private SettingsDialog mSettingsDialog;
        private View facebook, twitter, instagram, soundcloud, youtube;
        private TextView descriptionMore;
        private WebView description;
        /**
         * First row view of the feed, captured by recalculateScrollOffset.
         */
        View scrollFirstVisible;
        /**
         * Measurements taken lazily on the first onScrolled call; 0 means not measured yet, and
         * resetParallax sets them back to 0 so they are taken again.
         */
        float rightContainerInitialPaddingLeft, followingButtonWidth, followingButtonTop, rootHeight, rootDesiredHeight,
                titleDesiredPaddingTop;
        /**
         * Remembers the description first shown, so setDescription can tell when a later page
         * carries a different one.
         */
        private boolean _descriptionSet;
        private String _description;
        /**
         * scrollYOffset is the collapse fraction used by onScrolled, 0 at rest and at most 1. The
         * previous value starts at -1 so the first computed offset never counts as unchanged.
         */
        float scrollYOffsetPrevious = -1, scrollYOffset, scrollY, scrollYInitial;

        private static final AccelerateInterpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();
        private static final DecelerateInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();

        /**
         * descriptionIsExpanding blocks a second toggle while one is running.
         */
        private boolean descriptionIsExpanded = false, descriptionIsExpanding = false;
        /**
         * Collapsed description height 76dp, and the tallest height that counts when deciding
         * whether the description can expand, 230dp.
         */
        private int mInfoDescriptionCollapsedHeight = Tools.dpToPx(76), mInfoDescriptionExpandedMaxHeight = Tools.dpToPx(230);

        public TitleComponent(final Activity activity, final PageFragment fragment,
                              final View view, final LinearLayoutManager layoutManager,
                              final VariablesResponse variables, final String lang, final AppicClient service) {

            // Without an activity nothing is wired and every view field stays null.
            if (activity == null) return;
            this.activity = activity;
            this.fragment = fragment;
            this.layoutManager = layoutManager;
            this.variables = variables;
            this.lang = lang;
            this.service = service;
            screenWidthPx = Tools.getScreenWidthPx(activity);
            dp75 = Tools.dpToPx(75);
            dp15 = Tools.dpToPx(15);
            dp16 = Tools.dpToPx(16);
            dp12 = Tools.dpToPx(12);
            dp2 = Tools.dpToPx(2);
            dp34 = Tools.dpToPx(34);
            dp150 = Tools.dpToPx(150);
            zeroFollowers = activity.getString(R.string.zero_followers);
            drag = view.findViewById(R.id.drag);
            root = view.findViewById(R.id.title_container);
            // The drag listener is set on the title container and calls back into this object when
            // a drag starts or ends.
            dragListener = new OnDragDownExpandUpCollapseTouchListener(root, this);
            root.setOnTouchListener(dragListener);
            rootTop = root.findViewById(R.id.title_main);
            imageContainer = root.findViewById(R.id.image_container);
            image = root.findViewById(R.id.image);
            imageMore = root.findViewById(R.id.image_more);
            rightContainer = root.findViewById(R.id.right_container);
            title = root.findViewById(R.id.title);
            report = root.findViewById(R.id.report_button);
            more = root.findViewById(R.id.more);
            share = root.findViewById(R.id.action_share);
            subtitle = root.findViewById(R.id.subtitle);
            followersContainer = root.findViewById(R.id.followers_container);
            followersSubContainer = root.findViewById(R.id.followers_subcontainer);
            follower1 = root.findViewById(R.id.follower_image_1);
            follower2 = root.findViewById(R.id.follower_image_2);
            follower3 = root.findViewById(R.id.follower_image_3);
            followersCount = root.findViewById(R.id.followers_count);
            follow = root.findViewById(R.id.follow);
            followText = root.findViewById(R.id.follow_text);
            followIcon = root.findViewById(R.id.follow_icon);
            descriptionTitle = root.findViewById(R.id.description_title);
            // ageText and the first separator are looked up in the whole fragment layout rather
            // than only inside the title container.
            ageText = view.findViewById(R.id.age_text);
            descriptionSeparator = view.findViewById(R.id.separator0);

            descriptionIsExpanded = false;
            descriptionIsExpanding = false;
            this.mInfoDescriptionCollapsedHeight = Tools.dpToPx(76);
            this.mInfoDescriptionExpandedMaxHeight = Tools.dpToPx(230);
            infoDescription = root.findViewById(R.id.description);
            infoDescriptionExpandText = root.findViewById(R.id.expand);
            ViewHelper.setVisible(infoDescriptionExpandText, false);
            // Decides from the rendered content height whether the description needs a read more
            // link. Content taller than 76dp once capped at 230dp becomes expandable and is
            // collapsed to 76dp unless already expanded. For example 200dp content expands, 50dp
            // content gets exactly 50dp, and a height of 0 leaves the view unchanged.
            WebViewHelper.setupWebView(infoDescription, new DoneHandler<Integer>() {
                @Override
                public void onDone(final Integer height) {
                    boolean expand = Math.min(height, mInfoDescriptionExpandedMaxHeight) > mInfoDescriptionCollapsedHeight;
                    ViewHelper.setVisible(infoDescriptionExpandText, expand);
                    if (expand) {
                        if (!descriptionIsExpanded) {
                            ViewHelper.setHeightPx(infoDescription, mInfoDescriptionCollapsedHeight);
                        }
                        toggleDescriptionExpanded(descriptionIsExpanded, false);
                    } else if (height > 0) {
                        ViewHelper.setHeightPx(infoDescription, height);
                        infoDescription.requestLayout();
                    }
                }

                @Override
                public void onFailure(final Throwable t) {

                }
            });
            musicStylesSeparator = root.findViewById(R.id.separator1);
            musicStylesRecycler = root.findViewById(R.id.recycler_music_styles);
            musicStylesAdapter = new MusicStyleAdapter(this);
            // Music styles scroll horizontally with one screen width of extra layout space.
            musicStylesRecycler.setLayoutManager(new PreCachingLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false, screenWidthPx));
            musicStylesRecycler.setAdapter(musicStylesAdapter);
            ViewHelper.disableItemChangeAnimations(musicStylesRecycler, false);
            socialsSeparator = root.findViewById(R.id.separator2);
            socialsContainer = root.findViewById(R.id.social_container);
            facebook = root.findViewById(R.id.facebook);
            twitter = root.findViewById(R.id.twitter);
            instagram = root.findViewById(R.id.instagram);
            soundcloud = root.findViewById(R.id.soundcloud);
            youtube = root.findViewById(R.id.youtube);
            snapchat = root.findViewById(R.id.snapchat);
            spotify = root.findViewById(R.id.spotify);
            tiktok = root.findViewById(R.id.tiktok);
            partyflock = root.findViewById(R.id.partyflock);
            // All header buttons and social icons share this object's onClick.
            ViewHelper.setClickListener(this, imageContainer, title, report, more, share, followersContainer, follow, infoDescriptionExpandText,
                    facebook, twitter, instagram, soundcloud, youtube, snapchat, spotify, tiktok, partyflock);
        }

        public void updateSettings() {
            if (mSettingsDialog != null) mSettingsDialog.update();
        }

        public void setAdmin(boolean admin) {
            isAdmin = admin;
        }

        /**
         * Swaps the link text, then toggles the WebView between collapsed and full height.
         * descriptionIsExpanded changes immediately, while the busy flag is only cleared in the
         * completion callback, so taps during the animation are ignored.
         */
        private void toggleDescriptionExpanded(final boolean expand, final boolean animate) {
            if (descriptionIsExpanding) return;
            descriptionIsExpanding = true;
            ViewHelper.setOrHide(infoDescriptionExpandText, expand ? R.string.read_less : R.string.read_more);
            ExpandableView.toggleExpanded(expand, infoDescription, infoDescription, mInfoDescriptionCollapsedHeight, new DoneHandler<Integer>() {
                @Override
                public void onDone(final Integer result) {
                    descriptionIsExpanding = false;
                }

                @Override
                public void onFailure(final Throwable t) {

                }
            });
            descriptionIsExpanded = expand;
        }

        /**
         * Fills the whole header from a page and must run before the other setters read this.page.
         * Visibility of the description title and separator follows the description, and the drag
         * handle shows only when age, description, music styles or socials are visible; dragging
         * is enabled only then.
         */
        public void setPage(final Page page) {
            this.page = page;
            uuid = page.getUuid();
            ViewHelper.setOrHide(title, page.name);
            ViewHelper.setOrHide(subtitle, page.getTypeDisplayName());
            ViewHelper.setOrHide(descriptionTitle, page.getDescriptionDisplayName());
            setReport();
            setPhoto();
            setFollowersCount();
            setFollowAndMore();
            setAgeCity();
            ViewHelper.setVisible(infoDescription, setDescription());
            ViewHelper.setVisible(infoDescriptionExpandText, ViewHelper.anyVisible(infoDescription));
            ViewHelper.setVisible(descriptionTitle, ViewHelper.anyVisible(infoDescription));
            ViewHelper.setVisible(descriptionSeparator, ViewHelper.allVisible(ageText, infoDescription));
            setMusicStyles();
            setSocialsData();
            ViewHelper.setVisible(drag, ViewHelper.anyVisible(ageText, infoDescription, musicStylesRecycler, socialsContainer));
            if (dragListener != null) dragListener.setEnabled(ViewHelper.anyVisible(drag));
        }

        /**
         * The report button appears only for artist, event, concept, music style and venue pages.
         * It is made invisible rather than gone, keeping its space in the layout.
         */
        private void setReport() {
            reportVisible = (page != null) && (page.isArtist() || page.isEvent() || page.isConcept() ||
                    page.isMusicStyle() || page.isVenue());
            ViewHelper.setVisibleOrInvisible(report, reportVisible);
        }

        /**
         * Builds the line under the header: the formatted age when it is above 0, then city and
         * country flag emoji joined by a space, the two parts joined by ", ". The line is hidden
         * when there is nothing to show.
         */
        private void setAgeCity() {
            Integer age = (page != null) ? page.getAge() : null;
            ViewHelper.setOrHide(ageText, Tools.join(", ", new String[]{
                    (age != null && age > 0) ? activity.getString(R.string.age_format, age) : null,
                    Tools.join(" ", new String[]{(page == null) ? null : page.city, (page == null) ? null : page.getCountryFlagEmoji()})}));
        }

        /**
         * Returns whether the description WebView should show. Pages built from the session show
         * none. When a description was shown before and the new one differs, the activity restarts
         * itself without a transition instead of updating in place.
         */
        private boolean setDescription() {
            if (page._is_from_session) {
                return false;
            }
            if (this._descriptionSet && !TextUtils.equals(_description, page.description)) {
                /*
                 * Description changed: restart the activity.
                 */
                activity.finish();
                activity.startActivity(activity.getIntent());
                TransitionsHelper.setNone(activity);
                return false;
            }
            this._descriptionSet = true;
            this._description = page.description;
            // The text is remembered even when empty, so a description added later also triggers
            // the restart above.
            if (TextUtils.isEmpty(page.description)) {
                return false;
            }
            WebViewHelper.setWebView(infoDescription, page.description, 0, 16,
                    WebViewHelper.colorResIdToHex(activity, R.color.gray_22),
                    WebViewHelper.colorResIdToHex(activity, R.color.appic));
            return true;
        }

        /**
         * For the owner the button becomes a dark settings button with no icon, the share button
         * replaces more. For others it is an accent-coloured follow or following button with a
         * plus or down-arrow icon.
         */
        private void setFollowAndMore(boolean visible, boolean canFollowAndMore, boolean isFolowing) {
            ViewHelper.setVisible(follow, visible);
            if (!visible) return;
            ViewHelper.setBackgroundTint(follow, canFollowAndMore ? R.color.text_black : R.color.appic);
            ViewHelper.setOrHide(followText, canFollowAndMore ? R.string.action_settings : isFolowing ? R.string.following : R.string.follow);
            ViewHelper.setOrHide(followIcon, canFollowAndMore ? R.drawable.empty: isFolowing ? R.drawable.ic_angle_down :  R.drawable.ic_plus);
            ViewHelper.setVisible(more, !canFollowAndMore);
            ViewHelper.setVisible(share, canFollowAndMore);
        }

        private void setFollowAndMore() {
            // The signed-in user's own page counts as owned even before the server confirms it.
            setFollowAndMore(page != null, page != null && (page.isOwned() || Session.instance().isUuid(page.getUuid())), page != null && page.isFollowed());
        }

        /**
         * Reachable from the fragment although private, as an enclosing class can access a nested
         * class's private members.
         */
        private void setFollowers(int countFollowers) {
            this.countFollowers = countFollowers;
            setFollowersCount();
        }

        private void setFollowers(@Nullable FollowersResponse response) {
            // Up to three follower photos are taken; a null response hides all three avatars.
            ArrayList<String> photos = (response == null) ? new ArrayList<>() : response.getPhotos(3);
            setFollower(0, follower1, photos);
            setFollower(1, follower2, photos);
            setFollower(2, follower3, photos);
            setFollowersCount();
        }

        /**
         * Shows the followers row. Avatars appear only when followers are not disabled, the page
         * is not from the session and at least one avatar loaded. The count is hidden for private,
         * follower-hidden and session pages. A count of 0 shows the zero text unless both
         * followers and following are disabled. With avatars the number overlaps them by 16dp with
         * 12dp padding; without, a pluralised label uses 2dp and 16dp.
         */
        private void setFollowersCount() {
            boolean hasPhotos = page != null && !page.isFollowersDisabled() && !page._is_from_session && ViewHelper.anyVisible(follower1, follower2, follower3);
            ViewHelper.setVisible(followersSubContainer, hasPhotos);
            if (page != null && (page.isPrivate() || page.isFollowersDisabledByUser() || page._is_from_session)) {
                ViewHelper.setVisible(followersCount, false);
            } else {
                if (countFollowers <= 0) {
                    ViewHelper.setOrHide(followersCount, (page == null || (page.isFollowersDisabled() && page.isFollowingDisabled())) ? null : zeroFollowers);
                } else {
                    // Large counts are shortened to SI form with 0 decimals, using "+ " as the
                    // extra argument.
                    String si = Tools.numberToSI(countFollowers, 0, "+ ");
                    if (hasPhotos) {
                        ViewHelper.set(followersCount, si);
                    } else {
                        ViewHelper.setPlural(followersCount, R.string.post_comments_format, R.string.count_followers_singular, R.string.count_followers_plural, countFollowers, si);
                    }
                    ViewHelper.setVisible(followersCount, true);
                }
                ViewHelper.setMarginLeft(followersCount, -(hasPhotos ? (dp16) : (dp2)));
                ViewHelper.setPaddingHorizontal(followersCount, (hasPhotos ? dp12 : dp16));
            }
            ViewHelper.setVisible(followersContainer, ViewHelper.anyVisible(followersSubContainer, followersCount));
        }

        private void setFollower(final int position, final ImageView view, final ArrayList<String> photos) {
            // Position 0 to 2 picks the matching photo when the list is long enough; otherwise
            // that avatar is hidden.
            if (photos.size() > position) {
                RequestCreator creator = Picasso.get().load(photos.get(position)).noFade();
                ViewHelper.setPicasso(view, creator.resize(dp34, dp34).centerCrop(), false);
                ViewHelper.setVisible(view, true);
            } else {
                ViewHelper.setVisible(view, false);
            }
        }

        /**
         * Loads the 400-pixel square version of the profile photo, cropped to 75dp with 15dp
         * rounded corners. The container is hidden when there is no thumbnail or the load fails.
         * The small badge shows only on the user's own user page.
         */
        private void setPhoto() {
            if (page.hasProfilePhotoThumbnail()) {
                ViewHelper.setVisible(imageContainer, true);
                RequestCreator creator = Picasso.get().load(Resizer.resizeSquare400(page.getProfilePhoto())).noFade();
                creator.resize(dp75, dp75).centerCrop().transform(new SquareRoundedCornersTransformation(dp15, 0,
                        dp75, SquareRoundedCornersTransformation.CornerType.ALL));
                ViewHelper.setPicasso(image, creator, false, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        ViewHelper.setVisible(imageContainer, true);
                    }

                    @Override
                    public void onError(final Exception exception) {
                        ViewHelper.setVisible(imageContainer, false);
                    }
                });
            } else {
                ViewHelper.setVisible(imageContainer, false);
            }
            ViewHelper.setVisible(imageMore, page.isUser() && page.isOwned());
        }

        /**
         * Shows the page's music styles translated to the app language, those shared with the
         * user's styles first, then the rest. Separator and list are hidden when nothing was
         * added.
         */
        private void setMusicStyles() {
            musicStylesAdapter.clear();
            if (page != null && page.hasMusicStyles()) {
                page.music_styles.ensureTranslated(variables, lang);
                musicStylesAdapter.addAll(page.music_styles.getCommon(userMusicStyles));
                musicStylesAdapter.addAll(page.music_styles.getUncommon(userMusicStyles));
            }
            musicStylesAdapter.notifyDataSetChanged();
            ViewHelper.setVisible(musicStylesSeparator, musicStylesAdapter.getItemCount() > 0);
            ViewHelper.setVisible(musicStylesRecycler, musicStylesAdapter.getItemCount() > 0);
        }

        /**
         * Each social icon shows only when the page has that link; the container and its separator
         * hide when no icon is visible.
         */
        private void setSocialsData() {
            if (page == null) return;
            ViewHelper.setVisible(facebook, page.hasFacebook());
            ViewHelper.setVisible(twitter, page.hasTwitter());
            ViewHelper.setVisible(instagram, page.hasInstagram());
            ViewHelper.setVisible(soundcloud, page.hasSoundcloud());
            ViewHelper.setVisible(youtube, page.hasYoutube());
            ViewHelper.setVisible(snapchat, page.hasSnapchat());
            ViewHelper.setVisible(spotify, page.hasSpotify());
            ViewHelper.setVisible(tiktok, page.hasTiktok());
            ViewHelper.setVisible(partyflock, page.hasPartyflock());
            ViewHelper.setVisible(socialsContainer, ViewHelper.anyVisible(facebook, twitter, instagram, soundcloud, youtube, snapchat, spotify, tiktok, partyflock));
            ViewHelper.setVisible(socialsSeparator, ViewHelper.anyVisible(socialsContainer));
        }

        @Override
        public void onClick(final View view) {
            if (activity == null) return;
            switch (view.getId()) {
                case R.id.expand: {
                    toggleDescriptionExpanded(!descriptionIsExpanded, true);
                    break;
                }
                case R.id.facebook: {
                    if (page == null) break;
                    String url = page.getFacebook();
                    if (TextUtils.isEmpty(url)) break;
                    FacebookHelper.startActivity(activity, url);
                    break;
                }
                case R.id.twitter: {
                    if (page == null) break;
                    String url = page.getTwitter();
                    if (TextUtils.isEmpty(url)) break;
                    TwitterHelper.startActivity(activity, url);
                    break;
                }
                case R.id.instagram: {
                    if (page == null) break;
                    String url = page.getInstagram();
                    if (TextUtils.isEmpty(url)) break;
                    InstagramHelper.startActivity(activity, url);
                    break;
                }
                case R.id.soundcloud: {
                    if (page == null) break;
                    String url = page.getSoundcloud();
                    if (TextUtils.isEmpty(url)) break;
                    SoundcloudHelper.startActivity(activity, url);
                    break;
                }
                case R.id.youtube: {
                    if (page == null) break;
                    String url = page.getYoutube();
                    if (TextUtils.isEmpty(url)) break;
                    YouTubeHelper.startActivityByUrl(activity, url);
                    break;
                }
                case R.id.snapchat: {
                    if (page == null) break;
                    String url = page.getSnapchat();
                    if (TextUtils.isEmpty(url)) break;
                    SnapchatHelper.startActivity(activity, url);
                    break;
                }
                case R.id.spotify: {
                    if (page == null) break;
                    String url = page.getSpotify();
                    if (TextUtils.isEmpty(url)) break;
                    SpotifyHelper.startActivity(activity, url);
                    break;
                }
                case R.id.tiktok: {
                    if (page == null) break;
                    String url = page.getTiktok();
                    if (TextUtils.isEmpty(url)) break;
                    TiktokHelper.startActivity(activity, url);
                    break;
                }
                case R.id.partyflock: {
                    if (page == null) break;
                    String url = page.getPartyflock();
                    if (TextUtils.isEmpty(url)) break;
                    PartyflockHelper.startActivity(activity, url);
                    break;
                }
                case R.id.title: {
                    if (layoutManager == null) break;
                    layoutManager.scrollToPositionWithOffset(0, 0);
                    break;
                }
                case R.id.more: {
                    // Owners and admins get the profile options; everyone else gets the page
                    // options dialog.
                    LoginActivity.authorize(activity, new SuccessHandler() {
                        @Override
                        public void onSuccess() {
                            if (activity == null) return;
                            if (page == null) return;
                            if (page.isOwned() || isAdmin) {
                                final ProfileOptionsDialog dialog = new ProfileOptionsDialog(activity);
                                dialog.setListener(new SuccessHandler() {
                                    @Override
                                    public void onSuccess() {
                                        if (activity == null) return;
                                        if (fragment == null) return;
                                        switch (dialog.getSelection()) {
                                            case R.id.option_1: {
                                                // Each editing option calls expectPageEdit so the
                                                // page is reloaded when the user returns. Changing
                                                // the password and sharing do not.
                                                PageBiographyActivity.startActivity(activity);
                                                fragment.expectPageEdit();
                                                break;
                                            }
                                            case R.id.option_2: {
                                                PageProfileActivity.startActivityForResult(activity);
                                                fragment.expectPageEdit();
                                                break;
                                            }
                                            case R.id.option_3: {
                                                PagePhotosActivity.startActivity(activity, page.getUuid());
                                                fragment.expectPageEdit();
                                                break;
                                            }
                                            case R.id.option_4: {
                                                PageSocialsActivity.startActivity(activity);
                                                fragment.expectPageEdit();
                                                break;
                                            }
                                            case R.id.option_5: {
                                                PrivacyActivity.startActivity(activity);
                                                fragment.expectPageEdit();
                                                break;
                                            }
                                            case R.id.option_6: {
                                                PreferencesMusicActivity.startActivity(activity);
                                                fragment.expectPageEdit();
                                                break;
                                            }
                                            case R.id.option_7: {
                                                LoginChangePasswordActivity.startActivity(activity);
                                                break;
                                            }
                                            case R.id.option_8: {
                                                share(activity, page);
                                                break;
                                            }
                                        }
                                    }
                                });
                                dialog.show();
                                return;
                            }
                            final PageOptionsDialog dialog = new PageOptionsDialog(activity);
                            // Option labels are filled only after the dialog has been created: the
                            // report title names the page type, and the second option reads block
                            // or unblock depending on the blocked list.
                            dialog.setOnCreatedListener(new SuccessHandler() {
                                @Override
                                public void onSuccess() {
                                    if (activity == null) return;
                                    if (page == null) return;
                                    dialog.setOption(R.id.option_1,
                                            activity.getString(R.string.report_page_title, activity.getString(page.getTypeDisplayName()).toLowerCase()));
                                    dialog.setOption(R.id.option_2,
                                            activity.getString(CommunityRepository.BlockedManager.instance().exists(page) ? R.string.unblock_page_option : R.string.block_page_option,
                                                    activity.getString(page.getTypeDisplayName()).toLowerCase()));
                                }
                            });
                            dialog.setListener(new SuccessHandler() {
                                @Override
                                public void onSuccess() {
                                    switch (dialog.getSelection()) {
                                        case R.id.option_1: {
                                            reportPage(activity, page);
                                            break;
                                        }
                                        case R.id.option_2: {
                                            blockPage(activity, fragment, page);
                                            break;
                                        }
                                        case R.id.option_3: {
                                            share(activity, page);
                                            break;
                                        }
                                    }
                                }
                            });
                            dialog.show();
                        }
                    });
                    break;
                }
                case R.id.action_share: {
                    share(activity, page);
                    break;
                }
                case R.id.report_button: {
                    // A page info report is sent at most once per header instance; later taps only
                    // show the thank-you toast.
                    if (reportSent) {
                        Toast.makeText(activity, R.string.thanks_for_passing_on, Toast.LENGTH_LONG).show();
                        return;
                    }
                    LoginActivity.authorize(activity, new SuccessHandler() {
                        @Override
                        public void onSuccess() {
                            if (activity == null) return;
                            if (page == null) return;
                            final ReportContract data = new ReportContract();
                            data.page_uuid = page.getUuid();
                            // Always reported with reason "incorrect", plus the comment typed into
                            // the dialog, as a "page_info" report.
                            data.reason = "incorrect";
                            final ReportProblemDialog dialogReport = new ReportProblemDialog(activity, null);
                            dialogReport.setListener(new SuccessHandler() {
                                @Override
                                public void onSuccess() {
                                    if (activity == null) return;
                                    if (dialogReport == null) return;
                                    data.comment = dialogReport.getText();
                                    JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(
                                            com.bravelin.session.Session.instance().getToken(), "page_info", data));
                                    reportSent = true;
                                    Toast.makeText(activity, R.string.thanks_for_passing_on, Toast.LENGTH_LONG).show();
                                }
                            });
                            dialogReport.show();
                        }
                    });
                    break;
                }
                case R.id.item_music_style: {
                    Page.MusicStyle style = musicStylesAdapter.getItem(view);
                    if (style == null) break;
                    // A style with a uuid opens its own page; otherwise its key is opened with
                    // type "category".
                    if (style.hasUuid()) {
                        PageActivity.startActivity(activity, style.getUuid());
                    } else {
                        PageActivity.startActivity(activity, style.key, "category");
                    }
                    break;
                }
                case R.id.image_container: {
                    if (page == null) break;
                    // Only the owner of a user page gets photo options; other pages open the photo
                    // full screen unless it is a placeholder.
                    if (page.isOwned() && page.isUser()) {
                        final PagePhotosOptionsDialog photosOptionsDialog = new PagePhotosOptionsDialog(activity);
                        photosOptionsDialog.setListener(new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                if (activity == null) return;
                                if (photosOptionsDialog.isView()) {
                                    if (!page.hasProfilePhotoPlaceholder()) {
                                        PhotoFullActivity.startActivityPage(activity, page);
                                    }
                                } else if (photosOptionsDialog.isUpload()) {
                                    // Uploading changes the page, so expectPageEdit makes the next
                                    // onResume reload it.
                                    fragment.expectPageEdit();
                                    final PhotoSourceDialog dialog = new PhotoSourceDialog(activity);
                                    dialog.setOnCreatedListener(new SuccessHandler() {
                                        @Override
                                        public void onSuccess() {
                                            // The social photo option is shown only when the
                                            // session has that account linked and is currently
                                            // logged in with it.
                                            dialog.toggleOption(R.id.option_3, Session.instance().hasFacebook() && FacebookHelper.isLoggedInWithFacebook());
                                        }
                                    });
                                    dialog.setListener(new SuccessHandler() {
                                        @Override
                                        public void onSuccess() {
                                            if (activity == null) return;
                                            /*
                                             * Decorate library picker.
                                             */
                                            ImagePickerComponentHolder.getInstance().setImageLoader(new ImagePickerPicassoImageLoader());
                                            int id = dialog.getSelection();
                                            if (id == R.id.option_1) {
                                                /*
                                                 * Capture new.
                                                 */
                                                ImagePicker.cameraOnly().start(fragment);
                                            } else if (id == R.id.option_2) {
                                                /*
                                                 * Choose existing.
                                                 */
                                                ImagePicker.create(fragment).returnMode(ReturnMode.CAMERA_ONLY)
                                                        .toolbarImageTitle(activity.getString(R.string.tap_to_select)) // image selection title
                                                        .includeVideo(false) // show only images
                                                        .single() // single mode
                                                        .enableLog(false) // disabling log
                                                        .theme(R.style.ImagePickerTheme)
                                                        .start();
                                            } else if (id == R.id.option_3) {
                                                /*
                                                 * Use facebook photo.
                                                 */
                                                service.photoProfileSyncFacebook().enqueue(new Callback<Photo>() {
                                                    // On success the synced photo becomes the session
                                                    // photo, and drawer, settings dialog and feed are
                                                    // refreshed; failures are ignored.
                                                    @Override
                                                    public void onResponse(final Call<Photo> call, final Response<Photo> response) {
                                                        if (response.isSuccessful()) {
                                                            Photo photo = response.body();
                                                            if (photo == null) return;
                                                            com.bravelin.session.Session.instance().setProfilePhoto(photo.getThumbnail(), true);
                                                            if (fragment != null) {
                                                                fragment.updateDrawer();
                                                                fragment.updateSettings();
                                                                fragment.onRefresh();
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(final Call<Photo> call, final Throwable t) {

                                                    }
                                                });
                                            }
                                        }
                                    });
                                    dialog.show();
                                } else if (photosOptionsDialog.isEdit()) {
                                    fragment.expectPageEdit();
                                    PagePhotosActivity.startActivity(activity, page.getUuid());
                                }
                            }
                        });
                        photosOptionsDialog.setOnCreatedListener(new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                photosOptionsDialog.toggleOption(R.id.option_1, !page.hasProfilePhotoPlaceholder());
                            }
                        });
                        photosOptionsDialog.show();
                    } else if (!page.hasProfilePhotoPlaceholder()) {
                        PhotoFullActivity.startActivityPage(activity, page);
                    }
                    break;
                }
                case R.id.follow: {
                    LoginActivity.authorize(activity, new SuccessHandler() {
                        @Override
                        public void onSuccess() {
                            if (activity == null) return;
                            if (page == null) return;
                            // On the owner's page this button opens the settings dialog, kept in a
                            // field so updateSettings can refresh it.
                            if (page.isOwned()) {
                                mSettingsDialog = new SettingsDialog(activity, fragment);
                                mSettingsDialog.show();
                            } else {
                                // After following or unfollowing the button is redrawn; when the
                                // page ends up followed with any notification on, the notification
                                // permission prompt may be shown.
                                PageFragment.follow(activity, page, new DoneHandler<Page>() {
                                    @Override
                                    public void onDone(final Page page) {
                                        setFollowAndMore();
                                        if (page != null && page.isFollowed() && page.hasAnyNotification()) {
                                            NotificationsPermissionManager.showIfNeeded(activity, "space_following");
                                        }
                                    }

                                    @Override
                                    public void onFailure(final Throwable t) {
                                        showUnknownAPIError();
                                    }
                                });
                            }
                        }
                    });
                    break;
                }
                case R.id.followers_container: {
                    if (page == null) break;
                    // The followers list opens unless both followers and following are disabled.
                    if (page.isFollowersDisabled() && page.isFollowingDisabled()) break;
                    PageFollowersActivity.startActivity(activity, uuid);
                    break;
                }
            }
        }

        /**
         * Toggles a page in the blocked list and returns true when it is now blocked. A
         * PageFragment listener reloads or redraws through onPageBlocked; when the listener is
         * something else and the host is a PostActivity, that activity finishes with a blocked
         * result. The toast shows the new state.
         */
        public static boolean blockPage(final Activity activity, final SwipeRefreshLayout.OnRefreshListener update, final Page page) {
            if (activity == null) return false;
            if (page == null) return false;
            final String uuid = page.getUuid();
            final boolean blocked = CommunityRepository.BlockedManager.instance().exists(uuid);
            if (blocked) {
                CommunityRepository.BlockedManager.instance().clear(uuid);
            } else {
                CommunityRepository.BlockedManager.instance().add(uuid);
            }
            final boolean akaBlock = !blocked;
            Toast.makeText(activity, akaBlock ? R.string.blocked : R.string.unblocked, Toast.LENGTH_SHORT).show();
            if (update != null) {
                if (update instanceof PageFragment) {
                    ((PageFragment) update).onPageBlocked(page, akaBlock);
                } else if (activity instanceof PostActivity) {
                    ((PostActivity) activity).finishWithResultBlocked();
                }
            }
            return akaBlock;
        }

        /**
         * Reports the page after login. Options 6 and 7 first ask for a comment; others send the
         * report at once as type "page".
         */
        private void reportPage(final Activity activity, final Page page) {
            if (activity == null) return;
            if (page == null) return;
            LoginActivity.authorize(activity, new SuccessHandler() {
                @Override
                public void onSuccess() {
                    if (activity == null) return;
                    final ReportContract data = new ReportContract();
                    data.page_uuid = page.getUuid();
                    final PostReportDialog dialog = new PostReportDialog(activity, activity.getString(R.string.report_page_title,
                            (activity.getString(page.getTypeDisplayName())).toLowerCase()));
                    dialog.setSelection(0);
                    dialog.setListener(new SuccessHandler() {
                        @Override
                        public void onSuccess() {
                            if (activity == null) return;
                            int id = dialog.getSelection();
                            data.reason = ReportContract.getReasonFromReportPostSelection(id);
                            if (id == R.id.option_6 || id == R.id.option_7) {
                                final ReportProblemDialog dialogReportOther = new ReportProblemDialog(activity, null);
                                dialogReportOther.setListener(new SuccessHandler() {
                                    @Override
                                    public void onSuccess() {
                                        if (activity == null) return;
                                        data.comment = dialogReportOther.getText();
                                        JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(
                                                com.bravelin.session.Session.instance().getToken(), "page", data));
                                        Toast.makeText(activity, R.string.sent, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                dialogReportOther.show();
                            } else {
                                JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(
                                        com.bravelin.session.Session.instance().getToken(), "page", data));
                                Toast.makeText(activity, R.string.sent, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    dialog.show();
                }
            });
        }

        /**
         * Opens the invite dialog with sharing context "page" and the page uuid.
         */
        private void share(final Activity activity, final Page page) {
            if (activity == null) return;
            if (page == null) return;
            InviteDialog dialog = new InviteDialog(activity);
            dialog.setSharingContext("page");
            dialog.setObjectId(page.getUuid());
            dialog.show();
        }

        public void updateCurrentMusicStyles() {
            // Caches the session's music styles for setMusicStyles to sort common styles first.
            userMusicStyles = Session.instance().getMusicStyles();
        }

        /**
         * The drag handle is darkened while dragging and restored when the drag ends.
         */
        @Override
        public void onDragStart(final View view) {
            ViewHelper.setBackgroundResource(drag, R.drawable.bg_a6a2a8_24dp);
        }

        @Override
        public void onDragEnd(final View view, final boolean expanded) {
            ViewHelper.setBackgroundResource(drag, R.drawable.bg_e6e2e8_24dp);
        }

        public void showUnknownAPIError() {
            if (activity == null) return;
            Toast.makeText(activity, R.string.error_api_unknown,Toast.LENGTH_LONG).show();
        }

        /**
         * Zeroes every lazy measurement so the next onScrolled measures again; the previous offset
         * returns to -1 so that call is never skipped.
         */
        public void resetParallax() {
            scrollYOffsetPrevious = -1;
            scrollYOffset = 0;
            scrollYInitial = 0;
            scrollY = 0;
            rightContainerInitialPaddingLeft = 0;
            followingButtonWidth = 0;
            followingButtonTop = 0;
            rootHeight = 0;
            rootDesiredHeight = 0;
            titleDesiredPaddingTop = 0;
            scrollFirstVisible = null;
        }

        /**
         * Computes scrollYOffset and returns true when it did not change, telling onScrolled to
         * skip work. When the first row is off screen the header is treated as fully collapsed, or
         * 0 for an empty list. Otherwise the first row's top minus 30dp is compared with the first
         * value seen: with a start of 100dp and a current 50dp, offset is 0.5. Values are capped
         * at 1.
         */
        private boolean recalculateScrollOffset() {
            boolean ignore;
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            if (firstVisible != 0) {
                scrollYOffset = (layoutManager.getChildCount() == 0) ? 0 : 1.0f;
                ignore = scrollYOffsetPrevious == scrollYOffset;
                scrollYOffsetPrevious = scrollYOffset;
                return ignore;
            }
            scrollFirstVisible = layoutManager.getChildAt(0);
            if (scrollFirstVisible == null) {
                scrollYOffset = (layoutManager.getChildCount() == 0) ? 0 : 1.0f;
                ignore = scrollYOffsetPrevious == scrollYOffset;
                scrollYOffsetPrevious = scrollYOffset;
                return ignore;
            } else {
                scrollY = scrollFirstVisible.getTop() - Tools.dpToPx(30);
                // The first measured position becomes the rest position used by every later
                // calculation.
                if (scrollYInitial == 0) scrollYInitial = scrollY;
                scrollYOffset = (scrollYInitial - scrollY) / scrollYInitial;
                if (scrollYOffset > 1) scrollYOffset = 1.0f;
                if (scrollYOffsetPrevious == scrollYOffset) return true;
                scrollYOffsetPrevious = scrollYOffset;
                return false;
            }
        }

        @Override
        public void onScrolled (final RecyclerView recycler,
                                final int dx,
                                final int dy) {
            // Skips all header changes when the collapse fraction is the same as last time.
            if (recalculateScrollOffset()) return;
            /*
             * Alpha.
             */
            imageContainer.animate().alpha(1.0f - (scrollYOffset * 4)).setDuration(0).setInterpolator(DECELERATE_INTERPOLATOR).start();
            subtitle.animate().alpha(1.0f - (scrollYOffset * 4)).setDuration(0).setInterpolator(DECELERATE_INTERPOLATOR).start();
            followersContainer.animate().alpha(1.0f - (scrollYOffset * 4)).setDuration(0).setInterpolator(DECELERATE_INTERPOLATOR).start();
            report.animate().alpha(reportVisible ? (1.0f - (scrollYOffset * 4)) : 0).setDuration(0).setInterpolator(DECELERATE_INTERPOLATOR).start();
            more.animate().alpha(1.0f - (scrollYOffset * 4)).setDuration(0).setInterpolator(DECELERATE_INTERPOLATOR).start();
            drag.animate().alpha(1.0f - (scrollYOffset * 4)).setDuration(0).setInterpolator(DECELERATE_INTERPOLATOR).start();
            /*
             * Right container padding.
             */
            if (rightContainerInitialPaddingLeft == 0) rightContainerInitialPaddingLeft = rightContainer.getPaddingLeft();
            rightContainer.setPadding((int) (rightContainerInitialPaddingLeft * (1.0f - scrollYOffset)), 0, 0, 0);
            /*
             * Following button slide up.
             */
            if (followingButtonWidth == 0) followingButtonWidth = follow.getMeasuredWidth() + dp16;
            if (followingButtonTop == 0) followingButtonTop = follow.getTop();
            if (titleDesiredPaddingTop == 0) titleDesiredPaddingTop = Tools.dpToPx(3);
            title.setPadding(0, (int) (titleDesiredPaddingTop * scrollYOffset), (int) (followingButtonWidth * scrollYOffset), 0);
            follow.animate().translationY(-scrollYOffset * followingButtonTop).setDuration(0).setInterpolator(DECELERATE_INTERPOLATOR).start();
            /*
             * Height.
             */
            if (rootDesiredHeight == 0) rootDesiredHeight = Tools.dpToPx(88);
            if (rootHeight == 0) rootHeight = root.getMeasuredHeight() - rootDesiredHeight;
            root.clearAnimation();
            HeightAnimation.animateHeight(root, root.getHeight(), (int) (rootDesiredHeight + rootHeight * (1.0f - (scrollYOffset))), 0, DECELERATE_INTERPOLATOR);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            /*
             * Dragging only while the header image is visible.
             */
            if (image == null) return;
            if (dragListener == null) return;
            dragListener.setEnabled(image.getAlpha() > 0.9f);
        }

        public void expand() {
            // The header is only expanded when the feed is at its rest position.
            if (scrollYOffset != 0) return;
            if (dragListener != null) {
                dragListener.expand();
            }
        }
    }
}
