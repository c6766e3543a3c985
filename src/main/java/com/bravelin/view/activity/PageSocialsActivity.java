/*
 * Shows the page socials editor in a PageSocialsFragment inside its own layout, with the bottom
 * toolbar hidden. Both launch helpers wait for LoginActivity.authorize to succeed before opening
 * the screen, and they add no extras, so the fragment is built from whatever getExtras returns,
 * null for these launches.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.PageSocialsFragment;

public class PageSocialsActivity extends BaseActivity {

	/* Variables */
	private PageSocialsFragment mFragment;

	/**
	 * The activity is opened from inside the success callback, so a failed or cancelled login
	 * opens nothing.
	 */
	public static void startActivity(final Activity activity) {
		LoginActivity.authorize(activity, new SuccessHandler() {
			@Override
			public void onSuccess() {
				if (activity == null) {
					return;
				}
				Intent intent = new Intent(activity, PageSocialsActivity.class);
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * The request code passed here is 0. Callers matching results must use that value.
	 */
	public static void startActivityForResult(final Activity activity) {
		LoginActivity.authorize(activity, new SuccessHandler() {
			@Override
			public void onSuccess() {
				if (activity == null) {
					return;
				}
				Intent intent = new Intent(activity, PageSocialsActivity.class);
				activity.startActivityForResult(intent, 0);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle b = intent == null ? null : intent.getExtras();

		setContentView(R.layout.activity_page_socials);

		// Hiding the bottom toolbar gives the editor the full height of the screen.
		toggleBottomToolbar(false);

		FragmentManager manager = getSupportFragmentManager();

		// The fragment is created only when there is no saved state; a restored fragment is looked
		// up by its container id instead.
		if (savedInstanceState == null) {
			manager.beginTransaction().replace(R.id.form, mFragment = PageSocialsFragment.instance(b)).commit();
		} else {
			mFragment = (PageSocialsFragment) manager.findFragmentById(R.id.form);
		}
	}

	@Override
	public String getStatEventName() {
		return "Page";
	}

	@Override
	public String getChangesScreen() {
		return "me socials";
	}

	@Override
	public boolean isSendingStatsOnPause() {
		return true;
	}
}
