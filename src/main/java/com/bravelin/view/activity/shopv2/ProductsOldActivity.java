/*
 * Shows the legacy shop screen by hosting a ProductsOldFragment, and offers static entry points
 * that open it. Two of these starters run only after LoginActivity.authorize reports success.
 * startActivityFinishAffinity opens the screen directly and clears the activities beneath the
 * caller. The fragment is kept in mFragment so restart and back events can be handed on to it, and
 * each resume resets the shop count held by PointsManager.
 */
package com.bravelin.view.activity.shopv2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.contracts.search.SearchFilter;
import com.bravelin.api.data.UITheme;
import com.bravelin.shop.PointsManager;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.shopv2.ProductsOldFragment;

public class ProductsOldActivity extends BaseActivity {

    private ProductsOldFragment mFragment;

    /**
     * Opens the shop only after authorization succeeds. A positive event id becomes a SearchFilter
     * holding that single id, so 12 gives event_ids [12]. Null, zero or negative ids leave the
     * filter null, so 0 gives no filter.
     */
    public static void startActivity(Activity activity, final Integer queryParameterEvent)
    {
        if (activity == null)
            return;

        LoginActivity.authorize(activity, new SuccessHandler()
        {
            @Override
            public void onSuccess()
            {
                SearchFilter filter = null;
                if (queryParameterEvent != null && queryParameterEvent > 0)
                {
                    filter = new SearchFilter();
                    filter.event_ids.add(queryParameterEvent);
                }
                Intent intent = IntentStarterActivity.getShopStartIntent(activity, filter, null);
                TransitionsHelper.setNone(activity);
                activity.startActivity(intent);
            }
        });
    }

    public static void startActivity(Activity activity)
    {
        if (activity == null)
            return;

        LoginActivity.authorize(activity, new SuccessHandler()
        {
            @Override
            public void onSuccess()
            {
                Intent intent = new Intent(activity, ProductsOldActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Skips authorization. finishAffinity then finishes the caller together with the activities
     * below it in the task that share its affinity, so pressing back from the shop does not return
     * to them.
     */
    public static void startActivityFinishAffinity(Activity activity)
    {
        if (activity == null)
            return;

        Intent intent = new Intent(activity, ProductsOldActivity.class);

        TransitionsHelper.setNone(activity);
        activity.startActivity(intent);

        ActivityCompat.finishAffinity(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mUI = UITheme.buildDefault(this, ViewHelper.isDarkMode(this, false));

        setContentView(R.layout.activity_products_old);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // A fresh create adds a new fragment. After recreation the FragmentManager has already
        // restored it, so the existing instance is looked up instead of a duplicate being added.
        if (savedInstanceState == null)
            fragmentManager.beginTransaction().replace(R.id.form, mFragment = ProductsOldFragment.instance()).commit();
        else
            mFragment = (ProductsOldFragment) fragmentManager.findFragmentById(R.id.form);

        getBottomToolbar().setShopActive(false);
        getBottomToolbar().setShopBadge(0);

        setUI();
    }

    private void setUI()
    {
        Activity activity = getActivity();
        if (activity == null)
            return;
    }

    @Override
    protected void onResume() {
        super.onResume();

        setUI();

        // Runs on every resume, not only the first, so the count is cleared again whenever the
        // shop comes back to the foreground.
        PointsManager.getInstance().setShopCount(0);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (mFragment != null)
            mFragment.onRestart();
    }

    @Override
    public void onBackPressed()
    {
        // The fragment gets the back press first, and a true return means it consumed it. The
        // default back behaviour runs only when there is no fragment or the fragment declined.
        if (mFragment == null || !mFragment.onBackPressed())
            super.onBackPressed();
    }

    @Override
    public String getStatEventName()
    {
        return "Shop";
    }

    @Override
    public boolean isSendingStatsOnPause()
    {
        return true;
    }

    @Override
    public String getChangesScreen()
    {
        return "shop";
    }
}
