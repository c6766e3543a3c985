/*
 * Hosts the exclusive slot-machine fragment for one game session. It is opened with a game id and
 * a session id, which the base helpers store as ID and SESSIONID extras after login authorization.
 */
package com.bravelin.view.activity.wingame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.view.fragment.wingame.BaseWinGameSessionFragment;
import com.bravelin.view.fragment.wingame.WinGameExclusiveSlotMachineFragment;

public class WinGameExclusiveSlotMachineActivity extends BaseWinGameActivity {
	/**
	 * Typed as the session fragment base class, where most other win-game screens hold a plain
	 * win-game fragment.
	 */
	private BaseWinGameSessionFragment mFragment;
	
	public static Intent getStartIntent(Context context, int id, int session_id) {
		return BaseWinGameActivity.getStartIntent(context, WinGameExclusiveSlotMachineActivity.class, id, session_id);
	}
	
	public static void startActivity(Activity activity, int id, int session_id) {
		BaseWinGameActivity.startActivity(activity, WinGameExclusiveSlotMachineActivity.class, id, session_id);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentManager fm = getSupportFragmentManager();
		// A fresh start builds the fragment from the intent and finishes if that gives null;
		// otherwise the restored fragment is reused.
		if (savedInstanceState == null) {
			mFragment = WinGameExclusiveSlotMachineFragment.instance(getIntent());
			if (mFragment == null) {
				finish();
				return;
			}
			fm.beginTransaction()
				.replace(R.id.fragment_container, mFragment)
				.commit();
		} 
		else {
			mFragment = (WinGameExclusiveSlotMachineFragment) 
				 fm.findFragmentById(R.id.fragment_container);
		}
	}
}
