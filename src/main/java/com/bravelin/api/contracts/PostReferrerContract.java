/*
 * Contract holding a referral string and an app id.
 */
package com.bravelin.api.contracts;

public class PostReferrerContract extends BaseContract {
    public String referral;
    public String app_id;

    public PostReferrerContract(String referral, String signature) {
        this.referral = referral;
        // The signature argument is stored as app_id.
        this.app_id = signature;
    }
}
