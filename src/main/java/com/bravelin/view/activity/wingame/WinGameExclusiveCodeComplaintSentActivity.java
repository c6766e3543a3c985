/*
 * Hosts the complaint-sent fragment for an exclusive-code game. It is opened with a game id
 * through the base helpers, which run login authorization first.
 */
package com.bravelin.view.activity.wingame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.view.fragment.wingame.BaseWinGameFragment;
import com.bravelin.view.fragment.wingame.WinGameExclusiveCodeComplaintSentFragment;

public class WinGameExclusiveCodeComplaintSentActivity extends BaseWinGameActivity {
	private BaseWinGameFragment mFragment;
	
	public static Intent getStartIntent(Context context, int id) {
		return BaseWinGameActivity.getStartIntent(context, WinGameExclusiveCodeComplaintSentActivity.class, id);
	}
	
	public static void startActivity(Activity activity, int id) {
		BaseWinGameActivity.startActivity(activity, WinGameExclusiveCodeComplaintSentActivity.class, id);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FragmentManager fm = getSupportFragmentManager();
		// A fresh start builds the fragment from the intent and finishes early if none results. A
		// recreated instance reuses the fragment the fragment manager restored into the container,
		// so the container never receives it twice.
		if (savedInstanceState == null) {
			mFragment = WinGameExclusiveCodeComplaintSentFragment.instance(getIntent());
			if (mFragment == null) {
				finish();
				return;
			}
			fm.beginTransaction()
				.replace(R.id.fragment_container, mFragment)
				.commit();
		} 
		else {
			mFragment = (WinGameExclusiveCodeComplaintSentFragment) 
				 fm.findFragmentById(R.id.fragment_container);
		}
	}
}
