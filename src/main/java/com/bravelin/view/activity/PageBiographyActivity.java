/*
 * Shows the page biography editor by putting a PageBiographyFragment into R.id.form with the
 * bottom toolbar hidden. Both launch helpers open the screen only after LoginActivity.authorize
 * succeeds, and they add no extras.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.PageBiographyFragment;

public class PageBiographyActivity extends BaseActivity {

	/* Variables */
	private PageBiographyFragment mFragment;

	/**
	 * The intent carries no extras, so in onCreate getExtras returns null and the fragment is
	 * built from a null bundle.
	 */
	public static void startActivity(final Activity activity) {
		LoginActivity.authorize(activity, new SuccessHandler() {
			@Override
			public void onSuccess() {
				if (activity == null) {
					return;
				}
				Intent intent = new Intent(activity, PageBiographyActivity.class);
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * The request code passed here is 0. Results must be matched against that value.
	 */
	public static void startActivityForResult(final Activity activity) {
		// Authorization runs first; the screen opens for a result only inside the success
		// callback.
		LoginActivity.authorize(activity, new SuccessHandler() {
			@Override
			public void onSuccess() {
				if (activity == null) {
					return;
				}
				Intent intent = new Intent(activity, PageBiographyActivity.class);
				activity.startActivityForResult(intent, 0);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Unlike PageActivity, a missing bundle does not close this screen; the fragment receives
		// it as is.
		Bundle b = intent == null ? null : intent.getExtras();

		setContentView(R.layout.activity_page_biography);

		toggleBottomToolbar(false);

		FragmentManager manager = getSupportFragmentManager();

		// Adds the fragment only on first creation; after recreation the restored fragment is
		// looked up instead so no second copy is added.
		if (savedInstanceState == null) {
			manager.beginTransaction().replace(R.id.form, mFragment = PageBiographyFragment.instance(b)).commit();
		} else {
			mFragment = (PageBiographyFragment) manager.findFragmentById(R.id.form);
		}
	}

	@Override
	public String getStatEventName() {
		return "Page";
	}

	@Override
	public boolean isSendingStatsOnPause() {
		return true;
	}
}
