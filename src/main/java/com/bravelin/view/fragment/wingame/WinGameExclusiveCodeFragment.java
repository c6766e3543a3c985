/*
 * Runs the entry screen of an exclusive-code game: a countdown to the game's end, a code field,
 * and a claim button. Once the base setup succeeds, onCreateView asks the server how many tries
 * remain. setTriesData then either sends the user to the "cannot play" screen or shows the normal
 * or error state and pre-fills any promo code. A claim, from the button or the keyboard's go
 * action, checks connectivity, stores the code in shared preferences for later complaint emails,
 * and posts it. On success the user follows the returned deeplink. A 400 reply either follows a
 * deeplink to another screen or updates the remaining tries and shows a toast. mRemaining and
 * mPromoCode are the state these callbacks share.
 */
package com.bravelin.view.fragment.wingame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.WinGameV1CodeResponse;
import com.bravelin.api.data.win.v1.WinGameV1;
import com.bravelin.session.Session;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.ui.ElapsedTimer;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.activity.wingame.BaseWinGameActivity;
import com.bravelin.view.activity.wingame.WinGameExclusiveCodeCanNotPlayActivity;
import com.bravelin.view.dialog.GenericDialog;
import com.google.gson.JsonSyntaxException;

import cz.msebera.android.httpclient.Header;

public class WinGameExclusiveCodeFragment extends BaseWinGameFragment implements View.OnClickListener {

    /**
     * The default-preferences key for the last submitted code; it is written by storeLastCode and
     * read back by getLastCode, including from the "cannot play" complaint email.
     */
    private static final String KEY_LAST_CODE = "key_last_exclusive_code";

    private HeaderWidgetExclusive mHeaderWidgetExclusive;

    private TextView mDescriptionView;

    private TextView mDays;
    private TextView mHours;
    private TextView mMinutes;
    private TextView mSeconds;
    private View mTimerContainer;
    private View mErrorContainer;
    private TextView mErrorView;
    private EditText mCodeView;
    private View mClaimButton;
    /**
     * Replaced on every setGameData call and stopped in onDestroyView, so only one timer writes to
     * the digit views.
     */
    private ElapsedTimer mWinGameTimer;
    /**
     * Taken from the data argument; setTriesData uses it to pre-fill the code field once, then
     * clears it.
     */
    private String mPromoCode;

    /**
     * Returns null when the intent has no extras; otherwise the id defaults to 0 and the data
     * string to "".
     */
    public static BaseWinGameFragment instance(Intent intent) {
        BaseWinGameFragment fragment = new WinGameExclusiveCodeFragment();
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return null;
        }
        Bundle args = new Bundle();
        args.putInt("com.bravelin.extra.ID", bundle.getInt("com.bravelin.extra.ID", 0));
        args.putSerializable("com.bravelin.extra.GAME", bundle.getSerializable("com.bravelin.extra.GAME"));
        args.putString("com.bravelin.extra.DATA", bundle.getString("com.bravelin.extra.DATA", ""));

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mPromoCode = bundle.getString("com.bravelin.extra.DATA", "");
        }
        View view = inflater.inflate(R.layout.fragment_win_game_exclusive_code, container, false);

        mHeaderWidgetExclusive = new HeaderWidgetExclusive(view, false);

        mDays = view.findViewById(R.id.days);
        mHours = view.findViewById(R.id.hours);
        mMinutes = view.findViewById(R.id.minutes);
        mSeconds = view.findViewById(R.id.seconds);
        mTimerContainer = view.findViewById(R.id.timer_container);
        mErrorContainer = view.findViewById(R.id.error_container);
        mErrorView = view.findViewById(R.id.error);
        mCodeView = view.findViewById(R.id.code);
        // The keyboard's go action, or an action id equal to the field's own id, is handled as a
        // claim-button press. mClaimButton is assigned a few lines below, before any user input
        // can reach this listener.
        mCodeView.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.code ||
                        id == EditorInfo.IME_ACTION_GO) {
                    // Going through onClick keeps the keyboard path on the same game, context,
                    // connectivity and validation checks as a real tap.
                    onClick(mClaimButton);
                    return true;
                }
                return false;
            }
        });
        mClaimButton = view.findViewById(R.id.claim_button);
        ViewHelper.setClickListener(mClaimButton, this);

        mDescriptionView = view.findViewById(R.id.description);

        FontHelper.setTypeface(view);

        // The remaining-tries request below starts only when the base helper reports true.
        if (!super.onCreateViewHelper(view)) {
            return view;
        }

        // The tries UI stays unset until this request answers; setTriesData is only ever called
        // from its callbacks.
        attemptGetRemaining();


        return view;
    }

    @Override
    protected void setGameData() {
        if (mGame == null) {
            return;
        }
        mHeaderWidgetExclusive.setGameData(mGame);

        // The earlier timer is stopped first so repeated game updates don't leave two timers
        // writing to the same views.
        if (mWinGameTimer != null) {
            mWinGameTimer.stop();
        }
        mWinGameTimer = new ElapsedTimer();

        // The timer gets the game's server time difference and end time, and reports each period
        // through the handler below.
        mWinGameTimer.start(
                mGame.getServerTimeDifference(),
                mGame.getEndTime(),
                true,
                new DoneHandler<DateHelper.Period>() {
                    @Override
                    public void onDone(DateHelper.Period period) {
                        if (mGame != null) {
                            // On a tick, if the game's stored status no longer matches the status
                            // computed for the current time, control passes to
                            // performCheckGameStateTransition and the digits are not updated.
                            if (!mGame.isStatus(WinGameV1.getStatusBasedOnCurrentTime(mGame))) {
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
        if (mWinGameTimer != null) {
            mWinGameTimer.stop();
        }
        super.onDestroyView();
    }

    /**
     * Applies mRemaining to the screen; it is only reached after a tries or claim response has set
     * that count.
     */
    private void setTriesData() {

        // With no tries left, this activity is replaced by the "cannot play" activity for the same
        // game id, with no transition animation.
        if (isBlocked()) {

            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            TransitionsHelper.setNone(activity);
            WinGameExclusiveCodeCanNotPlayActivity.startActivity(activity, mId);
            activity.finish();
            return;
        }

        // A count above 2 shows the timer; 2 or fewer shows the error container instead. For
        // example 3 shows the timer and 2 shows the error.
        toggleTryError(getRemainingTries() > 2 ? false : true);

        // The field is cleared on every refresh, so a rejected code does not linger. The promo
        // code fills it only the first time, because mPromoCode is then set to "".
        mCodeView.setText("");

        if (!TextUtils.isEmpty(mPromoCode)) {
            mCodeView.setText(mPromoCode);
            mPromoCode = "";
        }

        // The error subtitle is rebuilt each time so that it shows the latest attempts-left text.
        ViewHelper.set(mErrorView,
                getString(
                        R.string.game_exclusive_code_error_subtitle_format,
                        getAttemptsLeftString()), "");

    }

    /**
     * The timer and error containers are shown one at a time, and the field hint follows the same
     * state.
     */
    private void toggleTryError(boolean error)
    {
        ViewHelper.setVisible(mTimerContainer, !error);
        ViewHelper.setVisible(mErrorContainer, error);
        mCodeView.setHint(error
                ? R.string.game_exclusive_code_error_hint
                : R.string.game_exclusive_code_hint);
    }

    /**
     * The day count is multiplied by -1 when the period reports itself negative; for example days
     * 2 on a negative period shows "-2". Hours, minutes and seconds are zero-padded to two digits,
     * so 5 shows as "05".
     */
    private void setTimer(DateHelper.Period period) {
        ViewHelper.set(
                mDays,
                String.format("%d", (period.isNegative() ? -1 : 1)* period.getDays()),
                "0");

        ViewHelper.set(
                mHours,
                String.format("%02d", period.getHours()),
                "00");

        ViewHelper.set(
                mMinutes,
                String.format("%02d", period.getMinutes()),
                "00");

        ViewHelper.set(
                mSeconds,
                String.format("%02d", period.getSeconds()),
                "00");
    }
    
    /**
     * Zero and any negative count both block; for example -1 also redirects.
     */
    private boolean isBlocked(){
        return getRemainingTries() <= 0;
    }

    private void setRemainingTries(int count) {
        mRemaining = count;
    }

    private int getRemainingTries() {
        return mRemaining;
    }


    /**
     * Holds 0 until a server response calls setRemainingTries.
     */
    private int mRemaining;

    private String getAttemptsLeftString() {
        int count = getRemainingTries();

        // Negative counts are clamped to 0 for display, so -3 reads as 0.
        count = count >= 0 ? count : 0;

        // Only a count of exactly 1 uses the singular resource; 0 uses the plural one.
        return getString(count == 1 ? R.string.attempt_format : R.string.attempts_format, count);
    }

    /**
     * Only null or empty text is rejected; a code of spaces still passes.
     */
    private boolean validate(String code) {
        if (TextUtils.isEmpty(code)) {
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View view) {

        if (mGame == null) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        // Order matters: connectivity is checked before anything else, and the code is stored
        // before the request, so a complaint email can quote it even if the claim fails.
        if (view.getId() == R.id.claim_button) {
            // With no network a dialog is shown, and nothing is stored or sent.
            if (!Connectivity.hasAny(context)) {
                new GenericDialog(
                        context,
                        R.string.win_game_prize_dialog_no_internet_title,
                        R.string.win_game_prize_dialog_no_internet_desc,
                        R.string.empty,
                        R.string.close,
                        R.color.twoxpr_color,
                        null)
                        .show();
                return;
            }

            // The keyboard is hidden before validation, so it closes even when the field is empty.
            String code = mCodeView.getText().toString();

            BaseActivity.hideKeyboard(getActivity());

            if (validate(code)) {
                storeLastCode(code);
                attemptClaim(code);
            }
        }
    }

    /**
     * Static and based on the application context, so it works without an attached fragment.
     * commit writes synchronously, so getLastCode sees the value at once.
     */
    public static void storeLastCode(String code) {
        PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext())
                .edit()
                .putString(KEY_LAST_CODE, code)
                .commit();
    }

    /**
     * Returns "" when no code has been stored yet.
     */
    public static String getLastCode() {
        return PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext())
                .getString(KEY_LAST_CODE, "");
    }

    /**
     * Shows progress and requests the remaining tries for game mId with the session token. It
     * returns silently if there is no API activity or host activity.
     */
    private void attemptGetRemaining() {

        APIActivity apiActivity = getAPIActivity();
        if (apiActivity == null) {
            return;
        }

        Activity activity = apiActivity.getActivity();
        if (activity == null) {
            return;
        }

        apiActivity.setProgressText(R.string.event_venue_progress_getting_data);
        apiActivity.showProgress(true);

        APIClient.getWinGameExclusiveCodeTries(
                activity,
                Session.instance().getToken(),
                mId,
                new APIClientResponseHandler(
                        new TextCachedHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                                // Looked up again because the fragment may have been detached
                                // while the request was in flight.
                                APIActivity apiActivity = getAPIActivity();
                                if (apiActivity == null) {
                                    return;
                                }
                                if (getActivity() == null) {
                                    return;
                                }

                                WinGameV1CodeResponse response = null;
                                try {
                                    response = WinGameV1CodeResponse.fromJson(
                                            responseBody,
                                            WinGameV1CodeResponse.class);
                                } catch (JsonSyntaxException e) {
                                    // The parse exception is recorded, then a generic error is
                                    // shown and progress is hidden.
                                    setThrowable(e);

                                    apiActivity.showUnknownAPIError();
                                    apiActivity.showProgress(false);
                                    return;
                                }

                                if (response == null ||
                                        response.hasErrors()) {

                                    apiActivity.showUnknownAPIError();
                                    apiActivity.showProgress(false);
                                    return;
                                }

                                // Progress is hidden before setTriesData, because that call may
                                // finish the activity.
                                apiActivity.showProgress(false);

                                setRemainingTries(response.getRemaining());

                                setTriesData();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                                APIActivity apiActivity = getAPIActivity();
                                if (apiActivity == null) {
                                    return;
                                }

                                apiActivity.showProgress(false);

                                // Starts from whatever the login error handler reports. A 400
                                // whose body parses is then marked handled, because it still
                                // carries a tries count.
                                boolean handled = LoginActivity.handleAPIErrors(apiActivity.getActivity(), statusCode, false);
                                if (statusCode == 400) {
                                    WinGameV1CodeResponse response = null;
                                    try {
                                        response = WinGameV1CodeResponse.fromJson(
                                                responseBody,
                                                WinGameV1CodeResponse.class);
                                    } catch (JsonSyntaxException e) {
                                        // A parse error whose message is exactly "Empty string."
                                        // is not recorded, but the generic error is still shown.
                                        // Progress was already hidden above.
                                        if (!TextUtils.equals(e.getMessage(), "Empty string.")) {
                                            setThrowable(e);
                                        }

                                        apiActivity.showUnknownAPIError();
                                        return;
                                    }

                                    // A 400 reply refreshes the count and the screen just as a
                                    // success does, which may redirect to the "cannot play"
                                    // screen.
                                    setRemainingTries(response.getRemaining());

                                    setTriesData();

                                    handled = true;

                                    Toast.makeText(
                                            apiActivity.getActivity(),
                                            getString(R.string.game_promo_error_toast_format, "", getAttemptsLeftString()),
                                            Toast.LENGTH_SHORT)
                                            .show();
                                }

                                // Any status the login handler did not take, other than a parsed
                                // 400, falls back to the generic error.
                                if (!handled) {
                                    apiActivity.showUnknownAPIError();
                                }
                            }
                        }
                ));
    }

    /**
     * Posts the code for game mId. Progress stays visible until one of the callbacks below hides
     * it.
     */
    private void attemptClaim(final String code) {

        APIActivity apiActivity = getAPIActivity();
        if (apiActivity == null) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        apiActivity.setProgressText(R.string.event_venue_progress_saving_data);
        apiActivity.showProgress(true);

        APIClient.postWinGameExclusiveCodeSession(
                activity,
                Session.instance().getToken(),
                mId,
                code,
                new APIClientResponseHandler(
                        new TextCachedHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                                APIActivity apiActivity = getAPIActivity();
                                if (apiActivity == null) {
                                    return;
                                }
                                Activity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }

                                WinGameV1CodeResponse response = null;
                                try {
                                    response = WinGameV1CodeResponse.fromJson(
                                            responseBody,
                                            WinGameV1CodeResponse.class);
                                } catch (JsonSyntaxException e) {
                                    setThrowable(e);

                                    apiActivity.showUnknownAPIError();
                                    apiActivity.showProgress(false);
                                    return;
                                }

                                if (response == null ||
                                        response.hasErrors()) {

                                    apiActivity.showUnknownAPIError();
                                    apiActivity.showProgress(false);
                                    return;
                                }

                                // The field is cleared before leaving, then the returned referral
                                // deeplink is opened and this activity finishes.
                                mCodeView.setText("");

                                apiActivity.showProgress(false);

                                BaseActivity.startActivityFromUri(activity, response.getReferralDeeplink());
                                activity.finish();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                                APIActivity apiActivity = getAPIActivity();
                                if (apiActivity == null) {
                                    return;
                                }
                                Activity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }

                                apiActivity.showProgress(false);

                                boolean handled = LoginActivity.handleAPIErrors(apiActivity.getActivity(), statusCode, false);
                                if (statusCode == 400) {
                                    WinGameV1CodeResponse response = null;
                                    try {
                                        response = WinGameV1CodeResponse.fromJson(
                                                responseBody,
                                                WinGameV1CodeResponse.class);
                                    } catch (JsonSyntaxException e) {
                                        if (!TextUtils.equals(e.getMessage(), "Empty string.")) {
                                            setThrowable(e);
                                        }

                                        apiActivity.showUnknownAPIError();
                                        return;
                                    }

                                    // A rejected claim may still carry a deeplink. It is followed
                                    // only when it is non-null, does not point at this activity,
                                    // and opens successfully. The host must be a
                                    // BaseWinGameActivity for the cast.
                                    Uri uri = response.getReferralDeeplink();

                                    if (uri != null &&
                                            !((BaseWinGameActivity) getActivity()).isDeeplinkForCurrentActivity(uri) &&
                                            BaseActivity.startActivityFromUri(activity, uri)) {
                                        // Leaving through the deeplink skips the tries update and
                                        // the toast.
                                        TransitionsHelper.setNone(activity);
                                        activity.finish();
                                        return;
                                    }

                                    // Otherwise the new count is applied, and setTriesData may
                                    // redirect once it reaches 0.
                                    setRemainingTries(response.getRemaining());
                                    
                                    setTriesData();

                                    handled = true;

                                    Toast.makeText(
                                            apiActivity.getActivity(),
                                            getString(R.string.game_promo_error_toast_format, code, getAttemptsLeftString()),
                                            Toast.LENGTH_SHORT)
                                            .show();
                                }

                                // Statuses that neither the login handler nor the 400 branch
                                // handled show the generic error.
                                if (!handled) {
                                    apiActivity.showUnknownAPIError();
                                }
                            }
                        }
                ));
    }
}
