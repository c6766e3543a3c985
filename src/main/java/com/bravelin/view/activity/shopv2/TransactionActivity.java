/*
 * Shows one shop transaction in a TransactionFragment built from the launching intent's extras,
 * which carry the id under com.bravelin.extra.ID. The activity closes itself when started with no
 * extras. Back always leads to the shop products screen rather than the previous activity.
 */
package com.bravelin.view.activity.shopv2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.fragment.shopv2.TransactionFragment;

public class TransactionActivity extends BaseActivity {

    private TransactionFragment mFragment;

    public static void startActivity(Activity activity, String id)
    {
        Intent intent = new Intent(activity, TransactionActivity.class);
        intent.putExtra("com.bravelin.extra.ID", id);

        TransitionsHelper.setNone(activity);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product);

        // mUI must be built and the layout set before setUI, which reads mUI and looks up
        // R.id.frame. The theme is applied even when the extras check below then finishes the
        // activity.
        mUI = UITheme.buildDefault(this, ViewHelper.isDarkMode(this, false));

        setUI();

        Bundle extras = getIntent().getExtras();
        if (extras == null)
        {
            finish();
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        if (savedInstanceState == null) {
            // The whole extras bundle is handed to the fragment. After recreation the restored
            // fragment is looked up rather than added a second time.
            fragmentManager.beginTransaction().replace(R.id.form, mFragment = TransactionFragment.instance(extras)).commit();
        } else {
            mFragment = (TransactionFragment) fragmentManager.findFragmentById(R.id.form);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from being shown.
        return false;
    }

    private void setUI()
    {
        if (mUI == null)
            return;

        setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());

        ViewHelper.setBackgroundColorInt(findViewById(R.id.frame), mUI.getBackgroundColor());
    }

    @Override
    public void onBackPressed()
    {
        ProductsActivity.startActivityFinishAffinity(TransactionActivity.this);
    }

    @Override
    public String getStatEventName()
    {
        return "Shop Transaction";
    }

    @Override
    public boolean isSendingStatsOnPause()
    {
        return true;
    }
}
