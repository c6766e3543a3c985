/*
 * Shows the page profile editor in a PageProfileFragment with the bottom toolbar hidden, and
 * colors the status bar and root view from a default UITheme. Both launch helpers open the screen
 * only after LoginActivity.authorize succeeds. finishWithResult closes the screen with a fixed
 * result code, and the static getResult lets the caller, such as PageActivity, recognize that
 * result.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.PageProfileFragment;

public class PageProfileActivity extends BaseActivity {

	/* Constants */
	private static int RESULT_CODE = 781243;

	/* Variables */
	private PageProfileFragment mFragment;

	private View mRoot;

	public static void startActivity(final Activity activity) {
		LoginActivity.authorize(activity, new SuccessHandler() {
			@Override
			public void onSuccess() {
				if (activity == null) {
					return;
				}
				Intent intent = new Intent(activity, PageProfileActivity.class);
				activity.startActivity(intent);
			}
		});
	}

	public static void startActivityForResult(final Activity activity) {
		LoginActivity.authorize(activity, new SuccessHandler() {
			@Override
			public void onSuccess() {
				if (activity == null) {
					return;
				}
				Intent intent = new Intent(activity, PageProfileActivity.class);
				// The request code passed here is 0; getResult checks only the result code.
				activity.startActivityForResult(intent, 0);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle b = intent == null ? null : intent.getExtras();

		setContentView(R.layout.activity_page_profile);

		toggleBottomToolbar(false);

		mRoot = findViewById(R.id.frame);

		FragmentManager manager = getSupportFragmentManager();

		// Adds the fragment on first creation only; on recreation the restored instance is reused.
		if (savedInstanceState == null) {
			manager.beginTransaction().replace(R.id.form, mFragment = PageProfileFragment.instance(b)).commit();
		} else {
			mFragment = (PageProfileFragment) manager.findFragmentById(R.id.form);
		}

		// Runs after the fragment transaction is queued, once the root view has been found.
		setUI();
	}

	/**
	 * Builds the default theme for the current dark-mode state and repaints only on the first run,
	 * when mUI is still null, or when the dark flag has changed, so repeated calls with an
	 * unchanged mode do no work. In dark mode the root takes the theme background; in light mode
	 * it uses gray_ef.
	 */
	private void setUI() {
		Activity activity = getActivity();
		if (activity == null)
			return;

		UITheme dddd = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));

		boolean update = mUI == null || mUI.isDark() != dddd.isDark();

		mUI = dddd;

		if (update) {
			BaseActivity.setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());
			ViewHelper.setBackgroundColorInt(mRoot, mUI.isDark() ? dddd.getBackgroundColor() : ContextCompat.getColor(activity, R.color.gray_ef));
		}
	}

	@Override
	public String getStatEventName() {
		return "Page";
	}

	/**
	 * Sets the fixed result code with an empty intent and closes, so the caller receives no data,
	 * only the code.
	 */
	public void finishWithResult(final LoginResponse response) {
		Intent intent = new Intent();
		setResult(RESULT_CODE, intent);
		finish();
	}

	/**
	 * Looks only at the result code: 781243 gives true, while RESULT_OK or any other value gives
	 * false, whatever the request code or data.
	 */
	public static boolean getResult(int requestCode, int resultCode, Intent data) {
		return resultCode == RESULT_CODE;
	}

	@Override
	public boolean isSendingStatsOnPause() {
		return true;
	}
}
