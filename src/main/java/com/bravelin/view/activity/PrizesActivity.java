/*
 * Shows the ticketbox screen with a PrizesFragment, opened only after LoginActivity.authorize
 * succeeds. Several methods forward to the fragment: refreshes, the initial handling, and activity
 * results, which TicketAddActivity.getResult decodes first. Every onCreate also checks for a
 * pending ticket code held in IntentStarterActivity.Temp and may open TicketAddActivity for it.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.tools.TicketCodeManager;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.PrizesFragment;

public class PrizesActivity extends BaseActivity {

	private PrizesFragment mFragment;

	public static void startActivity(final Activity activity) {

		LoginActivity.authorize(activity, new SuccessHandler() {

			@Override
			public void onSuccess() {

				if (activity == null) {
					return;
				}

				final Intent intent = new Intent(activity, PrizesActivity.class);
				activity.startActivity(intent);
			}
		});
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_prizes);

		getBottomToolbar().setWalletActive(false);

		final FragmentManager fm = getSupportFragmentManager();

		if (savedInstanceState == null) {
			fm.beginTransaction().replace(R.id.form, mFragment = PrizesFragment.instance()).commit();
		} else {
			mFragment = (PrizesFragment) fm.findFragmentById(R.id.form);
		}

		handleOneTime();
	}

	private void handleOneTime() {
		// applyCode is always tried first; only when it returns false, and the stored code is
		// non-empty and its type non-zero, does TicketAddActivity open with that type. For
		// example, a type of 0 opens nothing whatever the code is.
		if (!TicketCodeManager.instance().applyCode() && !TextUtils.isEmpty(IntentStarterActivity.Temp.getInstance().ticketAddCode) && IntentStarterActivity.Temp.getInstance().ticketAddType != 0) {
			TicketAddActivity.startActivity(getActivity(), IntentStarterActivity.Temp.getInstance().ticketAddType);
		}
	}

	@Override
	public void onRestart() {

		super.onRestart();

		if (mFragment != null) {
			// Coming back to the screen refreshes without forcing the network; onRefresh lets
			// callers pass true instead.
			mFragment.onRefresh(false);
		}
	}

	public void onRefresh(final boolean forceNetwork) {

		if (mFragment != null) {
			mFragment.onRefresh(forceNetwork);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mFragment.onResult(TicketAddActivity.getResult(requestCode, resultCode, data));
	}

	/**
	 * Forwards the initial handling to the fragment.
	 */
	public void handleInitial() {

		if (mFragment != null) {
			mFragment.handleInitial();
		}
	}

	@Override
	public boolean isSendingStatsOnPause() {
		return true;
	}

	@Override
	public String getStatEventName() {
		return "Ticketbox";
	}

	@Override
	public String getChangesScreen() {
		return "ticketbox";
	}
}
