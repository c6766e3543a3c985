/*
 * Hosts the already-used fragment for an exclusive code and passes a game id and the code string
 * to it through the launching intent. The launch waits on login authorization.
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
import com.bravelin.view.fragment.wingame.WinGameExclusiveCodeAlreadyUsedFragment;

public class WinGameExclusiveCodeAlreadyUsedActivity extends BaseWinGameActivity {
	private BaseWinGameFragment mFragment;
	
	/**
	 * The code string is stored under "com.bravelin.extra.DATA" beside the int ID, since the base
	 * intent helpers have no slot for it.
	 */
	public static Intent getStartIntent(Context context, int id, String code) {
		Intent intent = new Intent(context, WinGameExclusiveCodeAlreadyUsedActivity.class);
		intent.putExtra("com.bravelin.extra.ID", id);
		intent.putExtra("com.bravelin.extra.DATA", code);
		return intent;
	}
	
	/**
	 * This repeats the base authorization pattern: the intent is built and started only in
	 * onSuccess, and nothing happens if the activity passed in is null.
	 */
	public static void startActivity(final Activity activity, final int id, final String code) {
		LoginActivity.authorize(activity, new SuccessHandler() {
			@Override
			public void onSuccess() {
				if(activity == null) return;
				Intent intent = WinGameExclusiveCodeAlreadyUsedActivity.getStartIntent(activity, id, code);
				activity.startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentManager fm = getSupportFragmentManager();
		// On a fresh start, a null fragment from the factory finishes the activity before any
		// transaction; on recreation the restored fragment is reused, not added again.
		if (savedInstanceState == null) {
			mFragment = WinGameExclusiveCodeAlreadyUsedFragment.instance(getIntent());
			if (mFragment == null) {
				finish();
				return;
			}
			fm.beginTransaction()
				.replace(R.id.fragment_container, mFragment)
				.commit();
		} 
		else {
			mFragment = (WinGameExclusiveCodeAlreadyUsedFragment) 
				 fm.findFragmentById(R.id.fragment_container);
		}
	}
}
