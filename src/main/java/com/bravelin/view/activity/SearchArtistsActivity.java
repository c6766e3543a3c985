/*
 * Hosts an artist search fragment over a blurred full-screen background, but its start helpers do
 * not open it: getStartIntent drops the contract and returns SearchPagesActivity's intent built
 * with a new SearchEventVenueContract. When this activity does run, it finishes if the intent has
 * no extras, and on a first launch it moves the DATA extra into the fragment's arguments under the
 * EVENT key.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.contracts.SearchEventVenueContract;
import com.bravelin.api.contracts.SearchPeopleContract;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.fragment.SearchArtistsFragment;

public class SearchArtistsActivity extends BaseActivity {

	private SearchArtistsFragment mFragment;
	private ImageView mBackgroundView;

	/**
	 * Request code passed by startActivityForResult; the caller sees 615 as requestCode when a
	 * result comes back.
	 */
	public static final int SEARCH_ACTIVITY_RESULT = 615;

	public static Intent getStartIntent(final Context context, final SearchPeopleContract contract) {

		// The contract is ignored; the pages search is opened instead
		return SearchPagesActivity.getStartIntent(context, new SearchEventVenueContract());

	}

	public static void startActivity(final Context context, final SearchPeopleContract contract) {
		context.startActivity(getStartIntent(context, contract));
	}

	/**
	 * The result comes from whatever activity the intent starts, which here is the pages search.
	 */
	public static void startActivityForResult(final Activity activity, final SearchPeopleContract contract) {
		activity.startActivityForResult(getStartIntent(activity, contract), SEARCH_ACTIVITY_RESULT);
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

		setContentView(R.layout.activity_search_new);

		mBackgroundView = findViewById(R.id.bg_image);

		// The background image is set from a global layout callback, when the view has already
		// been laid out and has a size.
		mBackgroundView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				ViewHelper.setPicassoFullScreen(mBackgroundView, R.drawable.bg_blured);
			}
		});

		final FragmentManager fm = getSupportFragmentManager();

		if (savedInstanceState == null) {
			mFragment = new SearchArtistsFragment();

			final Bundle args = new Bundle();
			// The search data is copied as-is, only re-keyed from DATA in the intent to EVENT in
			// the fragment arguments.
			args.putSerializable("com.bravelin.extra.EVENT", extras.getSerializable("com.bravelin.extra.DATA"));
			mFragment.setArguments(args);

			fm.beginTransaction().replace(R.id.form, mFragment).commit();
		} else {
			// After recreation the restored fragment is reused, so a second copy is not added.
			mFragment = (SearchArtistsFragment) fm.findFragmentById(R.id.form);
		}
	}

	@Override
	protected boolean onCreateBottomOptionsMenu(final Menu menu) {
		super.onCreateBottomOptionsMenu(menu);
		super.setTitleButtonActive(R.drawable.ic_search_active);
		return true;
	}
}
