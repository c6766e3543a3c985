/*
 * Renders the lost-game screen for the game held in mGame and routes taps on its buttons.
 * onCreateView binds every view and the Facebook RSVP requester, and setGameData later fills those
 * views from mGame, so it depends on onCreateView having run first. setGameData calls setWebView
 * for the hint text and then setStar for the follow buttons. Both set the visibility of
 * mFollowingContainer, so when an event exists and there is no expiration text, setStar's rule is
 * the one that stays. A follow toggle in onClick replaces mGame.event, re-runs setStar and asks
 * the requester for a Facebook RSVP, whose result comes back through onActivityResult.
 */
package com.bravelin.view.fragment.wingame;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.api.data.Event;
import com.bravelin.status.StatusManager;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.facebook.FacebookEventRsvpRequester;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.ui.SpanOpenDeeplink;
import com.bravelin.tools.ui.WebViewHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.EventMainActivity;

/**
 * The fragment is its own click listener: one onClick switches on the view id for all six
 * clickable views registered in onCreateView.
 */
public class WinGameLostFragment extends BaseWinGameSessionFragment implements View.OnClickListener {
    /**
     * Factory that passes a fresh instance, together with the launching intent, to the base
     * class's instance method.
     */
    public static BaseWinGameSessionFragment instance(Intent intentArguments) {
        return BaseWinGameSessionFragment.instance(intentArguments, new WinGameLostFragment());
    }

    private TextView mDescriptionText;
    private View mInviteButton;
    private TextView mShopTitle;
    private View mShopButton;
    private View mFollowingContainer;
    private WebView mFollowingTitle;
    private View mEventItem;
    private ImageView mEventPhoto;
    private TextView mEventName;
    private View mEventFollowButton;
    private View mEventFollowingButton;
    private View mCloseButton;
    /**
     * Created for each view in onCreateView, and it also needs the onActivityResult calls that
     * this fragment forwards to it.
     */
    private FacebookEventRsvpRequester mFacebookRsvpRequester;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_win_game_lost, container, false);

        mDescriptionText = rootView.findViewById(R.id.description);
        mInviteButton = rootView.findViewById(R.id.invite_button);
        mShopTitle = rootView.findViewById(R.id.shop_title);
        mShopButton = rootView.findViewById(R.id.shop_button);
        mFollowingContainer = rootView.findViewById(R.id.following_container);
        mFollowingTitle = rootView.findViewById(R.id.following_title);
        WebViewHelper.setupWebView(mFollowingTitle, mFollowingContainer);

        mEventItem = rootView.findViewById(R.id.item);
        mEventPhoto = rootView.findViewById(R.id.photo);
        mEventName = rootView.findViewById(R.id.name);
        mEventFollowButton = rootView.findViewById(R.id.follow);
        mEventFollowingButton = rootView.findViewById(R.id.following);
        mCloseButton = rootView.findViewById(R.id.close_button);
        // The host activity must be a BaseActivity, otherwise this cast throws ClassCastException.
        mFacebookRsvpRequester = new FacebookEventRsvpRequester((BaseActivity) getActivity(), null);

        ViewHelper.setClickListener(this, mInviteButton, mShopButton, mEventItem, mEventFollowButton, mEventFollowingButton,
            mCloseButton);

        super.onCreateViewHelper(rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Asks the shared StatusManager to refresh from the server; the attending and interested
        // lookups in setGameData, setWebView and setStar read StatusManager state.
        StatusManager.getInstance().requestGetFromServer();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded after the base handling so the RSVP requester receives results for any request
        // it started from requestIfNeeded.
        mFacebookRsvpRequester.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setGameData() {
        // Nothing is shown until a game is present, because every step below dereferences mGame.
        if (mGame == null) {
            return;
        }

        HeaderWidget.setTitle(mDescriptionText, R.string.game_lost_description_format, mGame);
        // setOrHide fills the shop title from the event name, or from an empty name, and the next
        // line then sets visibility on its own. For example, a game with a shop deeplink but no
        // event name ends with the title hidden and only the shop button shown.
        ViewHelper.setOrHide(mShopTitle, R.string.game_lost_timer_shop_title_format,
            mGame.hasEventName() ? mGame.event.name : "");
        ViewHelper.setVisible(mShopTitle, mGame.hasShopDeeplink() && mGame.hasEventName());
        ViewHelper.setVisible(mShopButton, mGame.hasShopDeeplink());

        setWebView();

        ViewHelper.setOrHide(mEventPhoto, mGame.hasEvent() ? mGame.event.photo : null, true);
        ViewHelper.setOrHide(mEventName, mGame.hasEventName() ? mGame.event.name : null);

        setStar();

        // The event row is offered only when there is an event that StatusManager does not report
        // as attended.
        boolean isEventAttending = mGame.hasEvent() && StatusManager.isEventAttending(mGame.event.getId());
        ViewHelper.setVisible(mEventItem, mGame.hasEvent() && !isEventAttending);
        ViewHelper.setVisible(mCloseButton, mGame.hasCloseDeeplink());
    }

    private void setWebView() {
        // Title choice: expiration text wins and is used as is. Otherwise an attending user gets
        // an empty title and a non-following user gets the not-following string. A following user
        // gets the following string only when the event's action source is a status change, and
        // the resource named empty in every other case.
        boolean isAttending = mGame.hasEvent() && StatusManager.isEventAttending(mGame.event.getId());
        boolean isFollowing = mGame.hasEvent() && mGame.event.isFollowed();
        boolean isStatusChange = mGame.hasEvent() && mGame.event.isActionSourceStatusChange();
        String followingTitle;
        if (mGame.hasExpirationText()) {
            followingTitle = mGame.expiration_text;
        } else {
            followingTitle = "";
            if (!isAttending) {
                followingTitle = getString(isFollowing ? (isStatusChange ? R.string.game_lost_timer_follow_following_title : R.string.empty) : R.string.game_lost_timer_follow_not_following_title);
                if (!TextUtils.isEmpty(followingTitle)) {
                    // Only the resource-based title is wrapped for centering; expiration text is
                    // passed through unwrapped.
                    followingTitle = String.format("<center>%s</center>", followingTitle);
                }
            }
        }
        WebViewHelper.setWebView(mFollowingTitle, followingTitle, Tools.dpToPx(5), Tools.dpToPx(5),
            WebViewHelper.colorResIdToHex(getContext(), R.color.text),
            WebViewHelper.colorResIdToHex(getContext(), R.color.twoxpr_color));
        // An empty title hides the container, but setStar, which runs right after in setGameData,
        // may change this visibility again.
        ViewHelper.setVisible(mFollowingContainer, !TextUtils.isEmpty(followingTitle));
    }

    private void setStar() {
        if (mGame != null && mGame.hasEvent()) {
            // The event's own is_followed flag takes priority, and StatusManager's interested
            // state is used only when that flag is null.
            boolean isFollowed = mGame.event.is_followed != null ? mGame.event.is_followed : StatusManager.isEventInterested(mGame.event.getId());
            ViewHelper.setVisible(mEventFollowButton, !isFollowed);
            ViewHelper.setVisible(mEventFollowingButton, isFollowed);

            // With no expiration text this overrides the visibility set in setWebView. For
            // example, when an event is followed by both checks and its source is a status change,
            // setWebView produces a non-empty title, yet the container is hidden here because
            // isFollowed is true.
            if (!mGame.hasExpirationText()) {
                ViewHelper.setVisible(mFollowingContainer, mGame.hasEventName() && !isFollowed);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (mGame == null) {
            return;
        }
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Zero stands for no event; the follow and item cases stop on it.
        int eventId = mGame.hasEvent() ? mGame.event.getId() : 0;
        switch (view.getId()) {
            // Both star buttons go through the same toggle; the new state comes from the returned
            // Event, not from which button was tapped.
            case R.id.follow:
            case R.id.following:
                if (eventId == 0) {
                    return;
                }
                EventMainActivity.Helper eventHelper = new EventMainActivity.Helper();
                eventHelper.attemptToggleFollow(getContext(), mGame.event, false, new DoneHandler<Event>() {
                    @Override
                    public void onDone(Event result) {
                        // The returned Event replaces the game's copy, so setStar and the RSVP
                        // status below see the toggled state.
                        mGame.event = result;
                        setStar();
                        // send facebook RSVP request for the new interested state
                        int status = mGame.event.isFollowed() ?
                            R.string.facebook_add_event_rsvp_status_interested :
                            R.string.facebook_add_event_rsvp_status_not_interested;
                        mFacebookRsvpRequester.requestIfNeeded(WinGameLostFragment.this, status, new DoneHandler<Void>() {
                            @Override
                            public void onDone(Void result) {
                            }

                            @Override
                            public void onFailure(Throwable exception) {
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable exception) {
                    }
                });
                break;
            case R.id.item:
                if (eventId != 0) {
                    EventMainActivity.startActivity(activity, eventId, null, null);
                }
                break;
            case R.id.invite_button:
                // Invitation is handed to the inherited helper together with the current game.
                performInviteFriends(activity, mGame);
                break;
            case R.id.shop_button:
                if (mGame.hasShopDeeplink()) {
                    // The link is parsed only when the game reports one, so a game without a shop
                    // deeplink leaves the tap with no effect.
                    SpanOpenDeeplink.handleDeeplink(activity, Uri.parse(mGame.shop_deeplink));
                }
                break;
            case R.id.close_button:
                if (mGame.hasCloseDeeplink()) {
                    // finish() only schedules the activity's end, so the same activity can still
                    // be used on the next line to open the close deeplink.
                    activity.finish();
                    SpanOpenDeeplink.handleDeeplink(activity, Uri.parse(mGame.close_deeplink));
                }
                break;
        }
    }
}
