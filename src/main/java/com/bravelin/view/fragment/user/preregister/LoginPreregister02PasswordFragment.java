/*
 * Runs the password step of pre-registration: the user types a password, a checklist of
 * requirement rows is repainted as they type, and the host activity's next button is enabled while
 * every checked rule passes. Each text change goes through updateValidationLayout, then validate,
 * validateRequirements and toggleValid. Accepting copies the password into the activity's shared
 * PreregisterSession through accessor and calls attemptRegister, which gets a captcha token, sends
 * the registration request and, on success, stores the login session and opens the main screen.
 * Server validation errors are written back onto the shared session as email or phone errors, and
 * a bus event asks the pager to move to step 1.
 */
package com.bravelin.view.fragment.user.preregister;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.adapters.LoginPreregisterTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.PreregisterSession;
import com.bravelin.api.contracts.RegisterV2Contract;
import com.bravelin.api.httpcache.CacheHelper;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.chat.ChatService;
import com.bravelin.session.Session;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.CaptchaHelper;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.GetterSetterWithSource;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.tools.validator.Validator;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginPreregister02PasswordFragment extends LoginPreregisterBaseFragment implements View.OnClickListener {

	/**
	 * Inflated layout, shaken by accept when validation fails.
	 */
	private View root;

	//region VIEWS
	private View mTitle;
	private View mInfo;
	/**
	 * Focus target used by clearFocus to take focus off the password field before the keyboard is
	 * hidden.
	 */
	private View mFocus;
	private ImageView mReveal;

	private View mPasswordContainer;
	private View mPasswordTextContainer;
	private EditText mPassword;
	private TextView mPasswordError;

	private ImageView mRequirementChImage;
	private TextView mRequirementChText;
	private ImageView mRequirementUpImage;
	private TextView mRequirementUpText;
	private ImageView mRequirementLoImage;
	private TextView mRequirementLoText;
	private ImageView mRequirementNuImage;
	private TextView mRequirementNuText;
	private ImageView mRequirementSpImage;
	private TextView mRequirementSpText;

	private View mFill;
	private View mFooterContainer;
	//endregion

	private KeyboardLayoutListener mKeyboardListener;

	//region SETTERS & GETTERS
	private final GetterSetterWithSource<PreregisterSession, LoginPreregister02PasswordFragment> accessor
			= new GetterSetterWithSource<PreregisterSession, LoginPreregister02PasswordFragment>() {

		// Reads and writes the activity-owned session rather than a fragment copy. set merges only
		// the password and the two error strings into that session and stores it back, so the
		// email and phone entered on earlier steps survive. Because getData fills only _password,
		// accept also clears any earlier email or phone error.
		@Override
		public PreregisterSession get(LoginPreregister02PasswordFragment source) {
			return source.getActivityData();
		}

		@Override
		public void set(LoginPreregister02PasswordFragment source, PreregisterSession value) {
			PreregisterSession session = source.getActivityData();
			session._password = value._password;
			session._error_email = value._error_email;
			session._error_phone = value._error_phone;
			source.setActivityData(session);
		}
	};
	//endregion

	public static LoginPreregister02PasswordFragment instance() {
		// The empty Bundle lets the getArguments() null check in onCreateView pass, so the views
		// get wired.
		LoginPreregister02PasswordFragment frag = new LoginPreregister02PasswordFragment();
		frag.setArguments(new Bundle());
		return frag;
	}

	/**
	 * Text colours for met and unmet requirement rows, resolved in onCreateView before the first
	 * validation can run.
	 */
	private int colorValid;
	private int colorInvalid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		FragmentActivity activity = getActivity();
		// If the fragment is detached or has no arguments, the bare layout is returned with no
		// listeners and no keyboard listener, which is why onResume and onPause check
		// mKeyboardListener for null.
		root = inflater.inflate(R.layout.fragment_login_preregister_02_password, container, false);

		if (activity == null) return root;
		if (getArguments() == null) return root;

		colorValid = ContextCompat.getColor(activity, R.color.green);
		colorInvalid = ContextCompat.getColor(activity, R.color.gray_22);

		mTitle = root.findViewById(R.id.title);
		mInfo = root.findViewById(R.id.info);
		mFocus = root.findViewById(R.id.focus_thief);
		mReveal = root.findViewById(R.id.text_reveal);

		mPasswordContainer = root.findViewById(R.id.password_container);
		mPasswordTextContainer = root.findViewById(R.id.password_text_container);
		mPassword = root.findViewById(R.id.text);
		mPassword.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void afterTextChanged(Editable s) { updateValidationLayout(); }
		});
		mPassword.setOnEditorActionListener((v, actionId, event) -> {
			// Done and Enter both submit. A hardware Enter sends IME_NULL for key down and again
			// for key up, so only ACTION_DOWN (or a null event) triggers accept, and it fires
			// once. Returning true consumes both halves.
			if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
					clearFocus();
					accept();
				}
				return true;
			}
			return false;
		});
		mPasswordError = root.findViewById(R.id.password_error_text);
		mRequirementChImage = root.findViewById(R.id.requirement_ch_icon);
		mRequirementChText = root.findViewById(R.id.requirement_ch_text);
		mRequirementUpImage = root.findViewById(R.id.requirement_up_icon);
		mRequirementUpText = root.findViewById(R.id.requirement_up_text);
		mRequirementLoImage = root.findViewById(R.id.requirement_lo_icon);
		mRequirementLoText = root.findViewById(R.id.requirement_lo_text);
		mRequirementNuImage = root.findViewById(R.id.requirement_nu_icon);
		mRequirementNuText = root.findViewById(R.id.requirement_nu_text);
		mRequirementSpImage = root.findViewById(R.id.requirement_sp_icon);
		mRequirementSpText = root.findViewById(R.id.requirement_sp_text);

		// Must come after every requirement view and both colours are bound: setText fires
		// afterTextChanged, which can run validateRequirements and paint those rows.
		setData(accessor.get(this), true);

		mFill = root.findViewById(R.id.fill);
		mFooterContainer = root.findViewById(R.id.footer);
		mKeyboardListener = new KeyboardLayoutListener(root) {
			@Override
			protected void onKeyboardShown(int height) {
				toggleKeyboardVisible(true);
			}

			@Override
			protected void onKeyboardHidden() {
				toggleKeyboardVisible(false);
			}

			private void toggleKeyboardVisible(boolean visible) {
				// Acts only on a real change. For example, when the keyboard opens (visible true)
				// and the title is still showing, true != true is false, so the header, fill and
				// footer are hidden. A repeated shown callback then finds the title hidden and
				// returns early.
				if (ViewHelper.anyVisible(mTitle) != visible) return;
				ViewHelper.setVisible(mTitle, !visible);
				ViewHelper.setVisible(mFill, !visible);
				ViewHelper.setVisible(mFooterContainer, !visible);
				toggleFooter(!visible);
			}
		};

		ViewHelper.setClickListener(this, mReveal);

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mKeyboardListener != null) mKeyboardListener.attach();
	}

	@Override
	public void onPause() {
		if(mKeyboardListener != null) mKeyboardListener.detach();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The new reveal state is the opposite of the flag tagged on mReveal, which counts as
			// false when unset, so the first tap passes true.
			case R.id.text_reveal: ViewHelper.togglePassword(mPassword, mReveal, R.drawable.ic_eye_off, R.drawable.ic_eye_on, !ViewHelper.getTagBoolean(mReveal, false)); break;
		}
	}

	@Override
	public boolean isFooterVisible() {
		return true;
	}

	@Override
	public boolean validate() {
		// Reads the live text field, not the activity session, so the next button reflects unsaved
		// typing.
		final PreregisterSession session = getData();
		if(session == null) return false;
		return validateRequirements(session._password) && !TextUtils.isEmpty(session._password);
	}

	private boolean validateRequirements(String password) {
		// An empty password returns before any row is repainted, so the checklist keeps its last
		// colours.
		if(TextUtils.isEmpty(password)) return false;
		Validator validator = new Validator();
		// Non-short-circuit & and &= make every toggleValid call run. A password that fails the
		// uppercase check still gets its lowercase and digit rows repainted. With && the rows
		// after the first failure would keep stale colours. Only the length (7), lowercase,
		// uppercase and digit checks feed the result.
		boolean valid = toggleValid(mRequirementChImage, mRequirementChText, validator.isAtLeastLength(password, 7))
				& toggleValid(mRequirementLoImage, mRequirementLoText, validator.hasAtLeastOneLowercaseCharacter(password))
				& toggleValid(mRequirementUpImage, mRequirementUpText, validator.hasAtLeastOneUppercaseCharacter(password));
		valid &= toggleValid(mRequirementNuImage, mRequirementNuText, validator.hasAtLeastOneDigit(password));
		return valid;
	}

	private boolean toggleValid(ImageView image, TextView text, boolean valid) {
		ViewHelper.setImageResource(image, valid ? R.drawable.ic_requirement_on_24dp : R.drawable.ic_requirement_off_24dp);
		ViewHelper.setTextColorInt(text, valid ? colorValid : colorInvalid);
		return valid;
	}

	@Override
	public boolean accept() {
		// On failure the whole layout shakes and nothing is saved or sent.
		if (!validate()) {
			ViewHelper.shake(root);
			return false;
		}
		accessor.set(this, getData());
		attemptRegister();
		return true;
	}

	public void setData(PreregisterSession session, boolean init) {
		// A null session or a null or empty password both show an empty field.
		String textPassword = session != null ? session._password : null;
		if (TextUtils.isEmpty(textPassword)) textPassword = "";
		mPassword.setText(textPassword);
	}

	private PreregisterSession getData() {
		PreregisterSession session = new PreregisterSession();
		// Returns a fresh session holding only the password, or a null password when the field is
		// not bound.
		session._password = mPassword != null && mPassword.getText() != null ? mPassword.getText().toString() : null;
		return session;
	}

	private void clearFocus() {
		mFocus.requestFocus();
		BaseActivity.hideKeyboard(getActivity());
	}

	//region REGISTER
	public void attemptRegister() {
		// Registration needs a live activity and a network connection. Without one, a short toast
		// is shown and no captcha is requested.
		final FragmentActivity activity = getActivity();
		if(activity == null) return;

		if (!Connectivity.hasAny(activity)) {
			Toast.makeText(activity, R.string.error_api_no_connection, Toast.LENGTH_SHORT).show();
			return;
		}

		CaptchaHelper.verify(activity, new DoneHandler<String>() {
			@Override
			public void onDone(String captchaToken) {
				// Reads the activity session after the captcha finishes, so it picks up the
				// password accept just saved along with the email or phone from earlier steps.
				final PreregisterSession session = accessor.get(LoginPreregister02PasswordFragment.this);
				if (session == null) return;

				showProgress(true);

				final RegisterV2Contract data = new RegisterV2Contract();
				data.captcha_token = captchaToken;
				data.language = AppLanguage.getTwoLetter();
				data.email = session._email;
				data.password = session._password;
				data.phone_country_code = session._phone_extension;
				data.phone_number = session._phone_national_number;

				// Progress was turned on just before this call. Every failure path below turns it
				// off again, while the success path leaves it on because the activity is finished.
				AppicServiceGenerator.createService(AppicClient.class, null).register(data).enqueue(new Callback<LoginResponse>() {
					@Override
					public void onResponse(Call<LoginResponse> call, Response<LoginResponse> r) {
						// Fetched again because the fragment may have been detached while the
						// request was in flight.
						final Activity activity = getActivity();
						if (activity == null) return;

						// Error handling escalates: first LoginActivity's handler by status code,
						// then the body is logged and parsed as a BaseResponse for field
						// validation, and only if both decline does the generic error toast
						// appear.
						if (!r.isSuccessful()) {
							boolean handled = LoginActivity.handleAPIErrors(activity, r.code(), false);
							if (!handled) {
								String resonse = APIFabricLoggingInterceptor.bodyToString(r);
								APIFabricLoggingInterceptor.logAPIException(call.request(), resonse);
								final BaseResponse error = BaseResponse.fromJsonSafe(resonse, BaseResponse.class);
								handled = handleBackendValidationError(error);
							}
							if (!handled) showUnknownAPIError();
							showProgress(false);
							return;
						}

						LoginResponse data = r.body();

						// A successful HTTP status without a body or an auth token is treated as
						// an unknown error.
						if (data == null || TextUtils.isEmpty(data.auth_token)) {
							showUnknownAPIError();
							showProgress(false);
							return;
						}

						// Stores the login, tells the chat service the session changed and clears
						// the HTTP cache before any further request, so a later call does not see
						// pre-login cached data.
						Session.instance().set(data);
						ChatService.sessionChanged(activity);

						CacheHelper.clearCache(activity);

						LoginActivity.attemptCheckStatus(activity, new SuccessHandler() {
							@Override
							public void onSuccess() {
								// Re-checks that the session still exists before launching the
								// main screen. finishAffinity then closes every activity in the
								// task, including the login flow.
								if(activity == null || !Session.instance().exists()) return;
								Intent i = BaseActivity.getMainActivityIntent(activity, true, false);
								activity.startActivity(i);
								ActivityCompat.finishAffinity(activity);
								TransitionsHelper.setSlideFromRight(activity);
							}

							@Override
							public void onFailure() {
								showProgress(false);
							}
						});
					}

					@Override
					public void onFailure(Call<LoginResponse> call, Throwable t) {
						showProgress(false);
						APIFabricLoggingInterceptor.logAPIException(call.request(), t);
						showUnknownAPIError();
					}
				});
			}

			// A captcha failure leaves the screen as it was; progress had not been turned on yet.
			@Override
			public void onFailure(Throwable e) {
			}
		});
	}

	/**
	 * Returns false only when there is no error body, no activity or no session. Otherwise it
	 * returns true after showing some message, so the caller skips its generic toast.
	 */
	protected boolean handleBackendValidationError(BaseResponse error) {
		if (error == null) return false;
		FragmentActivity activity = getActivity();
		if (activity == null) return false;
		PreregisterSession session = accessor.get(this);
		if (session == null) return false;

		// Earlier errors are reset so that only this response's errors remain.
		session._error_email = null;
		session._error_phone = null;
		session._error_email_already_exists = false;
		session._error_phone_already_exists = false;
		// Email takes priority: phone errors are considered only when no email was entered. For
		// example, with an email set and a "Login not available" error, the email-exists message
		// is stored and its flag set to true.
		if (!TextUtils.isEmpty(session._email)) {
			if (error.hasErrors("Enter a valid email address.") || error.hasFieldError("Enter a valid email address."))
				session._error_email = getString(R.string.register_error_invalid_email);
			else if (error.hasErrors("Login not available") || error.hasFieldError("Login not available")) {
				session._error_email = getString(R.string.register_error_email_exists);
				session._error_email_already_exists = true;
			} else if (error.error != null && !TextUtils.isEmpty(error.error.message))
				session._error_email = error.error.message;
		} else if (!TextUtils.isEmpty(session._phone)) {
			if (error.hasErrors("Enter a valid phone number.") || error.hasFieldError("Enter a valid phone number."))
				session._error_phone = getString(R.string.register_error_invalid_phone);
			else if (error.hasErrors("Login not available") || error.hasFieldError("Login not available")) {
				session._error_phone = getString(R.string.register_error_phone_exists);
				session._error_phone_already_exists = true;
			} else if (error.error != null && !TextUtils.isEmpty(error.error.message))
				session._error_phone = error.error.message;
		}
		// When no email or phone error came out, the error is shown as a toast: a captcha message
		// for "captcha_invalid", otherwise the generic message with every error code appended.
		if (TextUtils.isEmpty(session._error_phone) && TextUtils.isEmpty(session._error_email)) {
			if (error.hasErrors("captcha_invalid"))
				Toast.makeText(activity, R.string.error_captcha_unrecognized, Toast.LENGTH_LONG).show();
			else
				Toast.makeText(activity, BaseActivity.getStringWithCode(activity, R.string.error_api_unknown, error.getAllErrors()), Toast.LENGTH_LONG).show();
		} else {
			// Saves the field errors and asks the pager, over the bus, to move to step 1, where
			// they can be shown.
			accessor.set(this, session);
			CommunityRepository.instance().getBus().post(new LoginPreregisterTabsPagerAdapter.TransitionStepRequest(1));
		}
		return true;
	}
	//endregion
}
