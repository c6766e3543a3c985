/*
 * Describes one variant of a payment method by name, display name and logo; hasImage is false for
 * a null or empty logo_image.
 */
package com.bravelin.apipublic.data;

import android.text.TextUtils;

import java.io.Serializable;

public class PaymentMethodVariant implements Serializable {
    public String   display_name;
    public String   logo_image;
    public String   name;

    public boolean hasImage() {
        return !TextUtils.isEmpty(logo_image);
    }
}
