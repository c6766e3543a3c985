/*
 * Describes a payment method offered at checkout, with its display data, transaction fee and
 * optional variants.
 */
package com.bravelin.apipublic.data;

import android.text.TextUtils;

import com.bravelin.api.data.shop.v2.PriceV2;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

public class PaymentMethod implements Serializable {
    public String                           display_name;
    public String                           logo_image;
    public String                           name;
    public BigDecimal                       transaction_fee;
    public ArrayList<PaymentMethodVariant>  variants;

    public boolean hasVariants() {
        return variants != null && !variants.isEmpty();
    }

    public boolean hasImage() {
        return !TextUtils.isEmpty(logo_image);
    }

    /**
     * The currency is fixed to EUR for every method; transaction_fee may be null and is handed to
     * the price as it is.
     */
    public PriceV2 getPrice() {
        return new PriceV2(transaction_fee, "EUR");
    }
}
