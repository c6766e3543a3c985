/*
 * Hosts the universal search: the SearchFilter passed as the DATA extra is read back in onCreate
 * and given to SearchFragment.newInstance, and the activity finishes if the intent has no extras.
 * It also offers voice search, launching the platform speech recognizer and passing the first
 * recognized phrase to the fragment. Back presses go to the fragment first, and both opening and
 * leaving the screen skip the transition animation.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.contracts.search.SearchFilter;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.fragment.SearchFragment;

import java.util.ArrayList;
import java.util.Locale;

public class SearchActivity extends BaseActivity {

	/**
	 * Request code that ties a speech result arriving in onActivityResult back to
	 * promptSpeechInput.
	 */
	private final int REQ_CODE_SPEECH_INPUT = 100;

	private SearchFragment mFragment;

	public static Intent getStartIntent(final Context context, final SearchFilter data) {

		final Intent intent = new Intent(context, SearchActivity.class);
		intent.putExtra("com.bravelin.extra.DATA", data);

		return intent;
	}

	public static void startActivity(final Activity activity, final SearchFilter data) {

		if (activity == null) {
			return;
		}

		final Intent intent = getStartIntent(activity, data);

		activity.startActivity(intent);
		TransitionsHelper.setNone(activity);
	}

	/**
	 * A freshly constructed SearchFilter with nothing added to it.
	 */
	public static SearchFilter getDefaultFilter() {
		return new SearchFilter();
	}

	/**
	 * Adds tabType to the types of a new filter; for example, getFilter("events") returns a new
	 * filter whose types gain "events".
	 */
	public static SearchFilter getFilter(final String tabType) {

		final SearchFilter filter = new SearchFilter();
		filter.types.add(tabType);

		return filter;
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

		setContentView(R.layout.activity_search);

		final FragmentManager fm = getSupportFragmentManager();

		if (savedInstanceState == null) {

			// Only a first launch creates the fragment; the filter is read with getSerializable
			// and cast, so SearchFilter must travel as a Serializable.
			fm.beginTransaction()
					.replace(R.id.form,
							mFragment =
									SearchFragment.newInstance((SearchFilter) extras
											.getSerializable("com.bravelin.extra.DATA"))).commit();
		} else {
			mFragment = (SearchFragment) fm.findFragmentById(R.id.form);
		}

		getBottomToolbar().setSearchActive(false);
	}

	@Override
	protected boolean onCreateBottomOptionsMenu(final Menu menu) {
		super.onCreateBottomOptionsMenu(menu);
		super.setTitleButtonActive(R.drawable.ic_search_active);
		return true;
	}

	@Override
	public void onBackPressed() {

		// The fragment may consume back; otherwise the activity closes without a transition
		// animation.
		if (mFragment != null && mFragment.onBackPressed()) {
			return;
		}

		super.onBackPressed();
		TransitionsHelper.setNone(this);
	}

	/**
	 * Takes a color resource id, not a color value, and applies it to the root view.
	 */
	public void setBackgroundColor(final int colorResource) {
		ViewHelper.setBackgroundColorRes(findViewById(R.id.root), colorResource);
	}

	public void promptSpeechInput() {

		final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// Asks for free-form recognition in the device's default locale, preferring offline
		// recognition when available.
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getApplication().getPackageName());
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.search_universal_voice_hint));
		intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);

		try {
			startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
		} catch (final ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(), getString(R.string.speech_not_supported), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQ_CODE_SPEECH_INPUT) {

			// Nothing happens on a cancelled result, a null or empty list, or a missing fragment;
			// otherwise only the first candidate is used.
			if (resultCode == RESULT_OK && null != data) {

				final ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

				if (result != null && !result.isEmpty() && mFragment != null) {
					mFragment.onSpeech(result.get(0));
				}
			}
		}
	}

	@Override
	public boolean isSendingStatsOnPause() {
		return true;
	}

	@Override
	public String getStatEventName() {
		return "Search";
	}

	@Override
	public String getChangesScreen() {
		return "search";
	}
}
