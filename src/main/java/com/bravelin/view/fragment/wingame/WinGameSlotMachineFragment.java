/*
 * Runs a timed slot-machine game. Three cyclic wheels start spinning on the first press of the
 * start button. A second press asks the server for the spin outcome, brings each wheel to rest on
 * the symbol it reports, and after a fixed delay replaces the activity with the result deep link.
 * The fragment fills the header, the optional sponsor dialog and the countdown from the loaded
 * game, while the nested SlotWidget owns the wheels and the request state. The fragment is passed
 * to SlotWidget as its scroll listener, so wheel events switch and hide the start button, and
 * lifecycle callbacks are forwarded so spinning pauses, resumes and keeps its flag across saved
 * state.
 */
package com.bravelin.view.fragment.wingame;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.adapters.SlotAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.data.win.v1.WinGameV1;
import com.bravelin.api.data.win.v1.WinGameV1Spin;
import com.bravelin.session.Session;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.picasso.CropCircleWithBorderTransformation;
import com.bravelin.tools.ui.ElapsedTimer;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.dialog.GenericDialog;
import com.bravelin.view.dialog.wingame.WinGameSponsorDialog;
import com.bravelin.view.widget.slotmachine.OnWheelChangedListener;
import com.bravelin.view.widget.slotmachine.OnWheelScrollListener;
import com.bravelin.view.widget.slotmachine.WheelView;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import cz.msebera.android.httpclient.Header;

import java.util.Random;

import timber.log.Timber;

/**
 * Implements OnWheelScrollListener so that SlotWidget can report wheel scroll start and finish
 * back here, where they change the start button.
 */
public class WinGameSlotMachineFragment extends BaseWinGameSessionFragment implements View.OnClickListener, OnWheelScrollListener {

    public static final boolean DEBUG_REPETITIVE_PLAY = false;

    private TextView mDays;
    private TextView mHours;
    private TextView mMinutes;
    private TextView mSeconds;

    private ImageView mBackgroundImage;

    private ImageView mHeaderImage;
    private TextView mHeaderTitle;
    private View mHeaderContainer;
    private ImageView mStartButton;
    private SlotWidget mSlotWidget;

    private ElapsedTimer mWinGameTimer;

    public static final long DELAY_AFTER_SHOW_SPONSOR = 2000;
    /**
     * Set the first time the sponsor dialog is shown, so a later call to setGameData on this
     * instance does not show it again.
     */
    private boolean mSponsorShown;

    private WinGameSponsorDialog mSponsorDialog;

    public static BaseWinGameSessionFragment instance(Intent i) {
        WinGameSlotMachineFragment f = new WinGameSlotMachineFragment();
        return BaseWinGameSessionFragment.instance(i, f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_win_game_slot_machine, container, false);

        mBackgroundImage = v.findViewById(R.id.bg);
        // A target height of 0 lets Picasso keep the drawable's aspect ratio while it scales the
        // image to the screen width.
        RequestCreator bgPicasso = Picasso.get().load(R.drawable.bg_slot).resize(Tools.getScreenWidthPx(getContext()), 0).noFade();
        ViewHelper.setPicasso(mBackgroundImage, bgPicasso, true);

        mHeaderImage = v.findViewById(R.id.header_image);
        mHeaderTitle = v.findViewById(R.id.header_title);
        mHeaderContainer = v.findViewById(R.id.header_container);

        mDays = v.findViewById(R.id.days);
        mHours = v.findViewById(R.id.hours);
        mMinutes = v.findViewById(R.id.minutes);
        mSeconds = v.findViewById(R.id.seconds);

        // Created only after inflation, because SlotWidget looks up the wheels and the start
        // button inside v.
        mSlotWidget = new SlotWidget(getActivity(), v, this);

        mStartButton = v.findViewById(R.id.start_button);
        ViewHelper.setClickListener(mStartButton, this);
        // Dims the button while a finger is down. Returning false leaves the event unconsumed, so
        // the click listener still receives it.
        mStartButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.6f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setAlpha(1.0f);
                }
                return false;
            }
        });

        super.onCreateViewHelper(v);
        return v;
    }

    /**
     * Returns early until game data exists. The sponsor flag and the stop of any earlier timer
     * keep repeated calls from opening a second dialog or running two countdowns.
     */
    @Override
    protected void setGameData() {
        if (mGame == null) {
            return;
        }

        if (mGame.hasSponsor() && !mSponsorShown) {
            mSponsorShown = true;

            // When the sponsor dialog completes with a game whose sponsor has a link, that link is
            // opened, but only while the fragment is still attached to an activity.
            mSponsorDialog = new WinGameSponsorDialog(getContext(), mGame, new DoneHandler<WinGameV1>() {
                @Override
                public void onDone(WinGameV1 winGameV1) {
                    if (winGameV1 == null) {
                        return;
                    }
                    if (winGameV1.hasSponsor() && winGameV1.sponsor.hasLink()) {
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        BaseActivity.startActivityFromUri(activity, Uri.parse(winGameV1.sponsor.link));
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {

                }
            });
            mSponsorDialog.show();
        }

        // The spin request in SlotWidget sends these ids. Until this call runs, both keep the int
        // default of 0.
        mSlotWidget.setIds(mGame.getId(), mSessionId);

        // The thumbnail is resized to a square as wide as the screen, center-cropped, and drawn as
        // a circle with a 6 dp border in the light text color.
        int px = Tools.getScreenWidthPx(BaseApplication.getAppContext());
        int border = Tools.dpToPx(6);
        RequestCreator picasso = Picasso.get()
                .load(mGame.thumbnail).noFade().resize(px, px)
                .error(R.drawable.empty).placeholder(R.drawable.empty)
                .centerCrop()
                .transform(new CropCircleWithBorderTransformation(
                        border,
                        ContextCompat.getColor(BaseApplication.getAppContext(), R.color.text_light)));
        ViewHelper.setPicasso(mHeaderImage, picasso, true);

        BaseWinGameFragment.HeaderWidget.setTitle(mHeaderTitle, R.string.game_slot_machine_title_format, mGame);

        if (Tools.getScreenHeightDp(getContext()) < 534) {
            // small screens get a gradient header background
            mHeaderContainer.setBackgroundResource(R.drawable.bg_win_gradient);
        }

        // Stops the previous countdown before creating a new one, so only one timer writes to the
        // digit views.
        if (mWinGameTimer != null) {
            mWinGameTimer.stop();
        }
        mWinGameTimer = new ElapsedTimer();
        DoneHandler<DateHelper.Period> timerHandler = new DoneHandler<DateHelper.Period>() {
            @Override
            public void onDone(DateHelper.Period period) {
                // On each tick, the status computed from the current time is compared with the
                // game's stored status. If they differ, the base class transition check takes
                // over. Otherwise the digits are refreshed.
                if (mGame != null && !mGame.isStatus(WinGameV1.getStatusBasedOnCurrentTime(mGame))) {
                    performCheckGameStateTransition(false);
                } else {
                    setTimer(period);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        };
        mWinGameTimer.start(
                mGame.getServerTimeDifference(),
                mGame.getEndTime(), true,
                timerHandler);
    }

    @Override
    public void onDestroyView() {
        // Stops the countdown with the view, so ticks no longer update views that have been
        // destroyed.
        if (mWinGameTimer != null) {
            mWinGameTimer.stop();
        }
        super.onDestroyView();
    }

    /**
     * Only the days value carries the sign of a negative period; hours, minutes and seconds are
     * shown unsigned and padded to two digits. For example, 1 day 3 h 5 min 9 s is shown as "1",
     * "03", "05", "09".
     */
    private void setTimer(DateHelper.Period period) {
        long days = (period.isNegative() ? -1 : 1) * period.getDays();
        long hours = period.getHours();
        long minutes = period.getMinutes();
        long seconds = period.getSeconds();
        ViewHelper.set(mDays, String.format("%d", days), "0");
        ViewHelper.set(mHours, String.format("%02d", hours), "00");
        ViewHelper.set(mMinutes, String.format("%02d", minutes), "00");
        ViewHelper.set(mSeconds, String.format("%02d", seconds), "00");
    }

    /**
     * Clicks are ignored before game data has loaded or while the fragment is detached from a
     * context.
     */
    @Override
    public void onClick(View v) {
        if (mGame == null) {
            return;
        }
        if (getContext() == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.start_button:
                mSlotWidget.startStop();
                break;
        }
    }

    /**
     * true shows the stop image while the wheels spin, and false shows the start image.
     */
    private void updateStartButton(boolean isStarting) {
        int src = isStarting ? R.drawable.btn_bg_win_stop : R.drawable.btn_bg_win_start;
        mStartButton.setImageResource(src);
    }

    @Override
    public void onScrollingStarted(WheelView wheel) {
        updateStartButton(true);
    }

    /**
     * Called for each wheel that finishes, unless SlotWidget is ignoring finishes while paused.
     */
    @Override
    public void onScrollingFinished(WheelView wheel) {
        mStartButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Forwarded so that SlotWidget can halt the wheels while the fragment is not visible.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mSlotWidget != null) {
            mSlotWidget.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mSlotWidget != null) {
            mSlotWidget.onResume();
        }
    }

    /**
     * Saves the spinning flag so that the wheels can restart after the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mSlotWidget != null) {
            mSlotWidget.onSaveInstanceState(outState);
        }
    }

    /**
     * The widget already exists here, because onCreateView runs before onActivityCreated, so the
     * saved spinning flag can be restored into it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mSlotWidget != null) {
            mSlotWidget.onResumeInstanceState(savedInstanceState);
        }
    }

    /**
     * Owns the three wheels and the spin flow: start spinning, request the result, stop, snap each
     * wheel to its symbol, then open the referral. mIsSpinning, mAskingForResult and
     * mDelayingReferral track where the flow currently is.
     */
    public static class SlotWidget implements OnWheelChangedListener, OnWheelScrollListener {

        /**
         * Bundle key under which the spinning flag is saved and restored.
         */
        public static final String KEY_IS_SPINNING = "isSpinning";

        /**
         * Outcome of the last server request. It is cleared at the start of each spin, and while
         * it is null every wheel maps to the lose symbol.
         */
        private WinGameV1Spin mSpinResult = null;

        /**
         * Wheel item positions used for the win, lose and play-again symbols.
         */
        private static final int INDEX_WIN = 0;
        private static final int INDEX_LOSE = 1;
        private static final int INDEX_AGAIN = 2;

        private boolean mIsSpinning = false;
        private boolean mIgnoreScrollingStarted;
        /**
         * Set while paused, so that wheels stopped by onPause neither hide the start button nor
         * snap to a result.
         */
        private boolean mIgnoreScrollingFinished = false;
        private final OnWheelScrollListener mScrollListener;
        private final View mStartButton;
        private final WheelView mSlot0;
        private final WheelView mSlot1;
        private final WheelView mSlot2;
        private final Random mRandom = new Random();
        private final FragmentActivity mActivity;
        private int mGameId;
        private int mSessionId;
        private boolean mAskingForResult;
        /**
         * Wait between stopping the wheels and leaving for the result link.
         */
        private static final long DELAY_AFTER_STOP_MS = 4600;
        /**
         * Prevents more than one delayed referral from being scheduled at the same time.
         */
        private boolean mDelayingReferral;

        /**
         * The tags 0, 1 and 2 become the slot indices that onScrollingFinished looks up in the
         * spin result. shuffle(false) shows a random starting combination without animation.
         */
        public SlotWidget(FragmentActivity activity, View root, OnWheelScrollListener scrollListener) {
            mActivity = activity;
            mScrollListener = scrollListener;

            mStartButton = root.findViewById(R.id.start_button);
            mSlot0 = root.findViewById(R.id.slot0);
            mSlot1 = root.findViewById(R.id.slot1);
            mSlot2 = root.findViewById(R.id.slot2);

            mSlot0.setTag(0);
            mSlot1.setTag(1);
            mSlot2.setTag(2);

            setWheel(mSlot0);
            setWheel(mSlot1);
            setWheel(mSlot2);
            shuffle(false);
        }

        public void setIds(int gameId, int sessionId) {
            mGameId = gameId;
            mSessionId = sessionId;
        }

        /**
         * Wheels are disabled and cyclic, and report their scroll events to this widget. They move
         * only through scroll and stopScrolling calls made in this class.
         */
        private void setWheel(WheelView wheel) {
            wheel.setInterpolator(new DecelerateInterpolator(1.5f));
            wheel.setWheelForeground(0xffffffff);
            wheel.setViewAdapter(new SlotAdapter(wheel.getContext()));
            wheel.setDrawShadows(false);
            wheel.addScrollingListener(this);
            wheel.setCyclic(true);
            wheel.setEnabled(false);
        }

        @Override
        public void onScrollingStarted(WheelView wheel) {
            if (!mIgnoreScrollingStarted && mScrollListener != null) {
                mScrollListener.onScrollingStarted(wheel);
            }
        }

        @Override
        public void onChanged(WheelView wheel, int oldValue, int newValue) {
        }

        /**
         * When a wheel stops, it is animated to the item for its slot in the spin result. For
         * example, the wheel tagged 1, with result "play_again" at index 1, moves to item 2
         * (INDEX_AGAIN).
         */
        @Override
        public void onScrollingFinished(WheelView wheel) {
            if (mIgnoreScrollingFinished) {
                return;
            }

            if (mScrollListener != null) {
                mScrollListener.onScrollingFinished(wheel);
            }
            int index = (int) wheel.getTag();
            int fromSpinResult = getSpinResultIndexBySlot(index);
            wheel.setCurrentItem(fromSpinResult, true, false);
        }

        private void setCurrentItem(int item0, int item1, int item2, boolean animate) {
            mSlot0.setCurrentItem(item0, animate, false);
            mSlot1.setCurrentItem(item1, animate, false);
            mSlot2.setCurrentItem(item2, animate, false);
        }

        /**
         * Maps one slot of the result to a wheel item. A missing result, and any value other than
         * "lose", "play_again" or "win", both give INDEX_LOSE.
         */
        private int getSpinResultIndexBySlot(int index) {
            if (mSpinResult == null) {
                return INDEX_LOSE;
            }
            if (mSpinResult.is(index, "lose")) {
                return INDEX_LOSE;
            } else if (mSpinResult.is(index, "play_again")) {
                return INDEX_AGAIN;
            } else if (mSpinResult.is(index, "win")) {
                return INDEX_WIN;
            } else {
                return INDEX_LOSE;
            }
        }

        /**
         * true while any of the three wheels still moves. startStop uses it to tell the starting
         * press from the stopping press.
         */
        public boolean isScrolling() {
            return mSlot0.isScrolling()
                    || mSlot1.isScrolling()
                    || mSlot2.isScrolling();
        }

        /**
         * A press while the wheels move hides the button and requests the result, and the wheels
         * keep turning until the response arrives. Because mIsSpinning is cleared at once, a pause
         * during the request neither stops nor later restarts them through the lifecycle hooks.
         */
        public void startStop() {
            if (isScrolling()) {
                mStartButton.setVisibility(View.INVISIBLE);
                attemptAskForResult();
                mIsSpinning = false;
            } else {
                mSpinResult = null;
                startSpining();
                mIsSpinning = true;
            }
        }

        /**
         * Chooses one of ten fixed starting combinations, each with a 10% chance. For example, p =
         * 0.35 fails the 0.3 test and passes the 0.4 test, which gives lose, again, win.
         */
        private void shuffle(boolean animate) {
            double p = mRandom.nextDouble();
            if (p < 0.1) {
                setCurrentItem(INDEX_WIN, INDEX_LOSE, INDEX_AGAIN, animate);
            } else if (p < 0.2) {
                setCurrentItem(INDEX_AGAIN, INDEX_LOSE, INDEX_WIN, animate);
            } else if (p < 0.3) {
                setCurrentItem(INDEX_LOSE, INDEX_LOSE, INDEX_AGAIN, animate);
            } else if (p < 0.4) {
                setCurrentItem(INDEX_LOSE, INDEX_AGAIN, INDEX_WIN, animate);
            } else if (p < 0.5) {
                setCurrentItem(INDEX_WIN, INDEX_WIN, INDEX_LOSE, animate);
            } else if (p < 0.6) {
                setCurrentItem(INDEX_LOSE, INDEX_AGAIN, INDEX_AGAIN, animate);
            } else if (p < 0.7) {
                setCurrentItem(INDEX_AGAIN, INDEX_WIN, INDEX_AGAIN, animate);
            } else if (p < 0.8) {
                setCurrentItem(INDEX_WIN, INDEX_AGAIN, INDEX_WIN, animate);
            } else if (p < 0.9) {
                setCurrentItem(INDEX_WIN, INDEX_LOSE, INDEX_WIN, animate);
            } else {
                setCurrentItem(INDEX_AGAIN, INDEX_AGAIN, INDEX_WIN, animate);
            }
        }

        /**
         * Each wheel gets a different one of the distances 30, 35 and 40, rotated among three
         * orders. For example, p = 0.5 gives 35, 40, 30.
         */
        private void startSpining() {
            double p = mRandom.nextDouble();
            if (p < 0.33) {
                mSlot0.scroll(30);
                mSlot1.scroll(35);
                mSlot2.scroll(40);
            } else if (p < 0.66) {
                mSlot0.scroll(35);
                mSlot1.scroll(40);
                mSlot2.scroll(30);
            } else {
                mSlot0.scroll(40);
                mSlot1.scroll(30);
                mSlot2.scroll(35);
            }
        }

        /**
         * Ending the scroll on each wheel lets onScrollingFinished place it on its result item.
         * Each wheel receives a different value: 20, 60 and 100.
         */
        private void stopSpinning() {
            mSlot0.stopScrolling(20);
            mSlot1.stopScrolling(60);
            mSlot2.stopScrolling(100);
        }

        /**
         * mAskingForResult keeps a second request from starting while one is still in progress.
         */
        private void attemptAskForResult() {
            if (mActivity == null) {
                return;
            }
            if (mAskingForResult) {
                return;
            }
            mAskingForResult = true;

            // Without any connection, a dialog is shown and the flag is cleared, and no request is
            // sent.
            if (!Connectivity.hasAny(mActivity)) {
                GenericDialog dialog = new GenericDialog(mActivity,
                        R.string.win_game_prize_dialog_no_internet_title,
                        R.string.win_game_prize_dialog_no_internet_desc,
                        R.string.empty,
                        R.string.close,
                        R.color.twoxpr_color, null);
                dialog.show();

                mAskingForResult = false;
                return;
            }

            String token = Session.instance().getToken();
            // Posts the spin for this game and session, using the current session token.
            APIClient.postWinGameSpin(mActivity, token, mGameId, mSessionId, new APIClientResponseHandler(new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (mActivity == null) {
                        mAskingForResult = false;
                        return;
                    }

                    // The activity must be an APIActivity, because error reporting goes through
                    // its showUnknownAPIError.
                    if (!(mActivity instanceof APIActivity)) {
                        mAskingForResult = false;
                        return;
                    }

                    // When handleNoConnection reports that it has handled the status, the generic
                    // API error is not shown.
                    if (BaseWinGameFragment.handleNoConnection(mActivity, statusCode, mGameId)) {
                        return;
                    }

                    ((APIActivity) mActivity).showUnknownAPIError();
                    mAskingForResult = false;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    if (mActivity == null) {
                        mAskingForResult = false;
                        return;
                    }

                    if (!(mActivity instanceof APIActivity)) {
                        mAskingForResult = false;
                        return;
                    }

                    APIActivity activity = (APIActivity) mActivity;
                    // Reset before parsing, so a parse failure leaves no earlier outcome behind.
                    mSpinResult = null;

                    try {
                        mSpinResult = WinGameV1Spin.fromJson(responseString, WinGameV1Spin.class);
                    } catch (JsonSyntaxException ex) {
                        // The endpoint path is rebuilt from the ids only to label the logged parse
                        // failure.
                        String endpoint = String.format("rest-api/v1/wingames/%d/sessions/%d/plays", mGameId, mSessionId);
                        APIClient.logAPIException(endpoint, null, null, responseString, ex);
                        activity.showUnknownAPIError();
                        mAskingForResult = false;
                        return;
                    }

                    // A missing body or a payload that reports errors is treated the same way as
                    // an unknown API error.
                    if (mSpinResult == null || mSpinResult.hasErrors()) {
                        activity.showUnknownAPIError();
                        mAskingForResult = false;
                        return;
                    }

                    Timber.d("%s", mSpinResult == null || mSpinResult.wheels == null
                            ? "null" : TextUtils.join(",", mSpinResult.wheels));

                    // without wheels there is nothing to animate, go straight to the result
                    if (mSpinResult == null || mSpinResult.wheels == null || mSpinResult.wheels.isEmpty()) {
                        BaseActivity.startActivityFromUri(mActivity, mSpinResult.getReferralDeeplink());
                        TransitionsHelper.setNone(mActivity);
                        mActivity.finish();
                        return;
                    }

                    // With wheel results present, the wheels are stopped and snap to their
                    // symbols, and leaving for the referral is deferred so the stop can be seen.
                    stopSpinning();
                    delayReferral();
                    mAskingForResult = false;
                }
            }));
        }

        /**
         * Posts on a wheel view, so the referral runs on the UI thread after DELAY_AFTER_STOP_MS.
         * It does nothing if mSpinResult is null by then.
         */
        private void delayReferral() {
            if (mDelayingReferral) {
                return;
            }
            mDelayingReferral = true;

            mSlot0.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDelayingReferral = false;

                    if (mSpinResult == null) {
                        return;
                    }

                    BaseActivity.startActivityFromUri(mActivity, mSpinResult.getReferralDeeplink());
                    TransitionsHelper.setNone(mActivity);
                    mActivity.finish();
                }
            }, DELAY_AFTER_STOP_MS);
        }

        /**
         * The ignore flag is set before stopping, so the resulting finish callbacks skip the
         * button change and the snap to a result.
         */
        public void onPause() {
            mIgnoreScrollingFinished = true;
            if (mIsSpinning) {
                stopSpinning();
            }
        }

        /**
         * Clears the ignore flag and spins again only if a spin was in progress when paused.
         */
        public void onResume() {
            mIgnoreScrollingFinished = false;
            if (mIsSpinning) {
                startSpining();
            }
        }

        public void onSaveInstanceState(Bundle outState) {
            outState.putBoolean(KEY_IS_SPINNING, mIsSpinning);
        }

        /**
         * A null bundle, as on first creation, leaves mIsSpinning false.
         */
        public void onResumeInstanceState(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                mIsSpinning = savedInstanceState.getBoolean(KEY_IS_SPINNING);
            }
        }
    }
}
