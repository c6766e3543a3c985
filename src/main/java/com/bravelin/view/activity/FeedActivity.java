/*
 * Hosts the feed screen around a single FeedFragment, a post button and a dismissable warning
 * banner. startActivity requires login before opening the feed, while getStartIntent builds the
 * intent directly with a search flag that is passed to the fragment as its arguments. Back presses
 * and results from post screens go to the fragment first. WarningWidget remembers in a preference,
 * under a key per screen, that its banner was closed, and re-reads that on every init.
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
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.preferences.PreferenceCustom;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.FeedFragment;

public class FeedActivity extends BaseActivity
{
	private FeedFragment mFragment;
	private WarningWidget mWarning;
	private View mPostButton;

	/**
	 * Builds the intent without a login check; startActivity is the authorized path.
	 */
	public static Intent getStartIntent(Context context, boolean search)
	{
		Intent i = new Intent(context, FeedActivity.class);
		i.putExtra("com.bravelin.extra.SEARCH", search);
		return i;
	}

	public static void startActivity(final Activity activity)
	{
		if (activity == null) return;

		LoginActivity.authorize(activity, new SuccessHandler()
		{
			@Override public void onSuccess()
			{
				if (activity == null) return;

				activity.startActivity(getStartIntent(activity, false));
			}
		});
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent == null ? null : intent.getExtras();

		setContentView(R.layout.activity_feed);
		getBottomToolbar().setSocietyActive(false);

		// fragment
		FragmentManager fm = getSupportFragmentManager();
		// On first creation a new fragment is added; after recreation the FragmentManager has
		// already restored it, so it is looked up rather than added a second time.
		if (savedInstanceState == null)
			fm.beginTransaction().replace(R.id.form, mFragment = FeedFragment.instance(extras)).commit();
		else
			mFragment = (FeedFragment) fm.findFragmentById(R.id.form);

		mPostButton = findViewById(R.id.action_post);
		togglePostButton(true);
		ViewHelper.setClickListener(mPostButton, mFragment);
		
		// The banner is created with animation and uses the feed key, so closing it here does not
		// hide the page or post banners.
		mWarning = new WarningWidget(findViewById(R.id.nav_bottom_overlay), WarningWidget.KEY_FEED, true);
	}

	@Override protected void onResume()
	{
		super.onResume();

		// Re-reads the closed flag on each resume so the banner follows the stored preference.
		if (mWarning != null) mWarning.init();
	}

	public void togglePostButton(boolean toggle) { ViewHelper.setVisible(mPostButton, toggle); }

	public boolean isWarningVisible() { return mWarning != null && mWarning.isVisible(); }
	
	@Override public void onBackPressed()
	{
		// The fragment can consume the back press, for example to close its own state, before the
		// activity handles it.
		if (mFragment != null && mFragment.onBackPressed()) return;
		super.onBackPressed();
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Each result is parsed by the activity that produced it and handed to the fragment, which
		// updates the feed for added, removed or blocked posts.
		mFragment.onPostAdded(PostAddActivity.getResult(requestCode, resultCode, data));
		mFragment.onPostRemoved(PostActivity.getResult(requestCode, resultCode, data));

		if (PostActivity.getResultBlocked(requestCode, resultCode, data))
			mFragment.onPageBlocked();
	}

	@Override public String getStatEventName() { return "Feed"; }
	@Override public String getChangesScreen() { return "feed"; }

	@Override public boolean isSendingStatsOnPause() { return true; }

	/**
	 * A banner that stays hidden once the user closes it. container is hidden completely, while
	 * fill only turns invisible so it keeps its place in the layout.
	 */
	public static class WarningWidget implements View.OnClickListener
	{
		public static final String KEY_PAGE = "com.bravelin.society.warning.closed.page.v1";
		public static final String KEY_FEED = "com.bravelin.society.warning.closed.feed.v1";
		public static final String KEY_POST = "com.bravelin.society.warning.closed.post.v1";
		
		public static final int HEIGHT_DP = 80;

		private final View close, container, fill;

		private final PreferenceCustom<Boolean> pref;
		private final boolean animate;
		
		private DoneHandler<Boolean> handler;

		public WarningWidget(final View parent, String key, boolean animate)
		{
			fill = parent.findViewById(R.id.warning_fill);
			container = parent.findViewById(R.id.warning_container);
			close = container.findViewById(R.id.warning_close);

			// An empty key leaves pref null, so the banner always shows and closing it is not
			// remembered.
			this.pref = TextUtils.isEmpty(key) ? null : new PreferenceCustom<>(container.getContext(), key + "1023", Boolean.class);
			this.animate = animate;

			ViewHelper.setClickListener(this, close);

			init();
		}

		public void init()
		{
			// hide
			boolean toggle = !wasClosed();
			ViewHelper.setVisible(container, toggle);
			ViewHelper.setVisibleOrInvisible(fill, toggle);
		}
		
		public boolean isVisible() { return ViewHelper.anyVisible(container); } 

		private boolean wasClosed()
		{
			Boolean closed = pref == null ? null : pref.get();
			// A value that was never stored reads as not closed.
			return closed != null && closed;
		}

		private void setClosed()
		{
			if (pref != null)
				pref.set(true);
		}

		@Override public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.warning_close:
					// With animation the container collapses first, and fill is hidden and the
					// listener told true only after the collapse finishes; a failed collapse
					// forwards the error instead.
					if (animate)
						ViewHelper.collapse(container, new DoneHandler<Object>()
						{
							@Override public void onDone(Object result)
							{
								ViewHelper.setVisibleOrInvisible(fill, false);
								if (handler != null) handler.onDone(true);
							}

							@Override public void onFailure(Throwable error)
							{
								if (handler != null) handler.onFailure(error);
							}
						});
					else
					{
						ViewHelper.setVisible(container, false);
						ViewHelper.setVisibleOrInvisible(fill, false);
						if (handler != null) handler.onDone(true);
					}

					// The closed flag is stored right away, even while the animation is still
					// running.
					setClosed();
					break;
			}
		}

		public void setListener(DoneHandler<Boolean> handler)
		{
			this.handler = handler;
		}
	}
}
