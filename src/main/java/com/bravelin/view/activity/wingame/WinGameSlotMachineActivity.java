/*
 * Hosts the slot-machine game fragment for a store and prize id and reports itself to statistics
 * as "Game". onCreate creates the fragment from the launch intent on a first start or reuses the
 * restored one. The two overrides at the end set the statistics event name and opt in to sending
 * on pause.
 */
package com.bravelin.view.activity.wingame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.view.fragment.wingame.BaseWinGameSessionFragment;
import com.bravelin.view.fragment.wingame.WinGameSlotMachineFragment;

public class WinGameSlotMachineActivity extends BaseWinGameActivity {

    private BaseWinGameSessionFragment mFragment;

    //
    // Public methods
    //

    public static Intent getStartIntent(final Context context, final int store_id, final int prize_id) {
        // Forwards both ids, with this class as target, to the inherited builder.
        return getStartIntent(context, WinGameSlotMachineActivity.class, store_id, prize_id);
    }

    public static void startActivity(final Activity activity, final int store_id, final int prize_id) {
        startActivity(activity, WinGameSlotMachineActivity.class, store_id, prize_id);
    }

    //
    // Lifecycle
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentManager manager = getSupportFragmentManager();

        if (savedInstanceState == null) {
            mFragment = WinGameSlotMachineFragment.instance(getIntent());

            if (mFragment == null) {
                finish();
                return;
            }

            manager.beginTransaction()
                    .replace(R.id.fragment_container, mFragment)
                    .commit();
        } else {
            // The restored fragment, cast to the slot-machine class that was added on the first
            // start.
            mFragment = (WinGameSlotMachineFragment) manager.findFragmentById(R.id.fragment_container);
        }
    }

    //
    // Statistics
    //

    @Override
    public String getStatEventName() {
        return "Game";
    }

    @Override
    public boolean isSendingStatsOnPause() {
        // Returning true opts this screen in to the inherited send-on-pause behaviour.
        return true;
    }
}
