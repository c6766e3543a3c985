/*
 * Hosts the lost-game fragment for a given store and prize. The launch helpers forward both ids to
 * the inherited builders. onCreate creates the fragment from the intent on a first start, or picks
 * up the restored one after recreation.
 */
package com.bravelin.view.activity.wingame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.view.fragment.wingame.BaseWinGameSessionFragment;
import com.bravelin.view.fragment.wingame.WinGameLostFragment;

public class WinGameLostActivity extends BaseWinGameActivity {

    private BaseWinGameSessionFragment mFragment;

    //
    // Public methods
    //

    public static Intent getStartIntent(final Context context, final int store_id, final int prize_id) {
        // Forwards both ids, with this class as target, to the inherited builder.
        return getStartIntent(context, WinGameLostActivity.class, store_id, prize_id);
    }

    public static void startActivity(final Activity activity, final int store_id, final int prize_id) {
        startActivity(activity, WinGameLostActivity.class, store_id, prize_id);
    }

    //
    // Lifecycle
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentManager manager = getSupportFragmentManager();

        // Only a fresh start adds the fragment. On recreation the manager has already restored it,
        // and replacing it again would drop that instance and its state.
        if (savedInstanceState == null) {
            mFragment = WinGameLostFragment.instance(getIntent());

            if (mFragment == null) {
                finish();
                return;
            }

            manager.beginTransaction()
                    .replace(R.id.fragment_container, mFragment)
                    .commit();
        } else {
            mFragment = (WinGameLostFragment) manager.findFragmentById(R.id.fragment_container);
        }
    }
}
