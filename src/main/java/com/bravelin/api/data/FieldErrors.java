/*
 * Holds the error payload of an API response: one error object, a list of error codes and a list
 * of non-field messages. Gson fills error through BaseErrorTypeAdapter, which accepts either an
 * object or a bare value. The has-methods test for non-empty content, and the getters join a list
 * into one comma-separated string or return null when there is nothing.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.tools.Tools;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class FieldErrors {

    @JsonAdapter(BaseErrorTypeAdapter.class)
    public BaseError error;
    public ArrayList<String> errors = new ArrayList<>();
    public ArrayList<String> non_field_errors = new ArrayList<>();

    private boolean hasError() {
        return error != null && !TextUtils.isEmpty(error.code);
    }

    private boolean hasErrorsInternal() {
        return errors != null && !errors.isEmpty();
    }

    public boolean hasErrors() {
        return hasError() || hasErrorsInternal();
    }

    public boolean hasNonFieldError() {
        return non_field_errors != null && !non_field_errors.isEmpty();
    }

    /**
     * True if code is in errors or equals error.code; when both are empty it is false.
     */
    public boolean hasErrors(final String code) {
        return (hasErrorsInternal() && errors.contains(code)) ||
                (hasError() && error.code.equals(code));
    }

    public boolean hasNonFieldError(final String text) {
        if (!hasNonFieldError())
            return false;
        for (final String t : non_field_errors) {
            if (TextUtils.equals(t, text))
                return true;
        }
        return false;
    }

    public void clearNonFieldErrors() {
        if (non_field_errors != null)
            non_field_errors.clear();
    }

    /**
     * The errors list takes priority: when it is non-empty, error.code is left out. The result is
     * null when neither has content.
     */
    public String getErrors() {
        if (hasErrorsInternal())
            return Tools.join(", ", errors.toArray(new String[]{}));
        if (hasError())
            return error.code;
        return null;
    }

    public String getNonFieldError() {
        if (hasNonFieldError())
            return Tools.join(", ", non_field_errors.toArray(new String[]{}));
        return null;
    }

    public static class BaseError {
        public String code;
        public String message;
        public String detail;

        public boolean _primitive;
    }

    public static class BaseErrorTypeAdapter  implements JsonDeserializer<BaseError> {

        /**
         * JSON null and arrays give null, and an object is deserialized normally. A primitive such
         * as a bare string becomes a BaseError whose code is that string, with _primitive set to
         * true.
         */
        @Override
        public BaseError deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json.isJsonNull())
                return null;
            if (json.isJsonObject())
                return context.deserialize(json, BaseError.class);
            if (json.isJsonPrimitive()) {
                final BaseError res = new BaseError();
                res.code = json.getAsString();
                res._primitive = true;
                return res;
            }
            return null;
        }
    }
}
