/*
 * Shows a page's followers by putting a PageFollowersFragment, built from the launch extras, into
 * the shared activity_page layout. The static helpers accept either a page UUID or an id plus type
 * and start nothing when a required argument is missing. The post button in that layout is wired
 * to the fragment, and togglePostButton lets outside code show or hide it.
 */
package com.bravelin.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.fragment.PageFollowersFragment;

public class PageFollowersActivity extends BaseActivity {

	/* Variables */
	private PageFollowersFragment mFragment;
	private View mPostButton;

	/**
	 * Uses the same UUID extra key as PageActivity, so PageActivity.handleIntentStarter can pass
	 * its pending page UUID straight through.
	 */
	public static Intent getStartIntent(Context context, String uuid) {
		Intent intent = new Intent(context, PageFollowersActivity.class);
		intent.putExtra("com.bravelin.extra.UUID", uuid);
		return intent;
	}

	public static Intent getStartIntent(Context context, String id, String type) {
		Intent intent = new Intent(context, PageFollowersActivity.class);
		intent.putExtra("com.bravelin.extra.ID", id);
		intent.putExtra("com.bravelin.extra.TYPE", type);
		return intent;
	}

	public static void startActivity(final Context context, final String uuid) {
		if (context == null || TextUtils.isEmpty(uuid))
			return;
		context.startActivity(getStartIntent(context, uuid));
	}

	/**
	 * A null or non-positive id, such as 0 or -5, or an empty type starts nothing; id 17 is sent
	 * as "17".
	 */
	public static void startActivity(final Context context, final Integer id, final String type) {
		if (context == null || TextUtils.isEmpty(type) || id == null || id <= 0) return;
		context.startActivity(getStartIntent(context, String.valueOf(id), type));
	}

	public static void startActivity(final Context context, final String id, final String type) {
		if (context == null || TextUtils.isEmpty(type) || TextUtils.isEmpty(id)) return;
		context.startActivity(getStartIntent(context, id, type));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// No guard against missing extras here: a null bundle goes straight to the fragment.
		Bundle b = intent == null ? null : intent.getExtras();

		// Reuses the page layout, which is why the form and action_post views are found by the
		// same ids as in PageActivity.
		setContentView(R.layout.activity_page);

		FragmentManager manager = getSupportFragmentManager();

		if (savedInstanceState == null) {
			manager.beginTransaction().replace(R.id.form, mFragment = PageFollowersFragment.instance(b)).commit();
		} else {
			mFragment = (PageFollowersFragment) manager.findFragmentById(R.id.form);
		}

		mPostButton = findViewById(R.id.action_post);

		// The fragment handles clicks on the post button.
		ViewHelper.setClickListener(mPostButton, mFragment);
	}

	public void togglePostButton(final boolean visible) {
		ViewHelper.setVisible(mPostButton, visible);
	}

	@Override
	public String getStatEventName() {
		return "Page Followers";
	}

	@Override
	public String getChangesScreen() {
		return "space followers";
	}

	@Override
	public boolean isSendingStatsOnPause() {
		return true;
	}
}
