/*
 * Hosts the exclusive-soon fragment for one game, opened with a game id once login authorization
 * succeeds.
 */
package com.bravelin.view.activity.wingame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.wingame.BaseWinGameFragment;
import com.bravelin.view.fragment.wingame.WinGameExclusiveSoonFragment;

public class WinGameExclusiveSoonActivity extends BaseWinGameActivity {
/**
 * Set from the fragment factory on a fresh start or from the fragment manager after recreation.
 */
private BaseWinGameFragment mFragment;
	
	/**
	 * Builds the same intent as the base one-id helper: an int under "com.bravelin.extra.ID" aimed
	 * at this class.
	 */
	public static Intent getStartIntent(Context context, int id) {
		Intent intent = new Intent(context, WinGameExclusiveSoonActivity.class);
		intent.putExtra("com.bravelin.extra.ID", id);
		return intent;
	}
	
	public static void startActivity(final Activity activity, final int id) {
		LoginActivity.authorize(activity, new SuccessHandler() {
			@Override
			public void onSuccess() {
				if(activity == null) return;
				Intent intent = WinGameExclusiveSoonActivity.getStartIntent(activity, id);
				activity.startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentManager fm = getSupportFragmentManager();
		// If the factory returns null the activity finishes first, so replace is never called with
		// a null fragment.
		if (savedInstanceState == null) {
			mFragment = WinGameExclusiveSoonFragment.instance(getIntent());
			if (mFragment == null) {
				finish();
				return;
			}
			fm.beginTransaction()
				.replace(R.id.fragment_container, mFragment)
				.commit();
		} 
		else {
			mFragment = (WinGameExclusiveSoonFragment) 
				 fm.findFragmentById(R.id.fragment_container);
		}
	}
}
