/*
 * Shows the user's transactions in a TransactionsFragment behind login, titled with the shop
 * points string and with the bottom toolbar hidden. The fragment container is pushed below the
 * toolbar by its height. Each restart from the stopped state asks the fragment to reload.
 */
package com.bravelin.view.activity.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.shop.TransactionsFragment;

public class TransactionsActivity extends BaseActivity {

    public static void startActivity(final Activity activity) {
        if (activity == null) {
            return;
        }

        LoginActivity.authorize(activity, new SuccessHandler() {
            @Override
            public void onSuccess() {
                // This second null check runs inside the callback, after authorization, on the
                // same captured activity as the first.
                if (activity == null) {
                    return;
                }
                activity.startActivity(new Intent(activity, TransactionsActivity.class));
            }
        });
    }

    private TransactionsFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transactions);
        setTitle(R.string.shop_appic_points);

        toggleBottomToolbar(false);

        // The form's top margin equals the toolbar height, so the first rows start below the
        // toolbar rather than under it.
        ViewHelper.setMarginTop(findViewById(R.id.form), Tools.getToolbarHeight(this));

        FragmentManager fm = getSupportFragmentManager();

        if (savedInstanceState == null) {
            mFragment = TransactionsFragment.instance();
            fm.beginTransaction().replace(R.id.form, mFragment).commit();
        } else {
            // Keeping the reference after recreation lets onRefresh still reach the restored
            // fragment.
            mFragment = (TransactionsFragment) fm.findFragmentById(R.id.form);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // On returning to this screen the list is reloaded rather than left as it was loaded in
        // onCreate.
        onRefresh();
    }

    public void onRefresh() {
        // mFragment is null when the lookup after recreation finds no fragment, and the refresh is
        // then skipped.
        if (mFragment != null) {
            mFragment.onRefresh();
        }
    }

    @Override
    public String getStatEventName() {
        return "Points";
    }

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }

}
