/*
 * Hosts one win-game fragment for a game session that is launched with a game id and a session id
 * through the shared base helpers, so login authorization runs before it opens. On first creation
 * the fragment is built from the launching intent, and the activity finishes at once if none can
 * be built. On recreation it takes back the fragment that the fragment manager restored instead of
 * adding a second one.
 */
package com.bravelin.view.activity.wingame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.view.fragment.wingame.BaseWinGameFragment;
import com.bravelin.view.fragment.wingame.WinGameExclusiveCodeFragment;

public class WinGameExclusiveClaimSentActivity extends BaseWinGameActivity {
	private BaseWinGameFragment mFragment;
	
	public static Intent getStartIntent(Context context, int id, int session_id) {
		return BaseWinGameActivity.getStartIntent(context, WinGameExclusiveClaimSentActivity.class, id, session_id);
	}
	
	public static void startActivity(Activity activity, int id, int session_id) {
		BaseWinGameActivity.startActivity(activity, WinGameExclusiveClaimSentActivity.class, id, session_id);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentManager fm = getSupportFragmentManager();
		if (savedInstanceState == null) {
			mFragment = WinGameExclusiveCodeFragment.instance(getIntent());
			if (mFragment == null) {
				finish();
				return;
			}
			fm.beginTransaction()
				.replace(R.id.fragment_container, mFragment)
				.commit();
		} 
		else {
			mFragment = (WinGameExclusiveCodeFragment) 
				 fm.findFragmentById(R.id.fragment_container);
		}
	}
}
