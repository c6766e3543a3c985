/*
 * Runs the first step of a change-password flow, in which the user enters their current password.
 * On accept, the typed password is sent to the service to get a change token. On success, the
 * password and token are written into the activity-held ChangePasswordSession, and the session and
 * a pager transition to index 1 are posted on the community bus. A second path sends a
 * password-reset request after captcha verification, using the session's email or parsed phone.
 * While the keyboard is open, header and footer views are hidden, and theme colours are reapplied
 * only when dark mode changes.
 */
package com.bravelin.view.fragment.changepassword;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.adapters.LoginChangePasswordTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.ChangePasswordContract;
import com.bravelin.api.contracts.ChangePasswordMakeTokenContract;
import com.bravelin.api.contracts.ChangePasswordSession;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.ResetPasswordContract;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.session.Session;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.CaptchaHelper;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.GetterSetterWithSource;
import com.bravelin.tools.phone.PhoneNumberUtilProvider;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;

import io.michaelrocks.libphonenumber.android.Phonenumber;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginChangePassword01OldFragment
		extends LoginChangePasswordBaseFragment
			implements View.OnClickListener {

	/**
	 * Always attaches an empty Bundle, because onCreateView returns a bare layout with no
	 * listeners when getArguments() is null.
	 */
	public static LoginChangePassword01OldFragment instance() {
		LoginChangePassword01OldFragment fragment = new LoginChangePassword01OldFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Bridges this fragment to the ChangePasswordSession held by the activity. set copies only
	 * _old and _token onto the existing activity object and stores it back, so any other fields on
	 * that object keep their values.
	 */
	private final GetterSetterWithSource<ChangePasswordSession, LoginChangePassword01OldFragment> accessor = new GetterSetterWithSource<ChangePasswordSession, LoginChangePassword01OldFragment>() {
		@Override
		public ChangePasswordSession get(LoginChangePassword01OldFragment source) {
			return source.getActivityData();
		}

		@Override
		public void set(LoginChangePassword01OldFragment source, ChangePasswordSession value) {
			ChangePasswordSession v = source.getActivityData();
			v._old = value._old;
			v._token = value._token;

			source.setActivityData(v);
		}
	};

	private View root;
	private View mFill;
	private View mFooterContainer;
	private KeyboardLayoutListener mKeyboardListener;

	private EditText mText;
	private ImageView mReveal;
	private TextView mTitle;
	private TextView mInfo;
	private TextView mForgotButton;
	private UITheme mUI;

	private AppicClient mService;

	private String mToken;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FragmentActivity activity = this.getActivity();

		root = inflater.inflate(R.layout.fragment_login_change_password_01_old, container, false);
		if (activity == null) {
			return root;
		}

		Bundle args = this.getArguments();
		if (args == null) {
			return root;
		}

		// The client is built once per view, with the session token current at that moment, and
		// both the reset and the make-token calls reuse it.
		mService = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());

		mTitle = root.findViewById(R.id.title);
		mInfo = root.findViewById(R.id.info);

		mReveal = root.findViewById(R.id.text_reveal);
		mText = root.findViewById(R.id.text);
		// Every edit, including the programmatic setText during restore, reruns
		// updateValidationLayout so the layout follows the current text.
		mText.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override public void afterTextChanged(Editable s)  {
				updateValidationLayout();
			}
		});

		mForgotButton = root.findViewById(R.id.action_forgot_password);

		mFill = root.findViewById(R.id.fill);
		mFooterContainer = root.findViewById(R.id.footer);

		// Handle Keyboard show/hide
		mKeyboardListener = new KeyboardLayoutListener(root) {
			@Override
			protected void onKeyboardShown(int height) {
				toggleKeyboardVisible(true);
			}

			@Override
			protected void onKeyboardHidden() {
				toggleKeyboardVisible(false);
			}

			private void toggleKeyboardVisible(boolean keyboardVisible) {
				// Already correct visibility?
				if (ViewHelper.anyVisible(mTitle) != keyboardVisible) {
					return; // nothing to do
				}

				ViewHelper.setVisible(mTitle, !keyboardVisible);
				ViewHelper.setVisible(mInfo, !keyboardVisible);
				ViewHelper.setVisible(mForgotButton, !keyboardVisible);
				ViewHelper.setVisible(mFill, !keyboardVisible);
				ViewHelper.setVisible(mFooterContainer, !keyboardVisible);
				// The footer is also switched through the base class so its state matches the
				// hidden footer container.
				toggleFooter(!keyboardVisible);
			}
		};

		ViewHelper.setClickListener(this, mReveal, mForgotButton);

		// UI
		mUI = null;
		// mUI was just cleared, so this first call always applies colours to the freshly inflated
		// views.
		this.setUI();

		// Restore Activity Data
		this.setName(this.accessor.get(this), true);

		return root;
	}

	private void setUI() {
		Context context = this.getContext();
		if (context == null) {
			return;
		}

		UITheme ui = UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));

		// Colours are applied on the first call or when dark mode flips. If onResume finds light
		// mode still active, isDark matches and setUI only refreshes mUI.
		boolean shouldSetUI = mUI == null || mUI.isDark() != ui.isDark();
		mUI = ui;

		if (!shouldSetUI) {
			return;
		}

		ViewHelper.setBackgroundColorInt(root, ui.getBackgroundColor());
		ViewHelper.setTextColorInt(mTitle, ui.getBackgroundTextColor());

		ViewHelper.setBackgroundResource(mText, ui.isDark() ? R.drawable.bg_input_v5_dark : R.drawable.bg_input_v5_light, true);
		ViewHelper.setTextColorInt(mText, ui.getBackgroundTextColor());

		ViewHelper.setTextColorInt(mForgotButton, ui.getBackgroundTextColor());

		ViewHelper.setTextColorInt(mInfo, ui.getBackgroundTextColor());
	}

	// -- Lifecycle

	@Override
	public void onResume() {
		super.onResume();

		this.setUI();

		// The listener is null when onCreateView returned early, so attach is skipped in that
		// case.
		if (mKeyboardListener != null) {
			mKeyboardListener.attach();
		}
	}

	@Override
	public void onPause() {
		// The listener is detached before super.onPause(), mirroring the attach that follows
		// super.onResume().
		if (mKeyboardListener != null) {
			mKeyboardListener.detach();
		}

		super.onPause();
	}

	// -- Listeners

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.text_reveal:
				// The boolean tag on mReveal (default false) records the current state, and its
				// negation is passed so each tap flips the password between hidden and shown.
				ViewHelper.togglePassword(mText, mReveal, R.drawable.ic_eye_off, R.drawable.ic_eye_on, !ViewHelper.getTagBoolean(mReveal, false));
				break;

			case R.id.action_forgot_password:
				// After the reset is started, focus is cleared and the keyboard is hidden.
				this.attemptRemind();
				this.clearFocus();
				break;
		}
	}

	// -- Forgot Password (Reset)

	private void attemptRemind() {
		FragmentActivity activity = this.getActivity();
		if (activity == null) {
			return;
		}

		// Connectivity
		if (!Connectivity.hasAny(activity)) {
			Toast.makeText(activity, R.string.error_api_no_connection, Toast.LENGTH_SHORT).show();
			return;
		}

		// Verify
		CaptchaHelper.verify(activity, new DoneHandler<String>() {
			@Override
			public void onDone(String token) {
				final ResetPasswordContract data = new ResetPasswordContract();
				data.language = AppLanguage.getTwoLetter();
				data.email = Session.instance().getEmail();

				try {
					String phone = Session.instance().getPhone();
					if (!TextUtils.isEmpty(phone)) {
						// With a null default region, only numbers in international form parse.
						// For example, "+33612345678" gives country code 33 and national number
						// 612345678, stored as "+33" and "612345678". Any parse error leaves both
						// phone fields null.
						Phonenumber.PhoneNumber number = PhoneNumberUtilProvider.instance().parse(phone, null);
						data.phone_country_code = "+" + number.getCountryCode();
						data.phone_number = number.getNationalNumber() + "";
					}
				} catch (Throwable tr) {
					// Unparsable phone: send no phone
					data.phone_number = null;
					data.phone_country_code = null;
				}

				// Email/Phone mandatory
				if (TextUtils.isEmpty(data.email) && TextUtils.isEmpty(data.phone_number)) {
					// The method returns without showing progress or a message when the session
					// has neither an email nor a usable phone.
					return;
				}

				// Invoke API
				showProgress(true);
				mService.resetPassword(data)
						.enqueue(new Callback<LoginResponse>() {
							@Override
							public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
								// The response can arrive after the fragment has left its
								// activity. In that case the result is dropped, because the toasts
								// below need an activity.
								Activity activity = getActivity();
								if (activity == null) {
									return;
								}

								// Response not successful?
								if (!response.isSuccessful()) {
									showProgress(false);
									APIFabricLoggingInterceptor.logAPIException(call.request(), response);
									showUnknownAPIError();
									return;
								}

								LoginResponse loginResponse = response.body();

								// A successful HTTP reply still counts as a failure unless the
								// body is present and its status equals 1.
								if (loginResponse == null || loginResponse.status != 1) {
									showProgress(false);
									showUnknownAPIError();
									return;
								}

								showProgress(false);

								// Inform User
								if (!TextUtils.isEmpty(data.email)) {
									// Email wins when both are present; the phone message joins
									// the code and number, for example "+33612345678".
									Toast.makeText(activity, activity.getString(R.string.authentication_change_password_old_reset_email_success, data.email), Toast.LENGTH_LONG).show();
								} else if (!TextUtils.isEmpty(data.phone_number)) {
									Toast.makeText(activity, activity.getString(R.string.authentication_change_password_old_reset_phone_success, data.phone_country_code + data.phone_number), Toast.LENGTH_LONG).show();
								}
							}

							@Override
							public void onFailure(Call<LoginResponse> call, Throwable t) {
								showProgress(false);
								APIFabricLoggingInterceptor.logAPIException(call.request(), t);
								showUnknownAPIError();
							}
						});
			}

			@Override
			public void onFailure(Throwable data) {

			}
		});
	}

	private void attemptChangePasswordMakeToken() {
		FragmentActivity activity = this.getActivity();
		if (activity == null) {
			return;
		}

		// Connectivity
		if (!Connectivity.hasAny(activity)) {
			Toast.makeText(activity, R.string.error_api_no_connection, Toast.LENGTH_SHORT).show();
			return;
		}

		ChangePasswordMakeTokenContract data = new ChangePasswordMakeTokenContract();
		// The password comes from the current EditText text through getName(), not from the stored
		// activity data.
		data.password = this.getName()._old;

		// Invoke API
		showProgress(true);
		mService.changePasswordMakeToken(data)
				.enqueue(new Callback<ChangePasswordContract>() {
					@Override
					public void onResponse(Call<ChangePasswordContract> call, Response<ChangePasswordContract> response) {
						FragmentActivity activity = getActivity();
						if (activity == null) {
							return;
						}

						// Response not successful?
						if (!response.isSuccessful()) {
							showProgress(false);

							// Invalid Password
							String responseErrorBody = APIFabricLoggingInterceptor.bodyToString(response);
							APIFabricLoggingInterceptor.logAPIException(call.request(), responseErrorBody);

							// Only an error body containing ERROR_INVALID_PASSWORD produces the
							// specific wrong-password toast. Every other unsuccessful reply falls
							// through to the generic error.
							if (!TextUtils.isEmpty(responseErrorBody) && responseErrorBody.contains(ChangePasswordContract.ERROR_INVALID_PASSWORD)) {
								Toast.makeText(activity, R.string.authentication_change_password_old_password_incorrect, Toast.LENGTH_LONG).show();
								return;
							}

							showUnknownAPIError();
							return;
						}

						ChangePasswordContract changePasswordContract = response.body();
						// A body without a token is treated like a failure, so the flow never
						// advances without a token.
						if (changePasswordContract == null || !changePasswordContract.hasToken()) {
							showProgress(false);
							showUnknownAPIError();
							return;
						}

						showProgress(false);

						// Store token and move to the next step

						ChangePasswordSession session1 =  getName();
						session1._token = changePasswordContract.token;

						// The token must be stored before the posts below, because the first post
						// publishes accessor.get(), which now carries both the old password and
						// the token.
						accessor.set(LoginChangePassword01OldFragment.this, session1);

						CommunityRepository.instance().getBus().post(accessor.get(LoginChangePassword01OldFragment.this));
						// Requests that the change-password pager move to index 1, the next step.
						CommunityRepository.instance().getBus().post(new LoginChangePasswordTabsPagerAdapter.TransitionRequest(1));
					}

					@Override
					public void onFailure(Call<ChangePasswordContract> call, Throwable t) {
						showProgress(false);
						APIFabricLoggingInterceptor.logAPIException(call.request(), t);
						showUnknownAPIError();
					}
				});
	}


	// -- Validation

	@Override
	public boolean validate() {
		// Data present
		ChangePasswordSession data = this.getName();
		if (data == null) {
			return false;
		}
		// Validation only requires non-empty text in the password field; the password is checked
		// by the server, not here.
		if (TextUtils.isEmpty(data._old)) {
			return false;
		}

		return true;
	}

	@Override
	public boolean isFooterVisible() {
		// This step always keeps the footer shown, apart from the keyboard toggling above.
		return true;
	}

	@Override
	public boolean accept() {
		if (!this.validate()) {
			// Invalid input shakes the whole view and sends no request.
			ViewHelper.shake(root);
			return false;
		}

		// Transmit
		this.attemptChangePasswordMakeToken();

		// True means the request was started, not that it succeeded; moving to the next step
		// happens later in the response callback.
		return true;
	}


	// -- Helpers

	private void setName(ChangePasswordSession data, boolean removeFocus) {
		// Empty text when no old password is stored
		String oldPassword = data != null ? data._old : null;
		// A null session or a null or empty password both become "", so the field is cleared
		// instead of showing stale text.
		oldPassword = TextUtils.isEmpty(oldPassword) ? "" : oldPassword;

		// Update UI
		mText.setText(oldPassword);
	}

	private ChangePasswordSession getName() {
		ChangePasswordSession data = new ChangePasswordSession();
		// Builds a fresh snapshot on each call; _old is null when the text field does not exist,
		// which makes validate() fail.
		data._old = mText != null && mText.getText() != null ? mText.getText().toString() : null;
		data._token = mToken;
		return data;
	}

	/**
	 * Removes focus from the password field, then hides the soft keyboard for the hosting
	 * activity.
	 */
	private void clearFocus() {
		// Text
		mText.clearFocus();

		// UX
		BaseActivity.hideKeyboard(this.getActivity());
	}
}
