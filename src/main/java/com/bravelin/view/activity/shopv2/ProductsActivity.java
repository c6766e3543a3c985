/*
 * Shop product list screen. The launchers require login through LoginActivity.authorize before
 * opening, or in one case switch tasks directly. onCreate hosts a ProductsFragment, marks the shop
 * state on the bottom toolbar, and shows a points popup only while the timed preference mPopupPerf
 * says it is time. The close button advances that preference. The theme is rebuilt on every
 * resume. Voice search goes out through the speech recognizer, and its first result is handed to
 * the fragment. The popup's visibility follows the bottom toolbar.
 */
package com.bravelin.view.activity.shopv2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.contracts.search.SearchFilter;
import com.bravelin.api.data.UITheme;
import com.bravelin.shop.PointsManager;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.preferences.PreferenceTimed;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.shopv2.ProductsFragment;

import java.util.ArrayList;
import java.util.Locale;

public class ProductsActivity extends BaseActivity implements View.OnClickListener {

    private ProductsFragment mFragment;
    private PreferenceTimed mPopupPerf;
    private View mRoot, mPopup, mPopupClose;
    /**
     * Request code that links promptSpeechInput to its result in onActivityResult.
     */
    private final int REQ_CODE_SPEECH_INPUT = 100;
    private TextView mPopupText;

    public static void startActivity(final Activity activity, final SearchFilter searchFilter, final String productId) {
        if (activity == null)
            return;

        LoginActivity.authorize(activity, new SuccessHandler() {
            @Override
            public void onSuccess() {
                Intent intent;
                // With no filter and no product id, the plain list opens. Otherwise
                // IntentStarterActivity builds the shop intent, and only that branch disables
                // transitions.
                if (searchFilter == null && TextUtils.isEmpty(productId)) {
                    intent = new Intent(activity, ProductsActivity.class);
                } else {
                    intent = IntentStarterActivity.getShopStartIntent(activity, searchFilter, productId);
                    TransitionsHelper.setNone(activity);
                }
                activity.startActivity(intent);
            }
        });
    }

    public static void startActivity(final Activity activity) {
        if (activity == null)
            return;

        LoginActivity.authorize(activity, new SuccessHandler() {
            @Override
            public void onSuccess() {
                Intent intent = new Intent(activity, ProductsActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Opens the list, then finishAffinity finishes the caller and the activities below it in the
     * task that share its affinity.
     */
    public static void startActivityFinishAffinity(Activity activity) {
        if (activity == null)
            return;

        Intent intent = new Intent(activity, ProductsActivity.class);
        TransitionsHelper.setNone(activity);
        activity.startActivity(intent);

        ActivityCompat.finishAffinity(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUI = UITheme.buildDefault(this, ViewHelper.isDarkMode(this, false));
        setContentView(R.layout.activity_products);
        mRoot = findViewById(R.id.frame);

        mPopupPerf = new PreferenceTimed(this, "com.bravelin.PRODUCTS_POPUP_V3", 0, 1);
        mPopup = findViewById(R.id.popup);
        mPopupText = findViewById(R.id.popup_text);
        mPopupClose = findViewById(R.id.popup_close);
        // The popup text is a string resource rendered as HTML.
        ViewHelper.setOrHide(mPopupText, Html.fromHtml(getString(R.string.products_toolbar_points_text)));
        ViewHelper.setClickListener(this, mPopupClose);

        // The popup is shown only when the timed preference reports it is time.
        ViewHelper.setVisible(mPopup, mPopupPerf.isTime());

        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            // The list fragment is built with no arguments.
            mFragment = ProductsFragment.instance(null);
            fm.beginTransaction().replace(R.id.form, mFragment).commit();

        } else {
            mFragment = (ProductsFragment) fm.findFragmentById(R.id.form);
        }

        getBottomToolbar().setShopActive(false);
        getBottomToolbar().setShopBadge(0);

        setUI();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.popup_close:
                // The timed preference is advanced before the popup collapses, so later isTime
                // checks, in onCreate and toggleBottomToolbar, read the updated state.
                mPopupPerf.advance();
                ViewHelper.collapse(mPopup, null);
                break;
        }
    }

    @Override
    protected boolean onCreateBottomOptionsMenu(Menu menu) {
        super.onCreateBottomOptionsMenu(menu);
        super.setTitleButtonActive(R.drawable.ic_shop_active);
        return true;
    }

    private void setUI() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        // The theme is rebuilt on each call, so a dark-mode change is picked up on resume. The
        // popup is tinted with the shop color.
        mUI = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));
        BaseActivity.setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());
        ViewHelper.setBackgroundColorInt(mRoot, mUI.getBackgroundColor());
        ViewHelper.setBackgroundTintInt(mPopup, mUI.getShopColor());
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUI();
        // Resets the shop count to zero whenever this screen becomes visible.
        PointsManager.getInstance().setShopCount(0);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (mFragment != null)
            mFragment.onRestart();
    }

    @Override
    public void onBackPressed() {
        if (mFragment != null && mFragment.onBackPressed())
            return;

        super.onBackPressed();
        // Transitions are disabled after the default back handling, so they apply to this screen
        // closing.
        TransitionsHelper.setNone(this);
    }

    /**
     * Asks for free-form speech in the default locale and prefers offline recognition. If no
     * recognizer activity exists, ActivityNotFoundException is caught and a short toast is shown
     * instead.
     */
    public void promptSpeechInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getApplication().getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.search_universal_voice_hint));
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);

        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);

        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(), getString(R.string.speech_not_supported),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == REQ_CODE_SPEECH_INPUT) {
            // Only the first result is forwarded. A cancelled result, a null intent, an empty list
            // or a missing fragment ends with nothing passed on.
            if (resultCode == RESULT_OK && null != intent) {
                ArrayList<String> results = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (results != null && !results.isEmpty() && mFragment != null)
                    mFragment.onSpeech(results.get(0));
            }
        }
    }

    @Override
    public void toggleBottomToolbar(boolean state) {
        super.toggleBottomToolbar(state);
        // The popup is visible only when the toolbar is shown and the timed preference allows it,
        // so hiding the toolbar also hides the popup.
        ViewHelper.setVisible(mPopup, state && mPopupPerf.isTime());
    }

    @Override
    public String getStatEventName() {
        return "Shop";
    }

    @Override
    public String getChangesScreen() {
        return "shop";
    }

    /**
     * True tells the base activity to send stats on pause, tagged with the names above.
     */
    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }

}
