/*
 * Shows a PromoCodeFragment under a white action bar with the bottom toolbar hidden, and opens
 * only after login succeeds. The code given to startActivity travels in the
 * "com.bravelin.extra.DATA" extra. The fragment is built from the whole launch intent and can
 * refuse it, which closes the activity.
 */
package com.bravelin.view.activity.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.shop.PromoCodeFragment;

public class PromoCodeActivity extends BaseActivity {

    private Fragment mFragment;

    public static Intent getStartIntent(Context context, String data) {
        Intent i = new Intent(context, PromoCodeActivity.class);
        i.putExtra("com.bravelin.extra.DATA", data);
        return i;
    }

    public static void startActivity(final Activity activity, final String code) {
        LoginActivity.authorize(activity, new SuccessHandler() {
            @Override
            public void onSuccess() {
                // startActivity passes the activity to authorize without checking it, so the check
                // happens here before the intent is built.
                if (activity == null) {
                    return;
                }

                activity.startActivity(getStartIntent(activity, code));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupWhiteActionBar();

        setContentView(R.layout.activity_generic);
        // Called after setContentView so the toolbar from the inflated layout is the one being
        // hidden.
        toggleBottomToolbar(false);

        FragmentManager fm = getSupportFragmentManager();

        if (savedInstanceState == null) {
            mFragment = PromoCodeFragment.instance(getIntent());

            // PromoCodeFragment.instance can return null for this intent; the activity then closes
            // without adding any fragment.
            if (mFragment == null) {
                finish();
                return;
            }

            fm.beginTransaction().replace(R.id.form, mFragment).commit();
        } else {
            // After recreation the restored fragment is looked up by container id instead of being
            // created again.
            mFragment = fm.findFragmentById(R.id.form);
        }
    }

    @Override
    public String getStatEventName() {
        return "Promo";
    }

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }

}
