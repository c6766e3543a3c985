/*
 * Result of a Facebook connect call. The reason field is checked against three known failure codes
 * with null-safe string comparison.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

public class FacebookConnectResponse extends BaseResponse {

    public static final String fb_account_already_connected = "fb_account_already_connected";
    public static final String fb_account_already_connected_to_another_account = "fb_account_already_connected_to_another_account";
    public static final String wrong_fb_access_token = "wrong_fb_access_token";

    public String fb_id, fb_access_token, reason;


    /**
     * TextUtils.equals is null-safe, so a null reason matches only a null value.
     */
    public boolean isReason(String value) {
        return TextUtils.equals(reason, value);
    }

    public boolean isReasonWrongFacebookToken() {
        return isReason(wrong_fb_access_token);
    }

    public boolean isReasonAccountAlreadyConnected() {
        return isReason(fb_account_already_connected);
    }

    public boolean isReasonAccountAlreadyConnectedToAnother() {
        return isReason(fb_account_already_connected_to_another_account);
    }

}
