/*
 * Lets the user pick a payment method, and then one of its variants if it has any, for a
 * Transaction passed in the arguments, and hands the finished selection to
 * PaymentConfirmationFragment.attemptAddOrder. onCreateView reads the transaction, builds an API
 * client from the session token and starts one request for the cart and one for the payment
 * methods. Both turn on progress, and their success callbacks fill the summary widget or the
 * two-column method grid. A method tap changes mTransaction, redraws the grid and refetches the
 * cart priced for that method. The Continue button's state is recomputed through setContinue
 * whenever progress or the selection changes, and points events arrive only between onResume and
 * onPause.
 */
package com.bravelin.view.fragment.shopv2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.data.shop.v2.PriceV2;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.apipublic.contracts.BaseResponse;
import com.bravelin.apipublic.contracts.PaymentMethodsResponse;
import com.bravelin.apipublic.data.PaymentMethod;
import com.bravelin.apipublic.data.PaymentMethodVariant;
import com.bravelin.apipublic.data.ShoppingCart;
import com.bravelin.apipublic.data.Transaction;
import com.bravelin.apipublic.retrofit.AppicPublicClient;
import com.bravelin.session.Session;
import com.bravelin.shop.PointsAPI;
import com.bravelin.shop.PointsManager;
import com.bravelin.shop.PointsState;
import com.bravelin.shop.PointsStateChanged;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.view.activity.shopv2.PaymentActivity;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.squareup.otto.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class PaymentFragment extends BasePublicAPIFragment implements View.OnClickListener {

    /**
     * Copies only the DATA entry from the given bundle into fresh arguments, so any other extras
     * are dropped; onCreateView finishes the activity when that entry is null.
     */
    public static PaymentFragment instance(Bundle extras) {
        PaymentFragment fragment = new PaymentFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.bravelin.extra.DATA", extras.getSerializable("com.bravelin.extra.DATA"));
        fragment.setArguments(args);
        return fragment;
    }

    private AppicPublicClient mClient;
    private String mToken;
    private LayoutInflater mInflater;
    private UITheme mUI;

    private ImageView mBack;
    private TextView mPaymentMethodsTitle;
    private ViewGroup mPaymentMethodsContainer;
    private ProgressButtonWidget mButtonContinue;

    private View mFooter;
    private ProductFragment.SummaryWidget mSummary;
    private View mSummaryFull;
    private View mSummaryBrief;
    private View mSummaryDrag;

    /**
     * Holds all selection state (paymentMethod, paymentMethodVariant, shoppingCart and the cart
     * UUID); the grid, the Continue rule and the cart request all read it, and taps write to it.
     */
    private Transaction mTransaction = new Transaction();
    /**
     * Stays null until the methods request succeeds; while it is null, setPaymentMethods draws
     * nothing and setContinue keeps Continue disabled.
     */
    private PaymentMethodsResponse mPaymentMethods;
    private boolean mSummaryExpanded = false;
    /**
     * Last value given to toggleContinue; the Continue tap checks it, because the dimmed button
     * can still be clicked.
     */
    private boolean mContinueEnabled;
    /**
     * True only while the grid lists the variants of the selected method; onBackPressed uses it to
     * go back to the method list instead of leaving the screen.
     */
    private boolean mIsOnVariants;
    /**
     * Set through showProgress; while true, taps on cells, back, title and Continue are ignored
     * and Continue stays disabled.
     */
    private boolean mRefreshInProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containerRoot, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.fragment_payment, containerRoot, false);

        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        // Without arguments or a transaction the screen has nothing to show, so the host activity
        // is finished and the unbound view is returned.
        final Bundle extras = getArguments();
        if (extras == null) {
            activity.finish();
            return viewRoot;
        }

        mTransaction = extras.containsKey("com.bravelin.extra.DATA")
                ? (Transaction) extras.getSerializable("com.bravelin.extra.DATA")
                : null;

        if (mTransaction == null) {
            activity.finish();
            return viewRoot;
        }

        mToken = Session.instance().getToken();
        // The token is read once; this client serves both fetches here and the order call made on
        // Continue.
        mClient = AppicServiceGenerator.createService(AppicPublicClient.class, mToken, false, false, false, false);

        mInflater = LayoutInflater.from(activity);
        mUI = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));
        mBack = viewRoot.findViewById(R.id.back);
        mPaymentMethodsTitle = viewRoot.findViewById(R.id.title);
        mPaymentMethodsContainer = viewRoot.findViewById(R.id.payment_methods);
        mButtonContinue = new ProgressButtonWidget(viewRoot.findViewById(R.id.continue_button), this);
        mSummary = new ProductFragment.SummaryWidget(viewRoot);
        mSummaryFull = viewRoot.findViewById(R.id.summary_full);
        mSummaryBrief = viewRoot.findViewById(R.id.summary_brief);
        mSummaryDrag = viewRoot.findViewById(R.id.drag_container);
        mFooter = viewRoot.findViewById(R.id.footer);

        // Applies the collapsed summary and a disabled Continue before any data arrives.
        toggleSummaryCollapse(mSummaryExpanded);
        toggleContinue(false);
        ViewHelper.setClickListener(this, mBack, mPaymentMethodsTitle, mSummaryFull, mSummaryBrief, mSummaryDrag);

        // A cart that came inside the serialized transaction is shown at once; otherwise it is
        // fetched without a method name.
        if (mTransaction.shoppingCart != null) {
            setCartData();
        } else {
            attemptGetShoppingCart(null);
        }

        // The field outlives a view rebuilt on the same fragment instance, so the grid can be
        // redrawn without a new request.
        if (mPaymentMethods != null) {
            setPaymentMethods();
        } else {
            attemptGetPaymentMethods(mTransaction.shoppingCartUUID);
        }

        setUI();

        return viewRoot;
    }

    private void setUI() {
        if (mUI != null) {
            ViewHelper.setTintInt(mBack, mUI.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mPaymentMethodsTitle, mUI.getBackgroundTextColor());
            ViewHelper.setBackgroundResource(mFooter, mUI.isDark() ? R.drawable.bg_shop_payment_footer_dark : R.drawable.bg_shop_payment_footer_light, true);
            if (mSummary != null) {
                mSummary.setUI(mUI);
            }
        }
    }

    /**
     * Exactly one of the brief and full summary views is visible: brief when collapsed, full when
     * expanded.
     */
    private void toggleSummaryCollapse(boolean active) {
        mSummaryExpanded = active;
        ViewHelper.setVisible(mSummaryBrief, !active);
        ViewHelper.setVisible(mSummaryFull, active);
    }

    @Override
    public void onResume() {
        super.onResume();
        PointsManager.register(this);
        // Refetches the cart on every resume, passing the selected method name (null when none is
        // selected) so the cart reflects it. On first display this runs alongside the fetch
        // started in onCreateView; its answer is dropped if another method is picked meanwhile.
        attemptGetShoppingCart(mTransaction == null ? null : mTransaction.getPaymentMethodName());
    }

    @Override
    public void onPause() {
        super.onPause();
        PointsManager.unregister(this);
    }

    /**
     * Returns true to consume back only on the variants grid: it clears method and variant,
     * redraws the top-level list and refetches the cart without a method. Otherwise it returns
     * false so the caller handles back.
     */
    public boolean onBackPressed() {
        if (mTransaction != null && mIsOnVariants && mPaymentMethods != null && !mPaymentMethods.isEmpty()) {
            mTransaction.paymentMethodVariant = null;
            mTransaction.paymentMethod = null;
            setPaymentMethods(true);
            attemptGetShoppingCart(null);
            return true;
        }
        return false;
    }

    /**
     * Otto delivers these only between register in onResume and unregister in onPause.
     */
    @Subscribe
    public void onGetPointsStateChanged(final PointsStateChanged event) {
        if (event == null) {
            return;
        }

        setPoints(event.getTotal());
    }

    @Subscribe
    public void onGetPointsUpdateRequested(final PointsAPI.RequestPointsViewUpdate event) {
        if (event == null) {
            return;
        }

        PointsManager.getInstance();
        PointsState state = PointsManager.getState();
        if (state == null) {
            return;
        }

        setPoints(state.getTotalCount());
    }

    public void setPoints(float points) {
    }

    /**
     * Pushes the transaction into the summary, reapplies the current collapse state and ends
     * progress, which also re-evaluates Continue.
     */
    private void setCartData() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        if (mSummary != null) {
            mSummary.set(mTransaction);
        }

        toggleSummaryCollapse(mSummaryExpanded);
        showProgress(false);
    }

    private void setPaymentMethods() {
        setPaymentMethods(false);
    }

    /**
     * showMethods forces the top-level method list even when the selected method has variants;
     * onBackPressed passes true for this.
     */
    private void setPaymentMethods(boolean showMethods) {
        if (mPaymentMethods == null) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        mIsOnVariants = false;
        // A selected method with variants switches the grid to those variants, titled with the
        // method's display name.
        if (!showMethods && mTransaction.hasPaymentMethod() && mTransaction.paymentMethod.hasVariants()) {
            mIsOnVariants = true;
            ViewHelper.setOrHide(mPaymentMethodsTitle, mTransaction.paymentMethod.display_name);
            mPaymentMethodsContainer.removeAllViews();
            int total = mTransaction.paymentMethod.variants.size();
            // Cells are laid out two per row. For 5 variants the rows hold (0,1), (2,3) and (4,
            // none), and the empty second cell of the last row is hidden.
            for (int i = 0; i < total; i += 2) {
                // method 1 variant data
                PaymentMethodVariant variant1 = mTransaction.paymentMethod.variants.get(i);
                boolean isSelected1 = mTransaction.isCurrentPaymentMethodVariant(variant1);

                // method 2 variant data
                int next = i + 1;
                PaymentMethodVariant variant2 = next < total ? mTransaction.paymentMethod.variants.get(next) : null;
                boolean isSelected2 = variant2 != null && mTransaction.isCurrentPaymentMethodVariant(variant2);

                // inflate layout
                View row = mInflater.inflate(R.layout.list_view_row_two_payment_methods, mPaymentMethodsContainer, false);

                // method 1
                CardView method1 =  row.findViewById(R.id.method1);
                ImageView icon1 =   row.findViewById(R.id.icon1);
                TextView title1 =   row.findViewById(R.id.text1);
                TextView price1 =   row.findViewById(R.id.price1);

                // The tag carries the variant object; onClick reads it to tell a variant tap from
                // a method tap.
                method1.setTag(variant1);
                ViewHelper.setOrHide(icon1, variant1.logo_image, false);
                ViewHelper.setOrHide(title1, variant1.display_name);
                // Variant cells never show a price; only top-level methods do.
                ViewHelper.setOrHide(price1, (String) null);

                // Selected cells use the shop color; unselected ones use white_20 in dark mode and
                // the background color in light mode.
                method1.setCardBackgroundColor(isSelected1
                        ? mUI.getShopColor()
                        : mUI.isDark()
                        ? ContextCompat.getColor(context, R.color.white_20)
                        : mUI.getBackgroundColor());

                ViewHelper.setTextColorInt(title1, isSelected1 ? mUI.getShopTextColor() : mUI.getBackgroundTextColor());
                ViewHelper.setTextColorInt(price1, isSelected1 ? mUI.getShopTextColor() : mUI.getBackgroundTextColor());

                // method 2
                CardView method2 =  row.findViewById(R.id.method2);

                method2.setTag(variant2);
                ViewHelper.setVisibleOrInvisible(method2, variant2 != null);

                if (variant2 != null) {
                    ImageView icon2 = row.findViewById(R.id.icon2);
                    TextView title2 = row.findViewById(R.id.text2);
                    TextView price2 = row.findViewById(R.id.price2);
                    ViewHelper.setOrHide(icon2, variant2.logo_image, false);
                    ViewHelper.setOrHide(title2, variant2.display_name);
                    ViewHelper.setOrHide(price2, (String) null);
                    method2.setCardBackgroundColor(isSelected2
                            ? mUI.getShopColor()
                            : mUI.isDark()
                            ? ContextCompat.getColor(context, R.color.white_20)
                            : mUI.getBackgroundColor());

                    ViewHelper.setTextColorInt(title2, isSelected2 ? mUI.getShopTextColor() : mUI.getBackgroundTextColor());
                    ViewHelper.setTextColorInt(price2, isSelected2 ? mUI.getShopTextColor() : mUI.getBackgroundTextColor());
                }

                // The hidden second cell also gets the listener, but its tag is null, so onClick
                // ignores it.
                ViewHelper.setClickListener(this, method1, method2);
                mPaymentMethodsContainer.addView(row);
            }
        } else {
            // Top-level list: each method shows its price, and the free string when the price is
            // free.
            ViewHelper.setOrHide(mPaymentMethodsTitle, R.string.select_payment_method);
            mPaymentMethodsContainer.removeAllViews();
            int total = mPaymentMethods.size();
            String free = getString(R.string.free);
            for (int i = 0; i < total; i += 2) {
                // method 1 data
                PaymentMethod method1 = mPaymentMethods.get(i);
                PriceV2 price1 = method1.getPrice();
                boolean isSelected1 = mTransaction.isCurrentPaymentMethod(method1);

                // method 2 data
                int next = i + 1;
                PaymentMethod method2 = next < total ? mPaymentMethods.get(next) : null;
                PriceV2 price2 = method2 == null ? null : method2.getPrice();
                boolean isSelected2 = method2 != null && mTransaction.isCurrentPaymentMethod(method2);

                // inflate layout
                View row = mInflater.inflate(R.layout.list_view_row_two_payment_methods, mPaymentMethodsContainer, false);
                FontHelper.setTypeface(row);

                // method 1
                CardView cell1 = row.findViewById(R.id.method1);
                ImageView icon1 = row.findViewById(R.id.icon1);
                TextView title1 = row.findViewById(R.id.text1);
                TextView price1View = row.findViewById(R.id.price1);

                cell1.setTag(method1);

                ViewHelper.setOrHide(icon1, method1.logo_image, false);
                ViewHelper.setOrHide(title1, method1.display_name);
                // getPrice is used without a null check, so every listed method is expected to
                // carry a price.
                ViewHelper.setOrHide(price1View, price1.isFree() ? free : price1.formatMoneyAmount());

                cell1.setCardBackgroundColor(isSelected1
                        ? mUI.getShopColor()
                        : mUI.isDark()
                        ? ContextCompat.getColor(context, R.color.white_20)
                        : mUI.getBackgroundColor());

                ViewHelper.setTextColorInt(title1, isSelected1 ? mUI.getShopTextColor() : mUI.getBackgroundTextColor());
                ViewHelper.setTextColorInt(price1View, isSelected1 ? mUI.getShopTextColor() : mUI.getBackgroundTextColor());

                // method 2
                CardView cell2 = row.findViewById(R.id.method2);

                cell2.setTag(method2);
                ViewHelper.setVisibleOrInvisible(cell2, method2 != null);

                if (method2 != null) {
                    ImageView icon2 = row.findViewById(R.id.icon2);
                    TextView title2 = row.findViewById(R.id.text2);
                    TextView price2View = row.findViewById(R.id.price2);
                    ViewHelper.setOrHide(icon2, method2.logo_image, false);
                    ViewHelper.setOrHide(title2, method2.display_name);
                    ViewHelper.setOrHide(price2View, price2.isFree() ? free : price2.formatMoneyAmount());
                    cell2.setCardBackgroundColor(isSelected2
                            ? mUI.getShopColor()
                            : mUI.isDark()
                            ? ContextCompat.getColor(context, R.color.white_20)
                            : mUI.getBackgroundColor());

                    ViewHelper.setTextColorInt(title2, isSelected2 ? mUI.getShopTextColor() : mUI.getBackgroundTextColor());
                    ViewHelper.setTextColorInt(price2View, isSelected2 ? mUI.getShopTextColor() : mUI.getBackgroundTextColor());
                }

                ViewHelper.setClickListener(this, cell1, cell2);
                mPaymentMethodsContainer.addView(row);
            }
        }

        setContinue(); // set if continue button is enabled or not
    }

    /**
     * Enabled only when no refresh is running, methods are loaded and either a variant is chosen
     * or the chosen method has no variants. For example, picking a method with variants leaves
     * Continue off until one of its variants is tapped.
     */
    public void setContinue() {
        if (getContext() == null) {
            return;
        }

        if (!mRefreshInProgress && mTransaction != null && mPaymentMethods != null &&
                (mTransaction.hasPaymentMethodVariant() ||
                        (mTransaction.hasPaymentMethod() && !mPaymentMethods.hasVariants(mTransaction.getPaymentMethodName())))) {
            toggleContinue(true);
        } else {
            toggleContinue(false);
        }
    }

    /**
     * Only dims the button to 0.3 alpha; clicks are filtered in onClick through mContinueEnabled.
     */
    public void toggleContinue(boolean active) {
        mContinueEnabled = active;
        mButtonContinue.setAlpha(active ? 1.0f : 0.3f);
    }

    /**
     * Both fetches share this one flag, and every change re-runs setContinue so the button follows
     * it.
     */
    @Override
    public void showProgress(boolean active) {
        mRefreshInProgress = active;
        mButtonContinue.toggleProgress(active);
        setContinue();
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Every click is ignored until a cart is on the transaction, including summary toggles and
        // back.
        if (mTransaction == null || mTransaction.shoppingCart == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.back:
            case R.id.title:
                // Back and title leave the screen through the activity, but only when no refresh
                // is running.
                if (!mRefreshInProgress && activity instanceof PaymentActivity) {
                    ((PaymentActivity) activity).onBackPressed();
                }
                break;

            case R.id.summary_full:
            case R.id.summary_brief:
            case R.id.drag_container:
                toggleSummaryCollapse(!mSummaryExpanded);
                break;

            case R.id.method1:
            case R.id.method2:
                if (mRefreshInProgress) {
                    break;
                }

                Object tag = v.getTag();
                if (tag == null) {
                    break;
                }

                // Tapping the selected method again clears it; tapping another one replaces it.
                // Either way any variant is dropped, and if the new method has variants the redraw
                // switches to its variant grid.
                if (tag instanceof PaymentMethod) {
                    PaymentMethod method = (PaymentMethod) tag;
                    if (mTransaction.isCurrentPaymentMethod(method)) {
                        // unselect payment method
                        mTransaction.paymentMethodVariant = null;
                        mTransaction.paymentMethod = null;
                    } else {
                        mTransaction.paymentMethodVariant = null;
                        mTransaction.paymentMethod = method;
                    }
                    setPaymentMethods();
                    // Reprices the cart for the new method, or for none after unselecting; a late
                    // answer for an older choice is dropped.
                    attemptGetShoppingCart(mTransaction.getPaymentMethodName());
                } else if (tag instanceof PaymentMethodVariant) {
                    PaymentMethodVariant variant = (PaymentMethodVariant) tag;
                    if (mTransaction.isCurrentPaymentMethodVariant((PaymentMethodVariant) tag)) {
                        // unselect variant
                        mTransaction.paymentMethodVariant = null;
                    } else {
                        mTransaction.paymentMethodVariant = variant; // set it
                    }
                    setPaymentMethods();
                }
                break;

            case R.id.continue_button:
                if (mRefreshInProgress) {
                    break;
                }

                // The order is placed only when setContinue last enabled the button.
                if (mContinueEnabled) {
                    PaymentConfirmationFragment.attemptAddOrder(this, mTransaction, mClient);
                }
                break;
        }
    }

    /**
     * Called with the cart UUID; on success it stores the list and redraws.
     */
    private void attemptGetPaymentMethods(String cartNameOrUUID) {
        showProgress(true);

        mClient.paymentMethodsGet(cartNameOrUUID).enqueue(new Callback<PaymentMethodsResponse>() {
            @Override
            public void onResponse(Call<PaymentMethodsResponse> call, Response<PaymentMethodsResponse> response) {
                if (response.isSuccessful()) {
                    mPaymentMethods = response.body();
                    setPaymentMethods();
                } else {
                    handlePublicApiError(call, response, null);
                }

                // Clearing progress after the redraw re-runs setContinue with the flag off; the
                // setContinue call inside the redraw still saw progress on.
                showProgress(false);
            }

            @Override
            public void onFailure(Call<PaymentMethodsResponse> call, Throwable t) {
                Timber.e(t);

                showProgress(false);
                handlePublicApiError(call, null, t);
            }
        });
    }

    /**
     * Does nothing, and shows no progress, when the transaction still has no cart UUID after
     * ensureShoppingCartUUID.
     */
    private void attemptGetShoppingCart(String paymentMethodName) {
        if (mTransaction == null) {
            return;
        }

        mTransaction.ensureShoppingCartUUID();

        if (!mTransaction.hasShoppingCartUUID()) {
            return;
        }

        showProgress(true);

        mClient.cartGet(mTransaction.shoppingCartUUID, paymentMethodName).enqueue(new Callback<ShoppingCart>() {
            @Override
            public void onResponse(Call<ShoppingCart> call, Response<ShoppingCart> response) {
                // An answer asked for a method that is no longer the selected one (the resume
                // fetch answering after a tap's fetch) is dropped, so it can't undo the new price.
                if (!TextUtils.equals(paymentMethodName, mTransaction.getPaymentMethodName())) return;
                if (response.isSuccessful()) {
                    mTransaction.shoppingCart = response.body();
                    // A missing, cancelled or expired cart is reported as a shopping_cart_expired
                    // error with the HTTP code, and the summary is not refreshed.
                    if (mTransaction.shoppingCart == null ||
                            mTransaction.shoppingCart.isStatusCancelled() ||
                            mTransaction.shoppingCart.isStatusExpired()) {
                        handlePublicApiErrorResponse(response.code(), BaseResponse.createError("shopping_cart_expired"), null, null);
                        return;
                    }
                    setCartData();
                } else {
                    handlePublicApiError(call, response, null);
                }

                showProgress(false);
            }

            @Override
            public void onFailure(Call<ShoppingCart> call, Throwable t) {
                // Network failures are logged, progress is cleared and the throwable goes to the
                // shared error handler.
                Timber.e(t);
                showProgress(false);
                handlePublicApiError(call, null, t);
            }
        });
    }
}
