/*
 * Base fragment for the v2 shop screens that turns public-API failures into messages for the user.
 * Errors given as a single message become toasts. Errors with a title and message become a
 * GenericDialog in the shop layout, with an optional request id, the current product's photo, and
 * a tappable contact address that opens an email. handlePublicApiError takes a Retrofit call,
 * response and throwable and reads the status and body into a BaseResponse. It passes these to
 * handlePublicApiErrorResponse, which picks a dialog by error code, and then logs the failure.
 * When no success handler is supplied, the dialog's buttons send the user back to the products
 * screen.
 */
package com.bravelin.view.fragment.shopv2;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.api.APIPublicActivity;
import com.bravelin.api.data.AppUpdate;
import com.bravelin.api.data.shop.v2.ProductV2;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.apipublic.contracts.BaseResponse;
import com.bravelin.tools.EmailHelper;
import com.bravelin.tools.handler.ProcessHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.shopv2.ProductsActivity;
import com.bravelin.view.dialog.GenericDialog;
import com.bravelin.view.fragment.BaseFragment;

import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public class BasePublicAPIFragment extends BaseFragment implements APIPublicActivity {
    /**
     * Photo shown in every dialog this class builds; set or cleared through setProduct.
     */
    private String product_photo_url;

    @Override
    public void showProgress(boolean show) {

    }

    @Override
    public void setProgressText(@StringRes int message) {

    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void showAPIError(String message) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(@StringRes int message) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(@StringRes int title, @StringRes int message) {
        // The id pair goes through the private three-argument overload with no request id, so it
        // ends up as a dialog and not a toast.
        showAPIError(title, message, null);
    }

    @Override
    public void showAPIError(String title, String message) {
        // A dialog with no request id and no button handler.
        showAPIError(title, message, null, null);
    }

    /**
     * An empty or null id gives the plain unknown-error toast; an id such as "abc" gives the same
     * text followed by " (abc)".
     */
    public void showUnknownAPIError(String requestId) {
        if (TextUtils.isEmpty(requestId)) {
            showAPIError(R.string.error_api_unknown);
        } else {
            showAPIError(getString(R.string.error_api_unknown) + " (" + requestId + ")");
        }
    }

    /**
     * Builds the dialog from ready strings, with OK and Cancel labels. The successHandler is
     * passed to GenericDialog, and nothing appears once the fragment has no context.
     */
    public void showAPIError(String title, String message, String requestId, SuccessHandler successHandler) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        new GenericDialog(R.layout.dialog_shop,
                context,
                title,
                message,
                getString(R.string.ok),
                getString(R.string.cancel),
                R.color.text_black,
                R.drawable.bg_gray_c8c5ca_10dp,
                successHandler)
                .setRequestId(requestId)
                .setPhotoUrl(product_photo_url)
                .setClickableSpan(getString(R.string.contact_email), emailClickListener)
                .show();
    }

    /**
     * Opens an email to the contact address; any Throwable from starting the activity is logged
     * with Timber instead of crashing the dialog.
     */
    View.OnClickListener emailClickListener = view -> {
        try {
            EmailHelper.startActivity(
                    getActivity(),
                    getString(R.string.contact_email),
                    null,
                    null);
        } catch (Throwable e) {
            Timber.e(e);
        }
    };

    /**
     * Resolves both resource ids to text and shows the dialog with no button handler.
     */
    private void showAPIError(@StringRes int title, @StringRes int message, String requestId) {
        showAPIError(getString(title), getString(message), requestId, null);
    }

    /**
     * Same dialog as the string overload, but GenericDialog receives the resource ids for title,
     * message and buttons directly.
     */
    protected void showAPIError(int title, int message, String requestId, SuccessHandler successHandler) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        new GenericDialog(R.layout.dialog_shop,
                context,
                title,
                message,
                R.string.ok,
                R.string.cancel,
                R.color.text_black,
                R.drawable.bg_gray_c8c5ca_10dp,
                successHandler)
                .setRequestId(requestId)
                .setPhotoUrl(product_photo_url)
                .setClickableSpan(getString(R.string.contact_email), emailClickListener)
                .show();
    }

    /**
     * Variant with no request id set on the dialog.
     */
    protected void showAPIError(String title, String message, SuccessHandler successHandler) {
        if (getContext() == null) {
            return;
        }

        new GenericDialog(R.layout.dialog_shop,
                getContext(),
                title,
                message,
                getString(R.string.ok),
                getString(R.string.cancel),
                R.color.text_black,
                R.drawable.bg_gray_c8c5ca_10dp,
                successHandler)
                .setClickableSpan(getString(R.string.contact_email), emailClickListener)
                .setPhotoUrl(product_photo_url)
                .show();
    }

    public void setProduct(ProductV2 product) {
        // Passing null clears the photo, so later dialogs show none.
        product_photo_url = product == null ? null : product.photo_url;
    }

    /**
     * Returns true on every path except the "obsolete" code, which returns the result of
     * BaseActivity.shopUpdateRequired.
     */
    protected boolean handlePublicApiErrorResponse(int statusCode, BaseResponse response, SuccessHandler successHandler, ProcessHandler<BaseResponse> exceptionHandler) {
        // A caller's exceptionHandler gets the first look, and returning true from it suppresses
        // all default handling.
        if (exceptionHandler != null && exceptionHandler.onProcess(response)) {
            return true;
        }

        // Status 0, used when there was no response, and any status of 500 or more (for example
        // 503) give the generic toast whatever the body says.
        if (statusCode == 0 || statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
            showUnknownAPIError();
            return true;
        }

        // The default handler finishes the task's activities and opens the products list for both
        // the positive and the negative outcome.
        if (successHandler == null) {
            successHandler = new SuccessHandler() {
                private void backToShop() {
                    ProductsActivity.startActivityFinishAffinity(getActivity());
                }

                @Override
                public void onSuccess() {
                    backToShop();
                }

                @Override
                public void onFailure() {
                    backToShop();
                }
            };
        }

        // Codes are checked in order and only the first match is shown. Branches that pass a
        // successHandler can leave the screen through it; the others use the three-argument
        // overload, which passes no handler.
        if (response != null && response.hasError()) {
            if (response.hasError("forbidden")) {
                showAPIError(R.string.public_api_error_forbidden_title, R.string.public_api_error_forbidden_description, response.getRequestId(), successHandler);
            } else if (response.hasError("obsolete")) {
                // Update prompt built with an empty AppUpdate.
                return BaseActivity.shopUpdateRequired(getContext(), new AppUpdate());
            } else if (response.hasError("buyer_info_required")) {
                showAPIError(R.string.public_api_error_validation_buyer_title, R.string.public_api_error_validation_buyer_description, response.getRequestId());
            } else if (response.hasError("buyer_birthdate_in_future")) {
                showAPIError(R.string.public_api_error_validation_buyer_birth_date_title, R.string.public_api_error_validation_buyer_birth_date_description, response.getRequestId());
            } else if (response.hasError("not_found")) {
                showAPIError(R.string.public_api_error_not_found_title, R.string.public_api_error_not_found_description, response.getRequestId(), successHandler);
            } else if (response.hasError("maximum_quantity_has_been_reached")) {
                showAPIError(R.string.public_api_error_over_quota_title, R.string.public_api_error_over_quota_description, response.getRequestId());
            } else if (response.hasError("internal_error")) {
                // A server-side internal error is shown as a toast with the request id, not as a
                // dialog.
                showUnknownAPIError(response.getRequestId());
            } else if (response.hasError("ticket_handler_not_responding")) {
                showAPIError(R.string.public_api_error_ticket_handler_title, R.string.public_api_error_ticket_handler_description, response.getRequestId());
            } else if (response.hasError("payment_service_provider_not_responding")) {
                showAPIError(R.string.public_api_error_payment_service_title, R.string.public_api_error_payment_service_description, response.getRequestId());
            } else if (response.hasError("reservation_already_cancelled")) {
                showAPIError(R.string.public_api_error_reservation_cancelled_title, R.string.public_api_error_reservation_cancelled_description, response.getRequestId(), successHandler);
            } else if (response.hasError("reservation_locked")) {
                showAPIError(R.string.public_api_error_reservation_locked_title, R.string.public_api_error_reservation_locked_description, response.getRequestId(), successHandler);
            } else if (response.hasError("order_for_this_shopping_cart_already_created")) {
                showAPIError(R.string.public_api_error_cart_ordered_title, R.string.public_api_error_cart_ordered_description, response.getRequestId(), successHandler);
            } else if (response.hasError("shopping_cart_cancelled")) {
                showAPIError(R.string.public_api_error_cart_cancelled_title, R.string.public_api_error_cart_cancelled_description, response.getRequestId(), successHandler);
            } else if (response.hasError("shopping_cart_expired")) {
                showAPIError(R.string.public_api_error_cart_expired_title, R.string.public_api_error_cart_expired_description, response.getRequestId(), successHandler);
            } else if (response.hasError("shopping_cart_empty")) {
                showAPIError(R.string.public_api_error_cart_empty_title, R.string.public_api_error_cart_empty_description, response.getRequestId());
            } else if (response.hasError("maximum_quantity_has_been_reached")) {
                showAPIError(R.string.public_api_error_cart_max_product_exceeded_title, R.string.public_api_error_cart_max_product_exceeded_description, response.getRequestId());
            } else if (response.hasError("maximum_quantity_has_been_reached")) {
                showAPIError(R.string.public_api_error_product_not_available_title, R.string.public_api_error_product_not_available_description, response.getRequestId(), successHandler);
            } else if (response.hasError("required_product_not_included")) {
                showAPIError(R.string.public_api_error_cart_discount_product_missing_title, R.string.public_api_error_cart_discount_product_missing_description, response.getRequestId());
            } else if (response.hasError("insufficient_loyalty_points")) {
                showAPIError(R.string.public_api_error_cart_discount_not_enough_loyalty_points_title, R.string.public_api_error_cart_discount_not_enough_loyalty_points_description, response.getRequestId());
            } else if (response.hasError("discount_already_used")) {
                showAPIError(R.string.public_api_error_cart_discount_already_used_title, R.string.public_api_error_cart_discount_already_used_description, response.getRequestId());
            } else if (response.hasError("discount_not_available")) {
                showAPIError(R.string.public_api_error_discount_not_available_title, R.string.public_api_error_discount_not_available_description, response.getRequestId());
            } else {
                showUnknownAPIError();
            }
        } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            showAPIError(R.string.public_api_error_forbidden_title, R.string.public_api_error_forbidden_description, null, successHandler);
        } else {
            showUnknownAPIError();
        }

        return true;
    }

    protected <T> boolean handlePublicApiError(Call<T> call, Response<T> response, Throwable t) {
        return handlePublicApiError(call, response, t, null);
    }

    protected <T> boolean handlePublicApiError(Call<T> call, Response<T> response, Throwable t, ProcessHandler<BaseResponse> exceptionHandler) {
        // A null response yields status 0, which the handler above turns into the generic toast.
        int statusCode = response == null ? 0 : response.code();
        String raw = APIFabricLoggingInterceptor.bodyToString(response);
        // The result may be null; both handlePublicApiErrorResponse and the request-id lookup in
        // the logging call below allow for that.
        BaseResponse baseResponse = BaseResponse.fromJsonSafe(raw, BaseResponse.class);

        // if null is passed as the success handler, it will navigate
        // the user to the products list when the button is tapped
        boolean handled = handlePublicApiErrorResponse(statusCode, baseResponse, null, exceptionHandler);

        // A thrown exception is logged with the request; otherwise the raw body and any request id
        // are logged.
        if (t != null) {
            APIFabricLoggingInterceptor.logAPIException(call.request(), t);
        } else {
            APIFabricLoggingInterceptor.logAPIException(call.request(), raw, baseResponse != null ? baseResponse.getRequestId() : null);
        }

        return handled;
    }
}
