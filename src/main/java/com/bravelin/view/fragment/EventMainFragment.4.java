package com.bravelin.view.fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.bravelin.R;
import com.bravelin.adapters.EventMainPhotosRecyclerAdapter;
import com.bravelin.adapters.EventMainReviewsRecyclerAdapter;
import com.bravelin.adapters.EventMainTicketsRecyclerAdapter;
import com.bravelin.adapters.EventMainVideosRecyclerAdapter;
import com.bravelin.adapters.MainScrollableListRecyclerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClientDataPreloader;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.contracts.WinGameEventResponse;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.ReviewEvent;
import com.bravelin.api.data.shop.v2.ProductV2;
import com.bravelin.apichat.contracts.ChatBadgeEventResponse;
import com.bravelin.chat.ChatEventBadgeManager;
import com.bravelin.notification.NotificationReceived;
import com.bravelin.notification.NotificationsAPI;
import com.bravelin.session.Session;
import com.bravelin.status.StatusAPI;
import com.bravelin.status.StatusManager;
import com.bravelin.tools.PDFHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.ui.ElapsedTimer;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.fragment.wingamev2.BaseWinGameV2Fragment;
import com.bravelin.view.widget.recyclerview.PreCachingGridLayoutManager;
import com.squareup.otto.Subscribe;
import java.util.ArrayList;

public class EventMainFragment extends BaseFragment
        implements View.OnClickListener {

    private int mEventId;
    private WinGameEventResponse mWinGame;
    private ElapsedTimer mWinGameTimer;
    private Event mEvent;

    private View mReviewButton;
    private EventMainReviewsRecyclerAdapter mReviewsAdapter;
    private EventMainPhotosRecyclerAdapter mPhotosAdapter;
    private EventMainVideosRecyclerAdapter mVideosAdapter;
    private EventMainTicketsRecyclerAdapter mTicketsAdapter;
    private PreCachingGridLayoutManager mTicketsLayoutManager;
    private View mUserTicketsContainer;
    private View mUserTicketsButtonContainer;
    private TextView mUserTicketsButtonText;
    private PDFHelper.PDFDownloader mUserTicketsPdfDownloader;
    private View mTicketsButton;
    private View mReviewsContainer;
    private RecyclerView mPhotosRecycler;
    private RecyclerView mVideosRecycler;
    private View mReviewsAddContainer;
    private View mTicketsContainer;
    private RecyclerView mTicketsRecycler;
    private View mMediaContainer;
    private View mMediaAddContainer;
    private RecyclerView mRelatedRecycler;
    private View mRelatedContainer;
    private TextView mRelatedTitle;
    private TextView mReviewsTitle;
    private MainScrollableListRecyclerAdapter mRelatedAdapter;
    private boolean mAlreadyReviewed;


    private int mUserId;
    private boolean ongoing;
    private boolean past;
    private boolean future;
    private View mLineupContainer;
    private ViewGroup mSectionsContainer;
    private View mButtonsContainer;
    private View mTabsContainer;
    private View mVisitorsContainer;
    private View mVisitorsShare;
    private TextView mGoingButtonText;
    private View mLiveStreamsButton;
    private TextView mLiveStreamsButtonText;
    private MenuWidget mMenuWidget;

    private int mExtraStep;
    private boolean mOpenMapImmediatelyIfRelevant;
    private boolean mSetAttending;
    private boolean mSetInterested;
    private boolean mDetails;
    private int mPerformanceIdToShow;
    private int mVisitorsTabIndexToShow;
    private String mJoinGroupId;


    /**
     * mUserId is refreshed even when no event is loaded yet, so a later review check uses the
     * current session.
     */
    private void refreshState() {

        mUserId = Session.instance().getId();
        if (mEvent == null) {
            return;
        }

        ongoing = mEvent.isOngoing();
        past = mEvent.isPast();

        // An event that is neither ongoing nor past counts as future, so exactly one of the three
        // flags is true.
        future = !ongoing && !past;

        EventReviewsFragment.canAddReview(mEvent);

        // Past events get a different section order. Order matters because the lineup and tabs
        // views placed by one call are the anchors of the next.
        if (past) {
            ViewHelper.moveAfter(mSectionsContainer, mRelatedContainer, mButtonsContainer);
            ViewHelper.moveAfter(mSectionsContainer, mLineupContainer, mReviewsContainer);
            ViewHelper.moveAfter(mSectionsContainer, mTabsContainer, mLineupContainer);
            ViewHelper.moveAfter(mSectionsContainer, mVisitorsContainer, mTabsContainer);
        }

        ViewHelper.setOrHide(mReviewsTitle, ongoing || past ? R.string.reviews_and_editions
                : R.string.previous_editions);

        refreshReviewsState();


        // Ticket purchase and visitor sharing are offered only before or during the event, never
        // once it is past.
        ViewHelper.setVisible(mTicketsButton,
                (future || ongoing) && mEvent.hasTicketLink());
        ViewHelper.setVisible(mVisitorsShare, future || ongoing);


        // With 0 active streams the button is hidden. The count suffix appears only above one,
        // e.g. 3 gives "(3)" and 1 gives an empty suffix.
        int _activeLiveStreams = mEvent.countActiveLiveStreams();
        ViewHelper.setVisible(mLiveStreamsButton, _activeLiveStreams > 0);
        ViewHelper.setPlural(mLiveStreamsButtonText, R.string.active_live_streams_format,
                R.string.live_stream_singular,
                R.string.live_stream_plural, _activeLiveStreams,
                _activeLiveStreams > 1 ? "(" + _activeLiveStreams + ")" : "");


        ViewHelper.setOrHide(mGoingButtonText, past ? R.string.went : R.string.im_going
        );

        setUIAttendingButtons();


        ViewHelper.setVisible(mMediaAddContainer, ongoing || past);
        // The media section stays visible while any of its three children is visible.
        ViewHelper.setVisible(mMediaContainer, ViewHelper.anyVisible(mPhotosRecycler, mVideosRecycler,
                mMediaAddContainer
        ));

        // The user tickets container is always kept hidden here and in setUserTickets. Only its
        // button row is toggled.
        ViewHelper.setVisible(mUserTicketsContainer, false);
        // Event tickets are listed only for a signed-in user and a future or ongoing event.
        ViewHelper.setVisible(mTicketsRecycler, Session.instance().exists() && (future || ongoing));
        // The tickets section is recomputed after each child change so it is shown while either
        // child is visible.
        ViewHelper.setVisible(mTicketsContainer, ViewHelper.anyVisible(mTicketsRecycler,
                mUserTicketsButtonContainer));
    }

    private void refreshReviewsState() {
        if (mEvent == null) {
            return;
        }
        boolean _canAddReviews = EventReviewsFragment.canAddReview(mEvent);
        ViewHelper.setVisible(mReviewsAddContainer, _canAddReviews && !mAlreadyReviewed);
        // Unlike the add-review row, the review button is also hidden while the event is ongoing.
        ViewHelper.setVisible(mReviewButton, !mEvent.isOngoing()
                && _canAddReviews && !mAlreadyReviewed
        );
        setUIAttendingButtons();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mWinGameTimer != null) {
            mWinGameTimer.stop();
        }

        // Unregistering in onPause means no bus result reaches the fragment while it is paused.
        // Results posted meanwhile are only picked up through the refetch in onResume.
        StatusManager.getInstance().getBus().unregister(this);
        EventsRepository.instance().getBus().unregister(this);
        if (mUserTicketsPdfDownloader != null) {
            mUserTicketsPdfDownloader.onPause();
        }

        releaseVideoPlayer();
    }

    @Override
    public void onResume() {
        super.onResume();
        setWinGameTimer();

        initOneTimeInstructions();

        // Both buses must be registered before the event request below, or a response posted right
        // away could be missed.
        StatusManager.getInstance().getBus().register(this);
        EventsRepository.instance().getBus().register(this);

        ChatEventBadgeManager.instance().fetch(mEventId);

        if (mUserTicketsPdfDownloader != null) {
            mUserTicketsPdfDownloader.onResume();

        }

        // Every resume re-requests the event. Each delivery of event data then re-issues all the
        // section requests in onData.
        attemptGetEventData(true);
    }

    /**
     * Moves one-shot launch options from the shared IntentStarterActivity.Temp singleton into this
     * fragment, then resets each field to its default. This way an option acts on only one resume
     * and doesn't leak into the next screen that reads Temp. Because it runs on every onResume,
     * later resumes see the defaults (0, false or null).
     */
    private void initOneTimeInstructions() {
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

        // A non-zero extra step wins over the map option: even if the map was not suppressed, it
        // won't open immediately.
        if (mExtraStep != 0) {
            mOpenMapImmediatelyIfRelevant = false;
        }

    }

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

    private void attemptGetPhotosData() {
        EventsRepository.instance()
                .requestPhotos(mEventId, 1, true);
    }

    private void attemptGetVideosData() {
        EventsRepository.instance()
                .requestVideos(mEventId, 1, true);
    }


    private void attemptGetUserTicketsData() {
        // Ticket and game requests need a signed-in session. Without one they are never sent, so
        // their sections keep their initial state.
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
        EventsRepository.instance().requestPages(mEventId, true,
                EventMainFragment.class.getName());
    }

    private void attemptGetWinGameData() {
        if (!Session.instance().exists()) {
            return;
        }
        EventsRepository.instance().requestGame(mEventId, true, null);
    }

    @Subscribe
    public void onData(EventsRepository.GameChangedRequest p) {
        // Failed or empty game responses leave the previous mWinGame in place.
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

    @Subscribe
    public void onData(EventsRepository.EventDataChangedRequest p) {
        // Responses for other event ids share the bus and are ignored.
        if (p.id != mEventId) {
            return;
        }
        APIActivity _activity = getAPIActivity();
        if (_activity == null) {
            return;
        }
        _activity.showProgress(false);
        // A failed response only surfaces when it is flagged cached. If no event has been loaded
        // yet, the screen is closed, since there is nothing to show. Failures not flagged cached
        // return silently.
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
        // mEvent must be assigned before setUI and refreshState, which both read it, and
        // refreshState returns early while it is null.
        setUI(mEvent, p.cached);

        refreshState();

        // We set the video data if it applies
        setEventDataIncludingVideo();

        // We request the data
        attemptGetEventStatus();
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
            BaseWinGameV2Fragment.preload(getActivity(),
                    mWinGame.v2, mEvent);
        }
    }

    @Subscribe
    public void onData(ChatBadgeEventResponse p) {
        if (p == null) {
            return;
        }
        if (p.getId() != mEventId) {
            return;
        }
        // mMenuWidget is copied once so the null check and the call use the same reference.
        MenuWidget _menuWidget = mMenuWidget;
        if (_menuWidget != null) {
            _menuWidget.setChatBadge(p.getId(), p.hasUnread());
        }
    }

    /**
     * Any received notification triggers a badge check for this event; it is not filtered by event
     * id.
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

    @Subscribe
    public void onEventStatusChanged(StatusAPI.RequestEventStatusViewUpdate p) {
        // Update action button state
        setStar(mEvent);
        setGoingButton();
    }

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

    private void setReviews(EventsRepository.EventReviewsPreviousChangedRequest p) {
        // An empty result is treated like an error and hides the whole reviews section.
        boolean _isError = p == null || p.hasError() || p.result == null
                || p.result.isEmpty();

        ViewHelper.setVisible(mReviewsContainer, !_isError);

        if (_isError) {
            return;
        }

        ReviewEvent _reviewEvent = p.result.getEvent(mEventId);
        // mAlreadyReviewed must be set before refreshReviewsState so the add-review views see it.
        mAlreadyReviewed = _reviewEvent != null
                && _reviewEvent.hasReviewBy(mUserId);

        refreshReviewsState();

        mReviewsAdapter.clear();
        mReviewsAdapter.addAll(p.result.results);
        mReviewsAdapter.notifyDataSetChanged();
    }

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

        // Exactly one ticket uses the singular word; any other count, including 0, uses the
        // lowercased plural.
        int _count = p.result.getCount();
        ViewHelper.setOrHide(mUserTicketsButtonText,
                R.string.event_user_tickets_button_text_format,
                _count, getString(
                        _count == 1 ? R.string.ticket : R.string.tickets
                )
                        .toLowerCase());
    }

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

        ViewHelper.setVisible(mTicketsContainer, !_isEmpty);
        ViewHelper.setVisible(mTicketsContainer,
                ViewHelper.anyVisible(mTicketsRecycler,
                        mUserTicketsButtonContainer));

        if (_isEmpty) {
            return;
        }

        // Products are sorted before they reach the adapter, so adapter order follows this sort,
        // not the server order.
        EventMainTicketsRecyclerAdapter.sort(false, _data);

        mTicketsAdapter.clear();
        mTicketsAdapter.addAll(_data);
        // Span count and height are taken from the adapter after it holds the new data, and are
        // set before the notify so the grid lays out with them.
        mTicketsLayoutManager.setSpanCount(mTicketsAdapter.getRowsCount());
        ViewHelper.setHeightPx(mTicketsRecycler,
                mTicketsAdapter.getRecyclerHeight());
        mTicketsAdapter.notifyDataSetChanged();
    }

    private void setVideos(EventsRepository.EventVideosChangedRequest p) {
        boolean _isError = p == null || p.hasError() || p.result == null
                || p.result.isEmpty();

        // Videos and photos each hide their own list on error or empty input, then recompute the
        // media section from all three children.
        ViewHelper.setVisible(mVideosRecycler, !_isError);
        ViewHelper.setVisible(mMediaContainer,
                ViewHelper.anyVisible(mPhotosRecycler, mVideosRecycler,
                        mMediaAddContainer));

        if (_isError) {
            return;
        }

        mVideosAdapter.clear();
        mVideosAdapter.addAll(p.result.results);
        // The list gets an explicit pixel height from the adapter, recomputed for each new result.
        ViewHelper.setHeightPx(mVideosRecycler,
                mVideosAdapter.getRecyclerHeight());
        mVideosAdapter.notifyDataSetChanged();
    }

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

    private void setRelated(EventsRepository.EventRelatedChangedRequest p) {
        boolean _isError = p == null || p.hasError() || p.result == null
                || p.result.isEmpty();
        ViewHelper.setVisible(mRelatedContainer, !_isError);
        if (_isError) {
            return;
        }

        // The title depends on whether the result reports similar events or related ones.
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

}
