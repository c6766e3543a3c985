/*
 * Lets a winner claim the prize or pass it on to someone else. Game data fills a header title, a
 * header image and the remaining claim time. A claim posts to the API with the game id and session
 * id from the base class and shows progress while the request runs. On a valid response it opens
 * the referral deep link the server returns and finishes the current activity. Passing uses the
 * inherited attemptPass.
 */
package com.bravelin.view.fragment.wingame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.data.win.v1.WinGameV1BaseResponse;
import com.bravelin.session.Session;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class WinGameWinClaimFragment extends BaseWinGameSessionFragment implements View.OnClickListener {
    private TextView mHeaderTitleText;
    private ImageView mHeaderImage;
    private TextView mTitleText;
    private View mClaimButton;
    private TextView mPassButton;

    public static BaseWinGameSessionFragment instance(Intent intent) {
        return instance(intent, new WinGameWinClaimFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_win_game_claim, container, false);

        mHeaderTitleText = v.findViewById(R.id.header_title);
        mHeaderImage = v.findViewById(R.id.header_image);
        mTitleText = v.findViewById(R.id.title);
        mClaimButton = v.findViewById(R.id.claim_button);
        mPassButton = v.findViewById(R.id.pass_button);

        // The pass label is built in code by appending " >" to the string resource.
        ViewHelper.setOrHide(mPassButton, getString(R.string.game_claim_let_somebody_else_win) + " >");
        ViewHelper.setClickListener(this, mClaimButton, mPassButton);

        super.onCreateViewHelper(v);

        return v;
    }

    @Override
    protected void setGameData() {
        // All three header fields come from the game, so they stay unset until it is present.
        if (mGame == null)
            return;

        HeaderWidget.setTitle(mHeaderTitleText, R.string.game_claim_header_format, mGame);
        HeaderWidget.setImage(mHeaderImage, mGame);
        HeaderWidget.setTimeToClaimPrize(mTitleText, R.string.game_claim_description_format,
                R.dimen.text_size_large, mGame);
    }

    @Override
    public void onClick(View view) {
        // Both actions need the game, so taps before data arrives are ignored.
        if (mGame == null)
            return;

        switch (view.getId()) {
            case R.id.claim_button:
                attemptClaim();
                break;

            case R.id.pass_button:
                attemptPass();
                break;
        }
    }

    private void attemptClaim() {
        // The activity is looked up through the API host, and the request is not sent if there is
        // no host or no activity.
        APIActivity apiActivity = getAPIActivity();

        if (apiActivity == null)
            return;

        Activity activity = apiActivity.getActivity();

        if (activity == null)
            return;

        // Progress is shown before the request. Every failure path hides it again, while the
        // success path finishes the activity instead.
        apiActivity.setProgressText(R.string.event_venue_progress_saving_data);
        apiActivity.showProgress(true);

        APIClient.postWinGameClaimPrize(activity, Session.instance().getToken(), mId, mSessionId,
            new APIClientResponseHandler(new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    // The host is fetched again inside the callback because the fragment may have
                    // lost it while the request was in flight.
                    APIActivity apiActivity = getAPIActivity();

                    if (apiActivity == null)
                        return;

                    // Errors are handled in order: no-connection handling first, then
                    // login-related API errors, and only if neither applies the generic API error.
                    if (!handleNoConnection(apiActivity.getActivity(), statusCode, mId))
                        if (!LoginActivity.handleAPIErrors(apiActivity.getActivity(), statusCode, false))
                            apiActivity.showUnknownAPIError();

                    // Progress is hidden after any failure, whichever handler dealt with the
                    // error.
                    apiActivity.showProgress(false);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    APIActivity apiActivity = getAPIActivity();

                    if (apiActivity == null)
                        return;

                    Activity activity = getActivity();

                    if (activity == null)
                        return;

                    WinGameV1BaseResponse businessResponse;

                    try {
                        businessResponse = WinGameV1BaseResponse.fromJson(response, WinGameV1BaseResponse.class);
                    }
                    catch (JsonSyntaxException e) {
                        // The endpoint is logged as a path template with no ids filled in,
                        // together with the raw response and the parse exception.
                        APIClient.logAPIException("rest-api/v1/win-games/%d/sessions/%d/prizes", null, null, response, e);

                        apiActivity.showUnknownAPIError();
                        apiActivity.showProgress(false);
                        return;
                    }

                    // A null body or one that reports errors is treated the same as a parse
                    // failure.
                    if (businessResponse == null || businessResponse.hasErrors()) {
                        apiActivity.showUnknownAPIError();
                        apiActivity.showProgress(false);
                        return;
                    }

                    // The transition is set to none before starting the deep link, and the current
                    // activity is finished after it.
                    TransitionsHelper.setNone(activity);
                    BaseActivity.startActivityFromUri(activity, businessResponse.getReferralDeeplink());
                    activity.finish();
                }
            }));
    }
}
