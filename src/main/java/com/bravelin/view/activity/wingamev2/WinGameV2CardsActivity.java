/*
 * Places a WinGameV2CardsFragment built from the launching intent into R.id.form, and keeps it in
 * the inherited mFragment that the base onBackPressed asks first.
 */
package com.bravelin.view.activity.wingamev2;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.view.fragment.wingamev2.WinGameV2CardsFragment;

/**
 * Play wingame v2 - cards.
 */

public class WinGameV2CardsActivity extends BaseWinGameV2Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final FragmentManager fragmentManager = getSupportFragmentManager();

        if (savedInstanceState == null)
        {
            mFragment = WinGameV2CardsFragment.instance(getIntent());
            if (mFragment == null)
            {
                // This is Activity's own finish(), not the static overloads, so no close deeplink
                // opens when the factory returns null.
                finish();
                return;
            }

            fragmentManager.beginTransaction().replace(R.id.form, mFragment).commit();
        } else
            mFragment = (WinGameV2CardsFragment)fragmentManager.findFragmentById(R.id.form);
    }
}
