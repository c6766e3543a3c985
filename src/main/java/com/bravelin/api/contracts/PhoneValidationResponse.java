/*
 * Response reporting whether a phone number is valid, with an optional code and reason.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

public class PhoneValidationResponse extends BaseResponse {
    public Boolean is_valid;
    public String code;
    public String reason;

    public boolean isValid() {
        // A null is_valid reads as false.
        return this.is_valid != null && this.is_valid.booleanValue();
    }

    public boolean isCode(String code) {
        // TextUtils.equals is null-safe, so isCode(null) is true when code is also null.
        return TextUtils.equals(this.code, code);
    }

    /**
     * Known values for the code field.
     */
    public static final class Codes {
        public static final String NotDeliverable = "not_deliverable";
        public static final String AlreadyExists = "user_exists";
    }
}
