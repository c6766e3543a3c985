/*
 * Carries the state of one checkout across its steps: the chosen payment method and variant, the
 * shop, product, shopping cart and order, each with a separate UUID string field. The ensure*
 * methods copy UUIDs from the cart or order into those fields. The getters fall back from the
 * order to the cart summary for totals.
 */
package com.bravelin.apipublic.data;

import android.text.TextUtils;

import com.bravelin.api.data.shop.v2.ProductV2;

import java.io.Serializable;
import java.math.BigDecimal;

public class Transaction implements Serializable {
    public PaymentMethod            paymentMethod;
    public PaymentMethodVariant     paymentMethodVariant;
    public Order                    order;
    public String                   orderUUID;
    public ProductV2                product;
    public String                   productUUID;
    public ShoppingCart             shoppingCart;
    public String                   shoppingCartUUID;
    public String                   shopUUID;

    public boolean hasProduct() {
        return product != null;
    }

    public boolean hasPaymentMethod() {
        return paymentMethod != null;
    }

    public boolean hasPaymentMethodVariant() {
        return paymentMethodVariant != null;
    }

    /**
     * A cart without a non-empty uuid counts as absent, so ensureShoppingCartUUID and
     * ensureProductUUID do nothing for it.
     */
    public boolean hasShoppingCart() {
        return shoppingCart != null && !TextUtils.isEmpty(shoppingCart.getUuid());
    }

    public boolean hasOrder() {
        return order != null && !TextUtils.isEmpty(order.getUuid());
    }

    /**
     * Compares by name only, so two different objects with the same name match.
     */
    public boolean isCurrentPaymentMethodVariant(PaymentMethodVariant pmvToCheck) {
        if (!hasPaymentMethodVariant()) {
            return false;
        }

        if (pmvToCheck == null) {
            return false;
        }

        return TextUtils.equals(pmvToCheck.name, paymentMethodVariant.name);
    }

    public boolean isCurrentPaymentMethod(PaymentMethod pmToCheck) {
        if (!hasPaymentMethod()) {
            return false;
        }

        if (pmToCheck == null) {
            return false;
        }

        return TextUtils.equals(pmToCheck.name, paymentMethod.name);
    }

    /**
     * Keeps an existing non-empty shoppingCartUUID and fills it from the cart only when it is
     * empty.
     */
    public void ensureShoppingCartUUID() {
        if (!TextUtils.isEmpty(shoppingCartUUID)) {
            return;
        }

        if (!hasShoppingCart()) {
            return;
        }

        shoppingCartUUID = shoppingCart.getUuid();
    }

    /**
     * Fills productUUID from the first non-null product in the cart's summary, and only when
     * productUUID is empty.
     */
    public void ensureProductUUID() {
        if (!TextUtils.isEmpty(productUUID)) {
            return;
        }

        if (!hasShoppingCart()) {
            return;
        }

        Product product = shoppingCart.getCurrentProduct();
        if (product == null) {
            return;
        }

        productUUID = product.getUuid();
    }

    public boolean hasShoppingCartUUID() {
        return !TextUtils.isEmpty(shoppingCartUUID);
    }

    /**
     * Unlike the other ensure methods, this overwrites orderUUID whenever the order has a
     * non-empty uuid.
     */
    public void ensureOrderUUID() {
        if (!hasOrder()) {
            return;
        }

        orderUUID = order.getUuid();
    }

    public boolean hasOrderUUID() {
        return !TextUtils.isEmpty(orderUUID);
    }

    public String getPaymentMethodName() {
        if (!hasPaymentMethod()) {
            return null;
        }

        return paymentMethod.name;
    }

    public String getPaymentMethodVariantName() {
        if (!hasPaymentMethodVariant()) {
            return null;
        }

        return paymentMethodVariant.name;
    }

    /**
     * Prefers the order's currency and falls back to the cart summary only when the order or its
     * currency is null. getTotalAmount falls back on its own, so currency and amount may come from
     * different sources.
     */
    public String getTotalCurrency() {
        String result = order != null ? order.total_currency : null;
        if (result == null && shoppingCart != null && shoppingCart.summary != null) {
            return shoppingCart.summary.currency;
        }
        return result;
    }

    public BigDecimal getTotalAmount() {
        BigDecimal result = order != null ? order.total_amount : null;
        if (result == null && shoppingCart != null && shoppingCart.summary != null) {
            return shoppingCart.summary.total_amount;
        }
        return result;
    }

    /**
     * When an order object is present, its uuid is returned even if null; orderUUID is used only
     * when there is no order.
     */
    public String getOrderUuid() {
        return order == null ? orderUUID : order.getUuid();
    }
}
