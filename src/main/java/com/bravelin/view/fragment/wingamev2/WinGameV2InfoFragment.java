/*
 * Shows a game's info screen and lets the user start a game session or close the screen.
 * onCreateView binds every view, picks a weighted random title and hands the root to the inherited
 * onCreateViewHelper. The inherited callbacks setGameData and setColors then fill and tint the
 * views from mSession and the color scheme. The action button asks mService to add a session for
 * mGameUuid, and the button's progress state blocks repeat requests. On success the returned
 * deeplink is opened and the activity is finished.
 */
package com.bravelin.view.fragment.wingamev2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.api.data.win.v2.WinGameV2Colors;
import com.bravelin.api.data.win.v2.WinGameV2Prize;
import com.bravelin.api.data.win.v2.WinGameV2Session;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.wingamev2.BaseWinGameV2Activity;
import com.bravelin.view.dialog.NoConnectionDialog;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.google.common.collect.Lists;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WinGameV2InfoFragment extends BaseWinGameV2Fragment implements View.OnClickListener {

    private TextView mTitle;
    private TextView mSubtitle;
    private View mPrizesContainer;
    /**
     * Slot 0 of three prize cards; each slot has the same seven views, and setGamePrize fills or
     * hides them together.
     */
    private View mPrize0Container;
    private View mPrize0PointsTitle;
    private TextView mPrize0PointsAmount;
    private TextView mPrize0Title;
    private View mPrize0IconContainer;
    private ImageView mPrize0Icon;
    private TextView mPrize0Footer;
    private View mPrize1Container;
    private View mPrize1PointsTitle;
    private TextView mPrize1PointsAmount;
    private TextView mPrize1Title;
    private View mPrize1IconContainer;
    private ImageView mPrize1Icon;
    private TextView mPrize1Footer;
    private View mPrize2Container;
    private View mPrize2PointsTitle;
    private TextView mPrize2PointsAmount;
    private TextView mPrize2Title;
    private View mPrize2IconContainer;
    private ImageView mPrize2Icon;
    private TextView mPrize2Footer;
    /**
     * Fire icons shown cumulatively: a score of 2 shows the first two and hides the third.
     */
    private View mPopularity1;
    private View mPopularity2;
    private View mPopularity3;
    private TextView mPopularityText;
    private TextView mDescription;
    private ImageView mButtonClose;
    /**
     * Wraps the action button; its progress state also serves as the flag for a session request in
     * flight.
     */
    private ProgressButtonWidget mButtonNext;

    public static BaseWinGameV2Fragment instance(Intent intent) {
        return BaseWinGameV2Fragment.instance(intent, new WinGameV2InfoFragment());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        setCheckSession(true);
        setNeedsEvent(true);

        final View root = inflater.inflate(R.layout.fragment_win_game_v2_info, container, false);

        mButtonClose = root.findViewById(R.id.action_close_icon);
        mTitle = root.findViewById(R.id.title);
        mSubtitle = root.findViewById(R.id.subtitle);
        mPopularity1 = root.findViewById(R.id.fire_1);
        mPopularity2 = root.findViewById(R.id.fire_2);
        mPopularity3 = root.findViewById(R.id.fire_3);
        mPopularityText = root.findViewById(R.id.game_popularity_text);
        mPrizesContainer = root.findViewById(R.id.game_prizes_container);
        mPrize0Container = root.findViewById(R.id.game_prize_0);
        mPrize0PointsTitle = root.findViewById(R.id.game_prize_0_points_title);
        mPrize0PointsAmount = root.findViewById(R.id.game_prize_0_points_value);
        mPrize0Title = root.findViewById(R.id.game_prize_0_title);
        mPrize0IconContainer = root.findViewById(R.id.game_prize_0_icon_container);
        mPrize0Icon = root.findViewById(R.id.game_prize_0_icon);
        mPrize0Footer = root.findViewById(R.id.game_prize_0_footer);
        mPrize1Container = root.findViewById(R.id.game_prize_1);
        mPrize1PointsTitle = root.findViewById(R.id.game_prize_1_points_title);
        mPrize1PointsAmount = root.findViewById(R.id.game_prize_1_points_value);
        mPrize1Title = root.findViewById(R.id.game_prize_1_title);
        mPrize1IconContainer = root.findViewById(R.id.game_prize_1_icon_container);
        mPrize1Icon = root.findViewById(R.id.game_prize_1_icon);
        mPrize1Footer = root.findViewById(R.id.game_prize_1_footer);
        mPrize2Container = root.findViewById(R.id.game_prize_2);
        mPrize2PointsTitle = root.findViewById(R.id.game_prize_2_points_title);
        mPrize2PointsAmount = root.findViewById(R.id.game_prize_2_points_value);
        mPrize2Title = root.findViewById(R.id.game_prize_2_title);
        mPrize2IconContainer = root.findViewById(R.id.game_prize_2_icon_container);
        mPrize2Icon = root.findViewById(R.id.game_prize_2_icon);
        mPrize2Footer = root.findViewById(R.id.game_prize_2_footer);
        mDescription = root.findViewById(R.id.game_description);
        // The widget gets this fragment as its listener; the action_button case in onClick depends
        // on that, since setClickListener below only registers the close icon.
        mButtonNext = new ProgressButtonWidget(root.findViewById(R.id.action_button), this);

        // The weights sum to 1000, so the fourth title has weight 1 against 333 for each of the
        // other three.
        ViewHelper.setRandomWithWeight(mTitle, Lists.newArrayList(
                R.string.game_info_title_a,
                R.string.game_info_title_b,
                R.string.game_info_title_c,
                R.string.game_info_title_d
        ), Lists.newArrayList(
                333,
                333,
                333,
                1
        ));

        // When the base helper reports false, the root is still returned, but the close icon gets
        // no click listener.
        if (!super.onCreateViewHelper(root)) {
            return root;
        }

        ViewHelper.setClickListener(this,
                mButtonClose
        );

        return root;
    }

    @Override
    protected void setEventData() {

    }

    @Override
    protected void setGameData() {
        if (mSession == null || mSession.game == null) {
            return;
        }
        // Scores 1 to 3 pick how many icons and which text to show; case 3 needs no hiding because
        // every icon is visible.
        switch (mSession.game.getPopularityScore()) {
            case 1:
                ViewHelper.setVisible(true, mPopularity1);
                ViewHelper.setVisible(false, mPopularity2, mPopularity3);
                ViewHelper.setOrHide(mPopularityText, R.string.game_popularity_1);
                break;
            case 2:
                ViewHelper.setVisible(true, mPopularity1, mPopularity2);
                ViewHelper.setVisible(false, mPopularity3);
                ViewHelper.setOrHide(mPopularityText, R.string.game_popularity_2);
                break;
            case 3:
                ViewHelper.setVisible(true, mPopularity1, mPopularity2, mPopularity3);
                ViewHelper.setOrHide(mPopularityText, R.string.game_popularity_3);
                break;
            // Any other score, such as 0 or 4, hides all three icons and the popularity text.
            default:
                ViewHelper.setVisible(false, mPopularity1, mPopularity2, mPopularity3, mPopularityText);
        }

        // the first prize always takes the middle slot
        WinGameV2Prize prize0 = null, prize1 = null, prize2 = null;
        if (mSession.game.prizes != null) {
            // Slot assignment by list size: [A, B, C] gives slot0 = B, slot1 = A, slot2 = C. [A,
            // B] leaves slot 0 empty, and [A] fills only slot 1. An empty list or one with more
            // than three prizes leaves every slot null, so all cards are hidden.
            switch (mSession.game.prizes.size()) {
                case 3:
                    prize0 = mSession.game.prizes.get(1);
                    prize1 = mSession.game.prizes.get(0);
                    prize2 = mSession.game.prizes.get(2);
                    break;
                case 2:
                    prize1 = mSession.game.prizes.get(0);
                    prize2 = mSession.game.prizes.get(1);
                    break;
                case 1:
                    prize1 = mSession.game.prizes.get(0);
                    break;
            }
        }

        setGamePrize(prize0, mPrize0Container, mPrize0PointsTitle, mPrize0Title, mPrize0PointsAmount, mPrize0IconContainer, mPrize0Icon, mPrize0Footer);
        setGamePrize(prize1, mPrize1Container, mPrize1PointsTitle, mPrize1Title, mPrize1PointsAmount, mPrize1IconContainer, mPrize1Icon, mPrize1Footer);
        setGamePrize(prize2, mPrize2Container, mPrize2PointsTitle, mPrize2Title, mPrize2PointsAmount, mPrize2IconContainer, mPrize2Icon, mPrize2Footer);

        // The outer prizes container is shown only if setGamePrize left at least one card visible.
        ViewHelper.setVisible(mPrizesContainer, ViewHelper.anyVisible(
                mPrize0Container,
                mPrize1Container,
                mPrize2Container
        ));

        // The description comes from the session's default prize title, and a missing default
        // prize passes null.
        WinGameV2Prize defaultPrize = mSession.getDefaultPrize();
        ViewHelper.setOrHide(mDescription, defaultPrize != null ? defaultPrize.prize_title : null);
    }

    /**
     * Fills one prize card. A null prize hides the container and changes nothing else, so stale
     * values may remain in its hidden child views. Points prizes show the points title and
     * formatted amount and hide the title, icon and footer. Other prizes show the short title, the
     * image when prize_image is non-empty, and the footer from formatAdditionalPrize.
     */
    private void setGamePrize(
            @Nullable WinGameV2Prize prize,
            @Nullable View prizeContainer,
            @Nullable View prizePointsTitle,
            @Nullable TextView prizeTitle,
            @Nullable TextView prizePointsAmount,
            @Nullable View prizeIconContainer,
            @Nullable ImageView prizeIcon,
            @Nullable TextView prizeFooter) {
        ViewHelper.setVisible(prize != null, prizeContainer);
        if (prize == null) {
            return;
        }
        ViewHelper.setVisible(prizePointsTitle, prize.isPrizeTypePoints());
        // Title and points amount are exclusive: each gets its value only for its own prize type
        // and null otherwise.
        ViewHelper.setOrHide(prizeTitle, prize.isPrizeTypePoints() ? null : prize.getTitleShort());
        ViewHelper.setOrHide(prizePointsAmount, prize.isPrizeTypePoints() ? prize.formatAppicPoints() : null);
        if (TextUtils.isEmpty(prize.prize_image) || prize.isPrizeTypePoints()) {
            ViewHelper.setVisible(false, prizeIconContainer, prizeIcon);
        } else {
            ViewHelper.setVisible(true, prizeIconContainer, prizeIcon);
            // The image request is built by the inherited getPrizeImageRequest from the prize's
            // image field.
            ViewHelper.setPicasso(prizeIcon, getPrizeImageRequest(prize.prize_image), false);
        }
        if (prize.isPrizeTypePoints()) {
            ViewHelper.setVisible(prizeFooter, false);
        } else {
            ViewHelper.setOrHide(prizeFooter, prize.formatAdditionalPrize(getContext()));
        }
    }

    @Override
    protected void setColors(WinGameV2Colors colors) {
        super.setColors(colors);
        // Null or default colors return after the base call, so the colors from the layout stay.
        if (colors == null || colors.isDefault()) {
            return;
        }

        colors.setBackground(mRoot);

        // The close icon uses the primary text color and the screen texts use the background text
        // color, so the icon matches the button text, not the screen text.
        ViewHelper.setTintInt(mButtonClose, colors.getPrimaryTextColor());

        ViewHelper.setTextColorInt(mTitle, colors.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mSubtitle, colors.getBackgroundTextColor());
        // mEventTitle is an inherited view, tinted here with the screen's texts.
        ViewHelper.setTextColorInt(mEventTitle, colors.getBackgroundTextColor());

        ViewHelper.setTextColorInt(mPopularityText, colors.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mDescription, colors.getBackgroundTextColor());

        mButtonNext.setBackgroundTintInt(colors.getPrimaryColor());
        mButtonNext.setTextColorInt(colors.getPrimaryTextColor());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_button:
                // A request already in progress makes repeated taps do nothing, so only one
                // session-add call runs at a time.
                if (isProgress()) {
                    break;
                }
                // The handler's onFailure is empty; the no-connection path has already shown its
                // dialog when it calls it.
                attemptAddSession(new DoneHandler<WinGameV2Session>() {
                    @Override
                    public void onDone(WinGameV2Session data) {
                        // getActivity() returns null once the fragment is detached, which can
                        // happen before the response arrives.
                        final Activity  activity = WinGameV2InfoFragment.this.getActivity();
                        if (activity == null) {
                            return;
                        }
                        // The screen is replaced by the deeplink target. TransitionsHelper.setNone
                        // is applied right after finish.
                        BaseActivity.startActivityFromUri(activity, data.getDeeplink());
                        activity.finish();
                        TransitionsHelper.setNone(activity);
                    }

                    @Override
                    public void onFailure(Throwable error) {}
                });
                break;
            case R.id.action_close_icon:
                // Closing passes the current session to the activity's static finish helper.
                BaseWinGameV2Activity.finish(getActivity(), mSession);
                break;
        }
    }

    @Override
    protected void toggleProgress(boolean progress) {
        super.toggleProgress(progress);
        if (mButtonNext != null) {
            mButtonNext.toggleProgress(progress);
        }
    }

    @Override
    protected boolean isProgress() {
        if (mButtonNext != null) {
            return mButtonNext.isProgress();
        }
        return super.isProgress();
    }

    /**
     * Posts a session-add request for mGameUuid and routes the result to the inherited
     * handleSessionResponse or handleSessionFailure along with the handler. With no activity it
     * returns without calling the handler at all.
     */
    private void attemptAddSession(final DoneHandler<WinGameV2Session> handler) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (Connectivity.hasAny(activity)) {
            // Progress is turned on before enqueuing, so isProgress blocks further taps while the
            // call is pending.
            toggleProgress(true);
            mService.gameSessionAdd(mGameUuid).enqueue(new Callback<WinGameV2Session>() {
                @Override
                public void onResponse(Call<WinGameV2Session> call, Response<WinGameV2Session> response) {
                    handleSessionResponse(response, handler);
                }

                @Override
                public void onFailure(Call<WinGameV2Session> call, Throwable t) {
                    handleSessionFailure(call, t, handler);
                }
            });
        } else {
            // Offline, the user gets a dialog and the handler gets onFailure(null), so handlers
            // must accept a null error.
            new NoConnectionDialog(activity).show();
            if (handler != null) {
                handler.onFailure(null);
            }
        }
    }
}
