/*
 * Shows a ticket's prize on a dark, full-brightness screen with screenshots blocked, sharing its
 * layout with the bar deal screen. getStartIntent stores the ticket id and prize under the ID and
 * PRIZE extras, and startActivity launches that intent only from the success callback of
 * LoginActivity.authorize. PrizeTicketFragment.instance builds the fragment from the intent, and
 * the activity finishes when it returns null. On each restart the activity finishes and relaunches
 * itself with its original intent.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.data.Prize;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.PrizeTicketFragment;

public class PrizeTicketActivity extends BaseActivity {

	private PrizeTicketFragment mFragment;

	public static Intent getStartIntent(final Context context, final int ticketId, final Prize prize) {

		final Intent intent = new Intent(context, PrizeTicketActivity.class);
		intent.putExtra("com.bravelin.extra.ID", ticketId);
		intent.putExtra("com.bravelin.extra.PRIZE", prize);

		return intent;
	}

	public static void startActivity(final Activity activity, final int ticketId, final Prize prize) {

		LoginActivity.authorize(activity, new SuccessHandler() {

			@Override
			public void onSuccess() {

				if (activity == null) {
					return;
				}

				final Intent intent = getStartIntent(activity, ticketId, prize);

				activity.startActivity(intent);
			}
		});
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		disableScreenshots();
		setContentView(R.layout.activity_win_game_dark);
		// The left icon takes the same gray used for the overlay background below.
		setLeftIconColor(ContextCompat.getColor(this, R.color.gray_2c));
		toggleContent(false);
		toggleBottomToolbar(false);
		setRequireFullBrightness(true);
		findViewById(R.id.overlay).setBackgroundResource(R.color.gray_2c);

		final FragmentManager fm = getSupportFragmentManager();

		if (savedInstanceState == null) {

			// The whole intent, not just its extras, goes to the fragment factory; a null result
			// closes the activity before any transaction.
			mFragment = PrizeTicketFragment.instance(getIntent());

			if (mFragment == null) {
				finish();
				return;
			}

			fm.beginTransaction().replace(R.id.fragment_container, mFragment).commit();

		} else {
			mFragment = (PrizeTicketFragment) fm.findFragmentById(R.id.fragment_container);
		}
	}

	@Override
	public void onRestart() {

		super.onRestart();

		// Recreate the screen from scratch instead of restoring its state
		TransitionsHelper.setNone(this);
		// finish runs before startActivity, and with transitions turned off the swap shows no
		// animation; the reused intent brings back the same ticket id and prize.
		finish();
		startActivity(getIntent());
	}

	/**
	 * Shows or hides the whole content view.
	 */
	public void toggleContent(final boolean show) {
		findViewById(android.R.id.content).setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
