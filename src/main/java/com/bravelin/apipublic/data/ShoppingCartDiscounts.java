/*
 * Holds the discounts a cart can still use: per-product groups in products and cart-wide ones in
 * other. getProductDiscounts finds the group for one product and filters its discounts, and the
 * other product lookups build on it.
 */
package com.bravelin.apipublic.data;

import android.text.TextUtils;

import com.bravelin.api.data.shop.v2.PriceV2;

import java.io.Serializable;
import java.util.ArrayList;

public class ShoppingCartDiscounts implements Serializable {
    public ArrayList<DiscountGroup> products    = new ArrayList<>();
    public ArrayList<Discount>      other       = new ArrayList<>();

    public boolean hasProductDiscounts() {
        return products != null && !products.isEmpty();
    }

    public boolean hasProductDiscounts(String productUuid) {
        ArrayList<Discount> discounts = getProductDiscounts(productUuid);
        return discounts != null && !discounts.isEmpty();
    }

    /**
     * Passes Float.MAX_VALUE as maxPoints, so the points filter runs with the largest float limit.
     */
    public ArrayList<Discount> getProductDiscounts(String productUuid) {
        return getProductDiscounts(productUuid, Float.MAX_VALUE);
    }

    /**
     * Returns null when there are no groups at all, but an empty list when no group matches
     * productUuid, so callers must check for both. Only the first matching group with a non-null
     * list is used; a matching group whose list is null is passed over, and the search goes on.
     * Invalid discounts and those whose price fails hasEnoughPoints(maxPoints) are dropped.
     */
    public ArrayList<Discount> getProductDiscounts(String productUuid, float maxPoints) {
        if (!hasProductDiscounts()) {
            return null;
        }

        ArrayList<Discount> result = new ArrayList<>();
        for (DiscountGroup pd: products) {
            if (pd == null) {
                continue;
            }

            if (!TextUtils.equals(pd.product_uuid, productUuid)) {
                continue;
            }

            if (pd.discounts == null) {
                continue;
            }

            for (Discount od: pd.discounts) {
                if (od == null) {
                    continue;
                }

                if (!od.isValid()) {
                    continue;
                }

                PriceV2 p = od.getPrice();
                if (!p.hasEnoughPoints(maxPoints)) {
                    continue;
                }

                result.add(od);
            }

            // we have processed the specific product
            break;
        }

        return result;
    }

    /**
     * index is zero-based over the filtered list; with two discounts, an index of 2 or -1 returns
     * null.
     */
    public Discount getProductDiscount(String productUuid, float maxPoints, int index) {
        if (index < 0) {
            return null;
        }

        ArrayList<Discount> ods = getProductDiscounts(productUuid, maxPoints);
        if (ods == null) {
            return null;
        }

        if (ods.size() <= index) {
            return null;
        }

        return ods.get(index);
    }

    public boolean hasOtherDiscounts() {
        return other != null && !other.isEmpty();
    }
}
