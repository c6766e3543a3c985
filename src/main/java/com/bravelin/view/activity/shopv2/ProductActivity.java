/*
 * Opens a product screen hosting a ProductFragment, with three ways in. One takes a product uuid
 * and a ProductV2 and first makes sure TransactionManager knows a shop. One takes only a product
 * id and loads a ShoppingCart to find the product and shop. Both end in the four-argument
 * launcher, which puts product id, product and cart into intent extras. onCreate themes the
 * screen, passes those extras to the fragment, and routes back presses to the fragment first.
 */
package com.bravelin.view.activity.shopv2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.data.shop.v2.ProductV2;
import com.bravelin.api.data.shop.v2.ShopV2;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.apipublic.data.Product;
import com.bravelin.apipublic.data.ShoppingCart;
import com.bravelin.apipublic.retrofit.AppicPublicClient;
import com.bravelin.session.Session;
import com.bravelin.shop.products.TransactionManager;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.fragment.shopv2.ProductFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductActivity extends BaseActivity {

    private ProductFragment mFragment;

    /**
     * Ensures a shop is recorded before opening. If none is known, it fetches one with
     * getEventTickets. The handler runs in every branch, including failure and an empty body, so
     * the screen still opens even when no shop could be recorded.
     */
    public static void startActivity(final Activity activity, final String uuid, final ProductV2 product) {
        SuccessHandler handler = new SuccessHandler() {
            @Override
            public void onSuccess() {
                // No cart is available on this path, so null is passed.
                startActivity(activity, uuid, product, null);
            }
        };

        if (TransactionManager.instance().hasShop())
            handler.onSuccess();
        else {
            AppicClient client = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken(),
                    false, false, false, false);
            Call<ShopV2> call = client.getEventTickets(null, null);
            call.enqueue((new Callback<ShopV2>() {
                @Override
                public void onResponse(Call<ShopV2> call, Response<ShopV2> response) {
                    if (response.isSuccessful()) {
                        ShopV2 shop = response.body();
                        // The shop is recorded only when the response succeeded and carried a
                        // body. Otherwise it stays unset.
                        if (shop != null)
                            TransactionManager.instance().setShop(shop.uuid, shop.description);
                    }
                    handler.onSuccess();
                }

                @Override
                public void onFailure(Call<ShopV2> call, Throwable t) {
                    handler.onSuccess();
                }
            }));
        }
    }

    /**
     * Loads the cart for productId and opens the cart's current product. The uuid taken from that
     * product, not productId, becomes the PRODUCT_ID extra.
     */
    public static void startActivity(final Activity activity, final String productId) {

        AppicPublicClient client = AppicServiceGenerator.createService(AppicPublicClient.class,
                Session.instance().getToken(), false, false, false, false);
        Call<ShoppingCart> call = client.cartGet(productId, null);
        call.enqueue(new Callback<ShoppingCart>() {

            private void showUnknownAPIError() {
                // The error toast is skipped when there is no activity to show it on.
                if (activity == null)
                    return;

                Toast.makeText(activity, R.string.error_api_unknown, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Call<ShoppingCart> call, Response<ShoppingCart> response) {
                // A failed HTTP response, an empty body and a cart without a current product all
                // end in the same generic error toast, and nothing is opened.
                if (!response.isSuccessful()) {
                    showUnknownAPIError();
                    return;
                }

                ShoppingCart cart = response.body();
                if (cart == null) {
                    showUnknownAPIError();
                    return;
                }

                Product product = cart.getCurrentProduct();
                if (product == null) {
                    showUnknownAPIError();
                    return;
                }

                // The shop comes from the cart and is stored before launch, so it is already set
                // when the screen starts.
                TransactionManager.instance().setShop(cart.shop_uuid);
                startActivity(activity, product.getUuid(), null, cart);
            }

            @Override
            public void onFailure(Call<ShoppingCart> call, Throwable t) {
                showUnknownAPIError();
            }
        });
    }

    /**
     * Shared launcher. It silently does nothing when activity is null or productId is null or
     * empty. product and cart may be null, and a null value is still put as an extra.
     */
    public static void startActivity(Activity activity, String productId, ProductV2 product, ShoppingCart cart) {
        if (activity == null || TextUtils.isEmpty(productId))
            return;

        Intent intent = new Intent(activity, ProductActivity.class);
        intent.putExtra("com.bravelin.extra.PRODUCT_ID", productId);
        intent.putExtra("com.bravelin.extra.PRODUCT", product);
        intent.putExtra("com.bravelin.extra.CART", cart);
        TransitionsHelper.setNone(activity);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product);
        mUI = UITheme.buildDefault(this, ViewHelper.isDarkMode(this, false));
        setUI();

        Bundle bundle = getIntent().getExtras();
        // A missing extras bundle closes the screen before any fragment is made.
        if (bundle == null) {
            finish();
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        // A new fragment is added only on first creation. Otherwise the restored one is looked up.
        if (savedInstanceState == null) {
            mFragment = ProductFragment.instance(bundle);
            fm.beginTransaction().replace(R.id.form, mFragment).commit();

        } else {
            mFragment = (ProductFragment) fm.findFragmentById(R.id.form);
        }
    }

    private void setUI() {
        if (mUI == null)
            return;
        BaseActivity.setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());
        // The frame always takes the theme background, in dark and light mode alike.
        ViewHelper.setBackgroundColorInt(findViewById(R.id.frame), mUI.getBackgroundColor());
    }

    @Override
    protected void onResume() {
        super.onResume();
        setLeftIconColor(ContextCompat.getColor(this, R.color.text_black));
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to handle back, and true stops the default close.
        if (mFragment != null && mFragment.onBackPressed())
            return;

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

}
