package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import com.bravelin.R;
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
import com.bravelin.api.data.Event;
import com.bravelin.api.data.UITheme;
import com.bravelin.session.Session;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.PDFHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.facebook.FacebookEventRsvpRequester;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.ui.ElapsedTimer;
import com.bravelin.tools.ui.WebViewHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.EventVisitorsActivity;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.bravelin.view.widget.recyclerview.PreCachingGridLayoutManager;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.bravelin.view.widget.timetable.ResponsiveObservableScrollView;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The event detail screen. It is built from the event id passed in the arguments, and this
 * fragment is the click listener for every tappable view.
 */
public class EventMainFragment extends BaseFragment implements View.OnClickListener {
    private GoogleApiClient mClient;

    private PreCachingGridLayoutManager mLineupLayoutManager;
    private PreCachingGridLayoutManager mTicketsLayoutManager;
    private LinearLayoutManager mTabsLayoutManager;
    private LinearLayoutManager mSponsorsLayoutManager;
    private MenuWidget mMenuWidget;

    private View mRoot;
    private ImageView mCloseButton;
    private ImageView mStarView;
    private ImageView mShareTop;
    private int mScreenWidthPx;
    private int mPhotoMaxWidthPx;
    private float mPhotoMaxScale;
    private int mPhotoWidthPx;
    private ImageView mPhotoView;
    private ResponsiveObservableScrollView mScroll;
    /**
     * 0 means the scroll view has not been measured yet; see the scroll listener.
     */
    private int mScrollHeightPx;
    private ViewGroup mSectionsContainer;
    private TextView mNameView;
    private View mLiveStreamsButton;
    private TextView mLiveStreamsButtonText;
    private View mTicketsButton;
    private TextView mTicketsButtonText;
    private View mButtonsContainer;
    private View mGoingButton;
    private TextView mGoingButtonText;
    private View mAttendingButton;
    private View mAttendingButtonBackground;
    private TextView mAttendingButtonText;
    private View mReviewButton;
    private TextView mReviewButtonText;

    private View mVisitorsContainer;

    private View mLineupContainer;
    private TextView mLineupTitle;
    private EventMainPerformancesRecyclerAdapter mLineupAdapter;
    private RecyclerView mLineupRecycler;

    private View mTabsContainer;
    private TextView mTabsTitle;
    private EventMainCustomTabsRecyclerAdapter mTabsAdapter;
    private RecyclerView mTabsRecycler;

    private View mSponsorsContainer;
    private TextView mSponsorsTitle;
    private EventMainSponsorsRecyclerAdapter mSponsorsAdapter;
    private RecyclerView mSponsorsRecycler;

    private View mMediaContainer;
    private TextView mMediaTitle;
    private View mMediaAddContainer;
    private View mMediaAddPhotoContainer;
    private ImageView mMediaAddPhotoIcon;
    private TextView mMediaAddPhotoText;
    private EventMainPhotosRecyclerAdapter mPhotosAdapter;
    private RecyclerView mPhotosRecycler;

    private View mReviewsContainer;
    private TextView mReviewsTitle;
    private View mReviewsAddContainer;
    private ImageView mReviewsAddIcon;
    private TextView mReviewsAddText;
    private EventMainReviewsRecyclerAdapter mReviewsAdapter;
    private RecyclerView mReviewsRecycler;

    private View mTicketsContainer;
    private TextView mTicketsTitle;
    private EventMainTicketsRecyclerAdapter mTicketsAdapter;
    private RecyclerView mTicketsRecycler;

    private View mUserTicketsContainer;
    private EventMainUserTicketsRecyclerAdapter mUserTicketsAdapter;
    private PDFHelper.PDFDownloader mUserTicketsPdfDownloader;
    private View mUserTicketsButtonContainer;
    private ImageView mUserTicketsButtonIcon;
    private TextView mUserTicketsButtonText;
    private TextView mUserTicketsButtonButton;

    private View mInfoContainer;
    private TextView mInfoTitle;
    private View mInfoReport;
    private ImageView mInfoReportIcon;
    private TextView mInfoReportText;
    private TextView mInfoTime;
    private TextView mInfoAddress;
    private WebView mInfoDescription;
    private View mInfoDescriptionExpandContainer;
    private TextView mInfoDescriptionExpandText;
    private ImageView mInfoDescriptionExpandIcon;
    /**
     * Height in pixels above which the description is collapsed and the expand control is shown.
     */
    private int mInfoDescriptionCollapsedHeight;

    private boolean mDescriptionIsExpanded;

    private View mAttributesContainer;
    private ViewGroup mAttributes;
    private ImageView mAttributeWheelchair;
    private ImageView mAttributeCreditCart;
    private TextView mAttributeAge;
    private ImageView mAttributeCoatHanging;
    private ImageView mAttributeParking;

    private View mMusicStylesContainer;
    private ViewGroup mMusicStyles;
    private ViewGroup mTagsContainer;

    private View mSocialContainer;
    private TextView mSocialTitle;
    private ImageView mFacebookView;
    private ImageView mTwitterView;
    private ImageView mInstagramView;
    private ImageView mSoundcloudView;
    private ImageView mSnapchatView;
    private ImageView mSpotifyView;
    private ImageView mTiktokView;
    private ImageView mPartyflockView;

    private View mRelatedContainer;
    private TextView mRelatedTitle;
    private MainScrollableListRecyclerAdapter mRelatedAdapter;
    private RecyclerView mRelatedRecycler;

    private View mPagesContainer;
    private TextView mPagesTitle;
    private EventMainPagesRecyclerAdapter mPagesAdapter;
    private RecyclerView mPagesRecycler;

    private FacebookEventRsvpRequester mFacebookRsvpRequester;

    private int mEventId;
    private Event mEvent;

    private UITheme mUI;
    private String mLang;
    private int dp4;
    private int dp28;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A one-element array lets the anonymous handler set the flag from inside the callback.
        // The flag is only checked after the activity checks below.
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

        // Without an activity there is nothing to finish, so the bare view is returned. Every
        // other failure below finishes the hosting activity and returns the view unpopulated.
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

        // 0 is both the default for a missing extra and a rejected id, so a missing id and an id
        // of 0 are treated the same way.
        mEventId = extras.getInt("com.bravelin.extra.EVENTID", 0);
        if (mEventId == 0) {
            activity.finish();
            return view;
        }

        dp4 = Tools.dpToPx(4);
        dp28 = Tools.dpToPx(22);
        mUI = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));
        mVariables = AssetsManager.getVariablesSafe(activity);
        mLang = AppLanguage.getTwoLetter();
        mScreenWidthPx = Tools.getScreenWidthPx(activity);
        // The header photo is 66% of the screen width and may grow until it is 48dp narrower than
        // the screen. Example: a 1080 px screen at density 3 gives 712 px, a maximum of 936 px and
        // a maximum scale of about 1.31.
        mPhotoWidthPx = (int) (mScreenWidthPx * .66f);
        mPhotoMaxWidthPx = mScreenWidthPx - Tools.dpToPx(48);
        mPhotoMaxScale = (float) mPhotoMaxWidthPx / mPhotoWidthPx;

        mRoot = view;
        // This applies the default typeface to the whole tree. It must run before the per-view
        // typeface calls below, or it would overwrite them.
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
            // There is nothing to animate when the photo has no width or cannot grow. That happens
            // when the screen is so narrow that screen width minus 48dp is no wider than 66% of
            // the screen.
            if (mPhotoWidthPx == 0 || mPhotoMaxScale <= 1f) {
                return;
            }

            // The height is 0 until the scroll view has been laid out, so it is read on the first
            // scroll instead. If it is still 0 it is read again on the next event. Once non-zero
            // it is kept and never refreshed, even if the view is resized later.
            if (mScrollHeightPx ==  0) {
                mScrollHeightPx = mScroll.getHeight();
            }

            // Scroll offset as a fraction of the scroll view's height; the scale grows at twice
            // that rate. Example: scrollY 300 in a 2000 px view gives relative 0.15 and scale 1.3.
            float relative = (float) scrollY / mScrollHeightPx;
            float scale = 1f + relative + relative;

            // Once the scale would pass mPhotoMaxScale the listener stops updating, so the photo
            // keeps the last transform it got below the limit rather than being clamped to exactly
            // the maximum. Scrolling back under the limit resumes updates.
            if (scale > mPhotoMaxScale) {
                return;
            }

            // The photo moves up by a fraction of its width, and that fraction is capped so it
            // stops moving after a certain scroll. Example: width 712 px and relative 0.15 give a
            // translation of -106.8 px.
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

        mMenuWidget = new MenuWidget(activity, this, mEvent, mEventId, view, this);

        mVisitorsContainer = view.findViewById(R.id.visitors_container);
        mVisitorsCount = view.findViewById(R.id.visitors_count);

        mVisitorsAdapter = new EventMainVisitorsRecyclerAdapter(this);
        mVisitorsRecycler = view.findViewById(R.id.visitors);
        mVisitorsRecycler.setHasFixedSize(true);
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

            // Two spans in a horizontal grid lay the lineup out in two rows that scroll sideways.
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
        // The recycler height is fixed to the adapter's value before setHasFixedSize, so item
        // changes do not trigger a re-measure.
        ViewHelper.setHeightPx(mVideosRecycler, mVideosAdapter.getRecyclerHeight());
        mVideosRecycler.setHasFixedSize(true);
        mVideosRecycler.setLayoutManager(new PreCachingLinearLayoutManager(
                activity, RecyclerView.HORIZONTAL, false, mScreenWidthPx));
        mVideosRecycler.setAdapter(mVideosAdapter);
        ViewHelper.disableItemChangeAnimations(mVideosRecycler, false);

        // After a fling the list settles with the nearest video centred.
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

        // Three spans give three rows of tickets that scroll sideways.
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
                int position = parent.getChildAdapterPosition(view);
                // Every card except the first gets a negative top offset of 68dp, so each one
                // overlaps the card before it. The first card keeps 0 so the list does not start
                // above its own top. A view with no adapter position (-1) also gets the negative
                // offset.
                outRect.top = (position == 0) ? 0 : -Tools.dpToPx(68);
            }
        });
        ViewHelper.disableItemChangeAnimations(mUserTicketsRecycler, false);

        // Only a downloaded file is shown. A null result, a detached fragment and a failure are
        // all ignored silently.
        mUserTicketsPdfDownloader = new PDFHelper.PDFDownloader(activity, new DoneHandler<Uri>() {
            @Override
            public void onDone(Uri result) {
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
        // Applied after the tree-wide typeface on purpose, so the time keeps its bold italic
        // style.
        mInfoTime.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);

        mInfoAddress = view.findViewById(R.id.address);

        // Descriptions taller than 138dp start out collapsed to this height.
        mInfoDescriptionCollapsedHeight = Tools.dpToPx(138);
        mInfoDescription = view.findViewById(R.id.description);

        mInfoDescriptionExpandContainer = view.findViewById(R.id.expand);
        mInfoDescriptionExpandText = view.findViewById(R.id.expand_text);
        mInfoDescriptionExpandIcon = view.findViewById(R.id.expand_icon);

        // The handler receives the content height of the description
        WebViewHelper.setupWebView(mInfoDescription, new DoneHandler<Integer>() {
            @Override
            public void onDone(Integer result) {
                // The handler is given the content height of the description. Content taller than
                // the collapsed height gets the expand control and is clipped to the collapsed
                // height, unless the user has already expanded it.
                boolean showExpand = result > mInfoDescriptionCollapsedHeight;
                ViewHelper.setVisible(mInfoDescriptionExpandContainer, showExpand);
                if (showExpand) {
                    if (!mDescriptionIsExpanded) {
                        ViewHelper.setHeightPx(mInfoDescription, mInfoDescriptionCollapsedHeight);
                    }
                    // Re-applies the current expanded state each time the content height is
                    // reported, so a reload keeps the state the user chose.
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
        // Keeps this horizontal list out of the outer scroll view's nested scrolling, so vertical
        // drags over it still scroll the page.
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
        // Same as the related list: the outer scroll view keeps handling vertical drags.
        mPagesRecycler.setNestedScrollingEnabled(false);

        LinearSnapHelper pagesSnapHelper = new LinearSnapHelper();
        pagesSnapHelper.attachToRecyclerView(mPagesRecycler);

        // The hosting activity must be a BaseActivity; any other activity makes this cast throw.
        mFacebookRsvpRequester = new FacebookEventRsvpRequester((BaseActivity) activity, new DoneHandler<Void>() {
            @Override
            public void onDone(Void result) {
                // The RSVP may finish after the fragment is detached or before the event has
                // loaded. In either case the visitors screen is not opened.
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

        // Only built here; it is not connected in this method.
        mClient = new GoogleApiClient.Builder(activity).addApi(AppIndex.API).build();

        // One listener handles all of these views, so onClick has to tell them apart by view. A
        // view added to this list needs a matching case there.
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

}
