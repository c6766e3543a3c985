/*
 * Hosts a curated listing fragment whose title, search filter and seed travel in intent extras.
 * Every startActivity overload ends in the one that builds the intent through getStartIntent. A
 * text title is passed with title resource 0, and a resource title with null text. onCreate builds
 * a default UI theme from the current dark-mode setting, then creates the fragment from the extras
 * on first launch or reuses the restored one. Back presses go to the fragment first.
 */
package com.bravelin.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.contracts.search.SearchFilter;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.fragment.CuratedFragment;

@SuppressWarnings("unused,deprecation")
public class CuratedActivity extends BaseActivity {

    private CuratedFragment mFragment;

    public static Intent getStartIntent(final Context context, int titleResId, String titleText, SearchFilter filter, Long seed) {
        Intent intent = new Intent(context, CuratedActivity.class);
        intent.putExtra("com.bravelin.extra.ID", titleResId);
        intent.putExtra("com.bravelin.extra.KEY", titleText);
        intent.putExtra("com.bravelin.extra.DATA", filter);
        intent.putExtra("com.bravelin.extra.SEED", seed);
        return intent;
    }

    public static void startActivity(final Context context, int titleResId, SearchFilter filter, Long seed) {
        startActivity(context, titleResId, null, filter, seed);
    }

    public static void startActivity(final Context context, String titleText, SearchFilter filter, Long seed) {
        startActivity(context, 0, titleText, filter, seed);
    }

    public static void startActivity(final Context context, int titleResId, String titleText, SearchFilter filter, Long seed) {
        // A null context starts nothing.
        if (context == null) return;

        context.startActivity(getStartIntent(context, titleResId, titleText, filter, seed));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent == null ? null : intent.getExtras();

        boolean darkMode = ViewHelper.isDarkMode(this, false);
        // The theme is built on each creation, so a recreated activity reads the dark-mode setting
        // afresh.
        mUI = UITheme.buildDefault(this, darkMode);

        setContentView(R.layout.activity_curated);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the manager has already restored the fragment, so it is fetched rather
        // than replaced, which keeps its state.
        if (savedInstanceState == null) {
            //noinspection ConstantConditions
            fm.beginTransaction().replace(R.id.form, mFragment = CuratedFragment.instance(extras)).commit();
        } else {
            mFragment = (CuratedFragment) fm.findFragmentById(R.id.form);
        }
    }

    @Override
    public void onBackPressed() {
        // A true return from the fragment consumes the press; a missing fragment or false return
        // falls through to the default behaviour.
        if (mFragment != null
                && mFragment.onBackPressed()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public String getChangesScreen() {
        return "curated";
    }
}
