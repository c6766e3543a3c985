/*
 * Shows the Facebook-required fragment in its RSVP variant for a store id. The fragment class is
 * the same as on the plain Facebook-required screen; only the mode string set in its arguments
 * differs. After recreation the restored fragment is looked up instead of being built again.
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

public class WinGameFacebookRsvpRequiredActivity extends BaseWinGameActivity {

    private BaseWinGameFragment mFragment;

    //
    // Public methods
    //

    public static Intent getStartIntent(final Context context, final int store_id) {
        return getStartIntent(context, WinGameFacebookRsvpRequiredActivity.class, store_id);
    }

    public static void startActivity(final Activity activity, final int store_id) {
        startActivity(activity, WinGameFacebookRsvpRequiredActivity.class, store_id);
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

            if (mFragment == null) {
                finish();
                return;
            }

            // "facebook-rsvp" is what sets this screen apart. It is put into the arguments before
            // commit, so it persists with the fragment.
            mFragment.getArguments().putString("com.bravelin.extra.MODE", "facebook-rsvp");

            manager.beginTransaction()
                    .replace(R.id.fragment_container, mFragment)
                    .commit();
        } else {
            // Casts to the concrete class; if the container holds nothing, null passes through the
            // cast.
            mFragment = (WinGameFacebookRequiredFragment) manager.findFragmentById(R.id.fragment_container);
        }
    }
}
