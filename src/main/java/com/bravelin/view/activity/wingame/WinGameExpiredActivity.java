/*
 * Hosts the expired-game fragment, opened with a game id through the base helpers after login
 * authorization. getActivityClass picks this screen for links of the form /wingame/id/expired/.
 */
package com.bravelin.view.activity.wingame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.view.fragment.wingame.BaseWinGameFragment;
import com.bravelin.view.fragment.wingame.WinGameExpiredFragment;

public class WinGameExpiredActivity extends BaseWinGameActivity {
	private BaseWinGameFragment mFragment;
	
	public static Intent getStartIntent(Context context, int id) {
		return BaseWinGameActivity.getStartIntent(context, WinGameExpiredActivity.class, id);
	}
	
	public static void startActivity(Activity activity, int id) {
		BaseWinGameActivity.startActivity(activity, WinGameExpiredActivity.class, id);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentManager fm = getSupportFragmentManager();
		// A fresh start builds the fragment from the intent and finishes if none is produced;
		// recreation reuses the restored fragment.
		if (savedInstanceState == null) {
			mFragment = WinGameExpiredFragment.instance(getIntent());
			if (mFragment == null) {
				finish();
				return;
			}
			fm.beginTransaction()
				.replace(R.id.fragment_container, mFragment)
				.commit();
		} 
		else {
			mFragment = (WinGameExpiredFragment) 
				 fm.findFragmentById(R.id.fragment_container);
		}
	}
}
