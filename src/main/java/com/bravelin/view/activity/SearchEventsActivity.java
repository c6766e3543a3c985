/*
 * Hosts event search: a SearchEventVenueContract travels as the DATA extra, is copied into the
 * fragment's arguments under EVENT on a first launch, and the activity finishes if the intent has
 * no extras. Opening and leaving the screen both skip the transition animation, and back presses
 * go to the fragment before the activity closes.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.contracts.SearchEventVenueContract;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.view.fragment.SearchEventsFragment;

public class SearchEventsActivity extends BaseActivity {

	private SearchEventsFragment mFragment;

	/**
	 * Starts from a new contract with its distance set to 10.0; every other field keeps the
	 * contract's own defaults.
	 */
	public static SearchEventVenueContract getDefaultFilter() {
		final SearchEventVenueContract filter = new SearchEventVenueContract();
		filter.setDistance(10.0);
		return filter;
	}

	public static Intent getStartIntent(final Context context, final SearchEventVenueContract data) {

		final Intent intent = new Intent(context, SearchEventsActivity.class);
		intent.putExtra("com.bravelin.extra.DATA", data);

		return intent;
	}

	public static void startActivity(final Activity activity, final SearchEventVenueContract data) {
		activity.startActivity(getStartIntent(activity, data));
		TransitionsHelper.setNone(activity);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();

		if (extras == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_search_events);

		final FragmentManager fm = getSupportFragmentManager();

		if (savedInstanceState == null) {
			mFragment = new SearchEventsFragment();

			final Bundle args = new Bundle();
			// Copied as-is, only re-keyed from DATA to EVENT for the fragment.
			args.putSerializable("com.bravelin.extra.EVENT", extras.getSerializable("com.bravelin.extra.DATA"));
			mFragment.setArguments(args);

			fm.beginTransaction().replace(R.id.form, mFragment).commit();
		} else {
			// After recreation the restored fragment is reused, so a second copy is not added.
			mFragment = (SearchEventsFragment) fm.findFragmentById(R.id.form);
		}

		getBottomToolbar().setSearchActive(false);
	}

	@Override
	public void onBackPressed() {

		// Leaving by back does not run when the fragment handles the press itself.
		if (mFragment != null && mFragment.onBackPressed()) {
			return;
		}

		super.onBackPressed();
		TransitionsHelper.setNone(this);
	}

	/**
	 * Marks the search title button as active each time the bottom menu is created.
	 */
	@Override
	protected boolean onCreateBottomOptionsMenu(final Menu menu) {
		super.onCreateBottomOptionsMenu(menu);
		super.setTitleButtonActive(R.drawable.ic_search_active);
		return true;
	}

	@Override
	public boolean isSendingStatsOnPause() {
		return true;
	}

	@Override
	public String getStatEventName() {
		return "Search Events";
	}

	@Override
	public String getChangesScreen() {
		return "search events";
	}
}
