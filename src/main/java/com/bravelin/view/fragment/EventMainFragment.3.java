package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import com.bravelin.R;
import com.bravelin.adapters.EventMainCustomTabsRecyclerAdapter;
import com.bravelin.adapters.EventMainPagesRecyclerAdapter;
import com.bravelin.adapters.EventMainPerformancesRecyclerAdapter;
import com.bravelin.adapters.EventMainReviewsRecyclerAdapter;
import com.bravelin.adapters.EventMainSponsorsRecyclerAdapter;
import com.bravelin.adapters.EventMainTicketsRecyclerAdapter;
import com.bravelin.adapters.EventMainUserTicketsRecyclerAdapter;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.exo.ExoPlayerHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.bravelin.view.widget.timetable.ResponsiveObservableScrollView;

/**
 * Event screen fragment that colours every header, section and button from one UITheme. It also
 * runs a muted, looping background video in a TextureView.
 */
public class EventMainFragment extends BaseFragment implements View.OnClickListener {

    //region UI -----------------------------------------------------------------------------------

    private UITheme mUI;

    /**
     * Once true, setUI stops reapplying the scroll content background. It becomes true only after
     * a call with a non-null event and full set.
     */
    private boolean mBackgroundColorSet;

    //endregion

    //region Views --------------------------------------------------------------------------------

    private ResponsiveObservableScrollView mScroll;

    private View mTicketsButton;
    private TextView mTicketsButtonText;
    private View mGoingButton;
    private TextView mGoingButtonText;
    private View mAttendingButton;
    private View mAttendingButtonBackground;
    private TextView mAttendingButtonText;
    private View mReviewButton;
    private TextView mReviewButtonText;
    private View mWinContainer;
    private ImageView mWinIcon;
    private ImageView mWinCloseIcon;
    private TextView mWinReminderTitle;
    private TextView mWinReminderTimerText;
    private TextView mWinOpenTitle;
    private TextView mWinOpenSubtitle;
    private ProgressButtonWidget mWinOpenButton;

    private TextView mVisitorsCount;
    private TextView mVisitorsShareText;

    private TextureView mVideoBackground;

    private ExoPlayer mVideoPlayer;
    /**
     * Playback state captured by releaseVideoPlayer. The defaults are play when ready, first media
     * item, position 0.
     */
    private boolean mVideoPlayerPlayWhenReady = true;
    private int mVideoPlayerCurrentMediaItemIndex = 0;
    private long mVideoPlayerCurrentPosition = 0;

    private TextView mNameView;
    private ImageView mStarView;
    private ImageView mShareTop;
    private ImageView mCloseButton;

    private TextView mLineupTitle;

    private TextView mTabsTitle;

    private TextView mSponsorsTitle;

    private TextView mPagesTitle;

    private TextView mMediaTitle;
    private View mMediaAddPhotoContainer;
    private ImageView mMediaAddPhotoIcon;
    private TextView mMediaAddPhotoText;

    private TextView mReviewsTitle;
    private View mReviewsAddContainer;
    private ImageView mReviewsAddIcon;
    private TextView mReviewsAddText;

    private TextView mTicketsTitle;

    private TextView mUserTicketsTitle;
    private View mUserTicketsButtonContainer;
    private ImageView mUserTicketsButtonIcon;
    private TextView mUserTicketsButtonText;
    private TextView mUserTicketsButtonButton;

    private TextView mInfoTitle;
    private ImageView mInfoReportIcon;
    private TextView mInfoReportText;
    private TextView mInfoTime;
    private TextView mInfoAddress;
    private TextView mInfoDescriptionExpandText;
    private ImageView mInfoDescriptionExpandIcon;

    private ImageView mAttributeWheelchair;
    private ImageView mAttributeCreditCart;
    private TextView mAttributeAge;
    private ImageView mAttributeCoatHanging;
    private ImageView mAttributeParking;

    private ViewGroup mMusicStyles;

    private ViewGroup mTagsContainer;

    private TextView mSocialTitle;
    private ImageView mFacebookView;
    private ImageView mInstagramView;
    private ImageView mSnapchatView;
    private ImageView mSoundcloudView;
    private ImageView mSpotifyView;
    private ImageView mTiktokView;
    private ImageView mPartyflockView;
    private ImageView mYoutubeView;
    private ImageView mTwitterView;

    private TextView mRelatedTitle;

    //endregion

    //region Lineup -------------------------------------------------------------------------------

    private EventMainPerformancesRecyclerAdapter mLineupAdapter;



    //endregion

    //region Tabs ---------------------------------------------------------------------------------

    private EventMainCustomTabsRecyclerAdapter mTabsAdapter;

    //endregion Tabs

    //region Sponsors -----------------------------------------------------------------------------

    private EventMainSponsorsRecyclerAdapter mSponsorsAdapter;

    //endregion Sponsors

    //region Pages --------------------------------------------------------------------------------

    private EventMainPagesRecyclerAdapter mPagesAdapter;

    //endregion Pages

    //region Reviews ------------------------------------------------------------------------------

    private EventMainReviewsRecyclerAdapter mReviewsAdapter;

    //endregion Reviews

    //region Tickets ------------------------------------------------------------------------------

    private EventMainTicketsRecyclerAdapter mTicketsAdapter;

    //endregion Tickets

    //region User tickets -------------------------------------------------------------------------

    private EventMainUserTicketsRecyclerAdapter mUserTicketsAdapter;

    //endregion User tickets

    //region Header -------------------------------------------------------------------------------

    private String mEventMovie;

    //endregion Header


    //region Dimension ----------------------------------------------------------------------------

    private int dp28;
    /**
     * Pixel sizes used as the left padding of the attending and going buttons: dp28 when they
     * stand alone, dp4 otherwise.
     */
    private int dp4;

    //endregion Dimension


    //region Video player -------------------------------------------------------------------------

    private void initVideoPlayer() {
        // Repeat calls keep the existing player, so no second player is built against the same
        // texture view.
        if (mVideoPlayer != null) {
            return;
        }

        Context context = getContext();
        // Without an attached context no player is built and mVideoPlayer stays null; a later call
        // can still create it.
        if (context == null) {
            return;
        }

        mVideoPlayer = new ExoPlayer.Builder(context)
                .setMediaSourceFactory(ExoPlayerHelper.getMediaSource())
                .setLoadControl(ExoPlayerHelper.getLoadControl())
                .build();

        // The background clip loops on its current item and plays muted.
        mVideoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
        mVideoPlayer.setPlayWhenReady(true);

        mVideoPlayer.setVideoTextureView(mVideoBackground);
        mVideoPlayer.setVolume(0.0f);

        mVideoPlayer.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Only the start of playback is handled; pausing does not hide the texture view or
                // restore the background.
                if (isPlaying) {
                    ViewHelper.setVisibleOrInvisible(mVideoBackground, true);
                    if (mScroll != null) {
                        // The content background is cleared 100 ms after playback starts, not at
                        // once. Until then the themed background stays behind the now visible
                        // texture view.
                        mScroll.postDelayed(() ->
                                ViewHelper.setBackgroundResource(
                                        mScroll.getChildAt(0), R.drawable.empty), 100);
                    }
                }
            }
        });
    }

    private void releaseVideoPlayer() {
        // Safe to call repeatedly; it does nothing once the player has been released.
        if (mVideoPlayer == null) {
            return;
        }

        // Playback state must be read before release(), because the player cannot be queried
        // afterwards.
        mVideoPlayerPlayWhenReady = mVideoPlayer.getPlayWhenReady();
        mVideoPlayerCurrentMediaItemIndex = mVideoPlayer.getCurrentMediaItemIndex();
        mVideoPlayerCurrentPosition = mVideoPlayer.getCurrentPosition();

        // mEventMovie is reset together with the player, so both are null after a release.
        mEventMovie = null;

        mVideoPlayer.release();
        // Nulling the field lets initVideoPlayer build a fresh player later.
        mVideoPlayer = null;
    }

    //endregion Video player

    //region UI -----------------------------------------------------------------------------------

    private void setUIAttendingButtons() {
        // mUI is null until setUI has run at least once; until then the buttons keep their layout
        // styling.
        if (mUI == null) {
            return;
        }
        // Without a visible tickets or review button the attending/going buttons are styled as solo buttons
        boolean isSolo = !ViewHelper.anyVisible(mTicketsButton) &&
                !ViewHelper.anyVisible(mReviewButton);
        // Solo buttons get the wider padding and a filled primary background with primary text
        // colour. Next to other buttons the inner part is inverted: primary text colour as fill,
        // primary colour as text.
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
        // The going button tints its text view as the inner fill, where the attending button uses
        // a separate background view.
        ViewHelper.setBackgroundTintInt(mGoingButtonText,
                isSolo ? mUI.getPrimaryColor() : mUI.getPrimaryTextColor());
        ViewHelper.setTextColorInt(mGoingButtonText,
                isSolo ? mUI.getPrimaryTextColor() : mUI.getPrimaryColor());
        ViewHelper.setDrawableTintInt(mGoingButtonText,
                isSolo ? mUI.getPrimaryTextColor() : mUI.getPrimaryColor());
    }

    private void setUI(Event event, boolean full) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // A missing event or event theme falls back to the default theme, chosen by the device's
        // dark mode.
        mUI = event != null && event.ui != null ?
                event.ui : UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));
        // Dark status bar icons are requested only for themes that are not dark.
        BaseActivity.setStatusBarColor(mUI.getBackgroundColor(),
                !mUI.isDark(), activity.getWindow());

        if (!mBackgroundColorSet) {
            // The flag is set before the background is applied, so the call that sets it still
            // paints the background. Calls without an event or without full keep repainting it.
            mBackgroundColorSet = event != null && full;
            // mScroll is used without a null check here, so setUI must only run after the views
            // are bound.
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
        // Must come after the tickets and review buttons are styled. It reads their visibility to
        // pick the solo or paired look.
        setUIAttendingButtons();

        ViewHelper.setTextColorInt(mVisitorsCount, mUI.getBackgroundTextColor());
        ViewHelper.setDrawableTintInt(mVisitorsCount, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mVisitorsShareText, mUI.getBackgroundTextColor());
        ViewHelper.setDrawableTintInt(mVisitorsShareText, mUI.getPrimaryColor());

        ViewHelper.setTextColorInt(mLineupTitle, mUI.getBackgroundTextColor());
        ViewHelper.setDrawableTintInt(mLineupTitle, mUI.getBackgroundTextColor());
        // Adapters not yet created are skipped and get no theme from this call.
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
        // The description is rebuilt on every theme application, before its expand controls are
        // coloured.
        setDescription();
        ViewHelper.setTextColorInt(mInfoDescriptionExpandText, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mInfoDescriptionExpandIcon, mUI.getBackgroundTextColor());

        ViewHelper.setTintInt(mAttributeWheelchair, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mAttributeCreditCart, mUI.getBackgroundTextColor());
        // The age badge is inverted: background text colour as fill and the gradient colour as
        // text.
        ViewHelper.setBackgroundTintInt(mAttributeAge, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mAttributeAge, mUI.getBackgroundGradientColor());
        ViewHelper.setTintInt(mAttributeCoatHanging, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mAttributeParking, mUI.getBackgroundTextColor());
        // Both helpers read mUI and their containers directly, so they rely on the theme and views
        // set above.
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
        // Inverted against the win banner: primary colour text on a primary text colour fill. The
        // widget is called directly, so it must be bound.
        mWinOpenButton.setTextColorInt(mUI.getPrimaryColor());
        mWinOpenButton.setBackgroundTintInt(mUI.getPrimaryTextColor());
    }

    //endregion UI

    //region Music styles --------------------------------------------------------------------------

    private void setUIMusicStyles() {
        int length = mMusicStyles.getChildCount();
        for (int i = 0; i < length; i++) {
            View view = mMusicStyles.getChildAt(i);
            // Only TextView children are styled; other children are left as they are.
            if (!(view instanceof TextView)) {
                continue;
            }

            TextView textView = (TextView) view;
            ViewHelper.setBackgroundTintInt(textView, mUI.getPrimaryColor());
            // Text and background tint use the same primary colour here. Tags instead put primary
            // text colour on a primary background.
            ViewHelper.setTextColorInt(textView, mUI.getPrimaryColor());
        }
    }

    //endregion Music styles

    //region Tags ---------------------------------------------------------------------------------

    private void setUITags() {
        int length = mTagsContainer.getChildCount();
        for (int i = 0; i < length; i++) {
            View view = mTagsContainer.getChildAt(i);
            if (!(view instanceof TextView)) {
                continue;
            }

            TextView textView = (TextView) view;
            ViewHelper.setBackgroundTintInt(textView, mUI.getPrimaryColor());
            ViewHelper.setTextColorInt(textView, mUI.getPrimaryTextColor());
            // Compound drawables take the text colour so tag icons match their labels.
            ViewHelper.setDrawableTintInt(textView, mUI.getPrimaryTextColor());
        }
    }

    //endregion Tags

}
