/*
 * Single-step form that changes the user's contact email once login authorization has passed. The
 * field is prefilled from the session and validated after each edit in quiet mode, which shows
 * nothing. It is validated again with visible errors when the user taps next or the keyboard's
 * done key. A valid address is sent with the session token. On success the login-code screen opens
 * with that address and this screen finishes; on failure the progress button is reset and a
 * generic API error is shown. A keyboard listener hides the footer while the keyboard is open, and
 * back is held while a request is in flight.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.contracts.ContactEmailContract;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.activity.user.LoginCodeActivity;
import com.bravelin.view.widget.ProgressButtonWidget;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings("unused,FieldCanBeLocal,deprecation")
public class CommunicationEmailUpdateActivity extends BaseActivity implements APIActivity, View.OnClickListener {

    private View mRoot;
    private View mPrev;
    /**
     * Focus is moved here in clearFocus so the email field loses it before the keyboard is hidden.
     */
    private View mFocus;
    private View mFooter;
    /**
     * Its progress state doubles as the in-flight flag read by performNext and performBack.
     */
    private ProgressButtonWidget mNext;

    private KeyboardLayoutListener mKeyboardListener;

    private View mStepEmail;
    /**
     * Shaken when validation fails on next.
     */
    private View mStepEmailShake;
    private View mEmailContainer;
    private View mEmailTextContainer;
    private EditText mEmail;
    private TextView mEmailError;

    public static Intent getStartIntent(Context context) {
        return new Intent(context, CommunicationEmailUpdateActivity.class);
    }

    public static void startActivity(final Activity activity) {
        if (activity == null) return;

        // The screen starts only after authorization succeeds, and its transition animation is
        // then switched off via TransitionsHelper.setNone.
        LoginActivity.authorize(activity, new SuccessHandler() {
            @Override
            public void onSuccess() {
                if (activity == null) return;

                activity.startActivity(getStartIntent(activity));
                TransitionsHelper.setNone(activity);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bails out before inflating, so no view is bound in this case.
        if (getActivity() == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_communication_email_update);

        mRoot = findViewById(R.id.root);

        mPrev = findViewById(R.id.back);
        mFocus = findViewById(R.id.focus_thief);
        mFooter = findViewById(R.id.footer);
        mNext = new ProgressButtonWidget(findViewById(R.id.next), this);

        mStepEmail = findViewById(R.id.logins_email_step);
        mStepEmailShake = findViewById(R.id.logins_email_step_shake);

        mEmailContainer = findViewById(R.id.email_container);
        mEmailTextContainer = findViewById(R.id.email_text_container);
        mEmail = findViewById(R.id.email);
        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Quiet validation: setError returns at once and the boolean is dropped, so typing
                // changes nothing on screen.
                validateEmail(true);
            }
        });
        mEmail.setOnEditorActionListener((v, actionId, event) -> {
            // IME_NULL arrives for an enter key press; either action submits the form, and
            // returning true consumes the event.
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_NULL) {
                clearFocus();
                performNext();
                return true;
            }
            return false;
        });

        mEmailError = findViewById(R.id.email_error_text);

        mKeyboardListener = new KeyboardLayoutListener(mRoot) {
            @Override
            protected void onKeyboardShown(int keyboardHeight) {
                toggleKeyboardVisible(true);
            }

            @Override
            protected void onKeyboardHidden() {
                toggleKeyboardVisible(false);
            }

            private void toggleKeyboardVisible(boolean visible) {
                // The footer should be visible exactly when the keyboard is hidden. If the
                // keyboard shows while the footer is already hidden, or hides while it is already
                // visible, this returns without change.
                if (ViewHelper.anyVisible(mFooter) != visible) return;

                toggleFooterVisible(!visible);
            }
        };

        ViewHelper.setClickListener(this, mPrev);

        setData();
    }

    private void setData() {
        ViewHelper.setVisible(mStepEmail, true);

        // The address is prefilled from the session's stored login response.
        LoginResponse loginResponse = Session.instance().get();

        //noinspection ConstantConditions
        ViewHelper.set(mEmail, loginResponse.contact_email);
    }

    public boolean validateEmail(boolean quiet) {
        String email = ViewHelper.getText(mEmail, true);
        if (TextUtils.isEmpty(email)) {
            setError(mEmailTextContainer, mEmail, mEmailError, getString(R.string.validation_field_required), null, quiet);
            return false;
        }
        // The length is checked before the format, so an 80-character address reports too-long
        // rather than invalid.
        if (email.length() > 75) {
            setError(mEmailTextContainer, mEmail, mEmailError, getString(R.string.validation_too_long), null, quiet);
            return false;
        }
        if (!Tools.validateEmail(email)) {
            setError(mEmailTextContainer, mEmail, mEmailError, getString(R.string.validation_invalid_email), null, quiet);
            return false;
        }

        return true;
    }

    /**
     * In quiet mode nothing changes on screen. Otherwise the visibility of errorTextView after
     * setOrHide, not the errorText argument itself, picks the error or normal background, text
     * colour, hint colour and icon tint.
     */
    public void setError(View container, EditText editText, TextView errorTextView, final String errorText, ImageView errorImage, boolean quiet) {
        if (quiet) return;
        if (getActivity() == null) return;

        ViewHelper.setOrHide(errorTextView, errorText);
        boolean errorVisible = ViewHelper.anyVisible(errorTextView);

        ViewHelper.setBackgroundResource(container, errorVisible ? R.drawable.bg_error_outline_32dp : R.drawable.bg_input_v2);
        ViewHelper.setTextColor(editText, errorVisible ? R.color.appic : R.color.gray_22);
        ViewHelper.setHintColor(editText, errorVisible ? R.color.appic_light : R.color.gray_bc);
        ViewHelper.setTint(errorImage, !errorVisible ? android.R.color.transparent : R.color.appic_light);
    }

    private void clearFocus() {
        if (mFocus != null) mFocus.requestFocus();
        hideKeyboard(getActivity());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is attached only while resumed and detached in onPause before super,
        // keeping layout callbacks paired with the visible lifecycle.
        if (mKeyboardListener != null) {
            mKeyboardListener.attach();
        }
    }

    @Override
    protected void onPause() {
        if (mKeyboardListener != null) {
            mKeyboardListener.detach();
        }

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // While a request is in progress performBack returns true and the press is swallowed.
        if (performBack()) return;

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (getActivity() == null) return;

        // Only mPrev is registered through setClickListener here; the next button was given this
        // activity as its listener through ProgressButtonWidget.
        switch (v.getId()) {
            case R.id.back:
                // With no request running, the back button closes the screen.
                if (!performBack()) {
                    finish();
                }
                break;
            case R.id.next:
                performNext();
                break;
        }
    }

    public boolean performNext() {
        // Taps are ignored while a request runs, preventing duplicate submissions.
        if (mNext.isProgress()) return false;

        clearFocus();

        // setData always shows this step, so validation normally runs; a failure shakes the step
        // and stops before any request.
        if (ViewHelper.anyVisible(mStepEmail)) {
            if (!validateEmail(false)) {
                ViewHelper.shake(mStepEmailShake);
                return false;
            }
        }

        attemptSet();
        return false;
    }

    public boolean performBack() {
        clearFocus();

        // Focus is cleared either way; back is blocked only while the next button shows progress,
        // and otherwise the caller finishes or falls back to default handling.
        if (mNext == null || !mNext.isProgress()) {
            return false;
        }

        return true;
    }

    private void attemptSet() {
        if (getActivity() == null) return;

        final ContactEmailContract data = new ContactEmailContract();

        data.email = ViewHelper.getText(mEmail);

        showProgress(true);

        // Authenticated with the session token; the body carries only the email.
        final Call<Void> call = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken()).contactEmailSet(data);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // If the activity is gone when the response arrives, nothing is updated.
                final Activity activity = getActivity();
                if (activity == null) return;

                // A non-2xx response restores the button, logs the request and response, and shows
                // the generic error.
                if (!response.isSuccessful()) {
                    showProgress(false);
                    APIFabricLoggingInterceptor.logAPIException(call.request(), response);
                    showUnknownAPIError();
                    return;
                }

                // Progress stays on because the screen finishes; the next screen gets the
                // submitted address, a null argument and the value 2.
                LoginCodeActivity.startActivity(activity, data.email, null, 2);
                activity.finish();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // Transport failures take the same recovery path as a non-2xx response.
                showProgress(false);
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                showUnknownAPIError();
            }
        });
    }

    public void toggleFooterVisible(boolean visible) {
        ViewHelper.setVisible(mFooter, visible);
    }

    public void toggleNextActive(boolean active) {
        mNext.setBackgroundResource(active ? R.drawable.bg_appic_24dp : R.drawable.bg_gray_24dp);
    }

    @Override
    public void showProgress(boolean show) {
        if (mNext != null) {
            mNext.toggleProgress(show);
        }
    }
}
