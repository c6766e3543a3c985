/*
 * Opens the privacy preferences screen and hosts a PrivacyFragment in the form container, handing
 * it whatever extras the launching intent carried (null when there are none). The fragment is
 * created only on a first launch; after recreation the restored one is looked up instead. The
 * overrides at the end supply the statistics and change-tracking labels.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.PrivacyFragment;

public class PrivacyActivity extends BaseActivity {

	private PrivacyFragment mFragment;

	/**
	 * Returns at once for a null activity; otherwise the intent is built and started only inside
	 * the success callback, so nothing opens unless LoginActivity.authorize reports success.
	 */
	public static void startActivity(final Activity activity) {

		if (activity == null) {
			return;
		}

		LoginActivity.authorize(activity, new SuccessHandler() {

			@Override
			public void onSuccess() {

				if (activity == null) {
					return;
				}

				final Intent intent = new Intent(activity, PrivacyActivity.class);

				activity.startActivity(intent);
			}
		});
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		final Bundle args = intent == null ? null : intent.getExtras();
		setContentView(R.layout.activity_privacy);

		setTitle(R.string.title_activity_privacy);

		// Offsets the form container by the toolbar height so its content starts below the
		// toolbar.
		ViewHelper.setMarginTop(findViewById(R.id.form), Tools.getToolbarHeight(this));

		final FragmentManager fm = getSupportFragmentManager();

		if (savedInstanceState == null) {
			fm.beginTransaction().replace(R.id.form, mFragment = PrivacyFragment.instance(args)).commit();
		} else {
			mFragment = (PrivacyFragment) fm.findFragmentById(R.id.form);
		}

		setDrawerTop();
	}

	@Override
	public boolean isSendingStatsOnPause() {
		return true;
	}

	@Override
	public String getStatEventName() {
		return "Privacy Preferences";
	}

	@Override
	public String getChangesScreen() {
		return "preferences privacy";
	}
}
