/*
 * Email validation reply. isValid treats a null flag as false, and isCode compares code exactly
 * and null-safely with values such as Codes.AlreadyExists.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

public class EmailValidationResponse extends BaseResponse {
    public Boolean is_valid;

    public String reason;

    public String code;

    public boolean isValid() {
        return is_valid != null && is_valid;
    }

    public boolean isCode(String someCode) {
        return TextUtils.equals(code, someCode);
    }

    public final static class Codes {
        public final static String NotDeliverable = "not_deliverable";
        public final static String AlreadyExists = "user_exists";
    }
}
