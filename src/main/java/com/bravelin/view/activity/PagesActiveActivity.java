/*
 * Lists the active pages in a PagesActiveFragment inside the shared activity_page layout. The
 * screen opens only after LoginActivity.authorize succeeds, and back presses go to the fragment
 * first.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.PagesActiveFragment;

public class PagesActiveActivity extends BaseActivity {

	/* Variables */
	private PagesActiveFragment mFragment;

	public static Intent getStartIntent(Context context) {
		return new Intent(context, PagesActiveActivity.class);
	}

	/**
	 * A null activity starts nothing; otherwise the intent, which has no extras, is built and
	 * started inside the authorization callback.
	 */
	public static void startActivity(final Activity activity) {
		if (activity == null)
			return;
		LoginActivity.authorize(activity, new SuccessHandler() {
			@Override
			public void onSuccess() {
				if (activity == null)
					return;
				Intent intent = getStartIntent(activity);
				activity.startActivity(intent);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// The intent from getStartIntent has no extras, so this bundle is normally null and is
		// passed to the fragment as is.
		Bundle b = intent == null ? null : intent.getExtras();

		setContentView(R.layout.activity_page);

		FragmentManager manager = getSupportFragmentManager();

		// Adds the fragment only on first creation so that recreation does not add a second copy.
		if (savedInstanceState == null) {
			manager.beginTransaction().replace(R.id.form, mFragment = PagesActiveFragment.instance(b)).commit();
		} else {
			mFragment = (PagesActiveFragment) manager.findFragmentById(R.id.form);
		}
	}

	@Override
	public void onBackPressed() {
		// The fragment may consume the press; otherwise the default back handling closes the
		// screen.
		if (mFragment != null && mFragment.onBackPressed())
			return;

		super.onBackPressed();
	}

	@Override
	public String getStatEventName() {
		return "Active Pages";
	}

	@Override
	public boolean isSendingStatsOnPause() {
		return true;
	}
}
