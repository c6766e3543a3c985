/*
 * Launches and hosts a screen that shows a CuratedV1Fragment for an optional event tag id and
 * title postfix. The launch helpers pack both values into intent extras, and onCreate hands the
 * whole extras bundle to the fragment as its arguments. The activity applies a default theme
 * chosen by dark mode, then either adds a new fragment or picks up the one the fragment manager
 * restored. Back presses reach the fragment first.
 */
package com.bravelin.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.fragment.CuratedV1Fragment;

public class CuratedV1Activity extends BaseActivity {

    private CuratedV1Fragment mFragment;

    /**
     * These extras are what CuratedV1Fragment receives, since onCreate passes the entire extras
     * bundle to it as arguments.
     */
    public static Intent getStartIntent(Context context, int eventTagId, String titlePostfix) {
        Intent intent = new Intent(context, CuratedV1Activity.class);
        intent.putExtra("com.bravelin.extra.ID", eventTagId);
        intent.putExtra("com.bravelin.extra.KEY", titlePostfix);
        return intent;
    }

    public static void startActivity(Context context, int eventTagId) {
        // A null postfix is stored as a null string extra.
        startActivity(context, eventTagId, null);
    }


    public static void startActivity(Context context, String titlePostfix) {
        // A tag id of 0 is passed when only a postfix is given.
        startActivity(context, 0, titlePostfix);
    }

    public static void startActivity(Context context, int eventTagId, String titlePostfix) {
        // A null context makes the call do nothing instead of throwing.
        if (context == null) return;
        context.startActivity(getStartIntent(context, eventTagId, titlePostfix));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing intent or empty extras gives null arguments, which are handed to the fragment
        // unchanged.
        final Bundle arguments = intent == null ? null : intent.getExtras();

        mUI = UITheme.buildDefault(this, ViewHelper.isDarkMode(this, false));

        setContentView(R.layout.activity_curated_v1);

        FragmentManager fm = getSupportFragmentManager();
        // Only on first creation; after recreation the framework has already re-attached the
        // fragment, and replacing it would drop its restored state.
        if (savedInstanceState == null) {
            mFragment = CuratedV1Fragment.instance(arguments);

            //set the fragment initially
            fm.beginTransaction().replace(R.id.form, mFragment).commit();

        } else {
            mFragment = (CuratedV1Fragment) fm.findFragmentById(R.id.form);
        }
        setDrawerTop();
    }

    @Override
    public void onBackPressed() {
        // If the fragment reports it handled the press, the activity stays open.
        if (mFragment != null && mFragment.onBackPressed())
            return;
        super.onBackPressed();
    }

    @Override
    public String getChangesScreen() {
        return "curated";
    }
}
