/*
 * Shows the exclusive-code fragment for one game and hands it both the game id and a code string
 * through the launching intent. Startup follows the pattern of the other win-game screens. On
 * first creation the fragment is built from the intent, and the activity finishes if that yields
 * nothing. After recreation the restored fragment is reused.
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
import com.bravelin.view.fragment.wingame.WinGameExclusiveCodeFragment;

public class WinGameExclusiveCodeActivity extends BaseWinGameActivity {
	private BaseWinGameFragment mFragment;
	
	/**
	 * This class builds its own intent because the base helpers carry no code; the code string
	 * goes under "com.bravelin.extra.DATA" next to the int ID.
	 */
	public static Intent getStartIntent(Context context, int id, String code) {
		Intent intent = new Intent(context, WinGameExclusiveCodeActivity.class);
		intent.putExtra("com.bravelin.extra.ID", id);
		intent.putExtra("com.bravelin.extra.DATA", code);
		return intent;
	}
	
	/**
	 * Only onSuccess builds and starts the intent, so the screen opens after authorization
	 * succeeds; a null activity is ignored.
	 */
	public static void startActivity(final Activity activity, final int id, final String code) {
		LoginActivity.authorize(activity, new SuccessHandler() {
			@Override
			public void onSuccess() {
				if(activity == null) return;
				Intent intent = WinGameExclusiveCodeActivity.getStartIntent(activity, id, code);
				activity.startActivity(intent);
			}
		});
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
