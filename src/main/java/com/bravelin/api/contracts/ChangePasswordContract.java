/*
 * Password change request with two password entries and an optional token; hasToken is false for a
 * null or empty token.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

public class ChangePasswordContract extends BaseContract {
    public String password1;
    public String password2;
    public String token;

    public static final CharSequence ERROR_INVALID_PASSWORD = "invalid_password";

    public boolean hasToken() {
        return !TextUtils.isEmpty(token);
    }
}
