/*
 * Result of a referral code check. status holds one of the string constants below, and each isX
 * method compares it with one constant through is, so at most one of them is true at a time. The
 * response also carries the code, the referrer when there is one, and the loyalty points gained,
 * which may be null.
 */
package com.bravelin.api.contracts.shop;

import android.text.TextUtils;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.data.PersonBase;

public class ReferralCodeStatusResponse extends BaseResponse {

    /**
     * Matching is exact, case included; any other status string makes every isX method return
     * false.
     */
    public static final String STATUS_INVESTIGATION_REQUEST_SENT = "investigation_request_sent";
    public static final String STATUS_ACCEPTED = "accepted";
    public static final String STATUS_USER_HAS_ALREADY_USED_REFERRAL = "user_has_already_used_code";
    public static final String STATUS_USER_HAS_ALREADY_USED_ANOTHER_REFERRAL = "user_has_already_used_another_referral_code";
    public static final String STATUS_USER_HAS_USED_OWN_REFERRAL = "user_used_her_own_referral_code";
    public static final String STATUS_USER_USED_NON_EXISTING_REFERRAL = "user_used_non_existing_code";
    public static final String STATUS_USER_USED_WINGAME_CODE = "user_used_wingame_code";
    public static final String STATUS_USER_USED_EXPIRED_CODE = "user_used_expired_code";
    public static final String STATUS_FRAUD_SUSPECT = "fraud_suspect";
    public static final String STATUS_FRAUD_CONFIRMED = "fraud_confirmed";
    public static final String STATUS_USER_NOT_USED_REFERRAL = "user_has_not_used_referral_code_yet";
    public static final String STATUS_USER_NOT_LOGGED_IN_WITH_FACEBOOK = "user_has_not_logged_in_with_fb";



    /**
     * May be null, and then none of the isX methods return true.
     */
    public String status;
    public String referral_code;

    public PersonBase referrer;
    /**
     * Boxed Float, so a missing value stays null; nothing here maps it to 0.
     */
    public Float loyalty_points_gained;

    /**
     * TextUtils.equals treats two nulls as equal, so is(null) is true when status is null, while a
     * null status never matches any of the constants.
     */
    public boolean is(String status) {
        return TextUtils.equals(this.status, status);
    }

    public boolean isInvestigationRequestSent() {
        return is(STATUS_INVESTIGATION_REQUEST_SENT);
    }

    public boolean isAccepted() {
        return is(STATUS_ACCEPTED);
    }

    public boolean isUserHasAlreadyUsedReferral() {
        return is(STATUS_USER_HAS_ALREADY_USED_REFERRAL);
    }

    public boolean isUserHasAlreadyUsedAnotherReferral() {
        return is(STATUS_USER_HAS_ALREADY_USED_ANOTHER_REFERRAL);
    }

    public boolean isUserHasUsedOwnReferral() {
        return is(STATUS_USER_HAS_USED_OWN_REFERRAL);
    }

    public boolean isUserHasUsedNonExistingReferral() {
        return is(STATUS_USER_USED_NON_EXISTING_REFERRAL);
    }

    public boolean isUserUsedWinGameCode() {
        return is(STATUS_USER_USED_WINGAME_CODE);
    }

    public boolean isUserUsedExpiredCode() {
        return is(STATUS_USER_USED_EXPIRED_CODE);
    }

    public boolean isFraudSuspect() {
        return is(STATUS_FRAUD_SUSPECT);
    }

    public boolean isFraudConfirmed() {
        return is(STATUS_FRAUD_CONFIRMED);
    }

    public boolean isUserNotUsedReferral() {
        return is(STATUS_USER_NOT_USED_REFERRAL);
    }

    public boolean isUserNotLoggedWithFacebook() {
        return is(STATUS_USER_NOT_LOGGED_IN_WITH_FACEBOOK);
    }

    /**
     * Checks presence only; referrer is null when the response left it out.
     */
    public boolean hasReferrer() {
        return referrer != null;
    }
}
