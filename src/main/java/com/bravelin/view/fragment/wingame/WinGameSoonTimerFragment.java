/*
 * Shows a countdown to a win game's start time and leaves the countdown once the game's state
 * moves on. When the base class supplies game data, setGameData starts an ElapsedTimer from the
 * game's start time and server time difference. Each Period the timer delivers is split into
 * digits and written into one TextView per digit. A timer result either triggers the base class's
 * state transition check or updates the digits, and the timer is stopped when the view is
 * destroyed. The invite button hands the current game to the inherited invite flow.
 */
package com.bravelin.view.fragment.wingame;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.api.data.win.v1.WinGameV1;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.ui.ElapsedTimer;

public class WinGameSoonTimerFragment extends BaseWinGameFragment implements View.OnClickListener {
    private TextView mDay0View;
    private TextView mDay1View;
    private TextView mDay2View;
    private TextView mHour0View;
    private TextView mHour1View;
    private TextView mMinute0View;
    private TextView mMinute1View;
    private TextView mSecond0View;
    private TextView mSecond1View;
    private TextView mDescriptionView;
    private Button mInviteButton;
    /**
     * Only one timer is kept; setGameData stops it before replacing it and onDestroyView stops it.
     */
    private ElapsedTimer mWinGameTimer;

    public static BaseWinGameFragment instance(Intent intent) {
        return instance(intent, new WinGameSoonTimerFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_win_game_soon_timer, container, false);

        mDay0View = v.findViewById(R.id.day_0);
        mDay1View = v.findViewById(R.id.day_1);
        mDay2View = v.findViewById(R.id.day_2);
        mHour0View = v.findViewById(R.id.hour_0);
        mHour1View = v.findViewById(R.id.hour_1);
        mMinute0View = v.findViewById(R.id.minute_0);
        mMinute1View = v.findViewById(R.id.minute_1);
        mSecond0View = v.findViewById(R.id.second_0);
        mSecond1View = v.findViewById(R.id.second_1);
        mDescriptionView = v.findViewById(R.id.description);
        mInviteButton = v.findViewById(R.id.invite_button);

        ViewHelper.setClickListener(mInviteButton, this);

        super.onCreateViewHelper(v);

        return v;
    }

    @Override
    protected void setGameData() {
        // Without game data there is no start time to count down to, so no timer is started.
        if (mGame == null)
            return;

        // A new timer is created each time game data is set; the previous one is stopped first.
        if (mWinGameTimer != null)
            mWinGameTimer.stop();
        mWinGameTimer = new ElapsedTimer();
        // The server time difference is passed together with the start time so the countdown is
        // based on the server's clock rather than only the device clock.
        mWinGameTimer.start(mGame.getServerTimeDifference(), mGame.getStartTime(), true, new DoneHandler<DateHelper.Period>() {
            @Override
            public void onDone(DateHelper.Period result) {
                // Leave the countdown once the game is available or its status no longer matches the current time
                if (mGame != null && (mGame.isStatusAvailable() ||
                        !mGame.isStatus(WinGameV1.getStatusBasedOnCurrentTime(mGame))))
                    performCheckGameStateTransition(false);
                else
                    setTimer(result);
            }
            @Override
            public void onFailure(Throwable error) {

            }
        });
    }

    @Override
    public void onDestroyView() {
        // Stopping here keeps timer callbacks from writing into digit views that no longer belong
        // to a live layout.
        if (mWinGameTimer != null)
            mWinGameTimer.stop();
        super.onDestroyView();
    }

    /**
     * Digits come back least significant first, so index 0 is the ones digit. For example, 13
     * hours gives '3' at index 0 for mHour0View and '1' at index 1 for mHour1View. A missing
     * position gets an empty string.
     */
    private void setTimer(DateHelper.Period timer) {
        // A null period leaves the digits showing whatever they last held.
        if (timer == null)
            return;

        Character digits[] = DateHelper.Period.getDigitsReversed(timer.getDays());

        // Only the hundreds digit of the days goes through setOrHide, so with fewer than 100 days
        // it gets an empty string, while the other positions are passed "0" as an extra argument.
        ViewHelper.setOrHide(mDay2View, digits.length > 2 ? String.valueOf(digits[2]) : "");
        ViewHelper.set(mDay1View, digits.length > 1 ? String.valueOf(digits[1]) : "", "0");
        ViewHelper.set(mDay0View, digits.length > 0 ? String.valueOf(digits[0]) : "", "0");

        digits = DateHelper.Period.getDigitsReversed(timer.getHours());
        ViewHelper.set(mHour1View, digits.length > 1 ? String.valueOf(digits[1]) : "", "0");
        ViewHelper.set(mHour0View, digits.length > 0 ? String.valueOf(digits[0]) : "", "0");

        digits = DateHelper.Period.getDigitsReversed(timer.getMinutes());
        ViewHelper.set(mMinute1View, digits.length > 1 ? String.valueOf(digits[1]) : "", "0");
        ViewHelper.set(mMinute0View, digits.length > 0 ? String.valueOf(digits[0]) : "", "0");

        digits = DateHelper.Period.getDigitsReversed(timer.getSeconds());
        ViewHelper.set(mSecond1View, digits.length > 1 ? String.valueOf(digits[1]) : "", "0");
        ViewHelper.set(mSecond0View, digits.length > 0 ? String.valueOf(digits[0]) : "", "0");
    }

    @Override
    public void onClick(View view) {
        // Invites need the game, so taps before data arrives are ignored.
        if (mGame == null)
            return;

        switch (view.getId()) {
            case R.id.invite_button:
                performInviteFriends(getActivity(), mGame);
                break;
        }
    }
}
