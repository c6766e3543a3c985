/*
 * Shows one fragment for the Facebook-required step of the win game, opened for a store id. A
 * fresh start builds the fragment from the launch intent, marks it with the "facebook" mode and
 * puts it in the container; after recreation it only looks up the fragment the manager restored.
 */
package com.bravelin.view.activity.wingame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.view.fragment.wingame.BaseWinGameFragment;
import com.bravelin.view.fragment.wingame.WinGameFacebookRequiredFragment;

public class WinGameFacebookRequiredActivity extends BaseWinGameActivity {

    private BaseWinGameFragment mFragment;

    //
    // Public methods
    //

    public static Intent getStartIntent(final Context context, final int store_id) {
        return getStartIntent(context, WinGameFacebookRequiredActivity.class, store_id);
    }

    public static void startActivity(final Activity activity, final int store_id) {
        startActivity(activity, WinGameFacebookRequiredActivity.class, store_id);
    }

    //
    // Lifecycle
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentManager manager = getSupportFragmentManager();

        if (savedInstanceState == null) {
            mFragment = WinGameFacebookRequiredFragment.instance(getIntent());

            // No fragment means there is nothing to show, so the screen closes and return skips
            // the transaction.
            if (mFragment == null) {
                finish();
                return;
            }

            // Set in the fragment's own arguments before commit, so the mode stays with the
            // fragment when its state is restored.
            mFragment.getArguments().putString("com.bravelin.extra.MODE", "facebook");

            manager.beginTransaction()
                    .replace(R.id.fragment_container, mFragment)
                    .commit();
        } else {
            mFragment = (WinGameFacebookRequiredFragment) manager.findFragmentById(R.id.fragment_container);
        }
    }
}
