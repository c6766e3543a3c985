/*
 * Opens a payment screen for a Transaction and hosts a PaymentFragment in the form container. The
 * transaction travels as an intent extra, and the fragment receives the whole extras bundle. The
 * theme is built and applied before the fragment is attached. Back presses go to the fragment
 * first, and only fall through to the default handling when it declines them.
 */
package com.bravelin.view.activity.shopv2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.data.UITheme;
import com.bravelin.apipublic.data.Transaction;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.fragment.shopv2.PaymentFragment;

public class PaymentActivity extends BaseActivity {

    private PaymentFragment mFragment;

    /**
     * The transaction goes under the DATA extra key. TransitionsHelper.setNone is applied to the
     * caller before startActivity, so it affects how this screen is opened.
     */
    public static void startActivity(Activity activity, Transaction data) {
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra("com.bravelin.extra.DATA", data);
        TransitionsHelper.setNone(activity);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product);
        // mUI must be assigned before setUI runs, because setUI returns early while it is null.
        mUI = UITheme.buildDefault(this, ViewHelper.isDarkMode(this, false));
        setUI();

        Bundle bundle = getIntent().getExtras();
        // Without extras there is nothing to give the fragment, so the screen closes itself. The
        // return keeps the fragment setup from running.
        if (bundle == null) {
            finish();
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        // A fragment is created only on the first creation. After recreation the fragment manager
        // has already restored one, and the field is pointed at it instead of replacing it with a
        // fresh instance that would lose its state.
        if (savedInstanceState == null) {
            mFragment = PaymentFragment.instance(bundle);
            fm.beginTransaction().replace(R.id.form, mFragment).commit();

        } else {
            mFragment = (PaymentFragment) fm.findFragmentById(R.id.form);
        }
    }

    private void setUI() {
        if (mUI == null)
            return;
        BaseActivity.setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());
        // In dark mode the frame uses the theme background. In light mode it uses the fixed
        // gray_f7 color.
        ViewHelper.setBackgroundColorInt(
                findViewById(R.id.frame), mUI.isDark() ? mUI.getBackgroundColor() : ContextCompat.getColor(this, R.color.gray_f7)
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        setLeftIconColor(ContextCompat.getColor(this, R.color.text_black));
    }

    @Override
    public void onBackPressed() {
        // True from the fragment means it consumed the press, for example by handling an inner
        // step. False lets the activity close normally.
        if (mFragment != null && mFragment.onBackPressed())
            return;

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

}
