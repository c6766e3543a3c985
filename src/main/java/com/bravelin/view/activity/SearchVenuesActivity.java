/*
 * Sets up SearchVenuesFragment over a full-screen background image. The serializable found under
 * "com.bravelin.extra.DATA" in the launching extras is handed to the fragment under the
 * "com.bravelin.extra.EVENT" key. The static starters delegate to
 * SearchPagesActivity.getStartIntent, so they open SearchPagesActivity with the given contract.
 * The fragment is built only on first creation and looked up after recreation.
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
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.fragment.SearchVenuesFragment;

public class SearchVenuesActivity extends BaseActivity {

	public static final int SEARCH_ACTIVITY_RESULT = 615;

	/**
	 * Sets the same distance of 10 as SearchPagesActivity.getDefaultFilter and nothing else.
	 */
	public static SearchEventVenueContract getDefaultFilter() {

		SearchEventVenueContract f = new SearchEventVenueContract();
		f.setDistance(10d);
		return f;
	}

	/**
	 * The intent targets SearchPagesActivity and stores the contract under DATA.
	 */
	public static Intent getStartIntent(Context context, SearchEventVenueContract contract) {
		return SearchPagesActivity.getStartIntent(context, contract);
	}

	public static void startActivity(Context context, SearchEventVenueContract contract) {
		context.startActivity(getStartIntent(context, contract));
	}

	private SearchVenuesFragment mFragment;
	private ImageView mBackgroundView;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// With no extras there is no filter, so the screen finishes before inflating.
		if (extras == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_search_new);

		mBackgroundView = findViewById(R.id.bg_image);
		// The listener waits until the view has been laid out before loading the background.
		// Because it stays registered, it reloads on each later layout pass.
		mBackgroundView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewHelper.setPicassoFullScreen(mBackgroundView, R.drawable.bg_blured);
			}
		});

		FragmentManager fm = getSupportFragmentManager();

		if (savedInstanceState == null) {

			mFragment = new SearchVenuesFragment();

			Bundle b = new Bundle();
			// Reads from DATA but writes under EVENT, so the fragment must look up the EVENT key.
			b.putSerializable("com.bravelin.extra.EVENT", extras.getSerializable("com.bravelin.extra.DATA"));
			mFragment.setArguments(b);

			fm.beginTransaction()
					.replace(R.id.form, mFragment)
					.commit();

		} else {
			// After recreation the FragmentManager already holds the fragment, so only the
			// reference is restored.
			mFragment = (SearchVenuesFragment) fm.findFragmentById(R.id.form);
		}
	}

	@Override
	protected boolean onCreateBottomOptionsMenu(Menu menu) {

		super.onCreateBottomOptionsMenu(menu);
		super.setTitleButtonActive(R.drawable.ic_search_active);

		return true;
	}

}
