/*
 * Shows a checkout confirmation screen for a Transaction handed in through the fragment arguments.
 * It loads the shopping cart from the public API and the product from the older API whenever the
 * transaction lacks them, and places the order when continue is tapped. Each cart response refills
 * the summary widget and enables the continue button. showProgress and toggleContinue keep two
 * flags that onClick checks before calling the static attemptAddOrder, which opens the returned
 * payment URL or, for a zero-total cart, goes straight to the transaction screen. Points totals
 * arrive through Otto events, but only between onResume and onPause.
 */
package com.bravelin.view.fragment.shopv2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.data.shop.v1.Price;
import com.bravelin.api.data.shop.v2.ProductV2;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.apipublic.contracts.AddOrderRequest;
import com.bravelin.apipublic.contracts.BaseResponse;
import com.bravelin.apipublic.data.Buyer;
import com.bravelin.apipublic.data.Order;
import com.bravelin.apipublic.data.ShoppingCart;
import com.bravelin.apipublic.data.Transaction;
import com.bravelin.apipublic.retrofit.AppicPublicClient;
import com.bravelin.session.Session;
import com.bravelin.shop.PointsAPI;
import com.bravelin.shop.PointsManager;
import com.bravelin.shop.PointsState;
import com.bravelin.shop.PointsStateChanged;
import com.bravelin.stats.analytics.FirebaseAnalyticsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.shopv2.TransactionActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public class PaymentConfirmationFragment extends BasePublicAPIFragment implements View.OnClickListener
{
    private LayoutInflater mInflater;
    /**
     * Session token read once in onCreateView; both the Retrofit client and the product request
     * use this same value.
     */
    private String mToken;
    private Toolbar mTopToolbar;
    private AppicPublicClient mClient;
    private TextView mPoints, mName;
    private ImageView mPhoto;
    private ProductFragment.SummaryWidget mSummary;
    private ProgressButtonWidget mButtonContinue;
    /**
     * True only after a cart has been shown through setCartData; onClick ignores continue while it
     * is false.
     */
    private boolean mContinueEnabled;
    /**
     * Mirrors the last showProgress call, so a cart refresh or a pending order blocks further
     * continue taps.
     */
    private boolean mRefreshInProgress;
    /**
     * Replaced in onCreateView by the transaction from the arguments; if that key is missing it
     * becomes null and the host activity is finished.
     */
    private Transaction mTransaction = new Transaction();

    /**
     * Copies only the "com.bravelin.extra.DATA" entry into a fresh Bundle, so any other keys in
     * the given arguments are dropped; arguments must not be null.
     */
    public static PaymentConfirmationFragment instance(Bundle arguments)
    {
        PaymentConfirmationFragment fragment = new PaymentConfirmationFragment();

        Bundle instanceArguments = new Bundle();
        instanceArguments.putSerializable("com.bravelin.extra.DATA", arguments.getSerializable("com.bravelin.extra.DATA"));

        fragment.setArguments(instanceArguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_payment_confirmation, container, false);

        Activity activity = getActivity();

        // Returning before any setup leaves every view field unset, so no later method can safely
        // touch them in this case.
        if(activity == null)
        {
            return null;
        }

        Bundle arguments = getArguments();

        if(arguments == null)
        {
            activity.finish();
            return view;
        }

        // The stored value is cast straight to Transaction, so a Serializable of another type
        // under this key throws ClassCastException here.
        mTransaction = arguments.containsKey("com.bravelin.extra.DATA") ? (Transaction)arguments.getSerializable("com.bravelin.extra.DATA") : null;

        if(mTransaction == null)
        {
            activity.finish();
            return view;
        }

        mToken = Session.instance().getToken();
        mClient = AppicServiceGenerator.createService(AppicPublicClient.class, mToken, false, false, false, false);

        mTopToolbar = view.findViewById(R.id.toolbar_top);

        if(mTopToolbar != null)
        {
            // The cast assumes the host is a BaseActivity; setDrawerToggle is only available
            // there.
            BaseActivity baseActivity = (BaseActivity)getActivity();
            baseActivity.setSupportActionBar(mTopToolbar);

            ActionBar actionBar = baseActivity.getSupportActionBar();

            if(actionBar != null)
            {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }

            baseActivity.setDrawerToggle(mTopToolbar);
        }

        mPoints = view.findViewById(R.id.toolbar_points);
        mPhoto = view.findViewById(R.id.photo);
        mName = view.findViewById(R.id.name);

        mButtonContinue = new ProgressButtonWidget(view.findViewById(R.id.continue_button), this);
        mSummary = new ProductFragment.SummaryWidget(view);
        mSummary.setClickListener(this);

        // A cart already in the transaction is shown at once; otherwise it is fetched, passing the
        // chosen payment method name when there is one.
        if(mTransaction.hasShoppingCart())
        {
            setCartData();
        }
        else if(mTransaction.hasPaymentMethod())
        {
            attemptGetShoppingCart(mTransaction.paymentMethod.name);
        }
        else
        {
            attemptGetShoppingCart(null);
        }

        if(mTransaction.hasProduct())
        {
            setProductData();
        }
        else
        {
            // ensureProductUUID fills productUUID first so that attemptGetProduct has an id to
            // request.
            mTransaction.ensureProductUUID();
            attemptGetProduct(mTransaction.productUUID);
        }

        return view;
    }

    private void setProductData()
    {
        // Also runs from the network callback, which can arrive after the fragment has lost its
        // context.
        if(getContext() == null || mTransaction == null || !mTransaction.hasProduct())
        {
            return;
        }

        ViewHelper.setOrHide(mPhoto, mTransaction.product.photo_url, false);
        ViewHelper.setOrHide(mName, mTransaction.product.title);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Register to points system, for automatic updates
        PointsManager.register(this);
        // Runs after onCreateView too, so the first display fetches the cart twice. This call
        // passes the payment method name when one was chosen, and it also refreshes the cart after
        // returning from the external payment page.
        attemptGetShoppingCart(mTransaction != null && mTransaction.hasPaymentMethod() ? mTransaction.paymentMethod.name : null);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Un-register to points system, for automatic updates
        PointsManager.unregister(this);
    }

    /**
     * Otto delivers this only while the fragment is registered in onResume; the event total
     * replaces the toolbar value.
     */
    @Subscribe
    public void onGetPointsStateChanged(PointsStateChanged event)
    {
        if(event == null)
        {
            return;
        }

        setPoints(event.getTotal());
    }

    @Subscribe
    public void onGetPointsUpdateRequested(PointsAPI.RequestPointsViewUpdate event)
    {
        if(event != null)
        {
            PointsManager.getInstance();
            PointsState points = PointsManager.getState();

            if(points != null)
            {
                setPoints(points.getTotalCount());
            }
        }
    }

    /**
     * Shared by both subscribers; it writes to mPoints, which onCreateView sets up.
     */
    public void setPoints(float count)
    {
        mPoints.setText(Price.formatPoints(count, true));
    }

    private void setCartData()
    {
        // Set up the summary with the shopping cart
        mSummary.set(mTransaction);

        // Refresh is complete
        showProgress(false);

        // Enable the continue button now that we have updated the summary
        toggleContinue(true);
    }

    public void toggleContinue(boolean enable)
    {
        mContinueEnabled = enable;
        // Dimming to 0.3 is only visual; the click is actually blocked by the mContinueEnabled
        // check in onClick.
        mButtonContinue.setAlpha(enable ? 1.0f : 0.3f);
    }

    @Override
    public void showProgress(boolean show)
    {
        // attemptAddOrder also calls this through the BasePublicAPIFragment type, so an order in
        // flight sets the same flag as a cart refresh.
        mRefreshInProgress = show;

        mButtonContinue.toggleProgress(show);
    }

    @Override
    public void onClick(View view)
    {
        // Until a cart has loaded, every click is ignored, including the summary widget clicks
        // routed here.
        if(mTransaction == null ||
           mTransaction.shoppingCart == null ||
           getActivity() == null)
        {
            return;
        }

        switch(view.getId())
        {
            case R.id.continue_button:
            {
                // Blocks a second order while one is pending and blocks ordering while the cart is
                // being refreshed.
                if(!mContinueEnabled || mRefreshInProgress)
                {
                    return;
                }

                attemptAddOrder(this, mTransaction, mClient);
                break;
            }
        }
    }

    /**
     * Returning false leaves back handling to the host.
     */
    public boolean onBackPressed()
    {
        return false;
    }

    /**
     * Static and parameterised on the fragment and client so that any BasePublicAPIFragment can
     * place an order for a transaction.
     */
    public static void attemptAddOrder(final BasePublicAPIFragment fragment,
                                       final Transaction transaction,
                                       final AppicPublicClient client)
    {
        if(transaction == null)
        {
            return;
        }

        // When no cart UUID can be found the method returns before showProgress, so nothing is
        // sent and the button stays as it was.
        transaction.ensureShoppingCartUUID();

        if(!transaction.hasShoppingCartUUID())
        {
            return;
        }

        fragment.showProgress(true);

        AddOrderRequest request = new AddOrderRequest();

        request.shopping_cart_uuid = transaction.shoppingCartUUID;

        request.payment_method_name = transaction.paymentMethod == null ? null : transaction.paymentMethod.name;
        request.payment_method_variant_name = transaction.paymentMethodVariant == null ? null : transaction.paymentMethodVariant.name;
        // The buyer details come from the current session user, not from the transaction.
        request.buyer = Buyer.from(Session.instance().get());

        client.orderAdd(request).enqueue(new retrofit2.Callback<Order>()
        {
            @Override
            public void onResponse(Call<Order> call, Response<Order> response)
            {
                // A detached fragment drops the response, and the progress state it set is then
                // never cleared.
                Activity activity = fragment.getActivity();

                if(activity == null)
                {
                    return;
                }

                fragment.showProgress(false);

                if(response.isSuccessful())
                {
                    // A successful status with a null body fails hasOrder and goes to the error
                    // branch.
                    transaction.order = response.body();

                    if(transaction.hasOrder())
                    {
                        // The order is logged to analytics before any navigation, so it is
                        // recorded whichever path follows.
                        FirebaseAnalyticsHelper.logOrder(transaction.getTotalCurrency(), transaction.getTotalAmount(), transaction.getOrderUuid());

                        if(transaction.order.hasPaymentUrl())
                        {
                            // If no app can handle ACTION_VIEW for the URL, the throw falls
                            // through to BaseActivity's own URI launcher.
                            try
                            {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(transaction.order.payment_url)));
                            }
                            catch(Throwable e)
                            {
                                BaseActivity.startActivityFromUri(activity, Uri.parse(transaction.order.payment_url));
                            }
                        }
                        else if(transaction.hasShoppingCart() && transaction.shoppingCart.isTotalZero())
                        {
                            // Free order, start the next activity:
                            transaction.ensureOrderUUID();
                            TransactionActivity.startActivity(activity, transaction.orderUUID);
                        }
                        else
                        {
                            // An order that has neither a payment URL nor a zero-total cart cannot
                            // go on, so it is reported as an API error.
                            fragment.handlePublicApiError(call, response, null);
                        }
                    }
                    else
                    {
                        fragment.handlePublicApiError(call, response, null);
                    }
                }
                else
                {
                    fragment.handlePublicApiError(call, response, null);
                }
            }

            @Override
            public void onFailure(Call<Order> call, Throwable t)
            {
                // Network or conversion failures reach here rather than onResponse; the handler
                // gets no response, only the throwable.
                Timber.e(t);

                fragment.showProgress(false);
                fragment.handlePublicApiError(call, null, t);
            }
        });
    }

    private void attemptGetShoppingCart(String paymentMethodName)
    {
        if(mTransaction == null)
        {
            return;
        }

        // Same guard as in attemptAddOrder: without a cart UUID no request is made and progress is
        // not shown.
        mTransaction.ensureShoppingCartUUID();

        if(!mTransaction.hasShoppingCartUUID())
        {
            return;
        }

        showProgress(true);

        // paymentMethodName may be null, as on the first load when no method has been chosen yet.
        mClient.cartGet(mTransaction.shoppingCartUUID, paymentMethodName).enqueue(new retrofit2.Callback<ShoppingCart>()
        {
            @Override
            public void onResponse(Call<ShoppingCart> call, Response<ShoppingCart> response)
            {
                if(response.isSuccessful())
                {
                    // The body is stored before it is checked, so a cancelled or expired cart
                    // stays on the transaction and onClick still lets clicks through.
                    mTransaction.shoppingCart = response.body();

                    if(mTransaction.shoppingCart == null || mTransaction.shoppingCart.isStatusCancelled() || mTransaction.shoppingCart.isStatusExpired())
                    {
                        // Expired, cancelled and empty carts all report the same
                        // "shopping_cart_expired" error, paired with the HTTP code of the
                        // successful reply, for example 200.
                        handlePublicApiErrorResponse(response.code(), BaseResponse.createError("shopping_cart_expired"), null, null);
                        return;
                    }

                    // setCartData already clears progress; the showProgress(false) below repeats
                    // that and also covers the error branch.
                    setCartData();
                }
                else
                {
                    handlePublicApiError(call, response, null);
                }

                showProgress(false);
            }

            @Override
            public void onFailure(Call<ShoppingCart> call, Throwable t)
            {
                Timber.e(t);

                showProgress(false);
                handlePublicApiError(call, null, t);
            }
        });
    }

    /**
     * Uses the older APIClient with a text-cached response handler rather than Retrofit; the
     * results come back through the APIActivity wrapper.
     */
    private void attemptGetProduct(String productUUID)
    {
        final APIActivity activity = getAPIActivity();

        if(activity == null)
        {
            return;
        }

        showProgress(true);

        APIClient.getShopProductV2(activity.getActivity(), mToken, productUUID, new APIClientResponseHandler(new TextCachedHttpResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable)
            {
                // The activity is looked up again because the fragment may have been detached
                // while the request ran.
                final APIActivity activity = getAPIActivity();

                if(activity == null)
                {
                    return;
                }

                showProgress(false);

                // LoginActivity gets the first chance to handle the status code; the generic error
                // is shown only when it reports the status as unhandled.
                if(!LoginActivity.handleAPIErrors(activity.getActivity(), statusCode, false))
                {
                    activity.showUnknownAPIError();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] header, String responseBody)
            {
                final APIActivity activity = getAPIActivity();
                if(activity == null || activity.getActivity() == null)
                {
                    return;
                }

                ProductV2 product;
                try
                {
                    // ProductV2.fromJson throws JsonSyntaxException on a malformed body, which the
                    // catch below turns into a cache clear and an unknown-error message.
                    product = ProductV2.fromJson(responseBody, ProductV2.class);

                    showProgress(false);
                }
                catch(JsonSyntaxException e)
                {
                    setThrowable(e);
                    // Flags the cached handler to clear its cache, since the stored body could not
                    // be parsed.
                    setShouldClearCacheDueToError(true);
                    activity.showUnknownAPIError();
                    return;
                }

                // A body that parses but carries API errors also clears the cache, and its error
                // text is appended to the generic message.
                if(product.hasErrors())
                {
                    setShouldClearCacheDueToError(true);
                    activity.showAPIError(getString(R.string.error_api_unknown) + " (" + product.getErrors() + ")");
                    return;
                }

                // Storing the product on the transaction means the hasProduct check in
                // onCreateView skips this request the next time.
                mTransaction.product = product;

                setProductData();
            }
        }));
    }
}
