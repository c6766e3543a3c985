/*
 * Response listing payment methods, with a lookup of variant support by method name.
 */
package com.bravelin.apipublic.contracts;

import android.text.TextUtils;

import com.bravelin.apipublic.data.PaymentMethod;

public class PaymentMethodsResponse extends BaseResponseArray<PaymentMethod> {
    public PaymentMethodsResponse() {

    }

    /**
     * Only the first non-null method with a matching name is checked, and no match gives false.
     */
    public boolean hasVariants(String name) {
        for (PaymentMethod pm: this) {
            if (pm != null && TextUtils.equals(pm.name, name)) {
                return pm.hasVariants();
            }
        }
        return false;
    }
}
