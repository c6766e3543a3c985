/*
 * Shows the outcome of one shop order, fetched by the ID passed in the arguments, and keeps
 * polling while the order is still processing. onCreateView builds an API client from the session
 * token and starts the first request. The response is stored in mOrder, and setOrderData turns it
 * into one of several screen states. While the order is processing, a Runnable on mHandler re-runs
 * the request every 5 seconds, and onPause cancels it. Toolbar points come from PointsManager
 * events, which are received only between onResume and onPause.
 */
package com.bravelin.view.fragment.shopv2;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.data.shop.v1.Price;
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
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.PrizesActivity;
import com.bravelin.view.activity.shopv2.ProductsActivity;
import com.squareup.otto.Subscribe;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class TransactionOldFragment extends BasePublicAPIFragment implements APIActivity, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set to true through showProgress(true) before each request, and reset when the response or
     * failure goes through setOrderData. attemptGetOrder returns early while it is true, so button
     * taps or onResume during a request never start a second call.
     */
    private boolean mRefreshing;

    private String mToken;
    private String mId;
    private AppicPublicClient mClient;
    private Order mOrder;
    private Handler mHandler;
    /**
     * The same Runnable object is both posted and removed. removeCallbacks only matches this exact
     * instance, so it is created once and never replaced.
     */
    private Runnable mRefreshOrder;

    private View mErrorIcon;
    private View mSuccessContainer;
    private View mSuccessIcon;
    private View mSuccessProgress;

    private TextView mTitle;
    private TextView mSubtitle;
    private TextView mDescription;
    private TextView mRefreshButton;
    private TextView mStatusButton;
    private TextView mMyTicketsButton;
    private TextView mBackButton;
    private Toolbar mTopToolbar;
    private TextView mPoints;

    /**
     * Only the ID extra is copied into the new arguments. If the extras have no ID, onCreateView
     * later sees an empty value and finishes the activity.
     */
    public static TransactionOldFragment instance(Bundle extras) {
        TransactionOldFragment fragment = new TransactionOldFragment();
        Bundle args = new Bundle();
        args.putString("com.bravelin.extra.ID", extras.getString("com.bravelin.extra.ID"));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View instance = inflater.inflate(R.layout.fragment_transaction_old, container, false);

        Activity activity = getActivity();
        // With no activity, the view is returned unwired. mHandler and mClient stay null, so any
        // later attemptGetOrder call exits at its guard.
        if (activity == null) {
            return instance;
        }

        Bundle args = getArguments();
        if (null == args) {
            activity.finish();
            return instance;
        }

        mId = args.getString("com.bravelin.extra.ID");
        if (TextUtils.isEmpty(mId)) {
            activity.finish();
            return instance;
        }

        mToken = Session.instance().getToken();
        // The token is read once here. A later session change does not reach this client until the
        // view is recreated.
        mClient = AppicServiceGenerator.createService(AppicPublicClient.class, mToken, false, false, false, false);

        mTopToolbar = instance.findViewById(R.id.toolbar_top);
        if (mTopToolbar != null) {
            // The cast assumes the host activity is a BaseActivity. Any other host throws
            // ClassCastException here.
            BaseActivity baseActivity = (BaseActivity) getActivity();
            baseActivity.setSupportActionBar(mTopToolbar);

            ActionBar actionBar = baseActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }

            baseActivity.setDrawerToggle(mTopToolbar);
        }

        mPoints = instance.findViewById(R.id.toolbar_points);

        mSuccessContainer = instance.findViewById(R.id.success);
        mSuccessIcon = instance.findViewById(R.id.success_icon);
        mSuccessProgress = instance.findViewById(R.id.success_progress);
        mErrorIcon = instance.findViewById(R.id.error);

        mTitle = instance.findViewById(R.id.title);
        mSubtitle = instance.findViewById(R.id.subtitle);
        mDescription = instance.findViewById(R.id.description);
        mRefreshButton = instance.findViewById(R.id.refresh_button);
        mStatusButton = instance.findViewById(R.id.status_button);
        mMyTicketsButton = instance.findViewById(R.id.tickets_button);
        mBackButton = instance.findViewById(R.id.back_button);

        mHandler = new Handler();
        mRefreshOrder = this::attemptGetOrder;

        ViewHelper.setClickListener(this, mRefreshButton, mStatusButton, mMyTicketsButton, mBackButton);
        // This first call sets mRefreshing synchronously. The attemptGetOrder call in onResume,
        // which runs next, is therefore skipped unless this response has already arrived.
        attemptGetOrder();
        NotificationsPermissionManager.showIfNeeded(activity, "shop_transaction");
        return instance;
    }

    /**
     * Fills mDescription itself because the paid/delivered branch of setOrderData leaves the
     * description alone. For quantity 2 and product name "Day pass" the highlighted part is "2 x
     * Day pass". It is placed in the format string, followed by a blank line and the enjoy text,
     * and both parts are styled. The description is hidden when there is no order, the quantity is
     * 0 or less, or the name is empty.
     */
    private void setProductDescription() {
        if (mOrder == null) {
            ViewHelper.setVisible(mDescription, false);
            return;
        }

        long quantity = mOrder.getProductQuantity();
        if (quantity <= 0) {
            ViewHelper.setVisible(mDescription, false);
            return;
        }

        String ticketName = mOrder.getProductFullName();
        if (TextUtils.isEmpty(ticketName)) {
            ViewHelper.setVisible(mDescription, false);
            return;
        }

        // Locale.US keeps the quantity in ASCII digits whatever the device locale.
        String ticketNameInfo = String.format(Locale.US, "%d x %s", quantity, ticketName);
        String enjoy = getString(R.string.enjoy);
        String fullText = getString(R.string.shop_payment_successful_product_desc_format, ticketNameInfo) + "\n\n" + enjoy;

        ViewHelper.setTextOccurrences(mDescription, R.color.text_black, R.dimen.text_size_semi, true, false, fullText, new String[]{ ticketNameInfo, enjoy });
    }

    private void attemptGetOrder() {
        if (mRefreshing || getContext() == null || mHandler == null || mClient == null) {
            return;
        }

        // Drops a pending scheduled poll, so a manual refresh is not followed by an extra poll and
        // at most one poll stays queued.
        mHandler.removeCallbacks(mRefreshOrder);

        showProgress(true);
        mClient.orderGet(mId).enqueue(new Callback<Order>() {

            @Override
            public void onResponse(Call<Order> call, Response<Order> response) {
                if (getActivity() == null) {
                    return;
                }

                if (!response.isSuccessful()) {
                    APIFabricLoggingInterceptor.logAPIException(call.request(), response);
                    // Any non-2xx response leads to the generic error state with the refresh
                    // button. mOrder keeps the previous order.
                    showAPIError(R.string.empty);
                    return;
                }

                mOrder = response.body();
                setOrderData(false, false);
                // A null body or any non-processing status is treated as final. Polling stops, and
                // the points balance is fetched with the true flag because the purchase may have
                // changed it.
                if (mOrder == null || !mOrder.isStatusProcessing()) {
                    PointsManager.getInstance().getFromAPI(true);
                    return;
                }

                // Poll again while the order is still being processed
                mHandler.postDelayed(mRefreshOrder, 5000L);
            }

            @Override
            public void onFailure(Call<Order> call, Throwable t) {
                Timber.e(t);
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                // showProgress(false) clears mRefreshing and redraws, and showAPIError then
                // replaces that with the error state.
                showProgress(false);
                showAPIError(R.string.empty);
            }
        });
    }

    /**
     * Picks exactly one state, in this order: refreshing or processing, paid/delivered, cancelled,
     * expired, failed, otherwise generic error. The first branch ignores the error flag. If the
     * stored order was processing, an error call still shows the verification state. A null order,
     * an unknown status or error=true with a settled order all reach the last branch.
     */
    private void setOrderData(boolean error, boolean forceRefreshingState) {
        if (getContext() == null) {
            return;
        }

        boolean descriptionVisible = false;
        String titleText = null;
        String subtitleText = null;
        String descriptionText = null;

        boolean errorPictureVisible = false;
        boolean successPictureVisible = false;
        boolean successProgressVisible = false;

        boolean refreshButtonVisible = false;
        boolean statusButtonVisible = false;
        boolean myTicketsButtonVisible = false;

        mRefreshing = forceRefreshingState;
        // Refresh and status stay clickable but are dimmed to 0.3 while a request runs. Taps then
        // go to attemptGetOrder, which ignores them.
        mRefreshButton.setAlpha(mRefreshing ? 0.3f : 1.0f);
        mStatusButton.setAlpha(mRefreshing ? 0.3f : 1.0f);

        if (forceRefreshingState || (mOrder != null && mOrder.isStatusProcessing())) {
            descriptionVisible = true;
            titleText = getString(R.string.shop_payment_verification_in_progress_title);
            descriptionText = getString(R.string.shop_payment_verification_in_progress_description);

            successProgressVisible = true;
            statusButtonVisible = true;

        } else if (!error && mOrder != null && (mOrder.isStatusDelivered() || mOrder.isStatusPaid())) {
            titleText = getString(R.string.shop_payment_successful_title);
            subtitleText = getString(R.string.shop_payment_successful_subtitle);

            setProductDescription();

            successPictureVisible = true;
            myTicketsButtonVisible = true;

        } else if (!error && mOrder != null && mOrder.isStatusCancelled()) {
            descriptionVisible = true;
            titleText = getString(R.string.shop_payment_cancelled_title) + "\n" + getString(R.string.shop_payment_cancelled_subtitle);
            descriptionText = getString(R.string.shop_payment_cancelled_description);

            errorPictureVisible = true;

        } else if (!error && mOrder != null && mOrder.isStatusExpired()) {
            descriptionVisible = true;
            titleText = getString(R.string.shop_payment_expired_title);
            descriptionText = getString(R.string.shop_payment_expired_description);

            errorPictureVisible = true;

        } else if (!error && mOrder != null && mOrder.isStatusFailed()) {
            descriptionVisible = true;
            titleText = getString(R.string.shop_payment_failed_title);
            descriptionText = getString(R.string.shop_payment_failed_description);

            errorPictureVisible = true;

        } else {
            descriptionVisible = true;
            titleText = getString(R.string.shop_payment_error_title);
            descriptionText = getString(R.string.shop_payment_error_description);

            errorPictureVisible = true;
            refreshButtonVisible = true;
        }

        ViewHelper.setVisible(mErrorIcon, errorPictureVisible);
        // One container holds both the success icon and the progress spinner, so it is shown if
        // either is needed.
        ViewHelper.setVisible(mSuccessContainer, successPictureVisible || successProgressVisible);
        ViewHelper.setVisible(mSuccessIcon, successPictureVisible);
        ViewHelper.setVisible(mSuccessProgress, successProgressVisible);

        ViewHelper.setOrHide(mTitle, titleText);
        ViewHelper.setOrHide(mSubtitle, subtitleText);
        // Skipped in the paid/delivered branch so that the styled text from setProductDescription
        // is not overwritten.
        if (descriptionVisible) {
            ViewHelper.setOrHide(mDescription, descriptionText);
        }

        ViewHelper.setVisible(mRefreshButton, refreshButtonVisible);
        ViewHelper.setVisible(mStatusButton, statusButtonVisible);
        ViewHelper.setVisible(mMyTicketsButton, myTicketsButtonVisible);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for points events and restarts polling that onPause stopped. The mRefreshing
        // guard prevents a duplicate request if one is already running.
        PointsManager.register(this);
        attemptGetOrder();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A points fetch is requested before unregistering, so this fragment does not receive its
        // result.
        PointsManager.getInstance().getFromAPI();
        PointsManager.unregister(this);

        try {
            if (mHandler != null) {
                // Cancels the pending poll so no request is scheduled while the fragment is
                // paused.
                mHandler.removeCallbacks(mRefreshOrder);
            }
        } catch (Throwable t) {
            Timber.e(t);
        }
    }

    @Subscribe
    public void onGetPointsStateChanged(PointsAPI.ResponsePointsCheckBeforeTransaction event) {
    }

    @Subscribe
    public void onGetPointsStateChanged(PointsStateChanged event) {
        if (event == null) {
            return;
        }
        // Uses the total carried by the event rather than the manager's stored state.
        setPoints(event.getTotal());
    }

    @Subscribe
    public void onGetPointsUpdateRequested(PointsAPI.RequestPointsViewUpdate event) {
        if (event == null) {
            return;
        }
        // This event carries no value, so the current total is read from the manager's state. If
        // no state exists yet, nothing is shown.
        PointsState state = PointsManager.getInstance().getState();
        if (state == null) {
            return;
        }
        setPoints(state.getTotalCount());
    }

    public void setPoints(float points) {
        // Formats with Price.formatPoints, passing true as the flag.
        ViewHelper.set(mPoints, Price.formatPoints(points, true));
    }

    @Override
    public void showProgress(boolean show) {
        // Progress has no separate view. It maps onto setOrderData, where true forces the
        // verification state and sets mRefreshing.
        setOrderData(false, show);
    }

    @Override
    public void showAPIError(String logMessage) {
        // Every showAPIError overload ends here and ignores its messages. The screen always shows
        // the same generic error text.
        setOrderData(true, false);
    }

    @Override
    public void showAPIError(int logMessageId) {
        showAPIError("");
    }

    @Override
    public void showAPIError(int title, int message) {
        showAPIError("");
    }

    @Override
    public void showAPIError(String title, String message) {
        showAPIError("");
    }

    @Override
    public void onClick(View view) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Refresh and status both re-fetch the order. Tickets opens PrizesActivity. Back goes
        // through ProductsActivity.startActivityFinishAffinity.
        switch (view.getId()) {

            case R.id.tickets_button:
                PrizesActivity.startActivity(activity);
                break;

            case R.id.refresh_button:
            case R.id.status_button:
                onRefresh();
                break;

            case R.id.back_button:
                ProductsActivity.startActivityFinishAffinity(activity);
                break;

            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Also serves as the SwipeRefreshLayout listener, so a swipe goes through the same
        // mRefreshing guard as the buttons.
        attemptGetOrder();
    }
}
