/*
 * Common base for public API responses. It carries an optional error with a type, info and request
 * id, converts to and from JSON with Gson, and turns the API's date strings into Calendar values.
 * fromJson throws JsonSyntaxException for null input, parse failures or a null result, while both
 * fromJsonSafe variants return null instead. getDate takes a subclass's cached Calendar and
 * returns it unchanged once set, so each date string is parsed successfully at most once.
 */
package com.bravelin.apipublic.contracts;

import android.text.TextUtils;

import com.bravelin.api.APIClient;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Objects;

import okhttp3.ResponseBody;

public class BaseResponse implements Serializable {
    public static final String EXCEPTION_MESSAGE_EMPTY_STRING = "Empty string.";
    public Error<String> error;

    /**
     * Type strings are compared exactly, so a null type matches only an error whose own type is
     * also null.
     */
    public boolean hasError(String type) {
        return error != null && (error.isType(type));
    }

    /**
     * An error object whose type is null or empty counts as no error.
     */
    public boolean hasError() {
        return error != null && (!TextUtils.isEmpty(error.type));
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static <T extends BaseResponse> T fromJson(String json, Class<T> type) throws JsonSyntaxException {
        if (json == null) {
            throw new JsonSyntaxException(EXCEPTION_MESSAGE_EMPTY_STRING);
        }

        BaseResponse instance;
        try {
            instance = new Gson().fromJson(json, type);
        } catch (Throwable t) {
            throw new JsonSyntaxException("Error parsing json.", t);
        }

        // Gson returns null for empty or whitespace-only JSON, and that case gets the same message
        // as null input.
        if (instance == null) {
            throw new JsonSyntaxException(EXCEPTION_MESSAGE_EMPTY_STRING);
        }
        return (T)instance;
    }

    public static <T extends BaseResponse> T fromJsonSafe(String json, Class<T> type) {
        try {
            return fromJson(json, type);
        } catch (Throwable e) {
            return null;
        }
    }
    /**
     * Reads the whole body as a string. A failure while reading, including a null body, also gives
     * null.
     */
    public static <T extends BaseResponse> T fromJsonSafe(ResponseBody data, Class<T> type) {
        try {
            return fromJson(data.string(), type);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Tries APIClient's full date-time format first, then the date-only format, then the year-only
     * format. If all three fail, current is returned, which is null here, so the next call tries
     * to parse again.
     */
    public static Calendar getDate(String date, Calendar current) {
        // Nothing is parsed when a Calendar is already cached or when the string is null or empty.
        if (current == null && !TextUtils.isEmpty(date)) {
            Calendar c = Calendar.getInstance();
            try {
                try {
                    // requireNonNull turns a null parse result into a NullPointerException, so it
                    // falls through to the next format just like a ParseException.
                    c.setTime(Objects.requireNonNull(APIClient.DateTimeFormat.parse(date)));
                } catch (ParseException | NullPointerException e1) {
                    try {
                        c.setTime(Objects.requireNonNull(APIClient.DateFormat.parse(date)));
                    } catch (ParseException | NullPointerException e2) {
                        try {
                            c.setTime(Objects.requireNonNull(APIClient.YearFormat.parse(date)));
                        } catch (ParseException | NullPointerException e3) {
                            return current;
                        }
                    }
                }
            } catch (NumberFormatException e) {
                FirebaseCrashlytics.getInstance().setCustomKey("date", date);
                FirebaseCrashlyticsHelper.recordException(e);
                return current;
            }
            return c;
        }
        return current;
    }

    /**
     * Builds a bare response that carries only an error type, with no info and no request id.
     */
    public static BaseResponse createError(String type) {
        BaseResponse instance = new BaseResponse();
        instance.error = new Error<>();
        instance.error.type = type;
        return instance;
    }

    /**
     * The request id is returned only when hasError is true, so an error with an empty type gives
     * null even if it has an id.
     */
    public String getRequestId() {
        if (hasError()) {
            return error.request_id;
        }
        return null;
    }

    public static class Error<T> implements Serializable {
        public static final String ErrorInternal = "internal_error";
        public static final String ErrorNotFound = "not_found";
        public static final String ErrorValidation = "validation_error";
        public static final String ErrorValidationBuyer = "buyer_info_required";
        public static final String ErrorValidationBuyerBirthDate = "buyer_birthdate_in_future";
        public static final String ErrorForbidden = "forbidden";
        public static final String ErrorOverQuota = "maximum_quantity_has_been_reached";
        public static final String ErrorObsolete = "obsolete";
        public static final String ErrorReservationLocked = "reservation_locked";
        public static final String ErrorReservationCancelled = "reservation_already_cancelled";
        public static final String ErrorCartDiscountProductMissing = "required_product_not_included";
        public static final String ErrorCartDiscountAlreadyUsed = "discount_already_used";
        public static final String ErrorCartDiscountNotEnoughLoyaltyPoints = "insufficient_loyalty_points";
        public static final String ErrorCartExpired = "shopping_cart_expired";
        public static final String ErrorCartCancelled = "shopping_cart_cancelled";
        public static final String ErrorCartEmpty = "shopping_cart_empty";
        public static final String ErrorCartOrdered = "order_for_this_shopping_cart_already_created";
        public static final String ErrorProductNotAvailable = "maximum_quantity_has_been_reached";
        public static final String ErrorDiscountNotAvailable = "discount_not_available";
        public static final String ErrorTicketHandler = "ticket_handler_not_responding";
        public static final String ErrorPaymentService = "payment_service_provider_not_responding";
        public String type;
        public T info;
        public String request_id;

        public boolean isType(String errorType) {
            return TextUtils.equals(errorType, type);
        }

        @Override
        public String toString() {
            // The request id is added in parentheses only when both values are non-empty, so type
            // not_found with id abc gives "not_found (abc)". Otherwise type is returned on its
            // own, and it may be null.
            if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(request_id)) {
                return type + " (" + request_id + ")";
            }
            return type;
        }
    }
}
