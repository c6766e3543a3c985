/*
 * Shows a winner's invitation details: the time left to accept, how many friends are still needed,
 * and an invitation code. Game data fills the time texts at once and starts a winners request by
 * session id. The title and code are filled only when that response arrives, and any request or
 * parse failure finishes the activity. Buttons invite friends, pass the prize, start the game or
 * copy the code. mStartingGame guards against starting the game twice while a start is still
 * pending.
 */
package com.bravelin.view.fragment.wingame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.data.win.v1.WinGameV1Winners;
import com.bravelin.notification.NotificationsPermissionManager;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class WinGameWinInviteInfoFragment extends BaseWinGameSessionFragment implements View.OnClickListener {
    private TextView mTitleText;
    private TextView mDescriptionText;
    private TextView mDescription2Text;
    private View mInviteButton;
    private TextView mCodeText;
    private View mDoneButton;
    private View mPassButton;
    /**
     * Stays null until a winners response parses without errors, and setGameWinnersData depends on
     * it.
     */
    private WinGameV1Winners mWinGameWinners;
    /**
     * Set while performStartGame is pending and cleared by either of its callbacks.
     */
    private boolean mStartingGame;

    public static BaseWinGameSessionFragment instance(Intent intent) {
        return instance(intent, new WinGameWinInviteInfoFragment());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_win_game_invite_info, container, false);

        mTitleText = v.findViewById(R.id.title);
        mDescriptionText = v.findViewById(R.id.description);
        mDescription2Text = v.findViewById(R.id.description_2);
        mCodeText = v.findViewById(R.id.code);
        mInviteButton = v.findViewById(R.id.invite_button);
        mDoneButton = v.findViewById(R.id.done_button);
        mPassButton = v.findViewById(R.id.pass_button);

        // The code text is clickable too, so tapping the code copies it.
        ViewHelper.setClickListener(this, mCodeText, mInviteButton, mDoneButton, mPassButton);

        // The base class's setCheckSession is passed false before its onCreateViewHelper runs.
        setCheckSession(false);

        // The notification permission check is tied to the "event_wingame_won" key when this
        // screen opens.
        NotificationsPermissionManager.showIfNeeded(getActivity(), "event_wingame_won");

        super.onCreateViewHelper(v);

        return v;
    }

    @Override
    protected void setGameData() {
        if (mGame == null)
            return;

        // The winners request is sent again each time game data is set, while the two time texts
        // below are filled straight from mGame without waiting for it.
        attemptGetWinners();

        HeaderWidget.setTimeToAcceptInvite(mDescriptionText, R.string.game_invite_info_description_format,
                R.dimen.text_size_semi, mGame);
        HeaderWidget.setTimeToAcceptInvite(mDescription2Text, R.string.game_invite_info_description_2_format,
                R.dimen.text_size_semi, mGame);
    }

    private void attemptGetWinners() {
        APIActivity apiActivity = getAPIActivity();

        if (apiActivity == null)
            return;

        Activity activity = apiActivity.getActivity();

        if (activity == null)
            return;

        // Only the session id identifies the winners request; the game id is not sent.
        APIClient.getWinGameWinners(activity, Session.instance().getToken(), mSessionId,
            new APIClientResponseHandler(new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    APIActivity apiActivity = getAPIActivity();

                    if (apiActivity == null)
                        return;

                    // Any failure hides progress, reports the error through login handling or the
                    // generic message, and then finishes the activity, so this screen is never
                    // left without winners data.
                    apiActivity.showProgress(false);
                    if (!LoginActivity.handleAPIErrors(apiActivity.getActivity(), statusCode, false))
                        apiActivity.showUnknownAPIError();

                    apiActivity.getActivity().finish();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    APIActivity apiActivity = getAPIActivity();

                    if (apiActivity == null)
                        return;

                    // A detached fragment ignores the response, leaving mWinGameWinners unchanged.
                    if (getActivity() == null)
                        return;

                    try {
                        // If parsing throws, the field keeps its earlier value because the
                        // assignment never completes.
                        mWinGameWinners = WinGameV1Winners.fromJson(response, WinGameV1Winners.class);
                    }
                    catch (JsonSyntaxException e) {
                        APIClient.logAPIException("rest-api/v1/win-games/%d/sessions/%d/winners", null, null, response, e);

                        apiActivity.showUnknownAPIError();
                        apiActivity.getActivity().finish();
                        return;
                    }

                    if (mWinGameWinners == null || mWinGameWinners.hasErrors()) {
                        apiActivity.showUnknownAPIError();
                        apiActivity.getActivity().finish();
                        return;
                    }

                    // Title and code are filled only after a valid response. For example, a
                    // remaining count of 2 goes into the friends-left title format.
                    setGameWinnersData();
                }
            }));
    }

    private void setGameWinnersData() {
        // The title and code need both the game and the winners data, so this returns until both
        // are present.
        if (mGame == null || mWinGameWinners == null)
            return;

        HeaderWidget.setFriendsLeft(mTitleText, R.string.game_invite_info_title_format,
                R.dimen.text_size_semi, mWinGameWinners.getRemaining());
        // A missing invitation code is passed along with "-" as the other argument to
        // ViewHelper.set.
        ViewHelper.set(mCodeText, mWinGameWinners.invitation_code, "-");
    }

    @Override
    public void onClick(View view) {
        if (mGame == null)
            return;

        FragmentActivity activity = getActivity();

        if (activity == null)
            return;

        switch (view.getId()) {
            case R.id.invite_button:
                performInviteFriends(activity, mGame);
                break;

            case R.id.pass_button:
                attemptPass();
                break;

            case R.id.done_button:
                // A second tap while a start is pending is ignored, so only one start request runs
                // at a time.
                if (mStartingGame)
                    break;

                mStartingGame = true;

                performStartGame(activity, mGame, new DoneHandler<Void>() {
                    @Override
                    public void onDone(Void result) {
                        // The flag is cleared on success or failure alike, so the button works
                        // again after either outcome.
                        mStartingGame = false;
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        mStartingGame = false;
                    }
                });
                break;

            case R.id.code:
                // The code is copied as the text view currently shows it, and a short toast
                // confirms the copy.
                Tools.copyToClipboard(activity, mCodeText.getText());
                Toast.makeText(activity, R.string.code_copied, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
