/*
 * Shows a page's photos in a PagePhotosFragment built from the launch extras, inside the
 * activity_page layout. Launches either take an explicit page UUID or, after authorization, use
 * the signed-in user's UUID from Session. Back presses go to the fragment first.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.session.Session;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.PagePhotosFragment;

public class PagePhotosActivity extends BaseActivity {

	/* Variables */
	private PagePhotosFragment mFragment;

	public static Intent getStartIntent(Context context, String uuid) {
		Intent intent = new Intent(context, PagePhotosActivity.class);
		intent.putExtra("com.bravelin.extra.UUID", uuid);
		return intent;
	}

	/**
	 * Starts nothing when the activity is null or the UUID is empty.
	 */
	public static void startActivity(final Activity activity, final String uuid) {
		if (activity == null || TextUtils.isEmpty(uuid))
			return;
		activity.startActivity(getStartIntent(activity, uuid));
	}

	/**
	 * Opens the current user's own photos; the session UUID is read only after authorize reports
	 * success.
	 */
	public static void startActivity(final Activity activity) {
		if (activity == null)
			return;
		LoginActivity.authorize(activity, new SuccessHandler() {
			@Override
			public void onSuccess() {
				if (activity == null)
					return;
				Intent intent = getStartIntent(activity, Session.instance().getUuid());
				activity.startActivity(intent);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle b = intent == null ? null : intent.getExtras();
		// Without extras the fragment would have no page UUID, so the screen closes before any
		// layout is set.
		if (b == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_page);

		FragmentManager manager = getSupportFragmentManager();

		// The fragment is created only on first launch; after recreation the restored one is
		// looked up.
		if (savedInstanceState == null) {
			manager.beginTransaction().replace(R.id.form, mFragment = PagePhotosFragment.instance(b)).commit();
		} else {
			mFragment = (PagePhotosFragment) manager.findFragmentById(R.id.form);
		}
	}

	@Override
	public void onBackPressed() {
		// Returns early when the fragment reports it consumed the press.
		if (mFragment != null && mFragment.onBackPressed())
			return;

		super.onBackPressed();
	}

	@Override
	public String getStatEventName() {
		return "Page Photos";
	}

	@Override
	public String getChangesScreen() {
		return "me photos";
	}

	@Override
	public boolean isSendingStatsOnPause() {
		return true;
	}
}
