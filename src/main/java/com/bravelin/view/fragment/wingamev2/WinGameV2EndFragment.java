/*
 * Shows the end-of-game screen for a win game: a looping background video with a mute toggle, a
 * result title and subtitle, a points block, a countdown, the event card, a configurable game-over
 * action, a share button and a final action button. Almost every visible part and its text is
 * chosen by matching the session's current screen name against fixed strings. setGameData fills
 * the screen from mSession and setEventData from mEvent, and both redraw the heart icon and
 * address. The fragment rebuilds the video player in each visible cycle and releases it in
 * onPause, keeping only the mute state for the next player. It listens on the status bus only
 * between onResume and onPause.
 */
package com.bravelin.view.fragment.wingamev2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import com.bravelin.R;
import com.bravelin.adapters.MainRecyclerAdapter;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.contracts.search.SearchFilter;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.win.v2.WinGameV2Colors;
import com.bravelin.job.GameNewsletterJob;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.session.Session;
import com.bravelin.status.StatusAPI;
import com.bravelin.status.StatusManager;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.exo.ExoPlayerHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.ElapsedTimer;
import com.bravelin.tools.ui.WebViewHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.CommunicationEmailUpdateActivity;
import com.bravelin.view.activity.PrizesActivity;
import com.bravelin.view.activity.shopv2.ProductsActivity;
import com.bravelin.view.activity.wingamev2.BaseWinGameV2Activity;
import com.bravelin.view.fragment.DiscoverFragment;
import com.squareup.otto.Subscribe;

import java.util.Calendar;
import java.util.Locale;

public class WinGameV2EndFragment extends BaseWinGameV2Fragment implements View.OnClickListener {
    /**
     * The background video starts without sound until the user unmutes it.
     */
    private static final boolean DEFAULT_MUTED = true;
    private TextureView mVideoBackground;
    private ImageView mButtonMute;
    private ImageView mButtonClose;
    private TextView mTitle;
    private TextView mSubtitle;
    private View mPointsContainer;
    private TextView mPointsTitle;
    private TextView mPointsAmount;
    private View mTimerContainer;
    private TextView mTimerTitle;
    private TextView mDays;
    private TextView mHours;
    private TextView mMinutes;
    private TextView mSeconds;
    private TextView mDaysLabel;
    private TextView mHoursLabel;
    private TextView mMinutesLabel;
    private TextView mSecondsLabel;
    private View mDaysContainer;
    private View mDaysSeparatorContainer;
    private TextView mTimerSeparator0;
    private TextView mTimerSeparator1;
    private TextView mTimerSeparator2;
    private View mEventContainer;
    private TextView mEventName;
    private TextView mEventAddress;
    private TextView mEventDate;
    private ImageView mEventHeart;
    private WebView mGameOverInfo;
    private View mGameOverButton;
    private ImageView mGameOverButtonIcon;
    private View mGameOverButtonBackgroundInstagram;
    private TextView mGameOverButtonText;
    private TextView mGameOverNewsletterInfo;
    private TextView mShareInfo;
    private View mShareButton;
    private ImageView mShareIcon;
    private TextView mShareText;
    private TextView mActionButton;
    private ExoPlayer mVideoPlayer;
    /**
     * Only written in releaseVideoPlayer; the mute flag below is the one of these saved values
     * that initVideoPlayer reads back.
     */
    private boolean mVideoPlayerPlayWhenReady = true;
    private int mVideoPlayerCurrentMediaItemIndex = 0;
    private long mVideoPlayerCurrentPosition = 0;
    /**
     * Carries the mute choice across a release, so a player rebuilt after onPause starts with the
     * same volume.
     */
    private boolean mVideoPlayerMuted = DEFAULT_MUTED;
    private Object mObject;

    public static BaseWinGameV2Fragment instance(Intent fragmentArguments) {
        return BaseWinGameV2Fragment.instance(fragmentArguments, new WinGameV2EndFragment());
    }

    /**
     * Cached once per view creation and read by setEventAddress to translate the music style into
     * the app language.
     */
    private VariablesResponse mVariables;
    private String mLang;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both flags are set before super.onCreateViewHelper runs, so they are already in place
        // when the base class sets the fragment up.
        setCheckSession(true);
        setNeedsEvent(true);

        mVariables = AssetsManager.getVariablesSafe();
        mLang = AppLanguage.getTwoLetter();

        View view = inflater.inflate(R.layout.fragment_win_game_v2_end, container, false);

        mVideoBackground = view.findViewById(R.id.video_background);

        mButtonMute = view.findViewById(R.id.action_mute_icon);
        mButtonClose = view.findViewById(R.id.action_close_icon);
        mTitle = view.findViewById(R.id.title);
        mSubtitle = view.findViewById(R.id.subtitle);
        mPointsContainer = view.findViewById(R.id.points_container);
        mPointsTitle = view.findViewById(R.id.points_title);
        mPointsAmount = view.findViewById(R.id.points);
        mTimerContainer = view.findViewById(R.id.timer_container);
        mTimerTitle = view.findViewById(R.id.timer_title);
        mDays = view.findViewById(R.id.days);
        mHours = view.findViewById(R.id.hours);
        mMinutes = view.findViewById(R.id.minutes);
        mSeconds = view.findViewById(R.id.seconds);
        mDaysLabel = view.findViewById(R.id.days_label);
        mHoursLabel = view.findViewById(R.id.hours_label);
        mMinutesLabel = view.findViewById(R.id.minutes_label);
        mSecondsLabel = view.findViewById(R.id.seconds_label);
        mDaysContainer = view.findViewById(R.id.days_container);
        mDaysSeparatorContainer = view.findViewById(R.id.days_separator_container);
        mTimerSeparator0 = view.findViewById(R.id.timer_separator_0);
        mTimerSeparator1 = view.findViewById(R.id.timer_separator_1);
        mTimerSeparator2 = view.findViewById(R.id.timer_separator_2);

        mEventContainer = view.findViewById(R.id.event_container);
        mEventName = mEventContainer.findViewById(R.id.name);
        mEventAddress = mEventContainer.findViewById(R.id.address);
        mEventDate = mEventContainer.findViewById(R.id.date);
        mEventHeart = mEventContainer.findViewById(R.id.heart);

        mGameOverInfo = view.findViewById(R.id.game_over_info);
        // The web view is set up once here, and setGameData then only loads HTML into it.
        WebViewHelper.setupWebView(mGameOverInfo);

        mGameOverButton = view.findViewById(R.id.game_over_button);
        mGameOverButtonIcon = view.findViewById(R.id.game_over_button_icon);
        mGameOverButtonBackgroundInstagram = view.findViewById(R.id.game_over_button_background_instagram);
        mGameOverButtonText = view.findViewById(R.id.game_over_button_text);

        mGameOverNewsletterInfo = view.findViewById(R.id.game_over_newsletter_info);

        mShareInfo = view.findViewById(R.id.share_info);
        mShareButton = view.findViewById(R.id.share_button);
        mShareIcon = view.findViewById(R.id.share_button_icon);
        mShareText = view.findViewById(R.id.share_button_text);

        mActionButton = view.findViewById(R.id.action_button);

        mObject = new Object() {
            // Any event status update on the bus redraws the heart icon, so an interest change
            // made elsewhere shows up here while the fragment is resumed.
            @Subscribe
            public void onEventStatus(StatusAPI.RequestEventStatusViewUpdate r) {
                setEventInterested();
            }
        };

        // If the base helper rejects the view, it is returned without click listeners, so none of
        // the buttons react.
        if (!super.onCreateViewHelper(view)) return view;
        ViewHelper.setClickListener(this,
                mButtonMute,
                mButtonClose,
                mEventHeart,
                mGameOverButton,
                mShareButton,
                mActionButton
        );

        return view;
    }

    @Override
    public void onPause() {
        // Unregistered before the player is released, so no status update can reach the fragment
        // after it has paused; it is registered again in onResume.
        StatusManager.getInstance().getBus().unregister(mObject);
        releaseVideoPlayer();
        super.onPause();
    }

    /**
     * Set when the newsletter action had to send the user off to enter a contact email, so
     * onResume knows to retry the action.
     */
    private boolean mGameOverNewsletterCodeWasRequired;

    @Override
    public void onResume() {
        super.onResume();
        // Registration pairs with the unregister in onPause, so a pause and resume cycle leaves
        // exactly one registration.
        StatusManager.getInstance().getBus().register(mObject);
        if (mEvent != null) {
            // Asks for fresh status of the shown event, and the answer arrives through the bus
            // subscriber registered just above.
            StatusManager.getInstance().fetchEvent(mEvent.getId(), false);
        }
        // The flag is cleared first, so the retry runs only once per trip to the email screen.
        if (mGameOverNewsletterCodeWasRequired) {
            mGameOverNewsletterCodeWasRequired = false;
            // The session is fetched again because the email screen may have changed it, and the
            // newsletter click is replayed only if the action is still newsletter and no email is
            // required any more; otherwise the user has to tap again.
            attemptGetSession(new SuccessHandler() {
                @Override
                public void onSuccess() {
                    if (mSession == null) return;
                    if (!mSession.isGameOverActionNewsletter()) return;
                    if (mSession.isGameOverNewsletterContactEmailRequired()) return;
                    onClick(mGameOverButton);
                }
            });
        }
    }

    /**
     * Drives the countdown; it is kept in a field so it can be stopped before a new one starts and
     * in onDestroyView.
     */
    private ElapsedTimer mWinGameTimer;

    @Override
    protected void setGameData() {
        if (mSession == null) return;

        setVideo();

        ViewHelper.setVisible(mEventPhoto, getPhotoVisible());

        ViewHelper.setOrHide(mTitle, getTitleText());

        ViewHelper.setOrHide(mSubtitle, getSubtitleText());

        ViewHelper.setVisible(mPointsContainer, getPointsVisible());
        // A missing points amount shows "0" rather than hiding the number, since the container's
        // visibility is decided on its own line above.
        ViewHelper.set(mPointsAmount, getPointsAmount(), "0");

        Calendar timer = getTimer();
        // The countdown needs both a target time and the game, because the game supplies the
        // server time difference used to run it.
        if (timer == null || mSession.game == null) {
            ViewHelper.setVisible(false, mTimerContainer, mTimerTitle);
        } else {
            ViewHelper.setVisible(true, mTimerContainer);
            ViewHelper.setOrHide(mTimerTitle, getTimerTitleText());
            // Any earlier timer is stopped first, so two timers never write to the same digit
            // views after a redraw.
            if (mWinGameTimer != null) {
                mWinGameTimer.stop();
            }
            mWinGameTimer = new ElapsedTimer();
            mWinGameTimer.start(mSession.game.getServerTimeDifference(), timer, false, new DoneHandler<DateHelper.Period>() {
                @Override
                public void onDone(DateHelper.Period period) {
                    // Every tick redraws the digits, and passing true hides the day column
                    // whenever the day count is zero.
                    setTimer(period, true);
                }

                @Override
                public void onFailure(@Nullable Throwable error) {
                }
            });
        }

        String gameOverInfo = mSession.getGameOverText();
        // The web view is hidden when the session has no game-over text.
        if (TextUtils.isEmpty(gameOverInfo)) {
            ViewHelper.setVisible(mGameOverInfo, false);
        } else {
            Context context = getContext();
            if (context != null) {
                ViewHelper.setVisible(mGameOverInfo, true);
                // Falls back to the default palette when the game has no colours, so the HTML
                // always gets a text colour and a primary colour, both as hex strings, and centre
                // alignment.
                WinGameV2Colors colors = mSession.game.colors != null ? mSession.game.colors : WinGameV2Colors.buildDefault(context);
                WebViewHelper.setWebView(mGameOverInfo,
                        gameOverInfo,
                        0,
                        16,
                        WebViewHelper.colorToHex(colors.getBackgroundTextColor()),
                        WebViewHelper.colorToHex(colors.getPrimaryColor()),
                        "center"
                );
            }
        }

        setCustomAction();
        setNewsletterInfo();

        // Share button and its info text are shown or hidden together, using the screen rules in
        // isShareVisible.
        ViewHelper.setVisible(isShareVisible(), mShareButton, mShareInfo);
        String actionText = getActionButtonText();
        // The button gets an empty string rather than being hidden when there is no text; its
        // visibility is set on the next line.
        ViewHelper.set(mActionButton, actionText, "");
        // The button stays visible unless its text is the go-to-shop label and the session has no
        // shop deeplink; for example, a lost or expired screen whose game has no shop link hides
        // it.
        ViewHelper.setVisible(mActionButton, !TextUtils.equals(actionText, getString(R.string.game_end_go_to_shop)) || (mSession != null && mSession.hasShopDeeplink()));

        setEventInterested();
        setEventAddress();
    }

    /**
     * URL of the video now loaded in the player, so repeated setGameData calls with the same URL
     * do not reload it.
     */
    private String mGameMovie;

    /**
     * Loads the session's video only when it differs from the one already loaded; after
     * releaseVideoPlayer has cleared mGameMovie the same URL loads again into a new player.
     */
    private void setVideo() {
        if (!hasVideo()) return;
        String url = mSession.getVideoUrl();
        if (TextUtils.equals(mGameMovie, url)) return;

        mGameMovie = url;
        initVideoPlayer();
        ViewHelper.setVisible(mButtonMute, true);
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
        mVideoPlayer.setMediaItem(mediaItem);
        mVideoPlayer.prepare();
    }

    private boolean hasVideo() {
        return mSession != null && mSession.hasVideo();
    }

    private void initVideoPlayer() {
        // Builds at most one player; a later call does nothing while one exists, and nothing is
        // built when the fragment has no context.
        if (mVideoPlayer != null) return;
        Context context = getContext();
        if (context == null) return;
        mVideoPlayer = new ExoPlayer.Builder(context)
                .setMediaSourceFactory(ExoPlayerHelper.getMediaSource())
                .setLoadControl(ExoPlayerHelper.getLoadControl())
                .build();

        // REPEAT_MODE_ONE makes the single media item loop without end as a background.
        mVideoPlayer.setRepeatMode(ExoPlayer.REPEAT_MODE_ONE);
        mVideoPlayer.setPlayWhenReady(true);
        mVideoPlayer.setVideoTextureView(mVideoBackground);
        mVideoPlayer.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (!isPlaying) return;
                // The texture view is made visible only once playback has actually started, and it
                // is never hidden again here.
                ViewHelper.setVisibleOrInvisible(mVideoBackground, true);
            }

            @Override
            public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                // Each new video size is applied as a centre crop, so the video fills the view
                // whatever its aspect ratio.
                ExoPlayerHelper.onVideoSizeChangedCenterCrop(mVideoBackground, videoSize);
            }

            @Override
            public void onVolumeChanged(float volume) {
                // The mute icon follows the real player volume, so it stays correct for the
                // initial mute below as well as for user toggles.
                ViewHelper.setOrHide(mButtonMute, volume == 0f ? R.drawable.ic_mute_on : R.drawable.ic_mute_off);
            }
        });

        // Applies the remembered mute state to the new player, which also fires the volume
        // listener and sets the icon.
        toggleVideoPlayerMuted(mVideoPlayerMuted);
    }

    /**
     * Muted means volume exactly 0; with no player this reports unmuted.
     */
    private boolean isVideoPlayerMuted() {
        if (mVideoPlayer == null) return false;
        return mVideoPlayer.getVolume() == 0f;
    }

    /**
     * Volume is all or nothing: 0 when muted and 1 otherwise.
     */
    private void toggleVideoPlayerMuted(boolean muted) {
        if (mVideoPlayer == null) return;
        mVideoPlayer.setVolume(muted ? 0f : 1f);
    }

    private void releaseVideoPlayer() {
        if (mVideoPlayer == null) return;
        // The player state is read before release, because the player cannot be queried once
        // released.
        mVideoPlayerPlayWhenReady = mVideoPlayer.getPlayWhenReady();
        mVideoPlayerCurrentMediaItemIndex = mVideoPlayer.getCurrentMediaItemIndex();
        mVideoPlayerCurrentPosition = mVideoPlayer.getCurrentPosition();
        mVideoPlayerMuted = isVideoPlayerMuted();
        // Clearing the loaded URL makes the next setVideo call load the video into a freshly built
        // player instead of returning early.
        mGameMovie = null;
        mVideoPlayer.release();
        mVideoPlayer = null;
    }

    private void setNewsletterInfo() {
        // The note starts hidden and is shown again only for the newsletter action; the event name
        // is its format argument, and null is passed while there is no event.
        ViewHelper.setVisible(mGameOverNewsletterInfo, false);
        if (mSession == null || !mSession.isGameOverActionNewsletter()) return;
        ViewHelper.setOrHide(mGameOverNewsletterInfo, R.string.game_over_newsletter_info, mEvent == null ? null : mEvent.name);
    }

    private void setCustomAction() {
        String gameOverButtonText = getCustomActionButtonText();
        // The button shows only for a known action with non-empty text, and the early return
        // relies on the visibility result, so the icon and text below are set only for a shown
        // button.
        if (!ViewHelper.setVisible(mGameOverButton, mSession != null && mSession.isGameOverActionKnown() && !TextUtils.isEmpty(gameOverButtonText))) return;
        // The separate Instagram background is shown only for the Instagram action and hidden for
        // every other one.
        ViewHelper.setVisible(mGameOverButtonBackgroundInstagram, mSession.isGameOverActionInstagram());
        ViewHelper.setOrHide(mGameOverButtonIcon, getCustomActionButtonIcon());
        ViewHelper.setOrHide(mGameOverButtonText, gameOverButtonText);
    }

    @DrawableRes
    private int getCustomActionButtonIcon() {
        if (mSession == null) return R.drawable.empty;
        if (mSession.isGameOverActionNewsletter()) {
            if (hasNewsletterConsent()) return R.drawable.ic_game_over_toggle_on_26dp;
            else return R.drawable.ic_game_over_toggle_off_26dp;
        } else if (mSession.isGameOverActionInstagram()) return R.drawable.ic_game_over_instagram_26dp;
        else if (mSession.isGameOverActionTiktok()) return R.drawable.ic_game_over_tiktok_26dp;

        return R.drawable.empty;
    }

    private String getCustomActionButtonText() {
        // Text from the session always wins; the built-in labels below are only fallbacks.
        if (mSession == null) return null;
        String gameOverButtonText = mSession.getGameOverButtonText();
        if (!TextUtils.isEmpty(gameOverButtonText)) return gameOverButtonText;

        Context context = getContext();
        if (context == null) return null;
        // The checks run in this order: Instagram, custom with a non-empty URL, newsletter, then
        // TikTok; a custom action without a URL gets no label and so no button.
        if (mSession.isGameOverActionInstagram()) return context.getString(R.string.game_over_action_button_text_instagram);
        else if (mSession.isGameOverActionCustom() && !TextUtils.isEmpty(mSession.getGameOverUrl())) return context.getString(R.string.game_over_action_button_text_custom_url);
        else if (mSession.isGameOverActionNewsletter()) return context.getString(R.string.game_over_action_button_text_newsletter);
        else if (mSession.isGameOverActionTiktok()) return context.getString(R.string.game_over_action_button_text_tiktok);

        return null;
    }

    @Override
    public void onDestroyView() {
        // Stopped here so timer ticks do not keep writing to views that are being destroyed.
        if (mWinGameTimer != null) {
            mWinGameTimer.stop();
        }
        super.onDestroyView();
    }

    /**
     * Days get a minus sign for a negative period while hours, minutes and seconds stay two-digit
     * without a sign; for example, 0 days 3 h 5 min 9 s shows "0", "03", "05", "09", and with
     * hideZeroDays the day column and its separator are hidden.
     */
    private void setTimer(@NonNull DateHelper.Period period, boolean hideZeroDays) {
        Locale locale = Locale.getDefault();
        String days = String.format(locale, "%d", (period.isNegative() ? -1 : 1) * period.getDays());
        ViewHelper.set(mDays, days, "0");
        ViewHelper.set(mHours, String.format(locale, "%02d", period.getHours()), "00");
        ViewHelper.set(mMinutes, String.format(locale, "%02d", period.getMinutes()), "00");
        ViewHelper.set(mSeconds, String.format(locale, "%02d", period.getSeconds()), "00");

        if (hideZeroDays) {
            // Compares the formatted string, so only an exact zero hides the days; "-1" or "2"
            // keep them visible.
            ViewHelper.setVisible(!TextUtils.equals(days, "0"), mDaysContainer, mDaysSeparatorContainer);
        }
    }

    public boolean getPhotoVisible() {
        // The event photo is hidden on the two accepted-points screens and shown on all others
        // once there is a session.
        if (mSession == null) return false;
        if (mSession.isCurrentScreen("wingame_status_won_appic_points_accepted")) return false;
        if (mSession.isCurrentScreen("wingame_status_won_appic_points_accepted_end")) return false;
        return true;
    }

    @Nullable
    private String getTitleText() {
        if (mSession == null) return null;
        if (mSession.isCurrentScreen("wingame_status_won_appic_points_accepted")) return getString(R.string.game_end_won_accepted_points_title);
        if (mSession.isCurrentScreen("wingame_status_won_appic_points_accepted_end")) return getString(R.string.game_end_won_accepted_points_end_title);
        if (mSession.isCurrentScreen("wingame_status_lost_play_tomorrow")) return getString(R.string.game_end_lost_try_tomorrow_title);
        if (mSession.isCurrentScreen("wingame_status_lost_ended")) return getString(R.string.game_end_lost_end_title);
        if (mSession.isCurrentScreen("wingame_status_expired")) return getString(R.string.game_end_expired_title);
        if (mSession.isCurrentScreen("wingame_status_declined")) return getString(R.string.game_end_declined_title);
        if (mSession.isCurrentScreen("wingame_status_won_play_tomorrow")) return getString(R.string.game_end_claimed_try_tomorrow_title);
        if (mSession.isCurrentScreen("wingame_status_won_prizes_send")) return getString(R.string.game_end_won_prizes_sent_title);
        if (mSession.isCurrentScreen("wingame_state_before")) return getString(R.string.game_end_info_before_title);
        if (mSession.isCurrentScreen("wingame_state_after")) return getString(R.string.game_end_info_after_title);
        return null;
    }

    @Nullable
    private String getSubtitleText() {
        if (mSession == null) return null;
        if (mSession.isCurrentScreen("wingame_status_won_appic_points_accepted")) return getString(R.string.game_end_won_accepted_points_subtitle);
        if (mSession.isCurrentScreen("wingame_status_won_appic_points_accepted_end")) return getString(R.string.game_end_won_accepted_points_end_subtitle);
        if (mSession.isCurrentScreen("wingame_status_lost_play_tomorrow")) return getString(R.string.game_end_lost_try_tomorrow_subtitle);
        if (mSession.isCurrentScreen("wingame_status_lost_ended")) return getString(R.string.game_end_lost_end_subtitle);
        if (mSession.isCurrentScreen("wingame_status_expired")) return getString(R.string.game_end_expired_subtitle);
        if (mSession.isCurrentScreen("wingame_status_declined")) return getString(R.string.game_end_declined_subtitle);
        if (mSession.isCurrentScreen("wingame_status_won_play_tomorrow")) return getString(R.string.game_end_claimed_try_tomorrow_subtitle);
        if (mSession.isCurrentScreen("wingame_status_won_prizes_send")) return getString(R.string.game_end_won_prizes_sent_subtitle);
        if (mSession.isCurrentScreen("wingame_state_before")) return getString(R.string.game_end_info_before_subtitle);
        if (mSession.isCurrentScreen("wingame_state_after")) return getString(R.string.game_end_info_after_subtitle);
        return null;
    }

    public boolean getPointsVisible() {
        // Points are shown only on the two accepted-points screens; getPointsAmount applies the
        // same screen check before it reads the prize.
        if (mSession == null) return false;
        if (mSession.isCurrentScreen("wingame_status_won_appic_points_accepted")) return true;
        if (mSession.isCurrentScreen("wingame_status_won_appic_points_accepted_end")) return true;
        return false;
    }

    @Nullable
    private String getPointsAmount() {
        if (mSession == null) return null;
        // Returns null off those two screens or when the prize has no points, and setGameData then
        // shows "0".
        if (!(mSession.isCurrentScreen("wingame_status_won_appic_points_accepted") ||
                mSession.isCurrentScreen("wingame_status_won_appic_points_accepted_end"))) return null;
        if (mSession.result_prize == null) return null;
        if (!mSession.result_prize.hasAppicPoints()) return null;
        return mSession.result_prize.formatAppicPoints();
    }

    @Nullable
    private String getTimerTitleText() {
        if (mSession == null) return null;
        // With no countdown target there is no title; the screens not listed, such as the
        // lost-ended screen, get none either.
        if (getTimer() == null) return null;

        if (mSession.isCurrentScreen("wingame_status_won_appic_points_accepted")) return getString(R.string.game_end_won_accepted_points_timer_title);
        if (mSession.isCurrentScreen("wingame_status_lost_play_tomorrow")) return getString(R.string.game_end_lost_try_tomorrow_timer_title);
        if (mSession.isCurrentScreen("wingame_status_expired")) return getString(R.string.game_end_expired_timer_title);
        if (mSession.isCurrentScreen("wingame_status_declined")) return getString(R.string.game_end_declined_timer_title);
        if (mSession.isCurrentScreen("wingame_status_won_play_tomorrow")) return getString(R.string.game_end_claimed_try_tomorrow_timer_title);
        if (mSession.isCurrentScreen("wingame_status_won_prizes_send")) return getString(R.string.game_end_won_prizes_sent_timer_title);
        if (mSession.isCurrentScreen("wingame_state_before")) return getString(R.string.game_end_info_before_timer_title);
        return null;
    }

    @Nullable
    private Calendar getTimer() {
        if (mSession == null) return null;
        Calendar calendar = null;
        // These three ending screens never show a countdown, so null is returned straight away.
        if (mSession.isCurrentScreen("wingame_status_lost_ended") ||
                mSession.isCurrentScreen("wingame_state_after") ||
                mSession.isCurrentScreen("wingame_status_won_appic_points_accepted_end")) {
            return calendar;
        }
        // Before the game starts the countdown targets the game's start time; on every other
        // screen, or when no start time is set, it falls back to the session's next-game time.
        if (mSession.isCurrentScreen("wingame_state_before") && mSession.game != null) {
            calendar = mSession.game.getStartTime();
        }
        if (calendar == null) {
            calendar = mSession.getNextGameCalendar();
        }
        return calendar;
    }

    private boolean isEventSectionVisible() {
        // The event card is hidden only on the declined screen.
        if (mSession == null) return false;
        if (mSession.isCurrentScreen("wingame_status_declined")) return false;
        return true;
    }

    @SuppressWarnings("RedundantIfStatement")
    private boolean isShareVisible() {
        if (mSession == null) return false;
        if (mSession.isCurrentScreen("wingame_status_won_play_tomorrow")) return false;
        if (mSession.isCurrentScreen("wingame_status_declined")) return false;
        return true;
    }

    private String getActionButtonText() {
        // Won-play-tomorrow leads to the wallet and the before and after info screens only close,
        // while every other screen offers the shop; onClick branches on the same screen names.
        if (mSession == null) return null;
        if (mSession.isCurrentScreen("wingame_status_won_play_tomorrow")) return getString(R.string.game_end_go_to_wallet);
        if (mSession.isCurrentScreen("wingame_state_before")) return getString(R.string.game_end_done);
        if (mSession.isCurrentScreen("wingame_state_after")) return getString(R.string.game_end_done);
        return getString(R.string.game_end_go_to_shop);
    }

    @Override
    protected void setEventData() {
        // Called for event data; does nothing without an event, so the card keeps whatever it
        // showed before.
        if (mEvent == null) return;

        ViewHelper.setVisible(mEventPhoto, getPhotoVisible());
        ViewHelper.setOrHide(mEventName, mEvent.name);
        setEventInterested();
        setEventAddress();

        String date = mEvent.getStartEndString();
        ViewHelper.setOrHide(mEventDate, date);

        // Runs again here because the newsletter note includes the event name, which may only
        // arrive now.
        setNewsletterInfo();

        ViewHelper.setVisible(isEventSectionVisible(), mEventContainer);

        // Fetches the event's status, whose bus reply redraws the heart through the subscriber.
        if (mEvent != null) {
            StatusManager.getInstance().fetchEvent(mEvent.getId(), false);
        }
    }

    @Override
    protected void setColors(@Nullable WinGameV2Colors colors) {
        super.setColors(colors);
        if (colors == null) return;
        if (colors.isDefault()) return;

        colors.setBackground(mRoot);
        ViewHelper.setTintInt(mButtonMute, colors.getPrimaryTextColor());
        ViewHelper.setTintInt(mButtonClose, colors.getPrimaryTextColor());

        ViewHelper.setTextColorInt(mTitle, colors.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mSubtitle, colors.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mPointsTitle, colors.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mTimerTitle, colors.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mDays, colors.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mDaysLabel, colors.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mHours, colors.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mHoursLabel, colors.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mMinutes, colors.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mMinutesLabel, colors.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mSeconds, colors.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mSecondsLabel, colors.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mTimerSeparator0, colors.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mTimerSeparator1, colors.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mTimerSeparator2, colors.getBackgroundTextColor());

        setColorsEvent(colors);

        ViewHelper.setBackgroundTintInt(mGameOverButton, colors.getPrimaryColor());
        ViewHelper.setTextColorInt(mGameOverButtonText, colors.getPrimaryTextColor());
        ViewHelper.setTextColorInt(mGameOverNewsletterInfo, colors.getBackgroundTextColor());

        ViewHelper.setTextColorInt(mShareInfo, colors.getBackgroundTextColor());
        // The share button is styled inversely to the other buttons: its background takes the
        // primary text colour and its icon and label take the primary colour.
        ViewHelper.setBackgroundTintInt(mShareButton, colors.getPrimaryTextColor());
        ViewHelper.setTintInt(mShareIcon, colors.getPrimaryColor());
        ViewHelper.setTextColorInt(mShareText, colors.getPrimaryColor());

        ViewHelper.setBackgroundTintInt(mActionButton, colors.getPrimaryColor());
        ViewHelper.setTextColorInt(mActionButton, colors.getPrimaryTextColor());
    }

    private void setColorsEvent(@Nullable WinGameV2Colors colors) {
        // Kept separate so setEventInterested can re-tint the heart after swapping its drawable,
        // which would otherwise lose the tint.
        if (colors == null) return;
        if (colors.isDefault()) return;
        ViewHelper.setTintInt(mEventHeart, colors.getPrimaryColor());
    }

    private int getColorIntPrimary() {
        // Without a context a fixed colour literal is returned; a missing or default palette uses
        // the app colour resource, and only a custom palette gives its primary colour.
        Context context = getContext();
        if (context == null) return 0xFFFF005A;
        if (mColors == null || mColors.isDefault()) return ContextCompat.getColor(context, R.color.appic);
        return mColors.getPrimaryColor();
    }

    private void setEventAddress() {
        if (mEvent == null) return;

        // The music style is the event's first style in common with the user's session styles,
        // translated with the cached variables and language.
        String musicStyles = BaseResponse.getMusicStyleTranslated(mVariables, mEvent.getFirstCommonMusicStyle(Session.instance().getMusicStyles()), mLang);
        // Builds the style and "venue, city" joined by two spaces; for example "Techno", "Hall"
        // and "Oslo" give "Techno  Hall, Oslo".
        String date = Tools.join("  ", new String[]{musicStyles, Tools.join(", ", new String[]{mEvent.getVenueName(), mEvent.getCity()})}).trim();
        // The music style part is drawn in the primary colour and the rest of the text in white.
        ViewHelper.setTextOccurrencesColorInt(mEventAddress, getColorIntPrimary(), Color.WHITE, false, false, date, musicStyles);
    }

    private void setEventInterested() {
        // With no event the heart shows the empty drawable; otherwise the icon comes from the
        // adapter's status lookup for the event id.
        ViewHelper.setOrHide(mEventHeart, mEvent == null ? R.drawable.empty : MainRecyclerAdapter.getStatusIcon(mEvent.getId()));
        setColorsEvent(mColors);
    }

    @Override
    public void onClick(View view) {
        // Nothing reacts without an attached activity, because every branch below needs one.
        Activity activity = getActivity();
        if (activity == null) return;

        switch (view.getId()) {
            case R.id.action_mute_icon:
                // Flips the mute state from the live volume; the volume listener then updates the
                // icon.
                toggleVideoPlayerMuted(!isVideoPlayerMuted());
                break;
            case R.id.action_close_icon:
                BaseWinGameV2Activity.finish(getActivity(), mSession);
                break;
            case R.id.game_over_button:
                if (mSession == null) break;
                // TikTok, Instagram and custom actions all open the session's game-over URL.
                if (mSession.isGameOverActionTiktok() || mSession.isGameOverActionInstagram() || mSession.isGameOverActionCustom()) {
                    BaseActivity.startActivityFromUri(activity, mSession.getGameOverUrl());
                } else if (mSession.isGameOverActionNewsletter()) {
                    // When a contact email is needed the user is sent to enter it, and the flag
                    // makes onResume replay this click after returning; the return also skips the
                    // consent change.
                    if (mSession.isGameOverNewsletterContactEmailRequired()) {
                        mGameOverNewsletterCodeWasRequired = true;
                        CommunicationEmailUpdateActivity.startActivity(getActivity());
                        return;
                    }
                    // The new consent is the opposite of the current one, so each tap toggles it.
                    boolean consent = !hasNewsletterConsent();
                    JobManagerProvider.getInstance().provide().addJobInBackground(new GameNewsletterJob(Session.instance().getToken(), mSession.getGameUuid(), consent));
                    // Consent is stored locally right after the background job is queued, so the
                    // toggle icon and note update without waiting for the server.
                    setNewsletterConsent(consent);
                    setCustomAction();
                    setNewsletterInfo();
                }
                break;
            case R.id.share_button:
                if (mSession == null) break;
                // Sharing needs the game's uuid; without it the tap does nothing.
                if (!mSession.hasGameUuid()) break;
                performInviteFriends(activity, mSession);
                break;
            case R.id.action_button:
                if (mSession == null) break;
                // Won-play-tomorrow opens the prizes screen and closes this one, and the before
                // and after info screens only close through the game activity.
                if (mSession.isCurrentScreen("wingame_status_won_play_tomorrow")) {
                    PrizesActivity.startActivity(activity);
                    activity.finish();
                } else if (mSession.isCurrentScreen("wingame_state_before")) {
                    BaseWinGameV2Activity.finish(getActivity(), mSession);
                } else if (mSession.isCurrentScreen("wingame_state_after")) {
                    BaseWinGameV2Activity.finish(getActivity(), mSession);
                } else {
                    // Other screens go to the shop deeplink when there is one, or else to the
                    // product list filtered by the game's event id, which is null without a game.
                    if (mSession.hasShopDeeplink()) {
                        BaseActivity.startActivityFromUri(activity, mSession.game.shop_deeplink);
                    } else {
                        ProductsActivity.startActivity(activity, SearchFilter.fromEventId(null == mSession.game ? null : mSession.game.event_id), null);
                    }
                    activity.finish();
                }
                // Runs after every action-button branch, including the one that only closes the
                // screen.
                TransitionsHelper.setNone(activity);
                break;
            case R.id.heart:
                if (mEvent == null) break;
                // Only the id is filled in before toggling interest.
                EventHighlighted eventToHighlight = new EventHighlighted();
                eventToHighlight.id = mEvent.getId();
                DiscoverFragment.toggleInterested(activity, eventToHighlight, new DoneHandler<EventHighlighted>() {
                    @Override
                    public void onDone(@Nullable EventHighlighted event) {
                        // The icon is redrawn only if an event is still shown when the toggle
                        // finishes.
                        if (mEvent == null) return;
                        setEventInterested();
                    }

                    @Override
                    public void onFailure(@Nullable Throwable error) {
                    }
                });
                break;
        }
    }
}
