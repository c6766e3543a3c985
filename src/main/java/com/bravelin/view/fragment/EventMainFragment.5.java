package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;
import com.bravelin.R;
import com.bravelin.adapters.EventMainPagesRecyclerAdapter;
import com.bravelin.adapters.EventMainSponsorsRecyclerAdapter;
import com.bravelin.adapters.EventMainVisitorsRecyclerAdapter;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.contracts.EventVisitorsResponse;
import com.bravelin.api.contracts.WinGameEventResponse;
import com.bravelin.api.data.Event;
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
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.facebook.FacebookEventRsvpRequester;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.tools.ui.ElapsedTimer;
import com.bravelin.view.activity.EventLineupActivity;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import java.util.ArrayList;
import java.util.Collection;

public class EventMainFragment extends BaseFragment implements View.OnClickListener {

    private boolean mOpenMapImmediatelyIfRelevant;

    private View mWinContainer;
    private View mWinReminderContainer;
    private TextView mWinReminderTitle;
    private TextView mWinReminderTimerText;
    private View mWinOpenContainer;
    private TextView mWinOpenTitle;

    private View mVisitorsContainer;
    private TextView mVisitorsCount;
    private EventMainVisitorsRecyclerAdapter mVisitorsAdapter;

    private ImageView mInstagramView;
    private ImageView mTwitterView;
    private ImageView mFacebookView;
    private ImageView mSoundcloudView;
    private ImageView mYoutubeView;
    private ImageView mSnapchatView;
    private ImageView mSpotifyView;
    private ImageView mTiktokView;
    private ImageView mPartyflockView;
    private View mSocialContainer;

    private Event mEvent;
    private int mUserId;
    private String mEventMovie;

    private WinGameEventResponse mWinGame;
    private ElapsedTimer mWinGameTimer;

    private MenuWidget mMenuWidget;

    private TextView mNameView;
    private ImageView mPhotoView;
    private int mPhotoWidthPx;

    private View mSponsorsContainer;
    private RecyclerView mSponsorsRecycler;
    private EventMainSponsorsRecyclerAdapter mSponsorsAdapter;

    private View mPagesContainer;
    private RecyclerView mPagesRecycler;
    private EventMainPagesRecyclerAdapter mPagesAdapter;

    //Video parts
    private TextureView mVideoBackground;
    private ExoPlayer mVideoPlayer;
    private boolean mVideoPlayerPlayWhenReady = true;
    private int mVideoPlayerCurrentMediaItemIndex = 0;
    private long mVideoPlayerCurrentPosition = 0L;

    private String mJoinGroupId;

    private int mPerformanceIdToShow;

    private FacebookEventRsvpRequester mFacebookRsvpRequester;

    private GoogleApiClient mClient;

    private void setPages(EventsRepository.EventPagesChangedRequest request) {
        // A null request hides the section, the same as an error or an empty result.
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

    private void setSponsors(EventsRepository.EventSponsorsChangedRequest request) {
        boolean wipeAll = true;
        if (request != null) {
            // Only valid main sponsors are shown. The section is hidden on error, on a null
            // result, or when none are valid.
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
        // addAllUnique guards against duplicate sponsors. The recycler height is set from the
        // adapter before notifying it.
        mSponsorsAdapter.addAllUnique(sponsors);
        ViewHelper.setHeightPx(mSponsorsRecycler, mSponsorsAdapter.getRecyclerHeight());
        mSponsorsAdapter.notifyDataSetChanged();
    }

    /**
     * Null request, result and results are replaced by empty ones, so the code below needs no null
     * checks.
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

        // An errored request counts as 0 visitors. The total then falls back to the number of
        // returned results.
        int visitorsCount = request.hasError() ? 0 : request.result.getTotalCount();

        mVisitorsAdapter.clear();
        for (Profile v : request.result.results) {
            // Skips null entries, the current user and profiles with only a placeholder photo.
            // Because of this, the section can be hidden even when the count is positive.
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

        // The verb agrees with the friends count when there are friends, otherwise with the
        // visitors count. For example, up=5, down=1 gives singular, and up=5, down=0 gives plural.
        boolean singular = down == 1 || (down == 0 && up == 1);
        // A past event takes the "went" wording; any other event, including a null one, takes "are
        // going".
        boolean wasEvent = mEvent != null && mEvent.isPast();
        // The verb is added only when there are visitors.
        if (up > 0) {
            out = wasEvent ?
                    getString(singular ? R.string.went_singular : R.string.went_plural) :
                    getString(singular ? R.string.are_going_singular : R.string.are_going_plural);
        }

        String values = Tools.join(", ", new String[]{textUp, textDown});
        out = values + " " + out;
        ViewHelper.setOrHide(mVisitorsCount, out);
    }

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
        IndexingHelper.end(getAction(), mClient);
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        mFacebookRsvpRequester.onActivityResult(requestCode, resultCode, data);

        // Every result is first forwarded to the RSVP requester. Request code 4 with RESULT_OK
        // only marks the event as reviewed locally.
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                if (mEvent != null) {
                    mEvent.is_already_reviewed = true;
                }
            }
        }
    }

    /**
     * Runs at most once per id: the id is cleared before launching. If the event has no lineup,
     * the id is simply dropped. 0 means nothing to show.
     */
    protected void handleDisplayPerformanceIfApplies() {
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
        if (mEvent == null) {
            return;
        }

        // The timer is restarted on every render, so a status change found by the timer re-renders
        // and restarts it.
        setWinGameTimer();

        // The container is first shown whenever any game version exists. The branches below then
        // narrow it to whether the reminder or open panel is visible.
        ViewHelper.setVisible(mWinContainer, mWinGame != null && (mWinGame.v2 != null || mWinGame.v1 != null));
        if (mWinGame == null) {
            return;
        }
        // v2 takes precedence; v1 is used only when v2 is absent.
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
        // Any running timer is stopped first, so at most one countdown drives the views.
        if (mWinGameTimer != null) {
            mWinGameTimer.stop();
        }
        if (mWinGame == null) {
            return;
        }

        DoneHandler<DateHelper.Period> finish = new DoneHandler<DateHelper.Period>() {
            @Override
            public void onDone(DateHelper.Period period) {
                // The tick may arrive after the fragment is detached; views are not touched then.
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
                    // The status is recomputed from the current time. When it differs, the new
                    // status is stored and the whole section is re-rendered instead of updating
                    // the countdown.
                    String newStatus = WinGameV2.getStatusBasedOnCurrentTime(mWinGame.v2);
                    if (!mWinGame.v2.isStatus(newStatus)) {
                        if (mWinGameTimer != null) {
                            mWinGameTimer.stop();
                        }
                        mWinGame.v2.status = newStatus;
                        setWinGameData();
                        return;
                    }

                    // Only an upcoming game shows a countdown; an available game keeps ticking
                    // just to detect the next status change.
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

        // The timer runs only for upcoming or available games. mWinGameTimer must be non-null when
        // this point is reached.
        if (mWinGame.v2 != null && (mWinGame.v2.isStatusUpcoming() || mWinGame.v2.isStatusAvailable())) {
            mWinGameTimer.start(mWinGame.v2.getServerTimeDifference(), mWinGame.v2.getStartTime(), true, finish);
            return;
        }
        if (mWinGame.v1 != null && (mWinGame.v1.isStatusUpcoming() || mWinGame.v1.isStatusAvailable())) {
            mWinGameTimer.start(mWinGame.v1.getServerTimeDifference(), mWinGame.v1.getStartTime(), true, finish);
        }
    }

    private void setEventData() {
        if (mEvent == null || getActivity() == null) {
            return;
        }

        // A secondary photo is used as given; only the primary photo goes through the 1000px
        // square resizer. Either way Picasso crops it to an mPhotoWidthPx square and rounds its
        // corners with a 24dp radius.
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

        if (mMenuWidget != null) {
            mMenuWidget.setEvent(mEvent);
            mMenuWidget.setMenu(R.id.menu_info);
        }
        // The extra step, win game, lineup, tabs, info and socials all render after the menu
        // receives the event.
        attemptShowExtraStep();
        setWinGameData();
        setLineupData();
        setCustomTabsData();
        setInfoData();
        setSocialsData();

        // Paired with IndexingHelper.end in onStop. Both calls get a null action when the event
        // has no name.
        IndexingHelper.start(getAction(), mClient);

        // The map opens at most once per fragment, because the flag is cleared before the call.
        // This assumes mMenuWidget is set whenever the flag is true.
        if (mOpenMapImmediatelyIfRelevant) {
            mOpenMapImmediatelyIfRelevant = false;
            mMenuWidget.handleMapOpenAfterStart(mJoinGroupId);
        }
        attemptHandleDeepLinkSetStatusArgument();
    }

    private void setEventDataIncludingVideo() {
        if (mEvent == null || getActivity() == null) {
            return;
        }

        // Recorded as viewed before any rendering, on every call with an attached activity.
        ViewedManager.instance().add(EventHighlighted.from(mEvent));

        // Both flags are reset to null here, before setEventData renders the star and going
        // button.
        mEvent.is_followed = null;
        mEvent.is_user_checked_in = null;

        if (mEvent.hasBackgroundMovie()) {
            // The player is rebuilt only when the movie URL changes. It resumes from the saved
            // item index, position and play-when-ready flag.
            if (!TextUtils.equals(mEventMovie, mEvent.background_movie)) {
                mEventMovie = mEvent.background_movie;
                initVideoPlayer();
                MediaItem mediaItem = MediaItem.fromUri(Uri.parse(mEvent.background_movie));
                mVideoPlayer.setMediaItem(mediaItem);
                mVideoPlayer.setPlayWhenReady(mVideoPlayerPlayWhenReady);
                mVideoPlayer.seekTo(mVideoPlayerCurrentMediaItemIndex, mVideoPlayerCurrentPosition);
                mVideoPlayer.prepare();
            }

            // When a movie exists, setEventData runs one second later, even if the movie is
            // unchanged and the player was not rebuilt.
            mVideoBackground.postDelayed(this::setEventData, 1000);
        } else {
            setEventData();
        }
    }

    private void setSocialsData() {
        if (mEvent == null) {
            return;
        }

        // Social data is ensured before the has* checks read it.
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

        // The container is hidden when no social icon is visible.
        ViewHelper.setVisible(mSocialContainer,
                ViewHelper.anyVisible(mFacebookView, mTwitterView, mInstagramView, mSoundcloudView, mYoutubeView,
                        mSnapchatView, mSpotifyView, mTiktokView, mPartyflockView)
        );
    }
}
