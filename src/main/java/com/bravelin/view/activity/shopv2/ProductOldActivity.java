/*
 * Opens a product screen hosting a ProductOldFragment, reached in three ways. A uuid plus
 * ProductV2 path first makes sure TransactionManager has a shop. A product id path resolves the
 * product and shop through a ShoppingCart request. Both finish in the four-argument launcher that
 * puts the id, product and cart into the intent. No theme is applied in onCreate. The fragment is
 * built from the extras and gets back presses first.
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
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.fragment.shopv2.ProductOldFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductOldActivity extends BaseActivity {

    private ProductOldFragment mFragment;

    /**
     * When no shop is known, getEventTickets is requested and the shop uuid and description are
     * stored only from a successful non-empty body. The handler is called on success, on an error
     * response and on failure alike, so opening never waits on a shop being found.
     */
    public static void startActivity(final Activity activity, final String uuid, final ProductV2 product) {
        SuccessHandler handler = new SuccessHandler() {
            @Override
            public void onSuccess() {
                // This path has no cart, so the CART extra is null.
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
     * Asks for the cart of productId. The screen then opens with the uuid of the cart's current
     * product and the cart itself.
     */
    public static void startActivity(final Activity activity, final String productId) {

        AppicPublicClient client = AppicServiceGenerator.createService(AppicPublicClient.class,
                Session.instance().getToken(), false, false, false, false);
        Call<ShoppingCart> call = client.cartGet(productId, null);
        call.enqueue(new Callback<ShoppingCart>() {

            private void showUnknownAPIError() {
                // A null activity suppresses the toast.
                if (activity == null)
                    return;

                Toast.makeText(activity, R.string.error_api_unknown, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Call<ShoppingCart> call, Response<ShoppingCart> response) {
                // An unsuccessful response, a missing body and a missing current product each show
                // the unknown API error and stop.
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

                // The cart's shop uuid is stored before the screen starts.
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
     * Returns without doing anything for a null activity or an empty or null productId. Null
     * product or cart values are still written as extras.
     */
    public static void startActivity(Activity activity, String productId, ProductV2 product, ShoppingCart cart) {
        if (activity == null || TextUtils.isEmpty(productId))
            return;

        Intent intent = new Intent(activity, ProductOldActivity.class);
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

        Bundle bundle = getIntent().getExtras();
        // The screen finishes at once without extras, since the fragment is built from them.
        if (bundle == null) {
            finish();
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        // Recreation reuses the fragment the manager restored, which keeps its state.
        if (savedInstanceState == null) {
            mFragment = ProductOldFragment.instance(bundle);
            fm.beginTransaction().replace(R.id.form, mFragment).commit();

        } else {
            mFragment = (ProductOldFragment) fm.findFragmentById(R.id.form);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setLeftIconColor(ContextCompat.getColor(this, R.color.text_black));
    }

    @Override
    public void onBackPressed() {
        // A true result from the fragment consumes back.
        if (mFragment != null && mFragment.onBackPressed())
            return;

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No options menu is shown.
        return false;
    }

}
