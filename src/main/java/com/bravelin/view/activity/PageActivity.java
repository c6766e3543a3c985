/*
 * Shows a page screen by placing a PageFragment, built from the launch extras, into R.id.form.
 * Static helpers build launch intents keyed either by a UUID or by an id plus type, and some
 * launches wait for LoginActivity.authorize. While starting up, handleIntentStarter reads pending
 * link state from the shared IntentStarterActivity.Temp singleton and may open a follow-up screen.
 * Back presses and results from post, post-add and profile screens go to the fragment, and a
 * warning overlay is refreshed on each resume.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.session.Session;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.PageFragment;

public class PageActivity extends BaseActivity {

	/* Variables */
	private PageFragment mFragment;
	private View mPostButton;

	private FeedActivity.WarningWidget mWarning;

	/**
	 * Puts the page UUID under the UUID extra key; the id/type overload below uses separate ID and
	 * TYPE keys, so the fragment can tell the two launch forms apart.
	 */
	public static Intent getStartIntent(Context context, String uuid) {
		Intent intent = new Intent(context, PageActivity.class);
		intent.putExtra("com.bravelin.extra.UUID", uuid);
		return intent;
	}

	public static Intent getStartIntent(Context context, String id, String type) {
		Intent intent = new Intent(context, PageActivity.class);
		intent.putExtra("com.bravelin.extra.ID", id);
		intent.putExtra("com.bravelin.extra.TYPE", type);
		return intent;
	}

	public static void startActivity(Context context, final String uuid) {
		if (context == null || TextUtils.isEmpty(uuid))
			return;
		context.startActivity(getStartIntent(context, uuid));
	}

	/**
	 * Starts nothing for a null context, an empty type, or a null or non-positive id; for example
	 * id 0 is dropped, while id 42 is sent as the string "42".
	 */
	public static void startActivity(final Context context, final Integer id, final String type) {
		if (context == null || TextUtils.isEmpty(type) || id == null || id <= 0) return;
		context.startActivity(getStartIntent(context, String.valueOf(id), type));
	}

	public static void startActivity(final Context context, final String id, final String type) {
		if (context == null || TextUtils.isEmpty(type) || TextUtils.isEmpty(id)) return;
		context.startActivity(getStartIntent(context, id, type));
	}

	public static void startActivityMe(final Activity activity) {
		if (activity == null)
			return;
		// Launches only after authorization reports success, and reads the session UUID at that
		// moment, so the current user's own page opens.
		LoginActivity.authorize(activity, new SuccessHandler() {
			@Override
			public void onSuccess() {
				if (activity == null)
					return;
				Intent intent = getStartIntent(activity, Session.instance().getUuid());
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Checks the pending flags in a fixed order: followers, photos, post highlight, tap-follow,
	 * then post. The first match decides the outcome, so a link with both followers and photos set
	 * opens only followers. Returns false when the activity is null or no page UUID is pending;
	 * every other path returns true.
	 */
	public static boolean handleIntentStarter(final Activity activity) {
		if (activity == null) {
			return false;
		}
		final String pageUUID = IntentStarterActivity.Temp.getInstance().pageUuid;
		final String postUUID = IntentStarterActivity.Temp.getInstance().postUuid;
		String commentUUID = IntentStarterActivity.Temp.getInstance().commentUuid;
		boolean followers = IntentStarterActivity.Temp.getInstance().followers;
		boolean tapFollow = IntentStarterActivity.Temp.getInstance().tapFollow;
		boolean photos = IntentStarterActivity.Temp.getInstance().photos;
		boolean postHighlight = IntentStarterActivity.Temp.getInstance().postHighlight;

		if (TextUtils.isEmpty(pageUUID))
			return false;

		// Temp is cleaned before the next screen starts so the pending link is not handled a
		// second time when a page screen is created again.
		if (followers) {
			IntentStarterActivity.Temp.clean();
			activity.startActivity(PageFollowersActivity.getStartIntent(activity, pageUUID));
			TransitionsHelper.setNone(activity);
			return true;
		}

		if (photos) {
			IntentStarterActivity.Temp.clean();
			activity.startActivity(PagePhotosActivity.getStartIntent(activity, pageUUID));
			TransitionsHelper.setNone(activity);
			return true;
		}

		// Cleaning wipes every pending field, so the post UUID is written back to let the page
		// screen still find the post to highlight.
		if (postHighlight) {
			IntentStarterActivity.Temp.clean();
			IntentStarterActivity.Temp.getInstance().postUuid = postUUID;
			return true;
		}

		// Tap-follow leaves Temp untouched and starts nothing, so the pending state stays for
		// other code to read.
		if (tapFollow) {
			return true;
		}

		// With no post UUID the post composer opens for this page, but only after authorization;
		// Temp is cleaned inside the callback, so it stays set if login does not succeed.
		if (TextUtils.isEmpty(postUUID)) {

			LoginActivity.authorize(activity, new SuccessHandler() {
				@Override
				public void onSuccess() {
					if (activity == null) {
						return;
					}
					IntentStarterActivity.Temp.clean();
					activity.startActivity(PostAddActivity.getStartIntent(activity,
							pageUUID
					));
					TransitionsHelper.setNone(activity);
				}
			});

			return true;
		} else if (!TextUtils.isEmpty(postUUID)) {
			// The comment UUID is saved before cleaning and written back afterwards so the post
			// screen can scroll to that comment.
			IntentStarterActivity.Temp.clean();
			IntentStarterActivity.Temp.getInstance().commentUuid = commentUUID;
			activity.startActivity(PostActivity.getStartIntent(activity, postUUID, pageUUID));
			TransitionsHelper.setNone(activity);
			return true;
		}

		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Without extras there is no page to show, so the activity closes before inflating any
		// layout.
		Bundle b = intent == null ? null : intent.getExtras();
		if (b == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_page);

		// The return value is ignored: the page fragment is still added even when another screen
		// was started above it.
		handleIntentStarter(this);

		FragmentManager manager = getSupportFragmentManager();

		// On first creation the fragment is added; after recreation the fragment manager has
		// already restored it, so only the reference is looked up, which avoids stacking a second
		// copy.
		if (savedInstanceState == null) {
			manager.beginTransaction().replace(R.id.form, mFragment = PageFragment.instance(b)).commit();
		} else {
			mFragment = (PageFragment) manager.findFragmentById(R.id.form);
		}

		mPostButton = findViewById(R.id.action_post);

		// The overlay widget is built once here, and onResume calls init on it each time the
		// screen returns.
		mWarning = new FeedActivity.WarningWidget(findViewById(R.id.nav_bottom_overlay), "com.bravelin.society.warning.closed.page.v1", true);

		// The fragment is passed as the click handler for the post button.
		ViewHelper.setClickListener(mPostButton, mFragment);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mWarning != null) {
			mWarning.init();
		}
	}

	public void togglePostButton(final boolean visible) {
		ViewHelper.setVisible(mPostButton, visible);
	}

	public boolean isWarningVisible() {
		return mWarning != null && mWarning.isVisible();
	}

	@Override
	public void onBackPressed() {
		// The fragment may consume the back press by returning true; otherwise normal activity
		// back handling runs.
		if (mFragment != null && mFragment.onBackPressed())
			return;

		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// All three fragment hooks run for every result, each given what its screen's helper
		// reports; PageProfileActivity.getResult, for instance, is true only for its own result
		// code, whatever the request code.
		mFragment.onPostAdded(PostAddActivity.getResult(requestCode, resultCode, data));
		mFragment.onPostRemoved(PostActivity.getResult(requestCode, resultCode, data));
		mFragment.onPageChanged(PageProfileActivity.getResult(requestCode, resultCode, data));

		if (PostActivity.getResultBlocked(requestCode, resultCode, data)) {
			mFragment.onPageBlocked();
		}
	}

	/**
	 * Names and screen keys returned here are reported through BaseActivity's stats handling.
	 */
	@Override
	public String getStatEventName() {
		return "Page";
	}

	@Override
	public String getChangesScreen() {
		return "space";
	}

	@Override
	public boolean isSendingStatsOnPause() {
		return true;
	}
}
