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

/**
 * Fragment for one event, identified by the event id argument set in instance(). It is also the
 * click listener for its own views.
 */
public class EventMainFragment extends BaseFragment implements View.OnClickListener {
	// data fields
	private Event mEvent;
	/**
	 * Starts false for each new fragment instance.
	 */
	private boolean mReportSent = false;
	private WinGameEventResponse mWinGame = null;

	private boolean mDetails = false;
	private boolean mDescriptionIsExpanded = false;
	private boolean mDescriptionIsExpanding = false;
	private boolean mBackgroundColorSet = false;
	private String mEventPermalink;
	private String mEventMovie;
	private String mJoinGroupId;
	private UITheme mUI;
	private String mLang;
	private VariablesResponse mVariables;
	private FacebookEventRsvpRequester mFacebookRsvpRequester;
	private GoogleApiClient mClient;
	/**
	 * Both flags start false for each new fragment instance.
	 */
	private boolean mSetAttending = false;
	private boolean mSetInterested = false;

	// UI elements
	private View mRoot;
	private ViewGroup mSectionsContainer;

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
	private EventMainCustomTabsRecyclerAdapter mTabsAdapter;
	private EventMainVisitorsRecyclerAdapter mVisitorsAdapter;
	private EventMainSponsorsRecyclerAdapter mSponsorsAdapter;
	private EventMainPagesRecyclerAdapter mPagesAdapter;

	private View mLineupContainer;
	private TextView mLineupTitle;
	private PreCachingGridLayoutManager mLineupLayoutManager;
	private RecyclerView mLineupRecycler;
	private int mLineupItemWidth;

	private View mTicketsContainer;
	private TextView mTicketsTitle;
	private PreCachingGridLayoutManager mTicketsLayoutManager;
	private RecyclerView mTicketsRecycler;
	private EventMainTicketsRecyclerAdapter mTicketsAdapter;
	private EventMainPerformancesRecyclerAdapter mLineupAdapter;

	private View mUserTicketsContainer;
	private TextView mUserTicketsTitle;
	private View mUserTicketsButtonContainer;
	private TextView mUserTicketsButtonText;
	private ImageView mUserTicketsButtonIcon;
	private TextView mUserTicketsButtonButton;
	private RecyclerView mUserTicketsRecycler;
	private EventMainUserTicketsRecyclerAdapter mUserTicketsAdapter;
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
	private EventMainReviewsRecyclerAdapter mReviewsAdapter;
	private RecyclerView mVideosRecycler;
	private EventMainVideosRecyclerAdapter mVideosAdapter;
	private EventMainPhotosRecyclerAdapter mPhotosAdapter;

	private int mPhotoWidthPx;

	private float mPhotoMaxScale;
	private int mPhotoMaxWidthPx;

	private boolean ongoing;
	private boolean future;
	private boolean past;

	private ImageView mShareTop;

	private int mScrollHeightPx;
	private int mScreenWidthPx;

	private boolean mAlreadyReviewed;
	private boolean mOpenMapImmediatelyIfRelevant;
	private int mUserId;
	private int mEventId;
	private int mPerformanceIdToShow;
	private int mVisitorsTabIndexToShow;
	private int mExtraStep;

	private int dp4;
	private int dp28;

	/**
	 * Saved playback state for the video player: whether to play when ready, which media item, and
	 * the position in milliseconds. The defaults mean playback starts at once, on the first item,
	 * from the beginning.
	 */
	private boolean mVideoPlayerPlayWhenReady = true; // VideoPlayer
	private int mVideoPlayerCurrentMediaItemIndex = 0; // VideoPlayer
	private long mVideoPlayerCurrentPosition = 0L; // VideoPlayer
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
	private ElapsedTimer mWinGameTimer;
	/**
	 * Primitive field, so it starts false until set.
	 */
	private boolean mStartingGame;
	private MenuWidget mMenuWidget;

	/**
	 * Only the event id is copied from b into the new arguments, so any other extras in b are
	 * dropped. If b lacks the key, getInt yields 0 and the fragment receives event id 0.
	 */
	public static EventMainFragment instance(Bundle b) {
		EventMainFragment f = new EventMainFragment();
		Bundle args = new Bundle();
		args.putInt("com.bravelin.extra.EVENTID", b.getInt("com.bravelin.extra.EVENTID"));
		f.setArguments(args);
		return f;
	}

	@Override
	public void onSuccess(int mode) {
		// The menu widget gets first chance at the result. When it reports the mode as handled,
		// the base class is skipped, so a mode is never processed twice. mMenuWidget must be
		// assigned before any result arrives.
		if (mMenuWidget.onSuccess(mode)) return;
		super.onSuccess(mode);
	}

	@Override
	public void onFailure(int mode) {
		// Same rule as onSuccess: a failure the menu widget handles never reaches the base class.
		if (mMenuWidget.onFailure(mode)) return;
		super.onFailure(mode);
	}

	/**
	 * A null performance is ignored. Otherwise it defers to the stream overload, which applies its
	 * own null and URL checks to performance._live_stream.
	 */
	public static void lunchLiveStream(Activity activity, Performances.Performance performance) {
		if (performance == null) return;
		lunchLiveStream(activity, performance._live_stream);
	}

	/**
	 * Does nothing, and reports nothing, when the stream is null or has no URL.
	 */
	public static void lunchLiveStream(Activity activity, Event.LiveStream _live_stream) {
		if (_live_stream == null) return;
		if (!_live_stream.hasUrl()) return;
		// A short-lived token is only requested when the stream has an app URL and a session
		// exists. In every other case the URL opens directly, with no network call.
		if (!_live_stream.hasAppicUrl() || !Session.instance().exists()) {
			UrlWithTokenHelper.openUrl(activity, _live_stream.getUrl());
			return;
		}
		// Fetch a short-lived token first so the stream URL can be opened authenticated
		AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken()).getTokenShortLived().enqueue(new Callback<TokenShortLivedResponse>() {
			@Override
			public void onResponse(Call<TokenShortLivedResponse> call, Response<TokenShortLivedResponse> response) {
				TokenShortLivedResponse body = null;
				if (!response.isSuccessful()) {
					APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
				} else {
					body = response.body();
				}
				// A failed response leaves body null, so the stream still opens, just without a
				// token. An error is logged, but the user is never blocked from the stream.
				UrlWithTokenHelper.openUrl(activity, _live_stream.getUrl(), body != null ? body.token : null);
			}

			@Override
			public void onFailure(Call<TokenShortLivedResponse> call, Throwable t) {
				APIFabricLoggingInterceptor.logAPIException(call.request(), t);
				// A network failure falls back to the plain URL, so the stream opens whether or
				// not the token request works.
				UrlWithTokenHelper.openUrl(activity, _live_stream.getUrl());
			}
		});
	}

}
