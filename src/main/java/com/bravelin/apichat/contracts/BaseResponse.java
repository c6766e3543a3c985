/*
 * Common base for chat API responses: it holds an optional error object that Gson fills from JSON
 * and offers checks on that error's type and info string. It also turns JSON text or an OkHttp
 * body into a typed response and parses ISO date strings with fallbacks. fromJson throws on null
 * or unparsable input, while both fromJsonSafe overloads swallow every failure and return null.
 * Subclasses keep raw date strings and call getDate to turn them into Date or Calendar values.
 */
package com.bravelin.apichat.contracts;

import android.text.TextUtils;

import com.bravelin.api.APIClient;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.realm.internal.android.ISO8601Utils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import okhttp3.ResponseBody;

import timber.log.Timber;

public class BaseResponse implements Serializable {
    /**
     * Null, or an error with an empty type, means success, because hasError() only counts a
     * non-empty type.
     */
    public Error<String> error;
    public static final String EXCEPTION_MESSAGE_EMPTY_STRING = "Empty string.";

    /**
     * Error payload; BaseResponse uses it with String info, which the hasError* helpers match
     * either exactly or by suffix.
     */
    public static class Error<T> implements Serializable {
        public static final String ErrorNotFound = "not_found";
        public static final String ErrorValidation = "validation_error";
        public static final String ErrorObsolete = "obsolete";
        public static final String ErrorForbidden = "forbidden";
        public static final String ErrorInternal = "internal_error";

        /**
         * Matched with endsWith against info, so an info such as "name_is_required" counts as a
         * required-field validation error.
         */
        public static final String ErrorInfoRequired = "_is_required";
        public static final String ErrorInfoUnknown = "_is_unknown";

        public static final String ErrorInfoChatPrivate = "chat_private";
        public static final String ErrorInfoChatRestricted = "chat_restricted";
        public static final String ErrorInfoChatAlreadyExists = "chat_already_exists";

        public String type;
        public String request_id;
        public T info;

        public boolean isType(String type) {
            return TextUtils.equals(type, this.type);
        }

        @Override
        public String toString() {
            // Without a request id only the type comes back, which may itself be null; with both,
            // "forbidden" and "abc" give "forbidden (abc)".
            if (TextUtils.isEmpty(type) || TextUtils.isEmpty(request_id))
                return type;
            return type + " (" + request_id + ")";
        }
    }

    /**
     * TextUtils.equals makes a null type match an error whose type is also null.
     */
    public boolean hasError(String type) {
        return error != null && error.isType(type);
    }

    public boolean hasError() {
        return error != null && !TextUtils.isEmpty(error.type);
    }

    public String toJson(){
        return new Gson().toJson(this);
    }

    /**
     * Throws JsonSyntaxException for null input, for any Gson failure (wrapping the cause), and
     * when Gson yields null, as it does for an empty string.
     */
    static public <T extends BaseResponse> T fromJson(String json, Class<T> classOfT) throws JsonSyntaxException {
        if (json == null) throw new JsonSyntaxException(EXCEPTION_MESSAGE_EMPTY_STRING);
        T data;
        try {
            data = new Gson().fromJson(json, classOfT);
        } catch (Throwable e) {
            throw new JsonSyntaxException("Error parsing json.", e);
        }
        if (data == null) throw new JsonSyntaxException(EXCEPTION_MESSAGE_EMPTY_STRING);
        return data;
    }

    static public <T extends BaseResponse> T fromJsonSafe(String json, Class<T> classOfT) {
        try {
            return fromJson(json, classOfT);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * string() consumes the body, so it can't be read again; a null body, a read failure or a
     * parse failure all return null.
     */
    static public <T extends BaseResponse> T fromJsonSafe(ResponseBody responseBody, Class<T> classOfT) {
        try {
            return fromJson(responseBody.string(), classOfT);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Empty input or any ISO8601Utils failure returns default_value, and the failure is logged
     * through Timber.
     */
    public static Date getDate(String date_iso, Date default_value) {
        if (TextUtils.isEmpty(date_iso)) return default_value;
        try {
            return ISO8601Utils.parse(date_iso, new ParsePosition(0));
        } catch (Throwable e) {
            Timber.e(e, "Parsing %s to ISO date", date_iso);
        }
        return default_value;
    }

    public static Calendar getDate(String date_iso, Calendar default_value) {
        // Parsing runs only when no default is given, so callers can pass their cached field and
        // parse once; an empty string with a null default returns null.
        if (default_value == null && !TextUtils.isEmpty(date_iso)) {
            default_value = Calendar.getInstance();
            try {
                try {
                    // Tries the ISO format after rewriting a "+00:00" offset to "Z", then falls
                    // back to APIClient.DateTimeFormat, returning null if both fail.
                    default_value.setTime(Objects.requireNonNull(APIClient.DateTimeISOFormat.parse(date_iso.replace("+00:00", "Z"))));
                } catch (ParseException|NullPointerException e) {
                    try {
                        default_value.setTime(Objects.requireNonNull(APIClient.DateTimeFormat.parse(date_iso)));
                    } catch (ParseException|NullPointerException e2) {
                        return default_value = null;
                    }
                }
            } catch (NumberFormatException e0) {
                // A NumberFormatException from either parser is reported to Crashlytics with the
                // offending string as a custom key, and null is returned.
                FirebaseCrashlytics.getInstance().setCustomKey("date", date_iso);
                FirebaseCrashlyticsHelper.recordException(e0);
                return default_value = null;
            }
        }
        return default_value;
    }

    public static BaseResponse createError(String type) {
        final BaseResponse response = new BaseResponse();
        response.error = new BaseResponse.Error<>();
        response.error.type = type;
        return response;
    }

    public String getRequestId() {
        // Gives null whenever hasError() is false, including an error object whose type is empty.
        return hasError() ? error.request_id : null;
    }

    public boolean hasErrorChatExists() {
        // Exact match on info, unlike the validation and restricted checks, which match by suffix.
        return error != null && Error.ErrorInfoChatAlreadyExists.equals(error.info);
    }

    public boolean hasErrorChatPrivate() {
        return error != null && Error.ErrorInfoChatPrivate.equals(error.info);
    }

    public boolean hasErrorValidationRequired() {
        return error != null && error.info != null && error.info.endsWith(Error.ErrorInfoRequired);
    }

    public boolean hasErrorValidationUnknown() {
        return error != null && error.info != null && error.info.endsWith(Error.ErrorInfoUnknown);
    }

    public boolean hasErrorForbidden() {
        return error != null && error.isType(BaseResponse.Error.ErrorForbidden);
    }

    public boolean hasErrorNotFound() {
        return error != null && error.isType(BaseResponse.Error.ErrorNotFound);
    }

    public boolean hasErrorRestricted() {
        return error != null && error.info != null && error.info.endsWith(Error.ErrorInfoChatRestricted);
    }
}
