/*
 * Hosts the already-played fragment for an exclusive-code game. It is launched with only a game id
 * through the base helpers, which run login authorization before opening it.
 */
package com.bravelin.view.activity.wingame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.view.fragment.wingame.BaseWinGameFragment;
import com.bravelin.view.fragment.wingame.WinGameExclusiveCodeAlreadyPlayedFragment;

public class WinGameExclusiveCodeAlreadyPlayedActivity extends BaseWinGameActivity {
	private BaseWinGameFragment mFragment;
	
	public static Intent getStartIntent(Context context, int id) {
		return BaseWinGameActivity.getStartIntent(context, WinGameExclusiveCodeAlreadyPlayedActivity.class, id);
	}
	
	public static void startActivity(Activity activity, int id) {
		BaseWinGameActivity.startActivity(activity, WinGameExclusiveCodeAlreadyPlayedActivity.class, id);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentManager fm = getSupportFragmentManager();
		// A null savedInstanceState means a fresh start, so the fragment is built from the intent,
		// and the activity finishes without committing if the factory returns null. After
		// recreation the fragment manager has already restored the fragment into the container, so
		// it is only looked up.
		if (savedInstanceState == null) {
			mFragment = WinGameExclusiveCodeAlreadyPlayedFragment.instance(getIntent());
			if (mFragment == null) {
				finish();
				return;
			}
			fm.beginTransaction()
				.replace(R.id.fragment_container, mFragment)
				.commit();
		} 
		else {
			mFragment = (WinGameExclusiveCodeAlreadyPlayedFragment) 
				 fm.findFragmentById(R.id.fragment_container);
		}
	}
}
