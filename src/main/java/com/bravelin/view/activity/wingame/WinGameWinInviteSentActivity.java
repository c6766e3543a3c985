/*
 * Shows one fragment, built by WinGameWinInviteSentFragment.instance from the launching intent, in
 * R.id.fragment_container. The static helpers give BaseWinGameActivity this class as the launch
 * target.
 */
package com.bravelin.view.activity.wingame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.view.fragment.wingame.BaseWinGameSessionFragment;
import com.bravelin.view.fragment.wingame.WinGameWinInviteSentFragment;

/**
 * Player won invite, invite sent successfully
 */
public class WinGameWinInviteSentActivity extends BaseWinGameActivity
{
    /**
     * Set in both branches of onCreate: to the new fragment on a fresh start, or to the one
     * restored in the container.
     */
    private BaseWinGameSessionFragment mFragment;

    /**
     * Same base builder as the other screens, differing only in the class passed, so the id and
     * session id extras match.
     */
    public static Intent getStartIntent(Context context, int id, int sessionId) { return BaseWinGameActivity.getStartIntent(context, WinGameWinInviteSentActivity.class, id, sessionId); }

    /**
     * Start activity from other activity
     */
    public static void startActivity(final Activity activity, final int id, final int sessionId) { BaseWinGameActivity.startActivity(activity, WinGameWinInviteSentActivity.class, id, sessionId); }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // A null bundle means a fresh start. On recreation the FragmentManager restores the
        // fragment itself, and adding another would stack a duplicate.
        if (savedInstanceState == null)
        {
            mFragment = WinGameWinInviteSentFragment.instance(getIntent());
            // Closes immediately when the intent yields no fragment; return keeps the commit from
            // running.
            if (mFragment == null)
            {
                finish();
                return;
            }

            fragmentManager.beginTransaction().replace(R.id.fragment_container, mFragment).commit();
        } else
            mFragment = (WinGameWinInviteSentFragment)fragmentManager.findFragmentById(R.id.fragment_container);
    }

}
