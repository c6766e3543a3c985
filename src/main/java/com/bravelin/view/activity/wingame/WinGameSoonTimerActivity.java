/*
 * Hosts the win game's "soon" timer fragment for a store id. A first start creates it from the
 * launch intent and commits it; recreation only looks it up again.
 */
package com.bravelin.view.activity.wingame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.view.fragment.wingame.BaseWinGameFragment;
import com.bravelin.view.fragment.wingame.WinGameSoonTimerFragment;

public class WinGameSoonTimerActivity extends BaseWinGameActivity {

    private BaseWinGameFragment mFragment;

    //
    // Public methods
    //

    public static Intent getStartIntent(final Context context, final int store_id) {
        return getStartIntent(context, WinGameSoonTimerActivity.class, store_id);
    }

    public static void startActivity(final Activity activity, final int store_id) {
        startActivity(activity, WinGameSoonTimerActivity.class, store_id);
    }

    //
    // Lifecycle
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentManager manager = getSupportFragmentManager();

        if (savedInstanceState == null) {
            mFragment = WinGameSoonTimerFragment.instance(getIntent());

            // Without a fragment the container would stay empty, so the screen finishes and return
            // stops onCreate there.
            if (mFragment == null) {
                finish();
                return;
            }

            // replace clears whatever the container holds before adding, so only this fragment
            // ends up in it.
            manager.beginTransaction()
                    .replace(R.id.fragment_container, mFragment)
                    .commit();
        } else {
            mFragment = (WinGameSoonTimerFragment) manager.findFragmentById(R.id.fragment_container);
        }
    }
}
