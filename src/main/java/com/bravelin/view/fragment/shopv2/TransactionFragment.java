/*
 * Shows the outcome of one shop order whose ID arrives in the fragment arguments, and keeps asking
 * the server for it while payment is still being verified. onCreateView binds the views, applies
 * the theme colors and starts attemptGetOrder. Each reply goes through setOrderData, which picks
 * one screen state and toggles views to match, then attemptGetProduct fills in the sealed-until
 * date and event details. While the order is processing, a Handler re-runs the fetch every 5
 * seconds; onPause cancels that and onResume starts it again. The mRefreshing flag, set through
 * showProgress, stops fetches from overlapping.
 */
package com.bravelin.view.fragment.shopv2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.data.shop.v2.PriceV2;
import com.bravelin.api.data.shop.v2.ProductV2;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.apipublic.data.Order;
import com.bravelin.apipublic.retrofit.AppicPublicClient;
import com.bravelin.notification.NotificationsPermissionManager;
import com.bravelin.session.Session;
import com.bravelin.shop.PointsAPI;
import com.bravelin.shop.PointsManager;
import com.bravelin.shop.PointsState;
import com.bravelin.shop.PointsStateChanged;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.PrizesActivity;
import com.bravelin.view.activity.shopv2.ProductActivity;
import com.bravelin.view.activity.shopv2.ProductsActivity;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import cz.msebera.android.httpclient.Header;

import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Display feedback for a transaction: cancelled, expired, successful, error
 */

public class TransactionFragment extends BasePublicAPIFragment
        implements APIActivity, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Used only by doCustomLayout, which stretches mContent to at least mScroll's height after
     * each layout pass.
     */
    private View mRoot;
    private View mContent;
    private View mScroll;

    private UITheme mUI;
    /**
     * Retrofit client built with the session token; it stays null when onCreateView returns early,
     * and attemptGetOrder then does nothing.
     */
    private AppicPublicClient mClient;

    /**
     * Order ID taken from the arguments; onCreateView finishes the activity when it is missing or
     * empty.
     */
    private String mId;

    /**
     * Last order the server returned, or null before the first successful reply or when the body
     * was empty; setOrderData treats null as the error case.
     */
    private Order mOrder;

    /**
     * Replaced after each order fetch that names a product; a parse error leaves the previous
     * product in place.
     */
    @Nullable private ProductV2 mProduct;

    private View mSuccessContainer; // shown while the payment is being verified
    private TextView mTitle;
    private TextView mSubtitle;
    private TextView mDescription;

    private View mErrorIcon; // error icon

    /**
     * Each of the three step rows (ticket, calendar, event) has a container, a separator, an icon
     * and a text. setOrderData toggles the containers and setProductData fills the calendar and
     * event rows.
     */
    private View mStepTicket;
    private ImageView mStepTicketSeparator;
    private ImageView mStepTicketIcon;
    private TextView mStepTicketText;

    private View mStepCalendar;
    private ImageView mStepCalendarSeparator;
    private ImageView mStepCalendarIcon;
    private TextView mStepCalendarText;

    private View mStepEvent;
    private ImageView mStepEventSeparator;
    private ImageView mStepEventIcon;
    private TextView mStepEventText;

    private View mFooter;

    private TextView mPointsSpentInfo;
    private TextView mPointsEarnedInfo;

    /**
     * These wrappers get this fragment as their listener, so their clicks reach onClick and are
     * told apart by view ID.
     */
    private ProgressButtonWidget mStatusButton;
    private ProgressButtonWidget mRetryPaymentButton;
    private ProgressButtonWidget mRetryOrderButton;

    private View mMyTicketsButton;
    private View mBackButton;

    /**
     * The same Runnable instance must be used for postDelayed and removeCallbacks, or a pending
     * poll cannot be cancelled.
     */
    private Handler mHandler;
    private Runnable mRefreshOrder;

    /**
     * True while an order fetch is running; only setOrderData writes it, through its progress
     * argument.
     */
    private boolean mRefreshing;
    /**
     * Session token shared by the Retrofit client and the APIClient product request.
     */
    private String mToken;

    /**
     * Copies only the ID extra into a fresh arguments bundle and drops all other extras; if the
     * key is absent the ID is null and onCreateView finishes the activity.
     */
    public static TransactionFragment instance(final Bundle data) {
        final TransactionFragment fragment = new TransactionFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("com.bravelin.extra.ID", data.getString("com.bravelin.extra.ID"));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {

        // Inflated first so that every early return below still gives back a view.
        final View root = inflater.inflate(R.layout.fragment_transaction, container, false);

        final Activity activity = getActivity();
        if (activity == null) {
            return root;
        }

        // Without arguments or an ID there is nothing to show, so the host activity is closed;
        // mClient and mHandler stay null and later fetches return at once.
        final Bundle data = getArguments();
        if (data == null) {
            activity.finish();
            return root;
        }

        mId = data.getString("com.bravelin.extra.ID");
        if (TextUtils.isEmpty(mId)) {
            activity.finish();
            return root;
        }

        final Session session = Session.instance();
        mToken = session.getToken();
        // The token is fixed at creation, so a session change after this point is not picked up by
        // this client.
        mClient =
                AppicServiceGenerator.createService(
                        AppicPublicClient.class, mToken, false, false, false, false);
        // The theme is chosen from the dark mode flag; setUI and setOrderData both read it, so it
        // must be set before either runs.
        mUI = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));

        mSuccessContainer = root.findViewById(R.id.success);
        mTitle = root.findViewById(R.id.title);
        mSubtitle = root.findViewById(R.id.subtitle);
        mDescription = root.findViewById(R.id.description);

        mStepTicket = root.findViewById(R.id.step_ticket);
        mStepTicketSeparator = root.findViewById(R.id.step_ticket_separator);
        mStepTicketIcon = root.findViewById(R.id.step_ticket_icon);
        mStepTicketText = root.findViewById(R.id.step_ticket_text);

        mStepCalendar = root.findViewById(R.id.step_calendar);
        mStepCalendarSeparator = root.findViewById(R.id.step_calendar_separator);
        mStepCalendarIcon = root.findViewById(R.id.step_calendar_icon);
        mStepCalendarText = root.findViewById(R.id.step_calendar_text);

        mStepEvent = root.findViewById(R.id.step_event);
        mStepEventSeparator = root.findViewById(R.id.step_event_separator);
        mStepEventIcon = root.findViewById(R.id.step_event_icon);
        mStepEventText = root.findViewById(R.id.step_event_text);

        mErrorIcon = root.findViewById(R.id.error);

        mFooter = root.findViewById(R.id.footer);

        mPointsSpentInfo = root.findViewById(R.id.points_spent_info);
        mPointsEarnedInfo = root.findViewById(R.id.points_earned_info);

        mStatusButton = new ProgressButtonWidget(root.findViewById(R.id.status_button), this);
        mRetryPaymentButton =
                new ProgressButtonWidget(root.findViewById(R.id.retry_payment_button), this);
        mRetryOrderButton =
                new ProgressButtonWidget(root.findViewById(R.id.retry_order_button), this);
        mMyTicketsButton = root.findViewById(R.id.tickets_button);
        mBackButton = root.findViewById(R.id.back_button);

        mRoot = root;
        mContent = root.findViewById(R.id.content);
        mScroll = root.findViewById(R.id.scroll);

        // The tickets and back buttons are plain views, so they are wired to onClick here rather
        // than through ProgressButtonWidget.
        ViewHelper.setClickListener(this, mMyTicketsButton, mBackButton);

        // Colors go on before the first fetch; showProgress in attemptGetOrder calls setOrderData,
        // which reads mUI.
        setUI();

        mHandler = new Handler();
        // Kept in a field so onPause and attemptGetOrder can cancel the exact instance that was
        // posted.
        mRefreshOrder = () -> attemptGetOrder();

        // onResume also calls attemptGetOrder right after creation. Because showProgress(true) has
        // already set mRefreshing, that second call is dropped while this first fetch is in
        // flight.
        attemptGetOrder();

        // show the notification permission prompt if needed
        NotificationsPermissionManager.showIfNeeded(activity, "shop_transaction");

        return root;
    }

    /**
     * Uses the theme's background text color for every text and the ticket and calendar icons.
     * Separators and icon backgrounds take a darker or lighter gray depending on isDark. The event
     * icon gets only a background tint, and setProductData may load a photo into it. Does nothing
     * if mUI or the context is missing.
     */
    private void setUI() {

        if (mUI == null) {
            return;
        }

        final Context context = getContext();
        if (context == null) {
            return;
        }

        ViewHelper.setTextColorInt(mTitle, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mSubtitle, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mDescription, mUI.getBackgroundTextColor());

        ViewHelper.setTintInt(
                mStepTicketSeparator,
                ContextCompat.getColor(
                        context, mUI.isDark() ? R.color.gray_3c : R.color.gray_e1));
        ViewHelper.setBackgroundTintInt(
                mStepTicketIcon,
                ContextCompat.getColor(
                        context, mUI.isDark() ? R.color.gray_3c : R.color.gray_e1));
        ViewHelper.setTintInt(mStepTicketIcon, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mStepTicketText, mUI.getBackgroundTextColor());

        ViewHelper.setTintInt(
                mStepCalendarSeparator,
                ContextCompat.getColor(
                        context, mUI.isDark() ? R.color.gray_3c : R.color.gray_e1));
        ViewHelper.setBackgroundTintInt(
                mStepCalendarIcon,
                ContextCompat.getColor(
                        context, mUI.isDark() ? R.color.gray_3c : R.color.gray_e1));
        ViewHelper.setTintInt(mStepCalendarIcon, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mStepCalendarText, mUI.getBackgroundTextColor());

        ViewHelper.setTintInt(
                mStepEventSeparator,
                ContextCompat.getColor(
                        context, mUI.isDark() ? R.color.gray_3c : R.color.gray_e1));
        ViewHelper.setBackgroundTintInt(
                mStepEventIcon,
                ContextCompat.getColor(
                        context, mUI.isDark() ? R.color.gray_3c : R.color.gray_e1));
        ViewHelper.setTextColorInt(mStepEventText, mUI.getBackgroundTextColor());

        ViewHelper.setBackgroundColorInt(mFooter, mUI.getBackgroundColor());

        ViewHelper.setTextColorInt(mPointsEarnedInfo, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mPointsSpentInfo, mUI.getBackgroundTextColor());

        ViewHelper.setBackgroundTintInt(
                mBackButton,
                ContextCompat.getColor(
                        context, mUI.isDark() ? R.color.gray_33 : R.color.gray_ae));
    }

    /**
     * Skipped while a fetch is running, before the views exist, or after an early return from
     * onCreateView.
     */
    private void attemptGetOrder() {

        if (mRefreshing || getContext() == null || mHandler == null || mClient == null) {
            return;
        }

        // Cancels any scheduled poll so that a manual refresh does not leave a second timer
        // queued.
        mHandler.removeCallbacks(mRefreshOrder);

        // Shows the verifying state, dims the status button and sets mRefreshing to true until a
        // reply arrives.
        showProgress(true);

        mClient.orderGet(mId)
                .enqueue(
                        new Callback<Order>() {
                            @Override
                            public void onResponse(
                                    @NonNull final Call<Order> call,
                                    @NonNull final Response<Order> response) {

                                // Replies that arrive after the fragment has left its activity are
                                // dropped without touching the views.
                                if (getActivity() == null) {
                                    return;
                                }

                                if (response.isSuccessful()) {
                                    // success
                                    mOrder = response.body();
                                    if (mOrder != null) {
                                        // Brings the order status in line with the payment status
                                        // before any status check reads it.
                                        mOrder.fixStatusWithPaymentStatus();
                                    }

                                    // Renders the final state and clears mRefreshing; the product
                                    // is requested afterwards and fills its rows when it arrives.
                                    setOrderData(false, false);

                                    if (mOrder != null) {
                                        attemptGetProduct(mOrder.getProductUuid());
                                    }

                                    // Example: a processing order shows the verifying screen and
                                    // re-runs attemptGetOrder 5000 ms later, repeating until the
                                    // status changes. Any other status refreshes the points from
                                    // the API once instead.
                                    if (mOrder != null && mOrder.isStatusProcessing()) {
                                        // refresh after 5 seconds
                                        mHandler.postDelayed(mRefreshOrder, 5000);
                                    } else {
                                        PointsManager.getInstance().getFromAPI(true);
                                    }
                                    return;
                                }

                                // A non-success HTTP reply is logged and shown as the error state;
                                // no poll is scheduled, so only the status button or a resume will
                                // try again.
                                APIFabricLoggingInterceptor.logAPIException(call.request(), response);

                                showAPIError(R.string.empty);
                            }

                            @Override
                            public void onFailure(
                                    @NonNull final Call<Order> call,
                                    @NonNull final Throwable throwable) {

                                Timber.e(throwable);

                                APIFabricLoggingInterceptor.logAPIException(
                                        call.request(), throwable);

                                // showProgress(false) draws the last known order, then
                                // showAPIError replaces it with the error state; both calls leave
                                // mRefreshing false.
                                showProgress(false);
                                showAPIError(R.string.empty);
                            }
                        });
    }

    /**
     * Uses the older APIClient with a text-cached response handler rather than Retrofit. An empty
     * UUID or a detached fragment skips the request.
     */
    private void attemptGetProduct(final String uuid) {

        if (TextUtils.isEmpty(uuid)) {
            return;
        }

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        APIClient.getShopProductV2(
                activity,
                mToken,
                uuid,
                new APIClientResponseHandler(
                        new TextCachedHttpResponseHandler() {
                            @Override
                            public void onSuccess(
                                    final int statusCode,
                                    final Header[] headers,
                                    final String response) {

                                final ProductV2 product = mProduct;

                                try {
                                    // On malformed JSON the throwable is recorded and the cached
                                    // text is flagged for clearing, so a later request does not
                                    // reuse the bad reply; the views stay as they were.
                                    mProduct = ProductV2.fromJson(response, ProductV2.class);
                                } catch (final JsonSyntaxException ex) {
                                    setThrowable(ex);
                                    setShouldClearCacheDueToError(true);
                                    return;
                                }
                                // A product that parses but reports errors is still stored in
                                // mProduct, yet its cache entry is cleared and the views are not
                                // updated.
                                if (mProduct.hasErrors()) {
                                    setShouldClearCacheDueToError(true);
                                    return;
                                }

                                setProductData();
                            }

                            // A failed product request leaves the calendar and event rows as they
                            // were.
                            @Override
                            public void onFailure(
                                    final int statusCode,
                                    final Header[] headers,
                                    final String content,
                                    final Throwable error) {
                            }
                        }));
    }

    /**
     * Fills the calendar and event rows from mProduct; setOrderData decides whether those rows are
     * visible at all. It relies on mUI, which is set before any fetch starts.
     */
    private void setProductData() {

        final Calendar sealedUntil = mProduct != null ? mProduct.getSealedUntil() : null;
        if (sealedUntil != null) {
            // The date is formatted into the localized sentence and then matched again as an
            // occurrence, so only the date part of the text gets the emphasis styling.
            final String date =
                    BaseApplication.PlaneDateFormatFullMonthAndTime.format(sealedUntil.getTime());
            ViewHelper.setTextOccurrencesColorInt(
                    mStepCalendarText,
                    mUI.getBackgroundTextColor(),
                    R.dimen.text_size_medium,
                    true,
                    false,
                    getString(R.string.shop_payment_sealed_format, date),
                    date);
        }
        // Hides the calendar icon, separator and text when there is no sealed-until date; the row
        // container keeps the visibility setOrderData gave it.
        ViewHelper.setVisible(
                sealedUntil != null, mStepCalendarIcon, mStepCalendarSeparator, mStepCalendarText);

        final String eventName = mProduct != null ? mProduct.event_name : null;
        // Without an event name the text view is left as it was.
        if (!TextUtils.isEmpty(eventName)) {
            ViewHelper.setTextOccurrencesColorInt(
                    mStepEventText,
                    mUI.getBackgroundTextColor(),
                    R.dimen.text_size_medium,
                    true,
                    false,
                    getString(R.string.shop_payment_enjoy_event_format, eventName),
                    eventName);
        }

        if (mProduct != null && mProduct.hasPhoto()) {

            // A 30 dp corner radius on a 60 dp square gives a round image, because each corner
            // takes half the side.
            final int size = Tools.dpToPx(60);
            final int radius = Tools.dpToPx(30);

            final RequestCreator creator =
                    Picasso.get()
                            .load(Resizer.resizeSquare400(mProduct.photo_url))
                            .placeholder(R.drawable.ic_logo_chat)
                            .error(R.drawable.ic_logo_chat)
                            .noFade()
                            .resize(size, size)
                            .centerCrop()
                            .transform(
                                    new SquareRoundedCornersTransformation(
                                            radius, 0, size, SquareRoundedCornersTransformation.CornerType.ALL));
            ViewHelper.setPicasso(mStepEventIcon, creator, false);

        } else {
            // Without a photo the logo drawable is set in place of the image.
            ViewHelper.setOrHide(mStepEventIcon, R.drawable.ic_logo_chat);
        }
    }

    /**
     * Picks exactly one state from the order and two flags, then applies it to every view in one
     * pass. Branches are checked in order, and progress wins over everything: showProgress(true)
     * shows the verifying screen even when error is true or mOrder is null. With error true or a
     * null order the last branch applies. Returns without changing mRefreshing if there is no
     * context.
     */
    private void setOrderData(final boolean error, final boolean progress) {

        final Context context = getContext();
        if (context == null) {
            return;
        }

        // This is the only write to mRefreshing, so every path that ends a fetch must come through
        // here with progress false.
        mRefreshing = progress;

        mStatusButton.setAlpha(progress ? 0.3f : 1f);

        String title;
        String subtitle = null;
        String description;
        String ticketText = null;

        // The defaults describe the bare error layout, with the error icon on and everything else
        // off; each branch switches on only what it needs.
        boolean showErrorIcon = true;
        boolean showSuccessContainer = false;
        boolean showTicketSeparator = false;
        boolean showTicketStep = false;
        boolean showCalendarStep = false;
        boolean showEventStep = false;
        boolean showMyTicketsButton = false;
        boolean showPointsToSpend = false;
        boolean showStatusButton = false;
        boolean showRetryPaymentButton = false;
        boolean showRetryOrderButton = false;

        // Only the success branch changes the title color, to green.
        int color = mUI.getBackgroundTextColor();

        // Used only to format and gate the earned points line. Only the success branch fills
        // loyalty_points_to_gain, so every other branch leaves that field at its default.
        final PriceV2 price = new PriceV2();

        if (mOrder != null) {
            mOrder.fixStatusWithPaymentStatus();
        }

        // Covers both a running fetch and a server reply that is still processing.
        if (progress || (mOrder != null && mOrder.isStatusProcessing())) {
            // verification in progress
            title = getString(R.string.shop_payment_verification_in_progress_title);
            description = getString(R.string.shop_payment_verification_in_progress_description);
            ticketText = getString(R.string.shop_payment_ticket_available_soon);
            showErrorIcon = false;
            showSuccessContainer = true;
            showTicketSeparator = true;
            showTicketStep = true;
            showStatusButton = true;
        } else if (!error && mOrder != null && (mOrder.isStatusDelivered() || mOrder.isStatusPaid())) {
            // payment sucessful
            title = getString(R.string.shop_payment_successful_title);
            color = ContextCompat.getColor(context, R.color.green_4d);
            subtitle = getString(R.string.shop_payment_successful_subtitle);
            ticketText = getString(R.string.shop_payment_ticket_available);
            price.loyalty_points_to_gain = mOrder.total_loyalty_points_to_gain;
            description = null;
            showErrorIcon = false;
            showTicketStep = true;
            showMyTicketsButton = true;
            showCalendarStep = true;
            showEventStep = true;
        } else if (!error && mOrder != null && mOrder.isStatusCancelled()) {
            // cancelled
            title =
                    getString(R.string.shop_payment_cancelled_title)
                            + " "
                            + getString(R.string.shop_payment_cancelled_subtitle);
            description = getString(R.string.shop_payment_cancelled_description);
            showPointsToSpend = true;
            showRetryPaymentButton = true;
            showRetryOrderButton = true;
        } else if (!error && mOrder != null && mOrder.isStatusExpired()) {
            // expired
            title = getString(R.string.shop_payment_expired_title);
            description = getString(R.string.shop_payment_expired_description);
            showPointsToSpend = true;
        } else if (!error && mOrder != null && mOrder.isStatusFailed()) {
            // failed
            title = getString(R.string.shop_payment_failed_title);
            description = getString(R.string.shop_payment_failed_description);
            showPointsToSpend = true;
            showRetryPaymentButton = true;
            showRetryOrderButton = true;
        } else if (!error && mOrder != null) {
            // order not in failed / cancelled / expired / delivered
            // --> unknown error
            title = getString(R.string.shop_payment_error_title);
            description = getString(R.string.shop_payment_error_description);
            showStatusButton = true;
        } else {
            // error
            title = getString(R.string.shop_payment_error_title);
            description = getString(R.string.shop_payment_error_description);
            showStatusButton = true;
        }

        ViewHelper.setVisible(mErrorIcon, showErrorIcon);
        ViewHelper.setVisible(mSuccessContainer, showSuccessContainer);
        ViewHelper.setOrHide(mTitle, title);
        ViewHelper.setTextColorInt(mTitle, color);
        ViewHelper.setOrHide(mSubtitle, subtitle);
        ViewHelper.setOrHide(mDescription, description);
        ViewHelper.setVisible(mStepTicketSeparator, showTicketSeparator);
        ViewHelper.setVisible(mStepTicket, showTicketStep);
        ViewHelper.setOrHide(mStepTicketText, ticketText);
        ViewHelper.setVisible(mStepCalendar, showCalendarStep);
        ViewHelper.setVisible(mStepEvent, showEventStep);
        ViewHelper.setVisible(mPointsSpentInfo, showPointsToSpend);
        // The text is always set, but the setVisible call that follows decides whether the line is
        // shown, so these two calls must stay in this order.
        ViewHelper.setOrHide(
                mPointsEarnedInfo,
                R.string.shop_payment_earned_points_info,
                price.formatPointsToGain(false));
        ViewHelper.setVisible(mPointsEarnedInfo, price.hasPointsToGain());
        ViewHelper.setVisible(mStatusButton, showStatusButton);
        ViewHelper.setVisible(mMyTicketsButton, showMyTicketsButton);
        ViewHelper.setVisible(mRetryPaymentButton, showRetryPaymentButton);
        ViewHelper.setVisible(mRetryOrderButton, showRetryOrderButton);

        // Runs after the visibility changes because hiding or showing views changes the content
        // height.
        doCustomLayout();
    }

    /**
     * Waits for the next layout of mRoot, then sets the content's minimum height to the scroll
     * view's height so short content still fills the visible area. A layout failure is ignored.
     */
    private void doCustomLayout() {

        ViewHelper.afterLayout(
                mRoot,
                new DoneHandler<View>() {
                    @Override
                    public void onDone(@NonNull final View result) {

                        if (mContent == null || mScroll == null) {
                            return;
                        }

                        mContent.setMinimumHeight(mScroll.getHeight());
                    }

                    @Override
                    public void onFailure(@NonNull final Throwable throwable) {
                        // do nothing
                    }
                });
    }

    /**
     * Registers on the points bus before fetching, which also restarts polling that onPause
     * stopped. After a pause during a processing order, this is what brings the 5 second refresh
     * back.
     */
    @Override
    public void onResume() {
        super.onResume();
        PointsManager.register(this);
        attemptGetOrder();
    }

    /**
     * Asks for a points refresh before unregistering from the bus, then removes any scheduled
     * poll. A fetch already in flight still completes and may post a new poll.
     */
    @Override
    public void onPause() {
        super.onPause();

        PointsManager.getInstance().getFromAPI();

        PointsManager.unregister(this);
        try {
            if (mHandler != null) {
                mHandler.removeCallbacks(mRefreshOrder);
            }
        } catch (final Throwable ex) {
            Timber.e(ex);
        }
    }

    /**
     * Delivered by Otto while the fragment is registered between onResume and onPause; null events
     * are ignored.
     */
    @Subscribe
    public void onGetPointsStateChanged(final PointsStateChanged event) {

        if (event == null) {
            return;
        }

        setPoints(event.getTotal());
    }

    @Subscribe
    public void onGetPointsStateChanged(final PointsAPI.ResponsePointsCheckBeforeTransaction event) {
    }

    /**
     * Reads the total from the PointsManager's current state instead of the event, and skips the
     * update when no state is held yet.
     */
    @Subscribe
    public void onGetPointsUpdateRequested(final PointsAPI.RequestPointsViewUpdate event) {

        if (event == null) {
            return;
        }

        final PointsState state = PointsManager.getInstance().getState();
        if (state != null) {
            setPoints(state.getTotalCount());
        }
    }

    public void setPoints(final float points) {
    }

    /**
     * APIActivity's progress callback maps onto setOrderData; showProgress(false) redraws whatever
     * mOrder currently holds.
     */
    @Override
    public void showProgress(final boolean show) {
        setOrderData(false, show);
    }

    /**
     * Every error overload ends here; the messages passed in are not shown, and the screen uses
     * its fixed error title and description.
     */
    @Override
    public void showAPIError(final String error) {
        setOrderData(true, false);
    }

    @Override
    public void showAPIError(@StringRes final int rid) {
        showAPIError("");
    }

    @Override
    public void showAPIError(@StringRes final int rid, @StringRes final int detailsId) {
        showAPIError("");
    }

    @Override
    public void showAPIError(final String error, final String details) {
        showAPIError("");
    }

    @Override
    public void onClick(final View view) {

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Buttons are matched by view ID; clicks arrive only after onCreateView has bound the
        // views.
        switch (view.getId()) {
            case R.id.back_button:
                ProductsActivity.startActivityFinishAffinity(activity);
                break;

            // Does nothing unless the order has a payment URL.
            case R.id.retry_payment_button:
                if (mOrder == null || !mOrder.hasPaymentUrl()) {
                    break;
                }
                // Opens the payment page with any app that handles ACTION_VIEW; if that throws,
                // for example when no app can handle it, BaseActivity.startActivityFromUri opens
                // the same URL instead.
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mOrder.payment_url));
                    activity.startActivity(intent);
                } catch (final Throwable ex) {
                    BaseActivity.startActivityFromUri(activity, Uri.parse(mOrder.payment_url));
                }
                break;

            case R.id.retry_order_button:
                // Needs the order's shopping cart UUID; without it the click is ignored.
                if (mOrder == null || TextUtils.isEmpty(mOrder.shopping_cart_uuid)) {
                    break;
                }
                // Turns off the transition animation, opens the product screen for the cart, then
                // closes this activity and those below it in the task that share its affinity.
                TransitionsHelper.setNone(activity);
                ProductActivity.startActivity(activity, mOrder.shopping_cart_uuid);
                ActivityCompat.finishAffinity(activity);
                break;

            case R.id.tickets_button:
                PrizesActivity.startActivity(activity);
                break;

            // Starts a manual fetch; the mRefreshing guard ignores it while a fetch is already
            // running.
            case R.id.status_button:
                onRefresh();
                break;

            default:
                break;
        }
    }

    /**
     * Same path as the status button, so swipe refresh also respects the mRefreshing guard and
     * cancels any scheduled poll before fetching.
     */
    @Override
    public void onRefresh() {
        attemptGetOrder();
    }
}
