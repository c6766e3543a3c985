package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import com.bravelin.R;
import com.bravelin.adapters.EventMainCustomTabsRecyclerAdapter;
import com.bravelin.adapters.EventMainPagesRecyclerAdapter;
import com.bravelin.adapters.EventMainPerformancesRecyclerAdapter;
import com.bravelin.adapters.EventMainReviewsRecyclerAdapter;
import com.bravelin.adapters.EventMainTicketsRecyclerAdapter;
import com.bravelin.adapters.EventMainUserTicketsRecyclerAdapter;
import com.bravelin.adapters.EventMainVideosRecyclerAdapter;
import com.bravelin.adapters.MainScrollableListRecyclerAdapter;
import com.bravelin.api.contracts.ReportContract;
import com.bravelin.api.contracts.WinGameEventResponse;
import com.bravelin.api.contracts.search.SearchFilter;
import com.bravelin.api.contracts.search.SearchTag;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.Movie;
import com.bravelin.api.data.Performances;
import com.bravelin.api.data.Prize;
import com.bravelin.api.data.ReviewEvent;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.data.community.Page;
import com.bravelin.api.data.shop.v2.ProductV2;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.ReportJob;
import com.bravelin.session.Session;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.InstagramHelper;
import com.bravelin.tools.LocationHelper;
import com.bravelin.tools.PDFHelper;
import com.bravelin.tools.PartyflockHelper;
import com.bravelin.tools.SnapchatHelper;
import com.bravelin.tools.SoundcloudHelper;
import com.bravelin.tools.SpotifyHelper;
import com.bravelin.tools.TiktokHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TwitterHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.YouTubeHelper;
import com.bravelin.tools.facebook.FacebookHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.EventLineupActivity;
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
import com.bravelin.view.fragment.wingamev2.BaseWinGameV2Fragment;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.google.android.gms.maps.model.LatLng;
import java.util.ArrayList;

/**
 * Handles every click on the event detail screen. Each case either launches a screen, starts an
 * async action guarded by a flag, or returns early when the data it needs is missing.
 */
public class EventMainFragment extends BaseFragment implements View.OnClickListener {

    private boolean mDescriptionIsExpanded;
    private boolean mDetails;
    private Event mEvent;
    private int mEventId;
    private String mJoinGroupId;
    private EventMainPerformancesRecyclerAdapter mLineupAdapter;
    private MenuWidget mMenuWidget;
    private EventMainPagesRecyclerAdapter mPagesAdapter;
    private MainScrollableListRecyclerAdapter mRelatedAdapter;
    private EventMainReviewsRecyclerAdapter mReviewsAdapter;
    /**
     * True while a win game start is in flight, and cleared by both outcomes.
     */
    private boolean mStartingGame;
    private EventMainCustomTabsRecyclerAdapter mTabsAdapter;
    private EventMainTicketsRecyclerAdapter mTicketsAdapter;
    private RecyclerView mTicketsRecycler;
    private UITheme mUI;
    private EventMainUserTicketsRecyclerAdapter mUserTicketsAdapter;
    private View mUserTicketsButtonContainer;
    private PDFHelper.PDFDownloader mUserTicketsPdfDownloader;
    private EventMainVideosRecyclerAdapter mVideosAdapter;
    private int mVisitorsTabIndexToShow;
    private View mWinContainer;
    private WinGameEventResponse mWinGame;
    private ProgressButtonWidget mWinOpenButton;
    /**
     * Suppresses repeat reports for the lifetime of this fragment instance only.
     */
    private boolean mReportSent = false;

    @Override
    public void onClick(View v) {
        // Clicks that arrive before the event has loaded are ignored, because most branches below
        // read mEvent.
        if (v == null || mEvent == null) return;
        Activity activity = getActivity();
        if (activity == null) return;

        // The menu widget gets the first chance to handle the click
        if (mMenuWidget != null && mMenuWidget.handleClick(translateToMenu(v.getId()), v, mVisitorsTabIndexToShow, mDetails, mJoinGroupId)) return;
        switch (v.getId()) {
            case R.id.address:
                // A separate address object takes precedence over the event's own location.
                LatLng location = mEvent.address == null ? mEvent.getLocation() : mEvent.address.getLocation();
                // startNavigation returns true when it launched something. A missing location
                // exits silently, while a failed launch falls through to the toast.
                if (location == null || LocationHelper.startNavigation(activity, location.latitude, location.longitude, mEvent.name)) return;
                // getContext() can be null once the fragment is detached, even though activity was
                // obtained above.
                Context context = getContext();
                if (context != null) Toast.makeText(context, R.string.error_no_maps_app, Toast.LENGTH_SHORT).show();
                break;


            case R.id.attending:
                Object itemToAttending = v.getTag();
                if (itemToAttending == null || !(itemToAttending instanceof Integer)) return;
                // The tag must be an Integer. The instanceof test also rejects a null tag.
                DiscoverFragment.toggleAttending(activity, (Integer) itemToAttending, new DoneHandler<Integer>() {
                    @Override
                    public void onDone(Integer data) {
                        // Only the related list is refreshed. Failures are dropped, and the list
                        // keeps its previous state.
                        if (mRelatedAdapter != null) mRelatedAdapter.notifyDataSetChanged();
                    }
                    @Override
                    public void onFailure(Throwable reason) { }
                });
                break;

            case R.id.attending_button:
                // Check-out runs only after authorization succeeds, and nothing runs if the login
                // is abandoned.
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
                // The description state is flipped relative to its current value.
                toggleDescriptionExpanded(!mDescriptionIsExpanded, true);
                break;

            case R.id.facebook:
                String facebook = mEvent.getFacebook();
                if (TextUtils.isEmpty(facebook)) return;
                FacebookHelper.startActivity(activity, facebook);
                break;

            case R.id.going_button:
                // Check-in runs only after authorization succeeds.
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
                // R.id.heart and R.id.interested share one handler, and both expect an
                // EventHighlighted tag.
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
                // mReportSent lives only on this fragment instance. It is set only after the
                // dialog is confirmed, so cancelling the dialog still lets the user report later.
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
                        // Every report sent from this button uses the fixed reason "incorrect".
                        // Only the comment varies.
                        data.reason = "incorrect";
                        final ReportProblemDialog dialogReport = new ReportProblemDialog(activity, null);
                        dialogReport.setListener(new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                if (activity == null || dialogReport == null) return;
                                // The comment is read when the dialog confirms, not when the
                                // contract is built, so it holds the text the user finally
                                // entered.
                                data.comment = dialogReport.getText();
                                // The report is queued as a background job. The flag and the
                                // thank-you toast do not wait for the job to finish.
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
                // ViewHelper.getTag is given the expected type. An empty or absent value ends the
                // click.
                String itemMusicStyle = (String) ViewHelper.getTag(v, String.class);
                if (TextUtils.isEmpty(itemMusicStyle)) return;
                PageActivity.startActivity(activity, itemMusicStyle, "category");
                break;

            case R.id.item_tag:
                SearchTag tag = (SearchTag) ViewHelper.getTag(v, SearchTag.class);
                if (tag == null || TextUtils.isEmpty(tag.key)) return;
                // The search is built from the tag's key alone, as a one-element tag list.
                SearchFilter search = new SearchFilter();
                search.tags = new ArrayList<>();
                search.tags.add(tag.key);
                SearchActivity.startActivity(activity, search);
                break;

            case R.id.item_ticket:
                ProductV2 product = mTicketsAdapter.getItem(v);
                if (product == null) return;
                // A product without its own event_id is attributed to the event shown here. For
                // example, event_id null with mEventId 42 opens the filter for 42.
                ProductsActivity.startActivity(activity, SearchFilter.fromEventId(product.event_id == null ? mEventId : product.event_id), product.getUuid());
                break;

            case R.id.item_user_ticket:
                final Prize prize = mUserTicketsAdapter.getItem(v);
                if (prize == null) return;
                PrizesFragment.openPrize(activity, prize, new DoneHandler<Prize>() {
                    @Override
                    public void onDone(Prize data) {
                        // This uses the prize captured from the tapped item, not the value passed
                        // to onDone.
                        PDFHelper.downloadAndShowPdf(activity, prize.getTicket(), getString(R.string.game_ticket_download_name_format, prize.title), mUserTicketsPdfDownloader);
                    }
                    @Override
                    public void onFailure(Throwable reason) {

                    }
                }, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        // The second handler reloads the user-ticket data, so the list reflects
                        // any change made while the prize was open.
                        attemptGetUserTicketsData();
                    }
                });
                break;

            case R.id.lineup:
                Object lineupItem = mLineupAdapter.getItem(v);
                if (lineupItem == null) return;
                // Any lineup item that is not a Performance opens the full lineup instead of a
                // single performance.
                Performances.Performance performance = lineupItem instanceof Performances.Performance ? (Performances.Performance) lineupItem : null;
                if (performance == null) {
                    EventLineupActivity.startActivity(activity, mEvent);
                    return;
                }
                EventLineupActivity.startPerformanceActivity(activity, performance, mUI);
                break;

            case R.id.live_streams_button:
                // With exactly one stream, that entry opens directly without a dialog. Otherwise
                // the dialog offers only the active streams, in sorted order.
                if (!mEvent.hasLiveStreams()) return;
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
                // The final true is passed as it stands to EventMediaActivity.
                EventMediaActivity.startActivity(activity, mEventId, mEvent != null ? mEvent.name : null, true);
                break;

            case R.id.review_add:
            case R.id.review_add_button:
                if (mEvent == null) return;
                // The check runs before authorize, so a user who cannot review is never sent to
                // login first.
                if (!EventReviewsFragment.canAddReview(mEvent)) {
                    Toast.makeText(activity, R.string.event_review_only_past, Toast.LENGTH_SHORT).show();
                    return;
                }
                LoginActivity.authorize(activity, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        // The fragment itself is passed, so the result is delivered to this
                        // fragment rather than to the activity.
                        EventReviewAddActivity.startActivityForResult(EventMainFragment.this, mEventId, null);
                    }
                });
                break;

            case R.id.reviews_button:
                ReviewEvent review = mReviewsAdapter.getItem(v);
                if (review == null || review.event == null || review.event.id == null) return;
                // Two ids are passed: this event's id and the id of the event the tapped review
                // belongs to.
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
            // Tapping the game timer container follows the event in the same way as the star.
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
                // The custom tab's deeplink is routed through the app's own URI handling, not
                // opened as a browser link.
                BaseActivity.startActivityFromUri(activity, Uri.parse(customTab.deeplink));
                break;

            case R.id.tickets_title:
                // The tickets list takes precedence over the user-tickets button. When neither is
                // visible, the title does nothing.
                if (ViewHelper.anyVisible(mTicketsRecycler)) {
                    if (mMenuWidget != null) {
                        // When a menu widget exists, it owns the tickets screen. The direct
                        // ProductsActivity launch is only a fallback.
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
                // For YouTube videos, only the id extracted from the URL is passed. Any other
                // platform opens the raw URL in a browser.
                if (movie.isPlatformYoutube()) {
                    YouTubeHelper.startActivity(activity, YouTubeHelper.getId(movie.url, true));
                } else {
                    Tools.openBrowser(activity, movie.url);
                }
                break;

            case R.id.win_game_close:
                // Closing only collapses the container. mWinGame is kept, so the game can still be
                // started from other views.
                ViewHelper.collapse(mWinContainer);
                break;

            case R.id.win_game_open_button:
            case R.id.win_game_open_container:
                // mStartingGame blocks a second tap while a start is still pending. When both game
                // versions are present, v2 takes priority over v1.
                if (mWinGame == null || (mWinGame.v1 == null && mWinGame.v2 == null) || mStartingGame) return;
                // The connectivity check runs before mStartingGame or the progress state is
                // touched, so going offline leaves the button usable.
                if (!Connectivity.hasAny(activity)) {
                    new NoConnectionDialog(activity).show();
                    return;
                }
                if (mWinGame.v2 != null) {
                    mStartingGame = true;
                    if (mWinOpenButton != null) mWinOpenButton.toggleProgress(true);
                    BaseWinGameV2Fragment.performStartGame(activity, mWinGame.v2, new DoneHandler<Void>() {
                        @Override
                        public void onDone(Void data) {
                            // Success and failure both clear the flag and progress, so the button
                            // can always be tapped again.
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
                    // A referral deeplink replaces the game start. No callback will follow, so the
                    // flag is cleared right away.
                    if (mWinGame.v1.hasReferralDeeplink()) {
                        BaseActivity.startActivityFromUri(activity, mWinGame.v1.getReferralDeeplink());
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

}
