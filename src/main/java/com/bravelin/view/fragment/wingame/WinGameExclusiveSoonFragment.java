/*
 * Shows a countdown until an exclusive game starts, together with the game header, an optional
 * description and an invite button. Each setGameData call replaces the running ElapsedTimer with a
 * new one started from the game's server time difference and start time. Every period the timer
 * reports is drawn as days, hours, minutes and seconds. If the game has become available, or its
 * stored status no longer matches the status computed for the current time, a state transition
 * check runs instead. The timer is stopped when the view is destroyed.
 */
package com.bravelin.view.fragment.wingame;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.api.data.win.v1.WinGameV1;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.ui.ElapsedTimer;

public class WinGameExclusiveSoonFragment extends BaseWinGameFragment implements View.OnClickListener {
    private HeaderWidgetExclusive mHeaderWidgetExclusive;
    private int mRemaining;
    private ElapsedTimer mWinGameTimer;
    private View mTimerContainer;
    private TextView mDays;
    private TextView mHours;
    private TextView mMinutes;
    private TextView mSeconds;

    private View mInviteButton;
    private TextView mDescriptionView;
    private String mPromoCode;
    private EditText mCodeView;
    private View mErrorContainer;
    private TextView mErrorView;

    public static BaseWinGameFragment instance(final Intent input) {
        // Returns null when the intent carries no extras, so callers must handle a missing
        // fragment. Only the id (0 when absent) and the serialized game are copied into the
        // arguments.
        WinGameExclusiveSoonFragment fragment = new WinGameExclusiveSoonFragment();

        Bundle args = input.getExtras();
        if (args == null)
            return null;

        Bundle outArgs = new Bundle();
        int id = args.getInt("com.bravelin.extra.ID", 0);
        outArgs.putInt("com.bravelin.extra.ID", id);
        outArgs.putSerializable("com.bravelin.extra.GAME", args.getSerializable("com.bravelin.extra.GAME"));
        fragment.setArguments(outArgs);

        return fragment;
    }

    public WinGameExclusiveSoonFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_win_game_exclusive_soon, container, false);

        mHeaderWidgetExclusive = new HeaderWidgetExclusive(v, false);
        mDays = v.findViewById(R.id.days);
        mHours = v.findViewById(R.id.hours);
        mMinutes = v.findViewById(R.id.minutes);
        mSeconds = v.findViewById(R.id.seconds);
        mTimerContainer = v.findViewById(R.id.timer_container);
        mDescriptionView = v.findViewById(R.id.description);
        mInviteButton = v.findViewById(R.id.invite_button);
        ViewHelper.setClickListener(mInviteButton, this);

        FontHelper.setTypeface(v);

        setCheckSession(true);
        super.onCreateViewHelper(v);
        return v;
    }

    @Override
    protected void setGameData() {
        if (mGame == null)
            return;

        mHeaderWidgetExclusive.setGameData(mGame);


        // Stops the previous timer so repeated data updates never leave two timers writing to the
        // same views.
        if (mWinGameTimer != null) {
            mWinGameTimer.stop();
        }
        mWinGameTimer = new ElapsedTimer();
        mWinGameTimer.start(mGame.getServerTimeDifference(),mGame.getStartTime(),true,new DoneHandler<DateHelper.Period>() {
            @Override
            public void onDone(DateHelper.Period period) {
                if (mGame != null) {
                    // Leaves the countdown when the game opens or its status drifts from the
                    // time-based one; the current period is then not drawn.
                    if (mGame.isStatusAvailable() || !mGame.isStatus(WinGameV1.getStatusBasedOnCurrentTime(mGame))) {
                        performCheckGameStateTransition(false);
                        return;
                    }
                }

                setTimer(period);
            }

            @Override
            public void onFailure(Throwable throwable) {

            }
        });

        ViewHelper.setOrHide(mDescriptionView, mGame.exclusive_game_description);
    }

    @Override
    public void onDestroyView() {
        // Stopped before the base teardown so the timer no longer delivers periods to views that
        // are going away.
        if (mWinGameTimer != null) {
            mWinGameTimer.stop();
        }
        super.onDestroyView();
    }

    private void setTimer(DateHelper.Period period) {
        // Only days get the sign correction: a negative period prints days multiplied by -1, while
        // hours, minutes and seconds are formatted as returned and padded to two digits. For 3
        // days, 7 hours, 5 minutes and 9 seconds, the views show 3, 07, 05 and 09.
        int m = period.isNegative() ? -1 : 1;
        ViewHelper.set(mDays, String.format("%d", m * period.getDays()), "0");
        ViewHelper.set(mHours, String.format("%02d", period.getHours()), "00");
        ViewHelper.set(mMinutes, String.format("%02d", period.getMinutes()), "00");
        ViewHelper.set(mSeconds, String.format("%02d", period.getSeconds()), "00");
    }

    @Override
    public void onClick(View view) {
        if (mGame == null)
            return;

        // Inviting needs a hosting activity, so taps while detached are dropped.
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        int id = view.getId();

        switch (id) {
            case R.id.invite_button:
                performInviteFriends(activity, mGame);
                return;
        }
    }
}
