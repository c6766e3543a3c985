/*
 * Shows the "won already" promo fragment on the claim-prize screen, set up like the other promo
 * result screens: dark layout, black left icon, claim-prize title, bottom toolbar toggled off and
 * a blurred background. The start helpers need only an activity or context, since no extras are
 * added.
 */
package com.bravelin.view.activity.wingame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.fragment.wingame.WinGamePromoWonAlreadyFragment;

public class WinGamePromoWonAlreadyActivity extends BaseActivity {

    private Fragment mFragment;

    //
    // Public methods
    //

    public static Intent getStartIntent(final Context context) {
        return new Intent(context, WinGamePromoWonAlreadyActivity.class);
    }

    public static void startActivity(final Activity activity) {
        // Launches directly from the caller, with no session checks.
        activity.startActivity(getStartIntent(activity));
    }

    //
    // Lifecycle
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_win_game_dark);

        setLeftIconColor(ContextCompat.getColor(this, R.color.text_black));
        setTitle(R.string.claim_prize);

        toggleBottomToolbar(false);

        // Looked up after setContentView, which supplies the bg_image view.
        final ImageView backgroundImageView = findViewById(R.id.bg_image);

        ViewHelper.setPicassoFullScreen(backgroundImageView, R.drawable.bg_blured);

        final FragmentManager manager = getSupportFragmentManager();

        if (savedInstanceState == null) {
            mFragment = WinGamePromoWonAlreadyFragment.instance(getIntent());

            // A null fragment from the factory ends the screen before anything is committed.
            if (mFragment == null) {
                finish();
                return;
            }

            manager.beginTransaction()
                    .replace(R.id.fragment_container, mFragment)
                    .commit();
        } else {
            // Plain Fragment type, so no cast is needed when reading the restored instance back.
            mFragment = manager.findFragmentById(R.id.fragment_container);
        }
    }
}
