/*
 * Request body that turns a shopping cart into an order, with the payment method, an optional
 * variant and the buyer. The has-checks treat null and empty strings alike as absent.
 */
package com.bravelin.apipublic.contracts;

import android.text.TextUtils;

import com.bravelin.apipublic.data.Buyer;

import java.io.Serializable;

public class AddOrderRequest extends BaseRequest implements Serializable {
    public String shopping_cart_uuid;
    public String payment_method_name;
    public String payment_method_variant_name;
    public Buyer buyer;

    public boolean hasBuyer() {
        return buyer != null;
    }
    public boolean hasPaymentMethod() {
        return !TextUtils.isEmpty(payment_method_name);
    }
    public boolean hasPaymentMethodVariant() {
        return !TextUtils.isEmpty(payment_method_variant_name);
    }
}
