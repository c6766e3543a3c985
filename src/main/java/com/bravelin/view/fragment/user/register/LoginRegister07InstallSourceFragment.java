/*
 * Registration step that asks how the user found the app: it lists install reasons and, when the
 * "other" entry is picked, reveals a free-text panel. The chosen label lives in mText and the free
 * text in mOtherText. getData reads both into a fresh RegisterSession, validate checks it, and
 * accept copies it into the activity's session through the accessor, then posts a transition
 * request on the bus. The reasons come from LoginRegisterActivity, either from its cache or from a
 * fetch whose result arrives in onData, which only receives bus events between onResume and
 * onPause.
 */
package com.bravelin.view.fragment.user.register;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.InstallReasonRecyclerAdapter;
import com.bravelin.adapters.LoginRegisterTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.InstallReasonsResponse;
import com.bravelin.api.contracts.RegisterSession;
import com.bravelin.api.data.InstallReason;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.GetterSetterWithSource;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.tracking.FirebaseDynamicLinksManager;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginRegisterActivity;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.bravelin.view.widget.swiperefresh.bottom.SwipeRefreshLayoutBottom;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class LoginRegister07InstallSourceFragment extends LoginRegisterBaseFragment implements View.OnClickListener, SwipeRefreshLayoutBottom.OnRefreshListener {
	/**
	 * get returns the activity's session. set copies just the two install-source fields into that
	 * live session, records them with FirebaseDynamicLinksManager and stores the session back, so
	 * the activity's other session fields are kept.
	 */
	private final GetterSetterWithSource<RegisterSession, LoginRegister07InstallSourceFragment> accessor = new GetterSetterWithSource<RegisterSession, LoginRegister07InstallSourceFragment>() {
		@Override
		public RegisterSession get(LoginRegister07InstallSourceFragment obj) {
			return obj.getActivityData();
		}

		@Override
		public void set(LoginRegister07InstallSourceFragment obj, RegisterSession value) {
			RegisterSession data = obj.getActivityData();
			data._install_source = value._install_source;
			data._install_source_other = value._install_source_other;
			// The free text is kept only next to the "other" label. For example, if text was typed
			// under "other" and the user then picked a normal label, the stale text is dropped
			// here.
			if (!InstallReason.isLabelOther(data._install_source)) {
				data._install_source_other = null;
			}

			FirebaseDynamicLinksManager.storeInstallReasonInstallSource(null, data);
			obj.setActivityData(data);
		}
	};

	private UITheme mUI;
	private View root;
	private TextView mTitle;
	private SwipeRefreshLayoutBottom mPullRefresh;
	private RecyclerView mRecycler;
	private PreCachingLinearLayoutManager mLayoutManager;
	private InstallReasonRecyclerAdapter mAdapter;
	private KeyboardLayoutListener mKeyboardListener;
	private TextView mText;
	private ImageView mBackgroundCircles;
	private ImageView mBackgroundGradient;
	private View mOtherContainer;
	private TextView mOtherTitle;
	private EditText mOtherText;
	private TextView mOtherTextError;
	private View mOtherFill;
	private View mFooterContainer;

	private AppicClient mServiceOffline;
	private AppicClient mServiceOnline;
	private View mFocus;

	public static LoginRegister07InstallSourceFragment instance() {
		LoginRegister07InstallSourceFragment f = new LoginRegister07InstallSourceFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		root = inflater.inflate(R.layout.fragment_login_register_07_install_source, container, false);
		// Without an activity or arguments, the layout is returned with nothing bound. instance()
		// always sets a Bundle, so arguments are present when the fragment is built through it.
		if (activity == null || getArguments() == null) return root;
		mTitle = root.findViewById(R.id.title);
		mFocus = root.findViewById(R.id.focus_thief);

		mAdapter = new InstallReasonRecyclerAdapter(activity, this);
		mLayoutManager = new PreCachingLinearLayoutManager(activity);
		// Reverse layout draws position 0 at the bottom. bindList inserts each reason at index 0,
		// so source [A,B,C] becomes adapter [C,B,A], which reads A, B, C from top to bottom.
		mLayoutManager.setReverseLayout(true);
		mRecycler = root.findViewById(R.id.recycler);
		mRecycler.setLayoutManager(mLayoutManager);
		mRecycler.setAdapter(mAdapter);
		ViewHelper.disableItemChangeAnimations(mRecycler, false);
		mPullRefresh = root.findViewById(R.id.pull);
		mPullRefresh.setSpinnerFinalOffset(Tools.dpToPx(80));
		mPullRefresh.setColorSchemeColors(ContextCompat.getColor(activity, R.color.appic), Color.BLACK);
		mPullRefresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(activity, R.color.appic_toolbar_bg));
		mPullRefresh.setOnRefreshListener(this);

		mText = root.findViewById(R.id.text);

		mBackgroundCircles = root.findViewById(R.id.bg1);
		mBackgroundGradient = root.findViewById(R.id.bg2);

		mOtherContainer = root.findViewById(R.id.other_container);
		mOtherTitle = root.findViewById(R.id.other_title);
		mOtherText = root.findViewById(R.id.other_text);
		// Each edit of the free text reruns updateValidationLayout, so the Next button follows the
		// silent validate() result as the user types.
		mOtherText.addTextChangedListener(new TextWatcher() {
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
		mOtherTextError = root.findViewById(R.id.other_text_error_text);
		mOtherFill = root.findViewById(R.id.other_fill);

		mFooterContainer = root.findViewById(R.id.footer);

		// Must run after mText and mOtherText are bound, because setData writes into both.
		setData(accessor.get(this), true);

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
				// Acts only on a real change: it proceeds when the keyboard appears while the
				// title is visible, or disappears while it is hidden. The title, fill and footer
				// are hidden under the keyboard. On hide, the activity footer returns only if the
				// "other" panel is open.
				if (ViewHelper.anyVisible(mOtherTitle) != visible) return;
				ViewHelper.setVisible(mOtherTitle, !visible);
				ViewHelper.setVisible(mOtherFill, !visible);
				ViewHelper.setVisible(mFooterContainer, !visible);
				if (isOtherUI()) {
					toggleFooter(!visible);
				} else {
					toggleFooter(false);
				}
			}
		};

		// Clearing mUI makes setUI treat this as a first call, so the freshly inflated views get
		// colored even if the dark mode setting is unchanged.
		mUI = null;
		setUI();

		mServiceOffline = AppicServiceGenerator.createService(AppicClient.class, null, false, true, false, false);
		mServiceOnline = AppicServiceGenerator.createService(AppicClient.class, null, true, false, false, false);

		RegisterSession session = accessor.get(this);
		// Reopens the free-text panel when the stored label is "other". Passing safe=false also
		// refreshes the Next button and the back-button state.
		toggleOtherUI(InstallReason.isLabelOther(session == null ? null : session._install_source), false);

		return root;
	}

	private void setUI() {
		Context context = getContext();
		if (context == null) return;
		boolean darkMode = ViewHelper.isDarkMode(context, false);
		UITheme oldUI = mUI;
		UITheme newUI = UITheme.buildDefault(context, darkMode);
		mUI = newUI;
		boolean isDark = mUI.isDark();
		// The theme is rebuilt on every call, but views are recolored only on the first call for a new view or
		// when dark mode flips. This lets onResume pick up a theme change made while paused.
		boolean recolorIcons = oldUI == null || oldUI.isDark() != isDark;
		if (!recolorIcons) return; // Don't update unnecessarily

		ViewHelper.setBackgroundColorInt(root, mUI.getBackgroundColor());
		ViewHelper.setTextColorInt(mTitle, mUI.getBackgroundTextColor());
		ViewHelper.setTintInt(mBackgroundCircles, mUI.getPrimaryColor());
		ViewHelper.setOrHide(mBackgroundGradient, isDark ? R.drawable.bg_gradient_vertical_transparent_black_center_0 : R.drawable.bg_gradient_vertical_transparent_white_center_0);
		if (mPullRefresh != null)
			mPullRefresh.setColorSchemeColors(mUI.getPrimaryColor(), Color.BLACK);
		if (mAdapter != null)
			mAdapter.setUI(mUI);
		ViewHelper.setBackgroundColorInt(mOtherContainer, mUI.getBackgroundColor());
		ViewHelper.setTextColorInt(mOtherTitle, mUI.getBackgroundTextColor());
		ViewHelper.setBackgroundResource(mOtherText, isDark ? R.drawable.bg_input_v5_dark : R.drawable.bg_input_v5_light, true);
		ViewHelper.setTextColorInt(mOtherText, mUI.getBackgroundTextColor());
		ViewHelper.setTextColorInt(mOtherTextError, mUI.getPrimaryColor());
	}

	@Override
	public void onResume() {
		super.onResume();
		setUI();
		if (mKeyboardListener != null) mKeyboardListener.attach();
		// The list is loaded 300 ms after resume. With no cached reasons, the activity is asked to
		// fetch them.
		new Handler().postDelayed(() -> attemptUpdateInstallReasons(false), 300);
	}

	@Override
	public void onPause() {
		if (mKeyboardListener != null) mKeyboardListener.detach();
		super.onPause();
	}

	@Override
	public boolean isFooterVisible() {
		// The activity footer and the fragment's own back handling are both tied to whether the
		// free-text panel is showing.
		return isOtherUI();
	}

	@Override
	public boolean isInternalBackEnabled() {
		return isOtherUI();
	}

	@Override
	public boolean onBackPressed() {
		// While the panel is open, Back closes it and consumes the event instead of leaving the
		// step.
		if (isOtherUI()) {
			toggleOtherUI(false, false);
			return true;
		}

		return super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		FragmentActivity activity = getActivity();
		if (activity == null) return;
		// Only list rows are handled. The label is written to mText first because getData and
		// validate read it from there. Any label other than "other" is accepted at once, which
		// advances the pager.
		if (v.getId() == R.id.item) {
			InstallReason data = mAdapter.getItem(v);
			if (data == null) return;
			if (mText != null) mText.setText(data.label);
			if (data.isLabelOther()) {
				toggleOtherUI(true, false);
			} else {
				accept();
			}
		}
	}

	@Override
	public boolean validate() {
		// The no-argument form is silent. updateValidationLayout uses it to enable or disable Next
		// without showing error text.
		return validate(true);
	}

	public boolean validate(boolean silent) {
		Context context = getContext();
		if (context == null) return false;
		RegisterSession data = getData();
		if (data == null) return false;
		// Clears any previous error before checking. In silent mode setError returns immediately,
		// so nothing changes on screen.
		setError(mOtherText, mOtherText, mOtherTextError, null, null, silent, mUI);
		// With no label chosen, the panel is closed and the step is invalid.
		if (TextUtils.isEmpty(data._install_source)) {
			toggleOtherUI(false, silent);
			return false;
		}
		if (InstallReason.isLabelOther(data._install_source)) {
			if (TextUtils.isEmpty(data._install_source_other)) {
				setError(mOtherText, mOtherText, mOtherTextError, context.getString(R.string.validation_field_required), null, silent, mUI);
				toggleOtherUI(true, silent);
				return false;
			} else if (data._install_source_other.length() > 255) {
				setError(mOtherText, mOtherText, mOtherTextError, context.getString(R.string.validation_too_long), null, silent, mUI);
				toggleOtherUI(true, silent);
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean accept() {
		// Non-silent validation shows the error text; on failure the whole view shakes and the
		// session is left untouched.
		if (!validate(false)) {
			ViewHelper.shake(root);
			return false;
		}

		RegisterSession data = getData();
		// getData supplies values read from the views. The accessor merges them into the activity
		// session and clears the other text when the label is not "other".
		accessor.set(this, data);
		CommunityRepository.instance().getBus().post(new LoginRegisterTabsPagerAdapter.TransitionRequest(1));
		return true;
	}

	/**
	 * A null session or empty fields show as blank text. The Next button state is then recomputed
	 * from the new contents.
	 */
	private void setData(RegisterSession data, boolean clearFirst) {
		String install_source = data == null ? null : data._install_source;
		String install_source_other = data == null ? null : data._install_source_other;
		if (TextUtils.isEmpty(install_source)) install_source = "";
		if (TextUtils.isEmpty(install_source_other)) install_source_other = "";
		mText.setText(install_source);
		mOtherText.setText(install_source_other);
		updateValidationLayout();
	}

	/**
	 * Empty strings become null, so validate and the accessor treat a blank field the same as an
	 * unset one.
	 */
	private RegisterSession getData() {
		RegisterSession data = new RegisterSession();
		data._install_source = ViewHelper.getText(mText, true);
		data._install_source_other = ViewHelper.getText(mOtherText, true);
		if (TextUtils.isEmpty(data._install_source)) data._install_source = null;
		if (TextUtils.isEmpty(data._install_source_other)) data._install_source_other = null;
		return data;
	}

	/**
	 * Moves focus to the focus_thief view before hiding the keyboard, so the EditText no longer
	 * holds focus.
	 */
	private void clearFocus() {
		mFocus.requestFocus();
		BaseActivity.hideKeyboard(getActivity());
	}

	@Override
	public void showProgress(boolean shown) {
		// This override only stops the pull-to-refresh spinner. It does not call super, so no
		// ButtonProgressRequest is posted from this step.
		if (!shown && mPullRefresh != null) {
			mPullRefresh.setRefreshing(false);
		}
	}

	/**
	 * With safe=true only the panel and footer visibility change. With safe=false, opening also
	 * revalidates, and the activity is told the back visibility may have changed.
	 */
	public void toggleOtherUI(boolean enabled, boolean safe) {
		ViewHelper.setVisible(mOtherContainer, enabled);
		toggleFooter(enabled);
		if (enabled && !safe) updateValidationLayout();
		if (!safe) onBackVisibilityChanged();
	}

	public boolean isOtherUI() {
		return ViewHelper.anyVisible(mOtherContainer);
	}

	/**
	 * refresh=false fetches only when the activity has no cached response. refresh=true (a pull)
	 * binds the cached list and still refetches, with the result delivered to onData.
	 */
	private void attemptUpdateInstallReasons(boolean refresh) {
		FragmentActivity a = getActivity();
		if (a == null || !(a instanceof LoginRegisterActivity)) return;
		LoginRegisterActivity la = (LoginRegisterActivity) a;
		InstallReasonsResponse data = la.getInstallReasons();
		if (data == null) la.attemptGetInstallReasons();
		else {
			bindList(a, data.install_sources, false);
			if (refresh) la.attemptGetInstallReasons();
		}
	}

	@Subscribe
	public void onData(InstallReasonsResponse data) {
		if (data == null) return;
		FragmentActivity a = getActivity();
		if (a == null) return;
		bindList(a, data.install_sources, true);
	}

	/**
	 * Rebuilds the list from scratch and skips null entries and reasons with an empty name. If
	 * nothing qualifies, a single built "other" entry is shown, so the user can always type a free
	 * answer.
	 */
	private void bindList(Activity a, ArrayList<InstallReason> source, boolean done) {
		if (a == null || mAdapter == null) return;
		showProgress(false);
		mAdapter.clear();
		if (source != null) {
			for (InstallReason obj : source) {
				if (obj == null) continue;
				if (!TextUtils.isEmpty(obj.name)) {
					mAdapter.add(0, obj);
				}
			}
		}
		if (mAdapter.isEmpty()) {
			mAdapter.add(InstallReason.buildOther(a));
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		attemptUpdateInstallReasons(true);
	}
}
