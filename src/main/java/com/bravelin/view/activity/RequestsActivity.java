/*
 * onCreate only shows a long toast and finishes at once, so no layout or fragment is set up.
 * startActivity returns early for a null activity and opens the screen with the transition
 * animation turned off.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.bravelin.tools.TransitionsHelper;
import com.bravelin.view.fragment.RequestsFragment;

public class RequestsActivity extends BaseActivity {

	private RequestsFragment mFragment;

	public static Intent getStartIntent(final Context context) {
		return new Intent(context, RequestsActivity.class);
	}

	public static void startActivity(final Activity activity) {

		if (activity == null) {
			return;
		}

		final Intent intent = getStartIntent(activity);

		activity.startActivity(intent);
		// Turning transitions off right after starting makes the screen appear without animation.
		TransitionsHelper.setNone(activity);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Toast.makeText(this, "This functionality is accessible in staging build only.", Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public void onBackPressed() {

		if (mFragment != null && mFragment.onBackPressed()) {
			return;
		}

		super.onBackPressed();
	}
}
