/*
 * Hosts SearchPagesFragment in R.id.form and hands it the launching intent's extras, which carry a
 * SearchEventVenueContract under "com.bravelin.extra.DATA". The fragment is created only on first
 * launch and looked up again after recreation. Back presses go to the fragment first.
 * SearchProfilesActivity and SearchVenuesActivity build their intents through getStartIntent, so
 * they also open this activity.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.contracts.SearchEventVenueContract;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.view.fragment.SearchPagesFragment;

public class SearchPagesActivity extends BaseActivity {

	/**
	 * The only field set is a distance of 10. Every other field keeps the value from
	 * SearchEventVenueContract's constructor.
	 */
	public static SearchEventVenueContract getDefaultFilter() {

		SearchEventVenueContract f = new SearchEventVenueContract();
		f.setDistance(10d);
		return f;
	}

	/**
	 * The contract travels under the "com.bravelin.extra.DATA" key, and the receiving activities
	 * read that key.
	 */
	public static Intent getStartIntent(Context context, SearchEventVenueContract contract) {

		Intent intent = new Intent(context, SearchPagesActivity.class);
		intent.putExtra("com.bravelin.extra.DATA", contract);
		return intent;
	}

	public static void startActivity(Activity activity, SearchEventVenueContract contract) {

		activity.startActivity(getStartIntent(activity, contract));
		TransitionsHelper.setNone(activity);
	}

	private SearchPagesFragment mFragment;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// Without extras there is no filter to search with, so the screen closes. The return skips
		// the layout and fragment setup.
		if (extras == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_search_events);

		FragmentManager fm = getSupportFragmentManager();

		// On recreation the FragmentManager has already restored the fragment. Adding a new one
		// would stack a duplicate, so the existing one is looked up instead.
		if (savedInstanceState == null) {

			mFragment = SearchPagesFragment.instance(extras);

			fm.beginTransaction()
					.replace(R.id.form, mFragment)
					.commit();
		} else {
			mFragment = (SearchPagesFragment) fm.findFragmentById(R.id.form);
		}
	}

	@Override
	public void onBackPressed() {

		// When the fragment returns true it has consumed the press. Otherwise the normal back runs
		// with no transition animation.
		if (mFragment == null || !mFragment.onBackPressed()) {
			super.onBackPressed();
			TransitionsHelper.setNone(this);
		}
	}

	@Override
	protected boolean onCreateBottomOptionsMenu(Menu menu) {

		super.onCreateBottomOptionsMenu(menu);
		super.setTitleButtonActive(R.drawable.ic_search_active);

		return true;
	}

	@Override
	public String getStatEventName() {
		return "Search Pages";
	}

	@Override
	public String getChangesScreen() {
		return "search spaces";
	}

	@Override
	public boolean isSendingStatsOnPause() {
		return true;
	}

}
