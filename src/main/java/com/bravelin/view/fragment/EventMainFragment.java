/*
 * Shows the detail screen of one event, with the event id read from the arguments. onCreateView
 * inflates the layout and wires every section and its adapter. onResume registers on the status
 * and repository buses, then requests the event. Each successful event response applies the theme,
 * recomputes the past, ongoing or future state, fills the header and info parts, and requests
 * visitors, pages, photos, videos, reviews, tickets, related events, sponsors and the win game.
 * Each of those answers comes back through its own @Subscribe handler, which drops results for
 * other event ids. The nested MenuWidget owns the event menu bar: it gets the first chance at
 * clicks and at onSuccess/onFailure callbacks, and handles badges, custom tab cells and map
 * opening.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bravelin.adapters.EventMainCustomTabsRecyclerAdapter;
import com.bravelin.adapters.EventMainPagesRecyclerAdapter;
import com.bravelin.adapters.EventMainPerformancesRecyclerAdapter;
import com.bravelin.adapters.EventMainPhotosRecyclerAdapter;
import com.bravelin.adapters.EventMainReviewsRecyclerAdapter;
import com.bravelin.adapters.EventMainSponsorsRecyclerAdapter;
import com.bravelin.adapters.EventMainTicketsRecyclerAdapter;
import com.bravelin.adapters.EventMainUserTicketsRecyclerAdapter;
import com.bravelin.adapters.EventMainVideosRecyclerAdapter;
import com.bravelin.adapters.EventMainVisitorsRecyclerAdapter;
import com.bravelin.adapters.MainScrollableListRecyclerAdapter;
import com.bravelin.api.contracts.TokenShortLivedResponse;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.contracts.WinGameEventResponse;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.Performances;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.session.Session;
import com.bravelin.tools.PDFHelper;
import com.bravelin.tools.UrlWithTokenHelper;
import com.bravelin.tools.facebook.FacebookEventRsvpRequester;
import com.bravelin.tools.ui.ElapsedTimer;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.bravelin.view.widget.recyclerview.PreCachingGridLayoutManager;
import com.bravelin.view.widget.timetable.ResponsiveObservableScrollView;
import com.google.android.gms.common.api.GoogleApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearSnapHelper;
import com.bravelin.R;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.ui.WebViewHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.EventVisitorsActivity;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.google.android.gms.appindexing.AppIndex;
import androidx.media3.common.Player;
import com.bravelin.tools.exo.ExoPlayerHelper;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClientDataPreloader;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.data.ReviewEvent;
import com.bravelin.api.data.shop.v2.ProductV2;
import com.bravelin.apichat.contracts.ChatBadgeEventResponse;
import com.bravelin.chat.ChatEventBadgeManager;
import com.bravelin.notification.NotificationReceived;
import com.bravelin.notification.NotificationsAPI;
import com.bravelin.status.StatusAPI;
import com.bravelin.status.StatusManager;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.fragment.wingamev2.BaseWinGameV2Fragment;
import com.squareup.otto.Subscribe;
import java.util.ArrayList;
import android.content.Intent;
import android.text.TextUtils;
import androidx.media3.common.MediaItem;
import com.bravelin.api.contracts.EventVisitorsResponse;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.EventSponsor;
import com.bravelin.api.data.Profile;
import com.bravelin.api.data.win.v1.WinGameV1;
import com.bravelin.api.data.win.v2.WinGameV2;
import com.bravelin.indexing.IndexingHelper;
import com.bravelin.status.ViewedManager;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.DeepLinkHelper;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.view.activity.EventLineupActivity;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.Thing;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import java.util.Collection;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import com.bravelin.BaseApplication;
import com.bravelin.api.contracts.search.SearchTag;
import com.bravelin.api.data.EventVenueBase;
import com.bravelin.api.data.community.Page;
import com.bravelin.tools.ExpandableView;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.EventMainActivity;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import android.widget.Toast;
import com.bravelin.api.contracts.ReportContract;
import com.bravelin.api.contracts.search.SearchFilter;
import com.bravelin.api.data.Movie;
import com.bravelin.api.data.Prize;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.ReportJob;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.InstagramHelper;
import com.bravelin.tools.LocationHelper;
import com.bravelin.tools.PartyflockHelper;
import com.bravelin.tools.SnapchatHelper;
import com.bravelin.tools.SoundcloudHelper;
import com.bravelin.tools.SpotifyHelper;
import com.bravelin.tools.TiktokHelper;
import com.bravelin.tools.TwitterHelper;
import com.bravelin.tools.YouTubeHelper;
import com.bravelin.tools.facebook.FacebookHelper;
import com.bravelin.view.activity.EventMediaActivity;
import com.bravelin.view.activity.EventReviewAddActivity;
import com.bravelin.view.activity.EventReviewsActivity;
import com.bravelin.view.activity.EventSponsorsActivity;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.PrizesActivity;
import com.bravelin.view.activity.SearchActivity;
import com.bravelin.view.activity.shopv2.ProductsActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.LiveStreamsDialog;
import com.bravelin.view.dialog.NoConnectionDialog;
import com.bravelin.view.dialog.ReportProblemDialog;
import com.bravelin.view.fragment.wingame.BaseWinGameFragment;
import com.google.android.gms.maps.model.LatLng;
import android.widget.HorizontalScrollView;
import androidx.core.content.ContextCompat;
import com.bravelin.bus.BusProvider;
import com.bravelin.db.SelectionsHelper;
import com.bravelin.db.realm.notifications.NotificationsDatabase;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import android.Manifest;
import android.os.Handler;
import android.provider.Settings;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.bravelin.stats.StatManager;
import com.bravelin.tools.SelectionManager;
import com.bravelin.tracker.LocationPermissionHelper;
import com.bravelin.tracker.TrackerManager;
import com.bravelin.tracker.TrackerSettings;
import com.bravelin.view.activity.EventChatsActivity;
import com.bravelin.view.activity.EventMapActivity;
import com.bravelin.view.activity.EventNotificationsActivity;
import com.bravelin.view.activity.EventTimetableActivity;
import com.bravelin.view.activity.PhotoFullActivity;
import com.bravelin.view.dialog.InviteDialog;
import com.bravelin.view.dialog.MapNoPermissionsQuestionDialog;

/**
 * Implements View.OnClickListener, so one onClick serves the header buttons, section titles,
 * social icons and the rows built by the adapters and by setTags/setMusicStyles, which all receive
 * this fragment. The nested MenuWidget gets the same listener for its menu cells and is offered
 * each click first.
 */
public class EventMainFragment extends BaseFragment implements View.OnClickListener {
	// data fields
	private Event mEvent;
	/**
	 * Set after a report job is queued from the report dialog; later taps on the report link only
	 * show the thanks toast. It lives on the fragment instance, so a recreated fragment can report
	 * again.
	 */
	private boolean mReportSent = false;
	/**
	 * Last non-error game response from the repository, null until one arrives. The countdown
	 * handler writes a recomputed status string into its v1 or v2 part, so this object is changed
	 * in place.
	 */
	private WinGameEventResponse mWinGame = null;

	/**
	 * One-shot value copied from IntentStarterActivity.Temp on resume. It is passed as the back
	 * argument of MenuWidget.handleClick, which hands it to EventMediaActivity for the media
	 * entry.
	 */
	private boolean mDetails = false;
	/**
	 * Target state of the description block. It is reapplied whenever the WebView reports a new
	 * content height, so a rerender with new colors keeps the user's choice.
	 */
	private boolean mDescriptionIsExpanded = false;
  /**
   * True while ExpandableView animates. toggleDescriptionExpanded ignores calls until the
   * animation's done handler clears it, so a double tap cannot start a second animation.
   */
  private boolean mDescriptionIsExpanding = false;

    /**
     * setUI paints the scroll background on each call until one call has a non-null event with
     * full set; after that the background is left alone.
     */
    private boolean mBackgroundColorSet = false;
	private String mEventPermalink;

    //endregion User tickets

    //region Header -------------------------------------------------------------------------------

    private String mEventMovie;
	/**
	 * One-shot group id from Temp. It is forwarded to the menu click and to
	 * handleMapOpenAfterStart, where openMap writes it back into Temp before starting the map
	 * screen.
	 */
	private String mJoinGroupId;

    //region UI -----------------------------------------------------------------------------------

    private UITheme mUI;
	/**
	 * Two-letter language code used to translate music style names.
	 */
	private String mLang;
	/**
	 * Variables asset read once in onCreateView and passed to the music style translation in
	 * setMusicStyles.
	 */
	private VariablesResponse mVariables;
	/**
	 * Receives every onActivityResult and is asked after check-in, check-out and follow changes.
	 * Its done handler, set in onCreateView, opens the visitors list for the current event.
	 */
	private FacebookEventRsvpRequester mFacebookRsvpRequester;
	/**
	 * Google App Indexing client. IndexingHelper.start gets it in setEventData and
	 * IndexingHelper.end gets it in onStop, each with the action from getAction.
	 */
	private GoogleApiClient mClient;
	/**
	 * One-shot deep-link flags from Temp. Each one selects 5 instead of 0 as the argument of the
	 * check-in or follow call. They are cleared at the end of
	 * attemptHandleDeepLinkSetStatusArgument when it acts, and read again from Temp on every
	 * resume.
	 */
	private boolean mSetAttending = false;
	private boolean mSetInterested = false;

	// UI elements
	private View mRoot;
	/**
	 * Parent of the page sections; refreshState reorders some of its children for past events.
	 */
	private ViewGroup mSectionsContainer;

    //endregion

    //region Views --------------------------------------------------------------------------------

    private ResponsiveObservableScrollView mScroll;
	private View mInfoContainer;
	private TextView mInfoTitle;
	private View mInfoReport;
	private TextView mInfoReportText;
	private ImageView mInfoReportIcon;
	private TextView mNameView;
	private ViewGroup mTagsContainer;
	private ViewGroup mMusicStyles;
	private TextView mInfoTime;
	private TextView mInfoAddress;
	private WebView mInfoDescription;
    /**
     * Height in px that the description is clamped to when collapsed (138dp). Content taller than
     * this shows the read more control.
     */
    private int mInfoDescriptionCollapsedHeight;
	private View mInfoDescriptionExpandContainer;
	private TextView mInfoDescriptionExpandText;
	private ImageView mInfoDescriptionExpandIcon;
	private ViewGroup mAttributes;
	private TextView mAttributeAge;
	private ImageView mAttributeParking;
	private ImageView mAttributeWheelchair;
	private ImageView mAttributeCreditCart;
	private ImageView mAttributeCoatHanging;
	private ImageView mPhotoView;
	private ImageView mCloseButton;
	private ImageView mStarView;
	private View mButtonsContainer;
	private View mMediaAddContainer;
	private View mReviewsAddContainer;
	private ImageView mReviewsAddIcon;
	private TextView mReviewsAddText;
	private View mMediaAddPhotoContainer;
	private ImageView mMediaAddPhotoIcon;
	private TextView mMediaAddPhotoText;
	private TextView mAttendingButtonText;
	private View mAttendingButton;
	private View mAttendingButtonBackground;
	private View mLiveStreamsButton;
	private TextView mLiveStreamsButtonText;
	private View mGoingButton;
	private TextView mGoingButtonText;
	private View mTicketsButton;
	private TextView mTicketsButtonText;

	private View mReviewButton;
	private TextView mReviewButtonText;
	private TextView mTabsTitle;

    //Video parts
    private TextureView mVideoBackground;
	private View mTabsContainer;
	private View mVisitorsContainer;
	private View mSponsorsContainer;
	private View mPagesContainer;
	private RecyclerView mTabsRecycler;
	private LinearLayoutManager mTabsLayoutManager;
	private RecyclerView mSponsorsRecycler;
	private LinearLayoutManager mSponsorsLayoutManager;
	private RecyclerView mPagesRecycler;
	private View mVisitorsShare;
	private TextView mVisitorsShareText;



    //endregion

    //region Tabs ---------------------------------------------------------------------------------

    private EventMainCustomTabsRecyclerAdapter mTabsAdapter;
	private EventMainVisitorsRecyclerAdapter mVisitorsAdapter;

    //endregion Tabs

    //region Sponsors -----------------------------------------------------------------------------

    private EventMainSponsorsRecyclerAdapter mSponsorsAdapter;

    //endregion Sponsors

    //region Pages --------------------------------------------------------------------------------

    private EventMainPagesRecyclerAdapter mPagesAdapter;

	private View mLineupContainer;
	private TextView mLineupTitle;
	/**
	 * Grid with 2 rows at first. setLineupData replaces the span count with the adapter's row
	 * count, so the horizontal grid gets as many rows as the adapter asks for.
	 */
	private PreCachingGridLayoutManager mLineupLayoutManager;
	private RecyclerView mLineupRecycler;
	private int mLineupItemWidth;

	private View mTicketsContainer;
	private TextView mTicketsTitle;
	/**
	 * Grid with 3 rows at first. setTickets replaces the span count with the adapter's row count
	 * once products arrive.
	 */
	private PreCachingGridLayoutManager mTicketsLayoutManager;
	private RecyclerView mTicketsRecycler;

    //endregion Reviews

    //region Tickets ------------------------------------------------------------------------------

    private EventMainTicketsRecyclerAdapter mTicketsAdapter;

    //endregion

    //region Lineup -------------------------------------------------------------------------------

    private EventMainPerformancesRecyclerAdapter mLineupAdapter;

	private View mUserTicketsContainer;
	private TextView mUserTicketsTitle;
	private View mUserTicketsButtonContainer;
	private TextView mUserTicketsButtonText;
	private ImageView mUserTicketsButtonIcon;
	private TextView mUserTicketsButtonButton;
	private RecyclerView mUserTicketsRecycler;

    //endregion Tickets

    //region User tickets -------------------------------------------------------------------------

    private EventMainUserTicketsRecyclerAdapter mUserTicketsAdapter;
	/**
	 * Downloads a ticket PDF and shows it. It is paused and resumed together with the fragment in
	 * onPause and onResume.
	 */
	private PDFHelper.PDFDownloader mUserTicketsPdfDownloader;

	private View mMediaContainer;
	private TextView mMediaTitle;
	private View mSocialContainer;
	private TextView mSocialTitle;
	private ImageView mFacebookView;
	private ImageView mInstagramView;
	private ImageView mSnapchatView;
	private ImageView mTwitterView;
	private ImageView mPartyflockView;
	private ImageView mSpotifyView;
	private ImageView mYoutubeView;
	private ImageView mSoundcloudView;
	private ImageView mTiktokView;
	private View mAttributesContainer;
	private View mMusicStylesContainer;
	private RecyclerView mVisitorsRecycler;
	private TextView mVisitorsCount;
	private View mReviewsContainer;
	private TextView mReviewsTitle;
	private RecyclerView mReviewsRecycler;
	private View mRelatedContainer;
	private TextView mRelatedTitle;
	private RecyclerView mRelatedRecycler;
	private MainScrollableListRecyclerAdapter mRelatedAdapter;
	private TextView mSponsorsTitle;
	private TextView mPagesTitle;

	private RecyclerView mPhotosRecycler;

    //endregion Pages

    //region Reviews ------------------------------------------------------------------------------

    private EventMainReviewsRecyclerAdapter mReviewsAdapter;
	private RecyclerView mVideosRecycler;
	private EventMainVideosRecyclerAdapter mVideosAdapter;
	private EventMainPhotosRecyclerAdapter mPhotosAdapter;

	/**
	 * Header photo side in px: 66% of the screen width, with the fraction dropped by the int cast.
	 */
	private int mPhotoWidthPx;

	/**
	 * Largest scale the scroll listener applies to the header photo. The photo grows until it is
	 * as wide as the screen minus 48dp.
	 */
	private float mPhotoMaxScale;
	private int mPhotoMaxWidthPx;

	/**
	 * Time state recomputed in refreshState from the current event. future is derived: it is true
	 * only when neither ongoing nor past is.
	 */
	private boolean ongoing;
	private boolean future;
	private boolean past;

	private ImageView mShareTop;
    /**
     * View height cached by the scroll listener the first time it is needed. Scroll progress is
     * measured against it.
     */
    private int mScrollHeightPx;
	private int mScreenWidthPx;

	/**
	 * True when the previous-reviews response shows a review by mUserId. It hides both add-review
	 * entry points.
	 */
	private boolean mAlreadyReviewed;
	/**
	 * Whether setEventData may ask the menu to open the event map right after start. It is true
	 * unless Temp said otherwise or an extra step is pending, and it is cleared the first time it
	 * is used.
	 */
	private boolean mOpenMapImmediatelyIfRelevant;
	/**
	 * Session user id taken in refreshState. It is used to spot the user's own review and to leave
	 * the user out of the visitors row.
	 */
	private int mUserId;
	private int mEventId;
	/**
	 * Performance to open in the lineup screen once the event arrives. Zero means none, and the
	 * field is reset to zero on first use.
	 */
	private int mPerformanceIdToShow;
	/**
	 * Visitors tab index from Temp, passed to the menu click for the visitors entry.
	 */
	private int mVisitorsTabIndexToShow;
    /**
     * View id from Temp whose click attemptShowExtraStep simulates once. It is set to -1 after the
     * click, so findViewById finds nothing on later calls.
     */
    private int mExtraStep;
    /**
     * 4dp in px: the left padding of the attending and going buttons when they share the row with
     * other buttons.
     */
    private int dp4;

    //endregion Header


    //region Dimension ----------------------------------------------------------------------------

    private int dp28;

	/**
	 * Playback state saved by releaseVideoPlayer and applied when the player is built again, so a
	 * resumed screen continues the background video where it stopped.
	 */
	private boolean mVideoPlayerPlayWhenReady = true; // VideoPlayer
	private int mVideoPlayerCurrentMediaItemIndex = 0; // VideoPlayer
	private long mVideoPlayerCurrentPosition = 0L; // VideoPlayer
	/**
	 * Background video player, created lazily and released in onPause, so at most one instance
	 * exists at a time.
	 */
	private ExoPlayer mVideoPlayer;

	private View mWinContainer;
	private View mWinClose;
	private ImageView mWinCloseIcon;
	private ImageView mWinIcon;
	private TextView mWinOpenTitle;
	private TextView mWinOpenSubtitle;
	private TextView mWinReminderTitle;
	private TextView mWinReminderTimerText;
	private ProgressButtonWidget mWinOpenButton;
	private View mWinOpenContainer;
	private View mWinReminderContainer;
	/**
	 * Drives the win game countdown. It is stopped in onPause and before every restart.
	 */
	private ElapsedTimer mWinGameTimer;
	/**
	 * Blocks a second start of the win game while one is in progress; the start callbacks reset
	 * it.
	 */
	private boolean mStartingGame;
	/**
	 * Event menu bar. It is built in onCreateView before the event is known and gets the event in
	 * setEventData.
	 */
	private MenuWidget mMenuWidget;

	/**
	 * Copies only the event id from b into new arguments; every other key of b is dropped. A
	 * missing id is read as 0, which makes onCreateView finish the host activity.
	 */
	public static EventMainFragment instance(Bundle b) {
		EventMainFragment f = new EventMainFragment();
		Bundle args = new Bundle();
		args.putInt("com.bravelin.extra.EVENTID", b.getInt("com.bravelin.extra.EVENTID"));
		f.setArguments(args);
		return f;
	}

	/**
	 * Offers the result to the menu first. Target types 6 and 7 are handled there when the menu
	 * has an event; other types go to the base class.
	 */
	@Override
	public void onSuccess(int mode) {
		if (mMenuWidget.onSuccess(mode)) return;
		super.onSuccess(mode);
	}

	/**
	 * Same split as onSuccess: types 6 and 7 make the menu show its fallback map when it has an
	 * event.
	 */
	@Override
	public void onFailure(int mode) {
		if (mMenuWidget.onFailure(mode)) return;
		super.onFailure(mode);
	}

	/**
	 * A null performance is ignored. Otherwise the call delegates with the performance's own
	 * stream, which may itself be null.
	 */
	public static void lunchLiveStream(Activity activity, Performances.Performance performance) {
		if (performance == null) return;
		lunchLiveStream(activity, performance._live_stream);
	}

	/**
	 * Once the stream has a URL, it opens in every path. It opens directly when it has no in-app
	 * URL or no session exists; otherwise it opens after a short-lived token request. A rejected
	 * response still opens the URL with a null token, and a network failure opens it with the
	 * two-argument overload.
	 */
	public static void lunchLiveStream(Activity activity, Event.LiveStream _live_stream) {
		if (_live_stream == null) return;
		if (!_live_stream.hasUrl()) return;
		if (!_live_stream.hasAppicUrl() || !Session.instance().exists()) {
			UrlWithTokenHelper.openUrl(activity, _live_stream.getUrl());
			return;
		}
		// Fetch a short-lived token first so the stream URL can be opened authenticated
		AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken()).getTokenShortLived().enqueue(new Callback<TokenShortLivedResponse>() {
			@Override
			public void onResponse(Call<TokenShortLivedResponse> call, Response<TokenShortLivedResponse> response) {
				TokenShortLivedResponse body = null;
				// Error responses are logged together with their body, and body stays null.
				if (!response.isSuccessful()) {
					APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
				} else {
					body = response.body();
				}
				UrlWithTokenHelper.openUrl(activity, _live_stream.getUrl(), body != null ? body.token : null);
			}

			@Override
			public void onFailure(Call<TokenShortLivedResponse> call, Throwable t) {
				APIFabricLoggingInterceptor.logAPIException(call.request(), t);
				UrlWithTokenHelper.openUrl(activity, _live_stream.getUrl());
			}
		});
	}

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One-element array, so the anonymous handler can set a flag the method reads. It is
        // checked right after inflate returns, so only a failure reported during that call counts.
        boolean[] hasError = new boolean[] { false };
        View view = ViewHelper.inflate(inflater, R.layout.fragment_event_main, container, new DoneHandler<Boolean>() {
            @Override
            public void onFailure(Throwable error) {
                hasError[0] = true;
            }

            @Override
            public void onDone(Boolean result) {
            }
        });

        // Each guard below finishes the host activity but still returns the view. The checks run
        // before any field is set.
        Activity activity = getActivity();
        if (activity == null) {
            return view;
        }

        if (getAPIActivity() == null) {
            activity.finish();
            return view;
        }

        if (hasError[0]) {
            activity.finish();
            return view;
        }

        Bundle extras = getArguments();
        if (extras == null) {
            activity.finish();
            return view;
        }

        // Zero means the argument was missing, because instance stores the id only under this key.
        mEventId = extras.getInt("com.bravelin.extra.EVENTID", 0);
        if (mEventId == 0) {
            activity.finish();
            return view;
        }

        // Pixel sizes are computed once per view creation, and the header photo values drive the
        // scroll listener. Example at 3x density on a 1080px screen: the photo is 712px, the max
        // width 936px and the max scale about 1.315.
        dp4 = Tools.dpToPx(4);
        dp28 = Tools.dpToPx(22);
        // Default theme until the event supplies its own; setUI replaces it on each event
        // response.
        mUI = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));
        mVariables = AssetsManager.getVariablesSafe(activity);
        mLang = AppLanguage.getTwoLetter();
        mScreenWidthPx = Tools.getScreenWidthPx(activity);
        mPhotoWidthPx = (int) (mScreenWidthPx * .66f);
        mPhotoMaxWidthPx = mScreenWidthPx - Tools.dpToPx(48);
        mPhotoMaxScale = (float) mPhotoMaxWidthPx / mPhotoWidthPx;

        mRoot = view;
        FontHelper.setTypeface(view);

        mVideoBackground = view.findViewById(R.id.video_background);
        mCloseButton = view.findViewById(R.id.back_button);
        mStarView = view.findViewById(R.id.star);
        mShareTop = view.findViewById(R.id.share_top);

        mPhotoView = view.findViewById(R.id.photo);
        ViewHelper.setSizePx(mPhotoView, mPhotoWidthPx, mPhotoWidthPx);
        mScroll = view.findViewById(R.id.scroll);
        // Zoom and shift the header photo while scrolling, up to its maximum scale
        mScroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Skips all work when the sizes make zooming pointless. This also avoids dividing by a
            // zero photo width.
            if (mPhotoWidthPx == 0 || mPhotoMaxScale <= 1f) {
                return;
            }

            // Cached on first use. If the scroll still reports 0, relative becomes infinite, the
            // scale check below returns, and the next scroll event tries again.
            if (mScrollHeightPx ==  0) {
                mScrollHeightPx = mScroll.getHeight();
            }

            // Example with a 2000px scroll and a max scale of 1.315: scrollY 200 gives relative
            // 0.1, scale 1.2 and a shift of -71px for a 712px photo. scrollY 400 gives scale 1.4,
            // which is over the limit, so the photo keeps its last transform.
            float relative = (float) scrollY / mScrollHeightPx;
            float scale = 1f + relative + relative;

            if (scale > mPhotoMaxScale) {
                return;
            }

            // The upward shift grows with the scroll but is capped at 0.257386 of the photo width.
            // The cap only takes effect when the max scale exceeds about 1.515.
            mPhotoView.setTranslationY(
                    -(mPhotoWidthPx * Math.min(relative, 0.257386f)));
            mPhotoView.setScaleX(scale);
            mPhotoView.setScaleY(scale);
        });
        mSectionsContainer = view.findViewById(R.id.sections_container);

        mNameView = view.findViewById(R.id.name);

        mLiveStreamsButton = view.findViewById(R.id.live_streams_button);
        mLiveStreamsButtonText = view.findViewById(R.id.live_streams_button_text);
        FontHelper.setTypefaceMedium(mLiveStreamsButtonText);

        mTicketsButton = view.findViewById(R.id.tickets_button);
        mTicketsButtonText = view.findViewById(R.id.tickets_button_text);
        FontHelper.setTypefaceMedium(mTicketsButtonText);

        mButtonsContainer = view.findViewById(R.id.buttons_container);

        mGoingButton = view.findViewById(R.id.going_button);
        mGoingButtonText = view.findViewById(R.id.going_button_text);

        mAttendingButton = view.findViewById(R.id.attending_button);
        mAttendingButtonBackground = view.findViewById(R.id.attending_button_background);
        mAttendingButtonText = view.findViewById(R.id.attending_button_text);

        mReviewButton = view.findViewById(R.id.review_add_button);
        mReviewButtonText = view.findViewById(R.id.review_add_button_text);
        FontHelper.setTypefaceMedium(mReviewButtonText);

        mWinContainer = view.findViewById(R.id.win_game_container);
        mWinIcon = view.findViewById(R.id.win_game_icon);
        mWinOpenContainer = view.findViewById(R.id.win_game_open_container);
        mWinOpenTitle = view.findViewById(R.id.win_game_open_title);
        mWinOpenSubtitle = view.findViewById(R.id.win_game_open_subtitle);
        mWinOpenButton = new ProgressButtonWidget(view.findViewById(R.id.win_game_open_button), this);
        mWinReminderContainer = view.findViewById(R.id.win_game_timer_container);
        mWinReminderTitle = view.findViewById(R.id.win_game_timer_title);
        mWinReminderTimerText = view.findViewById(R.id.win_game_timer);
        mWinClose = view.findViewById(R.id.win_game_close);
        mWinCloseIcon = view.findViewById(R.id.win_game_close_icon);
        mWinGameTimer = new ElapsedTimer();

        // mEvent is still null here; setEventData later passes the event through setEvent.
        mMenuWidget = new MenuWidget(activity, this, mEvent, mEventId, view, this);

        mVisitorsContainer = view.findViewById(R.id.visitors_container);
        mVisitorsCount = view.findViewById(R.id.visitors_count);

        mVisitorsAdapter = new EventMainVisitorsRecyclerAdapter(this);
        mVisitorsRecycler = view.findViewById(R.id.visitors);
        mVisitorsRecycler.setHasFixedSize(true);
        // Horizontal list whose layout manager is given the screen width; every horizontal section
        // below follows the same pattern.
        mVisitorsRecycler.setLayoutManager(new PreCachingLinearLayoutManager(
                activity, LinearLayoutManager.HORIZONTAL, false, mScreenWidthPx));
        mVisitorsRecycler.setAdapter(mVisitorsAdapter);
        ViewHelper.disableItemChangeAnimations(mVisitorsRecycler, false);

        mVisitorsShare = view.findViewById(R.id.share_button);
        mVisitorsShareText = view.findViewById(R.id.share_button_text);

        {
            mLineupContainer = view.findViewById(R.id.lineup_container);
            mLineupTitle = view.findViewById(R.id.lineup_title);

            mLineupAdapter = new EventMainPerformancesRecyclerAdapter(activity, this);

            // Starts with 2 rows; setLineupData later sets the span count to the adapter's row
            // count.
            mLineupLayoutManager = new PreCachingGridLayoutManager(activity, 2,
                    RecyclerView.HORIZONTAL, false, mScreenWidthPx);

            mLineupRecycler = view.findViewById(R.id.lineup);
            mLineupRecycler.setLayoutManager(mLineupLayoutManager);
            mLineupRecycler.setAdapter(mLineupAdapter);
            ViewHelper.disableItemChangeAnimations(mLineupRecycler, false);
        }

        mTabsContainer = view.findViewById(R.id.tabs_container);
        mTabsTitle = view.findViewById(R.id.tabs_title);

        mTabsAdapter = new EventMainCustomTabsRecyclerAdapter(activity, this);

        mTabsLayoutManager = new PreCachingLinearLayoutManager(
                activity, RecyclerView.HORIZONTAL, false, mScreenWidthPx);

        mTabsRecycler = view.findViewById(R.id.tabs);
        mTabsRecycler.setLayoutManager(mTabsLayoutManager);
        mTabsRecycler.setAdapter(mTabsAdapter);
        ViewHelper.disableItemChangeAnimations(mTabsRecycler, false);

        mSponsorsContainer = view.findViewById(R.id.sponsors_container);
        mSponsorsTitle = view.findViewById(R.id.sponsors_title);

        mSponsorsAdapter = new EventMainSponsorsRecyclerAdapter(activity, this);

        mSponsorsLayoutManager = new PreCachingLinearLayoutManager(
                activity, RecyclerView.HORIZONTAL, false, mScreenWidthPx);

        mSponsorsRecycler = view.findViewById(R.id.sponsors);
        mSponsorsRecycler.setLayoutManager(mSponsorsLayoutManager);
        mSponsorsRecycler.setAdapter(mSponsorsAdapter);
        ViewHelper.disableItemChangeAnimations(mSponsorsRecycler, false);

        mMediaContainer = view.findViewById(R.id.media_container);
        mMediaTitle = view.findViewById(R.id.media_title);

        mMediaAddContainer = view.findViewById(R.id.media_add_container);
        mMediaAddPhotoContainer = view.findViewById(R.id.photo_add);
        mMediaAddPhotoIcon = view.findViewById(R.id.photo_add_icon);
        mMediaAddPhotoText = view.findViewById(R.id.photo_add_text);

        mVideosAdapter = new EventMainVideosRecyclerAdapter(this);

        mVideosRecycler = view.findViewById(R.id.videos);
        // Height taken from the adapter before there is any data; setVideos sets it again after
        // filling.
        ViewHelper.setHeightPx(mVideosRecycler, mVideosAdapter.getRecyclerHeight());
        mVideosRecycler.setHasFixedSize(true);
        mVideosRecycler.setLayoutManager(new PreCachingLinearLayoutManager(
                activity, RecyclerView.HORIZONTAL, false, mScreenWidthPx));
        mVideosRecycler.setAdapter(mVideosAdapter);
        ViewHelper.disableItemChangeAnimations(mVideosRecycler, false);

        // Snap helpers on the media, review, ticket, related and pages lists settle the nearest
        // item in place after a fling.
        LinearSnapHelper videoSnapHelper = new LinearSnapHelper();
        videoSnapHelper.attachToRecyclerView(mVideosRecycler);

        mPhotosAdapter = new EventMainPhotosRecyclerAdapter(this);

        mPhotosRecycler = view.findViewById(R.id.photos);
        mPhotosRecycler.setHasFixedSize(true);
        mPhotosRecycler.setLayoutManager(new PreCachingLinearLayoutManager(
                activity, RecyclerView.HORIZONTAL, false, mScreenWidthPx));
        mPhotosRecycler.setAdapter(mPhotosAdapter);
        ViewHelper.disableItemChangeAnimations(mPhotosRecycler, false);

        LinearSnapHelper photoSnapHelper = new LinearSnapHelper();
        photoSnapHelper.attachToRecyclerView(mPhotosRecycler);

        mReviewsContainer = view.findViewById(R.id.reviews_container);
        mReviewsTitle = view.findViewById(R.id.reviews_title);

        mReviewsAddContainer = view.findViewById(R.id.review_add);
        mReviewsAddIcon = view.findViewById(R.id.review_add_icon);
        mReviewsAddText = view.findViewById(R.id.review_add_text);

        mReviewsAdapter = new EventMainReviewsRecyclerAdapter(this);

        mReviewsRecycler = view.findViewById(R.id.reviews);
        mReviewsRecycler.setHasFixedSize(true);
        mReviewsRecycler.setLayoutManager(new PreCachingLinearLayoutManager(
                activity, RecyclerView.HORIZONTAL, false, mScreenWidthPx));
        mReviewsRecycler.setAdapter(mReviewsAdapter);
        ViewHelper.disableItemChangeAnimations(mReviewsRecycler, false);

        LinearSnapHelper reviewSnapHelper = new LinearSnapHelper();
        reviewSnapHelper.attachToRecyclerView(mReviewsRecycler);

        mTicketsContainer = view.findViewById(R.id.tickets_container);
        mTicketsTitle = view.findViewById(R.id.tickets_title);

        mTicketsAdapter = new EventMainTicketsRecyclerAdapter(activity, this);

        // Starts with 3 rows; setTickets replaces the span count with the adapter's row count.
        mTicketsLayoutManager = new PreCachingGridLayoutManager(activity, 3,
                RecyclerView.HORIZONTAL, false, mScreenWidthPx);

        mTicketsRecycler = view.findViewById(R.id.tickets);
        mTicketsRecycler.setLayoutManager(mTicketsLayoutManager);
        mTicketsRecycler.setAdapter(mTicketsAdapter);
        ViewHelper.disableItemChangeAnimations(mTicketsRecycler, false);

        LinearSnapHelper ticketSnapHelper = new LinearSnapHelper();
        ticketSnapHelper.attachToRecyclerView(mTicketsRecycler);

        mUserTicketsContainer = view.findViewById(R.id.user_tickets_container);
        mUserTicketsTitle = view.findViewById(R.id.user_tickets_title);
        mUserTicketsAdapter = new EventMainUserTicketsRecyclerAdapter(activity, this);
        mUserTicketsRecycler = view.findViewById(R.id.user_tickets);
        mUserTicketsRecycler.setLayoutManager(new LinearLayoutManager(activity));
        mUserTicketsRecycler.setAdapter(mUserTicketsAdapter);
        // Every ticket after the first one overlaps the previous one
        mUserTicketsRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Example at 3x density: row 0 keeps a top offset of 0, and every later row gets
                // -204px, so it is drawn over the bottom of the row above.
                int position = parent.getChildAdapterPosition(view);
                outRect.top = (position == 0) ? 0 : -Tools.dpToPx(68);
            }
        });
        ViewHelper.disableItemChangeAnimations(mUserTicketsRecycler, false);

        mUserTicketsPdfDownloader = new PDFHelper.PDFDownloader(activity, new DoneHandler<Uri>() {
            @Override
            public void onDone(Uri result) {
                // A failed download reports a null URI and nothing is shown. A detached fragment
                // also skips showing.
                if (result == null) {
                    return;
                }

                Context context = EventMainFragment.this.getContext();
                if (context == null) {
                    return;
                }

                PDFHelper.showPDF(context, result, false);
            }
            @Override public void onFailure(Throwable error) { }
        });
        mUserTicketsButtonContainer = view.findViewById(R.id.user_tickets_button);
        mUserTicketsButtonIcon = view.findViewById(R.id.user_tickets_button_icon);
        mUserTicketsButtonText = view.findViewById(R.id.user_tickets_button_text);
        mUserTicketsButtonButton = view.findViewById(R.id.user_tickets_button_button);

        mInfoContainer = view.findViewById(R.id.info_container);
        mInfoTitle = view.findViewById(R.id.info_title);
        mInfoReport = view.findViewById(R.id.info_report);
        mInfoReportIcon = view.findViewById(R.id.info_report_icon);
        mInfoReportText = view.findViewById(R.id.info_report_text);
        ViewHelper.setTextUnderlined(mInfoReportText);

        mInfoTime = view.findViewById(R.id.time);
        mInfoTime.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);

        mInfoAddress = view.findViewById(R.id.address);

        mInfoDescriptionCollapsedHeight = Tools.dpToPx(138);
        mInfoDescription = view.findViewById(R.id.description);

        mInfoDescriptionExpandContainer = view.findViewById(R.id.expand);
        mInfoDescriptionExpandText = view.findViewById(R.id.expand_text);
        mInfoDescriptionExpandIcon = view.findViewById(R.id.expand_icon);

        // The handler receives the content height of the description
        WebViewHelper.setupWebView(mInfoDescription, new DoneHandler<Integer>() {
            @Override
            public void onDone(Integer result) {
                // Example at 3x density with a 414px collapsed height: 600px of content shows the
                // read more control, clamps the WebView to 414px unless the user expanded it, and
                // redraws the label without scrolling. 300px hides the control and sizes the
                // WebView to 300px. 0 changes nothing.
                boolean showExpand = result > mInfoDescriptionCollapsedHeight;
                ViewHelper.setVisible(mInfoDescriptionExpandContainer, showExpand);
                if (showExpand) {
                    if (!mDescriptionIsExpanded) {
                        ViewHelper.setHeightPx(mInfoDescription, mInfoDescriptionCollapsedHeight);
                    }
                    // Reapplies the current state so the label and icon stay in step after the
                    // description is reloaded, for example when setUI rerenders it with new
                    // colors.
                    toggleDescriptionExpanded(mDescriptionIsExpanded, false);

                } else if (result > 0) {
                    ViewHelper.setHeightPx(mInfoDescription, result);
                    mInfoDescription.requestLayout();
                }
            }

            @Override
            public void onFailure(Throwable error) {

            }
        });

        mAttributesContainer = view.findViewById(R.id.attributes_container);
        mAttributes = view.findViewById(R.id.attributes);
        mAttributeWheelchair = view.findViewById(R.id.attribute_wheelchair);
        mAttributeCreditCart = view.findViewById(R.id.attribute_credit_card);
        mAttributeAge = view.findViewById(R.id.attribute_age);
        mAttributeCoatHanging = view.findViewById(R.id.attribute_coat_hanging);
        mAttributeParking = view.findViewById(R.id.attribute_parking);

        mMusicStylesContainer = view.findViewById(R.id.music_styles_container);
        mMusicStyles = view.findViewById(R.id.music_styles);

        mTagsContainer = view.findViewById(R.id.tags_container);

        mSocialContainer = view.findViewById(R.id.social_container);
        mSocialTitle = view.findViewById(R.id.social_title);
        mFacebookView = view.findViewById(R.id.facebook);
        mTwitterView = view.findViewById(R.id.twitter);
        mInstagramView = view.findViewById(R.id.instagram);
        mSoundcloudView = view.findViewById(R.id.soundcloud);
        mYoutubeView = view.findViewById(R.id.youtube);
        mSnapchatView = view.findViewById(R.id.snapchat);
        mSpotifyView = view.findViewById(R.id.spotify);
        mTiktokView = view.findViewById(R.id.tiktok);
        mPartyflockView = view.findViewById(R.id.partyflock);

        mRelatedContainer = view.findViewById(R.id.related_container);
        mRelatedTitle = view.findViewById(R.id.related_title);
        mRelatedAdapter = new MainScrollableListRecyclerAdapter(activity, this, inflater,
                mLang, mScreenWidthPx, Tools.dpToPx(30), Session.instance().getMusicStyles(),
                false);
        mRelatedRecycler = view.findViewById(R.id.related);
        mRelatedRecycler.setHasFixedSize(true);
        mRelatedRecycler.setLayoutManager(new PreCachingLinearLayoutManager(
                activity, RecyclerView.HORIZONTAL, false, mScreenWidthPx));
        ViewHelper.disableItemChangeAnimations(mRelatedRecycler, false);
        mRelatedRecycler.setAdapter(mRelatedAdapter);
        mRelatedRecycler.setNestedScrollingEnabled(false);

        LinearSnapHelper relatedSnapHelper = new LinearSnapHelper();
        relatedSnapHelper.attachToRecyclerView(mRelatedRecycler);

        mPagesContainer = view.findViewById(R.id.pages_container);
        mPagesTitle = view.findViewById(R.id.pages_title);

        mPagesAdapter = new EventMainPagesRecyclerAdapter(activity, this);

        mPagesRecycler = view.findViewById(R.id.pages);
        mPagesRecycler.setHasFixedSize(true);
        mPagesRecycler.setLayoutManager(new PreCachingLinearLayoutManager(
                activity, RecyclerView.HORIZONTAL, false, mScreenWidthPx));
        ViewHelper.disableItemChangeAnimations(mPagesRecycler, false);
        mPagesRecycler.setAdapter(mPagesAdapter);
        mPagesRecycler.setNestedScrollingEnabled(false);

        LinearSnapHelper pagesSnapHelper = new LinearSnapHelper();
        pagesSnapHelper.attachToRecyclerView(mPagesRecycler);

        // Done handler of the RSVP prompt. It opens the visitors list on tab 0 for the current
        // event, unless the fragment has lost its activity or has no event.
        mFacebookRsvpRequester = new FacebookEventRsvpRequester((BaseActivity) activity, new DoneHandler<Void>() {
            @Override
            public void onDone(Void result) {
                FragmentActivity activity = EventMainFragment.this.getActivity();
                if (activity == null) {
                    return;
                }

                if (mEvent == null) {
                    return;
                }

                EventVisitorsActivity.startActivity(activity, Integer.valueOf(mEvent.getId()), mEvent.name, mEvent, 0);
            }
            @Override public void onFailure(Throwable error) { }
        });

        // Built here; setEventData starts indexing with it and onStop ends it.
        mClient = new GoogleApiClient.Builder(activity).addApi(AppIndex.API).build();

        // Views missing from this list, such as adapter rows and the chips built by setTags and
        // setMusicStyles, get this listener where they are created.
        ViewHelper.setClickListener(this,
                mCloseButton, mStarView, mShareTop, mLiveStreamsButton, mTicketsButton,
                mGoingButton, mAttendingButton, mReviewButton, mWinOpenContainer,
                mWinReminderContainer, mWinClose, mVisitorsContainer, mVisitorsShare, mLineupTitle,
                mTabsTitle, mSponsorsTitle, mMediaTitle, mMediaAddPhotoContainer,
                mReviewsTitle, mReviewsAddContainer, mTicketsTitle, mUserTicketsTitle,
                mUserTicketsButtonContainer,
                mInfoReport, mInfoAddress, mInfoDescriptionExpandContainer,
                mFacebookView, mTwitterView, mInstagramView, mSoundcloudView, mYoutubeView,
                mSnapchatView, mSpotifyView, mTiktokView, mPartyflockView
        );
        return view;
    }

    //endregion Dimension


    //region Video player -------------------------------------------------------------------------

    private void initVideoPlayer() {
        // Returns at once when a player already exists, so setEventDataIncludingVideo can call
        // this on each event response. Otherwise it builds a muted, looping player that renders
        // into the background TextureView.
        if (mVideoPlayer != null) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        mVideoPlayer = new ExoPlayer.Builder(context)
                .setMediaSourceFactory(ExoPlayerHelper.getMediaSource())
                .setLoadControl(ExoPlayerHelper.getLoadControl())
                .build();

        mVideoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
        mVideoPlayer.setPlayWhenReady(true);

        mVideoPlayer.setVideoTextureView(mVideoBackground);
        mVideoPlayer.setVolume(0.0f);

        // When playback starts, the TextureView becomes visible. 100 ms later, the scroll
        // content's background is swapped for an empty drawable, so the video behind it shows
        // through.
        mVideoPlayer.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) {
                    ViewHelper.setVisibleOrInvisible(mVideoBackground, true);
                    if (mScroll != null) {
                        mScroll.postDelayed(() ->
                                ViewHelper.setBackgroundResource(
                                        mScroll.getChildAt(0), R.drawable.empty), 100);
                    }
                }
            }
        });
    }

    /**
     * Does nothing without a player. It saves play-when-ready, the item index and the position
     * into the fields before releasing, so the next initVideoPlayer followed by seekTo continues
     * from the same point.
     */
    private void releaseVideoPlayer() {
        if (mVideoPlayer == null) {
            return;
        }

        mVideoPlayerPlayWhenReady = mVideoPlayer.getPlayWhenReady();
        mVideoPlayerCurrentMediaItemIndex = mVideoPlayer.getCurrentMediaItemIndex();
        mVideoPlayerCurrentPosition = mVideoPlayer.getCurrentPosition();

        // Clearing the stored movie URL makes setEventDataIncludingVideo set up the new player
        // again, even when the URL has not changed.
        mEventMovie = null;

        mVideoPlayer.release();
        mVideoPlayer = null;
    }

    //endregion Video player

    //region UI -----------------------------------------------------------------------------------

    private void setUIAttendingButtons() {
        // Returns while the theme is unknown. Call it after the tickets and review button
        // visibility is final, since the solo layout is decided from them.
        if (mUI == null) {
            return;
        }
        // Without a visible tickets or review button the attending/going buttons are styled as solo buttons
        boolean isSolo = !ViewHelper.anyVisible(mTicketsButton) &&
                !ViewHelper.anyVisible(mReviewButton);
        // Solo buttons use dp28 as their left padding and the primary color on their inner parts.
        // Shared buttons use dp4 and swap the inner colors.
        ViewHelper.setPaddingLeft(mAttendingButton, isSolo ? dp28 : dp4);
        ViewHelper.setBackgroundTintInt(mAttendingButton, mUI.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mAttendingButtonBackground,
                isSolo ? mUI.getPrimaryColor() : mUI.getPrimaryTextColor());
        ViewHelper.setTextColorInt(mAttendingButtonText,
                isSolo ? mUI.getPrimaryTextColor() : mUI.getPrimaryColor());
        ViewHelper.setDrawableTintInt(mAttendingButtonText,
                isSolo ? mUI.getPrimaryTextColor() : mUI.getPrimaryColor());

        ViewHelper.setPaddingLeft(mGoingButton, isSolo ? dp28 : dp4);
        ViewHelper.setBackgroundTintInt(mGoingButton, mUI.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mGoingButtonText,
                isSolo ? mUI.getPrimaryColor() : mUI.getPrimaryTextColor());
        ViewHelper.setTextColorInt(mGoingButtonText,
                isSolo ? mUI.getPrimaryTextColor() : mUI.getPrimaryColor());
        ViewHelper.setDrawableTintInt(mGoingButtonText,
                isSolo ? mUI.getPrimaryTextColor() : mUI.getPrimaryColor());
    }

    /**
     * Applies the event's theme to every static view and to the section adapters; a null event or
     * one without a theme gets the default theme. It reruns setDescription so the WebView text
     * picks up the new colors, and recolors the existing chips through setUIMusicStyles and
     * setUITags.
     */
    private void setUI(Event event, boolean full) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        mUI = event != null && event.ui != null ?
                event.ui : UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));
        // Status bar icons are dark when the theme is light.
        BaseActivity.setStatusBarColor(mUI.getBackgroundColor(),
                !mUI.isDark(), activity.getWindow());

        // The first call always paints the background. Only a call with an event and full set
        // stops later calls from repainting it.
        if (!mBackgroundColorSet) {
            mBackgroundColorSet = event != null && full;
            mUI.setBackground(mScroll.getChildAt(0));
        }

        ViewHelper.setTintInt(mStarView, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mShareTop, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mCloseButton, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mNameView, mUI.getBackgroundTextColor());
        ViewHelper.setBackgroundTintInt(mTicketsButton, mUI.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mTicketsButtonText, mUI.getPrimaryColor());
        ViewHelper.setTextColorInt(mTicketsButtonText, mUI.getPrimaryTextColor());
        ViewHelper.setBackgroundTintInt(mReviewButton, mUI.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mReviewButtonText, mUI.getPrimaryColor());
        ViewHelper.setTextColorInt(mReviewButtonText, mUI.getPrimaryTextColor());
        setUIAttendingButtons();

        ViewHelper.setTextColorInt(mVisitorsCount, mUI.getBackgroundTextColor());
        ViewHelper.setDrawableTintInt(mVisitorsCount, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mVisitorsShareText, mUI.getBackgroundTextColor());
        ViewHelper.setDrawableTintInt(mVisitorsShareText, mUI.getPrimaryColor());

        ViewHelper.setTextColorInt(mLineupTitle, mUI.getBackgroundTextColor());
        ViewHelper.setDrawableTintInt(mLineupTitle, mUI.getBackgroundTextColor());
        if (mLineupAdapter != null) {
            mLineupAdapter.setUI(mUI);
        }

        ViewHelper.setTextColorInt(mTabsTitle, mUI.getBackgroundTextColor());
        ViewHelper.setDrawableTintInt(mTabsTitle, mUI.getBackgroundTextColor());
        if (mTabsAdapter != null) {
            mTabsAdapter.setUI(mUI);
        }

        ViewHelper.setTextColorInt(mSponsorsTitle, mUI.getBackgroundTextColor());
        ViewHelper.setDrawableTintInt(mSponsorsTitle, mUI.getBackgroundTextColor());
        if (mSponsorsAdapter != null) {
            mSponsorsAdapter.setUI(mUI);
        }

        ViewHelper.setTextColorInt(mPagesTitle, mUI.getBackgroundTextColor());
        if (mPagesAdapter != null) {
            mPagesAdapter.setUI(mUI);
        }

        ViewHelper.setTextColorInt(mMediaTitle, mUI.getBackgroundTextColor());
        ViewHelper.setDrawableTintInt(mMediaTitle, mUI.getBackgroundTextColor());
        ViewHelper.setBackgroundTintInt(mMediaAddPhotoContainer, mUI.getPrimaryColor());
        ViewHelper.setTintInt(mMediaAddPhotoIcon, mUI.getPrimaryTextColor());
        ViewHelper.setTextColorInt(mMediaAddPhotoText, mUI.getPrimaryTextColor());

        ViewHelper.setTextColorInt(mReviewsTitle, mUI.getBackgroundTextColor());
        ViewHelper.setDrawableTintInt(mReviewsTitle, mUI.getBackgroundTextColor());
        ViewHelper.setBackgroundTintInt(mReviewsAddContainer, mUI.getPrimaryColor());
        ViewHelper.setTintInt(mReviewsAddIcon, mUI.getPrimaryTextColor());
        ViewHelper.setTextColorInt(mReviewsAddText, mUI.getPrimaryTextColor());
        if (mReviewsAdapter != null) {
            mReviewsAdapter.setUI(mUI);
        }

        ViewHelper.setTextColorInt(mTicketsTitle, mUI.getBackgroundTextColor());
        ViewHelper.setDrawableTintInt(mTicketsTitle, mUI.getBackgroundTextColor());
        if (mTicketsAdapter != null) {
            mTicketsAdapter.setUI(mUI);
        }

        ViewHelper.setTextColorInt(mUserTicketsTitle, mUI.getBackgroundTextColor());
        ViewHelper.setDrawableTintInt(mUserTicketsTitle, mUI.getBackgroundTextColor());
        if (mUserTicketsAdapter != null) {
            mUserTicketsAdapter.setUI(mUI);
        }
        ViewHelper.setBackgroundTintInt(mUserTicketsButtonContainer, mUI.getPrimaryColor());
        ViewHelper.setTintInt(mUserTicketsButtonIcon, mUI.getPrimaryTextColor());
        ViewHelper.setTextColorInt(mUserTicketsButtonText, mUI.getPrimaryTextColor());
        ViewHelper.setBackgroundTintInt(mUserTicketsButtonButton, mUI.getPrimaryTextColor());
        ViewHelper.setTextColorInt(mUserTicketsButtonButton, mUI.getPrimaryColor());

        ViewHelper.setTextColorInt(mInfoTitle, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mInfoReportText, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mInfoReportIcon, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mInfoTime, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mInfoAddress, mUI.getPrimaryColor());
        ViewHelper.setDrawableTintInt(mInfoAddress, mUI.getPrimaryColor());
        setDescription();
        ViewHelper.setTextColorInt(mInfoDescriptionExpandText, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mInfoDescriptionExpandIcon, mUI.getBackgroundTextColor());

        ViewHelper.setTintInt(mAttributeWheelchair, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mAttributeCreditCart, mUI.getBackgroundTextColor());
        ViewHelper.setBackgroundTintInt(mAttributeAge, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mAttributeAge, mUI.getBackgroundGradientColor());
        ViewHelper.setTintInt(mAttributeCoatHanging, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mAttributeParking, mUI.getBackgroundTextColor());
        setUIMusicStyles();
        setUITags();
        ViewHelper.setTextColorInt(mSocialTitle, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mFacebookView, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mInstagramView, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mSnapchatView, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mSoundcloudView, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mSpotifyView, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mTiktokView, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mPartyflockView, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mYoutubeView, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mTwitterView, mUI.getBackgroundTextColor());

        ViewHelper.setTextColorInt(mRelatedTitle, mUI.getBackgroundTextColor());

        ViewHelper.setBackgroundColorInt(mWinContainer, mUI.getPrimaryColor());
        ViewHelper.setTintInt(mWinIcon, mUI.getPrimaryTextColor());
        ViewHelper.setTintInt(mWinCloseIcon, mUI.getPrimaryTextColor());
        ViewHelper.setTextColorInt(mWinReminderTitle, mUI.getPrimaryTextColor());
        ViewHelper.setTextColorInt(mWinReminderTimerText, mUI.getPrimaryTextColor());
        ViewHelper.setTextColorInt(mWinOpenTitle, mUI.getPrimaryTextColor());
        ViewHelper.setTextColorInt(mWinOpenSubtitle, mUI.getPrimaryTextColor());
        mWinOpenButton.setTextColorInt(mUI.getPrimaryColor());
        mWinOpenButton.setBackgroundTintInt(mUI.getPrimaryTextColor());
    }

    //endregion UI

    //region Music styles --------------------------------------------------------------------------

    private void setUIMusicStyles() {
        // Only TextView children are styled; other children are skipped. Both the background tint
        // and the text color get the primary color.
        int length = mMusicStyles.getChildCount();
        for (int i = 0; i < length; i++) {
            View view = mMusicStyles.getChildAt(i);
            if (!(view instanceof TextView)) {
                continue;
            }

            TextView textView = (TextView) view;
            ViewHelper.setBackgroundTintInt(textView, mUI.getPrimaryColor());
            ViewHelper.setTextColorInt(textView, mUI.getPrimaryColor());
        }
    }

    //endregion Music styles

    //region Tags ---------------------------------------------------------------------------------

    private void setUITags() {
        // Tags use the primary color as background and the primary text color for text and
        // drawables, unlike the music style chips.
        int length = mTagsContainer.getChildCount();
        for (int i = 0; i < length; i++) {
            View view = mTagsContainer.getChildAt(i);
            if (!(view instanceof TextView)) {
                continue;
            }

            TextView textView = (TextView) view;
            ViewHelper.setBackgroundTintInt(textView, mUI.getPrimaryColor());
            ViewHelper.setTextColorInt(textView, mUI.getPrimaryTextColor());
            ViewHelper.setDrawableTintInt(textView, mUI.getPrimaryTextColor());
        }
    }

    //endregion Tags



    private void refreshState() {

        // Reads the session user id before the null check, so it is current even without an event.
        // Everything after depends on the event's ongoing and past state, and the method ends by
        // recomputing which ticket and media parts are visible.
        mUserId = Session.instance().getId();
        if (mEvent == null) {
            return;
        }

        ongoing = mEvent.isOngoing();
        past = mEvent.isPast();

        future = !ongoing && !past;

        EventReviewsFragment.canAddReview(mEvent);

        if (past) {
            // Past events move the related, lineup, tabs and visitors sections. The last three
            // calls each place a section relative to the one moved just before, so reordering
            // these calls changes the final order.
            ViewHelper.moveAfter(mSectionsContainer, mRelatedContainer, mButtonsContainer);
            ViewHelper.moveAfter(mSectionsContainer, mLineupContainer, mReviewsContainer);
            ViewHelper.moveAfter(mSectionsContainer, mTabsContainer, mLineupContainer);
            ViewHelper.moveAfter(mSectionsContainer, mVisitorsContainer, mTabsContainer);
        }

        // Ongoing and past events show the reviews-and-editions title; future events show the
        // previous-editions title.
        ViewHelper.setOrHide(mReviewsTitle, ongoing || past ? R.string.reviews_and_editions
                : R.string.previous_editions);

        refreshReviewsState();


        // The header tickets button needs a ticket link and a future or ongoing event.
        ViewHelper.setVisible(mTicketsButton,
                (future || ongoing) && mEvent.hasTicketLink());
        ViewHelper.setVisible(mVisitorsShare, future || ongoing);


        int _activeLiveStreams = mEvent.countActiveLiveStreams();
        ViewHelper.setVisible(mLiveStreamsButton, _activeLiveStreams > 0);
        // Example: 3 active streams give the plural form with the suffix (3), and 1 stream gives
        // the singular form with an empty suffix. With 0 streams the button is hidden above.
        ViewHelper.setPlural(mLiveStreamsButtonText, R.string.active_live_streams_format,
                R.string.live_stream_singular,
                R.string.live_stream_plural, _activeLiveStreams,
                _activeLiveStreams > 1 ? "(" + _activeLiveStreams + ")" : "");


        ViewHelper.setOrHide(mGoingButtonText, past ? R.string.went : R.string.im_going
        );

        // Called after the tickets button visibility changes, so the solo style is chosen from
        // final values.
        setUIAttendingButtons();


        // The media section shows when any of its photos, videos or add row is visible, so this
        // line must follow the add row's visibility.
        ViewHelper.setVisible(mMediaAddContainer, ongoing || past);
        ViewHelper.setVisible(mMediaContainer, ViewHelper.anyVisible(mPhotosRecycler, mVideosRecycler,
                mMediaAddContainer
        ));

        // The user tickets list stays hidden; user tickets are reached through the button inside
        // the tickets section.
        ViewHelper.setVisible(mUserTicketsContainer, false);
        // Products are listed only for a logged-in user and a future or ongoing event. The tickets
        // section shows while its list or the user tickets button is visible.
        ViewHelper.setVisible(mTicketsRecycler, Session.instance().exists() && (future || ongoing));
        ViewHelper.setVisible(mTicketsContainer, ViewHelper.anyVisible(mTicketsRecycler,
                mUserTicketsButtonContainer));
    }

    /**
     * Returns without an event. The header review button is hidden during an ongoing event, but
     * the add row in the reviews section is not. Both need canAddReview and no earlier review by
     * the user.
     */
    private void refreshReviewsState() {
        if (mEvent == null) {
            return;
        }
        boolean _canAddReviews = EventReviewsFragment.canAddReview(mEvent);
        ViewHelper.setVisible(mReviewsAddContainer, _canAddReviews && !mAlreadyReviewed);
        ViewHelper.setVisible(mReviewButton, !mEvent.isOngoing()
                && _canAddReviews && !mAlreadyReviewed
        );
        setUIAttendingButtons();
    }

    @Override
    public void onPause() {
        // Unregisters from the status and repository buses. The video player is released here and
        // is built again by a later event response that has a background movie.
        super.onPause();

        if (mWinGameTimer != null) {
            mWinGameTimer.stop();
        }

        StatusManager.getInstance().getBus().unregister(this);
        EventsRepository.instance().getBus().unregister(this);
        if (mUserTicketsPdfDownloader != null) {
            mUserTicketsPdfDownloader.onPause();
        }

        releaseVideoPlayer();
    }

    @Override
    public void onResume() {
        // One-time instructions are read before the event request, so the response handler sees
        // them. Registration also precedes the request, so its answer can reach the handlers.
        super.onResume();
        setWinGameTimer();

        initOneTimeInstructions();

        StatusManager.getInstance().getBus().register(this);
        EventsRepository.instance().getBus().register(this);

        ChatEventBadgeManager.instance().fetch(mEventId);

        if (mUserTicketsPdfDownloader != null) {
            mUserTicketsPdfDownloader.onResume();

        }

        // Requests the event with a progress indicator on each resume; the success handler then
        // requests every section again.
        attemptGetEventData(true);
    }

    private void initOneTimeInstructions() {
        // Each value is copied from the shared Temp store and reset there, so an instruction
        // applies to one screen start only.
        mExtraStep = IntentStarterActivity.Temp.getInstance()
                .submoduleTitle;
        IntentStarterActivity.Temp.getInstance()
                .submoduleTitle = 0;

        mOpenMapImmediatelyIfRelevant = !IntentStarterActivity.Temp.getInstance()
                .doNotOpenEventMapImmediately;
        IntentStarterActivity.Temp.getInstance()
                .doNotOpenEventMapImmediately = false;

        mSetAttending = IntentStarterActivity.Temp.getInstance()
                .setAttending;
        IntentStarterActivity.Temp.getInstance()
                .setAttending = false;

        mSetInterested = IntentStarterActivity.Temp.getInstance()
                .setInterested;
        IntentStarterActivity.Temp.getInstance()
                .setInterested = false;

        mDetails = IntentStarterActivity.Temp.getInstance()
                .details;
        IntentStarterActivity.Temp.getInstance()
                .details = false;

        mPerformanceIdToShow = IntentStarterActivity.Temp.getInstance()
                .performanceId;
        IntentStarterActivity.Temp.getInstance()
                .performanceId = 0;

        mVisitorsTabIndexToShow = IntentStarterActivity.Temp.getInstance()
                .visitorsTabIndex;
        IntentStarterActivity.Temp.getInstance()
                .visitorsTabIndex = 0;

        mJoinGroupId = IntentStarterActivity.Temp.getInstance()
                .joinGroupId;
        IntentStarterActivity.Temp.getInstance()
                .joinGroupId = null;

        // A pending extra step turns off automatic map opening, so the simulated click is not
        // followed by the map.
        if (mExtraStep != 0) {
            mOpenMapImmediatelyIfRelevant = false;
        }

    }

    /**
     * Thin wrappers: each asks EventsRepository for one kind of data, and the answer is handled by
     * the matching onData method below.
     */
    private void attemptGetEventData(boolean showProgress) {
        EventsRepository.instance()
                .requestEvent(mEventId, showProgress);
    }

    private void attemptGetEventStatus() {
        StatusManager.getInstance()
                .fetchEvent(mEventId, false);
    }

    private void attemptGetRelatedData() {
        EventsRepository.instance()
                .requestRelated(mEventId, true);
    }

    private void attemptGetVisitorsData() {
        EventsRepository.instance()
                .requestVisitors(mEventId, true);
    }

    /**
     * Photos, videos and sponsors ask for page 1 only.
     */
    private void attemptGetPhotosData() {
        EventsRepository.instance()
                .requestPhotos(mEventId, 1, true);
    }

    private void attemptGetVideosData() {
        EventsRepository.instance()
                .requestVideos(mEventId, 1, true);
    }


    /**
     * User tickets, tickets and the win game are requested only with a session; without one, their
     * sections keep their current state.
     */
    private void attemptGetUserTicketsData() {
        if (Session.instance().exists()) {
            EventsRepository.instance()
                    .requestUserTickets(mEventId, true);
        }
    }

    private void attemptGetTicketsData() {
        if (Session.instance().exists()) {
            EventsRepository.instance()
                    .requestTickets(mEventId, true);
        }
    }

    private void attemptGetSponsorsData() {
        EventsRepository.instance().requestSponsors(mEventId, 1, true);
    }

    private void attemptGetReviews() {
        EventsRepository.instance()
                .requestPreviousReviews(mEventId, false, true);
    }

    private void attemptGetPages() {
        // Passes this class name as the last argument of the page request.
        EventsRepository.instance().requestPages(mEventId, true,
                EventMainFragment.class.getName());
    }

    private void attemptGetWinGameData() {
        if (!Session.instance().exists()) {
            return;
        }
        // Requests the win game for this event; the answer comes back as a GameChangedRequest.
        EventsRepository.instance().requestGame(mEventId, true, null);
    }

    /**
     * Ignores null and failed results, so a previously stored game stays in place. It preloads the
     * v1 sponsor photo and the v2 assets, then redraws the banner; setWinGameData also restarts
     * the countdown.
     */
    @Subscribe
    public void onData(EventsRepository.GameChangedRequest p) {
        if (p == null || p.result == null || p.hasError()) {
            return;
        }
        mWinGame = p.result;

        FragmentActivity _activity = getActivity();

        if (mWinGame != null && mWinGame.v1 != null && mWinGame.v1.hasSponsor()) {
            APIClientDataPreloader.preloadImage(_activity, mWinGame.v1.sponsor.getPhoto());
        }

        if (mWinGame != null) {
            BaseWinGameV2Fragment.preload(_activity, mWinGame.v2, mEvent);
        }

        setWinGameData();
    }

    /**
     * Results for other events are dropped. On failure, an error is shown only when the result is
     * marked cached, and the activity finishes if no event was ever shown. On success the order
     * matters: theme, then state and visibility, then the event views, then requests for every
     * section, then the one-shot performance deep link.
     */
    @Subscribe
    public void onData(EventsRepository.EventDataChangedRequest p) {
        if (p.id != mEventId) {
            return;
        }
        APIActivity _activity = getAPIActivity();
        if (_activity == null) {
            return;
        }
        _activity.showProgress(false);
        if (p == null || p.hasError() || p.result == null) {
            if (p.cached) {
                _activity.showUnknownAPIError();
                if (mEvent == null) {
                    _activity.getActivity().finish();
                }
            }
            return;
        }
        // We set it
        mEvent = p.result;
        // The cached flag is passed as full, so it decides whether setUI keeps repainting the
        // background on later calls.
        setUI(mEvent, p.cached);

        refreshState();

        // We set the video data if it applies
        setEventDataIncludingVideo();

        // We request the data
        attemptGetEventStatus();
        // Each section's answer arrives through its own handler below, filtered by event id.
        attemptGetWinGameData();
        attemptGetVisitorsData();
        attemptGetPages();
        attemptGetPhotosData();
        attemptGetVideosData();
        attemptGetReviews();
        attemptGetTicketsData();
        attemptGetUserTicketsData();
        attemptGetRelatedData();
        attemptGetSponsorsData();
        handleDisplayPerformanceIfApplies();

        // We preload the data
        if (mWinGame != null) {
            // Preloads the v2 game assets again now that the event is known, since the game may
            // have arrived before the event.
            BaseWinGameV2Fragment.preload(getActivity(),
                    mWinGame.v2, mEvent);
        }
    }

    /**
     * Unread chat state for this event only; the menu also checks the id against its own.
     */
    @Subscribe
    public void onData(ChatBadgeEventResponse p) {
        if (p == null) {
            return;
        }
        if (p.getId() != mEventId) {
            return;
        }
        MenuWidget _menuWidget = mMenuWidget;
        if (_menuWidget != null) {
            _menuWidget.setChatBadge(p.getId(), p.hasUnread());
        }
    }

    /**
     * A new notification makes the menu ask for a notifications refresh. The badge is recounted
     * when RequestNotificationsViewUpdate arrives.
     */
    @Subscribe
    public void onData(NotificationReceived p) {
        if (p == null) {
            return;
        }

        MenuWidget _menuWidget = mMenuWidget;
        if (_menuWidget != null) {
            _menuWidget.setNotificationsBadgeCheck(mEventId);
        }
    }

    /**
     * Recounts the unread notifications badge for this event from the database.
     */
    @Subscribe
    public void onData(NotificationsAPI.RequestNotificationsViewUpdate p) {
        if (p == null) {
            return;
        }

        MenuWidget _menuWidget = mMenuWidget;
        if (_menuWidget != null) {
            _menuWidget.setNotificationsBadge(mEventId);
        }
    }

    /**
     * Reads the interested and attending status of the current event again; both helpers return
     * without an event.
     */
    @Subscribe
    public void onEventStatusChanged(StatusAPI.RequestEventStatusViewUpdate p) {
        // Update action button state
        setStar(mEvent);
        setGoingButton();
    }

    /**
     * Each section handler drops null requests and requests for other events, then delegates to
     * the matching set method.
     */
    @Subscribe
    public void onData(EventsRepository.EventVisitorsChangedRequest p) {
        if (p == null || p.id != mEventId) {
            return;
        }
        setVisitors(p);
    }

    @Subscribe
    public void onData(EventsRepository.EventPhotosChangedRequest p) {
        if (p == null || p.id != mEventId) {
            return;
        }
        setPhotos(p);
    }

    @Subscribe
    public void onData(EventsRepository.EventVideosChangedRequest p) {
        if (p == null || p.id != mEventId) {
            return;
        }
        setVideos(p);
    }

    @Subscribe
    public void onData(EventsRepository.EventReviewsPreviousChangedRequest p) {
        if (p == null || p.id != mEventId) {
            return;
        }
        setReviews(p);
    }

    @Subscribe
    public void onData(EventsRepository.EventUserTicketsChangedRequest p) {
        if (p == null || p.id != mEventId) {
            return;
        }
        setUserTickets(p);
    }

    @Subscribe
    public void onData(EventsRepository.EventTicketsChangedRequest p) {
        if (p == null || p.id != mEventId) {
            return;
        }
        setTickets(p);
    }

    @Subscribe
    public void onData(EventsRepository.EventRelatedChangedRequest p) {
        if (p == null || p.id != mEventId) {
            return;
        }
        setRelated(p);
    }

    @Subscribe
    public void onData(EventsRepository.EventPagesChangedRequest p) {
        if (p == null || p.id != mEventId) {
            return;
        }
        setPages(p);
    }

    @Subscribe
    public void onData(EventsRepository.EventSponsorsChangedRequest p) {
        if (p == null || p.id != mEventId) {
            return;
        }
        setSponsors(p);
    }

    /**
     * Null, failed and empty results hide the reviews section. Otherwise it records whether the
     * user has reviewed this event, refreshes the add-review controls, then replaces the adapter
     * content.
     */
    private void setReviews(EventsRepository.EventReviewsPreviousChangedRequest p) {
        boolean _isError = p == null || p.hasError() || p.result == null
                || p.result.isEmpty();

        ViewHelper.setVisible(mReviewsContainer, !_isError);

        if (_isError) {
            return;
        }

        ReviewEvent _reviewEvent = p.result.getEvent(mEventId);
        mAlreadyReviewed = _reviewEvent != null
                && _reviewEvent.hasReviewBy(mUserId);

        refreshReviewsState();

        mReviewsAdapter.clear();
        mReviewsAdapter.addAll(p.result.results);
        mReviewsAdapter.notifyDataSetChanged();
    }

    /**
     * Errors and empty results hide the button, and the tickets section stays visible only if its
     * product list is. Example: a count of 1 shows the format with the lowercase singular ticket
     * word, and 3 uses the plural.
     */
    private void setUserTickets(EventsRepository.EventUserTicketsChangedRequest p) {
        boolean _isError = p == null || p.hasError() || p.result == null
                || p.result.isEmpty();

        ViewHelper.setVisible(mUserTicketsContainer, false);
        ViewHelper.setVisible(mUserTicketsButtonContainer, !_isError);
        ViewHelper.setVisible(mTicketsContainer,
                ViewHelper.anyVisible(mTicketsRecycler,
                        mUserTicketsButtonContainer));

        if (_isError) {
            return;
        }

        int _count = p.result.getCount();
        ViewHelper.setOrHide(mUserTicketsButtonText,
                R.string.event_user_tickets_button_text_format,
                _count, getString(
                        _count == 1 ? R.string.ticket : R.string.tickets
                )
                        .toLowerCase());
    }

    /**
     * Errors and empty results hide the product list and recompute the tickets section. An empty
     * product list also returns after the section is recomputed. Otherwise the products are
     * sorted, the grid's span count is set to the adapter's row count, and the list height comes
     * from the adapter.
     */
    private void setTickets(EventsRepository.EventTicketsChangedRequest p) {
        boolean _isError = p == null || p.hasError() || p.result == null
                || p.result.isEmpty();

        if (_isError) {
            ViewHelper.setVisible(mTicketsRecycler, false);
            ViewHelper.setVisible(mTicketsContainer,
                    ViewHelper.anyVisible(mTicketsRecycler,
                            mUserTicketsButtonContainer));
            return;
        }

        ArrayList<ProductV2> _data = p.result.products;

        boolean _isEmpty = _data.isEmpty();

        // The second call overrides the first, so the section's visibility ends up depending on
        // the list and the user tickets button.
        ViewHelper.setVisible(mTicketsContainer, !_isEmpty);
        ViewHelper.setVisible(mTicketsContainer,
                ViewHelper.anyVisible(mTicketsRecycler,
                        mUserTicketsButtonContainer));

        if (_isEmpty) {
            return;
        }

        EventMainTicketsRecyclerAdapter.sort(false, _data);

        mTicketsAdapter.clear();
        mTicketsAdapter.addAll(_data);
        mTicketsLayoutManager.setSpanCount(mTicketsAdapter.getRowsCount());
        ViewHelper.setHeightPx(mTicketsRecycler,
                mTicketsAdapter.getRecyclerHeight());
        mTicketsAdapter.notifyDataSetChanged();
    }

    /**
     * Errors and empty results hide only the video list; the media section stays visible while the
     * photos or the add row are.
     */
    private void setVideos(EventsRepository.EventVideosChangedRequest p) {
        boolean _isError = p == null || p.hasError() || p.result == null
                || p.result.isEmpty();

        ViewHelper.setVisible(mVideosRecycler, !_isError);
        ViewHelper.setVisible(mMediaContainer,
                ViewHelper.anyVisible(mPhotosRecycler, mVideosRecycler,
                        mMediaAddContainer));

        if (_isError) {
            return;
        }

        mVideosAdapter.clear();
        mVideosAdapter.addAll(p.result.results);
        ViewHelper.setHeightPx(mVideosRecycler,
                mVideosAdapter.getRecyclerHeight());
        mVideosAdapter.notifyDataSetChanged();
    }

    /**
     * Same pattern as setVideos, applied to the photo list.
     */
    private void setPhotos(EventsRepository.EventPhotosChangedRequest p) {
        boolean _isError = p == null || p.hasError() || p.result == null
                || p.result.isEmpty();

        ViewHelper.setVisible(mPhotosRecycler, !_isError);
        ViewHelper.setVisible(mMediaContainer,
                ViewHelper.anyVisible(mPhotosRecycler, mVideosRecycler,
                        mMediaAddContainer));

        if (_isError) {
            return;
        }

        mPhotosAdapter.clear();
        mPhotosAdapter.addAll(p.result.results);
        ViewHelper.setHeightPx(mPhotosRecycler,
                mPhotosAdapter.getRecyclerHeight());
        mPhotosAdapter.notifyDataSetChanged();
    }

    /**
     * The title depends on whether the result is of the similar type. The list height is the
     * adapter height plus 168dp.
     */
    private void setRelated(EventsRepository.EventRelatedChangedRequest p) {
        boolean _isError = p == null || p.hasError() || p.result == null
                || p.result.isEmpty();
        ViewHelper.setVisible(mRelatedContainer, !_isError);
        if (_isError) {
            return;
        }

        ViewHelper.setOrHide(mRelatedTitle,
                p.result.isTypeSimilar() ? R.string.similar_events
                        : R.string.related_events);

        mRelatedAdapter.clear();
        mRelatedAdapter.addAllRelated(p.result.results);
        // Give some extra space, 168dp
        ViewHelper.setHeightPx(mRelatedRecycler, mRelatedAdapter
                .getRecyclerHeight() + Tools.dpToPx(168));
        mRelatedAdapter.notifyDataSetChanged();
    }

    /**
     * A null request hides the section just like an error does. The list height is a single item's
     * height.
     */
    private void setPages(EventsRepository.EventPagesChangedRequest request) {
        boolean wipeAll = true;
        if (request != null) {
            wipeAll = request.hasError() || request.result == null || request.result.isEmpty();
        }
        ViewHelper.setVisible(mPagesContainer, !wipeAll);
        if (wipeAll) {
            return;
        }
        mPagesAdapter.clear();
        mPagesAdapter.addAll(request.result.results);
        ViewHelper.setHeightPx(mPagesRecycler, mPagesAdapter.getItemHeight());
        mPagesAdapter.notifyDataSetChanged();
    }

    /**
     * Only valid main sponsors are shown, and an empty set hides the section just like an error.
     * The adapter is filled through addAllUnique.
     */
    private void setSponsors(EventsRepository.EventSponsorsChangedRequest request) {
        boolean wipeAll = true;
        if (request != null) {
            wipeAll = request.hasError() || request.result == null;
        }

        Collection<EventSponsor> sponsors = new ArrayList<>();
        if (!wipeAll) {
            sponsors = request.result.getValidMain();
            wipeAll = sponsors.isEmpty();
        }

        ViewHelper.setVisible(mSponsorsContainer, !wipeAll);
        if (wipeAll) {
            return;
        }
        mSponsorsAdapter.clear();
        mSponsorsAdapter.addAllUnique(sponsors);
        ViewHelper.setHeightPx(mSponsorsRecycler, mSponsorsAdapter.getRecyclerHeight());
        mSponsorsAdapter.notifyDataSetChanged();
    }

    /**
     * A missing request, result or list is replaced with an empty one, so the code below needs no
     * null checks. Null entries, the current user and visitors with a placeholder photo are left
     * out.
     */
    private void setVisitors(EventsRepository.EventVisitorsChangedRequest request) {
        if (request == null) {
            request = new EventsRepository.EventVisitorsChangedRequest();
        }
        if (request.result == null) {
            request.result = new EventVisitorsResponse();
        }
        if (request.result.results == null) {
            request.result.results = new ArrayList<>(0);
        }

        // Example: a failed request gives 0 here, and the count then falls back to the result
        // size. If that is also 0, or no visitor was kept, the section is hidden.
        int visitorsCount = request.hasError() ? 0 : request.result.getTotalCount();

        mVisitorsAdapter.clear();
        for (Profile v : request.result.results) {
            if (v == null || v.getId() == mUserId || v.hasPlaceholderPhoto()) {
                continue;
            }
            mVisitorsAdapter.add(v);
        }
        mVisitorsAdapter.notifyDataSetChanged();

        if (visitorsCount == 0) {
            visitorsCount = request.result.size();
        }
        boolean wipeAll = visitorsCount == 0 || mVisitorsAdapter.getItemCount() == 0;

        ViewHelper.setVisible(mVisitorsContainer, !wipeAll);
        if (wipeAll) {
            return;
        }
        setVisitorsCount(visitorsCount, request.result.getFriendsCount());
    }

    /**
     * up is the visitor count and down the friend count. Example: up 12 with down 1 uses the
     * singular verb because the friend count is 1; up 1 with down 0 is also singular; up 12 with
     * down 3 is plural. Past events use the went strings.
     */
    private void setVisitorsCount(int up, int down) {
        String out = "";
        String textUp = "";
        String textDown = "";

        if (up > 0) {
            textUp = getString(up == 1 ? R.string.event_visitor_format : R.string.event_visitors_format, up);
        }
        if (down > 0) {
            textDown = getString(down == 1 ? R.string.friend_format : R.string.friends_format, down);
        }

        // Singular follows the friend count when there are friends, otherwise the visitor count.
        boolean singular = down == 1 || (down == 0 && up == 1);
        boolean wasEvent = mEvent != null && mEvent.isPast();
        if (up > 0) {
            out = wasEvent ?
                    getString(singular ? R.string.went_singular : R.string.went_plural) :
                    getString(singular ? R.string.are_going_singular : R.string.are_going_plural);
        }

        // The visitor and friend texts are joined with a comma and followed by the verb; with up
        // at 0 the verb part stays empty.
        String values = Tools.join(", ", new String[]{textUp, textDown});
        out = values + " " + out;
        ViewHelper.setOrHide(mVisitorsCount, out);
    }

    /**
     * Returns null without an event or without a name. Otherwise it returns a view action whose
     * object is the event name plus an http deep link built from its id.
     */
    private Action getAction() {
        if (mEvent == null) {
            return null;
        }

        if (TextUtils.isEmpty(mEvent.name)) {
            return null;
        }

        Thing childThing = new Thing.Builder()
                .setName(mEvent.name)
                .setUrl(DeepLinkHelper.createHttp("event", String.valueOf(mEvent.getId())))
                .build();
        return new Action.Builder("http://schema.org/ViewAction")
                .setObject(childThing)
                .setActionStatus("http://schema.org/CompletedActionStatus")
                .build();
    }

    @Override
    public void onStop() {
        // Ends indexing before the base class stops.
        IndexingHelper.end(getAction(), mClient);
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded before the request code checks, so the RSVP requester sees every result.
        mFacebookRsvpRequester.onActivityResult(requestCode, resultCode, data);

        // Every result is first forwarded to the RSVP requester. REQUEST_CODE_ADD_REVIEW with RESULT_OK
        // only marks the event as reviewed locally.
        if (requestCode == BaseActivity.REQUEST_CODE_ADD_REVIEW) {
            if (resultCode == Activity.RESULT_OK) {
                if (mEvent != null) {
                    // Only the event object is marked; no other state changes here.
                    mEvent.is_already_reviewed = true;
                }
            }
        }
    }

    protected void handleDisplayPerformanceIfApplies() {
        // Runs once per pending id: it clears the id before opening, and opens the lineup only
        // when the event has performances or plans.
        if (mPerformanceIdToShow == 0) {
            return;
        }
        int idToTry = mPerformanceIdToShow;
        mPerformanceIdToShow = 0;

        if (mEvent != null && (mEvent.hasPerformances() || mEvent.hasPerformancesPlans())) {
            EventLineupActivity.startActivity(getActivity(), mEvent, idToTry);
        }
    }

    private void setWinGameData() {
        // Needs the event. It restarts the countdown before the banner visibility is computed. v2
        // takes precedence over v1, and the banner shows only while an upcoming or available part
        // is visible.
        if (mEvent == null) {
            return;
        }

        setWinGameTimer();

        ViewHelper.setVisible(mWinContainer, mWinGame != null && (mWinGame.v2 != null || mWinGame.v1 != null));
        if (mWinGame == null) {
            return;
        }
        if (mWinGame.v2 != null) {
            ViewHelper.setOrHide(mWinOpenTitle, mWinGame.v2.title);
            ViewHelper.setOrHide(mWinReminderTitle, mWinGame.v2.title);
            ViewHelper.setVisible(mWinReminderContainer, mWinGame.v2.isStatusUpcoming());
            ViewHelper.setVisible(mWinOpenContainer, mWinGame.v2.isStatusAvailable());
            ViewHelper.setVisible(mWinContainer, ViewHelper.anyVisible(mWinReminderContainer, mWinOpenContainer));
        } else if (mWinGame.v1 != null) {
            ViewHelper.setOrHide(mWinOpenTitle, mWinGame.v1.title);
            ViewHelper.setOrHide(mWinReminderTitle, mWinGame.v1.title);
            ViewHelper.setVisible(mWinReminderContainer, mWinGame.v1.isStatusUpcoming());
            ViewHelper.setVisible(mWinOpenContainer, mWinGame.v1.isStatusAvailable());
            ViewHelper.setVisible(mWinContainer, ViewHelper.anyVisible(mWinReminderContainer, mWinOpenContainer));
        }
    }

    private void setWinGameTimer() {
        // Stops the running countdown before any restart, so the old ticks end first.
        if (mWinGameTimer != null) {
            mWinGameTimer.stop();
        }
        if (mWinGame == null) {
            return;
        }

        DoneHandler<DateHelper.Period> finish = new DoneHandler<DateHelper.Period>() {
            @Override
            public void onDone(DateHelper.Period period) {
                // Each tick returns early once the fragment is detached.
                if (!EventMainFragment.this.isAdded() || getActivity() == null) {
                    return;
                }
                if (mWinGame == null) {
                    if (mWinGameTimer != null) {
                        mWinGameTimer.stop();
                    }
                    setWinGameData();
                    return;
                }

                if (mWinGame.v2 != null) {
                    // When the status computed from the current time differs from the stored one,
                    // the countdown stops, the new status is stored, and setWinGameData redraws
                    // and restarts with it.
                    String newStatus = WinGameV2.getStatusBasedOnCurrentTime(mWinGame.v2);
                    if (!mWinGame.v2.isStatus(newStatus)) {
                        if (mWinGameTimer != null) {
                            mWinGameTimer.stop();
                        }
                        mWinGame.v2.status = newStatus;
                        setWinGameData();
                        return;
                    }

                    // While the game is upcoming, each tick writes the remaining period into the
                    // reminder text.
                    if (mWinGame.v2.isStatusUpcoming()) {
                        if (period != null) {
                            ViewHelper.setOrHide(mWinReminderTimerText, period.format());
                        }
                        return;
                    }
                } else if (mWinGame.v1 != null) {
                    String newStatus = WinGameV1.getStatusBasedOnCurrentTime(mWinGame.v1);
                    if (!mWinGame.v1.isStatus(newStatus)) {
                        if (mWinGameTimer != null) {
                            mWinGameTimer.stop();
                        }
                        mWinGame.v1.status = newStatus;
                        setWinGameData();
                        return;
                    }

                    if (mWinGame.v1.isStatusUpcoming()) {
                        if (period != null) {
                            ViewHelper.setOrHide(mWinReminderTimerText, period.format());
                        }
                        return;
                    }
                } else {
                    if (mWinGameTimer != null) {
                        mWinGameTimer.stop();
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        };

        // The countdown runs only while v2, or else v1, is upcoming or available. It uses the
        // server time difference and the game start time; other states leave it stopped.
        if (mWinGame.v2 != null && (mWinGame.v2.isStatusUpcoming() || mWinGame.v2.isStatusAvailable())) {
            mWinGameTimer.start(mWinGame.v2.getServerTimeDifference(), mWinGame.v2.getStartTime(), true, finish);
            return;
        }
        if (mWinGame.v1 != null && (mWinGame.v1.isStatusUpcoming() || mWinGame.v1.isStatusAvailable())) {
            mWinGameTimer.start(mWinGame.v1.getServerTimeDifference(), mWinGame.v1.getStartTime(), true, finish);
        }
    }

    private void setEventData() {
        // Fills the visible event parts. It runs after setEventDataIncludingVideo, either directly
        // or one second later when there is a background movie.
        if (mEvent == null || getActivity() == null) {
            return;
        }

        // Uses the secondary photo as is when there is one; otherwise the main photo resized to a
        // 1000px square. Either is cropped to the photo size with rounded corners.
        String photoUrl = TextUtils.isEmpty(mEvent.secondary_photo) ? Resizer.resizeSquare1000(mEvent.photo) : mEvent.secondary_photo;
        RequestCreator photo = Picasso.get()
                .load(photoUrl)
                .noFade()
                .resize(mPhotoWidthPx, mPhotoWidthPx)
                .centerCrop()
                .transform(new SquareRoundedCornersTransformation(Tools.dpToPx(24), 0, mPhotoWidthPx, SquareRoundedCornersTransformation.CornerType.OTHER_BOTTOM_LEFT));
        ViewHelper.setPicasso(mPhotoView, photo, false);
        ViewHelper.set(mNameView, mEvent.name);

        setStar(mEvent);
        setGoingButton();

        // The menu gets the event before the extra step, so a simulated click on a menu entry
        // finds an event there.
        if (mMenuWidget != null) {
            mMenuWidget.setEvent(mEvent);
            mMenuWidget.setMenu(R.id.menu_info);
        }
        attemptShowExtraStep();
        setWinGameData();
        setLineupData();
        setCustomTabsData();
        setInfoData();
        setSocialsData();

        IndexingHelper.start(getAction(), mClient);

        // Opens the map at most once per resume; the flag is read again from Temp on the next
        // resume.
        if (mOpenMapImmediatelyIfRelevant) {
            mOpenMapImmediatelyIfRelevant = false;
            mMenuWidget.handleMapOpenAfterStart(mJoinGroupId);
        }
        // Runs last, after the attending and going buttons show the current status.
        attemptHandleDeepLinkSetStatusArgument();
    }

    private void setEventDataIncludingVideo() {
        // Records the event as viewed on each call and clears two status fields on the event
        // object.
        if (mEvent == null || getActivity() == null) {
            return;
        }

        ViewedManager.instance().add(EventHighlighted.from(mEvent));

        mEvent.is_followed = null;
        mEvent.is_user_checked_in = null;

        // The player is set up only when the movie URL differs from the stored one. A released
        // player clears the stored URL, so the player is set up again after a resume. In this path
        // the event views follow after one second.
        if (mEvent.hasBackgroundMovie()) {
            if (!TextUtils.equals(mEventMovie, mEvent.background_movie)) {
                mEventMovie = mEvent.background_movie;
                initVideoPlayer();
                MediaItem mediaItem = MediaItem.fromUri(Uri.parse(mEvent.background_movie));
                mVideoPlayer.setMediaItem(mediaItem);
                mVideoPlayer.setPlayWhenReady(mVideoPlayerPlayWhenReady);
                // Restores the position saved by releaseVideoPlayer; on first play both values are
                // 0.
                mVideoPlayer.seekTo(mVideoPlayerCurrentMediaItemIndex, mVideoPlayerCurrentPosition);
                mVideoPlayer.prepare();
            }

            mVideoBackground.postDelayed(this::setEventData, 1000);
        } else {
            setEventData();
        }
    }

    private void setSocialsData() {
        if (mEvent == null) {
            return;
        }

        // ensureSocial runs before any of the has checks below.
        mEvent.ensureSocial();

        ViewHelper.setVisible(mFacebookView, mEvent.hasFacebook());
        ViewHelper.setVisible(mTwitterView, mEvent.hasTwitter());
        ViewHelper.setVisible(mInstagramView, mEvent.hasInstagram());
        ViewHelper.setVisible(mSoundcloudView, mEvent.hasSoundcloud());
        ViewHelper.setVisible(mYoutubeView, mEvent.hasYoutube());
        ViewHelper.setVisible(mSnapchatView, mEvent.hasSnapchat());
        ViewHelper.setVisible(mSpotifyView, mEvent.hasSpotify());
        ViewHelper.setVisible(mTiktokView, mEvent.hasTiktok());
        ViewHelper.setVisible(mPartyflockView, mEvent.hasPartyflock());

        // The social row shows when at least one link icon is visible.
        ViewHelper.setVisible(mSocialContainer,
                ViewHelper.anyVisible(mFacebookView, mTwitterView, mInstagramView, mSoundcloudView, mYoutubeView,
                        mSnapchatView, mSpotifyView, mTiktokView, mPartyflockView)
        );
    }

  private void setInfoData()
  {
    if(mEvent == null) return;

    //region Time & Address

    if(mEvent.hasTimetableDays() && mEvent.timetable_days.size() > 1)
    {
      // Multi-day events, meaning more than one timetable day, get one line per day. Days without
      // a range or a calendar are skipped.
      final ArrayList<String> timesOfDays = new ArrayList<>();
      final HashSet<String> timesWithoutDates = new HashSet<>();

      for (Event.TimetableDay data : mEvent.timetable_days)
      {
        Event.DateRangeInfo info = data.getRange();
        if(info == null) continue;

        Calendar now = data.getDayCalendar();
        if(now == null) continue;

        String date = BaseApplication.DayDateFormatShortMonth.format(now.getTime());
        String times = "(" + info.getTimes() + ")";

        // Identical time ranges are collected once in the set, and each is passed as an occurrence
        // to mark inside the joined text.
        timesWithoutDates.add(times);
        // Each line is the short date, three spaces, then the times in parentheses.
        timesOfDays.add(date + "   " + times);
      }

      final String string = Tools.join(Tools.getNewLine(), timesOfDays);
      ViewHelper.setVisible(mInfoTime, !TextUtils.isEmpty(string));
      ViewHelper.setTextOccurrences(mInfoTime, 0, R.dimen.text_size_medium, false, false,
          string, timesWithoutDates.toArray(new String[0]));
    }
    else
    {
      // Single-day path: the time is hidden when the event gives no start and end strings.
      final Event.DateRangeInfo time = mEvent.getStartEndStrings();
      final boolean hasTime = time != null;
      ViewHelper.setVisible(mInfoTime, hasTime);
      if(hasTime)
      {
        final String date = time.getDates();
        final String times = "(" + time.getTimes() + ")";
        final String dateAndTime = date + "   " + times;

        ViewHelper.setTextOccurrences(mInfoTime, 0, R.dimen.text_size_medium, false, false,
            dateAndTime, new String[]{times});
      }
    }

    // Venue name, city and street joined with commas; missing parts are given as empty strings.
    final String location = Tools.join(", ", new String[]{
        mEvent.venue == null ? "" : mEvent.venue.name,
        mEvent.address == null ? "" : mEvent.address.city,
        mEvent.address == null ? "" : mEvent.address.street
    });
    if(TextUtils.isEmpty(location))
      ViewHelper.setVisible(mInfoAddress, false);
    else
    {
      // The whole address text is underlined, and a click on it starts navigation.
      ViewHelper.setVisible(mInfoAddress, true);
      final SpannableString content = new SpannableString(location);
      content.setSpan(new UnderlineSpan(), 0, location.length(), 0);
      mInfoAddress.setText(content);
    }

    //endregion

    ViewHelper.setVisible(mInfoDescription, setDescription());
    // The expand control starts visible together with the description. The WebView height callback
    // set up in onCreateView sets it again from the content height.
    ViewHelper.setVisible(mInfoDescriptionExpandContainer, ViewHelper.anyVisible(mInfoDescription));

    //region Attributes

    //region Ensure Attributes Loaded
    mEvent.ensureAttributesLoaded();
    //endregion

    ViewHelper.setVisible(mAttributeWheelchair, mEvent.isWheelchairAccessible());
    // Attributes are loaded before they are read, and each icon shows only for its own attribute.
    ViewHelper.setVisible(mAttributeCreditCart, mEvent.hasCreditCards());
    // Example: a minimum age of 18 shows 18+. Without one, the text is emptied and hidden.
    ViewHelper.setOrHide(mAttributeAge, !mEvent.hasMinAge() ? "" :
        mEvent.getMinAge() + "+");
    ViewHelper.setVisible(mAttributeCoatHanging, mEvent.hasCoatHanging());
    ViewHelper.setVisible(mAttributeParking, mEvent.hasParking());

    ViewHelper.setVisible(mAttributesContainer, ViewHelper.anyVisible(
        mAttributeWheelchair, mAttributeCreditCart, mAttributeAge,
        mAttributeCoatHanging, mAttributeParking));

    //endregion

    //region Music Styles

    final LayoutInflater inflater = LayoutInflater.from(getContext());
    // Music styles in this set are passed to the translation calls as shallow mute styles.
    final Set<String> muteStyles = Session.instance().getMusicStyles();

    final boolean hasStyles = setMusicStyles(inflater, mEvent, mVariables, mLang, muteStyles, mMusicStyles,
        R.layout.list_view_row_event_main_music_style,
        R.layout.list_view_row_event_main_music_style, this);
    // Chips are recolored with the current theme right after they are created.
    if(hasStyles) setUIMusicStyles();
    ViewHelper.setVisible(mMusicStylesContainer, hasStyles);

    //endregion

    //region Tags

    final boolean hasTags = setTags(inflater, mEvent, mTagsContainer, R.layout.list_view_row_event_main_tag, this);
    if (hasTags) setUITags();
    ViewHelper.setVisible(mTagsContainer, hasTags);

    //endregion
  }

  /**
   * Clears the container before the null check, so an event without tags leaves it empty. Each tag
   * with a key becomes a chip that holds the SearchTag as its tag, and the chips use
   * list_view_row_event_main_tag. Returns whether any chip was added.
   */
  public static boolean setTags(LayoutInflater inflater, Event event, ViewGroup tagsContainer, int tagLayout, View.OnClickListener onClick)
  {
    tagsContainer.removeAllViews();
    if (event == null || !event.hasTags()) return false;

    boolean hasTags = false;
    for (SearchTag tag : event.tags)
    {
      if (tag == null || TextUtils.isEmpty(tag.key)) continue;
      final TextView textView = (TextView) inflater.inflate(R.layout.list_view_row_event_main_tag, tagsContainer, false);
      ViewHelper.setClickListener(textView, onClick);
      ViewHelper.setTag(tag, textView);
      ViewHelper.setOrHide(textView, tag.getDisplayName());
      tagsContainer.addView(textView);
      hasTags = true;
    }

    return hasTags;
  }

  /**
   * Clears the container, then adds the main style first, the common styles next and the uncommon
   * styles last. Nulls, empty names and any style with the main style's key are skipped. Each chip
   * holds its style key as its tag. Returns whether any chip was added.
   */
  public static boolean setMusicStyles(LayoutInflater inflater, Event event, VariablesResponse vars, String lang, Set<String> shallowMuteStyles,
                                       ViewGroup container, int mainStyleLayoutId, int styleLayoutId, View.OnClickListener clickListener)
  {
    container.removeAllViews();
    if (event == null) return false;

    event.ensureMusicStylesLoaded();
    if (!event.hasMusicStyles()) return false;

    final Page.MusicStyle mainStyle = event.getMainMusicStyleTranslated2(vars, lang);

    boolean hasStyles = false;
    if (mainStyle != null && !TextUtils.isEmpty(mainStyle.name))
    {
      TextView textView = (TextView) inflater.inflate(mainStyleLayoutId, container, false);
      ViewHelper.setOrHide(textView, mainStyle.name);
      FontHelper.setTypeface(textView);
      container.addView(textView);
      ViewHelper.setTag(mainStyle.key, textView);
      ViewHelper.setClickListener(textView, clickListener);
      hasStyles = true;
    }

    // Common styles are inflated with mainStyleLayoutId and uncommon ones with styleLayoutId.
    final ArrayList<Page.MusicStyle> commonStyles =
        event.getMusicStylesTranslatedCommon2(vars, lang, shallowMuteStyles);
    if (commonStyles != null) for (Page.MusicStyle style : commonStyles)
    {
      if (style == null || TextUtils.isEmpty(style.name)
          || (mainStyle != null && TextUtils.equals(mainStyle.key, style.key))
          ) continue;
      TextView textView = (TextView) inflater.inflate(mainStyleLayoutId, container, false);
      ViewHelper.setOrHide(textView, style.name);
      FontHelper.setTypeface(textView);
      container.addView(textView);
      ViewHelper.setTag(style.key, textView);
      ViewHelper.setClickListener(textView, clickListener);
      hasStyles = true;
    }

    final ArrayList<Page.MusicStyle> uncommonStyles =
        event.getMusicStylesTranslatedUncommon2(vars, lang, shallowMuteStyles);
    if (uncommonStyles != null) for (Page.MusicStyle style : uncommonStyles)
    {
      if (style == null || TextUtils.isEmpty(style.name)
          || (mainStyle != null && TextUtils.equals(mainStyle.key, style.key))
          ) continue;
      TextView textView = (TextView) inflater.inflate(styleLayoutId, container, false);
      ViewHelper.setOrHide(textView, style.name);
      FontHelper.setTypeface(textView);
      container.addView(textView);
      ViewHelper.setTag(style.key, textView);
      ViewHelper.setClickListener(textView, clickListener);
      hasStyles = true;
    }

    return hasStyles;
  }

  private boolean setDescription()
  {
    // Prefers the trimmed long description, falls back to the trimmed short one, and returns false
    // when both are empty. On true, the WebView gets the text with the theme's text and primary
    // colors as hex.
    if (mEvent == null) return false;
    String description = mEvent.long_description;

    if (!TextUtils.isEmpty(description)) description = description.trim();
    if (TextUtils.isEmpty(description)) description = mEvent.short_description;

    if (!TextUtils.isEmpty(description)) description = description.trim();
    if (TextUtils.isEmpty(description)) return false;

    WebViewHelper.setWebView(mInfoDescription, description, 24, 24,
        WebViewHelper.colorToHex(mUI.getBackgroundTextColor()),
        WebViewHelper.colorToHex(mUI.getPrimaryColor()));
    return true;
  }


  private void toggleDescriptionExpanded(final boolean expanded, final boolean scroll)
  {
    // Ignored while an animation runs. The state field is updated at once, before the animation
    // ends.
    if (mDescriptionIsExpanding) return;

    mDescriptionIsExpanding = true;
    ViewHelper.setOrHide(mInfoDescriptionExpandText, expanded ? R.string.read_less : R.string.read_more);
    ViewHelper.setOrHide(mInfoDescriptionExpandIcon, expanded ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_right);
    ExpandableView.toggleExpanded(expanded, mInfoDescription, mInfoDescription, mInfoDescriptionCollapsedHeight, new DoneHandler<Integer>()
    {
      public void onDone(Integer delta)
      {
        mDescriptionIsExpanding = false;
        // Only a collapse started with scroll set scrolls the page, by the delta the helper
        // reports.
        if (scroll && !expanded) mScroll.scrollBy(0, delta);
      }

      public void onFailure(Throwable e)
      {
      }
    });
    mDescriptionIsExpanded = expanded;
  }

  private void setLineupData()
  {
    // Returns without an event, and an empty lineup hides the section. The sorted list gets a More
    // item at the end, which onClick treats as a request for the full lineup.
    if(mEvent == null) return;

    final ArrayList<Object> lineup = mEvent.getPerformancesForMainFragment();
    final boolean hasLineup = !lineup.isEmpty();
    ViewHelper.setVisible(mLineupContainer, hasLineup);
    if(!hasLineup) return;

    EventMainPerformancesRecyclerAdapter.sort(true, lineup);
    lineup.add(new EventMainPerformancesRecyclerAdapter.More());

    //noinspection unchecked
    mLineupAdapter.clear();
    mLineupAdapter.addAll(lineup);
    // The span count and height come from the adapter after it has the items.
    mLineupLayoutManager.setSpanCount(mLineupAdapter.getRowsCount());
    ViewHelper.setHeightPx(mLineupRecycler, mLineupAdapter.getRecyclerHeight());
    mLineupAdapter.notifyDataSetChanged();
  }

  private void setCustomTabsData()
  {
    // An empty custom tab list hides the section; otherwise the list height comes from the
    // adapter.
    if(mEvent == null) return;
    final ArrayList<Event.CustomTab> tabs = mEvent.getCustomTabs();
    final boolean visible = !tabs.isEmpty();
    ViewHelper.setVisible(mTabsContainer, visible);
    if (!visible) return;
    mTabsAdapter.clear();
    mTabsAdapter.addAll(tabs);
    ViewHelper.setHeightPx(mTabsRecycler, mTabsAdapter.getRecyclerHeight());
    mTabsAdapter.notifyDataSetChanged();
  }

  private void setStar(EventVenueBase event)
  {
    if(event == null) return;
    // The heart shows the interested status from StatusManager.
    final boolean isInterested = StatusManager.isEventInterested(event.getId());
    mStarView.setImageResource(isInterested ? R.drawable.ic_heart_full : R.drawable.ic_heart_empty);
  }

  public void setGoingButton()
  {
    final Event event = mEvent;
    if(event == null) return;

    // Exactly one of the attending and going buttons is visible.
    final boolean isAttending = StatusManager.isEventAttending(event.getId());
    ViewHelper.setVisible(mAttendingButton, isAttending);
    ViewHelper.setVisible(mGoingButton, !isAttending);
  }

  private void attemptCheckIn(final boolean visitors)
  {
    // Needs an APIActivity host and a current event. On success it marks the event checked in,
    // records attending in StatusManager and asks for the RSVP. When visitors is true, the RSVP
    // callback then opens the visitors list with the share flag set in Temp.
    final FragmentActivity activity = getActivity();
    if(activity == null || !(activity instanceof APIActivity)) return;

    BaseActivity.attemptCheckIn((APIActivity) activity, mEvent.getId(), null,
        mSetAttending ? 5 : 0,
        new SuccessHandler()
        {
          public void onSuccess()
          {
            if(mEvent == null) return;
            mEvent.is_user_checked_in = true;
            StatusManager.getInstance().toggleEventAttending(getActivity(), mEvent.getId(),
                Session.instance().getId(), true, false);

            mFacebookRsvpRequester.requestIfNeeded(EventMainFragment.this,
                R.string.facebook_add_event_rsvp_status_attending, new DoneHandler<Void>()
                {
                  public void onDone(Void result)
                  {
                    final Context context = getContext();
                    if(context == null || !visitors) return;
                    final IntentStarterActivity.Temp store = IntentStarterActivity.Temp.getInstance();
                    store.visitorsShare = true;
                    EventVisitorsActivity.startActivity(context, mEvent.id, mEvent.name, mEvent, 0);
                  }

                  public void onFailure(Throwable e)
                  {
                  }
                });
          }
        });
  }

  private void attemptCheckOut()
  {
    // Counterpart of attemptCheckIn: on success it marks the event not checked in and asks for the
    // not-attending RSVP.
    final FragmentActivity activity = getActivity();
    if(activity == null) return;

    BaseActivity.attemptCheckOut((APIActivity) activity, mEvent.getId(), null, null,
        new SuccessHandler()
        {
          public void onSuccess()
          {
            if(mEvent == null) return;
            mEvent.is_user_checked_in = false;
            StatusManager.getInstance().toggleEventAttending(getActivity(), mEvent.getId(),
                Session.instance().getId(), false, false);

            mFacebookRsvpRequester.requestIfNeeded(EventMainFragment.this,
                R.string.facebook_add_event_rsvp_status_not_attending,
                new DoneHandler<Void>()
            {
              public void onDone(Void result)
              {
              }

              public void onFailure(Throwable e)
              {
              }
            });
          }
        });
  }

  private void attemptSetFollow(final boolean follow)
  {
    // Passes follow, plus 5 or 0 for the deep-link case, to the helper. On success the returned
    // event replaces mEvent, the RSVP text follows the interested status now stored in
    // StatusManager, and a view update is requested.
    if(mEvent == null) return;
    new EventMainActivity.Helper<Event>()
    .attemptSetFollow(getContext(), mEvent, false, follow,
        mSetInterested ? 5 : 0,
        new DoneHandler<Event>()
        {
          public void onDone(Event result)
          {
            mEvent = result;
            final boolean followed = StatusManager.isEventInterested(mEvent.getId());
            mFacebookRsvpRequester.requestIfNeeded(EventMainFragment.this,
                followed ? R.string.facebook_add_event_rsvp_status_interested :
                    R.string.facebook_add_event_rsvp_status_not_interested, new DoneHandler<Void>()
            {
              public void onDone(Void result)
              {
              }

              public void onFailure(Throwable e)
              {
              }
            });
            StatusManager.getInstance().requestViewUpdate();
          }

          public void onFailure(Throwable e)
          {
          }
        });
  }

  private void attemptToggleFollow()
  {
    if(mEvent == null) return;
    // Passes the event's current followed state straight through as the follow argument.
    attemptSetFollow(new EventMainActivity.Helper<>().isFollowed(mEvent));
  }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before the event are ignored.
        if (v == null || mEvent == null) return;
        Activity activity = getActivity();
        if (activity == null) return;

        // The menu widget gets the first chance to handle the click
        if (mMenuWidget != null && mMenuWidget.handleClick(translateToMenu(v.getId()), v, mVisitorsTabIndexToShow, mDetails, mJoinGroupId)) return;
        // The view id is first mapped with translateToMenu; for example, a tap on the share button
        // becomes menu_share and is handled by the menu. Ids the menu does not consume fall
        // through to this switch.
        switch (v.getId()) {
            case R.id.address:
                // Uses the address location when there is an address, otherwise the event
                // location. Nothing happens without a location, and the toast appears only when
                // navigation could not start.
                LatLng location = mEvent.address == null ? mEvent.getLocation() : mEvent.address.getLocation();
                if (location == null || LocationHelper.startNavigation(activity, location.latitude, location.longitude, mEvent.name)) return;
                Context context = getContext();
                if (context != null) Toast.makeText(context, R.string.error_no_maps_app, Toast.LENGTH_SHORT).show();
                break;


            case R.id.attending:
                Object itemToAttending = v.getTag();
                // Related list rows carry their item in the view tag; missing or wrongly typed
                // tags are ignored.
                if (itemToAttending == null || !(itemToAttending instanceof Integer)) return;
                DiscoverFragment.toggleAttending(activity, (Integer) itemToAttending, new DoneHandler<Integer>() {
                    @Override
                    public void onDone(Integer data) {
                        if (mRelatedAdapter != null) mRelatedAdapter.notifyDataSetChanged();
                    }
                    @Override
                    public void onFailure(Throwable reason) { }
                });
                break;

            case R.id.attending_button:
                // The attending button is shown while the user attends, so it checks out; the
                // going button below checks in.
                LoginActivity.authorize(activity, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        attemptCheckOut();
                    }
                });
                break;

            case R.id.back_button:
                activity.finish();
                break;

            case R.id.expand:
                // Toggles and scrolls, unlike the automatic call from the height callback.
                toggleDescriptionExpanded(!mDescriptionIsExpanded, true);
                break;

            case R.id.facebook:
                String facebook = mEvent.getFacebook();
                if (TextUtils.isEmpty(facebook)) return;
                FacebookHelper.startActivity(activity, facebook);
                break;

            case R.id.going_button:
                LoginActivity.authorize(activity, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        attemptCheckIn(true);
                    }
                });
                break;

            case R.id.heart:
            case R.id.interested:
                Object itemToInterested = v.getTag();
                if (itemToInterested == null || !(itemToInterested instanceof EventHighlighted)) return;
                DiscoverFragment.toggleInterested(activity, (EventHighlighted) itemToInterested, new DoneHandler<EventHighlighted>() {
                    @Override
                    public void onDone(EventHighlighted data) {
                        if (mRelatedAdapter != null) mRelatedAdapter.notifyDataSetChanged();
                    }
                    @Override
                    public void onFailure(Throwable reason) { }
                });
                break;

            case R.id.info_report:
                // One report per fragment instance. The report needs a login and sends the dialog
                // text as a background job with the incorrect reason.
                if (mReportSent) {
                    Toast.makeText(activity, R.string.thanks_for_passing_on, Toast.LENGTH_LONG).show();
                    return;
                }
                LoginActivity.authorize(activity, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if (activity == null || mEvent == null) return;
                        final ReportContract data = new ReportContract();
                        data.event_id = mEventId;
                        data.reason = "incorrect";
                        final ReportProblemDialog dialogReport = new ReportProblemDialog(activity, null);
                        dialogReport.setListener(new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                if (activity == null || dialogReport == null) return;
                                data.comment = dialogReport.getText();
                                JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(Session.instance().getToken(), "event_info", data));
                                mReportSent = true;
                                Toast.makeText(activity, R.string.thanks_for_passing_on, Toast.LENGTH_LONG).show();
                            }
                        });
                        dialogReport.show();
                    }
                });
                break;

            case R.id.instagram:
                String instagram = mEvent.getInstagram();
                if (TextUtils.isEmpty(instagram)) return;
                InstagramHelper.startActivity(activity, instagram);
                break;

            case R.id.item_event:
                Object itemEvent = v.getTag();
                if (itemEvent == null || !(itemEvent instanceof EventHighlighted)) return;
                DiscoverFragment.lunchHighlighted(activity, (EventHighlighted) itemEvent);
                break;

            case R.id.item_music_style:
                String itemMusicStyle = (String) ViewHelper.getTag(v, String.class);
                if (TextUtils.isEmpty(itemMusicStyle)) return;
                PageActivity.startActivity(activity, itemMusicStyle, "category");
                break;

            case R.id.item_tag:
                SearchTag tag = (SearchTag) ViewHelper.getTag(v, SearchTag.class);
                if (tag == null || TextUtils.isEmpty(tag.key)) return;
                SearchFilter search = new SearchFilter();
                search.tags = new ArrayList<>();
                search.tags.add(tag.key);
                SearchActivity.startActivity(activity, search);
                break;

            case R.id.item_ticket:
                ProductV2 product = mTicketsAdapter.getItem(v);
                if (product == null) return;
                // Falls back to this event's id when the product has none.
                ProductsActivity.startActivity(activity, SearchFilter.fromEventId(product.event_id == null ? mEventId : product.event_id), product.getUuid());
                break;

            case R.id.item_user_ticket:
                final Prize prize = mUserTicketsAdapter.getItem(v);
                if (prize == null) return;
                // The done handler downloads and shows the ticket PDF; the success handler
                // requests the user tickets again.
                PrizesFragment.openPrize(activity, prize, new DoneHandler<Prize>() {
                    @Override
                    public void onDone(Prize data) {
                        PDFHelper.downloadAndShowPdf(activity, prize.getTicket(), getString(R.string.game_ticket_download_name_format, prize.title), mUserTicketsPdfDownloader);
                    }
                    @Override
                    public void onFailure(Throwable reason) {

                    }
                }, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        attemptGetUserTicketsData();
                    }
                });
                break;

            case R.id.lineup:
                Object lineupItem = mLineupAdapter.getItem(v);
                if (lineupItem == null) return;
                // Items that are not performances, such as the More item, open the full lineup.
                Performances.Performance performance = lineupItem instanceof Performances.Performance ? (Performances.Performance) lineupItem : null;
                if (performance == null) {
                    EventLineupActivity.startActivity(activity, mEvent);
                    return;
                }
                EventLineupActivity.startPerformanceActivity(activity, performance, mUI);
                break;

            case R.id.live_streams_button:
                if (!mEvent.hasLiveStreams()) return;
                // A single stream opens directly; more than one shows a dialog of the active
                // streams, sorted. Both paths open the stream through its performance.
                if (mEvent.live_streams.size() == 1) {
                    final Event.LiveStream liveStream = mEvent.live_streams.get(0);
                    if (liveStream == null) return;
                    lunchLiveStream(activity, liveStream._performance);
                } else {
                    final LiveStreamsDialog dialog = new LiveStreamsDialog(activity);
                    dialog.setEvent(mEvent);
                    dialog.setSelections(mEvent.getActiveLiveStreamsSorted());
                    dialog.setListener(new SuccessHandler() {
                        @Override
                        public void onSuccess() {
                            final Event.LiveStream selected = dialog.getSelection();
                            if (selected == null) return;
                            lunchLiveStream(activity, selected._performance);
                        }
                    });
                    dialog.show();
                }
                break;

            case R.id.page:
                Page page = mPagesAdapter.getItem(v);
                if (page == null) return;
                PageActivity.startActivity(activity, page.getUuid());
                break;

            case R.id.partyflock:
                String partyflock = mEvent.getPartyflock();
                if (TextUtils.isEmpty(partyflock)) return;
                PartyflockHelper.startActivity(activity, partyflock);
                break;

            case R.id.photo:
                EventMediaActivity.startActivity(activity, mEventId, mEvent != null ? mEvent.name : null, true);
                break;

            case R.id.review_add:
            case R.id.review_add_button:
                if (mEvent == null) return;
                // Adding a review needs canAddReview; otherwise a toast explains that only past
                // events can be reviewed.
                if (!EventReviewsFragment.canAddReview(mEvent)) {
                    Toast.makeText(activity, R.string.event_review_only_past, Toast.LENGTH_SHORT).show();
                    return;
                }
                LoginActivity.authorize(activity, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        // Started for a result, so onActivityResult can mark the event reviewed.
                        EventReviewAddActivity.startActivityForResult(EventMainFragment.this, mEventId, null);
                    }
                });
                break;

            case R.id.reviews_button:
                ReviewEvent review = mReviewsAdapter.getItem(v);
                if (review == null || review.event == null || review.event.id == null) return;
                EventReviewsActivity.startActivity(activity, mEventId, review.event.id.intValue());
                break;

            case R.id.snapchat:
                String snapchat = mEvent.getSnapchat();
                if (TextUtils.isEmpty(snapchat)) return;
                SnapchatHelper.startActivity(activity, snapchat);
                break;

            case R.id.soundcloud:
                String soundcloud = mEvent.getSoundcloud();
                if (TextUtils.isEmpty(soundcloud)) return;
                SoundcloudHelper.startActivity(activity, soundcloud);
                break;

            case R.id.sponsor:
                EventSponsorsActivity.startActivity(activity, mEventId);
                break;

            case R.id.spotify:
                String spotify = mEvent.getSpotify();
                if (TextUtils.isEmpty(spotify)) return;
                SpotifyHelper.startActivity(activity, spotify);
                break;

            case R.id.star:
            // The heart and the win game reminder both toggle the follow status after login.
            case R.id.win_game_timer_container:
                LoginActivity.authorize(activity, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        attemptToggleFollow();
                    }
                });
                break;

            case R.id.tab:
                Event.CustomTab customTab = mTabsAdapter.getItem(v);
                if (customTab == null || TextUtils.isEmpty(customTab.deeplink)) return;
                BaseActivity.startActivityFromUri(activity, Uri.parse(customTab.deeplink));
                break;

            case R.id.tickets_title:
                // Prefers the product list, opened through the tickets menu entry, and falls back
                // to the prizes screen when only the user tickets button is visible.
                if (ViewHelper.anyVisible(mTicketsRecycler)) {
                    if (mMenuWidget != null) {
                        mMenuWidget.handleClick(R.id.menu_tickets, null);
                    } else {
                        ProductsActivity.startActivity(activity, SearchFilter.fromEventId(mEventId), null);
                    }
                } else if (ViewHelper.anyVisible(mUserTicketsButtonContainer)) {
                    PrizesActivity.startActivity(activity);
                }
                break;

            case R.id.tiktok:
                String tiktok = mEvent.getTiktok();
                if (TextUtils.isEmpty(tiktok)) return;
                TiktokHelper.startActivity(activity, tiktok);
                break;

            case R.id.twitter:
                String twitter = mEvent.getTwitter();
                if (TextUtils.isEmpty(twitter)) return;
                TwitterHelper.startActivity(activity, twitter);
                break;

            case R.id.user_tickets_button:
            case R.id.user_tickets_title:
                PrizesActivity.startActivity(activity);
                break;

            case R.id.video:
                Movie movie = mVideosAdapter.getItem(v);
                if (movie == null) return;
                if (movie.isPlatformYoutube()) {
                    YouTubeHelper.startActivity(activity, YouTubeHelper.getId(movie.url, true));
                } else {
                    Tools.openBrowser(activity, movie.url);
                }
                break;

            case R.id.win_game_close:
                // Collapses the banner; setWinGameData later sets its visibility again from the
                // game state.
                ViewHelper.collapse(mWinContainer);
                break;

            case R.id.win_game_open_button:
            case R.id.win_game_open_container:
                // Ignored without a game or while a start is running. Without connectivity, a
                // dialog is shown instead.
                if (mWinGame == null || (mWinGame.v1 == null && mWinGame.v2 == null) || mStartingGame) return;
                if (!Connectivity.hasAny(activity)) {
                    new NoConnectionDialog(activity).show();
                    return;
                }
                // v2 is started when present, otherwise v1, and the button shows its progress
                // state while a start runs.
                if (mWinGame.v2 != null) {
                    mStartingGame = true;
                    if (mWinOpenButton != null) mWinOpenButton.toggleProgress(true);
                    BaseWinGameV2Fragment.performStartGame(activity, mWinGame.v2, new DoneHandler<Void>() {
                        @Override
                        public void onDone(Void data) {
                            mStartingGame = false;
                            if (mWinOpenButton != null) mWinOpenButton.toggleProgress(false);
                        }
                        @Override
                        public void onFailure(Throwable reason) {
                            mStartingGame = false;
                            if (mWinOpenButton != null) mWinOpenButton.toggleProgress(false);
                        }
                    });
                } else if (mWinGame.v1 != null) {
                    mStartingGame = true;
                    if (mWinOpenButton != null) mWinOpenButton.toggleProgress(true);
                    if (mWinGame.v1.hasReferralDeeplink()) {
                        BaseActivity.startActivityFromUri(activity, mWinGame.v1.getReferralDeeplink());
                        // The referral path clears the starting flag right after opening the link.
                        mStartingGame = false;
                        return;
                    }
                    BaseWinGameFragment.performStartGame(activity, mWinGame.v1, new DoneHandler<Void>() {
                        @Override
                        public void onDone(Void data) {
                            mStartingGame = false;
                            if (mWinOpenButton != null) mWinOpenButton.toggleProgress(false);
                        }
                        @Override
                        public void onFailure(Throwable reason) {
                            mStartingGame = false;
                            if (mWinOpenButton != null) mWinOpenButton.toggleProgress(false);
                        }
                    });
                }
                break;

            case R.id.youtube:
                String youtube = mEvent.getYoutube();
                if (TextUtils.isEmpty(youtube)) return;
                YouTubeHelper.startActivityByUrl(activity, youtube);
                break;
        }
    }

    private void attemptShowExtraStep() {
        // Clicks the view whose id came from Temp once the event views are filled. Setting -1
        // afterwards makes findViewById return null, so the step is not repeated.
        if (mRoot == null)
            return;
        if (getArguments() == null)
            return;
        View extra = mRoot.findViewById(mExtraStep);
        if (extra == null)
            return;
        onClick(extra);

        mExtraStep = -1;
    }

    private void attemptHandleDeepLinkSetStatusArgument() {
        // Acts only with an activity and a session. It checks in without opening visitors, and
        // sets follow only when the event is not already selected. Both flags are then cleared, so
        // the deep link acts once.
        if (mSetAttending || mSetInterested) {

            Activity activity = getActivity();
            if (activity == null)
                return;

            if (!Session.instance().exists())
                return;

            if (mSetAttending)
                attemptCheckIn(false);
            if (mSetInterested)
                if (mEvent != null && !SelectionsHelper.isEventSelected(mEvent.getId()))
                    attemptSetFollow(false);

            mSetAttending = false;
            mSetInterested = false;
        }
    }

    // maps a clicked view id to the id of the matching menu entry
    public int translateToMenu(int viewId) {
        // Example: a tap on the visitor photo or the visitors container maps to menu_visitors. Any
        // id without a mapping is returned unchanged.
        switch (viewId) {
            case R.id.lineup_title:
                return R.id.menu_lineup;
            case R.id.media_title:
            case R.id.photo_add:
                return R.id.menu_media;
            case R.id.reviews_title:
                return R.id.menu_reviews;
            case R.id.share_button:
            case R.id.share_top:
                return R.id.menu_share;
            case R.id.sponsors_title:
                return R.id.menu_sponsors;
            case R.id.tickets_button:
                return R.id.menu_tickets;
            case R.id.visitor_photo:
            case R.id.visitors_container:
                return R.id.menu_visitors;
            default:
                return viewId;
        }
    }

    /**
     * Owns the horizontal event menu. It wires the fixed cells, adds and removes cells for the
     * event's custom tabs, highlights the current entry, shows badges and opens the screen for
     * each entry. It also stores per-event map flags through SelectionManager.
     */
    public static class MenuWidget {


        private static final String KEY_MAP_ASKED = "KEY_MAP_ASKED";
        private static final String KEY_MAP_ACTIVATED = "KEY_MAP_ACTIVATED_v450";

        /**
         * Request code for the fine location permission, answered in onRequestPermissionResult.
         */
        public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 69;
        public static final int PERMISSIONS_REQUEST_ACCESS_BACKGROUND_LOCATION = 6969;

        private boolean mMapOpened;
        boolean settingsShown = false;

        private final Activity activity;
        private final Object recipient;
        private Event event;
        private final View root;

        private final HorizontalScrollView scroll;
        private final ViewGroup container;
        private final LayoutInflater inflater;
        private final View.OnClickListener listener;

        private final View shadow;
        private final View background;
        private UITheme ui;
        /**
         * Event id the menu works with. setEvent replaces it, and badge updates are filtered by
         * it.
         */
        private int id = 0;
        /**
         * Id of the highlighted cell; 0 until setMenu first runs.
         */
        private int currentId = 0;


        /**
         * Finds every fixed cell in root and gives each the listener and equal horizontal margins.
         * It then colors them with the event's theme, or with the default theme when there is no
         * event.
         */
        public MenuWidget(Activity act, Object rec, Event ev, int i, View rt,
                          View.OnClickListener listenerClick) {

            activity = act;
            recipient = rec;
            event = ev;
            id = i;
            root = rt;

            shadow = root.findViewById(R.id.menu_shadow);
            background = root.findViewById(R.id.menu_background);
            scroll = root.findViewById(R.id.menu_scroll);
            container = root.findViewById(R.id.menu_container);
            inflater = LayoutInflater.from(activity);
            listener = listenerClick;

            mMenuInfoContainer = root.findViewById(R.id.menu_info);
            mMenuInfoIcon = root.findViewById(R.id.menu_info_icon);
            mMenuInfoText = root.findViewById(R.id.menu_info_text);

            mMenuNotificationsContainer = root.findViewById(R.id.menu_notifications);
            mMenuNotificationsIcon = root.findViewById(R.id.menu_notifications_icon);
            mMenuNotificationsText = root.findViewById(R.id.menu_notifications_text);
            mMenuNotificationsBadge = root.findViewById(R.id.menu_notifications_badge);
            mMenuNotificationsBadgeContainer = root.findViewById(R.id.menu_notifications_badge_container);

            mMenuLineupContainer = root.findViewById(R.id.menu_lineup);
            mMenuLineupIcon = root.findViewById(R.id.menu_lineup_icon);
            mMenuLineupText = root.findViewById(R.id.menu_lineup_text);

            mMenuShareContainer = root.findViewById(R.id.menu_share);
            mMenuShareIcon = root.findViewById(R.id.menu_share_icon);
            mMenuShareText = root.findViewById(R.id.menu_share_text);

            mMenuVisitorsContainer = root.findViewById(R.id.menu_visitors);
            mMenuVisitorsIcon = root.findViewById(R.id.menu_visitors_icon);
            mMenuVisitorsText = root.findViewById(R.id.menu_visitors_text);

            mMenuMeetupContainer = root.findViewById(R.id.menu_meetup);
            mMenuMeetupIcon = root.findViewById(R.id.menu_meetup_icon);
            mMenuMeetupText = root.findViewById(R.id.menu_meetup_text);

            mMenuFeedContainer = root.findViewById(R.id.menu_feed);
            mMenuFeedIcon = root.findViewById(R.id.menu_feed_icon);
            mMenuFeedText = root.findViewById(R.id.menu_feed_text);

            mMenuTimetableContainer = root.findViewById(R.id.menu_timetable);
            mMenuTimetableIcon = root.findViewById(R.id.menu_timetable_icon);
            mMenuTimetableText = root.findViewById(R.id.menu_timetable_text);

            mMenuTicketsContainer = root.findViewById(R.id.menu_tickets);
            mMenuTicketsIcon = root.findViewById(R.id.menu_tickets_icon);
            mMenuTicketsText = root.findViewById(R.id.menu_tickets_text);

            mMenuPhotosContainer = root.findViewById(R.id.menu_media);
            mMenuPhotosIcon = root.findViewById(R.id.menu_media_icon);
            mMenuPhotosText = root.findViewById(R.id.menu_media_text);
            mMenuPhotosBadge = root.findViewById(R.id.menu_media_badge);
            mMenuPhotosBadgeContainer = root.findViewById(R.id.menu_media_badge_container);

            mMenuChatContainer = root.findViewById(R.id.menu_chat);
            mMenuChatIcon = root.findViewById(R.id.menu_chat_icon);
            mMenuChatText = root.findViewById(R.id.menu_chat_text);
            mMenuChatBadge = root.findViewById(R.id.menu_chat_badge);
            mMenuChatBadgeContainer = root.findViewById(R.id.menu_chat_badge_container);

            mMenuReviewsContainer = root.findViewById(R.id.menu_reviews);
            mMenuReviewsIcon = root.findViewById(R.id.menu_reviews_icon);
            mMenuReviewsText = root.findViewById(R.id.menu_reviews_text);

            mMenuMapContainer = root.findViewById(R.id.menu_map);
            mMenuMapIcon = root.findViewById(R.id.menu_map_icon);
            mMenuMapText = root.findViewById(R.id.menu_map_text);

            mMenuSponsorsContainer = root.findViewById(R.id.menu_sponsors);
            mMenuSponsorsIcon = root.findViewById(R.id.menu_sponsors_icon);
            mMenuSponsorsText = root.findViewById(R.id.menu_sponsors_text);


            mContainers = new View[]{
                    mMenuInfoContainer,
                    mMenuNotificationsContainer,
                    mMenuLineupContainer,
                    mMenuShareContainer,
                    mMenuVisitorsContainer,
                    mMenuMeetupContainer,
                    mMenuFeedContainer,
                    mMenuTimetableContainer,
                    mMenuTicketsContainer,
                    mMenuPhotosContainer,
                    mMenuChatContainer,
                    mMenuReviewsContainer,
                    mMenuMapContainer,
                    mMenuSponsorsContainer
            };


            ViewHelper.setClickListener(listener, mContainers);


            fitContainersToNearestHalf(activity, mContainers);

            setUI(ev == null ? null : ev.ui);
        }

        /**
         * Orders fittings by factor, then by padding, so the smallest distance to half an item
         * wins and a tie goes to the smaller padding.
         */
        public static class ContainerFitting implements Comparable<ContainerFitting> {
            public BigDecimal factor;
            public Integer padding;

            @Override
            public int compareTo(ContainerFitting containerFitting) {
                int factorCompare = factor.compareTo(containerFitting.factor);
                if (factorCompare == 0)
                    return padding.compareTo(containerFitting.padding);//minimal padding
                return factorCompare;
            }
}

        // picks the horizontal padding that makes the visible item count closest to a half item
        private void fitContainersToNearestHalf(Activity activity, View[] containers) {
            // Example at 3x density on a 1080px screen: the usable width is 1056px, the cell
            // 198px, and paddings from 12 to 30px are tried. At 18px, 1056/234 gives 4.51 and a
            // factor of 0.01, the lowest, so every cell gets 18px horizontal margins and about
            // half a cell peeks at the edge.
            int screenWidthPx = Tools.getScreenWidthPx(activity);
            screenWidthPx = screenWidthPx - Tools.dpToPx(8);
            int baseWidth = Tools.dpToPx(66);
            int basePaddingPx = Tools.dpToPx(4);
            int maxPaddingPx = Tools.dpToPx(10);
            ArrayList<ContainerFitting> list = new ArrayList<>();
            // The loop steps one pixel at a time.
            for (int p = basePaddingPx; p <= maxPaddingPx; p++) {
                BigDecimal size = BigDecimal.valueOf((double) screenWidthPx / (baseWidth + p * 2))
                        .setScale(2, RoundingMode.HALF_UP);
                BigDecimal floor = BigDecimal.ONE;
                BigDecimal point5 = new BigDecimal("0.5");
                BigDecimal floorSize = size.remainder(floor);
                BigDecimal factor = floorSize.subtract(point5).abs();

                ContainerFitting fantom = new ContainerFitting();
                fantom.padding = p;
                fantom.factor = factor;
                list.add(fantom);
            }
            Collections.sort(list);
            ContainerFitting winner = list.get(0);
            for (View container : containers) {
                // The winning padding is applied as a horizontal margin.
                ViewHelper.setMarginHorizontal(container, winner.padding);
            }
        }


        /**
         * Stores the event. With an event, it takes the event's id and updates the photo and
         * notifications badges. It then reapplies the theme, which also redraws the current cell.
         */
        public void setEvent(Event value) {
            event = value;

            if (event != null) {
                id = event.getId();
                setPhotosBadge();
                setNotificationsBadge(id);
            }

            setUI(event == null ? null : event.ui);
        }

        public void setUI(UITheme value) {
            // Without a theme, the default one is used. Dark themes hide the shadow and use a
            // darker background at 80% alpha; light themes use 90%.
            if (activity == null)
                return;

            ui = value;
            if (ui == null)
                ui = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));

            ViewHelper.setVisibleOrInvisible(shadow, !ui.isDark());
            ViewHelper.setBackgroundTintInt(background, ContextCompat
                    .getColor(activity, this.ui.isDark() ? R.color.text_black : R.color.gray_ef));

            ViewHelper.setAlpha(background, this.ui.isDark() ? 0.80f : 0.90f);

            int bgColorNormal = ContextCompat.getColor(activity, ui.isDark() ? R.color.gray_22 : R.color.text_light);
            int bgColorCurrent = ContextCompat.getColor(activity, !ui.isDark() ? R.color.gray_83 : R.color.text_light);

            // Every fixed cell is reset to the normal colors, and the current cell is highlighted
            // again at the end.
            for (View v : mContainers)
                setColors(v, bgColorNormal, bgColorCurrent);

            ViewHelper.setTextColorInt(mMenuNotificationsBadge, this.ui.getPrimaryTextColor());
            ViewHelper.setBackgroundTintInt(mMenuNotificationsBadge, this.ui.getPrimaryColor());

            ViewHelper.setTextColorInt(mMenuPhotosBadge, this.ui.getPrimaryTextColor());
            ViewHelper.setBackgroundTintInt(mMenuPhotosBadge, this.ui.getPrimaryColor());

            ViewHelper.setTextColorInt(mMenuChatBadge, this.ui.getPrimaryTextColor());
            ViewHelper.setBackgroundTintInt(mMenuChatBadge, this.ui.getPrimaryColor());

            // reload current
            setCurrent((ViewGroup) root.findViewById(currentId));
        }


        public void setMenu(int currentMenuIndex) {

            if (event != null) {
                ViewHelper.setVisible(mMenuSponsorsContainer, event.hasSponsors());

                // disabled / grey
                mMenuTicketsContainer.setEnabled(event.hasTicketLink());
                mMenuTicketsIcon.setAlpha(mMenuTicketsContainer.isEnabled() ? 1 : 0.2f);
                mMenuTicketsText.setAlpha(mMenuTicketsContainer.isEnabled() ? 1 : 0.2f);

                mMenuMapContainer.setEnabled(event.hasMap() || event.hasMapPhoto());
                mMenuMapIcon.setAlpha(mMenuMapContainer.isEnabled() ? 1 : 0.2f);
                mMenuMapText.setAlpha(mMenuMapContainer.isEnabled() ? 1 : 0.2f);

                // custom tabs
                setMenuCustom();
            }

            // adult only
            mMenuMeetupContainer.setEnabled(!Session.instance().exists() || Session.instance().isAdult());
            mMenuMeetupIcon.setAlpha(mMenuMeetupContainer.isEnabled() ? 1 : 0.2f);
            mMenuMeetupText.setAlpha(mMenuMeetupContainer.isEnabled() ? 1 : 0.2f);

            setCurrentNormal(currentMenuIndex);
        }

        private void setMenuCustom() {
            // Removes cells for tabs the event no longer has, then reuses or inflates a cell for
            // each tab, appending new ones at the end.
            if (event == null)
                return;

            ArrayList<Event.CustomTab> customTabs = event.getCustomTabs();
            refreshCustomTabs(customTabs);

            if (customTabs.isEmpty())
                return;

            for (Event.CustomTab customTab : customTabs) {
                if (customTab == null)
                    continue;

                ViewGroup cell = getCustomTabById(customTab.getId());
                if (cell == null) {
                    cell = (ViewGroup) inflater.inflate(R.layout.menu_item_event, container, false);
                    ViewHelper.setClickListener(cell, listener);
                    container.addView(cell, container.getChildCount());
                }
                MenuItemWidget item = new MenuItemWidget(cell);
                item.set(customTab, ui);
            }
        }

        private ViewGroup getCustomTabById(int id) {
            // Scans the children from the end for one whose uuid tag equals id, and returns null
            // when none matches.
            for (int i = container.getChildCount() - 1; i >= 0; i--) {
                View child = container.getChildAt(i);
                if (child == null || !(child instanceof ViewGroup))
                    continue;

                Object tag = child.getTag(R.id.tag_id_uuid);
                if (tag == null || !(tag instanceof Integer))
                    continue;

                Integer customTabId = (Integer) tag;
                if (customTabId == null || customTabId != id)
                    continue;

                return ((ViewGroup) child);
            }
            return null;
        }

        private void refreshCustomTabs(ArrayList<Event.CustomTab> customTabs) {
            // The notifications cell shows only when the event has the notifications custom tab
            // key.
            ViewHelper.setVisible(mMenuNotificationsContainer, event != null && event.hasCustomTabKeyNotifications());

            // Walks backwards so removeViewAt does not shift the indexes still to be visited. Only
            // children with an Integer uuid tag, which are the custom tab cells, are candidates.
            for (int i = container.getChildCount() - 1; i >= 0; i--) {
                View child = container.getChildAt(i);
                if (child == null)
                    continue;

                Object tag = child.getTag(R.id.tag_id_uuid);
                if (tag == null || !(tag instanceof Integer))
                    continue;

                Integer customTabId = (Integer) tag;
                if (!Event.containsCustomTab(customTabs, customTabId))
                    container.removeViewAt(i);
            }
        }

        int dialogShown = 0;


        private void setCurrentNormal(int id) {
            // The previous cell is reset only when it differs and one was set; then the new id is
            // highlighted.
            if (currentId != id && currentId != 0)
                setNormal((ViewGroup) root.findViewById(currentId));
            currentId = id;
            setCurrent((ViewGroup) root.findViewById(id));
        }


        private void setPhotosBadge() {
            // Unseen photos are the event's photo count minus the count stored as seen for this
            // id. Example: 130 photos with 20 seen show 99+, while 10 seen of 8 is clamped to 0
            // and hides the badge.
            if (event == null) {
                ViewHelper.setVisible(mMenuPhotosBadge, false);
                return;
            }
            int newBadgeValue = EventsRepository.PhotosBadgeManager.instance().get(id);
            int setNew = event.getPhotosCount() - newBadgeValue;
            if (setNew < 0)
                setNew = 0;
            ViewHelper.set(mMenuPhotosBadge, setNew > 99 ? "99+" : ("" + setNew));
            ViewHelper.setVisible(mMenuPhotosBadge, setNew > 0);
        }

        public void clearBadgePhotos() {
            if (event == null)
                return;
            // Marks all current photos of this event as seen, so setPhotosBadge shows 0
            // afterwards.
            EventsRepository.PhotosBadgeManager.instance().set(event.getId(), event.getPhotosCount());
        }

        public void setChatBadge(int eventId, boolean show) {
            // Updates for other events are ignored.
            if (id != eventId)
                return;
            ViewHelper.setVisible(mMenuChatBadge, show);
        }

        /*
         *       Notifications
         */

        public void setNotificationsBadgeCheck(int eventId) {
            // Only posts a NotificationsAPI.RequestGet on the bus; the badge changes when
            // setNotificationsBadge runs later.
            BusProvider.instance().post(new NotificationsAPI.RequestGet());
        }

        public void setNotificationsBadge(int eventId) {
            // Reads this event's unread count from the notifications database. Negative values
            // count as 0, and anything over 99 shows 99+.
            if (id != eventId)
                return;
            long newBadgeValue = NotificationsDatabase.instance()
                    .getEventUnreadCount(eventId);
            if (newBadgeValue < 0)
                newBadgeValue = 0;
            ViewHelper.set(mMenuNotificationsBadge, newBadgeValue > 99 ? "99+" : ("" + newBadgeValue));
            ViewHelper.setVisible(mMenuNotificationsBadge, newBadgeValue > 0);
        }


        private void setColors(View container, ImageView icon, TextView text, int bgColorIdDefault, int bgColorIdEnabled) {
            // The container is tinted with the first color; the icon and text get the second.
            ViewHelper.setBackgroundTintInt(container, bgColorIdDefault);
            ViewHelper.setTintInt(icon, bgColorIdEnabled);
            ViewHelper.setTextColorInt(text, bgColorIdEnabled);
        }

        /**
         * Fixed cells, in the order they get their listener, margins and colors.
         */
        private final View[] mContainers;

        private View mMenuInfoContainer;
        private ImageView mMenuInfoIcon;
        private TextView mMenuInfoText;

        private View mMenuLineupContainer;
        private ImageView mMenuLineupIcon;
        private TextView mMenuLineupText;

        private View mMenuNotificationsContainer;
        private ImageView mMenuNotificationsIcon;
        private TextView mMenuNotificationsText;
        private TextView mMenuNotificationsBadge;
        private View mMenuNotificationsBadgeContainer;

        private View mMenuShareContainer;
        private ImageView mMenuShareIcon;
        private TextView mMenuShareText;

        private View mMenuVisitorsContainer;
        private ImageView mMenuVisitorsIcon;
        private TextView mMenuVisitorsText;

        private View mMenuMeetupContainer;
        private ImageView mMenuMeetupIcon;
        private TextView mMenuMeetupText;

        private View mMenuFeedContainer;
        private ImageView mMenuFeedIcon;
        private TextView mMenuFeedText;

        private View mMenuTimetableContainer;
        private ImageView mMenuTimetableIcon;
        private TextView mMenuTimetableText;

        private View mMenuTicketsContainer;
        private ImageView mMenuTicketsIcon;
        private TextView mMenuTicketsText;

        private View mMenuPhotosContainer;
        private ImageView mMenuPhotosIcon;
        private TextView mMenuPhotosText;
        private TextView mMenuPhotosBadge;
        private View mMenuPhotosBadgeContainer;

        private View mMenuChatContainer;
        private ImageView mMenuChatIcon;
        private TextView mMenuChatText;
        private TextView mMenuChatBadge;
        private View mMenuChatBadgeContainer;

        private View mMenuReviewsContainer;
        private ImageView mMenuReviewsIcon;
        private TextView mMenuReviewsText;

        private View mMenuMapContainer;
        private ImageView mMenuMapIcon;
        private TextView mMenuMapText;

        private View mMenuSponsorsContainer;
        private ImageView mMenuSponsorsIcon;
        private TextView mMenuSponsorsText;

        /**
         * Wraps a custom tab cell and finds its icon, text and badge views by their view tags.
         */
        public static class MenuItemWidget {
            private final ViewGroup mMenuItemContainer;
            private ImageView mMenuItemIcon;
            private TextView mMenuItemText;
            private View mMenuItemBadgeContainer;
            private TextView mMenuItemBadge;

            public MenuItemWidget(ViewGroup container) {
                mMenuItemContainer = container;
                mMenuItemIcon = (ImageView) ViewHelper.findViewByTag(container, "icon");
                mMenuItemText = (TextView) ViewHelper.findViewByTag(container, "text");
                mMenuItemBadgeContainer = ViewHelper.findViewByTag(container, "badge_container");
                mMenuItemBadge = (TextView) ViewHelper.findViewByTag(container, "badge");
            }

            public void set(@Nullable Event.CustomTab customTab, @Nullable UITheme ui) {
                // Shows the cell only for a non-null tab and stores the tab's deep link and id as
                // tags. handleClick reads the deep link; getCustomTabById and refreshCustomTabs
                // read the id. An empty icon URL or a failed load shows the info icon.
                if (mMenuItemContainer == null) {
                    return;
                }
                Context context = mMenuItemContainer.getContext();
                if (context == null) {
                    return;
                }
                boolean visible = ViewHelper.setVisible(mMenuItemContainer, customTab != null);
                mMenuItemContainer.setTag(R.id.tag_id_deeplink, customTab != null ? customTab.deeplink : null);
                mMenuItemContainer.setTag(R.id.tag_id_uuid, customTab != null ? Integer.valueOf(customTab.getId()) : null);
                if (visible == false) {
                    return;
                }
                ViewHelper.setBackgroundTintInt(mMenuItemContainer, ContextCompat.getColor(context,
                        (ui != null && ui.isDark() ? R.color.gray_22 : R.color.text_light)));
                if (! TextUtils.isEmpty(customTab.icon)) {
                    int size = Tools.dpToPx(24);
                    RequestCreator creator = Picasso.get().load(customTab.icon).noFade().resize(size, size).centerCrop();
                    ViewHelper.setPicasso(mMenuItemIcon, creator, false, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {

                        }
                        @Override
                        public void onError(Exception e) {
                            ViewHelper.setImageResource(mMenuItemIcon, R.drawable.ic_event_toolbar_info);
                        }
                    });
                } else {
                    ViewHelper.setImageResource(mMenuItemIcon, R.drawable.ic_event_toolbar_info);
                }
                ViewHelper.setTint(mMenuItemIcon, (ui != null && ui.isDark() ? R.color.text_light : R.color.gray_83));
                ViewHelper.set(mMenuItemText, customTab.name);
                ViewHelper.setTextColor(mMenuItemText, (ui != null && ui.isDark() ? R.color.text_light : R.color.gray_83));
            }
        }

        private void setColors(@NonNull View container, int iconColor, int textColor) {
            // Matches the fixed cells by id; other ids, such as custom tab cells, are left
            // unchanged.
            switch (container.getId()) {
                case R.id.menu_chat: {
                    setColors(container, mMenuChatIcon, mMenuChatText, iconColor, textColor);
                    break;
                }
                case R.id.menu_feed: {
                    setColors(container, mMenuFeedIcon, mMenuFeedText, iconColor, textColor);
                    break;
                }
                case R.id.menu_info: {
                    setColors(container, mMenuInfoIcon, mMenuInfoText, iconColor, textColor);
                    break;
                }
                case R.id.menu_lineup: {
                    setColors(container, mMenuLineupIcon, mMenuLineupText, iconColor, textColor);
                    break;
                }
                case R.id.menu_map: {
                    setColors(container, mMenuMapIcon, mMenuMapText, iconColor, textColor);
                    break;
                }
                case R.id.menu_media: {
                    setColors(container, mMenuPhotosIcon, mMenuPhotosText, iconColor, textColor);
                    break;
                }
                case R.id.menu_meetup: {
                    setColors(container, mMenuMeetupIcon, mMenuMeetupText, iconColor, textColor);
                    break;
                }
                case R.id.menu_notifications: {
                    setColors(container, mMenuNotificationsIcon, mMenuNotificationsText,
                            iconColor, textColor);
                    break;
                }
                case R.id.menu_reviews: {
                    setColors(container, mMenuReviewsIcon, mMenuReviewsText, iconColor, textColor);
                    break;
                }
                case R.id.menu_share: {
                    setColors(container, mMenuShareIcon, mMenuShareText, iconColor, textColor);
                    break;
                }
                case R.id.menu_sponsors: {
                    setColors(container, mMenuSponsorsIcon, mMenuSponsorsText,
                            iconColor, textColor);
                    break;
                }
                case R.id.menu_tickets: {
                    setColors(container, mMenuTicketsIcon, mMenuTicketsText, iconColor, textColor);
                    break;
                }
                case R.id.menu_timetable: {
                    setColors(container, mMenuTimetableIcon, mMenuTimetableText,
                            iconColor, textColor);
                    break;
                }
                case R.id.menu_visitors: {
                    setColors(container, mMenuVisitorsIcon, mMenuVisitorsText, iconColor, textColor);
                    break;
                }
            }
        }

        public void setNormal(@Nullable ViewGroup container) {
            if (container == null) {
                return;
            }
            Context context = container.getContext();
            // Normal colors follow the theme's darkness. The media and chat badges come back when
            // those cells stop being current.
            int icon = ContextCompat.getColor(context, ui != null && ui.isDark() ? R.color.gray_22 : R.color.text_light);
            int text = ContextCompat.getColor(context, ui != null && ui.isDark() ? R.color.text_light : R.color.gray_83);
            setColors(container, icon, text);
            if (container.getId() == R.id.menu_media) {
                ViewHelper.setVisible(mMenuPhotosBadgeContainer, true);
            } else if (container.getId() == R.id.menu_chat) {
                ViewHelper.setVisible(mMenuChatBadgeContainer, true);
            }
        }

        public void setCurrent(@Nullable ViewGroup container) {
            if (container == null) {
                return;
            }
            // Highlights the cell with the theme's primary colors, scrolls it to the center and
            // hides the badge of the cell that is now current.
            setColors(container, ui.getPrimaryColor(), ui.getPrimaryTextColor());
            ViewHelper.scrollToViewCentered(scroll, container);
            if (container.getId() == R.id.menu_media) {
                ViewHelper.setVisible(mMenuPhotosBadgeContainer, false);
            } else if (container.getId() == R.id.menu_chat) {
                ViewHelper.setVisible(mMenuChatBadgeContainer, false);
            } else if (container.getId() == R.id.menu_notifications) {
                ViewHelper.setVisible(mMenuNotificationsBadgeContainer, false);
            }
        }

        public boolean handleClick(int menuId, View view) {
            // Overload with tab 0, back false and no group id.
            return handleClick(menuId, view, 0, false, null);
        }

        public boolean handleClick(int menuId, View view, int tab, boolean back, String groupId) {
            // Returns true when the click is consumed; a click on the current cell does nothing
            // but still counts as consumed. Unknown ids, and most entries when there is no event,
            // return false so the fragment can handle the click.
            if (activity == null)
                return false;
            if (menuId == currentId) {
                return true;
            }
            switch (menuId) {
                case R.id.menu_info: {
                    if (event == null)
                        return false;
                    EventMainActivity.startActivity(activity, id, null, event);
                    break;
                }
                case R.id.menu_lineup: {
                    if (event == null)
                        return false;
                    EventLineupActivity.startActivity(activity, event);
                    break;
                }
                case R.id.menu_reviews: {
                    if (event == null)
                        return false;
                    EventReviewsActivity.startActivity(activity, event.getId(), event.getId());
                    break;
                }
                case R.id.menu_sponsors: {
                    if (event == null)
                        return false;
                    EventSponsorsActivity.startActivity(activity, event.getId());
                    break;
                }
                case R.id.menu_visitors: {
                    if (event == null)
                        return false;
                    if (activity instanceof EventVisitorsActivity) {
                        ((EventVisitorsActivity) activity).postChangeTab(0, null);
                    } else {
                        EventVisitorsActivity.startActivity(activity, id, event.name, event, tab);
                    }
                    break;
                }
                case R.id.menu_meetup: {
                    if (event == null)
                        return false;
                    LoginActivity.authorize(activity, new SuccessHandler() {
                        @Override
                        public void onSuccess() {
                            if (activity == null)
                                return;
                            if (activity instanceof EventVisitorsActivity) {
                                ((EventVisitorsActivity) activity).postChangeTab(1, null);
                            } else {
                                EventVisitorsActivity.startActivity(activity, id, event.name, event, 1);
                            }
                        }
                    });
                    break;
                }
                case R.id.menu_feed: {
                    if (id <= 0)
                        return false;
                    PageActivity.startActivity(activity, id, "event");
                    break;
                }
                case R.id.menu_timetable: {
                    EventTimetableActivity.startActivity(activity, event);
                    break;
                }
                case R.id.menu_tickets: {
                    if (event == null || !event.hasTicketLink()) {
                        Toast.makeText(activity, R.string.event_no_tickets, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    // Deep-link ticket links open inside the app and others open in the browser;
                    // each choice records a stat.
                    if (event.isTicketDeeplink()) {
                        StatManager.getInstance().save("Ticket Shop");
                        BaseActivity.startActivityFromUri(activity, Uri.parse(event.ticket_link));
                    } else {
                        StatManager.getInstance().save("Ticket Provider");
                        Tools.openBrowser(activity, event.ticket_link);
                    }
                    break;
                }
                case R.id.menu_media: {
                    if (event == null)
                        return false;
                    EventMediaActivity.startActivity(activity, id, event.name, back);
                    break;
                }
                case R.id.menu_map: {
                    if (event == null)
                        return false;
                    // Returns true after showing the fallback when the map could not open, and
                    // false when the map screen was started.
                    if (! openMap(true, groupId)) {
                        lunchFallbackEventMap();
                        return true;
                    }
                    return false;
                }
                case R.id.menu_chat: {
                    if (event == null)
                        return false;
                    ChatEventBadgeManager.instance().setCurrentAsUser(id);
                    EventChatsActivity.startActivity(activity, id);
                    break;
                }
                case R.id.menu_share: {
                    if (event == null)
                        return false;
                    InviteDialog inviteDialog = new InviteDialog(activity);
                    inviteDialog.setObjectId(event.getId());
                    inviteDialog.setSharingContext("event");
                    inviteDialog.show();
                    break;
                }
                case R.id.menu_notifications: {
                    if (event == null)
                        return false;
                    EventNotificationsActivity.startActivity(activity, id);
                    break;
                }
                case R.id.menu_item_custom: {
                    if (view == null)
                        return false;
                    // Custom cells keep their deep link as a view tag set by MenuItemWidget.
                    Object object = view.getTag(R.id.tag_id_deeplink);
                    if (object == null || ! (object instanceof String))
                        return false;
                    String deeplink = (String)object;
                    if (TextUtils.isEmpty(deeplink))
                        return false;
                    return BaseActivity.startActivityFromUri(activity, Uri.parse(deeplink));
                }
                default: {
                    return false;
                }
            }
            return true;
        }

        public boolean openMap(boolean realOpen, String groupId) {
            // Opens the map only with a session and a map. A non-empty group id is placed in Temp
            // for the map screen.
            if (activity == null)
                return false;
            if (event == null)
                return false;
            if (! Session.instance().exists() || ! event.hasMap())
                return false;

            if (! TextUtils.isEmpty(groupId)) {
                IntentStarterActivity.Temp.getInstance().joinGroupId = groupId;
            }
            EventMapActivity.startActivity(activity, event);

            return true;
        }

        public static void askForMapPermission(@Nullable Object recipient, @NonNull Activity activity) {
            // Asks only for fine location, and only when it is missing; the answer comes back
            // through onRequestPermissionResult.
            Set<String> permissions = new HashSet<>();
            if (! Tools.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            Tools.askForPermissionUnknown(recipient, permissions.toArray(new String[0]), PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }

        private boolean hasMapBeenAskedFor(int eventId) {
            return new SelectionManager(activity, "KEY_MAP_ASKED").isSelected(eventId);
        }

        public static void setMapAskedFor(Activity activity, int eventId, boolean enable) {
            // Adds or removes one event id in the asked store.
            if (enable) {
                new SelectionManager(activity, "KEY_MAP_ASKED").select(eventId);
            } else {
                new SelectionManager(activity, "KEY_MAP_ASKED").unselect(eventId);
            }
        }

        public void setMapAskedFor(int eventId, boolean enable) {
            setMapAskedFor(activity, eventId, enable);
        }

        private void lunchFallbackEventMap() {
            // Shows the map photo full screen when there is one; otherwise a toast says there is
            // no map.
            if (event.hasMapPhoto()) {
                PhotoFullActivity.startActivity(activity, null, event.map_photo);
            } else {
                Toast.makeText(activity, R.string.event_no_map, Toast.LENGTH_SHORT).show();
            }
        }

        public void openMapInternal() {
            // Replays the map cell click; used after the permission is granted.
            if (event == null)
                return;
            handleClick(mMenuMapContainer.getId(), mMenuMapContainer);
        }

        public boolean hasMapActivated(int eventId) {
            // Per-event activation flag read from the activated store.
            return new SelectionManager(activity, "KEY_MAP_ACTIVATED_v450").isSelected(eventId);
        }

        public void setMapActivated(boolean activated) {
            setMapActivated(activity, id, activated);
        }

        public static void setMapActivated(Context activity, int eventId, boolean activated) {
            // Activation adds one event id. Deactivation clears the whole store, so every event
            // loses its activation.
            if (activated) {
                new SelectionManager(activity, "KEY_MAP_ACTIVATED_v450").select(eventId);
            } else {
                new SelectionManager(activity, "KEY_MAP_ACTIVATED_v450").clear();
            }
        }

        public boolean onSuccess(int targetType) {
            // Type 6 starts the map screen, and type 7 asks for fine location through the
            // recipient. Both need an activity and an event.
            if (activity == null)
                return false;
            if (event == null)
                return false;
            switch (targetType) {
                case 6: {
                    EventMapActivity.startActivity(activity, event);
                    return true;
                }
                case 7: {
                    if (recipient == null)
                        return false;
                    Tools.askForPermissionUnknown(recipient, Manifest.permission.ACCESS_FINE_LOCATION, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                    return true;
                }
            }
            return false;
        }

        public boolean onFailure(int targetType) {
            // Both types show the fallback map instead.
            if (activity == null)
                return false;
            if (event == null)
                return false;
            switch (targetType) {
                case 6:
                case 7: {
                    lunchFallbackEventMap();
                    return true;
                }
                default: {
                    return false;
                }
            }
        }

        /**
         * PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION is the same one used by askForMapPermission. A denial still returns
         * true, so the caller treats the result as consumed. On a grant the map click path is
         * re-run after 300 ms.
         */
        public boolean onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
            switch (requestCode) {
                // Other request codes return false, so the caller handles them.
                case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                    if (! Tools.isPermissionGranted(requestCode, permissions, grantResults, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION))
                        return true;
                    new Handler().postDelayed(this::openMapInternal, 300);
                    return true;
                }
                default: {
                    return false;
                }
            }
        }

        private void lunchInteractiveEventMapForReal() {
            TrackerManager.instance().setDefaultMode();
            setMapActivated(true);
            lunchInteractiveEventMap();
        }

        private void lunchInteractiveEventMap() {
            if (activity == null)
                return;
            if (! LocationPermissionHelper.hasBackgroundLocationPermission(activity)) {
                if (dialogShown < 2) {
                    MapNoPermissionsQuestionDialog dialog = new MapNoPermissionsQuestionDialog(activity);
                    dialog.setListener(new SuccessHandler() {
                        @Override
                        public void onSuccess() {// yes
                            if (recipient == null)
                                return;
                            askForMapPermission(recipient, activity);
                            dialogShown++;
                        }

                        @Override
                        public void onFailure() {// no
                            setMapActivated(false);
                            lunchFallbackEventMap();
                            dialogShown++;
                        }
                    });
                    dialog.show();
                } else if (! settingsShown) {
                    // After two declined prompts, send the user to the app's system settings once
                    settingsShown = true;
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
                return;
            }
            TrackerSettings.setOffDate(event.getEventMapMaxDate());
            TrackerSettings.setOnDate(event.getEventMapMinDate(), false);
            TrackerSettings.setOffNotificationShown(false);
            if (! mMapOpened) {
                EventMapActivity.startActivity(activity, event);
                mMapOpened = true;
                new Handler().postDelayed(() -> mMapOpened = false, 2000);
            }
        }

        public void handleMapOpenAfterStart(String groupId) {
            // Opens the map only when the event has a map that is enabled now and set to show
            // automatically.
            if (event.hasMap() == false)
                return;
            if (event.isEventMapEnabledNow() == false)
                return;
            if (event.autoShowMap() == false)
                return;
            openMap(false, groupId);
        }
}
}
