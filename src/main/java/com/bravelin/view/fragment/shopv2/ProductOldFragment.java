/*
 * Shows one shop product and lets the user reserve units of it into a server-side shopping cart,
 * pick a points discount and go on to payment. The product comes from the arguments or from a
 * cached HTTP fetch, and the cart is fetched again from the public API on each resume. Each
 * cart-changing call (add or cancel a reservation, add or delete a discount) replaces
 * mShoppingCart with the cart in the server response and redraws through setCartData. onClick
 * refuses a new increment, decrement, points selection or continue while any of the three
 * in-progress flags is set. Points totals arrive as bus events, and only between onResume and
 * onPause.
 */
package com.bravelin.view.fragment.shopv2;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.data.shop.v1.Price;
import com.bravelin.api.data.shop.v2.PriceV2;
import com.bravelin.api.data.shop.v2.ProductV2;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.apipublic.contracts.BaseResponse;
import com.bravelin.apipublic.contracts.DiscountAddRequest;
import com.bravelin.apipublic.contracts.ReservationRequest;
import com.bravelin.apipublic.contracts.ReservationResponse;
import com.bravelin.apipublic.data.Discount;
import com.bravelin.apipublic.data.Product;
import com.bravelin.apipublic.data.ShoppingCart;
import com.bravelin.apipublic.data.Transaction;
import com.bravelin.apipublic.retrofit.AppicPublicClient;
import com.bravelin.session.Session;
import com.bravelin.shop.PointsAPI;
import com.bravelin.shop.PointsManager;
import com.bravelin.shop.PointsState;
import com.bravelin.shop.PointsStateChanged;
import com.bravelin.shop.products.TransactionManager;
import com.bravelin.stats.analytics.FirebaseAnalyticsHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.ProcessHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.WebViewHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.EventMainActivity;
import com.bravelin.view.activity.shopv2.PaymentActivity;
import com.bravelin.view.activity.shopv2.PaymentConfirmationActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.shop.PointsDialog;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * The fragment is the click listener for every interactive view, including the reserve button.
 * onBackPressed is not an override, so it runs only when the host calls it.
 */
public class ProductOldFragment extends BasePublicAPIFragment implements View.OnClickListener {
    private Toolbar             mTopToolbar;
    private TextView            mPoints;
    private ImageView           mPhoto;
    private TextView            mProductTitle;
    private TextView            mProductSubtitle;
    private TextView            mPrice;
    private TextView            mGainPointsTop;
    private View                mDecrement;
    private View                mDecrementIcon;
    private View                mDecrementProgress;
    private TextView            mCount;
    private View                mIncrement;
    private View                mIncrementIcon;
    private View                mIncrementProgress;
    /**
     * True while an add-reservation request is pending. onBackPressed also reads it, so leaving
     * during a pending add still asks for confirmation.
     */
    private boolean             mIncrementInProgress = false;
    /**
     * Each enabled flag is written together with the view's alpha by its toggle method, so the
     * flag and the dimmed look stay in step. onClick reads the flag, not the alpha.
     */
    private boolean             mIncrementEnabled = true;
    private boolean             mDecrementEnabled;
    private boolean             mDecrementInProgress;
    private boolean             mDiscountsInProgress;
    private TextView            mAdjustError;
    private View                mInfoInitial;
    private View                mInfoNoPointsContainer;
    private View                    mInfoNoPoints;
    private View                mPointsContainer;
    private View                    mPointsSelect;
    private TextView                    mPointsSelected;
    private View                    mPointsArrow;
    private View                    mPointsProgress;
    private View                mDescriptionTitle;
    private View                mDescriptionProductContainer;
    private WebView                 mDescriptionProduct;
    private View                mDescriptionShopContainer;
    private WebView                 mDescriptionShop;
    private ProgressButtonWidget mButtonReserve;
    /**
     * Set only by toggleContinue. setCartData makes it true exactly when this product's reserved
     * count is non-zero.
     */
    private boolean             mReserveEnabled;
    private SummaryWidget       mSummary;
    /**
     * mId is the required product id from the arguments. mShop is the shop every reservation is
     * made in and the shop written into the Transaction.
     */
    private String              mId, mShop;
    private ProductV2           mProduct;
    /**
     * May be null until a cart is passed in or the first reservation returns one. Every successful
     * cart response replaces it as a whole rather than merging into it.
     */
    private ShoppingCart        mShoppingCart;
    /**
     * The token is read once when the view is created, and mClient is built from it, so both stay
     * fixed for the life of this view.
     */
    private String              mToken;
    private AppicPublicClient   mClient;

    /**
     * Copies only the product id, product and cart extras into a fresh Bundle, so any other extras
     * in args are dropped. The three keys are always put, so containsKey in onCreateView is true
     * for fragments made here, and a missing product or cart arrives as null.
     */
    public static ProductOldFragment instance(Bundle args) {
        ProductOldFragment fragment = new ProductOldFragment();
        Bundle arguments = new Bundle();
        arguments.putString("com.bravelin.extra.PRODUCT_ID", args.getString("com.bravelin.extra.PRODUCT_ID"));
        arguments.putSerializable("com.bravelin.extra.PRODUCT", args.getSerializable("com.bravelin.extra.PRODUCT"));
        arguments.putSerializable("com.bravelin.extra.CART", args.getSerializable("com.bravelin.extra.CART"));
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated first so the early exits below can still return it, even when the
        // host activity is being finished.
        View view = inflater.inflate(R.layout.fragment_product_old, container, false);

        Activity activity = getActivity();
        // Without an activity there is no view at all, and none of the fields below are set.
        if (activity == null) return null;

        // ARGUMENTS
        Bundle args = getArguments();
        // With no arguments, or with an empty product id, the host activity is finished. The bare
        // view is returned with every widget field left null.
        if (args == null) {
            activity.finish();
            return view;
        }
        mId = args.getString("com.bravelin.extra.PRODUCT_ID");
        if (TextUtils.isEmpty(mId)) {
            activity.finish();
            return view;
        }
        // products
        mProduct = args.containsKey("com.bravelin.extra.PRODUCT") ? (ProductV2) args.getSerializable("com.bravelin.extra.PRODUCT") : null;
        mShoppingCart = args.containsKey("com.bravelin.extra.CART") ? (ShoppingCart) args.getSerializable("com.bravelin.extra.CART") : null;
        mToken = Session.instance().getToken();
        mClient = AppicServiceGenerator.createService(AppicPublicClient.class, mToken, false, false, false, false);
        // The cart's own shop_uuid wins when present. For example, a cart passed in for shop B
        // keeps reservations in B even when TransactionManager's current shop is A. That mismatch
        // is what cartIsNotForDefaultShop later detects.
        mShop = ((mShoppingCart == null || TextUtils.isEmpty(mShoppingCart.shop_uuid)) ?
                TransactionManager.instance().getShop() : mShoppingCart.shop_uuid);

        // TOP
        mTopToolbar = view.findViewById(R.id.toolbar_top);
        if (mTopToolbar != null) {
            // The cast needs the host to be a BaseActivity; any other host throws
            // ClassCastException here. Only this path needs the cast, so it runs only when the
            // layout has a top toolbar.
            BaseActivity baseActivity = (BaseActivity) getActivity();
            baseActivity.setSupportActionBar(mTopToolbar);
            ActionBar actionBar = baseActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }

            // drawerToggle
            baseActivity.setDrawerToggle(mTopToolbar);
        }
        // Filled only by setPoints, which runs from the bus events received while resumed.
        mPoints = view.findViewById(R.id.toolbar_points);
        // product
        mPhoto = view.findViewById(R.id.photo);
        mProductTitle = view.findViewById(R.id.product_title);
        mProductSubtitle = view.findViewById(R.id.product_subtitle);
        mPrice = view.findViewById(R.id.price);
        mGainPointsTop = view.findViewById(R.id.gain_points_top);
        // Tapping the photo, title or subtitle opens the product's event screen (see onClick).
        ViewHelper.setClickListener(this, mPhoto, mProductTitle, mProductSubtitle);
        // adjust quantity
        mDecrement = view.findViewById(R.id.decrement);
        mDecrementIcon = view.findViewById(R.id.decrement_icon);
        mDecrementProgress = view.findViewById(R.id.decrement_progress);
        mCount = view.findViewById(R.id.count);
        mIncrement = view.findViewById(R.id.increment);
        mIncrementIcon = view.findViewById(R.id.increment_icon);
        mIncrementProgress = view.findViewById(R.id.increment_progress);
        mAdjustError = view.findViewById(R.id.adjust_error);
        // initial
        mInfoInitial = view.findViewById(R.id.info_initial);
        mInfoNoPointsContainer = view.findViewById(R.id.info_no_points_container);
        mInfoNoPoints = view.findViewById(R.id.info_no_points);
        // select points
        mPointsContainer = view.findViewById(R.id.points_container);
        mPointsSelect = view.findViewById(R.id.points_select);
        mPointsSelected = view.findViewById(R.id.points);
        mPointsArrow = view.findViewById(R.id.points_arrow_down);
        mPointsProgress = view.findViewById(R.id.points_progress);
        // description
        mDescriptionTitle = view.findViewById(R.id.description_title);
        mDescriptionProductContainer = view.findViewById(R.id.description_product_container);
        mDescriptionProduct = view.findViewById(R.id.description_product);
        mDescriptionShopContainer = view.findViewById(R.id.description_shop_container);
        mDescriptionShop = view.findViewById(R.id.description_shop);
        WebViewHelper.setupWebView(mDescriptionProduct);
        WebViewHelper.setupWebView(mDescriptionShop);
        // continue
        mButtonReserve = new ProgressButtonWidget(view.findViewById(R.id.continue_button), this);
        // summary
        mSummary = new SummaryWidget(view);

        // init events
        ViewHelper.setClickListener(new ViewHelper.OnClickRateLimitedDecoratedListener(this, 10), mIncrement, mDecrement);
        ViewHelper.setClickListener(this, mPointsSelect);

        // load
        if (mProduct != null) setProductData();
        else attemptGetProductData();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for points events before refreshing the cart. The refresh shows reservations
        // that expired or changed while the fragment was paused. With no cart it does nothing.
        PointsManager.register(this);
        attemptGetShoppingCart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters to match the register in onResume, so no points events reach a paused
        // fragment.
        PointsManager.unregister(this);
    }

    // asks before leaving with an active reservation; confirming cancels the whole shopping cart
    public boolean onBackPressed() {
        // With no product there is nothing to cancel, and false lets the default back handling go
        // on.
        if (mProduct == null) return false;
        // Asks when an add is pending, or when the cart holds this product, is unlocked and
        // belongs to the default shop. A locked cart or another shop's cart is left alone, which
        // matches the guard in attemptCancelShoppingCart.
        if (mIncrementInProgress || (mShoppingCart != null && mShoppingCart.getSelectedQuantity(mProduct.getUuid()) != 0 &&
                !mShoppingCart.isLocked() && !cartIsNotForDefaultShop())) {
            // The delete request is started without waiting for its result. The activity then
            // finishes at once, so the cart response is never drawn.
            showAPIError(R.string.shop_reservation_will_be_canceled_title, R.string.shop_reservation_will_be_canceled_desc, null, new SuccessHandler() {
                @Override
                public void onSuccess() {
                    Activity activity = getActivity();
                    if (activity == null) return;
                    attemptCancelShoppingCart();
                    activity.finish();
                }
            });
            // true consumes the back press; the screen closes only if the user confirms in the
            // dialog.
            return true;
        }
        return false;
    }

    @Subscribe
    public void onGetPointsStateChanged(PointsStateChanged event) {
        // Bus handler. A null event is ignored, and otherwise the event's total replaces the
        // toolbar points.
        if (event == null) return;
        setPoints(event.getTotal());
    }

    @Subscribe
    public void onGetPointsUpdateRequested(PointsAPI.RequestPointsViewUpdate event) {
        if (event == null) return;
        // The state can be null before the points manager has one. The toolbar label is then left
        // as it was.
        PointsState state = PointsManager.getInstance().getState();
        if (state == null) return;
        setPoints(state.getTotalCount());
    }

    public void setPoints(float points) {
        // Uses the v1 Price formatter for the toolbar total, while the cart's points use PriceV2
        // in setDiscounts.
        mPoints.setText(Price.formatPoints(points, true));
    }

    private void setProductData() {
        // Needs both a product and a context, because the WebView colours below are resolved from
        // resources.
        if (mProduct == null || getContext() == null) return;
        // data
        if (!mProduct.hasPhoto())
            ViewHelper.setPicassoFullScreen(mPhoto, R.drawable.ic_intro_appic, true);
        else
            ViewHelper.set(mPhoto, mProduct.photo_url, false);
        ViewHelper.setOrHide(mProductTitle, mProduct.getTitle());
        ViewHelper.setOrHide(mProductSubtitle, mProduct.getSubtitle());
        setPrice(mPrice);
        setGainPointsTop();

        // descriptions
        // product
        boolean descriptionProductVisible = mProduct.hasDescription();
        ViewHelper.setVisible(mDescriptionProductContainer, descriptionProductVisible);
        if (descriptionProductVisible)
            WebViewHelper.setWebView(mDescriptionProduct, mProduct.description, 0, 0,
                    WebViewHelper.colorResIdToHex(getContext(), R.color.text),
                    WebViewHelper.colorResIdToHex(getContext(), R.color.twoxpr_color));
        // shop
        if (TextUtils.isEmpty(mProduct.shop_description))
            mProduct.shop_description = TransactionManager.instance().getShopDescription();
        // An empty shop description is filled from TransactionManager just above, and the value is
        // written into mProduct itself, so later redraws and the Transaction carry it too.
        boolean descriptionShopVisible = mProduct.hasShopDescription();
        ViewHelper.setVisible(mDescriptionShopContainer, descriptionShopVisible);
        if (descriptionShopVisible)
            WebViewHelper.setWebView(mDescriptionShop, mProduct.shop_description, 0, 0,
                    WebViewHelper.colorResIdToHex(getContext(), R.color.text),
                    WebViewHelper.colorResIdToHex(getContext(), R.color.twoxpr_color));
        // both
        ViewHelper.setVisible(mDescriptionTitle, ViewHelper.anyVisible(mDescriptionProductContainer, mDescriptionShopContainer));

        // Clears any inline error left from before. setCartData then draws the quantity block,
        // possibly for a null cart, and showProgress(false) ends the spinner started by
        // attemptGetProductData.
        toggleReservationError(null);
        // when done hide progress
        setCartData(mShoppingCart);
        showProgress(false);
    }

    private void setGainPointsTop() {
        // The points line uses the product's own points to gain. The cart summary shows the
        // cart-wide figure separately.
        String points = mProduct != null ? mProduct.formatPointsToGain(false) : null;
        ViewHelper.setOrHide(mGainPointsTop, TextUtils.isEmpty(points) ? R.string.empty : R.string.earn_points_format, points);
    }

    private void setPrice(TextView price) {
        // With no service fee only the amount is shown. With a fee, an amount of 10.00 and a fee
        // of 1.50 give the amount plus the formatted including-fee text, joined with a space.
        // setTextOccurrences then restyles only the fee part with the text colour and a
        // medium-small size.
        String amount = mProduct.formatMoneyAmount();
        String fee = mProduct.hasServiceFee() ? new PriceV2(mProduct.service_fee, mProduct.currency).formatMoneyAmount() : null;
        if (TextUtils.isEmpty(fee))
            ViewHelper.setOrHide(mPrice, amount);
        else {
            String plusFee = getString(R.string.including_service_fee_format, fee);
            String total = Tools.join(" ", amount, plusFee);
            price.setText(total);
            ViewHelper.setTextOccurrences(price, R.color.text, R.dimen.text_size_medium_small, false, false, total, plusFee);
        }
    }

    private void setCartData(ShoppingCart shoppingCart) {
        // Redraws everything that depends on the cart. A null cart is replaced with a new empty
        // ShoppingCart, so the no-cart case takes the same drawing path.
        if (getContext() == null || mProduct == null) return;
        String productUuid = mProduct.getUuid();
        if (shoppingCart == null) shoppingCart = new ShoppingCart();
        long count = shoppingCart.getSelectedQuantity(productUuid);
        boolean productHasDiscounts = shoppingCart.hasAvailableDiscounts(productUuid);
        // adjust the quantity and reset amount based on product
        ViewHelper.set(mCount, String.valueOf(count));
        // Decrement is requested enabled only with a non-zero count, and increment always. Both
        // toggles may still force the button off for a locked or foreign cart. Passing
        // progress=false also clears the in-progress flags, so a redraw ends any pending spinner
        // state.
        toggleDecrement(count != 0, false);
        toggleIncrement(true, false);
        ViewHelper.setVisible(mAdjustError, false);

        // initial / no points
        setInfo(shoppingCart, count, productHasDiscounts);
        // select points + total points
        setDiscounts(shoppingCart);
        toggleDiscountsProgress(false);
        // summary
        mSummary.set(shoppingCart.getCurrentProduct(productUuid), shoppingCart, count);
        // gain points
        setGainPointsTop();
        // toggle continue
        toggleContinue(count != 0);
    }

    private void setDiscounts(ShoppingCart shoppingCart) {
        // A temporary PriceV2 holds the cart's total points so they are formatted the same way as
        // other point amounts.
        PriceV2 points = new PriceV2();
        points.loyalty_points_amount = shoppingCart.getTotalPoints();
        ViewHelper.set(mPointsSelected, points.formatPointsAmount(false));
    }

    private void setInfo(ShoppingCart shoppingCart, Long count, boolean productHasDiscounts) {
        // A count of 0 shows the initial hint. A non-zero count without discounts for this product
        // shows the no-points info. A non-zero count with discounts shows the points selector. For
        // example, count 2 with discounts shows only the selector.
        if (count == 0) {
            ViewHelper.setVisible(mInfoInitial, true);
            ViewHelper.setVisible(mInfoNoPoints, false);
            ViewHelper.setVisible(mPointsContainer, false);
        } else if (!productHasDiscounts) {
            ViewHelper.setVisible(mInfoInitial, false);
            ViewHelper.setVisible(mInfoNoPoints, true);
            ViewHelper.setVisible(mPointsContainer, false);
        } else {
            ViewHelper.setVisible(mInfoInitial, false);
            ViewHelper.setVisible(mInfoNoPoints, false);
            ViewHelper.setVisible(mPointsContainer, true);
        }
        // the container
        ViewHelper.setVisible(mInfoNoPointsContainer, ViewHelper.anyVisible(mInfoNoPoints));
    }

    private void toggleReservationError(String message) {
        // A null message, as setProductData passes, is handed to setOrHide to clear the inline
        // error line.
        ViewHelper.setOrHide(mAdjustError, message);
    }

    public void toggleContinue(boolean enabled) {
        // Only the alpha changes; the button stays clickable, and onClick checks mReserveEnabled
        // before starting payment.
        mReserveEnabled = enabled;
        mButtonReserve.setAlpha(enabled ? 1.0f : 0.3f);
    }

    private void toggleDecrement(boolean enabled, boolean progress) {
        // lock shopping cart
        if (enabled && mShoppingCart != null && (mShoppingCart.isLocked() ||
                (cartIsNotForDefaultShop() && mShoppingCart.getSelectedQuantity() == 1))) enabled = false;
        mDecrementEnabled = enabled;
        mDecrementInProgress = progress;
        mDecrement.setAlpha(enabled ? 1.0f : 0.3f);
        ViewHelper.setVisible(mDecrementProgress, progress);
        ViewHelper.setVisible(mDecrementIcon, !progress);
    }

    private void toggleIncrement(boolean enabled, boolean progress) {
        // lock shopping cart
        if (mShoppingCart != null && mShoppingCart.isLocked()) enabled = false;
        mIncrementEnabled = enabled;
        mIncrementInProgress = progress;
        mIncrement.setAlpha(enabled ? 1.0f : 0.3f);
        ViewHelper.setVisible(mIncrementProgress, progress);
        ViewHelper.setVisible(mIncrementIcon, !progress);
    }

    private void toggleDiscountsProgress(boolean state) {
        // Swaps the selector's arrow for a spinner. While the flag is set, onClick ignores
        // increment, decrement, points and continue taps.
        mDiscountsInProgress = state;
        ViewHelper.setVisible(mPointsProgress, state);
        ViewHelper.setVisible(mPointsArrow, !state);
    }

    private void attemptGetProductData() {
        // Needs an APIActivity host, and without one no request is made. The progress text is set
        // before the spinner is shown, and the handler caches the text response.
        final APIActivity apiActivity = getAPIActivity();
        if (apiActivity == null) return;
        // start
        setProgressText(R.string.event_venue_progress_getting_data);
        showProgress(true);
        APIClient.getShopProductV2(apiActivity.getActivity(), mToken, mId, new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                APIActivity apiActivity = getAPIActivity();
                if (apiActivity != null) {
                    // Runs only with an APIActivity. Known API errors go to LoginActivity's
                    // handler, and anything it does not handle shows the generic error. The
                    // activity finishes only when no product was shown before, so a failed refresh
                    // keeps the old data on screen.
                    showProgress(false); // first
                    if (!LoginActivity.handleAPIErrors(apiActivity.getActivity(), statusCode, false))
                        apiActivity.showUnknownAPIError();
                    // if there weren't any data, finish
                    if (mProduct == null) {
                        apiActivity.getActivity().finish();
                        return;
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                APIActivity apiActivity = getAPIActivity();
                if (apiActivity == null)
                    return;
                final Activity activity = apiActivity.getActivity();
                if (activity == null)
                    return;
                // Keeps the product shown before this response, so a response that parses but
                // carries errors can be rolled back to it.
                ProductV2 productPrevious = mProduct;
                try {
                    mProduct = ProductV2.fromJson(responseString, ProductV2.class);
                    showProgress(false); // on exception the unknown error is shown instead
                } catch (JsonSyntaxException e) {
                    setThrowable(e);
                    // fromJson threw before the assignment, so mProduct still holds the previous
                    // product. The cache is marked for clearing. A fresh response with no previous
                    // product finishes the activity, but a parse failure on data flagged by
                    // isFromCache never does.
                    setShouldClearCacheDueToError(true);
                    apiActivity.showUnknownAPIError();
                    // if there weren't any data, finish
                    if (!isFromCache(statusCode) && mProduct == null) activity.finish();
                    return;
                }
                // errors
                if (mProduct.hasErrors()) {
                    // clear the cache
                    setShouldClearCacheDueToError(true);
                    // hide and show error
                    apiActivity.showAPIError(getString(R.string.error_api_unknown) + " (" + mProduct.getErrors() + ")");
                    // Puts back the product shown before the error response. If there was none and
                    // the response was not from cache, the activity then finishes.
                    mProduct = productPrevious;
                    // if there weren't any data, finish
                    if (!isFromCache(statusCode) && mProduct == null) activity.finish();
                    return;
                }
                // use
                setProductData();
            }
        }));
    }

    @Override
    public void showProgress(boolean show) {
        // The fragment-wide progress indicator is the reserve button's spinner, so loading and
        // refreshing both show on it.
        mButtonReserve.toggleProgress(show);
    }

    @Override
    public void onClick(View view) {
        FragmentActivity activity = getActivity();
        // All actions need a live activity and a loaded product. Taps before the product arrives
        // are ignored.
        if (activity == null || mProduct == null) return;
        switch (view.getId()) {
            case R.id.continue_button:
                // Continue needs the enabled flag, no pending cart change and an existing cart. A
                // cart whose total is zero skips payment and opens the confirmation screen
                // directly; any other total opens the payment screen.
                if (mReserveEnabled && !mIncrementInProgress && !mDecrementInProgress && !mDiscountsInProgress && mShoppingCart != null) {
                    Transaction transaction = new Transaction();
                    transaction.shopUUID = mShop;
                    transaction.product = mProduct;
                    transaction.shoppingCart = mShoppingCart;
                    transaction.ensureProductUUID();
                    transaction.ensureShoppingCartUUID();
                    if (transaction.shoppingCart.isTotalZero()) PaymentConfirmationActivity.startActivity(activity, transaction);
                    else PaymentActivity.startActivity(activity, transaction);
                }
                break;
            case R.id.decrement:
                // Decrement removes the cart's oldest reservation, not one tied to this product,
                // and needs an existing cart.
                if (!mIncrementInProgress && !mDecrementInProgress && !mDiscountsInProgress && mDecrementEnabled && mShoppingCart != null) attemptCancelOldestReservation();
                break;
            case R.id.increment:
                // Increment does not need a cart: attemptAddReservation sends a null cart uuid
                // when none exists yet.
                if (!mDecrementInProgress && !mIncrementInProgress && !mDiscountsInProgress && mIncrementEnabled) attemptAddReservation();
                break;
            case R.id.photo:
            case R.id.product_title:
            case R.id.product_subtitle:
                if (mProduct == null) break;
                int eventId = mProduct.getEventId();
                // A non-positive event id opens nothing.
                if (eventId <= 0) break;
                EventMainActivity.startActivity(activity, eventId, null, null);
                break;
            case R.id.points_select:
                // The selector opens only with no pending change and with a cart that has
                // discounts. This product's own discount list must also be non-empty.
                if (mIncrementInProgress || mDecrementInProgress || mDiscountsInProgress || mShoppingCart == null ||
                        !mShoppingCart.hasAvailableDiscounts()) break;
                ArrayList<Discount> discounts = mShoppingCart.available_discounts.getProductDiscounts(mProduct.getUuid());
                if (discounts == null || discounts.isEmpty()) break;
                // The current cart discount is passed to the dialog as the previous choice.
                Discount discountPrevious = mShoppingCart.getCurrentDiscount();
                // show
                new PointsDialog(activity, discounts, discountPrevious, new DoneHandler<Discount>() {
                    @Override
                    public void onDone(Discount discountNext) {
                        if (mShoppingCart == null) return;
                        Discount discountCurrent = mShoppingCart.getCurrentDiscount();
                        // Choosing no discount, or the default one, deletes the applied code, but
                        // only if one with a code is applied. Any other choice is sent only when
                        // its code differs from the current one. For example, current "X" with
                        // default chosen deletes "X", and choosing "X" again sends nothing.
                        if (discountNext == null || discountNext.isDefault()) {
                            if (discountCurrent == null || !discountCurrent.hasCode()) return;
                            // delete
                            attemptDeleteDiscount(mShoppingCart.getUuid(), discountCurrent.code);
                            return;
                        }
                        // attempt to add if different
                        if (!TextUtils.equals(discountCurrent == null ? null : discountCurrent.code, discountNext.code))
                            attemptAddDiscount(mShoppingCart.getUuid(), discountNext.code);
                    }

                    @Override
                    public void onFailure(Throwable t) {

                    }
                }).show();
                break;
        }
    }

    private void attemptAddDiscount(String shoppingCartUUID, String code) {
        // Shows the points spinner. A success swaps in the returned cart and redraws it, an error
        // goes to handlePublicApiError, and the spinner is cleared on every outcome.
        toggleDiscountsProgress(true);
        DiscountAddRequest body = new DiscountAddRequest();
        body.code = code;
        mClient.discountsAdd(shoppingCartUUID, body).enqueue(new Callback<ReservationResponse>() {
            @Override
            public void onResponse(Call<ReservationResponse> call, Response<ReservationResponse> response) {
                if (response.isSuccessful()) {
                    mShoppingCart = response.body().shopping_cart;
                    setCartData(mShoppingCart);
                } else handlePublicApiError(call, response, null);
                toggleDiscountsProgress(false);
            }

            @Override
            public void onFailure(Call<ReservationResponse> call, Throwable t) {
                Timber.e(t);
                handlePublicApiError(call, null, t);
                toggleDiscountsProgress(false);
            }
        });
    }

    private void attemptDeleteDiscount(String shoppingCartUUID, String code) {
        // Mirrors attemptAddDiscount but removes the given code from the cart. The returned cart
        // replaces the current one and is redrawn.
        toggleDiscountsProgress(true);
        mClient.discountsDelete(shoppingCartUUID, code).enqueue(new Callback<ReservationResponse>() {
            @Override
            public void onResponse(Call<ReservationResponse> call, Response<ReservationResponse> response) {
                if (response.isSuccessful()) {
                    mShoppingCart = response.body().shopping_cart;
                    setCartData(mShoppingCart);
                } else handlePublicApiError(call, response, null);
                toggleDiscountsProgress(false);
            }

            @Override
            public void onFailure(Call<ReservationResponse> call, Throwable t) {
                Timber.e(t);
                handlePublicApiError(call, null, t);
                toggleDiscountsProgress(false);
            }
        });
}

    private void attemptAddReservation() {
        if (mProduct == null) return;

        // Shows the increment spinner and keeps the current enabled state, before the lock check
        // and the request.
        toggleIncrement(mIncrementEnabled, true);
        // check if shopping cart is locked
        if (mShoppingCart != null && mShoppingCart.isLocked()) {
            return;
        }
        // prepare
        ReservationRequest json = new ReservationRequest();
        json.product_uuid = mProduct.getUuid();
        // A null cart uuid is sent when there is no cart yet. The reservation is always made in
        // mShop, not in the product's own shop field.
        json.shopping_cart_uuid = mShoppingCart == null ? null : mShoppingCart.uuid;
        mClient.reservationAdd(mShop, json).enqueue(new Callback<ReservationResponse>() {
            @Override
            public void onResponse(Call<ReservationResponse> call, Response<ReservationResponse> response) {
                if (response.isSuccessful()) {
                    ShoppingCart shoppingCart = response.body().shopping_cart;
                    // Must run before mShoppingCart is replaced, because it compares this
                    // product's quantity in the old cart with the new cart.
                    handlePriceChange(mShoppingCart, shoppingCart, mProduct);
                    mShoppingCart = shoppingCart;
                    setCartData(shoppingCart);
                    // Analytics records only successful reservations.
                    FirebaseAnalyticsHelper.logReservation();
                } else handlePublicApiError(call, response, null);
                // Ends the spinner on the success and error paths alike, keeping the enabled state
                // set by setCartData.
                toggleIncrement(mIncrementEnabled, false);
            }

            @Override
            public void onFailure(Call<ReservationResponse> call, Throwable t) {
                Timber.e(t);
                handlePublicApiError(call, null, t);
                toggleIncrement(mIncrementEnabled, false);
            }
        });
    }

    // notifies when the price of the first reserved item differs from the displayed product price
    private void handlePriceChange(@Nullable ShoppingCart shoppingCartOld, @Nullable ShoppingCart shoppingCartNew, ProductV2 product) {
        // ARGUMENTS ..
        if (shoppingCartNew == null || product == null) return;
        // A missing old cart counts as quantity 0, and null quantities from either cart are
        // treated as 0 too.
        Long quantityOld = shoppingCartOld == null ? 0 : shoppingCartOld.getSelectedQuantity(product.getUuid());
        Long quantityNew = shoppingCartNew.getSelectedQuantity(product.getUuid());
        if (quantityOld == null) quantityOld = 0L;
        if (quantityNew == null) quantityNew = 0L;
        // Only the first unit is checked: old 0 and new 1. For example, going from 1 to 2 units
        // skips the check.
        if (quantityOld.compareTo(0L) != 0 ||
            quantityNew.compareTo(1L) != 0) return; // handle only when new reservation
        // Product data
        Product productNew = shoppingCartNew.getCurrentProduct();
        if (productNew == null) return;
        PriceV2 priceOld = product.getAsPrice();
        if (priceOld == null || priceOld.price == null) return;
        BigDecimal amountNew = productNew.amount;
        // The server amount gets the cart's total service fee added before comparing. For example,
        // an amount of 10.00 with a fee of 1.50 gives 11.50, and the notice appears unless the
        // product's displayed price compares equal to 11.50. compareTo ignores scale, so 11.5 and
        // 11.50 match.
        if (amountNew == null) return;
        // compare including the service fee
        if (shoppingCartNew.hasSummary() && shoppingCartNew.summary.total_service_fee != null) amountNew = amountNew.add(shoppingCartNew.summary.total_service_fee);
        // check if the latest have been updated
        if (priceOld.price.compareTo(amountNew) == 0) return;
        // set and notify
        mProduct.setPriceMoney(amountNew);
        // The fee-inclusive amount is stored into mProduct, not into the product parameter;
        // callers pass mProduct. The price line is then redrawn before the notice is shown.
        setPrice(mPrice);
        showAPIError(R.string.public_api_error_price_changed_title, R.string.public_api_error_price_changed_description, null, null);
    }

    @Override
    protected <T> boolean handlePublicApiError(Call<T> call, final Response<T> response, Throwable t) {
        return super.handlePublicApiError(call, response, t, new ProcessHandler<BaseResponse>() {
            @Override
            public boolean onProcess(BaseResponse responseData) {
                // Hides the inline error first, so a message from an earlier failure does not
                // linger.
                ViewHelper.setVisible(mAdjustError, false);
                if (responseData != null && (responseData.hasError("maximum_quantity_has_been_reached") ||
                                             responseData.hasError("maximum_quantity_has_been_reached") )) {
                    // The message depends on this product's count in the cart. With 0 reserved it
                    // says the product is unavailable; otherwise, for example with 3 reserved and
                    // a fourth refused, it says the cart maximum was exceeded.
                    Long count = mShoppingCart == null || mProduct == null ? 0 : mShoppingCart.getSelectedQuantity(mProduct.getUuid());
                    // safe
                    if (count == null) count = 0L;
                    // show
                    ViewHelper.setOrHide(mAdjustError,
                            count == 0 ? R.string.public_api_error_product_not_available_description :
                                    R.string.public_api_error_cart_max_product_exceeded_title);
                    return true;
                }
                // base
                return super.onProcess(responseData);
            }
        });
    }

    private boolean cartIsNotForDefaultShop() {
        // True only for an existing cart whose shop differs from TransactionManager's current
        // shop. A null cart gives false.
        return mShoppingCart != null && !mShoppingCart.isShop(TransactionManager.instance().getShop());
    }

    private void attemptCancelOldestReservation() {
        // check if shopping cart is locked
        if (mShoppingCart == null || mShoppingCart.isLocked()) {
            return;
        }
        String uuid = mShoppingCart.getOldestReservation();
        if (TextUtils.isEmpty(uuid)) {
            return;
        }
        // The spinner starts only after the checks pass. The callbacks end it on success and
        // failure alike, keeping the enabled state set by setCartData.
        toggleDecrement(mDecrementEnabled, true);
        mClient.reservationDelete(uuid).enqueue(new Callback<ReservationResponse>() {
            @Override
            public void onResponse(Call<ReservationResponse> call, Response<ReservationResponse> response) {
                if (response.isSuccessful()) {
                    mShoppingCart = response.body().shopping_cart;
                    setCartData(mShoppingCart);
                } else handlePublicApiError(call, response, null);
                toggleDecrement(mDecrementEnabled, false);
            }

            @Override
            public void onFailure(Call<ReservationResponse> call, Throwable t) {
                Timber.e(t);
                handlePublicApiError(call, null, t);
                toggleDecrement(mDecrementEnabled, false);
            }
        });
    }

    private void attemptCancelShoppingCart() {
        // check if shopping cart is locked
        if (mShoppingCart == null || mShoppingCart.isLocked() || cartIsNotForDefaultShop()) {
            return;
        }
        mClient.cartDelete(mShoppingCart.getUuid()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) return;
                APIFabricLoggingInterceptor.logAPIException(call.request(), response);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Timber.e(t);
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
            }
        });
    }

    private void attemptGetShoppingCart() {
        // Nothing to refresh without a cart; only an existing cart is re-read.
        if (mShoppingCart == null) return;
        showProgress(true);
        mClient.cartGet(mShoppingCart.getUuid(), null).enqueue(new Callback<ShoppingCart>() {
            @Override
            public void onResponse(Call<ShoppingCart> call, Response<ShoppingCart> response) {
                if (response.isSuccessful()) {
                    // The response replaces the cart before the status check, so a cancelled or
                    // expired cart becomes current. A null body, cancelled or expired cart is
                    // reported as a "shopping_cart_expired" error with the response's status code.
                    // Any other cart is redrawn.
                    mShoppingCart = response.body();
                    if (mShoppingCart == null || mShoppingCart.isStatusCancelled() || mShoppingCart.isStatusExpired()) {
                        handlePublicApiErrorResponse(response.code(), BaseResponse.createError("shopping_cart_expired"), null, null);
                        return;
                    } else setCartData(mShoppingCart);
                } else handlePublicApiError(call, response, null);
                showProgress(false);
            }

            @Override
            public void onFailure(Call<ShoppingCart> call, Throwable t) {
                Timber.e(t);
                handlePublicApiError(call, null, t);
                showProgress(false);
            }
        });
    }

    /**
     * Looks up the summary views once from the given root. The Transaction overload lets the same
     * widget be filled from a Transaction's cart.
     */
    public static class SummaryWidget {
        private final View      mSummaryContainer;
        private final TextView  mSummaryProductName;
        private final TextView  mSummaryProductPrice;
        private final View      mSummaryServiceFeeContainer;
        private final View      mSummaryServiceFeeSeparator;
        private final TextView  mSummaryServiceFeePrice;
        private final View      mSummaryTransactionFeeContainer;
        private final View      mSummaryTransactionFeeSeparator;
        private final TextView  mSummaryTransactionFeePrice;
        private final View      mSummaryDiscountContainer;
        private final View      mSummaryDiscountSeparator;
        private final TextView  mSummaryDiscountPrice;
        private final View      mSummaryTotalContainer;
        private final View      mSummaryTotalSeparator;
        private final TextView  mSummaryTotalPrice;
        private final View      mSummaryGainPointsContainer;
        private final TextView  mSummaryGainPoints;
        private final TextView  mSummaryBriefTotalPrice;

        public SummaryWidget(@NonNull View view) {
            mSummaryContainer = view.findViewById(R.id.summary_container);
            mSummaryProductName = view.findViewById(R.id.product);
            mSummaryProductPrice = view.findViewById(R.id.product_price);
            mSummaryServiceFeeContainer = view.findViewById(R.id.service_fee_container);
            mSummaryServiceFeeSeparator = view.findViewById(R.id.service_fee_separator);
            mSummaryServiceFeePrice = view.findViewById(R.id.service_fee_price);
            mSummaryTransactionFeeContainer = view.findViewById(R.id.transaction_fee_container);
            mSummaryTransactionFeeSeparator = view.findViewById(R.id.transaction_fee_separator);
            mSummaryTransactionFeePrice = view.findViewById(R.id.transaction_fee_price);
            mSummaryDiscountContainer = view.findViewById(R.id.discount_container);
            mSummaryDiscountSeparator = view.findViewById(R.id.discount_separator);
            mSummaryDiscountPrice = view.findViewById(R.id.discount_price);
            mSummaryTotalContainer = view.findViewById(R.id.total_container);
            mSummaryTotalSeparator = view.findViewById(R.id.total_separator);
            mSummaryTotalPrice = view.findViewById(R.id.total_price);
            mSummaryGainPointsContainer = view.findViewById(R.id.gain_points_container);
            mSummaryGainPoints = view.findViewById(R.id.gain_points_text);
            mSummaryBriefTotalPrice = view.findViewById(R.id.summary_brief_total_price);
        }

        public void set(Product product, ShoppingCart shoppingCart, Long quantity) {
            // Visible only with a non-zero quantity and a cart that has a summary. Without a
            // cart's summary the fields below are never read.
            ViewHelper.setVisible(mSummaryContainer, quantity != 0 && shoppingCart != null && shoppingCart.hasSummary());
            if (!ViewHelper.anyVisible(mSummaryContainer)) return;

            // The cart may lack this product even with a summary; the block is then hidden.
            if (product == null) {
                ViewHelper.setVisible(mSummaryContainer, false);
                return;
            }

            // Locale.US keeps the quantity digits ASCII. For example, quantity 2, event "Fest" and
            // title "Day pass" joined with " - " read "2 x Fest - Day pass".
            ViewHelper.set(mSummaryProductName, String.format(Locale.US, "%d x %s", product.quantity.intValue(), Tools.join(" - ", product.event_name, product.title)));
            PriceV2 priceProduct = new PriceV2(product.total, product.currency);
            // The fee, discount and total amounts use the summary's currency, while the product
            // line uses the product's own currency.
            PriceV2 priceServiceFee = new PriceV2(shoppingCart.summary.total_service_fee, shoppingCart.summary.currency);
            PriceV2 priceTransactionFee = new PriceV2(shoppingCart.summary.total_transaction_fee, shoppingCart.summary.currency);
            PriceV2 priceDiscount = new PriceV2(shoppingCart.summary.total_discount, shoppingCart.summary.currency);
            PriceV2 priceTotal = new PriceV2(shoppingCart.summary.total_amount, shoppingCart.summary.currency);
            PriceV2 pointsGain = new PriceV2();
            pointsGain.loyalty_points_to_gain = shoppingCart.summary.total_loyalty_points_to_gain;
            // set values
            ViewHelper.set(mSummaryProductPrice, priceProduct.formatMoneyAmount());
            ViewHelper.set(mSummaryServiceFeePrice, priceServiceFee.formatMoneyAmount());
            ViewHelper.set(mSummaryTransactionFeePrice, priceTransactionFee.formatMoneyAmount());
            ViewHelper.set(mSummaryDiscountPrice, priceDiscount.formatMoneyAmount());
            ViewHelper.set(mSummaryTotalPrice, priceTotal.formatMoneyAmount());
            // The total is written both to the summary row and to the brief total field.
            ViewHelper.set(mSummaryBriefTotalPrice, priceTotal.formatMoneyAmount());
            ViewHelper.setOrHide(mSummaryGainPoints, R.string.points_gain_info, pointsGain.formatPointsToGain(false));
            // hide zero values
            ViewHelper.setVisible(mSummaryServiceFeeContainer, BigDecimal.ZERO.compareTo(priceServiceFee.price) != 0);
            // Zero fee and discount rows are hidden along with their separators. compareTo ignores
            // scale, so 0.00 counts as zero too.
            ViewHelper.setVisible(mSummaryServiceFeeSeparator, BigDecimal.ZERO.compareTo(priceServiceFee.price) != 0);
            ViewHelper.setVisible(mSummaryTransactionFeeContainer, BigDecimal.ZERO.compareTo(priceTransactionFee.price) != 0);
            ViewHelper.setVisible(mSummaryTransactionFeeSeparator, BigDecimal.ZERO.compareTo(priceTransactionFee.price) != 0);
            ViewHelper.setVisible(mSummaryDiscountContainer, BigDecimal.ZERO.compareTo(priceDiscount.price) != 0);
            ViewHelper.setVisible(mSummaryDiscountSeparator, BigDecimal.ZERO.compareTo(priceDiscount.price) != 0);
            // The points-to-gain row shows only when the summary has points to gain.
            ViewHelper.setVisible(mSummaryGainPointsContainer, pointsGain.hasPointsToGain());
        }

        public void set(Transaction transaction) {
            // Needs a transaction with a cart and a current product. The product's own quantity
            // then decides visibility in set.
            if (transaction == null || !transaction.hasShoppingCart()) return;
            Product product = transaction.shoppingCart.getCurrentProduct();
            if (product == null) return;
            // set
            set(product, transaction.shoppingCart, product.quantity);
        }
    }
}
