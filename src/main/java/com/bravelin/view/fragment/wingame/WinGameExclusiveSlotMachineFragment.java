/*
 * Runs the exclusive variant of the slot machine game. It inflates the exclusive layout, builds a
 * header widget and the SlotWidget shared with WinGameSlotMachineFragment, and wires a start
 * button that toggles the wheels. When game data is applied, it shows the sponsor dialog at most
 * once per fragment instance, hands the game id and session id to the slot widget, and fills the
 * header. Wheel scrolling callbacks switch the button to a stop image when spinning begins and
 * hide it when spinning ends. Pause, resume, save and restore are forwarded to the slot widget
 * once it exists.
 */
package com.bravelin.view.fragment.wingame;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.api.data.win.v1.WinGameV1;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.dialog.wingame.WinGameSponsorDialog;
import com.bravelin.view.widget.slotmachine.OnWheelScrollListener;
import com.bravelin.view.widget.slotmachine.WheelView;

public class WinGameExclusiveSlotMachineFragment extends BaseWinGameSessionFragment implements View.OnClickListener, OnWheelScrollListener {
    public static final boolean DEBUG_REPETITIVE_PLAY = false;

    public static final long DELAY_AFTER_SHOW_SPONSOR = 2000;

    private HeaderWidgetExclusive mHeaderWidgetExclusive;

    private WinGameSlotMachineFragment.SlotWidget mSlotWidget;
    private ImageView mStartButton;
    private WinGameSponsorDialog mSponsorDialog;
    /**
     * Set before the sponsor dialog is shown, so later setGameData calls on the same instance do
     * not open it again.
     */
    private boolean mSponsorShown;

    public static BaseWinGameSessionFragment instance(final Intent input) {
        return BaseWinGameSessionFragment.instance(input, new WinGameExclusiveSlotMachineFragment());
    }

    public WinGameExclusiveSlotMachineFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_win_game_slot_machine_exclusive, container, false);

        mHeaderWidgetExclusive = new HeaderWidgetExclusive(v, true);
        mSlotWidget = new WinGameSlotMachineFragment.SlotWidget(getActivity(), v, this);

        // Dim the start button while it is pressed
        mStartButton = v.findViewById(R.id.start_button);
        ViewHelper.setClickListener(mStartButton, this);
        mStartButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    view.setAlpha(0.60f);
                else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    view.setAlpha(1f);
                // Returning false leaves the touch unconsumed, so the click listener still
                // receives the tap and onClick runs.
                return false;
            }
        });

        // Runs after every widget is created, because setGameData uses mSlotWidget and
        // mHeaderWidgetExclusive without null checks.
        super.onCreateViewHelper(v);
        return v;
    }

    @Override
    protected void setGameData() {
        if (mGame == null)
            return;

        if (mGame.hasSponsor() && !mSponsorShown)
        {
            mSponsorShown = true;
            // The dialog reports the game back. The sponsor link is opened only when that game
            // still has a sponsor with a link and the fragment is attached; failures are ignored.
            mSponsorDialog = new WinGameSponsorDialog(getContext(),mGame,new DoneHandler<WinGameV1>() {
                @Override
                public void onDone(WinGameV1 game) {
                    if (game == null || !game.hasSponsor() || !game.sponsor.hasLink())
                        return;

                    FragmentActivity fragmentActivity = getActivity();

                    if (fragmentActivity == null)
                        return;

                    BaseActivity.startActivityFromUri(fragmentActivity, Uri.parse(game.sponsor.link));
                }

                @Override
                public void onFailure(Throwable throwable) {

                }
            });
            mSponsorDialog.show();
        }

        // Gives the slot widget the game id and the current session id on every data update.
        mSlotWidget.setIds(mGame.getId(), mSessionId);

        mHeaderWidgetExclusive.setGameData(mGame);
    }

    @Override
    public void onClick(View view) {
        if (mGame == null)
            return;

        int id = view.getId();

        switch (id) {
            case R.id.start_button:
                // The same button both starts and stops the wheels; its image is switched by the
                // scroll callbacks, not here.
                mSlotWidget.startStop();
                return;
        }
    }

    private void updateStartButton(boolean isStop) {
        mStartButton.setImageResource(isStop ? R.drawable.btn_bg_win_stop_exclusive : R.drawable.btn_bg_win_start_exclusive);
    }

    @Override
    public void onScrollingStarted(WheelView wheel) {
        updateStartButton(true);
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
        // Hidden rather than reset to the start image, and nothing in this class shows it again,
        // so the button cannot be tapped after a spin finishes.
        mStartButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // mSlotWidget is null until onCreateView runs, so each forwarded lifecycle call checks it
        // first.
        if (mSlotWidget != null)
            mSlotWidget.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSlotWidget != null)
            mSlotWidget.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mSlotWidget != null)
            mSlotWidget.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mSlotWidget != null)
            mSlotWidget.onResumeInstanceState(savedInstanceState);
    }
}
