/*
 * Request body that carries a referral code and an app id, both set in the constructor. hasCode
 * treats both null and "" as no code.
 */
package com.bravelin.api.contracts.shop;

import android.text.TextUtils;

import com.bravelin.api.contracts.BaseResponse;

public class PostReferralCodeContract extends BaseResponse {

    public String referral_code;
    public String app_id;

    public PostReferralCodeContract(String referral_code, String app_id) {
        this.referral_code = referral_code;
        this.app_id = app_id;
    }

    public boolean hasCode() {
        return !TextUtils.isEmpty(referral_code);
    }
}
