/*
 * Shows and edits the signed-in user's privacy settings and runs the account-deletion flow. These
 * settings cover real name versus nickname, profile visibility, check-in sharing and posting by
 * friends. On each resume the screen first takes settings from the session, then reloads them
 * through the server check call on a background thread and copies the result into the switches on
 * the UI thread. Every toggle or apply reads the switches back into the shared mSettings object,
 * queues a PostSettingsJob that replaces any pending one, stores the settings in the session and
 * posts them on the bus. Deletion walks a chain of dialogs that ends in disabling notifications,
 * hiding the account, or a delete request with a reason code followed by logout.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.contracts.DeleteAccountContract;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.bus.BusProvider;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.PostSettingsJob;
import com.bravelin.session.Session;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.activity.PreferencesNotificationsActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.ConfirmDeleteAccountDialog;
import com.bravelin.view.dialog.DeleteAccountReasonDialog;
import com.bravelin.view.dialog.DeleteAccountReasonMoreDialog;
import com.bravelin.view.dialog.DeleteAccountReasonNotInterestedDialog;
import com.bravelin.view.dialog.DeleteAccountReasonNotificationsDialog;
import com.bravelin.view.dialog.DeleteAccountReasonPublicDialog;
import com.birbit.android.jobqueue.TagConstraint;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Acts as its own swipe-refresh and click listener; pulling down saves the current switch states
 * instead of reloading them.
 */
public class PrivacyFragment extends Fragment
        implements
        SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {
    /**
     * Working copy of the settings, written from the switches by getUI and replaced by the server
     * response in API_LOAD_SETTINGS; init makes sure it and its privacy block are non-null.
     */
    private SettingsContract mSettings = null;
    /**
     * Session profile; its nick_name is what setUI puts into the nickname field.
     */
    private LoginResponse mProfile;
    /**
     * Session token captured in init and passed to the check call and to each PostSettingsJob.
     */
    private String mToken;

    private SwipeRefreshLayout mSwipe;

    /**
     * Each row view below is paired with a SwitchCompat; clicks are registered on the rows, and
     * onClick flips the paired switch.
     */
    private View mDisplayName;
    private SwitchCompat mDisplayNameCheck;
    private View mNickName;
    private EditText mNickNameEdit;
    /**
     * Its alpha doubles as its enabled state: 1.0 when the typed nickname differs from the saved
     * one, 0.4 otherwise, and onClick reads it back.
     */
    private View mApply;
    private View mVisibility;
    private SwitchCompat mVisibilityCheck;

    private View mCheckIn;
    private SwitchCompat mCheckInCheck;
    private View mPostingByFriends;
    private SwitchCompat mPostingByFriendsCheck;
    private View mDeleteAccount;

    public static PrivacyFragment instance(Bundle b) {
        return new PrivacyFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // init has to run first because the next line dereferences mSettings, which init
        // guarantees is non-null.
        init();

        // Seeds the saved nickname so updateApplyButton has something to compare the edit text
        // against; a null profile leaves it null, which that comparison treats as "".
        mSettings.nick_name = mProfile == null ? null : mProfile.nick_name;

        final View view = inflater.inflate(R.layout.fragment_privacy, null);
        FontHelper.setTypeface(view);

        mSwipe = view.findViewById(R.id.swipe_refresh);
        mSwipe.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.appic), Color.BLACK);
        mSwipe.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(getContext(), R.color.appic_toolbar_bg));
        mSwipe.setOnRefreshListener(this);

        mDisplayName = view.findViewById(R.id.privacy_display_name);
        mDisplayNameCheck = view.findViewById(R.id.privacy_display_name_check);
        mNickName = view.findViewById(R.id.privacy_nickname);
        mNickNameEdit = view.findViewById(R.id.privacy_nickname_edit);
        // Re-evaluates the apply button on every text change, including the programmatic set in
        // setUI.
        mNickNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateApplyButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mApply = view.findViewById(R.id.action_apply);
        mVisibility = view.findViewById(R.id.privacy_visibility);
        mVisibilityCheck = view.findViewById(R.id.privacy_visibility_check);
        mCheckIn = view.findViewById(R.id.privacy_check_in);
        mCheckInCheck = view.findViewById(R.id.privacy_check_in_check);
        mPostingByFriends = view.findViewById(R.id.privacy_posting_by_friends);
        mPostingByFriendsCheck = view.findViewById(R.id.privacy_posting_by_friends_check);
        mDeleteAccount = view.findViewById(R.id.action_delete_account);
        // Registers this fragment on the rows and the two action views; onClick tells them apart
        // by view id.
        ViewHelper.setClickListener(
                this,
                mDisplayName,
                mApply,
                mVisibility,
                mCheckIn,
                mPostingByFriends,
                mDeleteAccount
        );

        // Fills the views from the session copy right away; onResume later replaces it with server
        // data.
        setUI();

        BaseActivity.hideKeyboard(getActivity());

        // Opens the delete-account flow if another screen requested it.
        handleOnTime();

        return view;
    }

    /**
     * Consumes a one-shot flag on IntentStarterActivity.Temp; the flag is cleared before the flow
     * opens, so re-creating the view does not open the dialogs again.
     */
    private void handleOnTime() {
        if (IntentStarterActivity.Temp.getInstance().remove) {
            IntentStarterActivity.Temp.getInstance().remove = false;
            onClick(mDeleteAccount);
        }
    }

    /**
     * Reads token, settings and profile from the session and substitutes empty objects for missing
     * settings or privacy blocks, so getUI and setUI can reach the privacy fields.
     */
    private void init() {
        mToken = Session.instance().getToken();
        mSettings = Session.instance().getSettings();
        mProfile = Session.instance().get();

        if (mSettings == null) {
            mSettings = new SettingsContract();
        }
        if (mSettings.privacy == null) {
            mSettings.privacy = new SettingsContract.Privacy();
        }
    }

    /**
     * Compares the typed nickname with mSettings.nick_name via TextUtils.equals, treating nulls as
     * "". Example: saved "Sam", typed "Sam" gives 0.4; typed "Sami" gives 1.0. Returns early while
     * mApply is still unset.
     */
    private void updateApplyButton() {
        if (mApply == null) {
            return;
        }

        CharSequence set = mNickNameEdit != null && mNickNameEdit.getText() != null
                ? mNickNameEdit.getText()
                : "";
        CharSequence can = mSettings != null && mSettings.nick_name != null
                ? mSettings.nick_name
                : "";

        // onClick only treats apply as active at exactly 1.0, so this alpha is the whole enabled
        // check.
        mApply.setAlpha(TextUtils.equals(set, can) ? 0.4f : 1.0f);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The spinner stays on until returnRes or the failure path hides it.
        showProgress(true);

        // Re-reads the session so settings saved elsewhere are used until the server answer
        // arrives; the check call then runs on a new Thread through load.
        init();

        (new Thread(null, load)).start();
    }

    /**
     * Runs off the main thread and issues the auth check with the captured token; the result goes
     * to API_LOAD_SETTINGS.
     */
    private Runnable load = new Runnable() {
        public void run() {
            Timber.i("load");
            APIClient.check(getActivity(), mToken, API_LOAD_SETTINGS);
        }
    };
    /**
     * Handles the check response: on failure or unusable data the host activity is finished, and
     * on success the server settings replace mSettings.
     */
    protected APIClientResponseHandler API_LOAD_SETTINGS = new APIClientResponseHandler(new TextHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
            Activity activity = getActivity();
            // Returns when the fragment is detached, because the steps below need the activity.
            if (activity == null) {
                return;
            }

            showProgress(false);

            // handleAPIErrors reports whether it dealt with the status code; only otherwise is the
            // generic error toast shown.
            if (!LoginActivity.handleAPIErrors(activity, statusCode, false)) {
                showUnknownAPIError();
            }
            // Any failed load closes the host activity.
            activity.finish();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            // A body that is not valid JSON is logged with the check endpoint and raw text, then
            // the screen closes.
            LoginResponse response = null;
            try {
                response = LoginResponse.fromJson(responseString, LoginResponse.class);
            } catch (JsonSyntaxException ex) {
                APIClient.logAPIException("v1/auth/check", null, null, responseString, ex);
                showUnknownAPIError();
                activity.finish();
                return;
            }

            // Errors reported inside a parsed body also close the screen, with the error list
            // appended to the generic message.
            if (response != null && response.hasErrors()) {
                showAPIError(getString(R.string.error_api_unknown) + " (" + response.getErrors() + ")");
                activity.finish();
                return;
            }

            // The working settings are replaced only when the response carries a settings block.
            // The top-level nick_name is copied in so the apply-button comparison uses the server
            // value.
            if (response != null && response.settings != null) {
                mSettings = response.settings;
                mSettings.nick_name = response.nick_name;
            }

            // runOnUiThread posts the view update to the main thread, or runs it at once if
            // already there.
            activity.runOnUiThread(returnRes);
        }
    });

    /**
     * Pushes the freshly loaded mSettings into the views and stops the spinner.
     */
    private Runnable returnRes = () -> {
        setUI();

        showProgress(false);
    };

    /**
     * Save path shared by every toggle, apply and pull-to-refresh. getUI writes the switches into
     * mSettings. Jobs tagged with the PostSettingsJob class name are then cancelled, and only when
     * that finishes is a new job queued with the current settings, so at most this latest state is
     * uploaded.
     */
    private void attemptSavePrivacySettings() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (mSettings == null) {
            return;
        }

        // The spinner is hidden at once because the upload runs in the background; this also ends
        // the pull-to-refresh gesture.
        showProgress(false);
        getUI();

        // replace any pending settings upload with the current state
        JobManagerProvider.getInstance()
                .provide()
                .cancelJobsInBackground(
                        result -> JobManagerProvider
                                .getInstance()
                                .provide()
                                .addJobInBackground(new PostSettingsJob(mSettings, mToken, -1, false)),
                        TagConstraint.ALL,
                        "com.bravelin.job.PostSettingsJob"
                );

        // The session and bus subscribers see the new settings immediately, without waiting for
        // the job to run.
        Session.instance().setSettings(mSettings);
        BusProvider.instance().post(mSettings);

        // getUI has just set mSettings.nick_name to the edit text, so the apply button fades back
        // to 0.4.
        updateApplyButton();
        updateDrawer();
    }

    /**
     * Refreshes the navigation drawer only when the host is a BaseActivity.
     */
    private void updateDrawer() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).updateDrawerLoggedIn();
        }
    }

    /**
     * Reverse of setUI: copies switch states into mSettings.
     */
    protected void getUI() {
        if (mSettings == null || mSettings.privacy == null) {
            return;
        }

        // The nickname is stored as typed. Display name is forced on when the nickname is empty.
        // Example: switch off with an empty field still stores display_name 1.
        mSettings.nick_name = mNickNameEdit.getText().toString();

        // display my name
        mSettings.privacy.display_name = mDisplayNameCheck.isChecked() || TextUtils.isEmpty(mSettings.nick_name) ? 1 : 0;

        // show my profile
        mSettings.privacy.show_my_profile = !mVisibilityCheck.isChecked() ? 1 : 0;

        // check-ins
        mSettings.privacy.show_my_check_ins_in_visitors = mCheckInCheck.isChecked();
        // One check-in switch drives all three check-in flags, which is why setUI reads back only
        // the visitors flag.
        mSettings.privacy.show_my_check_ins_on_newsfeed = mCheckInCheck.isChecked();
        mSettings.privacy.show_my_check_ins_on_profile = mCheckInCheck.isChecked();

        // allow_posting_by_friends
        mSettings.privacy.allow_posting_by_friends = mPostingByFriendsCheck.isChecked();
    }

    /**
     * Returns when detached or when there is no privacy block. Otherwise it maps the stored values
     * onto the switches and shows the nickname row only when display name is off.
     */
    protected void setUI() {
        if (getActivity() == null || mSettings == null || mSettings.privacy == null) {
            return;
        }

        mDisplayNameCheck.setChecked(mSettings.privacy.display_name == 1);

        // The text comes from the session profile; moving the cursor to the end and then
        // updateApplyButton leave the button state consistent with it.
        ViewHelper.set(mNickNameEdit, mProfile == null ? null : mProfile.nick_name);
        ViewHelper.selectEnd(mNickNameEdit);
        ViewHelper.setVisible(mNickName, !mDisplayNameCheck.isChecked());
        updateApplyButton();

        // Inverted mapping: the switch is on when show_my_profile is 0, matching getUI.
        mVisibilityCheck.setChecked(mSettings.privacy.show_my_profile == 0);

        mCheckInCheck.setChecked(mSettings.privacy.show_my_check_ins_in_visitors);

        mPostingByFriendsCheck.setChecked(mSettings.privacy.allow_posting_by_friends);
    }

    /**
     * Needs mSwipe, so it is only usable once onCreateView has run.
     */
    private void showProgress(final boolean show) {
        mSwipe.setRefreshing(show);
    }

    public void showAPIError(final String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns silently when the fragment is detached.
     */
    public void showAPIError(int resource_id) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Toast.makeText(
                activity,
                resource_id,
                Toast.LENGTH_SHORT
        ).show();
    }

    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    /**
     * Pull-to-refresh saves the current switch states rather than reloading from the server.
     */
    @Override
    public void onRefresh() {
        attemptSavePrivacySettings();
    }

    /**
     * Each row click flips its switch before saving, so getUI reads the new state.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            // Toggling display name also shows or hides the nickname row before the save.
            case R.id.privacy_display_name: {
                mDisplayNameCheck.setChecked(!mDisplayNameCheck.isChecked());
                updateDisplayNameLayout();
                attemptSavePrivacySettings();
                break;
            }
            // Acts only when the nickname differs from the saved one. An empty nickname turns
            // display name on and hides the row, matching what getUI would store anyway.
            case R.id.action_apply: {
                if (mApply != null && mApply.getAlpha() == 1.0f) {
                    if (TextUtils.isEmpty(mNickNameEdit.getText())) {
                        mDisplayNameCheck.setChecked(true);
                        updateDisplayNameLayout();
                    }
                    attemptSavePrivacySettings();
                }
                break;
            }
            case R.id.privacy_visibility: {
                mVisibilityCheck.setChecked(!mVisibilityCheck.isChecked());
                attemptSavePrivacySettings();
                break;
            }
            case R.id.privacy_check_in: {
                mCheckInCheck.setChecked(!mCheckInCheck.isChecked());
                attemptSavePrivacySettings();
                break;
            }
            case R.id.privacy_posting_by_friends: {
                mPostingByFriendsCheck.setChecked(!mPostingByFriendsCheck.isChecked());
                attemptSavePrivacySettings();
                break;
            }
            // Deletion is a chain of dialogs: a confirmation, then a reason picker, then a
            // follow-up dialog per reason. Some follow-ups offer an alternative to deletion.
            case R.id.action_delete_account: {
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                final ConfirmDeleteAccountDialog first = new ConfirmDeleteAccountDialog(activity);
                first.setListener(new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if (activity == null) {
                            return;
                        }
                        final DeleteAccountReasonDialog reasonDialog = new DeleteAccountReasonDialog(activity);
                        reasonDialog.setListener(new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                if (activity == null || reasonDialog == null) {
                                    return;
                                }
                                // Each reason option id opens its own follow-up dialog; any other
                                // selection ends the flow.
                                switch (reasonDialog.getSelection()) {
                                    case R.id.option_1: {
                                        final DeleteAccountReasonNotificationsDialog notificationsDialog = new DeleteAccountReasonNotificationsDialog(activity);
                                        notificationsDialog.setListener(new SuccessHandler() {
                                            @Override
                                            public void onSuccess() {
                                                if (activity == null || notificationsDialog == null) {
                                                    return;
                                                }
                                                // OK keeps the account and only turns off push
                                                // notifications; delete sends the reason code.
                                                switch (notificationsDialog.getSelection()) {
                                                    case R.id.ok_button:
                                                        attemptDisableNotifications();
                                                        break;
                                                    case R.id.delete_button:
                                                        attemptDeleteAccount("too_many_pushes", null);
                                                        break;
                                                }
                                            }
                                        });
                                        notificationsDialog.show();
                                        break;
                                    }
                                    case R.id.option_2: {
                                        final DeleteAccountReasonNotInterestedDialog notInterestedDialog = new DeleteAccountReasonNotInterestedDialog(activity);
                                        notInterestedDialog.setListener(new SuccessHandler() {
                                            @Override
                                            public void onSuccess() {
                                                // Confirming this dialog deletes straight away with
                                                // no further choice.
                                                attemptDeleteAccount("not_interested", null);
                                            }
                                        });
                                        notInterestedDialog.show();
                                        break;
                                    }
                                    case R.id.option_3: {
                                        final DeleteAccountReasonPublicDialog publicDialog = new DeleteAccountReasonPublicDialog(activity);
                                        publicDialog.setListener(new SuccessHandler() {
                                            @Override
                                            public void onSuccess() {
                                                if (activity == null || publicDialog == null) {
                                                    return;
                                                }
                                                // OK hides the profile and check-ins instead of
                                                // deleting; delete sends the reason code.
                                                switch (publicDialog.getSelection()) {
                                                    case R.id.ok_button:
                                                        attemptHideAccount();
                                                        break;
                                                    case R.id.delete_button:
                                                        attemptDeleteAccount("hide_public_info", null);
                                                        break;
                                                }
                                            }
                                        });
                                        publicDialog.show();
                                        break;
                                    }
                                    case R.id.option_4: {
                                        // Options 4 and 5 reuse the same free-text dialog with
                                        // different title and placeholder; the typed text is sent
                                        // as the deletion details.
                                        final DeleteAccountReasonMoreDialog errorsDialog = new DeleteAccountReasonMoreDialog(
                                                activity,
                                                R.string.delete_account_reason_errors_title,
                                                R.string.delete_account_reason_errors_placeholder
                                        );
                                        errorsDialog.setListener(new SuccessHandler() {
                                            @Override
                                            public void onSuccess() {
                                                if (activity == null || errorsDialog == null) {
                                                    return;
                                                }
                                                String text = errorsDialog.getText();
                                                attemptDeleteAccount("app_bugs", text);
                                            }
                                        });
                                        errorsDialog.show();
                                        break;
                                    }
                                    case R.id.option_5: {
                                        final DeleteAccountReasonMoreDialog otherDialog = new DeleteAccountReasonMoreDialog(
                                                activity,
                                                R.string.delete_account_reason_other_title,
                                                R.string.delete_account_reason_other_placeholder
                                        );
                                        otherDialog.setListener(new SuccessHandler() {
                                            @Override
                                            public void onSuccess() {
                                                if (activity == null || otherDialog == null) {
                                                    return;
                                                }
                                                String text = otherDialog.getText();
                                                attemptDeleteAccount("other", text);
                                            }
                                        });
                                        otherDialog.show();
                                        break;
                                    }
                                }
                            }
                        });
                        reasonDialog.show();
                    }
                });
                first.show();
                break;
            }
        }
    }

    /**
     * Works on the session settings rather than mSettings and creates empty objects where they are
     * missing. It turns off push notifications and saves through the notifications screen's
     * helper. On completion it opens the notification preferences and shows a confirmation toast.
     */
    private void attemptDisableNotifications() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        SettingsContract settings = Session.instance().getSettings();
        if (settings == null) {
            settings = new SettingsContract();
        }
        if (settings.push_notifications == null) {
            settings.push_notifications = new SettingsContract.PushNotifications();
        }
        settings.push_notifications.push_notifications_allowed = false;

        PreferencesNotificationsFragment.attemptSaveNotificationSettings(
                (BaseActivity) activity,
                settings,
                new DoneHandler<SettingsContract>() {
                    @Override
                    public void onDone(SettingsContract contract) {
                        if (activity == null) {
                            return;
                        }
                        PreferencesNotificationsActivity.startActivity(activity);
                        Toast.makeText(activity, R.string.notifications_disabled, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(Throwable original) {

                    }
                }
        );
    }

    /**
     * Sets the switches to the hidden state (profile hidden, check-ins off) and saves them like
     * any toggle. The toast appears right away because the upload runs in the background.
     */
    private void attemptHideAccount() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        mVisibilityCheck.setChecked(true);
        mCheckInCheck.setChecked(false);
        attemptSavePrivacySettings();

        Toast.makeText(activity, R.string.account_hidden, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the Retrofit service with the current session token and sends the reason code, plus
     * details only from the free-text dialogs (null otherwise).
     */
    private void attemptDeleteAccount(final String reason, final String details) {
        AppicServiceGenerator.createService(
                AppicClient.class,
                Session.instance().getToken()
        )
                .deleteAccount(
                        new DeleteAccountContract(reason, details)
                )
                .enqueue(
                        new retrofit2.Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                // Non-success responses are logged with the request and body and
                                // leave the account signed in, showing only the generic error.
                                if (!response.isSuccessful()) {
                                    APIFabricLoggingInterceptor.logAPIException(
                                            call.request(),
                                            APIFabricLoggingInterceptor.bodyToString(response)
                                    );
                                    showUnknownAPIError();
                                    return;
                                }

                                // Logout happens only after a successful response and while the
                                // fragment is still attached.
                                FragmentActivity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }

                                LoginActivity.logout(activity);
                                Toast.makeText(activity, R.string.deleted_account, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onFailure(final Call<Void> call, final Throwable original) {
                                // Transport failures are logged with the thrown exception; the
                                // user stays signed in.
                                APIFabricLoggingInterceptor.logAPIException(call.request(), original);
                                showUnknownAPIError();
                            }
                        }
                );
    }

    /**
     * The nickname row is visible only while display name is off. When the row is hidden the
     * keyboard is closed as well.
     */
    private void updateDisplayNameLayout() {
        ViewHelper.setVisible(mNickName, !mDisplayNameCheck.isChecked());
        if (!ViewHelper.anyVisible(mNickName)) {
            BaseActivity.hideKeyboard(getActivity());
        }
    }
}
