/*
 * Sets up SearchProfilesFragment over a full-screen background image. The fragment receives the
 * serializable stored under "com.bravelin.extra.DATA" in the launching extras. The static starters
 * build their intent with SearchPagesActivity.getStartIntent and a new empty
 * SearchEventVenueContract, so the SearchPeopleContract argument is not read. Calling them opens
 * SearchPagesActivity.
 */
package com.bravelin.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.contracts.SearchEventVenueContract;
import com.bravelin.api.contracts.SearchPeopleContract;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.fragment.SearchProfilesFragment;

public class SearchProfilesActivity extends BaseActivity {

	public static Intent getStartIntent(Context context, SearchPeopleContract contract) {
		return SearchPagesActivity.getStartIntent(context, new SearchEventVenueContract());
	}

	public static void startActivity(Context context, SearchPeopleContract contract) {
		context.startActivity(getStartIntent(context, contract));
	}

	private SearchProfilesFragment mFragment;
	private ImageView mBackgroundView;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// An intent without extras closes the screen before any layout is inflated.
		if (extras == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_search_new);

		mBackgroundView = findViewById(R.id.bg_image);
		// The image is set from a global layout callback, so the view has been measured first. The
		// listener is never removed, so it runs again on every layout pass.
		mBackgroundView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewHelper.setPicassoFullScreen(mBackgroundView, R.drawable.bg_blured);
			}
		});

		FragmentManager fm = getSupportFragmentManager();

		// Only on first creation is a fragment built. After recreation the restored fragment is
		// fetched from R.id.form.
		if (savedInstanceState == null) {

			mFragment = new SearchProfilesFragment();

			Bundle b = new Bundle();
			// Copies just the DATA entry into a new Bundle rather than passing all of the extras.
			b.putSerializable("com.bravelin.extra.DATA", extras.getSerializable("com.bravelin.extra.DATA"));
			mFragment.setArguments(b);

			fm.beginTransaction()
					.replace(R.id.form, mFragment)
					.commit();

		} else {
			mFragment = (SearchProfilesFragment) fm.findFragmentById(R.id.form);
		}
	}

	@Override
	protected boolean onCreateBottomOptionsMenu(Menu menu) {

		super.onCreateBottomOptionsMenu(menu);
		super.setTitleButtonActive(R.drawable.ic_search_active);

		return true;
	}

}
