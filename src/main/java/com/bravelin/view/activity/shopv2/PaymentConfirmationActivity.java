/*
 * Opens a payment confirmation screen for a Transaction passed as an intent extra and hosts a
 * PaymentConfirmationFragment built from those extras. No theme is applied here. The fragment is
 * created only on first launch and looked up again after recreation, and back presses reach it
 * first.
 */
package com.bravelin.view.activity.shopv2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.apipublic.data.Transaction;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.fragment.shopv2.PaymentConfirmationFragment;

public class PaymentConfirmationActivity extends BaseActivity {

    private PaymentConfirmationFragment mFragment;

    /**
     * The transaction is stored under the same DATA key the fragment receives in its bundle.
     * Transitions are disabled on the caller before launch.
     */
    public static void startActivity(Activity activity, Transaction data) {
        Intent intent = new Intent(activity, PaymentConfirmationActivity.class);
        intent.putExtra("com.bravelin.extra.DATA", data);
        TransitionsHelper.setNone(activity);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product);

        Bundle bundle = getIntent().getExtras();
        // A missing extras bundle ends the screen at once, because the fragment cannot be built
        // without it.
        if (bundle == null) {
            finish();
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        // On recreation the fragment restored by the manager is reused rather than replaced.
        if (savedInstanceState == null) {
            mFragment = PaymentConfirmationFragment.instance(bundle);
            fm.beginTransaction().replace(R.id.form, mFragment).commit();

        } else {
            mFragment = (PaymentConfirmationFragment) fm.findFragmentById(R.id.form);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setLeftIconColor(ContextCompat.getColor(this, R.color.text_black));
    }

    @Override
    public void onBackPressed() {
        // The fragment may swallow the back press by returning true.
        if (mFragment != null && mFragment.onBackPressed())
            return;

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No options menu is created.
        return false;
    }

}
