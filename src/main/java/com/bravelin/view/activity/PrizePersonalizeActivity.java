/*
 * Hosts the prize personalization form, opened only once LoginActivity.authorize succeeds, with
 * the prize, its position and an edit flag passed as extras. onCreate hands the whole extras
 * bundle to PrizePersonalizeFragment.instance. Results returning to the activity are decoded by
 * TicketAddActivity.getResult and delivered to that fragment.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.data.Prize;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.PrizePersonalizeFragment;

public class PrizePersonalizeActivity extends BaseActivity {

	private PrizePersonalizeFragment mFragment;

	/**
	 * The position travels under the ID key and the edit flag under the MODE key, next to the
	 * prize under DATA.
	 */
	public static void startActivity(final Activity activity, final int position, final Prize prize,
									 final boolean edit) {

		LoginActivity.authorize(activity, new SuccessHandler() {

			@Override
			public void onSuccess() {

				if (activity == null) {
					return;
				}

				final Intent intent = new Intent(activity, PrizePersonalizeActivity.class);

				intent.putExtra("com.bravelin.extra.DATA", prize);
				intent.putExtra("com.bravelin.extra.ID", position);
				intent.putExtra("com.bravelin.extra.MODE", edit);

				activity.startActivity(intent);
			}
		});
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		final Bundle extras = intent == null ? null : intent.getExtras();

		// Without extras there is no prize to work on, so the activity closes before inflating any
		// layout.
		if (extras == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_prize_personalize);

		final FragmentManager fm = getSupportFragmentManager();

		if (savedInstanceState == null) {
			fm.beginTransaction().replace(R.id.form, mFragment = PrizePersonalizeFragment.instance(extras)).commit();
		} else {
			mFragment = (PrizePersonalizeFragment) fm.findFragmentById(R.id.form);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The fragment is used directly here; onCreate sets it in both branches once extras are
		// present.
		mFragment.onResult(TicketAddActivity.getResult(requestCode, resultCode, data));
	}

	@Override
	public boolean isSendingStatsOnPause() {
		return true;
	}

	@Override
	public String getStatEventName() {
		return "Ticketbox";
	}
}
