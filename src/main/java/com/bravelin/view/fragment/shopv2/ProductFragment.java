/*
 * Shows one shop product and lets the user reserve units of it in a server-side shopping cart,
 * pick a loyalty-points discount, and continue to payment. The product and cart arrive through the
 * fragment arguments; a missing product is fetched with the cached product request, and both paths
 * end in setProductData, which hands off to setCartData. Every successful public-API call replaces
 * mShoppingCart with the cart in its response and calls setCartData again, which redraws the
 * counter, the continue button, the discount seek bar and the summary from that cart. The
 * in-progress and enabled flags set by the toggle methods gate the click handlers so only one cart
 * request runs at a time. onResume registers with PointsManager and refreshes the cart, and
 * onPause unregisters.
 */
package com.bravelin.view.fragment.shopv2;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.UITheme;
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
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.Maison;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.ProcessHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.tools.ui.WebViewHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.EventMainActivity;
import com.bravelin.view.activity.shopv2.PaymentActivity;
import com.bravelin.view.activity.shopv2.ProductActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.bravelin.view.widget.TextThumbSeekBar;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import cz.msebera.android.httpclient.Header;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Product detail screen that drives the reservation counter, the points discount seek bar and the
 * continue button; it is also the click listener for its own views.
 */
public class ProductFragment extends BasePublicAPIFragment implements View.OnClickListener {
    private ImageView mBack;
    private TextView mTitle;
    private TextView mPoints;
    private ImageView mPhoto;
    private TextView mEventTitle;
    private TextView mEventSubtitle;
    private TextView mEventDays;
    private TextView mProductTitle;
    private TextView mProductSubtitle;
    private TextView mPrice;
    private TextView mGainPointsTop;
    /**
     * The increment and decrement controls each have a clickable container, a tinted button, an
     * icon and a progress view, and the toggle methods swap icon and spinner.
     */
    private View mDecrementContainer;
    private View mDecrement;
    private View mDecrementIcon;
    private View mDecrementProgress;
    private TextView mCount;
    private View mIncrementContainer;
    private View mIncrement;
    private View mIncrementIcon;
    private View mIncrementProgress;
    private TextView mServiceFeeIncludedText;
    private TextView mSealedText;
    private View mWithReservationContainer;
    private WebView mDescriptionProduct;
    private WebView mDescriptionShop;
    private View mDescriptionTitle;
    private View mDescriptionProductContainer;
    private View mDescriptionShopContainer;
    private ProgressButtonWidget mButtonReserve;
    private SummaryWidget mSummary;
    private View mFooter;
    private TextView mPointsText;
    private TextThumbSeekBar mPointsSeekBar;
    private TextView mPointsDisabled;
    private View mPointsSeparator;

    /**
     * Shop UUID used for new reservations and for the transaction: the cart's shop when the cart
     * names one, otherwise the shop held by TransactionManager.
     */
    private String mShop;
    private String mId;
    /**
     * Null until it comes from the arguments or from attemptGetProductData; most handlers return
     * early while it is null.
     */
    private ProductV2 mProduct;

    private UITheme mUI;
    private String mToken;
    private AppicPublicClient mClient;
    private VariablesResponse mVariables;
    private String mLang;
    /**
     * Guard flags read by onClick: the in-progress flags are true while a request runs, the
     * enabled flags mirror the dimmed state of each control.
     */
    private boolean mIncrementInProgress = false;
    private boolean mIncrementEnabled = true;
    private boolean mReserveEnabled;
    private boolean mDecrementInProgress;
    private boolean mDecrementEnabled;
    private boolean mDiscountsInProgress;

    /**
     * Null until the first reservation creates a cart; every successful cart, reservation or
     * discount response replaces it.
     */
    private ShoppingCart mShoppingCart;

    /**
     * Instance of a ProductFragment
     *
     * @param bundle Bundle containing commonly shared data
     *               com.bravelin.extra.PRODUCT_ID
     *               com.bravelin.extra.PRODUCT
     *               com.bravelin.extra.CART
     * @return Fragment
     */
    public static ProductFragment instance(Bundle bundle) {
        // Only the product ID, product and cart are copied, so any other extras in the given
        // bundle are not passed on.
        ProductFragment fragment = new ProductFragment();

        final Bundle args = new Bundle();
        args.putString("com.bravelin.extra.PRODUCT_ID", bundle.getString("com.bravelin.extra.PRODUCT_ID"));
        args.putSerializable("com.bravelin.extra.PRODUCT", bundle.getSerializable("com.bravelin.extra.PRODUCT"));
        args.putSerializable("com.bravelin.extra.CART", bundle.getSerializable("com.bravelin.extra.CART"));
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // A view is inflated first so the early exits below can still return it.
        final View view = inflater.inflate(R.layout.fragment_product, container, false);

        final FragmentActivity activity = getActivity();

        // Without an activity there is nothing to finish or theme, so no view is returned.
        if (activity == null) {
            return null;
        }

        Bundle args = getArguments();

        // The product ID is required; without arguments or an ID the host activity is closed and
        // the bare layout is returned.
        if (args == null) {
            activity.finish();
            return view;
        }

        mId = args.getString("com.bravelin.extra.PRODUCT_ID");

        if (TextUtils.isEmpty(mId)) {
            activity.finish();
            return view;
        }

        // The product and cart are optional; a missing product is loaded from the API at the end
        // of this method.
        mProduct = args.containsKey("com.bravelin.extra.PRODUCT") ? (ProductV2) args.getSerializable("com.bravelin.extra.PRODUCT") : null;
        mShoppingCart = args.containsKey("com.bravelin.extra.CART") ? (ShoppingCart) args.getSerializable("com.bravelin.extra.CART") : null;

        mToken = Session.instance().getToken();
        // The public-API client is built once with the session token and reused by every cart,
        // reservation and discount call.
        mClient = AppicServiceGenerator.createService(AppicPublicClient.class, mToken, false, false, false, false);

        // A cart that already names a shop wins over the default shop, so reservations go to the
        // cart's own shop.
        mShop = mShoppingCart != null && !TextUtils.isEmpty(mShoppingCart.shop_uuid) ? mShoppingCart.shop_uuid : TransactionManager.instance().getShop();

        mVariables = AssetsManager.getVariablesSafe();
        mLang = AppLanguage.getTwoLetter();

        // The theme depends on dark mode and is applied to the views by setUI below.
        boolean isDarkMode = ViewHelper.isDarkMode(activity, false);
        mUI = UITheme.buildDefault(activity, isDarkMode);

        mTitle = view.findViewById(R.id.title);
        mBack = view.findViewById(R.id.back);
        mPoints = view.findViewById(R.id.toolbar_points);

        mPhoto = view.findViewById(R.id.photo);

        mEventTitle = view.findViewById(R.id.event_title);
        mEventSubtitle = view.findViewById(R.id.event_subtitle);
        mEventDays = view.findViewById(R.id.event_days);

        mProductTitle = view.findViewById(R.id.product_title);
        mProductSubtitle = view.findViewById(R.id.product_subtitle);
        mPrice = view.findViewById(R.id.price);
        mGainPointsTop = view.findViewById(R.id.gain_points_top);

        mDecrementContainer = view.findViewById(R.id.decrement_container);
        mDecrement = view.findViewById(R.id.decrement);
        mDecrementIcon = view.findViewById(R.id.decrement_icon);
        mDecrementProgress = view.findViewById(R.id.decrement_progress);

        mCount = view.findViewById(R.id.count);
        mCount.setTypeface(Maison.getInstance().getMedium(activity.getAssets()));

        mIncrementContainer = view.findViewById(R.id.increment_container);
        mIncrement = view.findViewById(R.id.increment);
        mIncrementIcon = view.findViewById(R.id.increment_icon);
        mIncrementProgress = view.findViewById(R.id.increment_progress);

        mServiceFeeIncludedText = view.findViewById(R.id.service_fee_included);
        mSealedText = view.findViewById(R.id.sealed_until);

        mWithReservationContainer = view.findViewById(R.id.with_reservation_container);

        mPointsText = view.findViewById(R.id.points_text);
        mPointsSeekBar = view.findViewById(R.id.points_seekbar);
        // The formatter returns null for every progress value.
        mPointsSeekBar.setTextFormatter(new TextThumbSeekBar.ProgressTextFormatter() {
            @Override
            public String format(int progress) {
                return null;
            }
        });
        // While dragging only the label is refreshed; the server is asked to change the discount
        // only when the thumb is released.
        mPointsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updatePointsLabelUI();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mShoppingCart != null) {
                    final PointsState state = PointsManager.getState();
                    /** The user's points value if the state is available or {@link Float#MIN_VALUE} otherwise */
                    final float points = state != null ? state.getTotalCount() : Float.MIN_VALUE;

                    // Seek bar position 0 stands for no discount and positions 1 to n for list
                    // indexes 0 to n-1; for example, releasing at position 2 selects the discount
                    // at index 1.
                    final Discount discountSelected = mShoppingCart.available_discounts.getProductDiscount(mProduct.getUuid(), points, seekBar.getProgress() - 1);
                    final Discount discountCurrent = mShoppingCart.getCurrentDiscount();

                    // The selection is valid, it has a code, and is changed
                    // We need to attempt to add it
                    if (discountSelected != null && !discountSelected.isDefault()) {
                        String codeSelected = discountSelected == null ? null : discountSelected.code;
                        String codeCurrent = discountCurrent == null ? null : discountCurrent.code;
                        // Releasing on the discount already applied sends nothing; only a
                        // different code triggers a request.
                        if (!TextUtils.equals(codeCurrent, codeSelected)) {
                            attemptAddDiscount(mShoppingCart.getUuid(), discountSelected.code);
                        }
                    }
                    // The selection is invalid, but we have a discount
                    // We need to attempt to delete it
                    else if (discountCurrent != null && discountCurrent.hasCode()) {
                        // Moving back to a position with no usable discount removes the code
                        // currently applied to the cart.
                        attemptDeleteDiscount(mShoppingCart.getUuid(), discountCurrent.code);
                    }
                }
            }
        });
        // Shown instead of the seek bar when no discount is available.
        mPointsDisabled = view.findViewById(R.id.info_no_points);
        mPointsSeparator = view.findViewById(R.id.points_separator);

        mDescriptionTitle = view.findViewById(R.id.description_title);
        mDescriptionProductContainer = view.findViewById(R.id.description_product_container);
        mDescriptionProduct = view.findViewById(R.id.description_product);
        mDescriptionShopContainer = view.findViewById(R.id.description_shop_container);
        mDescriptionShop = view.findViewById(R.id.description_shop);

        // Both WebViews get the shared setup before setProductData loads HTML into them.
        WebViewHelper.setupWebView(mDescriptionProduct);
        WebViewHelper.setupWebView(mDescriptionShop);

        mFooter = view.findViewById(R.id.footer);

        // The continue button is wrapped so it can show a spinner; its clicks reach onClick as
        // continue_button.
        mButtonReserve = new ProgressButtonWidget(view.findViewById(R.id.continue_button), this);
        // The summary widget binds to views inside this same layout and is filled by setCartData.
        mSummary = new SummaryWidget(view);

        // The counter containers go through a rate-limited wrapper around this listener, while the
        // header views and photo use it directly.
        ViewHelper.setClickListener(new ViewHelper.OnClickRateLimitedDecoratedListener(this, 10), mDecrementContainer, mIncrementContainer);
        ViewHelper.setClickListener(this, mTitle, mBack, mPoints, mPhoto, mEventTitle, mEventSubtitle, mEventDays, mProductTitle, mProductSubtitle);

        doCustomLayout(view);

        // Colors are applied before any data so the first render is already themed.
        setUI();

        // A product passed in the arguments is shown at once; otherwise it is fetched and shown
        // when the response arrives.
        if (mProduct != null) {
            setProductData();
        } else {
            attemptGetProductData();
        }

        return view;
    }

    /**
     * Scroll content whose minimum height is set after layout.
     */
    private View mContent;

    /**
     * Read once when the layout is set up.
     */
    private int screenHeightPx = 0;

    /**
     * After the first layout, gives the content a minimum height of the screen height minus the
     * footer height, so the content fills the space above the footer; for example a 2000 px screen
     * with a 300 px footer gives 1700 px.
     */
    private void doCustomLayout(View root) {
        mContent = root.findViewById(R.id.content);
        screenHeightPx = Tools.getScreenHeightPx(getContext());

        ViewHelper.afterLayout(root, new DoneHandler<View>() {
            @Override
            public void onDone(View value) {
                // The callback runs after layout, so the views are checked again.
                if (mContent == null || mFooter == null) {
                    return;
                }

                int bottom = mFooter.getHeight();

                mContent.setMinimumHeight(screenHeightPx - bottom);
            }

            // A failed layout callback leaves the content height unchanged.
            @Override
            public void onFailure(Throwable throwable) {

            }
        });
    }

    /**
     * Sets the UI theme
     */
    public void setUI() {
        // Needs both the theme and a context, because some tints are resolved from color
        // resources.
        if (mUI == null) {
            return;
        }
        final Context context = getContext();

        if (context == null) {
            return;
        }

        ViewHelper.setTintInt(mBack, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mTitle, mUI.getBackgroundTextColor());

        ViewHelper.setBackgroundTintInt(mPoints, mUI.getPrimaryColor());
        ViewHelper.setTextColorInt(mPoints, mUI.getPrimaryTextColor());

        ViewHelper.setTextColorInt(mEventTitle, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mEventSubtitle, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mEventDays, mUI.getBackgroundTextColor());

        ViewHelper.setTextColorInt(mProductTitle, mUI.getBackgroundTextColor());

        ViewHelper.setTextColorInt(mPrice, mUI.getBackgroundTextColor());

        ViewHelper.setTextColorInt(mServiceFeeIncludedText, mUI.getBackgroundTextColor());

        ViewHelper.setTextColorInt(mSealedText, mUI.getBackgroundTextColor());

        // The decrement button gets a fixed gray, darker in dark mode; the increment button keeps
        // its layout color.
        ViewHelper.setBackgroundTint(mDecrement, mUI.isDark() ? R.color.gray_2c : R.color.gray_c8c5ca);

        ViewHelper.setTextColorInt(mPointsDisabled, mUI.getBackgroundTextColor());

        ViewHelper.setTextColorInt(mPointsText, mUI.getBackgroundTextColor());

        ViewHelper.setProgressColorInt(mPointsSeekBar, mUI.getPrimaryColor());
        if (mPointsSeekBar != null) {
            // The unfilled track of the seek bar follows dark mode, while the filled part uses the
            // primary color.
            mPointsSeekBar.setProgressBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, mUI.isDark() ? R.color.gray_2c : R.color.gray_e1)));
        }
        ViewHelper.setBackgroundTint(mPointsSeparator, mUI.isDark() ? R.color.gray_2c : R.color.gray_f7);

        ViewHelper.setBackgroundTint(mFooter, mUI.isDark() ? R.color.gray_22 : R.color.text_black);

        // The summary rows are themed by the widget itself.
        if (mSummary != null) {
            mSummary.setUI(mUI);
        }
    }

    /**
     * Updates seek bar data
     * If there are no discounts, seek bar will be hidden
     */
    private void updateDiscountsUI() {
        // Rebuilds the discount seek bar from the cart's available discounts for this product and
        // the user's current points.
        if (mPointsSeekBar == null) {
            return;
        }

        ArrayList<Discount> discounts = new ArrayList<>();

        final PointsState state = PointsManager.getState();
        /** The user's points value if the state is available or {@link Float#MIN_VALUE} otherwise */
        final float points = state != null ? state.getTotalCount() : Float.MIN_VALUE;

        // Compute discounts for the current product from the current cart
        if (mShoppingCart != null && mShoppingCart.hasAvailableDiscounts() && mProduct != null) {
            // The list is filtered by product UUID and points total, so a points change can change
            // both the length of the list and the seek bar range.
            discounts = mShoppingCart.available_discounts.getProductDiscounts(mProduct.getUuid(), points);
        }

        // Treats a null list like an empty one so the visibility and range below always have a
        // list to work with.
        if (discounts == null) {
            discounts = new ArrayList<>();
        }

        // With no discounts the explanatory text replaces both the label and the seek bar.
        ViewHelper.setVisible(mPointsDisabled, discounts.isEmpty());
        ViewHelper.setVisible(mPointsText, !discounts.isEmpty());
        ViewHelper.setVisible(mPointsSeekBar, !discounts.isEmpty());

        // The range is one longer than the list because position 0 means no discount; three
        // discounts give positions 0 to 3.
        mPointsSeekBar.setMax(discounts.size());

        if (mShoppingCart != null) {
            // The thumb is moved to the discount the cart actually has, so after every cart
            // response it reflects the server state rather than the last drag.
            int position = getCurrentDiscountIndex(discounts);
            mPointsSeekBar.setProgress(position);
        }

        // Also refreshes the label when there is no cart and the thumb is not moved.
        updatePointsLabelUI();
    }

    /**
     * Returns the seek bar position of the cart's current discount: its list index plus one, or 0
     * when there is no list, no cart, no coded discount or no match. A match at index 2 gives 3.
     */
    private int getCurrentDiscountIndex(final ArrayList<Discount> discounts) {
        int position = 0;
        final boolean hasSummary = discounts != null && !discounts.isEmpty() && mShoppingCart != null;

        if (hasSummary) {
            Discount discountCurrent = mShoppingCart.getCurrentDiscount();

            if (discountCurrent != null && discountCurrent.hasCode()) {
                for (int i = 0; i < discounts.size(); i++) {
                    Discount discountAvailable = discounts.get(i);

                    // Null entries are skipped but still count toward the position.
                    if (discountAvailable == null) {
                        continue;
                    }

                    // The first entry with the same code wins, and the loop stops there.
                    if (discountAvailable.hasCode(discountCurrent.code)) {
                        position = i + 1;
                        break;
                    }
                }
            }
        }
        return position;
    }

    /**
     * Updates and applies all
     * points language to the
     * points label
     */
    private void updatePointsLabelUI() {
        // Uses the same position-minus-one mapping as the release listener to find the discount
        // under the thumb.
        int discountIndex = mPointsSeekBar != null ? mPointsSeekBar.getProgress() : -1;

        final PointsState state = PointsManager.getState();
        /** The user's points value if the state is available or {@link Float#MIN_VALUE} otherwise */
        final float points = state != null ? state.getTotalCount() : Float.MIN_VALUE;

        Discount discountAvailable = mShoppingCart != null && mShoppingCart.hasAvailableDiscounts() && mProduct != null ? mShoppingCart.available_discounts.getProductDiscount(mProduct.getUuid(), points, discountIndex - 1) : null;

        // A PriceV2 is built only to reuse its points formatting; with no discount under the thumb
        // the amount shown is zero.
        PriceV2 price = new PriceV2();

        if (discountAvailable != null) {
            price.loyalty_points_amount = discountAvailable.loyalty_points_amount;
        } else {
            price.loyalty_points_amount = BigDecimal.ZERO;
        }

        // The formatted points amount inside the label is colored with the primary color at the
        // medium-small size.
        ViewHelper.setTextOccurrencesColorInt(
                mPointsText,
                mUI.getPrimaryColor(),
                R.dimen.text_size_medium_small,
                true,
                false,
                getString(R.string.shop_points_selected_format, price.formatPointsAmount(false)),
                price.formatPointsAmount(false));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscribes this fragment to points events; the matching unregister is in onPause.
        PointsManager.register(this);

        // Synchronize the cart if it exists
        // This will refresh data for the discounts
        attemptGetShoppingCart();
    }

    @Override
    public void onPause() {
        super.onPause();

        PointsManager.unregister(this);
    }

    /**
     * Returns true when the back press is taken over by the cancel-reservation dialog, false to
     * let the activity handle it.
     */
    public boolean onBackPressed() {
        // Nothing to handle without a product
        if (mProduct == null) {
            return false;
        }

        // Unless a reservation is being added, we can silently exit
        // when there is no reservation to cancel
        if (!mIncrementInProgress) {
            // Leaving silently is allowed when nothing of this product is reserved, when the cart
            // is locked, or when it belongs to another shop, since none of those carts is
            // cancelled here.
            if (mShoppingCart == null || mShoppingCart.getSelectedQuantity(mProduct.uuid) == 0 || mShoppingCart.isLocked() || cartIsNotForDefaultShop()) {
                return false;
            }
        }

        setProduct(mProduct);
        // On confirmation the cart is cancelled and the activity closes; the dialog is also shown
        // while a reservation is being added.
        showAPIError(R.string.shop_reservation_will_be_canceled_title, R.string.shop_reservation_will_be_canceled_desc, null, new SuccessHandler() {
            @Override
            public void onSuccess() {
                final Activity activity = getActivity();

                if (activity == null) {
                    return;
                }

                // The cancel request is sent without waiting, and the activity finishes straight
                // away.
                attemptCancelShoppingCart();

                activity.finish();
            }
        });

        // We handled the back press
        return true;
    }

    /**
     * Points total changed: the toolbar badge and the discount list are redrawn because the
     * available discounts depend on the points the user holds.
     */
    @Subscribe
    public void onGetPointsStateChanged(PointsStateChanged event) {
        if (event == null) {
            return;
        }

        float points = event.getTotal();

        setPoints(points);

        updateDiscountsUI();
    }

    /**
     * Explicit request to redraw points views; uses the current state and does nothing when no
     * state is loaded yet.
     */
    @Subscribe
    public void onGetPointsUpdateRequested(PointsAPI.RequestPointsViewUpdate event) {
        if (event == null) {
            return;
        }

        PointsManager.getInstance();
        PointsState state = PointsManager.getState();

        if (state == null) {
            return;
        }

        setPoints(state.getTotalCount());

        updateDiscountsUI();
    }

    public void setPoints(float points) {
        // The toolbar badge shows the formatted points, or is hidden when the formatter returns
        // nothing.
        ViewHelper.setOrHide(mPoints, Price.formatPoints(points, true));
    }

    /**
     * Fills every product view, then the cart views, then hides the progress; it runs when the
     * product first becomes available.
     */
    private void setProductData() {
        if (mProduct == null) {
            return;
        }

        final Context context = getContext();

        if (context == null) {
            return;
        }

        // The photo is decoded at 100 dp square with 10 dp rounded corners; products without a
        // photo show the same drawable used as placeholder and error image.
        int photoSize = Tools.dpToPx(100);
        int photoCornersRadius = Tools.dpToPx(10);

        if (!mProduct.hasPhoto()) {
            ViewHelper.setOrHide(mPhoto, R.drawable.bg_gray_88_transparent_04_10dp);
        } else {
            RequestCreator requestCreator = Picasso.get()
                    .load(Resizer.resizeSquare400(mProduct.photo_url))
                    .placeholder(R.drawable.bg_gray_88_transparent_04_10dp)
                    .error(R.drawable.bg_gray_88_transparent_04_10dp)
                    .noFade()
                    .resize(photoSize, photoSize)
                    .centerCrop()
                    .transform(new SquareRoundedCornersTransformation(photoCornersRadius, 0, photoSize, SquareRoundedCornersTransformation.CornerType.ALL));

            ViewHelper.setPicasso(
                    mPhoto,
                    requestCreator,
                    false
            );
        }

        ViewHelper.setOrHide(mEventTitle, mProduct.event_name);

        // Builds the venue and city line; the trim removes any separator left at the edges by the
        // empty first element.
        String subtitle = Tools.join("  ", new String[]{
                "",
                Tools.join(", ", new String[]{
                        mProduct.venue,
                        mProduct.city
                })
        }).trim();
        ViewHelper.setTextOccurrencesColorInt(mEventSubtitle, mUI.getPrimaryColor(), -1, false, false, subtitle, "");

        String days = mProduct.getDaysFormatted();
        ViewHelper.setOrHide(mEventDays, days);

        String title = mProduct.title;
        // Falls back to the product name when the product has no title.
        String titleSafe = TextUtils.isEmpty(title) ? mProduct.product_name : title;
        ViewHelper.setOrHide(mProductTitle, titleSafe);
        ViewHelper.setOrHide(mProductSubtitle, mProduct.getSubtitle());

        setPrice(mPrice);
        setGainPointsTop();

        Calendar sealedBy = mProduct.getSealedUntil();
        // The sealed-until line is hidden when the product has no sealed date.
        ViewHelper.setOrHide(
                mSealedText,
                R.string.shop_sealed_until_format,
                sealedBy == null ? null : BaseApplication.PlaneDateFormatFullMonth.format(sealedBy.getTime())
        );

        // Product description
        boolean hasDescriptionProduct = mProduct.hasDescription();

        ViewHelper.setVisible(mDescriptionProductContainer, hasDescriptionProduct);
        if (hasDescriptionProduct) {
            // The HTML description is rendered with the theme text color and the primary color as
            // hex values.
            WebViewHelper.setWebView(mDescriptionProduct, mProduct.description, 0, 0, WebViewHelper.colorToHex(mUI.getBackgroundTextColor()), WebViewHelper.colorToHex(mUI.getPrimaryColor()));
        }

        // if we don't have a shop description, then we try to get it from the transaction manager

        if (TextUtils.isEmpty(mProduct.shop_description)) {
            // The fallback value is written into the product, so later renders and the transaction
            // keep it.
            mProduct.shop_description = TransactionManager.instance().getShopDescription();
        }

        // Shop description
        boolean hasDescriptionShop = mProduct.hasShopDescription();

        ViewHelper.setVisible(mDescriptionShopContainer, hasDescriptionShop);
        if (hasDescriptionShop) {
            WebViewHelper.setWebView(mDescriptionShop, mProduct.shop_description, 0, 0, WebViewHelper.colorToHex(mUI.getBackgroundTextColor()), WebViewHelper.colorToHex(mUI.getPrimaryColor()));
        }

        // Any description
        ViewHelper.setVisible(mDescriptionTitle, ViewHelper.anyVisible(mDescriptionProductContainer, mDescriptionShopContainer));

        // The cart is applied last so the counter, seek bar and summary match the product just
        // shown.
        setCartData(mShoppingCart);

        showProgress(false);
    }

    private void setGainPointsTop() {
        // Hidden text is used when the product gives no points to gain; otherwise the earn-points
        // format wraps the amount.
        String points = mProduct != null ? mProduct.formatPointsToGain(false) : null;

        ViewHelper.setOrHide(
                mGainPointsTop,
                TextUtils.isEmpty(points) ? R.string.empty : R.string.earn_points_format,
                points
        );
    }

    private void setPrice(final TextView textView) {
        // Shows the product's formatted money amount; the other branch would append a smaller,
        // colored service-fee note to it.
        String formatted = mProduct.formatMoneyAmount();
        String formatting = null;

        if (TextUtils.isEmpty(formatting)) {
            ViewHelper.setOrHide(
                    mPrice,
                    formatted
            );
        } else {
            String include = getString(R.string.including_service_fee_format, formatting);

            String join = Tools.join(" ", new String[]{formatted, include});
            textView.setText(join);

            ViewHelper.setTextOccurrences(
                    textView,
                    R.color.text,
                    R.dimen.text_size_medium_small,
                    false,
                    false,
                    join,
                    new String[]{
                            include
                    }
            );

        }
    }

    /**
     * Central refresh after any cart change; the parameter shadows the field and may be null
     * before the first reservation.
     */
    private void setCartData(ShoppingCart mShoppingCart) {
        final Context context = getContext();

        if (context == null) {
            return;
        }

        if (mProduct == null) {
            return;
        }

        /** The product identifier */
        String key = mProduct.getUuid();
        /** The shopping cart synchronized with the product's quantity */
        ShoppingCart privateCart = mShoppingCart != null ? mShoppingCart : new ShoppingCart();
        /** The selected quantity */
        Long quantity = privateCart.getSelectedQuantity(key);

        ViewHelper.set(
                mCount,
                String.valueOf(quantity)
        );

        // Decrement is offered only when at least one unit is reserved; toggleDecrement may still
        // disable it for locked or other-shop carts.
        toggleDecrement(quantity != 0, false);
        toggleIncrement(true, false);
        setInfo(privateCart, quantity);

        // Any discount request is considered finished once a cart is applied, so the seek bar is
        // enabled again before it is rebuilt.
        toggleDiscountsProgress(false);
        updateDiscountsUI();

        // The summary shows the cart line for this product with the selected quantity.
        mSummary.set(privateCart.getCurrentProduct(key), privateCart, quantity);

        setGainPointsTop();

        // Continue is available only when at least one unit is reserved.
        toggleContinue(quantity != 0);
    }

    private void setInfo(ShoppingCart shoppingCart, Long quantity) {
        // The reservation details block is shown only when something is reserved; the cart
        // argument is not read.
        boolean isVisible = quantity != 0;
        ViewHelper.setVisible(
                mWithReservationContainer,
                isVisible
        );
    }

    /**
     * The flag is what onClick checks; the alpha only dims the button.
     */
    public void toggleContinue(boolean active) {
        mReserveEnabled = active;

        mButtonReserve.setAlpha(active ? 1 : 0.3f);
    }

    /**
     * Sets the decrement state and swaps icon for spinner while a request runs; a requested active
     * state is overridden to inactive under the rule below.
     */
    private void toggleDecrement(boolean active, boolean inProgress) {
        // A locked cart, or the last item of a cart from another shop, cannot be removed
        if (active && mShoppingCart != null && (
                mShoppingCart.isLocked()
                        || cartIsNotForDefaultShop() && mShoppingCart.getSelectedQuantity() == 1
        )) {
            // Example: a cart from another shop holding one reservation keeps its decrement
            // disabled, so its last reservation cannot be removed here.
            active = false;
        }

        mDecrementEnabled = active;
        mDecrementInProgress = inProgress;

        mDecrement.setAlpha(active ? 1f : 0.3f);

        ViewHelper.setVisible(mDecrementProgress, inProgress);
        ViewHelper.setVisible(mDecrementIcon, !inProgress);
    }

    private void toggleIncrement(boolean active, boolean inProgress) {
        // A locked cart can no longer change, so adding is disabled whatever the caller asked.
        if (mShoppingCart != null && mShoppingCart.isLocked()) {
            active = false;
        }

        mIncrementEnabled = active;
        mIncrementInProgress = inProgress;

        mIncrement.setAlpha(active ? 1f : 0.3f);

        ViewHelper.setVisible(mIncrementProgress, inProgress);
        ViewHelper.setVisible(mIncrementIcon, !inProgress);
    }

    private void toggleDiscountsProgress(boolean inProgress) {
        // While a discount request runs the seek bar is disabled and the counter and continue
        // clicks are ignored.
        mDiscountsInProgress = inProgress;

        if (mPointsSeekBar != null) {
            mPointsSeekBar.setEnabled(!inProgress);
        }
    }

    /**
     * Loads the product through the cached HTTP client; on success the result replaces mProduct
     * and the screen is filled.
     */
    private void attemptGetProductData() {
        final APIActivity activity = getAPIActivity();

        if (activity == null) {
            return; // Handled
        }

        setProgressText(R.string.event_venue_progress_getting_data);
        showProgress(true);

        APIClient.getShopProductV2(
                activity.getActivity(),
                mToken,
                mId,
                new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String content, Throwable throwable) {
                        // The response can arrive after the fragment has left its activity, in
                        // which case it is dropped.
                        final APIActivity apiActivity = getAPIActivity();

                        if (apiActivity == null) {
                            return; // Handled
                        }

                        showProgress(false);

                        // Login-related errors are handled by LoginActivity; anything else shows a
                        // generic error.
                        boolean handled = LoginActivity.handleAPIErrors(apiActivity.getActivity(), statusCode, false);

                        if (!handled) {
                            apiActivity.showUnknownAPIError();
                        }

                        // A failure closes the screen only when there is no product to show.
                        if (mProduct == null) {
                            apiActivity.getActivity().finish();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String content) {
                        final APIActivity apiActivity = getAPIActivity();

                        if (apiActivity == null) {
                            return; // Handled
                        }

                        final Activity mainActivity = apiActivity.getActivity();

                        if (mainActivity == null) {
                            return; // Handled
                        }

                        // The previous product is kept so it can be restored when the response
                        // carries errors.
                        ProductV2 product = mProduct;
                        try {
                            mProduct = ProductV2.fromJson(content, ProductV2.class);
                            showProgress(false);
                        } catch (JsonSyntaxException e) {
                            // On a parse error mProduct keeps its old value, the cache is marked
                            // for clearing, and the screen closes only if nothing was shown and
                            // the data did not come from the cache.
                            setThrowable(e);
                            setShouldClearCacheDueToError(true);
                            apiActivity.showUnknownAPIError();
                            // We finish here only if we have no product
                            boolean readFromCache = isFromCache(statusCode);
                            if (!readFromCache && mProduct == null) {
                                mainActivity.finish();
                            }
                            return;
                        }

                        // An error response restores the previous product and shows the server's
                        // errors next to the generic message.
                        if (mProduct.hasErrors()) {
                            setShouldClearCacheDueToError(true);
                            apiActivity.showAPIError(getString(R.string.error_api_unknown) + " (" + mProduct.getErrors() + ")");
                            mProduct = product;
                            // We finish here only if we have no product
                            boolean readFromCache = isFromCache(statusCode);
                            if (!readFromCache && mProduct == null) {
                                mainActivity.finish();
                            }
                            return;
                        }

                        setProductData();
                    }
                })
        );
    }

    @Override
    public void showProgress(final boolean inProgress) {
        // The only progress indicator is the spinner on the continue button.
        mButtonReserve.toggleProgress(inProgress);
    }

    @Override
    public void onClick(View v) {
        final FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        // Every click needs a product.
        if (mProduct == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.continue_button: {
                // Ensure we are not in a process
                if (!mReserveEnabled || mIncrementInProgress || mDecrementInProgress || mDiscountsInProgress) {
                    return;
                }

                if (mShoppingCart == null) {
                    return;
                }

                // The transaction carries the shop, product and current cart to the next step.
                Transaction transaction = new Transaction();
                transaction.shopUUID = mShop;
                transaction.product = mProduct;
                transaction.shoppingCart = mShoppingCart;

                transaction.ensureProductUUID();
                transaction.ensureShoppingCartUUID();

                // A cart whose total is zero skips the payment screen and places the order
                // directly.
                if (transaction.shoppingCart.isTotalZero()) {
                    PaymentConfirmationFragment.attemptAddOrder(ProductFragment.this, transaction, mClient);
                    return;
                }

                PaymentActivity.startActivity(activity, transaction);
            }
            return;

            case R.id.toolbar_points:
                // The points screen is opened only when hosted by ProductActivity.
                if (!(activity instanceof ProductActivity)) {
                    return; // Not in the flow
                }

                ((BaseActivity) activity).onOptionsItemSelected(R.id.action_points);
                return;

            case R.id.photo:
            case R.id.event_title:
            case R.id.event_subtitle:
            case R.id.event_days: {
                // Just in case
                if (mProduct ==  null) {
                    return;
                }

                int eventId = mProduct.getEventId();
                // Views about the event open the event screen only for a positive event ID.
                if (eventId <= 0) {
                    return;
                }

                EventMainActivity.startActivity(activity, eventId, null, null);
            }
            return;

            case R.id.back:
            case R.id.title:
                // Back in the toolbar is ignored while a request runs, then routed through the
                // activity's back handling, which can show the cancel dialog.
                if (mIncrementInProgress || mDecrementInProgress || mDiscountsInProgress) {
                    return;
                }

                if (!(activity instanceof ProductActivity)) {
                    return; // Not in the flow
                }
                ((ProductActivity) activity).onBackPressed();
                return;

            case R.id.increment_container:
                // Ensure we are not in a process
                if (mDecrementInProgress || mIncrementInProgress || mDiscountsInProgress || !mIncrementEnabled) {
                    return;
                }

                attemptAddReservation();
                break;

            case R.id.decrement_container:
                // Ensure we are not in a process
                if (mIncrementInProgress || mDecrementInProgress || mDiscountsInProgress || !mDecrementEnabled || mShoppingCart == null) {
                    return;
                }

                attemptCancelOldestReservation();
                break;
        }
    }

    /**
     * Applies a discount code to the cart; on success the returned cart is applied, which also
     * moves the thumb to the discount the server kept.
     */
    private void attemptAddDiscount(final String cart, String discount) {
        toggleDiscountsProgress(true);

        DiscountAddRequest request = new DiscountAddRequest();
        request.code = discount;

        mClient.discountsAdd(cart, request).enqueue(new Callback<ReservationResponse>() {
            @Override
            public void onResponse(Call<ReservationResponse> call, Response<ReservationResponse> response) {
                if (response.isSuccessful()) {
                    mShoppingCart = response.body().shopping_cart;
                    setCartData(mShoppingCart);
                } else {
                    // Server errors go through the shared handler, which may show a toast for
                    // quantity limits.
                    handlePublicApiError(call, response, null);
                }
                // The seek bar is re-enabled on every path, success or failure.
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

    /**
     * Removes a discount code from the cart, with the same busy handling and cart update as
     * attemptAddDiscount.
     */
    private void attemptDeleteDiscount(final String cart, String discount) {
        toggleDiscountsProgress(true);

        mClient.discountsDelete(cart, discount).enqueue(new Callback<ReservationResponse>() {
            @Override
            public void onResponse(Call<ReservationResponse> call, Response<ReservationResponse> response) {
                if (response.isSuccessful()) {
                    mShoppingCart = response.body().shopping_cart;
                    setCartData(mShoppingCart);
                } else {
                    handlePublicApiError(call, response, null);
                }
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

    /**
     * Reserves one more unit of this product, creating a cart when there is none yet.
     */
    private void attemptAddReservation() {
        if (mProduct == null) {
            return;
        }

        // The spinner is shown before the locked check and the request.
        toggleIncrement(mIncrementEnabled, true);

        // We check for early return
        if (mShoppingCart != null && mShoppingCart.isLocked()) {
            return;
        }

        final String product = mProduct.getUuid();

        ReservationRequest request = new ReservationRequest();
        request.product_uuid = product;
        // With no cart yet, the request carries no cart UUID.
        request.shopping_cart_uuid = mShoppingCart == null ? null : mShoppingCart.uuid;

        mClient.reservationAdd(mShop, request).enqueue(new Callback<ReservationResponse>() {
            @Override
            public void onResponse(Call<ReservationResponse> call, Response<ReservationResponse> response) {
                if (response.isSuccessful()) {
                    final ReservationResponse reservationResponse = response.body();
                    // The previous cart is kept so handlePriceChange can compare quantities before
                    // and after.
                    final ShoppingCart shoppingCartPrevious = mShoppingCart;

                    mShoppingCart = reservationResponse.shopping_cart;

                    // The price check runs before setCartData so an updated price is in place when
                    // the views are redrawn.
                    handlePriceChange(shoppingCartPrevious, mShoppingCart, mProduct);

                    setCartData(mShoppingCart);

                    // Only a successful reservation is logged to analytics.
                    FirebaseAnalyticsHelper.logReservation();
                } else {
                    handlePublicApiError(call, response, null);
                }
                // The spinner is cleared on every response path, keeping the enabled state as it
                // was.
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

    /**
     * Analyzes the old shopping cart, the new shopping cart and the product
     * to detect reservations price changes.
     * <p>
     * If the first reservation of the product has a price different from the displayed one,
     * the displayed price is updated and the user is warned.
     *
     * @param cartPrevious The previous shopping cart
     * @param cartNew      The latest shopping cart
     * @param product      The product
     */
    private void handlePriceChange(final ShoppingCart cartPrevious, final ShoppingCart cartNew, final ProductV2 product) {
        if (cartNew == null || product == null) {
            return;
        }

        // A missing previous cart counts as zero units.
        Long quantityPrevious = cartPrevious == null ? 0 : cartPrevious.getSelectedQuantity(product.getUuid());
        Long quantityNew = cartNew.getSelectedQuantity(product.getUuid());

        Long quantityPreviousSafe = quantityPrevious == null ? 0 : quantityPrevious;
        Long quantityNewSafe = quantityNew == null ? 0 : quantityNew;

        /**
         * The product's quantity has transitioned from zero to one
         **/
        boolean addedQuantity = quantityPreviousSafe.compareTo(0L) == 0 && quantityNewSafe.compareTo(1L) == 0;

        if (!addedQuantity) {
            return;
        }

        Product productCart = cartNew.getCurrentProduct();

        if (productCart == null) {
            return;
        }

        PriceV2 price = product.getAsPrice();

        if (price == null) {
            return;
        }

        BigDecimal amount = price.price;

        if (amount == null) {
            return;
        }

        /** The amount to compare with the current product price in order to detect
         *  a price change */
        BigDecimal amountProductCart = productCart.amount;

        if (amountProductCart == null) {
            return;
        }

        if (cartNew.hasSummary() && cartNew.summary.total_service_fee != null) {
            // Example: the product shows 25.00 and the cart line is 22.50 with 2.50 in service
            // fees, giving 25.00 and no change; with 3.00 in fees the total is 25.50, so the
            // product price becomes 25.50 and the user is warned.
            amountProductCart = amountProductCart.add(cartNew.summary.total_service_fee);
        }

        /**
         * Compare local and remote cart amount
         * We must include service fees
         * Then check if the amounts match
         **/
        boolean priceChanged = amount.compareTo(amountProductCart) != 0;

        if (priceChanged) {
            // We update the current product data
            mProduct.setPriceMoney(amountProductCart);

            // Only the price view is redrawn here; the rest follows from setCartData in the
            // caller.
            setPrice(mPrice);

            // alert the user that the price may have changed

            showAPIError(R.string.public_api_error_price_changed_title, R.string.public_api_error_price_changed_description, null, null);
        }
    }

    @Override
    protected <T> boolean handlePublicApiError(Call<T> call, Response<T> response, Throwable throwable) {
        // Errors not handled here are left to the parent
        return super.handlePublicApiError(call, response, throwable, new ProcessHandler<BaseResponse>() {
            @Override
            public boolean onProcess(BaseResponse error) {
                if (error != null) {
                    /**
                     * The maximum quantity has been reached
                     */
                    boolean reached1 = error.hasError("maximum_quantity_has_been_reached");
                    /**
                     * The maximum quantity has been reached
                     */
                    boolean reached2 = error.hasError("maximum_quantity_has_been_reached");

                    if (reached1 || reached2) {
                        // The reserved quantity picks the message: 0 means the product is not
                        // available at all, more means the cart limit for it was reached.
                        Long quantity = 0L;
                        if (mShoppingCart != null && mProduct != null) {
                            quantity = mShoppingCart.getSelectedQuantity(mProduct.getUuid());
                        }
                        if (quantity == null) {
                            quantity = 0L;
                        }

                        Context context = getContext();

                        if (context == null) {
                            // Without a context the toast cannot be shown, so the error is
                            // reported as not handled.
                            return false;
                        }

                        Toast.makeText(
                                context,
                                quantity == 0 ? R.string.public_api_error_product_not_available_description : R.string.public_api_error_cart_max_product_exceeded_title,
                                Toast.LENGTH_LONG
                        ).show();

                        // The error has been handled
                        return true;
                    }
                }

                // The error was not handled
                return super.onProcess(error);
            }
        });
    }

    /**
     * True only for an existing cart whose shop differs from the default shop; with no cart it is
     * false.
     */
    private boolean cartIsNotForDefaultShop() {
        String shopUuid = TransactionManager.instance().getShop();

        return mShoppingCart != null && !mShoppingCart.isShop(shopUuid);
    }

    /**
     * Removes one unit by deleting the cart's oldest reservation.
     */
    private void attemptCancelOldestReservation() {
        // No need to cancel a reservation if the cart has already been used
        if (mShoppingCart == null || mShoppingCart.isLocked()) {
            return;
        }

        String oldestReservation = mShoppingCart.getOldestReservation();

        // A cart with no reservation to delete sends nothing.
        if (TextUtils.isEmpty(oldestReservation)) {
            return;
        }

        // The spinner is shown only once a request will be sent.
        toggleDecrement(mDecrementEnabled, true);

        mClient.reservationDelete(oldestReservation).enqueue(new Callback<ReservationResponse>() {
            @Override
            public void onResponse(Call<ReservationResponse> call, Response<ReservationResponse> response) {
                if (response.isSuccessful()) {
                    final ReservationResponse reservationResponse = response.body();
                    mShoppingCart = reservationResponse.shopping_cart;
                    setCartData(mShoppingCart);
                } else {
                    handlePublicApiError(call, response, null);
                }
                // The spinner is cleared on every response path.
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

    /**
     * Deletes the whole cart, except for locked carts and carts of another shop; the result is
     * only logged because the screen is already closing.
     */
    private void attemptCancelShoppingCart() {
        if (mShoppingCart == null || mShoppingCart.isLocked()) {
            return;
        }

        if (cartIsNotForDefaultShop()) {
            return;
        }

        mClient.cartDelete(mShoppingCart.getUuid()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    APIFabricLoggingInterceptor.logAPIException(call.request(), response);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Timber.e(t);

                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
            }
        });
    }


    /**
     * Reloads the current cart; nothing is fetched before the first reservation.
     */
    private void attemptGetShoppingCart() {
        if (mShoppingCart == null) {
            return;
        }

        showProgress(true);

        mClient.cartGet(mShoppingCart.getUuid(), null).enqueue(new Callback<ShoppingCart>() {
            @Override
            public void onResponse(Call<ShoppingCart> call, Response<ShoppingCart> response) {
                if (response.isSuccessful()) {
                    // The body replaces the cart before it is checked, so an empty body leaves
                    // mShoppingCart null.
                    mShoppingCart = response.body();

                    if (mShoppingCart == null || mShoppingCart.isStatusCancelled() || mShoppingCart.isStatusExpired()) {
                        // An empty, cancelled or expired cart is reported as a
                        // shopping_cart_expired error through the parent handler instead of being
                        // shown.
                        handlePublicApiErrorResponse(response.code(), BaseResponse.createError("shopping_cart_expired"), null, null);
                        return;
                    }

                    setCartData(mShoppingCart);
                } else {
                    handlePublicApiError(call, response, null);
                }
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
     * Holds the price summary views of a layout and fills them from a cart: product line, fees,
     * discount, total and points to gain.
     */
    public static class SummaryWidget {
        private final View mSummaryContainer;
        private final TextView mSummaryProductName;
        private final TextView mSummaryProductPrice;
        private final View mSummaryServiceFeeContainer;
        private final View mSummaryServiceFeeSeparator;
        private final TextView mSummaryServiceFeePriceTitle;
        private final TextView mSummaryServiceFeePrice;
        private final View mSummaryTransactionFeeContainer;
        private final View mSummaryTransactionFeeSeparator;
        private final TextView mSummaryTransactionFeePrice;
        private final TextView mSummaryTransactionFeePriceTitle;
        private final View mSummaryDiscountContainer;
        private final View mSummaryDiscountSeparator;
        private final TextView mSummaryDiscountPrice;
        private final TextView mSummaryDiscountPriceTitle;
        private final View mSummaryTotalContainer;
        private final View mSummaryTotalSeparator;
        private final TextView mSummaryTotalPrice;
        private final TextView mSummaryTotalPriceTitle;
        private final TextView mSummaryGainPoints;

        private final View mSummaryGainPointsContainer;
        private final TextView mSummaryGainPointsPrice;
        private final TextView mSummaryGainPointsPriceTitle;

        private final TextView mSummaryBriefTotalPrice;
        private final TextView mSummaryBriefTotalPriceTitle;

        private final String mTextServiceFeeFormat;

        public SummaryWidget(View view) {
            mSummaryContainer = view.findViewById(R.id.summary_full);
            mSummaryProductName = view.findViewById(R.id.product);
            mSummaryProductPrice = view.findViewById(R.id.product_price);
            mSummaryServiceFeeContainer = view.findViewById(R.id.service_fee_container);
            mSummaryServiceFeeSeparator = view.findViewById(R.id.service_fee_separator);
            mSummaryServiceFeePriceTitle = view.findViewById(R.id.service_fee_price_title);
            mSummaryServiceFeePrice = view.findViewById(R.id.service_fee_price);
            mSummaryTransactionFeeContainer = view.findViewById(R.id.transaction_fee_container);
            mSummaryTransactionFeeSeparator = view.findViewById(R.id.transaction_fee_separator);
            mSummaryTransactionFeePrice = view.findViewById(R.id.transaction_fee_price);
            mSummaryTransactionFeePriceTitle = view.findViewById(R.id.transaction_fee_price_title);
            mSummaryDiscountContainer = view.findViewById(R.id.discount_container);
            mSummaryDiscountSeparator = view.findViewById(R.id.discount_separator);
            mSummaryDiscountPrice = view.findViewById(R.id.discount_price);
            mSummaryDiscountPriceTitle = view.findViewById(R.id.discount_price_title);
            mSummaryTotalContainer = view.findViewById(R.id.total_container);
            mSummaryTotalSeparator = view.findViewById(R.id.total_separator);
            mSummaryTotalPrice = view.findViewById(R.id.total_price);
            mSummaryTotalPriceTitle = view.findViewById(R.id.total_price_title);

            mSummaryGainPoints = view.findViewById(R.id.gain_points_text);
            mSummaryGainPointsContainer = view.findViewById(R.id.gain_points_container);
            mSummaryGainPointsPrice = view.findViewById(R.id.gain_points_price);
            mSummaryGainPointsPriceTitle = view.findViewById(R.id.gain_points_price_title);

            mSummaryBriefTotalPrice = view.findViewById(R.id.summary_brief_total_price);
            mSummaryBriefTotalPriceTitle = view.findViewById(R.id.summary_brief_total_price_title);

            // The quantity is filled into %d later; with a quantity of 2 the title reads 2 x
            // followed by the localized service-fee text.
            mTextServiceFeeFormat = "%d x " + view.getContext().getString(R.string.service_fee);
        }

        public void set(Product product, ShoppingCart shoppingCart, Long selected) {
            // The summary needs a nonzero selection and a cart with a summary; otherwise it is
            // hidden along with the points text.
            ViewHelper.setVisible(mSummaryContainer, selected != 0 && shoppingCart != null && shoppingCart.hasSummary());

            if (!ViewHelper.anyVisible(mSummaryContainer)) {
                ViewHelper.setVisibleOrInvisible(mSummaryGainPoints, false);
                return;
            }

            // A cart without a line for the product hides the summary too.
            if (product == null) {
                ViewHelper.setVisible(mSummaryContainer, false);
                ViewHelper.setVisibleOrInvisible(mSummaryGainPoints, false);
                return;
            }

            // quantity x event_name - title
            ViewHelper.set(
                    mSummaryProductName,
                    String.format(
                            Locale.US,
                            "%d x %s",
                            product.quantity,
                            Tools.join(" - ", new String[]{product.event_name, product.title})
                    )
            );

            ViewHelper.set(
                    mSummaryServiceFeePriceTitle,
                    String.format(
                            Locale.US,
                            mTextServiceFeeFormat,
                            product.quantity
                    )
            );

            // The product line uses its own total and currency; fees, discount and total come from
            // the cart summary in the cart currency.
            PriceV2 priceTotal = new PriceV2(product.total, product.currency);

            PriceV2 priceServiceFee = new PriceV2(shoppingCart.summary.total_service_fee, shoppingCart.summary.currency);
            PriceV2 priceTransactionFee = new PriceV2(shoppingCart.summary.total_transaction_fee, shoppingCart.summary.currency);
            PriceV2 priceTotalDiscount = new PriceV2(shoppingCart.summary.total_discount, shoppingCart.summary.currency);
            PriceV2 priceTotalAmount = new PriceV2(shoppingCart.summary.total_amount, shoppingCart.summary.currency);

            // A PriceV2 is used only to format the points to gain.
            PriceV2 pricePointsToGain = new PriceV2();
            pricePointsToGain.loyalty_points_to_gain = shoppingCart.summary.total_loyalty_points_to_gain;

            ViewHelper.set(
                    mSummaryProductPrice,
                    priceTotal.formatMoneyAmount()
            );

            ViewHelper.set(
                    mSummaryServiceFeePrice,
                    priceServiceFee.formatMoneyAmount()
            );

            ViewHelper.set(
                    mSummaryTransactionFeePrice,
                    priceTransactionFee.formatMoneyAmount()
            );

            ViewHelper.set(
                    mSummaryDiscountPrice,
                    priceTotalDiscount.formatMoneyAmount()
            );

            ViewHelper.set(
                    mSummaryTotalPrice,
                    priceTotalAmount.formatMoneyAmount()
            );

            ViewHelper.set(
                    mSummaryBriefTotalPrice,
                    priceTotalAmount.formatMoneyAmount()
            );

            ViewHelper.set(
                    mSummaryGainPointsPrice,
                    pricePointsToGain.formatPointsToGain(true)
            );
            // The points sentence under the summary is hidden when the formatter returns nothing.
            ViewHelper.setOrHide(
                    mSummaryGainPoints,
                    R.string.points_gain_info,
                    pricePointsToGain.formatPointsToGain(false)
            );

            // Fee and discount rows with their separators appear only for nonzero amounts;
            // BigDecimal compareTo ignores scale, so 0.00 counts as zero.
            ViewHelper.setVisible(
                    mSummaryServiceFeeContainer,
                    BigDecimal.ZERO.compareTo(priceServiceFee.price) != 0
            );
            ViewHelper.setVisible(
                    mSummaryServiceFeeSeparator,
                    BigDecimal.ZERO.compareTo(priceServiceFee.price) != 0
            );

            ViewHelper.setVisible(
                    mSummaryTransactionFeeContainer,
                    BigDecimal.ZERO.compareTo(priceTransactionFee.price) != 0
            );
            ViewHelper.setVisible(
                    mSummaryTransactionFeeSeparator,
                    BigDecimal.ZERO.compareTo(priceTransactionFee.price) != 0
            );

            ViewHelper.setVisible(
                    mSummaryDiscountContainer,
                    BigDecimal.ZERO.compareTo(priceTotalDiscount.price) != 0
            );

            ViewHelper.setVisible(
                    mSummaryDiscountSeparator,
                    BigDecimal.ZERO.compareTo(priceTotalDiscount.price) != 0
            );

            // The points row depends on whether the cart gives any points.
            ViewHelper.setVisible(
                    mSummaryGainPointsContainer,
                    pricePointsToGain.hasPointsToGain()
            );
        }

        public void setClickListener(View.OnClickListener listener) {
            // Clicks anywhere on the full summary reach the given listener.
            ViewHelper.setClickListener(mSummaryContainer, listener);
        }

        /**
         * Fills the summary from a transaction's cart, taking the quantity from the cart's current
         * product line; without a cart or line nothing changes.
         */
        public void set(final Transaction transaction) {
            if (transaction == null || !transaction.hasShoppingCart()) {
                return;
            }

            Product product = transaction.shoppingCart.getCurrentProduct();

            if (product == null) {
                return;
            }

            set(product, transaction.shoppingCart, product.quantity);
        }

        /**
         * Text rows use the background text color, while the discount title and amount use the
         * primary color.
         */
        public void setUI(UITheme ui) {
            if (ui == null) {
                return; // Handled
            }

            ViewHelper.setTextColorInt(mSummaryProductName, ui.getBackgroundTextColor());

            ViewHelper.setTextColorInt(mSummaryProductPrice, ui.getBackgroundTextColor());

            ViewHelper.setTextColorInt(mSummaryBriefTotalPriceTitle, ui.getBackgroundTextColor());

            ViewHelper.setTextColorInt(mSummaryBriefTotalPrice, ui.getBackgroundTextColor());

            ViewHelper.setTextColorInt(mSummaryTotalPriceTitle, ui.getBackgroundTextColor());

            ViewHelper.setTextColorInt(mSummaryTotalPrice, ui.getBackgroundTextColor());

            ViewHelper.setTextColorInt(mSummaryTransactionFeePriceTitle, ui.getBackgroundTextColor());

            ViewHelper.setTextColorInt(mSummaryTransactionFeePrice, ui.getBackgroundTextColor());

            ViewHelper.setTextColorInt(mSummaryServiceFeePriceTitle, ui.getBackgroundTextColor());

            ViewHelper.setTextColorInt(mSummaryServiceFeePrice, ui.getBackgroundTextColor());

            ViewHelper.setTextColorInt(mSummaryDiscountPriceTitle, ui.getPrimaryColor());

            ViewHelper.setTextColorInt(mSummaryDiscountPrice, ui.getPrimaryColor());

            ViewHelper.setTextColorInt(mSummaryGainPoints, ui.getBackgroundTextColor());
        }
    }
}
