/*
 * Handles manual ticket code entry and its import on the server, with a limit on the number of
 * attempts. The typed text is trimmed and checked as non-empty, written to the session's
 * _ticket_code through the accessor, and sent to ticketCodeImport. Each onResume asks the server
 * how many attempts remain. If none remain, or the call returns an error, the activity is finished
 * with RESULT_CODE_ONE and the error response. A successful import finishes with RESULT_CODE_TWO.
 * A keyboard listener, attached only between onResume and onPause, hides the title, subtitle,
 * attempts label and footer while the keyboard is open.
 */
package com.bravelin.view.fragment.tickets;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.TicketAddSession;
import com.bravelin.api.contracts.TicketCodeImportContract;
import com.bravelin.api.contracts.TicketCodeImportErrorResponse;
import com.bravelin.api.contracts.TicketCodeImportResponse;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.session.Session;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.GetterSetterWithSource;
import com.bravelin.tools.ui.ClearTextWatcher;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.TicketAddActivity;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TicketAdd02CodeFragment extends TicketAddBaseFragment implements View.OnClickListener {
    private View root, mClear;
    private EditText mText;
    private AppicClient mService;

    private TextView mAttempts;
    private KeyboardLayoutListener mKeyboardListener;
    private View mSubtitle, mTitle, mFooterContainer;

    /**
     * Reads and writes _ticket_code on the activity's session, and the setter writes the session
     * back to the activity.
     */
    private final GetterSetterWithSource<String, TicketAdd02CodeFragment> accessor
            = new GetterSetterWithSource<String, TicketAdd02CodeFragment>() {
        @Override
        public String get(TicketAdd02CodeFragment source) {
            final TicketAddSession session = source.getActivityData();
            return session._ticket_code;
        }

        @Override
        public void set(TicketAdd02CodeFragment source, String value) {
            final TicketAddSession session = source.getActivityData();
            session._ticket_code = value;
            source.setActivityData(session);
        }
    };

    public static TicketAdd02CodeFragment instance() {
        TicketAdd02CodeFragment fragment = new TicketAdd02CodeFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public TicketAdd02CodeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        root = inflater.inflate(R.layout.fragment_ticket_add_02_code, container, false);

        if (activity == null) return root;
        if (getArguments() == null) return root;

        // The client carries the current session token, and it is only built after the activity
        // and arguments checks above pass.
        mService = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());
        mSubtitle = root.findViewById(R.id.subtitle);
        mTitle = root.findViewById(R.id.title);

        mAttempts = root.findViewById(R.id.attempts);
        // Shows 3 remaining attempts until the server's figure arrives from attemptGetRemaining.
        updateRemaining(3, false);

        mClear = root.findViewById(R.id.text_clear);
        mText = root.findViewById(R.id.text);
        mText.addTextChangedListener(new ClearTextWatcher(mClear));
        // Each edit calls updateValidationLayout again, which enables Next only while this page is
        // current and the trimmed text is non-empty.
        mText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                updateValidationLayout();
            }
        });

        // Prefills the field with any code already stored in the session, for example one read by
        // the scan page.
        setName(accessor.get(this), true);

        mFooterContainer = root.findViewById(R.id.footer);
        mKeyboardListener = new KeyboardLayoutListener(root) {
            @Override
            protected void onKeyboardShown(int keyboardHeight) {
                toggleKeyboardVisible(true);
            }

            @Override
            protected void onKeyboardHidden() {
                toggleKeyboardVisible(false);
            }

            private void toggleKeyboardVisible(boolean visible) {
                // Goes ahead only when the title's visibility equals the new keyboard state,
                // meaning a change is needed. With the keyboard shown and the title visible it
                // hides the header; with the keyboard shown and the title already hidden it
                // returns, so repeated callbacks do nothing.
                if (ViewHelper.anyVisible(mTitle) != visible) return;
                ViewHelper.setVisible(mSubtitle, !visible);
                ViewHelper.setVisible(mTitle, !visible);
                ViewHelper.setVisible(mAttempts, !visible);
                ViewHelper.setVisible(mFooterContainer, !visible);

                toggleFooter(!visible);
            }
        };

        ViewHelper.setClickListener(this, mClear);
        return root;
    }

    @Override
    public boolean isFooterVisible() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mKeyboardListener != null) {
            mKeyboardListener.attach();
        }
        // The remaining-attempts query runs on every resume, not only on first display.
        attemptGetRemaining();
    }

    @Override
    public void onPause() {
        if (mKeyboardListener != null) {
            mKeyboardListener.detach();
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_clear:
                // Clearing also calls updateValidationLayout, then drops focus and hides the
                // keyboard.
                mText.setText("");
                updateValidationLayout();
                clearFocus();
                break;
        }
    }

    public boolean validate() {
        return !TextUtils.isEmpty(getName());
    }

    @Override
    public boolean accept() {
        if (!validate()) {
            ViewHelper.shake(root);
            return false;
        }

        // The trimmed text is stored before posting, so bus listeners and buildContract see the
        // same value. accept returns true once the request is queued, and the outcome arrives
        // later in attemptAdd's callbacks.
        accessor.set(this, getName());
        CommunityRepository.instance().getBus().post(getActivityData());


        attemptAdd(getActivityData());
        return true;
    }

    private void updateRemaining(int remaining, boolean show) {
        final Context context = getContext();
        if (context == null) return;
        // The singular string is used only when remaining is exactly 1, and negative counts show
        // as 0. For example, 3 gives attempts_format with 3, and -2 gives attempts_format with 0.
        String message = context.getString(R.string.ticket_add_code_attempts_format, context.getString(remaining == 1 ? R.string.attempt_format : R.string.attempts_format, Math.max(remaining, 0)));

        ViewHelper.setOrHide(mAttempts, message);

        if (show) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    private void attemptGetRemaining() {
        mService.ticketCodeImportRemaining().enqueue(new Callback<TicketCodeImportErrorResponse>() {
            @Override
            public void onResponse(Call<TicketCodeImportErrorResponse> call, Response<TicketCodeImportErrorResponse> response) {
                // When the body is empty, "{}" is parsed instead, so the error object is built
                // from valid JSON before the activity is finished with it.
                if (!response.isSuccessful()) {
                    String errorBody = APIFabricLoggingInterceptor.bodyToString(response);
                    APIFabricLoggingInterceptor.logAPIException(call.request(), errorBody);

                    TicketCodeImportErrorResponse errorResponse = TicketCodeImportErrorResponse.fromJsonSafe(!TextUtils.isEmpty(errorBody) ? errorBody : "{}", TicketCodeImportErrorResponse.class);
                    finishWithResult(errorResponse, TicketAddActivity.RESULT_CODE_ONE);
                    return;
                }

                TicketCodeImportErrorResponse responseSuccess = response.body();
                // Only a positive count keeps the user on this page. A null body or a count of 0
                // or less finishes the activity, and a non-null body first has its
                // non_field_errors replaced by a single "blocked" entry.
                if (responseSuccess != null && responseSuccess.getRemaining() > 0) {
                    updateRemaining(responseSuccess.getRemaining(), false);
                } else {
                    if (responseSuccess != null) {
                        responseSuccess.non_field_errors = new ArrayList<>();
                        responseSuccess.non_field_errors.add("blocked");
                    }
                    finishWithResult(responseSuccess, TicketAddActivity.RESULT_CODE_ONE);
                }
            }

            @Override
            public void onFailure(Call<TicketCodeImportErrorResponse> call, Throwable t) {
                // Hides any progress, logs the failure and shows the generic API error toast; the
                // page stays open.
                showProgress(false);
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                showUnknownAPIError();
            }
        });
    }

    private void attemptAdd(TicketAddSession model) {
        // Shows the button progress while the import is in flight. Each error path below hides it
        // before finishing or showing the error.
        showProgress(true);

        final TicketCodeImportContract contract = buildContract(model);
        mService.ticketCodeImport(contract).enqueue(new Callback<TicketCodeImportResponse>() {
            @Override
            public void onResponse(Call<TicketCodeImportResponse> call, Response<TicketCodeImportResponse> response) {
                if (!response.isSuccessful()) {
                    showProgress(false);

                    String errorBody = APIFabricLoggingInterceptor.bodyToString(response);
                    APIFabricLoggingInterceptor.logAPIException(call.request(), errorBody);

                    TicketCodeImportErrorResponse errorResponse = TicketCodeImportErrorResponse.fromJsonSafe(!TextUtils.isEmpty(errorBody) ? errorBody : "{}", TicketCodeImportErrorResponse.class);
                    if (errorResponse == null) {
                        finishWithResult(errorResponse, TicketAddActivity.RESULT_CODE_ONE);
                        return;
                    }

                    // With attempts left, the count is updated with a toast and handleImportResult
                    // presents the error, keeping the page open for another try. With no attempts
                    // left, the activity finishes with the error response.
                    if (errorResponse.getRemaining() > 0) {
                        final FragmentActivity activity = getActivity();
                        if (activity == null) return;

                        updateRemaining(errorResponse.getRemaining(), true);
                        TicketAddActivity.handleImportResult((BaseActivity) activity, errorResponse, false);
                    } else {
                        finishWithResult(errorResponse, TicketAddActivity.RESULT_CODE_ONE);
                    }
                    return;
                }

                TicketCodeImportResponse responseSuccess = response.body();
                // The successful body is handed back as the activity result under RESULT_CODE_TWO.
                finishWithResult(responseSuccess, TicketAddActivity.RESULT_CODE_TWO);
                showProgress(false);
            }

            @Override
            public void onFailure(Call<TicketCodeImportResponse> call, Throwable t) {
                showProgress(false);
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                showUnknownAPIError();
            }
        });
    }

    private TicketCodeImportContract buildContract(TicketAddSession model) {
        final TicketCodeImportContract contract = new TicketCodeImportContract();
        // An empty stored code is sent as null; otherwise it is trimmed again before sending.
        contract.code = TextUtils.isEmpty(model._ticket_code) ? null : model._ticket_code.trim();

        return contract;
    }

    private void setName(String value, boolean unFocus) {
        // A null value shows as an empty field.
        mText.setText(value == null ? "" : value);
    }

    private String getName() {
        // Returns null until the view exists, which validate treats as empty.
        if (mText == null) return null;
        if (mText.getText() == null) return null;

        return mText.getText().toString().trim();
    }

    private void clearFocus() {
        mText.clearFocus();

        final FragmentActivity activity = getActivity();
        BaseActivity.hideKeyboard(activity);
    }
}
